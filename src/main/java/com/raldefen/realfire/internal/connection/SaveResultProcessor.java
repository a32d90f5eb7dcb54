/*
 * Copies the outcome of Salesforce SOAP save and delete calls from the partner, tooling and
 * metadata APIs back onto the SfdcRecord objects that were sent, pairing each result with the
 * record at the same index. A failed result appends one "statusCode - message" error per API error
 * to its record, and a successful partner or tooling save adopts the returned id when it is not
 * blank. The class holds no state, so one instance can serve any number of calls. Each loop runs
 * over the results, so recs must hold at least as many records in the same order, and any extra
 * records are left untouched.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.partner.SaveResult;

import java.util.ArrayList;
import java.util.List;

public class SaveResultProcessor {

  public void applyPartnerSaveResults(List<SfdcRecord> recs, List<SaveResult> list) {
    // The loop count comes from the results: with 3 results and 2 records, recs.get(2) throws
    // IndexOutOfBoundsException.
    for (int ri = 0; ri < list.size(); ri++) {
      SfdcRecord rec = recs.get(ri);
      SaveResult res = list.get(ri);
      if (!res.isSuccess()) {
        for (com.sforce.soap.partner.Error err : res.getErrors()) {
          rec.addError(err.getStatusCode() + " - " + err.getMessage());
        }
      } else {
        // A success with a blank id leaves the record's current id in place.
        if (Dtils.isNotBlank(res.getId())) {
          rec.setId(res.getId());
        }
      }
    }
  }

  public void applyToolingSaveResults(List<SfdcRecord> recs, List<com.sforce.soap.tooling.SaveResult> list) {
    for (int ri = 0; ri < list.size(); ri++) {
      SfdcRecord rec = recs.get(ri);
      com.sforce.soap.tooling.SaveResult res = list.get(ri);
      if (!res.isSuccess()) {
        for (com.sforce.soap.tooling.Error err : res.getErrors()) {
          rec.addError(err.getStatusCode() + " - " + err.getMessage());
        }
      } else {
        if (Dtils.isNotBlank(res.getId())) {
          rec.setId(res.getId());
        }
      }
    }
  }

  /**
   * Takes an array rather than a List, and on success no id is read from the result.
   */
  public void applyMetadataSaveResults(List<SfdcRecord> recs, com.sforce.soap.metadata.SaveResult[] list) {
    for (int ri = 0; ri < list.length; ri++) {
      SfdcRecord rec = recs.get(ri);
      com.sforce.soap.metadata.SaveResult res = list[ri];
      if (!res.isSuccess()) {
        for (com.sforce.soap.metadata.Error err : res.getErrors()) {
          rec.addError(err.getStatusCode() + " - " + err.getMessage());
        }
      } else {
        rec.setId(rec.getId());
      }
    }
  }

  public void applyMetadataDeleteResults(List<SfdcRecord> recs, List<DeleteResult> list) {
    for (int ri = 0; ri < list.size(); ri++) {
      SfdcRecord rec = recs.get(ri);
      DeleteResult res = list.get(ri);
      if (!res.isSuccess()) {
        for (com.sforce.soap.metadata.Error err : res.getErrors()) {
          rec.addError(err.getStatusCode() + " - " + err.getMessage());
        }
      } else {
        rec.setId(rec.getId());
      }
    }
  }

  public void applyPartnerDeleteResults(List<SfdcRecord> recs, List<com.sforce.soap.partner.DeleteResult> list) {
    for (int ri = 0; ri < list.size(); ri++) {
      SfdcRecord rec = recs.get(ri);
      com.sforce.soap.partner.DeleteResult res = list.get(ri);
      if (!res.isSuccess()) {
        for (com.sforce.soap.partner.Error err : res.getErrors()) {
          rec.addError(err.getStatusCode() + " - " + err.getMessage());
        }
      } else {
        rec.setId(rec.getId());
      }
    }
  }

  /**
   * Builds the error text for one metadata save result without touching any record.
   */
  public String formatMetadataErrors(com.sforce.soap.metadata.SaveResult res) {
    List<String> msgs = new ArrayList<String>();
    for (com.sforce.soap.metadata.Error err : res.getErrors()) {
      msgs.add(err.getStatusCode() + " - " + err.getMessage());
    }
    // Each error becomes a "code - message" string, and the strings are joined by
    // Dtils.toSpacedCsv.
    return Dtils.toSpacedCsv(msgs);
  }

  public void applyToolingDeleteResults(List<SfdcRecord> recs, List<com.sforce.soap.tooling.DeleteResult> list) {
    for (int ri = 0; ri < list.size(); ri++) {
      SfdcRecord rec = recs.get(ri);
      com.sforce.soap.tooling.DeleteResult res = list.get(ri);
      // Uses the same index pairing and error format as the other apply methods, here for tooling
      // deletes.
      if (!res.isSuccess()) {
        for (com.sforce.soap.tooling.Error err : res.getErrors()) {
          rec.addError(err.getStatusCode() + " - " + err.getMessage());
        }
      } else {
        rec.setId(rec.getId());
      }
    }

  }

}

/*
 * Fills a SOQL query state from one response page. toQueryState treats a count() query as only a
 * total size, and otherwise maps the records, paging data and columns. toLimitedQueryState maps
 * the page but appends at most limit records to the state.
 */
package com.raldefen.realfire.internal.connection.recordmapping;

import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

public class SoqlRecordMapper extends RecordMapper {

  private final SoqlQueryState state;

  private final SoqlResponse response;

  private int limit;

  public SoqlRecordMapper(SfdcRestConnection connection, SoqlQueryState state, SoqlResponse response, int limit) {
    super(connection);
    this.state = state;
    this.response = response;
    this.limit = limit;
  }

  public SoqlQueryState toQueryState() {

    if (isCountQuery()) {
      // Count queries carry no records, so only the total is kept and paging is marked finished.
      state.setCountQuery(true).setTotalSize(response.getTotalSize()).setDone(true).setNextPageUrl(null);
    } else {
      SfdcRecordSet recordSet = toRecordSet(response.getRecords(), false);

      state.setParent(null).setSobject(recordSet.getSobject()).setRecords(recordSet.getRecords())
          .setTotalSize(response.getTotalSize()).setDone(response.isDone()).setNextPageUrl(response.getNextRecordsUrl())
          .setFields(recordSet.getFields());
    }
    return state;
  }
  
  public SoqlQueryState toLimitedQueryState() {
    SfdcRecordSet recordSet = toRecordSet(response.getRecords(), false);
    state.setParent(null).setSobject(recordSet.getSobject()).setTotalSize(response.getTotalSize()).setDone(response.isDone()).setNextPageUrl(response.getNextRecordsUrl());
    int row = 0;
    for (SfdcRecord r : recordSet.getRecords()) {
      // A negative limit means no cap. For example, limit 2 with 5 records adds only the first 2.
      if (limit >= 0 && row >= limit) {
        break;
      }
      state.addRecord(r);
      row++;
    }
    return state;
  }

  private boolean isCountQuery() {

    // Spaces are removed so that "COUNT ( )" matches as count().
    String soqlLc = state.getSoql().toLowerCase().replaceAll(" ", "");

    // The response must also be empty and finished, so a query naming count() whose response
    // carries rows is mapped as ordinary records.
    if (soqlLc.contains("count()") && response.getRecords().isEmpty() && response.isDone()) {
      return true;
    }

    return false;
  }

}

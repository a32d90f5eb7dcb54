/*
 * Maps one record response into a set holding a single record. The object is described from the
 * name given to the constructor rather than from the response's attributes.
 */
package com.raldefen.realfire.internal.connection.recordmapping;

import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.SingleRecordResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

public class SingleRecordMapper extends RecordMapper {

  private SingleRecordResponse response;
  
  private String sobjectName;

  public SingleRecordMapper(SfdcRestConnection connection, String sobjectName, SingleRecordResponse response) {
    super(connection);
    this.sobjectName = sobjectName;
    this.response = response;
  }

  public SfdcRecordSet toRecordSet() {

    SfdcRecordSet recordSet = new SfdcRecordSet();
    
    SobjectDetails sobject = connection.describeSobject(sobjectName);
    recordSet.setSobject(sobject);

    // The response itself is the record map, so its attributes url supplies the id. The set is
    // passed as parent, so every key becomes a column.
    SfdcRecord r = toRecord(sobject, recordSet, response);
    recordSet.addRecord(r);

    return recordSet;
  }

}

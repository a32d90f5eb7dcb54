/*
 * Maps a SOSL search response, whose rows may be of several object types, into one record set per
 * type. toSoslState first maps all rows, then buckets them by lowercased object name in first-seen
 * order and stores the list in the state.
 */
package com.raldefen.realfire.internal.connection.recordmapping;

import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.SoslResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoslRecordMapper extends RecordMapper {
  
  private SoslQueryState state;

  private SoslResponse response;

  public SoslRecordMapper(SfdcRestConnection connection, SoslQueryState state, SoslResponse response) {
    super(connection);
    this.state = state;
    this.response = response;
  }

  public SoslQueryState toSoslState(boolean sobjectForEachRow) {

    // Pass true when results mix types, so each row is described by its own type. False describes
    // every row from the first one.
    SfdcRecordSet recordSet = toRecordSet(response.getSearchRecords(), sobjectForEachRow);
    
    List<SfdcRecordSet> recordSets = new ArrayList<>();
    // The map is the lookup, keyed by lowercase object name, while recordSets keeps the order in
    // which each type first appears.
    Map<String, SfdcRecordSet> objectWise = new HashMap<>();

    for (SfdcRecord record : recordSet.getRecords()) {
      SfdcRecordSet set = objectWise.get(record.getSobject().getName().toLowerCase());
      
      if (set == null) {
        set = new SfdcRecordSet().setSobject(record.getSobject());
        recordSets.add(set);
        objectWise.put(record.getSobject().getName().toLowerCase(), set);
      }
      
      set.addRecord(record);
    }
    
    state.setResults(recordSets);
    return state;
  }


}

/*
 * Represents one child relationship of a record and holds the rows its subquery returned. Loading
 * turns each row into a record node of the child object without running a new query. The label
 * shows the relationship name and the child object, and once loaded, how many rows are shown out
 * of the total.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildChild extends ParentChildBase {

  /**
   * Id of the record that owns these children, returned by getParentId. It is separate from the
   * node id in the base class.
   */
  private String id;
  /**
   * Relationship name, which is the record field key under which the subquery result arrived.
   */
  private String childField;
  private SobjectDetails sobj;
  private SfdcRecordSet records;
  private String sobjName;

  public ParentChildChild(ParentChildBase parent, String sobjName, String id, SfdcRecordSet records,
      String childField) {
    super(parent);
    this.sobjName = sobjName;
    this.id = id;
    this.records = records;
    this.childField = childField;

    // The super constructor copies conn from the parent, so conn is already set here.
    this.sobj = conn.getObjectDetails(sobjName);
  }

  @Override
  protected StyledString getLabelInternal() {
    StyledString s = new StyledString(childField, StyledString.COUNTER_STYLER);
    s.append(" (" + getChildSobject() + ")", StyledString.COUNTER_STYLER);

    if (this.children != null) {
      // A total equal to NO_QUERYMORE_LIMIT shows as '?', for example [1000 of ?], because the
      // subquery may have been capped at that many rows.
      s.append(" [" + this.children.size() + " of "
          + (records.getTotalSize() == NO_QUERYMORE_LIMIT ? "?" : records.getTotalSize()) + "]",
          StyledString.QUALIFIER_STYLER);
    }

    return s;
  }

  public String getChildSobject() {
    return sobj.getChildField(childField).getChildSObject();
  }

  @Override
  protected String getImageId() {
    return "field_parent.png";
  }

  @Override
  protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
    List<ParentChildBase> entries = new ArrayList<>();

    // Uses rows the parent's query already fetched, so no SOQL runs here.
    for (SfdcRecord record : records.getRecords()) {
      ChildField cf = sobj.getChildField(childField);
      entries.add(new ParentChildRecord(this, cf.getChildSObject(), record, null));
    }
    return entries;
  }

  public String getFieldInChild() {
    return sobj.getChildField(childField).getField();
  }

  public String getParentId() {
    return id;
  }

  @Override
  public String getSobjName() {
    return sobjName;
  }
}

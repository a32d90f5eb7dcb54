/*
 * Groups the child relationships of one record under a "Children" node. Loading runs the batched
 * child relationship queries for that single id. For every field whose value is a nested record
 * set, it adds a ParentChildChild and loads it at once from the rows it already holds. Once
 * loaded, the label shows how many relationships were found.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.FieldValue;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildChildren extends ParentChildBase {

  private String sobjName;
  private String id;
  private SobjectDetails sobj;

  public ParentChildChildren(ParentChildBase parent, String sobjName, String id) {
    super(parent);
    this.sobjName = sobjName;
    this.sobj = conn.getObjectDetails(sobjName);
    this.id = id;
  }

  @Override
  protected StyledString getLabelInternal() {
    StyledString s = new StyledString("Children");

    if (this.children != null) {
      s.append(" [" + this.children.size() + "]", StyledString.QUALIFIER_STYLER);
    }

    return s;
  }

  @Override
  protected String getImageId() {
    return "field_child.png";
  }

  @Override
  protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
    // Only one id is passed, so each query returns at most that record, carrying its subquery
    // results as field values.
    List<String> childSoqls = getChildRecordSoqls(sobjName, Dtils.listOf(id));
    List<ParentChildBase> children = new ArrayList<>();

    for (String soql : childSoqls) {
      for (SfdcRecord r : conn.querySoqlState(new SoqlQueryState(conn, soql), monitor).getRecords()) {
        for (String f : r.getValues().keySet()) {
          FieldValue fv = r.getFieldValue(f);

          // Only subquery results are record sets, so plain fields such as Id and the name fields
          // are skipped.
          if (fv.getValue() != null && fv.getValue() instanceof SfdcRecordSet) {
            SfdcRecordSet childRs = ((SfdcRecordSet) fv.getValue());
            ParentChildChild childChild = new ParentChildChild(this, sobj.getName(), id, childRs, f);
            children.add(childChild);

            // Loaded right away, which only wraps rows that were already fetched, so the
            // relationship shows its counts without another query.
            childChild.fetchDetails(null, null, monitor);
          }
        }
      }
    }
    return children;
  }

  @Override
  public String getSobjName() {
    return sobjName;
  }
}

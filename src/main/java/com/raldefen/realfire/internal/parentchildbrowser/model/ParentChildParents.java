/*
 * Lists the records that one record points to through its lookup fields, under a "Parents" node.
 * Loading runs the batched parent queries for that id. For each returned field that names a parent
 * relationship of the object and has a value, it adds a ParentChildRecord built from the nested
 * parent record.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.FieldValue;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildParents extends ParentChildBase {

  private String sobjName;
  private String id;
  private SobjectDetails sobj;

  public ParentChildParents(ParentChildBase parent, String sobjName, String id) {
    super(parent);
    this.sobjName = sobjName;
    this.sobj = conn.getObjectDetails(sobjName);
    this.id = id;
  }

  @Override
  protected StyledString getLabelInternal() {
    StyledString s = new StyledString("Parents");

    if (this.children != null) {
      s.append(" [" + this.children.size() + "]", StyledString.QUALIFIER_STYLER);
    }

    return s;
  }

  @Override
  protected String getImageId() {
    return "field_parent.png";
  }

  @Override
  protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
    List<String> parentSoqls = getParentRecordSoqls(sobjName, Dtils.listOf(id));
    List<ParentChildBase> children = new ArrayList<>();

    for (String soql : parentSoqls) {
      for (SfdcRecord r : conn.querySoqlState(new SoqlQueryState(conn, soql), monitor).getRecords()) {
        for (String f : r.getValues().keySet()) {
          FieldValue fv = r.getFieldValue(f);

          // The field key is matched as a parent field name. Own fields such as Name give null
          // here and are skipped, as are lookups whose value is null.
          if (fv.getValue() != null && sobj.getParentField(f) != null) {

            // Passes this object's name together with the relationship, so ParentChildRecord finds
            // the target object through the relationship.
            children.add(new ParentChildRecord(this, sobj.getName(), (SfdcRecord) fv.getValue(), f));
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

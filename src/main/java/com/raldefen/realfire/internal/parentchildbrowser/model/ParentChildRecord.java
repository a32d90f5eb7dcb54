/*
 * Shows one record as a tree node, with its Parents and Children groups underneath. When the node
 * comes from a lookup, its effective object is the lookup's target object; otherwise it is the
 * given object. The label, the extra fields and the related-record queries all use the effective
 * object. Loading fills both groups right away and then expands the node two levels in the viewer.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.bindvariable.PreviewFields;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildRecord extends ParentChildBase {

  private String sobjName;
  private SfdcRecord record;
  private String parentField;
  /**
   * Target object of parentField when one is given. effectiveSobjName prefers it over sobjName.
   */
  private String parentSobjName;
  private String effectiveSobjName;
  private SobjectDetails sobj;

  /**
   * Reference to the Children group, assigned during loadDetails.
   */
  private ParentChildChildren parentChildren;

  public ParentChildRecord(ParentChildBase parent, String sobjName, SfdcRecord record,
      String parentField) {
    super(parent);

    this.sobjName = sobjName;
    this.record = record;
    this.parentField = parentField;

    // With a parentField, sobjName is the referring object, so the target is found through that
    // parent field. For example, sobjName Contact with parentField Account gives Account.
    if (Dtils.isNotBlank(parentField)) {
      SobjectDetails sobj = conn.getObjectDetails(sobjName);
      this.parentSobjName = sobj.getParentField(parentField).getObjectName();
    }

    this.effectiveSobjName = Dtils.firstNotBlank(parentSobjName, sobjName);
    this.sobj = conn.getObjectDetails(effectiveSobjName);
  }

  @Override
  protected StyledString getLabelInternal() {
    StyledString s = new StyledString();

    if (Dtils.isNotBlank(parentField)) {
      String parentSobj = conn.getObjectDetails(sobjName).getParentField(parentField).getObjectName();
      // A prefix such as "Account (Account)> " shows which lookup led to this record.
      s.append(parentField + " (" + parentSobj + ")> ", StyledString.COUNTER_STYLER);
    }

    // The display text is the value of the first name field, or the record id when that value is
    // blank.
    s.append(Dtils
        .firstNotBlank(record.getString(PreviewFields.getNameFields(conn, effectiveSobjName).get(0)), record.getId()));

    // Id is appended to the bracketed field list unless it is already there, so the label ends
    // like [Field=Value Id=...].
    List<String> additionalFields = Dtils.listOf(getAdditionalFields(effectiveSobjName));
    if (!Dtils.containsIgnoreCase(additionalFields, "Id")) {
      additionalFields.add("Id");
    }

    s.append(" [", StyledString.QUALIFIER_STYLER);
    boolean first = true;
    for (String field : additionalFields) {
      String value = record.getString(field);

      // Blank values are skipped, and the separating space is written only between pairs that are
      // shown.
      if (Dtils.isNotBlank(value)) {
        if (!first) {
          s.append(" ");
        } else
          first = false;
        s.append(field + "=", StyledString.QUALIFIER_STYLER).append(value);
      }
    }

    s.append("]", StyledString.QUALIFIER_STYLER);

    return s;
  }

  @Override
  protected String getImageId() {
    return "record.png";
  }

  @Override
  public boolean hasChildren() {
    // History objects get no Parents or Children groups, so they count as already loaded.
    boolean isHistoryObject = sobj.getObjectType().isHistory();
    return !isHistoryObject;
  }

  @Override
  protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
    List<ParentChildBase> children = new ArrayList<>();

    // Both groups load synchronously here, so this node's fetchDetails finishes only after all of
    // their queries have run.
    ParentChildParents p = new ParentChildParents(this, effectiveSobjName, record.getId());
    p.fetchDetails(null, null, monitor);

    children.add(p);

    parentChildren = new ParentChildChildren(this, effectiveSobjName, record.getId());
    parentChildren.fetchDetails(null, null, monitor);

    children.add(parentChildren);
    return children;
  }

  @Override
  protected void fireLoadingSuccess() {
    UiUtils.refreshViewer((ColumnViewer) viewer, this);
    // The expansion is posted to the UI thread. Level 2 also expands the Parents and Children
    // groups and shows their entries.
    UiUtils.runOnUiThread(() -> viewer.expandToLevel(this, 2));
  }

  /**
   * Left empty so that Parents stays ahead of Children instead of being sorted by label.
   */
  @Override
  protected void sortChildren() {
  }

  public SfdcRecord getRecord() {
    return record;
  }

  public String getEffectiveSobjName() {
    return effectiveSobjName;
  }

  @Override
  public String getSobjName() {
    return effectiveSobjName;
  }

}

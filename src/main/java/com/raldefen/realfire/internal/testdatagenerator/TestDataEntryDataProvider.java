/*
 * Adapts a test data profile to a NatTable grid: each row is one profile entry, and columns 0, 1
 * and 2 show and edit its field name, type label and transform formula. Reads and writes go
 * straight to the entry objects, so grid edits change the profile in place.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfileEntry;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataType;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class TestDataEntryDataProvider implements RowDataDefaults {
  private TestDataProfile profile;

  public TestDataEntryDataProvider(TestDataProfile profile1) {
    this.profile = profile1;
  }

  @Override
  public Object getDataValue(int columnIndex, int rowIndex) {
    TestDataProfileEntry entry = profile.getEntry(rowIndex);
    // When getEntry gives null, every cell of that row is empty.
    if (entry == null) return null;

    switch (columnIndex) {
      case 0:
        return entry.getField();
      case 1:
        return typeLabel(entry.getType());
      case 2:
        return entry.getTransformFormula();

      default:
        return null;
    }
  }

  @Override
  public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
    TestDataProfileEntry entry = profile.getEntry(rowIndex);
    if (entry == null) return;

    switch (columnIndex) {
      case 0:
        // Blank input clears the field to null rather than storing an empty string.
        entry.setField(Dtils.isBlank(newValue) ? null : newValue.toString());
        break;
      case 1:
        // The stored type is the matching TestDataType's label, or null when the input matches no
        // type.
        entry.setType(typeLabel(newValue));

        // Picking a recognised type resets the properties to a new map copied from that type's
        // defaults, so settings of the previous type do not carry over and later edits leave the
        // defaults untouched.
        if (StringUtils.isNotBlank(entry.getType())) {
          entry.setProperties(new HashMap<>(
                  (TestDataType.getFakerType(entry.getType()).getDefaultProps())));
        }
        break;

      case 2:
        entry.setTransformFormula(Dtils.isBlank(newValue) ? null : newValue.toString());
        break;
    }
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  public int getRowCount() {
    // Without a profile the grid has no rows.
    if (profile == null) return 0;
    return profile.getEntries().size();
  }

  @Override
  public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
    // Only the type column is tagged, so configuration registered for LABEL_TYPE applies to that
    // column alone.
    if (columnPosition == 1) configLabels.addLabel("LABEL_TYPE");
  }

  @Override
  public Object getRowObject(int rowIndex) {
    return profile.getEntries().get(rowIndex);
  }

  /**
   * Both overloads treat blank input as null, look up the TestDataType by its text and return its
   * label, or null when nothing matches.
   */
  private String typeLabel(String type) {
    var fakerType = TestDataType.getFakerType(Dtils.isBlank(type) ? null : type.toString());
    return fakerType == null ? null : fakerType.getLabel();
  }

  private String typeLabel(Object type) {
    var fakerType = TestDataType.getFakerType(Dtils.isBlank(type) ? null : type.toString());
    return fakerType == null ? null : fakerType.getLabel();
  }
}

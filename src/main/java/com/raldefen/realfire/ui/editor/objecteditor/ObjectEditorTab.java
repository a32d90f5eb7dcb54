package com.raldefen.realfire.ui.editor.objecteditor;

/** Tabs available in ObjectEditor */
public enum ObjectEditorTab {
  /** Fields information */
  fields,
  /** View data details */
  view_data,
  /** Free form text search */
  search_data,
  /** Parent fields information */
  parent_fields,
  /** Child fields information */
  child_fields;

  /**
   * Each predicate is true for exactly one constant and false for all the others.
   */
  public boolean isViewData() {

    if (this == view_data) return true;
    else return false;
  }

  public boolean isSearchData() {
    if (this == search_data) return true;
    else return false;
  }

  public boolean isFields() {
    if (this == fields) return true;
    else return false;
  }
}

/*
 * Editor input for a "Search Data" tab on a Salesforce connection. It builds a GlobalSearchWidget
 * with the connection panel and the object picker shown and no objects preselected. A random title
 * is part of equals and hashCode, so two inputs for the same connection compare unequal whenever
 * their UUIDs differ.
 */
package com.raldefen.realfire.internal.globalsearch;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GlobalSearchEditorInput extends WidgetedConnectionEditorInput {
  /**
   * Generated per instance and never changed; equals and hashCode both use it.
   */
  private String title = UiUtils.randomUuid();

  public GlobalSearchEditorInput(SalesforceConnection conn) {
    super(conn, "Search Data");
  }

  @Override
  public Image getImage() {
    return UIResources.getImage("search4.png");
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public Control createWidget(Composite parent) {
    return new GlobalSearchWidget(parent, conn, true, true, null);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Combines the superclass hash with the title's hash, matching equals, which checks both.
    int result = super.hashCode();
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // The class check comes before the cast, so an object of another class returns false instead
    // of throwing.
    if (getClass() != obj.getClass())
      return false;
    GlobalSearchEditorInput other = (GlobalSearchEditorInput) obj;
    if (title == null) {
      if (other.title != null)
        return false;
    } else if (!title.equals(other.title))
      return false;
    return true;
  }

}

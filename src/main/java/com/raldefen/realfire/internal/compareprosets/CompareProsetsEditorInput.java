/*
 * Editor input that holds a connection, a proset list and two optional settings, and builds the
 * comparison widget from them when the editor asks for its control. The chained setters only take
 * effect if they are called before createWidget, because the values are handed to the widget's
 * constructor once.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareProsetsEditorInput extends WidgetedEditorInput {

  private String sobjectName;
  private InitialView initialView;
  private SalesforceConnection connection;
  private List<Proset> prosets;

  public CompareProsetsEditorInput(SalesforceConnection connection, List<Proset> prosets) {
    this.connection = connection;
    this.prosets = prosets;
  }

  @Override
  public String getName() {
    return "Compare/Manage Profiles/Permsets Security";
  }

  @Override
  public Image getImage() {
    return UIResources.getImage("deadlock_view.gif");
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public Control createWidget(Composite parent) {
    // Both sobjectName and initialView may still be null here. The widget then starts with no
    // preloaded object and selects the Objects tab.
    return new CompareProsetsWidget(parent, prosets, connection, sobjectName, initialView);
  }
  
  public CompareProsetsEditorInput setSobjectName(String sobjectName) {
    this.sobjectName = sobjectName;
    return this;
  }
  
  public CompareProsetsEditorInput setInitialView(InitialView initialView) {
    this.initialView = initialView;
    return this;
  }

}

/*
 * Editor input that names and icons the formula playground tab, creates the playground widget on
 * demand and keeps a reference to it. When the editor is disposed, it asks the widget to persist
 * its state.
 */
package com.raldefen.realfire.internal.formula;

import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PlaygroundEditorInput extends WidgetedEditorInput {

  private FormulaPlaygroundWidget playground;

  public PlaygroundEditorInput() {
  }

  @Override
  public Image getImage() {
    return UIResources.getImage("formula.png");
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public Control createWidget(Composite parent) {
    playground = new FormulaPlaygroundWidget(parent);
    return playground;
  }

  @Override
  public String getName() {
    return "Formula Playground";
  }

  @Override
  public void preDispose() {
    // Uses the widget stored by createWidget, so that method must have run before this one.
    playground.persistState();
  }
}

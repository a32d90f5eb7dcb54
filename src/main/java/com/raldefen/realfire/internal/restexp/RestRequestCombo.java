/*
 * Combo box for choosing a REST request from RequestContentProvider's sectioned list, while still
 * allowing free-text entry. Selecting a real entry calls onSelected through
 * RequestSelectionListener, and pressing Return calls onEnter through ReturnKeyListener.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.FieldLabelProvider;
import com.raldefen.realfire.internal.restexp.model.RestRequest;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class RestRequestCombo extends Composite {

  private ComboViewer viewer;
  private Combo combo;
  private RequestContentProvider contentProvider;

  public RestRequestCombo(Composite parent, Consumer<RestRequest> onSelected, Runnable onEnter) {
    super(parent, SWT.NONE);

    GridLayout layout = new GridLayout(1, false);
    layout.verticalSpacing = 0;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.horizontalSpacing = 0;
    setLayout(layout);
    setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    contentProvider = new RequestContentProvider();

    viewer = new ComboViewer(this, SWT.NONE);
    combo = viewer.getCombo();
    combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    viewer.setLabelProvider(new FieldLabelProvider());
    viewer.setContentProvider(contentProvider);
    // The input value is ignored. Setting it only makes the viewer ask the provider for entries.
    viewer.setInput("");

    viewer.addSelectionChangedListener(new RequestSelectionListener(this, onSelected));
    combo.addTraverseListener(new ReturnKeyListener(this, onEnter));
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  public String getText() {
    return combo.getText();
  }

  public void setText(String method) {
    combo.setText(Dtils.emptyIfNull(method));
  }

  public void reload() {
    // Resetting the input rebuilds the item list and can clear what the user typed, so the text is
    // saved first and put back afterwards.
    String text = combo.getText();
    viewer.setInput("");
    combo.setText(text);
  }

  @Override
  public boolean setFocus() {
    // Focus goes straight to the inner combo so typing works at once.
    return combo.setFocus();
  }
}

/*
 * Passes the chosen request to a callback when the picker's selection changes, skipping empty
 * selections and section headers.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.realfire.internal.restexp.model.RestRequest;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

 class RequestSelectionListener implements ISelectionChangedListener {

  final RestRequestCombo owner;
  private final Consumer callback;

  RequestSelectionListener(RestRequestCombo owner, Consumer callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    // Only the first element of the selection is used, cast to RestRequest.
    RestRequest element = (RestRequest) ((StructuredSelection) event.getSelection()).getFirstElement();
    // Section header entries start with dashes and are not selectable
    if (element == null || element.getUrl() == null || element.getUrl().startsWith("----")) {
      return;
    }
    callback.accept(element);
  }
}

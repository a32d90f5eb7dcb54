/*
 * Runs an action when Return is pressed in the combo. Other traversal keys, such as Tab, are left
 * alone and the event is not changed.
 */
package com.raldefen.realfire.internal.restexp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;

 class ReturnKeyListener implements TraverseListener {

  final RestRequestCombo owner;
  private final Runnable action;

  ReturnKeyListener(RestRequestCombo owner, Runnable action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void keyTraversed(TraverseEvent e) {
    if (e.detail == SWT.TRAVERSE_RETURN) {
      action.run();
    }
  }
}

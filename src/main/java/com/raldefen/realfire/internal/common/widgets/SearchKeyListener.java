/*
 * Listens to keys in the recent-file dialog's search field. Pressing Down moves keyboard focus to
 * the dialog's file list so the user can continue with the arrow keys, and all other keys are
 * ignored.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class SearchKeyListener extends KeyAdapter {
    final RecentFileDialog dialog;

    SearchKeyListener(RecentFileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if(e.keyCode == SWT.ARROW_DOWN) {
            dialog.fileList.setFocus();
        }
    }
}

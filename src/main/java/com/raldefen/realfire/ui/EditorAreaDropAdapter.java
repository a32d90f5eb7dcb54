/*
 * Listens for drops on the editor area and opens each dropped local file in its own editor through
 * RealfireOpenLocalFileHandler. It always asks for a copy drop, both when the drag enters and when
 * the operation changes.
 */
package com.raldefen.realfire.ui;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.handler.RealfireOpenLocalFileHandler;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens files dropped on the editor area from other applications, each in the editor that fits
 * its type (as File > Open does).
 */
public class EditorAreaDropAdapter extends DropTargetAdapter {
	private final IWorkbenchWindow window;

	public EditorAreaDropAdapter(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// Copy, so the dragging application keeps its files.
		event.detail = DND.DROP_COPY;
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		// Modifier keys pressed during the drag would otherwise switch the operation to move or
		// link, so it is reset to copy.
		event.detail = DND.DROP_COPY;
	}

	@Override
	public void drop(DropTargetEvent event) {
		// Drops that are not file transfers, or whose data is not a String array of paths, are
		// ignored.
		if (!FileTransfer.getInstance().isSupportedType(event.currentDataType) || !(event.data instanceof String[])) {
			return;
		}
		String[] files = (String[]) event.data;
		// One opener serves all the dropped files; each open runs in its own runSafely call.
		RealfireOpenLocalFileHandler opener = new RealfireOpenLocalFileHandler();
		for (String file : files) {
			UiUtils.runSafely(() -> opener.openFileInEditor(window, 0, new StringBuffer(), file, true));
		}
	}
}

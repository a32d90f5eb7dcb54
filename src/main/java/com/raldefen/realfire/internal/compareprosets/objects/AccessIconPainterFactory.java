/*
 * Builds an access-icon painter and registers one image per access key. Each of the six rights has
 * a key with its own image and a NO_ variant.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.realfire.ui.UIResources;

public class AccessIconPainterFactory {
	public static AccessIconPainter createPainter() {
		AccessIconPainter painter = new AccessIconPainter(4, true);
		painter.addIcon("CREATE", UIResources.getImage("access_create.png"));
		// Every NO_ key maps to the same blank image. Only a granted right shows a distinct icon,
		// so all absent rights look alike.
		painter.addIcon("NO_CREATE", UIResources.getImage("access_blank.png"));
		painter.addIcon("READ", UIResources.getImage("access_read.png"));
		painter.addIcon("NO_READ", UIResources.getImage("access_blank.png"));
		painter.addIcon("UPDATE", UIResources.getImage("access_update.png"));
		painter.addIcon("NO_UPDATE", UIResources.getImage("access_blank.png"));
		painter.addIcon("DELETE", UIResources.getImage("access_delete.png"));
		painter.addIcon("NO_DELETE", UIResources.getImage("access_blank.png"));
		painter.addIcon("VIEWALL", UIResources.getImage("access_viewall.png"));
		painter.addIcon("NO_VIEWALL", UIResources.getImage("access_blank.png"));
		painter.addIcon("MODIFYALL", UIResources.getImage("access_modifyall.png"));
		painter.addIcon("NO_MODIFYALL", UIResources.getImage("access_blank.png"));
		return painter;
	}
}

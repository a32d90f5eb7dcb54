/*
 * Checks that the workbench window starts on the expected perspective and that the Explorer view
 * is already on that page, reading both through the page the shared base class gives.
 */
package com.raldefen.realfire.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/** The start (behind the licence check): the window opens on the Realfire perspective with its views. */
class WorkbenchWindowIT extends InWorkbench {

	@Test
	void opensOnTheRealfirePerspectiveWithItsViews() throws Exception {
		assertEquals("com.raldefen.realfire.ui.RealfirePerspective", ui(() -> page().getPerspective().getId()));
		assertNotNull(ui(() -> page().findView("com.raldefen.ui.view.ExplorerView")), "Explorer view");
	}
}

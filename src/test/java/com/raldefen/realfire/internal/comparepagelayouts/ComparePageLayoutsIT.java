package com.raldefen.realfire.internal.comparepagelayouts;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.InWorkbench;

/** X5: Compare Page Layouts of an object (object Tools menu): the object's layouts are read and shown in tabs. */
class ComparePageLayoutsIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void comparesTheLayoutsOfAnObject() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ComparePageLayoutsEditorInput(connection, "Account")));
		ComparePageLayoutsView view = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				ComparePageLayoutsView.class, v -> true));
		Field model = ComparePageLayoutsView.class.getDeclaredField("model");
		model.setAccessible(true);
		waitFor("the layouts' tabs", () -> {
			try {
				return ui(() -> find(view, FieldComparePanel.class, p -> true) != null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		List<?> layouts = ui(() -> ((ComparePageLayoutsModel) model.get(view)).getPageLayouts());
		assertFalse(layouts.isEmpty());
	}
}

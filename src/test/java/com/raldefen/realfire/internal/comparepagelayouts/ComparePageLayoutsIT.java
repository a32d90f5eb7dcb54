/*
 * Opens Compare Page Layouts for Account through the widgeted editor command and waits for a
 * FieldComparePanel to appear in the view. It then checks the view's model, the data the grid is
 * drawn from: every field is listed once, and on the layout named Account-Account Layout, Name is
 * Required and Industry is Edit.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.InWorkbench;
import com.sforce.soap.metadata.UiBehavior;

/**
 * Compare Page Layouts of an object (object Tools menu): the object's layouts are read and shown in tabs, each
 * field of the grid once, with its behaviour on each layout.
 */
class ComparePageLayoutsIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void comparesTheLayoutsOfAnObject() throws Exception {
		// The edition is set before the editor opens, so the feature runs under it.
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ComparePageLayoutsEditorInput(connection, "Account")));
		ComparePageLayoutsView view = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				ComparePageLayoutsView.class, v -> true));
		waitFor("the layouts' tabs", () -> {
			try {
				// Any exception from the UI call is rethrown as IllegalStateException.
				return ui(() -> find(view, FieldComparePanel.class, p -> true) != null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The model is read on the UI thread, like the widget lookups before it.
		ComparePageLayoutsModel compared = ui(() -> (ComparePageLayoutsModel) field(view, "model"));
		MetadataResource layout = compared.getPageLayouts().stream().filter(l -> l.getFullName().equals("Account-Account Layout"))
				.findFirst().get();
		// the field grid's cells, as its style provider reads them: Name is required and Industry editable on the layout
		List<String> names = compared.getFields().stream().map(SobjectField::getName).toList();
		// A field that appears on several layouts must still fill a single row; the list equals
		// its distinct copy only when nothing repeats.
		assertEquals(names.stream().distinct().toList(), names, "each field in one row");
		SobjectField name = compared.getFields().stream().filter(f -> f.getName().equals("Name")).findFirst().get();
		SobjectField industry = compared.getFields().stream().filter(f -> f.getName().equals("Industry")).findFirst().get();
		// getFieldUsage gives the field's behaviour on one layout, and its type is compared with
		// the expected UiBehavior.
		assertEquals(UiBehavior.Required, compared.getFieldUsage(name, layout).getType());
		assertEquals(UiBehavior.Edit, compared.getFieldUsage(industry, layout).getType());
	}
}

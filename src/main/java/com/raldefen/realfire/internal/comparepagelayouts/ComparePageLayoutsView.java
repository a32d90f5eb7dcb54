/*
 * Shows a tabbed comparison of one object's page layouts on a Salesforce connection. The
 * constructor checks the license and whether the object supports layouts, then builds a toolbar
 * with an object picker and a reload action above a result panel. Passing an object in, or picking
 * one, stores it as selectedObject and calls fetchLayoutUsage. That call clears the result panel,
 * loads a ComparePageLayoutsModel under a progress display, and then rebuilds the tabs from that
 * model on the UI thread. The model field is replaced on each load and is read only by the
 * tab-building step.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.listOf;

import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class ComparePageLayoutsView extends DisposableComposite {
	
	/**
	 * Replaced on every fetch; each tab panel gets the model that was current when the tabs were
	 * built.
	 */
	private ComparePageLayoutsModel model;
	private SalesforceConnection connection;
	private SobjectSummary selectedObject;
	private ComparePageLayoutsLoader loader = ComparePageLayoutsLoader.INSTANCE;
	private ActionToolBar actionBar;
	private ContentTabFolder tabPanel;
	private Composite resultPanel;
	/**
	 * Receives a title made of the object name and the connection name each time an object is
	 * chosen.
	 */
	private Consumer<String> statusListener;
	
	public ComparePageLayoutsView(Composite parent, SalesforceConnection sfConnection, String objectName, Consumer<String> statusListener) {
		// Without a preset object the view is wrapped in a connection panel
		super(isBlank(objectName) ? new ConnectionPanel(parent, sfConnection) : parent);
		this.connection = sfConnection;
		this.statusListener = statusListener;
		// Stays null when no object name is passed, and fetchLayoutUsage then refuses to load
		// until the picker sets it.
		this.selectedObject = isBlank(objectName) ? null : sfConnection.getSobjectSummary(objectName);
	
		// When this check fails, only a notice panel is built, so actionBar and resultPanel stay
		// unset for this instance.
		if(!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Compare Page Layouts feature is available in Enterprise edition");
			return;
		}
		
		// An object that cannot have layouts gets a notice instead of the toolbar and result
		// panel.
		if(isNotBlank(objectName) && !sfConnection.getSobjectSummary(objectName).isLayoutable()) {
			new TitledPanel(this, "Object [" + objectName + "] doesn't support page layouts");
			return;
		}
		
		initActionBar(this);
			
		resultPanel = new DisposableComposite(this);

		// A preset object loads at once; otherwise the result panel shows a hint text until an
		// object is picked.
		if(isNotBlank(objectName))
			onObjectSelected(listOf(sfConnection.getSobjectSummary(objectName)));
		else
			new SourceEditor(resultPanel, true, true, false).setText(isBlank(objectName) ? 
				"Select an Object whose page layouts needs to be analyzed for usage" : 
				"Click Refresh to fetch the page layout details and report the analysis");
	}

	/**
	 * Expects model to be loaded already, and an object with no layouts gets a notice panel
	 * instead of tabs. Every tab panel is handed the same model, and Fields is selected last so it
	 * is the tab shown first.
	 */
	private void showLayoutTabs(Composite resultPanel) {
		if(model.getPageLayouts().isEmpty()) {
			new TitledPanel(resultPanel, "Object [" + selectedObject.getUILabel() + "] doesn't have any page layouts");
			return;
		}
		tabPanel = new ContentTabFolder(resultPanel);
		tabPanel.addTab("Fields", "field_standard.gif", new FieldComparePanel(tabPanel, model));
		tabPanel.addTab("Custom Buttons", "lsite_obj.gif", new CustomButtonComparePanel(tabPanel, model));
		tabPanel.addTab("Standard Buttons (Excluded)", "lsite_obj.gif", new StandardButtonComparePanel(tabPanel, model));
		
		tabPanel.addTab("VF Pages", "arraypartition_obj.gif", new PageComparePanel(tabPanel, model));
		tabPanel.addTab("Related Lists", "field_child.png", new RelatedListComparePanel(tabPanel, model));

		tabPanel.selectTab("Fields");
	}
	
	private void initActionBar(Composite parent) {
		actionBar = new ActionToolBar(parent);
		initObjectPicker();
		// Reload re-runs the fetch for whatever object is currently selected.
		actionBar.addReloadItem(this::fetchLayoutUsage);
		actionBar.addSeparator();
		actionBar.addBlankStatusLabel();
	}

	private void initObjectPicker() {
		ObjectPickerOptions options = new ObjectPickerOptions();
		// The picker offers only objects that are both layoutable and data objects.
		options.setFilter(summary -> summary.isLayoutable() && summary.isDataObject());
		
		// The supplier pre-selects the current object in the picker, or nothing when no object has
		// been chosen yet.
		actionBar.showObjectPicker(connection, options, 
				() -> selectedObject == null ? null : listOf(selectedObject),
				this::onObjectSelected);
	}

	/**
	 * Only the first picked object is used, so the list must not be empty.
	 */
	private void onObjectSelected(List<SobjectSummary> objects) {
		this.selectedObject = objects.get(0);
		statusListener.accept("Compare Page Layouts - " + objects.get(0).getName() + " - " + connection.getName());
		actionBar.setStatusMessage("Showing Page Layouts for: " + selectedObject.getUILabel());
		fetchLayoutUsage();
	}
	
	private void refreshResults() {
		showLayoutTabs(resultPanel);
	}
		
	/**
	 * Old results are disposed before the progress run starts. The model load runs inside
	 * runWithProgress, and the tab rebuild is posted back through runOnUiThread because SWT
	 * widgets must be created on the UI thread.
	 */
	private void fetchLayoutUsage() {
		if(selectedObject == null) {
			UiUtils.showError("Select an Object", "Please select an Object using 'Select Object' option and try again.");
			return;
		}
		UiUtils.disposeChildren(resultPanel);		
		UiUtils.runWithProgress(resultPanel, "Refreshing Page Layouts Usage...", progress -> {
			model = loader.loadModel(connection, selectedObject.getName() , progress);
			UiUtils.runOnUiThread(this::refreshResults);
		});
	}
	
}

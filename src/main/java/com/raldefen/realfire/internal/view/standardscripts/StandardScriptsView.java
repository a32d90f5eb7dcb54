/*
 * Shows a fixed set of bundled scripts in a table above a read-only code preview. The scripts are
 * read from a JSON resource on the classpath as a ScriptsContent and handed to the table once the
 * controls exist. Selecting rows refreshes the preview with the first selected script. Activating
 * a row passes that script's type and text to ScriptExecutor.openInEditor.
 */
package com.raldefen.realfire.internal.view.standardscripts;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.internal.view.scripts.model.ScriptsContent;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The view ShowStandardScriptsHandler shows: the scripts shipped with the application
 * (standard-scripts.json beside this class, in the saved scripts' format), listed as the saved
 * scripts view lists saved ones above a preview. A double click or Enter opens a script in its
 * editor.
 */
public class StandardScriptsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.internal.view.standardscripts.StandardScriptsView";

	/**
	 * The view's root control; setFocus focuses it.
	 */
	private Composite composite;
	/**
	 * Assigned in createPartControl after the table config is built; the preview listener reads
	 * this field only when a selection event fires.
	 */
	private TMSourceViewer preview;

	public StandardScriptsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		composite = new MarginDisposableComposite(parent, SWT.NONE);
		SashForm sashForm = new SashForm(composite, SWT.VERTICAL);
		sashForm.setLayoutData(UiUtils.createFillGridData());

		// The config name is the class's canonical name, which keeps this table's settings apart
		// from other tables.
		DatatableConfig<SavedScript> config = new DatatableConfig<SavedScript>();
		config.setName(this.getClass().getCanonicalName());
		config.setResizable(false);
		config.setItemLabel("Standard Scripts");
		// Only the first of the selected scripts is opened.
		config.setRowsListener(s -> ScriptExecutor.openInEditor(null, s.get(0).getType(), s.get(0).getText()));
		// An empty selection clears the preview to an empty text with no language.
		config.setAfterRowsListener(s -> preview.setTextForLanguage(s.isEmpty() ? null : s.get(0).getType().getCodeLanguage(),
				s.isEmpty() ? "" : s.get(0).getText()));
		config.addColumnWithImage("Name", ColumnType.text, 200, s -> s.getName(), s -> UIResources.getImage("restart_cheatsheet.gif"));
		config.addColumn("Type", ColumnType.text, 75, s -> s.getType().getLabel());
		config.addColumn("Text", ColumnType.text, 500, s -> s.getText());
		DatatableViewer<SavedScript> table = new DatatableViewer<SavedScript>(sashForm, config);

		// The preview goes into the sash below the table; the weights 255 and 123 give it about a
		// third of the height.
		preview = new TMSourceViewer(sashForm, true, false);
		sashForm.setWeights(new int[] { 255, 123 });
		// Items are loaded last, after the preview exists, so any selection event the table raises
		// can already update it.
		table.setItems(JsonMapper.INSTANCE.toObject(UiUtils.readResourceAsText(
				"com/raldefen/realfire/internal/view/standardscripts/standard-scripts.json"), ScriptsContent.class).getItems());
	}

	@Override
	public void setFocus() {
		// Logs the view as opened on every focus, not only the first.
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
		UiUtils.setFocusQuietly(composite);
	}
}

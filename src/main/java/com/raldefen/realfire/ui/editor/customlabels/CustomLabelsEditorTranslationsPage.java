/*
 * Shows a read-only editor page that lists custom labels in a table, with one column for each
 * translation language. When the page is first built it checks the group's "Translations" and
 * "Translations_Status" attributes. If neither is set, it starts a retrieval job and hands it a
 * callback that builds the table; otherwise it builds the table at once. Building the table
 * replaces the status label with a sortable viewer whose columns are the key, the default value
 * and one column per language in the translations map. Saving does nothing, and the page never
 * reports itself dirty.
 */
package com.raldefen.realfire.ui.editor.customlabels;

import com.raldefen.realfire.internal.retrieval.TranslationsRetrievalJob;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.model.CustomLabel;
import com.raldefen.realfire.ui.model.Translations;
import com.sforce.soap.metadata.CustomLabelTranslation;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wb.swt.ResourceManager;

public class CustomLabelsEditorTranslationsPage extends EditorPart {

	private Table table;   

	/**
	 * Set in init and read by createPartControl, so init must run before the control is created.
	 * The cast there throws ClassCastException for any other input type.
	 */
	private CustomLablesEditorInput input = null;
	private TableViewer tableViewer;

	/**
	 * Placeholder text while translations load or when they are unavailable. Once the table is
	 * built, it is disposed along with the composite's other children.
	 */
	private Label statusLabel;

	public CustomLabelsEditorTranslationsPage() {
		this.setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/package_object.png"));
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		this.input = (CustomLablesEditorInput)input;
		this.setSite(site);
		this.setInput(input);
		setPartName("Overview");

		// The content description and the tooltip both copy the part name set just above, so each
		// reads "Overview".
		this.setContentDescription(getPartName());
		this.setTitleToolTip(getPartName());
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, 0);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		statusLabel = new Label(composite, SWT.NONE);

		// A retrieval job starts only when both attributes are absent. Any status value, including
		// "NOT_AVAILABLE", goes straight to createTranslationTable, which then shows the matching
		// message instead of a table.
		if(input.getGroup().getAttribute("Translations") == null &&
			input.getGroup().getAttribute("Translations_Status") == null) {
			UiUtils.runJob(new TranslationsRetrievalJob(input.getGroup(), ()-> {
				createTranslationTable(composite);
			}, null));
			statusLabel.setText("Loading Translations...");
		}
		else {
			createTranslationTable(composite);
		}
	}

	@SuppressWarnings("unchecked")
	private void createTranslationTable(Composite container) {

		// In this case the label keeps the message, no table is created and tableViewer stays
		// null, which is why setSelection checks it.
		if("NOT_AVAILABLE".equals(input.getGroup().getAttribute("Translations_Status"))) {
			statusLabel.setText("Translations are not enabled for your organization.");
			statusLabel.redraw();
			return;
		}

		// Disposing every child removes the status label, and any earlier table, so the FillLayout
		// gives the new table the whole area.
		for (Control c : container.getChildren())
			c.dispose();

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setComparator(new ViewerComparator());
		
		table = tableViewer.getTable();
		table.setHeaderVisible(true);

		tableViewer.setContentProvider(new ArrayContentProvider());

		UiUtils.addTableColumn(tableViewer, "Key", 100, 1, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel customLabel = (CustomLabel) element;
				return customLabel.getFullName();
			}

			@Override
			public Image getImage(Object element) {
				return UIResources.getImage("custom_labels_translation.png");
			}
		});
		
		UiUtils.addTableColumn(tableViewer, "Default Value", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel customLabel = (CustomLabel) element;
				return customLabel.getValue();
			}
		});
		
		// The map's keys are language codes. Each key adds one column headed "<language name>
		// (<code>)", for example "... (de)" for key "de", in the map's iteration order.
		Map<String, Translations> translationsMap = (Map<String, Translations>) input.getGroup().getAttribute("Translations");
		
		for(String l:translationsMap.keySet()) {
			UiUtils.addTableColumn(tableViewer, UiUtils.getLanguageName(l)+" ("+l+")", UiUtils.getLanguageFlag(l), 100, new ColumnLabelProvider() {
				public String getText(Object element) {
					CustomLabel customLabel = (CustomLabel) element;
					// The key captured from the loop picks this column's translations on every
					// cell render.
					Translations translations  = translationsMap.get(l);
					// A label the language has no translation for shows blank.
					CustomLabelTranslation translation = translations.getCustomLabelTranslation(customLabel.getFullName());
					return translation == null ? "" : translation.getLabel();
				}
			});
		}
		
		// Each row is one of the group's components, and every column provider casts it to
		// CustomLabel.
		tableViewer.setInput(input.getGroup().getComponents());
		// The table is added after the composite was first laid out, so it needs a fresh layout to
		// get a size.
		container.layout();
		container.redraw();
	}

	@Override
	public void setFocus() {

	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	public CustomLabel getSelectedObject() {
		return (CustomLabel) UiUtils.getSelectedElement(tableViewer);
	}

	public void setSelection(CustomLabel object) {
		// A null argument, or a table not built yet (translations still loading or not
		// available), leaves the current selection unchanged. The true flag scrolls the selected
		// row into view.
		if(object != null && tableViewer != null)
			tableViewer.setSelection(new StructuredSelection(object), true);
	}
}

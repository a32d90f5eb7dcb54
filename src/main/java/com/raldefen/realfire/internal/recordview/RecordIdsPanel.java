/*
 * Lets the user paste Salesforce record Ids, or any text containing them, and previews the
 * matching records for the panel's connection. The toolbar's reload and execute items and Enter in
 * the text field all run previewRecords. previewRecords parses Ids with parseIds, groups them per
 * object with conn.groupKeysByPrefix, and replaces whatever is in resultsComposite with either a
 * RecordIdsResults tab view or a message. A settings menu switches between all fields and preview
 * fields. The choice is saved to Preferences and used from the next preview on.
 */
package com.raldefen.realfire.internal.recordview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.common.LabelledPanel;
import com.raldefen.realfire.internal.common.TextEditDialog;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RecordIdsPanel extends ConnectionPanel {
	private Text idText;
	private SalesforceConnection conn;
	private Composite resultsComposite;
	/**
	 * Starts from the saved preference and is changed only by setPreviewFields. It is read when a
	 * RecordIdsResults is built, so a change shows up on the next preview, not in grids already
	 * shown.
	 */
	private RecordPreviewFieldsType previewFieldsType=Preferences.getRecordPreviewFieldsType();
	private ActionToolBar toolbar;
	
	public RecordIdsPanel(Composite parent, SalesforceConnection conn) {
		super(parent, conn);
		
		this.conn=conn;
		setLayout(new GridLayout(1,false));
		setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		
		Composite headerBar = new Composite(this,SWT.NONE);
		headerBar.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
		GridLayout layout = new GridLayout(3,false);
		layout.marginWidth = 0;layout.marginHeight = 0;
		headerBar.setLayout(layout);
				
		toolbar = new ActionToolBar(headerBar, false);
		
		// Reload, Enter and execute all re-read the text field and rebuild the results from
		// scratch.
		toolbar.addReloadItem(() -> previewRecords());
		idText = toolbar.addTextField("default", "Enter Record Ids or any text containing Record Ids and press Enter", null, 300, null);
		idText.addKeyListener(UiUtils.createKeyListener((Consumer<KeyEvent>) e->{
			if(UiUtils.isEnterKey(e))
				previewRecords();
		}));
		toolbar.addExecuteItem(() -> previewRecords());
		// Editing only changes the text. The preview is not rerun until the user presses Enter or
		// runs it.
		toolbar.addEditItem("Edit Text", null, () -> editIds());
		toolbar.addSeparator();
		toolbar.addIconItem(null, "View Extracted Ids", null, () -> showParsedIds());
		toolbar.addSeparator();
		// Both check items switch the mode through setPreviewFields. Their initial checked state
		// is read from previewFieldsType when this menu callback runs.
		toolbar.addMenuItem("Settings", "thread_view.gif", m->{
			m.addCheckItem("Show All Fields", previewFieldsType.isAll(),c->{
				setPreviewFields(RecordPreviewFieldsType.all_fields);
			});
			m.addCheckItem("Show Preview Fields", previewFieldsType.isPreview(),c->{
				setPreviewFields(RecordPreviewFieldsType.preview_fields);
			});
			m.addSeparator();
			m.addItem("Manage Preview Fields", ()-> ExplorerActions.instance.manageRecordPreviewFields());
		});
		

		// Holds either the placeholder message, a TitledPanel error or a RecordIdsResults.
		// previewRecords disposes its children before adding a new one.
		resultsComposite =  new DisposableComposite(this, SWT.NONE);
		new LabelledPanel(resultsComposite, "Please enter Record Ids or text containing Record Ids in above text field and press Enter");
	}

	private void editIds() {
		TextEditDialog editor=new TextEditDialog(UiUtils.getModalShell(), "Record Ids or Text", "Enter the Record Ids or enter any text containing Ids", idText.getText(),false);
		// Only a zero result from open() copies the edited text back. Any other result leaves the
		// field as it was.
		if(!UiUtils.isZero(editor.open())) return;
		
		idText.setText(editor.getText());
	}

	private void showParsedIds() {
		List<String> ids = parseIds();
		if(ids.isEmpty()) return;
		
		// Passes true here, whereas previewRecords passes false. The keys become the section
		// headers below.
		MultiMap<String, String> map = conn.groupKeysByPrefix(ids,true);
		
		StringBuilder sb=new StringBuilder();
		// Sections are sorted by object name, so keys Contact and Account print Account first.
		// Each section is 'Object: name' followed by its Ids one per line, and trim drops the
		// blank lines before the first section.
		for(String objectName : Dtils.listOf(map.keySet()).stream().sorted().collect(Collectors.toList())) {
			sb.append("\n\n");
			sb.append("Object: "+objectName);
			sb.append("\n"+Dtils.join(map.get(objectName),"\n"));
		}
		
		UiUtils.showInfo("Parsed Ids", sb.toString().trim());
	}

	private void previewRecords() {
		List<String> ids = parseIds();
		// An empty list means parseIds has already shown a status error. Returning here keeps the
		// previous results on screen.
		if(ids.isEmpty()) return;

		
		MultiMap<String, String> map = conn.groupKeysByPrefix(ids,false);
		
		// Old results are disposed before new content is created, so only one child shows at a
		// time.
		UiUtils.disposeChildren(resultsComposite);
		if(map.keySet().isEmpty())
			new TitledPanel(resultsComposite, "Could not identify any valid Record Ids for this org from the text!");
		else {
			new RecordIdsResults(resultsComposite, conn, map, previewFieldsType);
		}
		
		// Lays out the newly created children so they are sized into the composite.
		resultsComposite.layout();
	}

	/**
	 * Returns the extracted Ids. For blank text, or text with no Ids, it posts a status error and
	 * returns a new empty list, which callers treat as a signal to stop.
	 */
	private List<String> parseIds() {
		String text = idText.getText().trim();
		if(Dtils.isBlank(text)) {
			UiUtils.showStatusError2("Please enter Ids or text containing Ids");
			return new ArrayList<>();
		}
		
		List<String> ids=UiUtils.extractSalesforceIds(text);
		if(ids.isEmpty()) {
			UiUtils.showStatusError2("Please enter one or more valid Record Ids and try again");
			return new ArrayList<>();
		}
		
		return ids;
	}

	private void setPreviewFields(RecordPreviewFieldsType type) {
		// A null type falls back to preview_fields for this panel, while the preference is written
		// with the value exactly as passed.
		previewFieldsType =  (RecordPreviewFieldsType) Dtils.firstNotNull(type,RecordPreviewFieldsType.preview_fields);
		Preferences.setRecordPreviewFieldsType(type);
	}


	/**
	 * Empty override, so no subclassing check runs for this class.
	 */
	@Override
	protected void checkSubclass() {
	}
	
	@Override
	public boolean setFocus() {
		// Focus goes straight to the Id text field so the user can type or paste at once.
		return UiUtils.setFocusQuietly(idText);
	}

}

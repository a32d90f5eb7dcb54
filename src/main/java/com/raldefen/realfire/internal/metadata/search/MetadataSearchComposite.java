/*
 * Builds a two-column SWT form for a text search over metadata files already on disk: search text
 * with a history menu, three option checkboxes, and comma-separated connection, folder and
 * file-name filters, with picker dialogs for connections and folders. During construction it fills
 * the form from a request taken once from MetadataSearchService, or else from the first history
 * entry. applyRequest copies a request into the widgets, and buildRequest reads the widgets back
 * into a new MetadataSearchRequest. List values live in the fields as CSV text and are converted
 * with Dtils.toCsv and Dtils.fromCsv in each direction.
 */
package com.raldefen.realfire.internal.metadata.search;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.SelectionConfig;
import com.raldefen.realfire.internal.common.CheckedItemsDialog;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.HistoryCombo;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

@SuppressWarnings("restriction")
public class MetadataSearchComposite extends ConnectionPanel {

	private Button wholeWordButton;
	private Button regexButton;
	private Button caseSensitiveButton;
	private HistoryCombo searchTextField;
	private HistoryCombo foldersField;
	private HistoryCombo fileNamesField;
	private HistoryCombo connectionsField;

	public MetadataSearchComposite(Composite parent) {
		// Passes null as the second ConnectionPanel argument, then replaces the panel's layout
		// with a two-column grid that every row below is built against.
		super(parent, null);
		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label label = new Label(this, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		label.setText("Note that it will only search metadata files which have already been retrieved. \n"
				+ "If they are not retrieved yet or outdated, then you will not get accurate results.\n"
				+ "If you want to get accurate results, make sure you refresh the folders before search.");

		// These two empty labels fill both columns of one grid row, leaving a blank line under the
		// note. Each single empty label that follows fills the second column, so the next widget
		// starts a new row in the first column.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		Label tableLabel = new Label(this, SWT.NONE);
		tableLabel.setText("Containing Text:");

		new Label(this, SWT.NONE);
		Label tableLabelHint = new Label(this, SWT.NONE);
		tableLabelHint.setText("* = any string, ? = any character, \\ = escape for literals [* ?]");

		new Label(this, SWT.NONE);
		searchTextField = new HistoryCombo(this, "metadataSearchText", null);
		searchTextField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


		ActionToolBar historyToolBar = new ActionToolBar(this);
		// The menu is not fixed. The callback receives a MenuBuilder and fills it from the
		// service's history through addHistoryItems.
		historyToolBar.addMenuItem("History", null, (menu) -> addHistoryItems(menu) );
		historyToolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

		Composite searchOptions = new Composite(this, SWT.NONE);
		searchOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		// A three-column inner grid with zero margins keeps the three checkboxes on one row,
		// aligned with the outer form's edges.
		GridLayout gl_searchOptions = new GridLayout(3, false);
		gl_searchOptions.marginHeight = 0;
		gl_searchOptions.marginWidth = 0;
		searchOptions.setLayout(gl_searchOptions);
		caseSensitiveButton = new Button(searchOptions, SWT.CHECK);
		caseSensitiveButton.setText("Case Sensitive");

		wholeWordButton = new Button(searchOptions, SWT.CHECK);
		wholeWordButton.setText("Whole Word");

		regexButton = new Button(searchOptions, SWT.CHECK);
		regexButton.setText("Regular Expression");

		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		Label connLabel = new Label(this, SWT.NONE);
		connLabel.setText("In Connections: (comma separated values, empty searches all)");

		new Label(this, SWT.NONE);
		connectionsField = new HistoryCombo(this, "metadataSearchConnections", null);
		connectionsField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Each text change is passed to onConnectionsChanged, which the constructor also calls
		// once at the end with the initial text.
		connectionsField.addModifyListener(UiUtils.createModifyListener((text) -> onConnectionsChanged(text)));
		
		Button chooseConnectionsButton = new Button(this, SWT.NONE);
		chooseConnectionsButton.setText("Choose");
		chooseConnectionsButton.addSelectionListener(UiUtils.createSelectionAdapter((event) -> chooseConnections()));

		Label folderLabel = new Label(this, SWT.NONE);
		folderLabel.setText("In Folders: (comma separated values, empty searches all)");

		new Label(this, SWT.NONE);
		foldersField = new HistoryCombo(this, "metadataSearchFolders", null);
		foldersField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


		Button chooseFoldersButton = new Button(this, SWT.NONE);
		chooseFoldersButton.setText("Choose");

		Label fileNamesLabel = new Label(this, SWT.NONE);
		fileNamesLabel.setText("In File names: (comma separated values, empty searches all)");

		new Label(this, SWT.NONE);
		Label fileNamesHint = new Label(this, SWT.NONE);
		fileNamesHint.setText("* = any string, ? = any character, !x = excluding x");

		new Label(this, SWT.NONE);
		fileNamesField = new HistoryCombo(this, "metadataSearchFileNamePatterns", null);
		// Defaults to "*" so every file name matches unless a request sets patterns.
		fileNamesField.setText("*");
		fileNamesField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(this, SWT.NONE);
		
		chooseFoldersButton.addSelectionListener(UiUtils.createSelectionAdapter((event) -> chooseFolders()));

		// takePendingRequest clears the service's copy, so only the first form built after
		// setPendingRequest sees this request.
		MetadataSearchRequest pendingRequest = MetadataSearchService.instance.takePendingRequest();
		// A pending request with blank text takes the text currently selected in the UI instead.
		if (pendingRequest != null && Dtils.isBlank(pendingRequest.getSearchText())) {
			pendingRequest.setSearchText(UiUtils.getSelectedText());
		}

		if (pendingRequest == null) {
			// Use last search request if available
			pendingRequest = Dtils.firstOrNull(MetadataSearchService.instance.getHistoryEntries());
			// The history entry's search text is overwritten with the current selection, so the
			// form reopens with the old options but the newly selected text.
			if (pendingRequest != null) {
				pendingRequest.setSearchText(UiUtils.getSelectedText());
			}

		} else {
			// With a pending request, the connections become the default connection, but only when
			// it has a name.
			String connName = ConnectionService.instance.getDefaultConnection().getName();
			// When the default connection has no name, the pending request keeps whatever
			// connections it already had.
			if(connName != null) {
				pendingRequest.setConnections(Dtils.listOf(connName));
			}
		}

		// A null request leaves the widget defaults as they are, for example "*" in the file-names
		// field.
		applyRequest(pendingRequest);
		
		// once in the beginning we should call it
		onConnectionsChanged(connectionsField.getText());

	}
	
	private void onConnectionsChanged(String text) {
		
	}
	
	/**
	 * Resolves each name in the connections field to a connection and drops names that
	 * findConnectionByName cannot resolve, then opens a checked list of all connections with those
	 * preselected. For example, the text "beta,gone" preselects only beta. If the user then checks
	 * beta and alpha, the field becomes "alpha,beta", because names are sorted before joining.
	 */
	private void chooseConnections() {
		SelectionConfig config = new SelectionConfig<SalesforceConnection>();
		
		List<SalesforceConnection> selection = new ArrayList<>();
		if (Dtils.isNotBlank(connectionsField.getText())) {	
			selection = Dtils.fromCsv(connectionsField.getText()).stream().map(name -> {
				SalesforceConnection conn = ConnectionService.instance.findConnectionByName(name);
				return conn;
			}).filter(Objects::nonNull).collect(Collectors.toList());
		}
		
		config.setTitle("Select one or more connections")
			.setItems(ConnectionService.instance.getConnections())
			.setLabelProvider(UiUtils.createLabelProvider(o -> ((SalesforceConnection) o).getName(), o -> ImageProvider.imageFor(o)))
			.setInitialSelection(selection);
		
		CheckedItemsDialog<SalesforceConnection> dialog = new CheckedItemsDialog<>(UiUtils.getModalShell(), config);
		int result = dialog.open();
		// A nonzero return code leaves the connections field exactly as it was.
		if (!UiUtils.isZero(result))
			return;
		
		connectionsField.setText(dialog.getSelectedItems().stream().map(conn -> conn.getName()).sorted().collect(Collectors.joining(",")));
	}

	/**
	 * Adds one entry per stored request, labelled by its display name, and selecting an entry
	 * copies that request into the form. When history is null or empty, nothing is added, not even
	 * the separator or the Clear History entry.
	 */
	private void addHistoryItems(MenuBuilder menu) {
		List<MetadataSearchRequest> items = MetadataSearchService.instance.getHistoryEntries();
		if(items == null || items.isEmpty())
			return;

		for(var item : items) {
				menu.addItem(item.getDisplayName(), () -> applyRequest(item));
		}

		menu.addSeparator();
		menu.addItem("Clear History", this::confirmClearHistory);
	}
	
	private void confirmClearHistory() {
		boolean result = UiUtils.askQuestion("Clear History?", "Are you sure you want to clear all Metadata Search History?");
		// History is cleared and saved through the service only after the user confirms. A no
		// answer changes nothing.
		if(result) {
			MetadataSearchService.instance.clearHistory();
		}
	}

	/**
	 * Blank connections or folders in the request leave those fields untouched rather than
	 * clearing them, while blank file names reset the field to "*". For example, applying an entry
	 * without folders after the user typed "classes" keeps "classes".
	 */
	private void applyRequest(MetadataSearchRequest request) {
		if (request == null)
			return;

		if (Dtils.isNotBlank(request.getSearchText())) {
			searchTextField.setText(request.getSearchText());
		} else {
			// Falls back to the current selection. emptyIfNull turns a missing selection into an
			// empty field rather than passing null to setText.
			searchTextField.setText(Dtils.emptyIfNull(UiUtils.getSelectedText()));
		}

		caseSensitiveButton.setSelection(request.isCaseSensitive());
		regexButton.setSelection(request.isRegularExpression());
		wholeWordButton.setSelection(request.isWholeWord());

		if (Dtils.isNotBlank(request.getConnections())) {
			connectionsField.setText(Dtils.toCsv(request.getConnections()));
		}

		if (Dtils.isNotBlank(request.getFolders())) {
			foldersField.setText(Dtils.toCsv(request.getFolders()));
		}

		if (Dtils.isNotBlank(request.getFileNames())) {
			fileNamesField.setText(Dtils.toCsv(request.getFileNames()));
		} else {
			fileNamesField.setText("*");
		}
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Offers the distinct, alphabetically sorted, non-null folder names of all known metadata
	 * types. The current CSV text is preselected, and the chosen list is written back as CSV only
	 * when the dialog returns 0.
	 */
	private void chooseFolders() {
		List<String> foldersList = SfdcRefData.INSTANCE.getMetadataTypeInfos().stream()
				.map(MetadataTypeInfo::getFolder).filter(Objects::nonNull).distinct().sorted()
				.collect(Collectors.toList());

		DatatableConfig<String> datatableConfig = new DatatableConfig<String>();
		datatableConfig.setItems(foldersList);
		datatableConfig.setImageFunction((folderName) -> UIResources.getImage("activity_category.gif"));
		datatableConfig.setSelection(Dtils.fromCsv(foldersField.getText()));

		ListPickerDialog<String> dialog = new ListPickerDialog<String>(UiUtils.getModalShell(), 
				"Select Folders", "Select list of metadata folders to search for",
				datatableConfig);

		int result = dialog.open();
		if (UiUtils.isZero(result)) {
			 foldersField.setText(Dtils.toCsv(dialog.getSelectedItems()));
		}
	}
	
	/**
	 * Returns false on blank search text and moves focus to the search field, so the caller can
	 * stop and the user sees where to type.
	 */
	public boolean hasSearchText() {
		if(Dtils.isBlank(searchTextField.getText())) {
			searchTextField.setFocus();
			return false;
		}
		return true;
	}
	
	@Override
	public boolean setFocus() {
		return this.searchTextField.setFocus();
	}
	
	/**
	 * Empty connection and folder fields give empty lists, which MetadataSearchService treats as
	 * all connected connections and the whole metadata folder.
	 */
	public MetadataSearchRequest buildRequest() {
		fileNamesField.setFocus();
		searchTextField.setFocus();
		
		MetadataSearchRequest request = new MetadataSearchRequest();
		request.setSearchText(searchTextField.getText());
		request.setCaseSensitive(caseSensitiveButton.getSelection());
		request.setRegularExpression(regexButton.getSelection());
		request.setWholeWord(wholeWordButton.getSelection());
		request.setConnections(Dtils.fromCsv(connectionsField.getText()));
		request.setFolders(Dtils.fromCsv(foldersField.getText()));
		request.setFileNames(Dtils.fromCsv(fileNamesField.getText()));
		return request;			
	}
}

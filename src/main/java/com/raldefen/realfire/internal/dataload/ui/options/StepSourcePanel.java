/*
 * Edits one side of a step, input or output by mode. It shows a data source chooser, an Options
 * button and an area for a type-specific options panel, all rebuilt inside a ConnectionPanel
 * whenever the dataload type changes. The StepSource being edited is cast to Properties and
 * doubles as the store that option dialogs and panels write into. setSource must run before
 * setDataloadType, because the rebuild reads the source. A new chooser selection calls
 * refreshOptionsPanel, which commits the old panel before building a new one, and getSource and
 * validate read the current widgets back.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class StepSourcePanel extends Composite {

	private FieldDiscoverer emptyStore = new FieldDiscoverer();
	
	private StepSource source;
	private StepSourceMode mode;
	private DataloadType dataloadType;
	private Map<DataSourceType, List<String>> sourceTypes;
	private Consumer<StatusMessage> errorHandler;
	
	private DataSourceComposite sourceChooser;
	private Button optionsButton;
	
	private Composite optionsComposite;
	private SourceOptionsPanel optionsPanel;
	private ConnectionPanel connectionComposite;	
	
	public StepSourcePanel(Composite parent, StepSourceMode mode, Map<DataSourceType, List<String>> sourceTypes, 
				Consumer<StatusMessage> errorHandler) {
		super(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// All source controls are children of this ConnectionPanel, so disposing its children
		// clears the whole panel for a rebuild.
		connectionComposite = new ConnectionPanel(this, null);
		connectionComposite.setLayout(new GridLayout(2, false));
				
		this.mode = mode;
		this.sourceTypes = sourceTypes;
		this.errorHandler = errorHandler;
		
	}
	
	/**
	 * A null source is replaced by an empty StepSource, so later reads of its type and URL need no
	 * null checks.
	 */
	public void setSource(StepSource source) {
		this.source = Dtils.firstNotNull(source, new StepSource());
	}
	
	public void setDataloadType(DataloadType type) {
		dataloadType = type;
		
		// The mode picks which list applies: valid input sources for input, valid output sources
		// for output.
		UiUtils.disposeChildren(connectionComposite);
		List<DataSourceType> sourceTypes = mode.isInput() ? dataloadType.getValidInputSources() : dataloadType.getValidOutputSources();
		rebuildControls(sourceTypes);
		
		// When the list is empty, rebuildControls returns before creating a new button, so this
		// field may still point at the disposed one; the disposed check covers that. The final
		// enabled state comes from here, after refreshOptionsPanel has set it: data copy always
		// ends disabled.
		if (optionsButton != null && !UiUtils.isDisposedOrNull(optionsButton)) {
			// Disable options for data copy
			optionsButton.setEnabled(type == null || (!type.isDataCopy()));
		}

		layout(true, true);
	}
	
	/**
	 * With no valid source types, only a notice label is shown. sourceChooser then stays disposed,
	 * so isReady, validate and commitSource treat this side as having nothing to check.
	 */
	private void rebuildControls(List<DataSourceType> sourceTypes) {
		if (sourceTypes.isEmpty()) {
			setLayout(new GridLayout(1, false));
			Label lbl = new Label(connectionComposite, SWT.NONE);
			lbl.setText("Configuration not applicable for this dataload type");
			lbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
			return;
		}
		
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		// If the saved type is not allowed for the new dataload type, its URL is cleared, letting
		// defaultUrlFor supply one below. For example, an export-based type that allows file gets
		// the file type's string plus "://${run.dir}".
		DataSourceType selType = source.getType();
		if (selType != null && !sourceTypes.contains(selType)) {
			source.setUrl(null);
		}
		
		if (StringUtils.isBlank(source.getUrl())) {
			String def = defaultUrlFor(sourceTypes);
			if (Dtils.isNotBlank(def))
				source.setUrl(def);
		}

		// Input may only pick files; output may pick files or folders. The chooser gets both the
		// full type map and the filtered list, plus refreshOptionsPanel as its change callback.
		PickTarget target = mode.isInput() ? PickTarget.file : PickTarget.both;
		sourceChooser = new DataSourceComposite(connectionComposite, mode, source.getUrl(), this.sourceTypes, 
				sourceTypes, target, getPathVariables(), this::refreshOptionsPanel, errorHandler);
		sourceChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		optionsButton = new Button(connectionComposite, SWT.NONE);
		optionsButton.setText("Options");
		optionsButton.setEnabled(source.getType() != null);
		optionsButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> openOptions()));
		
		// Spans both columns, below the chooser and the Options button.
		optionsComposite = new Composite(connectionComposite, SWT.NONE);
		optionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		GridLayout ol = new GridLayout(1, false);
		ol.horizontalSpacing = 0;
		ol.verticalSpacing = 0;
		ol.marginWidth = 0;
		ol.marginHeight = 0;
		optionsComposite.setLayout(ol);
		
		// Build the options panel for the current selection
		refreshOptionsPanel();
	}
	
	/**
	 * Input gets no path variables; output gets all six PathVariables constants.
	 */
	private List<Pair<String, String>> getPathVariables() {
		if (mode.isInput()) {
			return new ArrayList<>();
		} else {
			return Dtils.listOf(PathVariables.runFolder, PathVariables.userHome, PathVariables.userDesktop,
					PathVariables.userDownloads, PathVariables.userDocuments, PathVariables.userTemp);
		}
	}
	
	/**
	 * Returns false when nothing is selected. It returns true for an isSfdc source unless the type
	 * exports bulk results, and for a file source on the output side. Its result is what
	 * refreshOptionsPanel uses as the Options button's enabled state.
	 */
	protected boolean isOptionsUnavailable() {
		DataSourceType type = sourceChooser.getSelectedType();
		
		if (type == null)
			return false;
		
		if (type.isSfdc() && 
				!dataloadType.isExportBulkResults())
			return true;

		if (type.isFile() && mode.isOutput())
			return true;
		
		return false;
	}
	
	protected void openOptions() {
		PropertiesDialog dlg   = null;
		DataSourceType type = sourceChooser.getSelectedType();
		
		if (type == null)
			return;

		// isSfdc sources need a chosen connection name, looked up through ConnectionService;
		// without one, an error dialog is shown and no options dialog opens.
		SalesforceConnection conn = null;
		if (type.isSfdc()) {
			String connName = sourceChooser.getSourceValue();
			if (StringUtils.isBlank(connName)) {
				UiUtils.showError("Select Connection", "Select a connection before configuring Options");
				return;
			}

			conn = ConnectionService.instance.findConnectionByName(connName);
		}
		
		// Pending panel edits are written into the source first, so the dialog opens on current
		// values.
		if (optionsPanel != null) {
			optionsPanel.applyChanges();
		}
		
		// Input: isSfdc sources open SfdcImportExportDialog for SQL-based types and
		// SfdcExportDialog for the rest. Output: isSfdc opens SfdcImportDialog and file opens
		// FileOutputOptionsDialog. Every other combination opens nothing.
		if (mode.isInput()) {
			if(type.isSfdc()) {
				if (dataloadType.isSqlBased())
					dlg = new SfdcImportExportDialog(UiUtils.getModalShell(), conn, (Properties<?>)source);
				else
					dlg = new SfdcExportDialog(UiUtils.getModalShell(), (Properties<?>)source);
			}
		} else {
			if (type.isSfdc())
				dlg = new SfdcImportDialog(UiUtils.getModalShell(), conn, (Properties<?>)source);
			else if (type.isFile())
				dlg = new FileOutputOptionsDialog(UiUtils.getModalShell(), (Properties<?>)source);
		}
		
		if (dlg != null) 
			dlg.open();
		
		// The dialog may have changed include_deleted_records, so the flag is passed on to the
		// SOQL panel.
		applyDeletedRecordsOption();
		
	}
	
	private void applyDeletedRecordsOption() {
		// Pass the include-deleted flag on to the SOQL panel
		if (optionsPanel != null && optionsPanel instanceof SoqlPanel) {
			((SoqlPanel) optionsPanel).setEditable(source.getBoolean("include_deleted_records"));
		}
		
	}
	/**
	 * The old panel is committed before its widgets are disposed so its edits reach the source,
	 * and the field is nulled so no later call applies changes to a disposed panel. A URL with a
	 * blank name builds no panel.
	 */
	private void refreshOptionsPanel() {
		
		connectionComposite.setConnection(null);

		if (sourceChooser == null || sourceChooser.isDisposed())
			return;
		
		if (!UiUtils.isDisposedOrNull(optionsPanel)) {
			commitSource();
		}
		optionsButton.setEnabled(isOptionsUnavailable());
		UiUtils.disposeChildren(optionsComposite);
		
		optionsPanel = null;
		
		Url url = sourceChooser.buildUrl();

		if (url == null || StringUtils.isBlank(url.getName()))
			return;
		
		// Input isSfdc panels by type: bulk results get BulkJobIdPanel, SQL-based types get
		// SqlPanel, data_copy and export_objects get none, and the rest get SoqlPanel.
		if (mode.isInput() && url.isSfdc()) {
			if (dataloadType.isExportBulkResults()) {
				optionsPanel = new BulkJobIdPanel(optionsComposite, emptyStore.getConnection(url.getName()), 
						(Properties<?>)source, null, errorHandler);					
			} else if (dataloadType.isSqlBased()) {
				optionsPanel = new SqlPanel(optionsComposite, emptyStore.getConnection(url.getName()), 
						dataloadType, (Properties<?>)source, null, errorHandler);
			} else if (dataloadType == DataloadType.data_copy || dataloadType == DataloadType.export_objects) {
				// no options panel for these types
				
			} else {
				optionsPanel = new SoqlPanel(optionsComposite, emptyStore.getConnection(url.getName()), 
						(Properties<?>)source, null, errorHandler);
			}
		}
		
		// On output, only import-based types get a panel, ObjectSelectionPanel; file sources get
		// none on either side.
		if (mode.isOutput() && url.isSfdc()) {
			if (dataloadType.isImportBased()) {
				optionsPanel = new ObjectSelectionPanel(optionsComposite, emptyStore.getConnection(url.getName()), 
						dataloadType, (Properties<?>)source, null, errorHandler);					
			} else if (dataloadType == DataloadType.data_copy) {
				// no options for data copy
			}
		}
		
		// The connection lookup goes through Dtils.tryOf and falls back to null through orElse;
		// non-isSfdc URLs keep the null set at the top.
		if (url.isSfdc() && Dtils.isNotBlank(url.getName()))
			connectionComposite.setConnection(Dtils.tryOf(() -> ConnectionService.instance.findConnectionByName(url.getName())).orElse(null));
			
		optionsComposite.layout();
		applyDeletedRecordsOption();
	}
	
	/**
	 * Returns null when either list is null or empty, or when file is not allowed. Export-based
	 * types default to the run folder; all other types get the file type's string plus "://" with
	 * no path.
	 */
	private String defaultUrlFor(List<DataSourceType> sourceTypes) {
		if (sourceTypes == null || sourceTypes.isEmpty() ||
			this.sourceTypes == null || this.sourceTypes.isEmpty())
			return null;
		
		
		if (sourceTypes.contains(DataSourceType.file)) {
			if (dataloadType.isExportBased())
				return DataSourceType.file.toString() + "://" + PathVariables.runFolder.getRight();
			else
				return DataSourceType.file.toString() + "://";
		}
		return null;
	}

	protected void checkSubclass () {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Commits the chooser URL and panel edits first, so the returned source reflects the screen.
	 */
	public StepSource getSource() {
		return commitSource();
	}
	
	/**
	 * A side with no chooser, as for a type with no applicable sources, counts as ready.
	 */
	public boolean isReady() {
		return UiUtils.isDisposedOrNull(sourceChooser) || sourceChooser.isComplete();		
	}
	
	/**
	 * Writes the chooser's URL and the panel's options into the same source object, which is
	 * returned.
	 */
	private StepSource commitSource() {
		if (UiUtils.isDisposedOrNull(sourceChooser))
			return source;
		source.setUrl(sourceChooser.buildUrl().toString());
		if (optionsPanel != null) {
			optionsPanel.applyChanges();
		}
		return source;
	}
	
	/**
	 * Checks stop at the first failure: a chosen source, the options panel's own rules, the
	 * split-file path, then assignment rules.
	 */
	public boolean validate() {
		if (UiUtils.isDisposedOrNull(sourceChooser))
			return true;
		if (sourceChooser.getSelectedType() == null || StringUtils.isBlank(sourceChooser.getSourceValue())) {
			errorHandler.accept(StatusMessage.createError("Please select " 
					+ (mode.isInput() ? "source" : "destination") + " data source"));
			sourceChooser.setFocus();
			return false;
		}
		
		if (!UiUtils.isDisposedOrNull(optionsPanel) && !optionsPanel.isOptionsValid()) 
			return false;
		
		// For file output with split_file on, the path must hold ${split.index}. For example,
		// "out/data.csv" fails and "out/data_${split.index}.csv" passes.
		if (mode.isOutput() && sourceChooser.getSelectedType().isFile()) {
			if (source.getBoolean("split_file") && 
				!sourceChooser.buildUrl().getPath().contains("${split.index}")) {
				errorHandler.accept(StatusMessage.createError(
						"Output file is configured to be split but specified path doesn't contain split index variable ${split.index}. " 
						+ "Please include this variable in appropriate place in the path. Otherwise, split files may get overwritten."));
				sourceChooser.setFocus();
				return false;
			}
		}
		
		// Validate assignment rule selection
		if (Dtils.isNotBlank(source.getString("assignment_rule")) && Dtils.isNotBlank(source.getString("sobject"))) {
			String sobj = source.getString("sobject").toLowerCase();
			if (!sobj.equalsIgnoreCase("Account") && 
				!sobj.equalsIgnoreCase("Lead") && 
				!sobj.equalsIgnoreCase("Case")) {
				errorHandler.accept(StatusMessage.createError("Assignment Rule options can only be specified for Lead/Case/Account objects and is not supported for " 
						+ source.getString("sobject")));
				return false;
			}
		}
			
		
		return true;
	}
}

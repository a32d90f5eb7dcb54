/*
 * Edits one dataload step: an optional name field, a type combo, an active checkbox, and two
 * StepSourcePanels for source and destination stacked in a vertical sash, plus a button that opens
 * the mapping or config dialog. The step passed in is given defaults and then edited in place.
 * refreshFields pushes it into the widgets, and buildStep copies widget state back into the same
 * object. A type change reconfigures both source panels and the mapping button, and a license
 * check is set as the combo's validator. Validation errors go to the status consumer.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.dataload.ui.mapping.StepMappingDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.DataCopyDialog;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.license.check.LicenseLimitException;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class StepEditor extends Composite {

	private Consumer<StatusMessage> consumer;
	
	private DataloadStep step;
	private MappedCombo typeCombo;
	private Group destinationGroup;
	private StepSourcePanel inputPanel;
	private StepSourcePanel outputPanel;
	private Group sourceGroup;
	private Button mappingButton;
	private Text stepNameText;
	private Button activeButton;
	private boolean showName;
	/**
	 * Name used by buildStep when the name field is hidden and the step has no name of its own.
	 */
	private String defaultName;
	
	public StepEditor(Composite parent, boolean showName, DataloadStep step, Map<DataSourceType, List<String>> sourceTypes,
							Consumer<StatusMessage> consumer) {
		super(parent, SWT.NONE);
		this.showName = showName;
		this.consumer = consumer;
				
		this.step = ensureStepDefaults(step);
		
		// Six columns fit the three label and control pairs on the first row: name, type and
		// active.
		setLayout(new GridLayout(6, false));
		setLayoutData(new GridData(GridData.FILL_BOTH));
		
		if (showName) {
			Label stepNameLabel = new Label(this, SWT.NONE);
			stepNameLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
			stepNameLabel.setText("Step Name");
			
			stepNameText = new Text(this, SWT.BORDER);
			GridData gd_text = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
			gd_text.widthHint = 246;
			stepNameText.setLayoutData(gd_text);
		}
		
		Label typeLabel = new Label(this, SWT.NONE);
		typeLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		typeLabel.setText("Step Type");
		
		
		// The combo's values are DataloadType constant names, so its text can be fed back to
		// DataloadType.valueOf.
		typeCombo = new MappedCombo(this, typeLabels(), this.step.getType().toString());
		GridData gd_stepTypeCombo = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		gd_stepTypeCombo.widthHint = 160;
		typeCombo.setLayoutData(gd_stepTypeCombo);
		typeCombo.addSelectionListener(UiUtils.createSelectionAdapter(e -> onTypeChanged()));
		typeCombo.setValidator(this::checkLicense);
		
		Label activeLabel = new Label(this, SWT.NONE);
		activeLabel.setText("Active");
		
		activeButton = new Button(this, SWT.CHECK);
		
		SashForm sashForm = new SashForm(this, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		
		sourceGroup = new Group(sashForm, SWT.NONE);
		sourceGroup.setText("Source");
		GridLayout srcLayout = new GridLayout(1, false);
		srcLayout.horizontalSpacing = 0;
		srcLayout.verticalSpacing = 0;
		srcLayout.marginWidth = 0;
		srcLayout.marginHeight = 0;
		sourceGroup.setLayout(srcLayout);
		
		inputPanel = new StepSourcePanel(sourceGroup, StepSourceMode.input, sourceTypes, consumer);
		
		destinationGroup = new Group(sashForm, SWT.NONE);
		GridLayout destLayout = new GridLayout(1, false);
		destLayout.horizontalSpacing = 0;
		destLayout.verticalSpacing = 0;
		destLayout.marginWidth = 0;
		destLayout.marginHeight = 0;
		destinationGroup.setLayout(destLayout);
		destinationGroup.setText("Destination");
		
		outputPanel = new StepSourcePanel(destinationGroup, StepSourceMode.output, sourceTypes, consumer);
		
		// Equal weights give the source and destination groups half of the sash each.
		sashForm.setWeights(new int[] {1, 1});
		
		mappingButton = UiUtils.createButton(this, "Edit Mapping/Config", () -> editMapping());
		mappingButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		
		// Runs last, because it touches every widget built above and both source panels.
		refreshFields();
	}
	
	
	/**
	 * Types other than SQL-based ones and file_split pass with no check. A missing license makes
	 * LicenseGuard throw; the error is reported through UiUtils.handleError and the method returns
	 * false. A type name that is not a DataloadType constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private boolean checkLicense(String type) {
		DataloadType dt = DataloadType.valueOf(type);
		if (dt.isSqlBased() || dt == DataloadType.file_split) {
			try {
				if (dt.isSqlBased()) {
					LicenseGuard.instance.requireDataloadDmlStatements();
				}
				
				if (dt == DataloadType.file_split) {
					LicenseGuard.instance.requireDataloadFileSplit();
				}
			} catch(LicenseLimitException e) {
				UiUtils.handleError(e);
				return false;
			}
		}
		return true;
	}
	protected void editMapping() {
		if (!validateSources())
			return;
		
		// The step is built first, so the dialogs see the current widget values rather than the
		// ones loaded at construction.
		buildStep();
		
		// Data copy and export-objects types both open DataCopyDialog on the step; every other
		// type uses StepMappingDialog.
		if (getDataloadType().isDataCopy()) {
			DataCopyDialog dlg = new DataCopyDialog(UiUtils.getModalShell(), step);
			dlg.open();			
		} else if (getDataloadType().isExportObjects()) {
			DataCopyDialog dlg = new DataCopyDialog(UiUtils.getModalShell(), step);
			dlg.open();			
		} else {
			
			StepMappingDialog dlg = new StepMappingDialog(UiUtils.getModalShell(), step);
						
			// The mapping is copied back only when open returns zero, the JFace OK return code, so
			// cancelling keeps the old mapping.
			if (UiUtils.isZero(dlg.open())) {
				step.setMapping(dlg.getMapping());			
			}
		}
	}
	
	/**
	 * The output panel is checked only while it still exists. isReady also counts a panel with no
	 * chooser as ready.
	 */
	private boolean validateSources() {
		if (!inputPanel.isReady()) {
			consumer.accept(StatusMessage.createError("Please select input source details before editing mapping"));
			return false;
		}
		
		if (!UiUtils.isDisposedOrNull(outputPanel)) {
			if (!outputPanel.isReady()) {
				consumer.accept(StatusMessage.createError("Please select output source details before editing mapping"));
				return false;
			}
		}
		
		return true;
	}
	/**
	 * A null step becomes a new export step, and a null type becomes export. Input always gets an
	 * empty StepSource if missing, but output only when the type takes an output. This keeps the
	 * later getType and getInput calls from meeting nulls.
	 */
	private DataloadStep ensureStepDefaults(DataloadStep sf) {
		DataloadStep tmp = sf;
		
		if (tmp == null) {
			tmp = new DataloadStep();
			tmp.setType(DataloadType.export);
		}
		
		if (tmp.getType() == null)
			tmp.setType(DataloadType.export);
		
		if (tmp.getInput() == null)
			tmp.setInput(new StepSource());
		
		if (tmp.getOutput() == null && tmp.getType().isOutputApplicable()) 
			tmp.setOutput(new StepSource());
		
		return tmp;
	}
	
	/**
	 * A blank combo falls back to export, the same default ensureStepDefaults gives.
	 */
	private DataloadType getSelectedType() {
		if (StringUtils.isBlank(typeCombo.getText()))
			return DataloadType.export;
		else
			return DataloadType.valueOf(typeCombo.getText());
	}
	
	/**
	 * Both panels rebuild their controls for the new type. SQL-based types hide the mapping
	 * button. Otherwise the label follows the type, and the button is enabled for data mask or
	 * when the type has at least one valid output source.
	 */
	private void onTypeChanged() {
		DataloadType type = getSelectedType();

		inputPanel.setDataloadType(type);
		outputPanel.setDataloadType(type);
		
		if (type.isSqlBased()) {
			mappingButton.setVisible(false);
		} else {
			mappingButton.setVisible(true);
			
			// Update label based on data copy vs others
			String mappingLabel = "Edit Mapping";
			if (type != null) {
				if (type.isDataMask()) {
					mappingLabel = "Edit Data Mask Config";
				} else if (type.isDataCopy()) {
					mappingLabel = "Edit Data Copy Config";
				} else if (type.isExportObjects()) {
					mappingLabel = "Edit Export Objects Config";
				}
			}
					
			mappingButton.setText(mappingLabel);
			mappingButton.setEnabled(type.isDataMask() || !type.getValidOutputSources().isEmpty());			
		}
		
		// Re-lays the editor, since the button's visibility and text may have changed size.
		layout();
	}
	
	protected void checkSubclass () {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Maps each constant name to the label shown in the combo.
	 */
	private Map<String, String> typeLabels() {
		return Dtils.mapOf(
			DataloadType.sql_delete.toString(), "DML Delete",
			DataloadType.export.toString(), "Export Soql",
			DataloadType.export_objects.toString(), "Export Objects",
			DataloadType.export_bulk_results.toString(), "Export Bulk Results",
			DataloadType.insert.toString(), "Insert",
			DataloadType.update.toString(), "Update",
			DataloadType.upsert.toString(), "Upsert",
			DataloadType.delete.toString(), "Delete",
			DataloadType.delete_hard.toString(), "Delete Hard",
			DataloadType.sql_update.toString(), "DML Update",
			DataloadType.sql_undelete.toString(), "DML Undelete",
			DataloadType.sql_purge.toString(), "DML Purge",
			DataloadType.undelete.toString(), "Undelete",
			DataloadType.purge.toString(), "Purge",
			DataloadType.data_copy.toString(), "Data Copy");
	}
	
	/**
	 * With the name field shown, its text wins even if blank. Without it, the step keeps its own
	 * name and falls back to defaultName only when that is blank. Output is set to null for types
	 * that take no output, so an output left over from an earlier type is not kept. getSource on
	 * each panel also commits that panel's pending option edits into its source.
	 */
	public DataloadStep buildStep() {
		if (showName) 
			step.setName(stepNameText.getText());
		else
			step.setName(Dtils.firstNotBlank(step.getName(), defaultName));
		
		step.setType(getSelectedType());
		step.setInput(inputPanel.getSource());
		step.setOutput(step.getType().isOutputApplicable() ? outputPanel.getSource() : null);
		step.setActive(activeButton.getSelection());
		
		return step;
	}
	
	/**
	 * Checks run in order and stop at the first failure: name (focusing the field), then input,
	 * then output only for types that take one.
	 */
	public boolean validateStep() {
		if (showName && StringUtils.isBlank(stepNameText.getText())) {
			consumer.accept(StatusMessage.createError("Please enter step name"));
			stepNameText.setFocus();
			return false;
		}
		
		if (!inputPanel.validate())
			return false;
		
		if (getSelectedType().isOutputApplicable() && !outputPanel.validate())
			return false;
		
		return true;
	}
	
	/**
	 * Sources are set before onTypeChanged because the panels' rebuild reads the source's type and
	 * URL; a null output is swapped for an empty StepSource by setSource.
	 */
	public void refreshFields() {
		if (showName)
			stepNameText.setText(Dtils.emptyIfNull(step.getName()));
		
		typeCombo.setText(step.getType().toString());
		activeButton.setSelection(step.isActive());
		
		inputPanel.setSource(step.getInput());
		outputPanel.setSource(step.getOutput());
		
		onTypeChanged();
	}
	
	/**
	 * With the name field shown, the default fills it only if it is blank, so a typed name is
	 * never replaced.
	 */
	public void setDefaultName(String name) {
		if (showName) {
			if (StringUtils.isBlank(stepNameText.getText()))
				stepNameText.setText(name);
		} else {
			this.defaultName = name;
		}
	}
	
	/**
	 * Unlike the constructor, this does not run ensureStepDefaults, so the step must already have
	 * a type for refreshFields.
	 */
	public void setStep(DataloadStep step) {
		this.step = step;
		refreshFields();
	}
	
	/**
	 * Unlike getSelectedType, there is no blank-text fallback, so the combo must hold a type name.
	 */
	public DataloadType getDataloadType() {
		return DataloadType.valueOf(typeCombo.getText());
	}
	
}

/*
 * Modal dialog for creating or editing a field data analysis job. The constructor decides new
 * versus edit from whether a job was passed in. createDialogArea builds a six-column grid, then
 * populateControls copies the job into the widgets and into the sobjectNames and fieldNames lists.
 * The two Select buttons open pickers that replace those lists and refresh the read-only summary
 * texts. okPressed validates the inputs, then writes every control back into the same job object,
 * which getJob returns; cancelling leaves the job untouched.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.parseIntOrZero;
import static com.raldefen.common.core.utils.Dtils.toSpacedCsv;
import static com.raldefen.realfire.internal.ui.UiUtils.createSelectionAdapter;
import static com.raldefen.realfire.internal.ui.UiUtils.getModalShell;
import static com.raldefen.realfire.internal.ui.UiUtils.isZero;
import static com.raldefen.realfire.internal.ui.UiUtils.validateNotBlank;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TextEditorPanel;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class FieldDataAnalysisJobDialog extends BaseDialog {
    private FieldDataAnalysisJob job;
    /**
     * True only when the constructor got a null job; it only changes the dialog title.
     */
    private boolean newJob;

    private Text nameText;
    private Text fieldsText;
    private TextEditorPanel soqlEditor;
    private SalesforceConnection connection;
    private Text objectsText;
    private Button deepAnalyzeButton;
    private Text threadsText;
    
    /**
     * The selected object and field names are the real selection. objectsText and fieldsText only
     * display a shortened summary of them.
     */
    private List<String> sobjectNames = new ArrayList<>();
    private List<String> fieldNames = new ArrayList<>();
    
    public FieldDataAnalysisJobDialog(Shell shell, SalesforceConnection conn, FieldDataAnalysisJob job) {
        super(shell, FieldDataAnalysisJobDialog.class.getCanonicalName(), true);
        this.connection = conn;
        this.newJob = job == null;
        // firstNotNull keeps the caller's job when one is given. Otherwise a blank job is edited,
        // and getJob returns it after OK.
        this.job = firstNotNull(job, new FieldDataAnalysisJob());
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);
        
        Composite grid = new Composite(dialogArea, SWT.NONE);
        
        // Six columns per row: a right-aligned caption, then widgets spanning the rest. Every row
        // must fill exactly six cells, or each later widget shifts into the wrong cell.
        GridLayout gridLO = new GridLayout(6, false);
        grid.setLayout(gridLO);
        grid.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        Label label;
        
        label = new Label(grid, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText("Name");
        
        nameText = new Text(grid, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
        
        // The empty label fills column 1 so the hint text lands under the name field in column 2.
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label.setText("Enter any descriptive name for this job");
        
        // Nine empty placeholder labels finish the hint row with four cells and add a fully blank
        // spacer row of six, before the Objects/Fields row.
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        
        label = new Label(grid, SWT.NONE);
        
        // This row holds caption, text and Select button for Objects, then the same for Fields:
        // six cells in all.
        label = new Label(grid, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText("Objects");
        
        objectsText = new Text(grid, SWT.READ_ONLY | SWT.BORDER);
        objectsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Button objectAddButton = new Button(grid, SWT.NONE);
        objectAddButton.setText("Select");
        objectAddButton.addSelectionListener(createSelectionAdapter(s -> selectObjects()));

        label = new Label(grid, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText("Fields");
        
        fieldsText = new Text(grid, SWT.READ_ONLY | SWT.BORDER);
        fieldsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Button fieldsAddButton = new Button(grid, SWT.NONE);
        fieldsAddButton.setText("Select");
        fieldsAddButton.addSelectionListener(createSelectionAdapter(s -> selectFields()));
        
        // The objects hint goes in column 2 and the fields hint in column 5, so each sits under
        // its own text field. The labels in columns 1, 3, 4 and 6 are blanks.
        label = new Label(grid, SWT.NONE);
        Text text = new Text(grid, SWT.READ_ONLY | SWT.WRAP);
        text.setText("Select the Objects you want to analyze");
        text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        text = new Text(grid, SWT.READ_ONLY | SWT.WRAP);
        text.setText("Select the fields you want to analyze. Leave it empty to analyze all applicable fields.");
        text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        label = new Label(grid, SWT.NONE);
        label = new Label(grid, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText("Options");
        
        Composite optionsComp = new Composite(grid, SWT.NONE);
        GridLayout optionsLO = new GridLayout(3, false);
        optionsComp.setLayout(optionsLO);
        optionsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
        
        deepAnalyzeButton = new Button(optionsComp, SWT.CHECK);
        deepAnalyzeButton.setSelection(false);
        deepAnalyzeButton.setBounds(0, 0, 94, 18);
        deepAnalyzeButton.setText("Deep analyze text fields");
        
        Label threadsLabel = new Label(optionsComp, SWT.NONE);
        threadsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        threadsLabel.setText("Analysis Threads");
        
        threadsText = new Text(optionsComp, SWT.BORDER);
        GridData tgd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        // Keeps the threads box narrow, about a few digits wide.
        tgd.widthHint = 35;
        threadsText.setLayoutData(tgd);
        
        
        label = new Label(grid, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        label.setText("SOQL Suffix");
        
        soqlEditor = new TextEditorPanel(grid, true, false, true, SourceLanguage.sfsql);
        // Grabs extra space both ways, so the SOQL suffix editor is the part that grows when the
        // dialog is resized.
        soqlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
        
        label = new Label(grid, SWT.NONE);
        text = new Text(grid, SWT.READ_ONLY | SWT.WRAP);
        text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        text.setText("If you want to limit to subset of records, enter the where condition below, including \"where\" keyword. You can also include any other clause that comes after where like order by or limit. Group by and Having clauses are not supported.");
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
        gd.heightHint = 33;
        text.setLayoutData(gd);
        
        
        if (newJob) {
            setTitle("New Field Data Analysis Job");
        } else {
            setTitle("Edit Field Data Analysis - " + job.getName());
        }
        // Must run after every widget above exists, because it writes into them.
        populateControls();
        return dialogArea;
    }
    
    /**
     * Opens a multi-select picker limited to queryable objects, preselected with the current
     * objects, and rejects an empty choice. On OK it replaces sobjectNames. fieldNames is left as
     * is, and selectFields later drops names that the new objects do not have.
     */
    private void selectObjects() {
        // Show the object picker dialog
        ObjectPickerOptions options = new ObjectPickerOptions();
        options.setMultiSelect(true);
        options.setAllowEmpty(false);
        options.setMessage("Select the Objects whose fields you would like to analyze.");
        options.setFilter(s -> s.isQueryable());
        options.setSelected(getSelectedSummaries());
        ObjectPickerDialog objectPicker = new ObjectPickerDialog(getModalShell(), connection, options);

        // open() returns 0 for OK in JFace, so any other code is treated as cancel and the
        // previous selection stays.
        if (!isZero(objectPicker.open()))
            return;

        sobjectNames = objectPicker.getSelected().stream().map(s -> s.getName()).collect(Collectors.toList());
        
        refreshSelectionLabels();
    }

    /**
     * Shows a count plus the name list, cut to 50 characters by StringUtils.abbreviate. For
     * example, a 70-character list becomes its first 47 characters followed by "...". An empty
     * list gives an empty text, which the blank checks in selectFields and okPressed rely on.
     */
    private void refreshSelectionLabels() {
        if (sobjectNames.isEmpty()) {
            objectsText.setText("");
        } else {
            objectsText.setText(sobjectNames.size() + " Objects [" + StringUtils.abbreviate(toSpacedCsv(sobjectNames), 50) + "]");
        }
        
        if (fieldNames.isEmpty()) {
            fieldsText.setText("");
        } else {
            fieldsText.setText(fieldNames.size() + " Fields [" + StringUtils.abbreviate(toSpacedCsv(fieldNames), 50) + "]");
        }
    }
    
    private List<SobjectSummary> getSelectedSummaries() {
        // Names for which the connection returns no summary are dropped, so unknown names are
        // never preselected in the picker.
        return sobjectNames.stream().map(name -> connection.getSobjectSummary(name)).filter(obj -> obj != null).collect(Collectors.toList());
    }
    
    private void selectFields() {
        // Checks the displayed text; refreshSelectionLabels leaves it blank exactly when no
        // objects are chosen.
        if (isBlank(objectsText.getText())) {
            setErrorMessage("Please select one or more objects before attempting to select fields.");
            return;
        }
        
        // Collect the union of fields from all selected objects and show it to the user, skipping address, base64, long text and audit fields
        Map<String, SobjectField> allFields = new StringMap();
            for (SobjectSummary summary : getSelectedSummaries()) {
                SobjectDetails details = connection.getCachedObjectDetails(summary.getName());
                
                for (SobjectField field : details.getFields()) {
                    if (field.isTypeAddress() || field.isTypeBase64() || field.isTypeLongText() || field.isAuditField())
                        continue;
                    
                    allFields.put(field.getName(), field);
                }
            }
            
            List<SobjectField> availableFields = listOf(allFields.values());
            // Listed in order of their UI labels.
            availableFields.sort(TypeUtils.compare(f -> f.getUILabel()));
            
            // Earlier choices stay preselected only if one of the current objects still has them.
            List<SobjectField> validSelectedFields = fieldNames.stream().map(name -> allFields.get(name)).filter(obj -> obj != null).collect(Collectors.toList());
            
            DatatableConfig<SobjectField> config = new DatatableConfig<>();
            
            config.setItems(availableFields);
            config.setSelectedItems(validSelectedFields);
            config.setCheckable(true);
            config.setShowFilter(true);
            
            ListPickerDialog<SobjectField> objectPicker = new ListPickerDialog<>(getModalShell(), "Select fields to be Analyzed", "", config);
            // Cancel keeps the previous field selection.
            if (!isZero(objectPicker.open()))
                return;
            
            // An empty selection is allowed and means every applicable field is analyzed, as the
            // hint text says.
            fieldNames = objectPicker.getSelectedItems().stream().map(field -> field.getName()).collect(Collectors.toList());
            refreshSelectionLabels();
    }
    
    private void populateControls() {
        nameText.setText(emptyIfNull(job.getName()));
        soqlEditor.setContent(SourceLanguage.sfsql, emptyIfNull(job.getSoqlSuffix()));
        deepAnalyzeButton.setSelection(job.isDeepAnalyzeTextFields());
        // The thread count is shown as plain digits; okPressed parses it back.
        threadsText.setText(job.getThreads() + "");
        fieldNames = listOf(job.getFields());
        sobjectNames = listOf(job.getSobjects());
        refreshSelectionLabels();
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
    
    @Override
    protected Point getRfeInitialSize() {
        // Initial size in pixels: 800 wide by 600 high.
        return new Point(800, 600);
    }
    
    @Override
    protected void okPressed() {
        // Each failed check shows its message and returns without calling super, so the dialog
        // stays open.
        if (!validateNotBlank(this, nameText, "Please enter name"))
            return;
        
        // objectsText is blank only when sobjectNames is empty.
        if (!validateNotBlank(this, objectsText, "Please select one or more Objects whose fields needs to be analyzed"))
            return;
        
        // Fields are written only here, so cancelling leaves the job exactly as it was passed in.
        job.setName(nameText.getText());
        job.setSoqlSuffix(soqlEditor.getContent());
        job.setSobjects(sobjectNames);
        job.setFields(fieldNames);
        job.setDeepAnalyzeTextFields(deepAnalyzeButton.getSelection());
        job.setThreads(parseIntOrZero(threadsText.getText()));
        // A zero or negative thread count, such as -2, is replaced by 5.
        if (job.getThreads() <= 0)
            job.setThreads(5);
        
        super.okPressed();
    }

    public FieldDataAnalysisJob getJob() {
        return job;
    }

}

/*
 * Dialog that collects a CSV file, an insert or update choice, a batch size and a username suffix,
 * and on OK hands them as ImportOptions to the connection's users manager to run the import. It
 * also writes template files: the basic and essential templates use fixed field lists, while most
 * and all add the User object's creatable fields from the cached describe. The dialog closes only
 * when the import call returns without an exception; validation failures and business errors stay
 * shown in the dialog.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.MappedLink;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UsersImportDialog extends BaseDialog {

    private FilePathPicker filePicker;
    private SalesforceConnection connection;
    private Text batchSizeText;
    private Text usernameSuffixText;
    private Combo operationCombo;
    /**
     * Field sets for the "basic" and "essential" templates; loadTemplate uses these lists directly
     * for those types, and the other types only read essentialFields.
     */
    private List<String> basicFields = Dtils
            .listOf("Id", "FirstName", "LastName", "Email", "Username", "Alias", "ProfileId",
            "UserRoleId", "ManagerId");
    private List<String> essentialFields = Dtils
            .listOf("Id", "FirstName", "LastName", "Email", "Username", "Alias", "ProfileId",
                    "UserRoleId", "ManagerId", "IsActive", "EmployeeNumber", "CompanyName",
                    "Title", "Division", "Department", "Phone", "MobilePhone", "Fax",
                    "Street", "City", "State", "PostalCode",
                    "Country");

    public UsersImportDialog(Shell parent, SalesforceConnection connection) {
        super(parent, SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE, "UsersImportDialog", true);
        this.connection = connection;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        setTitle("Users Import");
        setMessage("Specify the CSV file containing user details who needs to be inserted or updated");

        Composite composite = (Composite) super.createDialogArea(parent);

        Composite contentComp = new Composite(composite, SWT.NONE);
        // Three-column grid; the Label instances without text below are empty cells that keep each
        // input in the second column under its title row.
        contentComp.setLayout(new GridLayout(3, false));
        contentComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

        Label label = new Label(contentComp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
        label.setText("Import Operation");

        label = new Label(contentComp, SWT.NONE);
        label.setText("Are you inserting or Updating users?");

        // The first empty label closes the title row and the second starts the combo's row.
        label = new Label(contentComp, SWT.NONE);
        label = new Label(contentComp, SWT.NONE);
        // Starts on "insert"; the chosen text later goes to ImportOptions.setOperation, where
        // anything other than "insert" means update.
        operationCombo = new MappedCombo(contentComp, Dtils.mapOf("insert", "Insert", "update", "Update"), "insert");

        label = new Label(contentComp, SWT.NONE);

        label = new Label(contentComp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        label.setText("Input File");

        // The link's "docs" anchor maps to the user import docs URL from RealfireUrls.
        MappedLink docUrl = new MappedLink(contentComp, Dtils.mapOf("docs", RealfireUrls.instance.userImportDocsUrl()));
        docUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        docUrl.setText(
                "Specify the CSV file containing users. You can download sample template with fields you looking to import.\nLearn more on how to import users at <a>docs</a>.");

        label = new Label(contentComp, SWT.NONE);

        filePicker = new FilePathPicker(contentComp, null);
        filePicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        ActionToolBar ab = new ActionToolBar(contentComp);
        ab.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        // Each menu entry passes a different type key to loadTemplate, which picks the field set
        // from it.
        ab.addMenuItem("Download Template", (String) null, (Runnable) null, (menu) -> {
            menu.addItem("With Basic Fields", () -> {
                loadTemplate("basic");
            });
            menu.addItem("With Essential Fields", () -> {
            	loadTemplate("essential");
            });
            menu.addItem("With Most Fields", () -> {
            	loadTemplate("most");
            });
            menu.addItem("With All Fields", () -> {
            	loadTemplate("all");
            });
        });
        
        label = new Label(contentComp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText("Batch Size");
        label = new Label(contentComp, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        label.setText(
                "If you want to use different batch size than default, specify batch size. Must be between 1 and 200 (inclusive)");

        label = new Label(contentComp, SWT.NONE);
        batchSizeText = new Text(contentComp, SWT.BORDER);
        batchSizeText.setText("200");
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 108;
        batchSizeText.setLayoutData(gd);

        label = new Label(contentComp, SWT.NONE);

        label = new Label(contentComp, SWT.NONE);
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        label.setText("Username Suffix");
        label = new Label(contentComp, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        label.setText(
                "This suffix will be added to email to create username (if not specified for a record). This will usually be your sandbox name and empty for Production.");

        label = new Label(contentComp, SWT.NONE);
        usernameSuffixText = new Text(contentComp, SWT.BORDER);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 116;
        usernameSuffixText.setLayoutData(gd);

        label = new Label(contentComp, SWT.NONE);
        return composite;
    }

	private void loadTemplate(String type) {
		// The suggested name joins the type and "fields.csv" with no separator, e.g.
		// "users-import-basicfields.csv"; a cancelled or blank choice returns without writing
		// anything.
		String file = UiUtils.chooseSaveFile("users-import-" + type + "fields.csv", Dtils.listOf("csv"));
		if(Dtils.isBlank(file))
			return;
		
		List<String> fields = new ArrayList<>();
		// Type keys are matched ignoring case; any key other than basic, essential or most, such
		// as "all", takes the final branch.
		if("basic".equalsIgnoreCase(type))
		    fields = basicFields;
		else if("essential".equalsIgnoreCase(type))
            fields = essentialFields;
		else if("most".equalsIgnoreCase(type)) {
			SobjectDetails sobjectDetails = connection.getCachedObjectDetails("User");
			// Essential fields come first, then the remaining creatable User fields sorted by
			// name, leaving out booleans and any name already in essentialFields (ignoring case).
			// Appending into the fresh list leaves essentialFields itself unchanged.
			fields.addAll(essentialFields);
			fields.addAll(sobjectDetails.getCreatableFields().stream().sorted(TypeUtils.compare(SobjectField::getName))
	                .filter((s) -> !s.isTypeBoolean() && !Dtils.containsIgnoreCase(essentialFields, s.getName()))
	                .map(SobjectField::getName).collect(Collectors.toList()));
		} else {
		    SobjectDetails sobjectDetails = connection.getCachedObjectDetails("User");
			// Same as the "most" branch, except that boolean fields are kept.
			fields.addAll(essentialFields);
			fields.addAll(sobjectDetails.getCreatableFields().stream().sorted(TypeUtils.compare(SobjectField::getName))
					.filter((s) -> !Dtils.containsIgnoreCase(essentialFields, s.getName())).map(SobjectField::getName)
					.collect(Collectors.toList()));
		}
		
		// The field names are written as CSV text via Dtils.toCsv, and the file is then opened in
		// an editor.
		Dtils.writeFile(file, Dtils.toCsv(fields));
		UiUtils.openFileInEditor2(file);
	}

    @Override
    protected void okPressed() {

        // A missing or invalid file stops here, with the message set by validateInput and the
        // dialog still open.
        if (!validateInput())
            return;

        setErrorMessage(null);
        try {

            ImportOptions importOptions = new ImportOptions();
            importOptions.setUsernameSuffix(usernameSuffixText.getText().trim());
            // 200 is passed to Dtils.parseInt as the fallback value, matching the field's initial
            // text.
            importOptions.setBatchSize(Dtils.parseInt(batchSizeText.getText(), 200));
            importOptions.setOperation(operationCombo.getText());

            // Writing the parsed number back shows the user the batch size actually sent to the
            // import.
            batchSizeText.setText(importOptions.getBatchSize() + "");

            // Runs within okPressed, so the dialog waits for importUsers to return or throw; any
            // exception skips super.okPressed below.
            connection.getUsersManager().importUsers(new File(filePicker.getPath()), importOptions);

        } catch (Exception e) {
            // BusinessException messages are shown in the dialog's message area and other
            // exceptions go to UiUtils.handleError; either way the return keeps the dialog open
            // for another try.
            if(e instanceof BusinessException) {
                setErrorMessage(e.getMessage());
            } else {
                UiUtils.handleError(e);
            }
            return;
        }

        super.okPressed();
    }

    private boolean validateInput() {
        // Two checks with separate messages: a blank path is caught first, then Dtils.isValidFile
        // is applied to the same path.
        if (Dtils.isBlank(filePicker.getPath())) {
            setErrorMessage("Please specify file containing Users to be imported");
            return false;
        }
        if (!Dtils.isValidFile(filePicker.getPath())) {
            setErrorMessage("Specified file doesn't exit or invalid!");
            return false;
        }

        return true;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is relabelled "Import Users" and is the default button.
        createButton(parent, IDialogConstants.OK_ID, "Import Users", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 400);
    }
}

/*
 * Shows a developer settings dialog that reads values from SettingsService.INSTANCE into
 * checkboxes, combos and text fields, and writes them back when OK passes validation.
 * createDialogArea builds the widgets in a two-column grid and then calls loadValues, which must
 * run after every widget exists. okPressed checks the dataloader path, applies the chosen edition
 * to LicenseService, calls saveValues, then refreshes the logger and window title before closing.
 * An extra button closes the dialog without saving and opens ManualUpdateDialog.
 */
package com.raldefen.realfire.internal.settings;

import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.ApplicationWorkbenchWindowAdvisor;

import java.io.File;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class DevSettingsDialog extends BaseDialog {

    private Button usageStatsButton;
    private Button errorsStatsButton;

    private MappedCombo environmentCombo;
    private Text dataloaderPathText;
    private Text updateErrorStepText;
    private Button ignoreDialogButton;
    private MappedCombo licenseEditionCombo;
    private MappedCombo licenseEnvironmentCombo;

    public DevSettingsDialog(Shell parentShell) {
        super(parentShell, "DevSettingsDialog", true);
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/wiz_action.png"));
        setTitle("Developer Settings");
        Composite mainContainer = (Composite) super.createDialogArea(parent);

        // Two columns pair each label with its control in the next cell, so labels and controls
        // must be created in alternating order.
        Composite container = new Composite(mainContainer, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label usageLabel = new Label(container, SWT.NONE);
        usageLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        usageLabel.setText("Usage Stats");

        usageStatsButton = new Button(container, SWT.CHECK);

        Label errorsLabel = new Label(container, SWT.NONE);
        errorsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        errorsLabel.setText("Errors Stats");

        errorsStatsButton = new Button(container, SWT.CHECK);

        Label ignoreLabel = new Label(container, SWT.NONE);
        ignoreLabel.setText("Ignore Dialog Settings");

        ignoreDialogButton = new Button(container, SWT.CHECK);

        Label environmentLabel = new Label(container, SWT.NONE);
        environmentLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        environmentLabel.setText("Environment");

        // Each entry maps a name to itself, so the combo text matches the Environment constant
        // name that saveValues later passes to Environment.valueOf.
        environmentCombo = new MappedCombo(container, Dtils.mapOf("local", "local", "dev", "dev", "stg", "stg", "prd", "prd"),
                null);

        Label licenseEnvironmentLabel = new Label(container, SWT.NONE);
        licenseEnvironmentLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        licenseEnvironmentLabel.setText("License Environment");

        // Offers the same four choices as the environment combo but is stored separately as the
        // license environment.
        licenseEnvironmentCombo = new MappedCombo(container, Dtils.mapOf("local", "local", "dev", "dev", "stg", "stg", "prd", "prd"),
                null);

        Label editionLabel = new Label(container, SWT.NONE);
        editionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        editionLabel.setText("Edition");

        // Preselects the stored product edition, or, when that setting is blank, the name of the
        // edition LicenseService currently reports.
        licenseEditionCombo = new MappedCombo(container, LicenseService.instance.getAvailableEditions(),
                Dtils.firstNotBlank(SettingsService.INSTANCE.getProductEdition(), LicenseService.instance.getEdition().name()));

        Label updateErrorStepLabel = new Label(container, SWT.NONE);
        updateErrorStepLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        updateErrorStepLabel.setText("Update Error Step");

        updateErrorStepText = new Text(container, SWT.BORDER);
        updateErrorStepText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label dataloaderPathLabel = new Label(container, SWT.NONE);
        dataloaderPathLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        dataloaderPathLabel.setText("Dataloader Path");

        dataloaderPathText = new Text(container, SWT.BORDER);
        dataloaderPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Runs last because it sets the selection or text of each widget created above; called
        // earlier it would hit unassigned fields.
        loadValues();

        return mainContainer;
    }

    /**
     * Missing settings are shown as defaults: a null environment or license environment displays
     * prd, and null strings appear as empty text.
     */
    private void loadValues() {
        usageStatsButton.setSelection(SettingsService.INSTANCE.isUsageStatsEnabled());
        errorsStatsButton.setSelection(SettingsService.INSTANCE.isErrorStatsEnabled());
        ignoreDialogButton.setSelection(SettingsService.INSTANCE.isIgnoreDialogSettings());
        environmentCombo
                .setText(Dtils.firstNotNull(SettingsService.INSTANCE.getEnvironment(), Environment.prd).toString());
        licenseEnvironmentCombo.setText(
                Dtils.firstNotNull(SettingsService.INSTANCE.getLicEnvironment(), Environment.prd).toString());
        updateErrorStepText.setText(Dtils.emptyIfNull(SettingsService.INSTANCE.getUpdateErrorSimulationCode()));
        dataloaderPathText.setText(Dtils.emptyIfNull(SettingsService.INSTANCE.getDataloaderPath()));
    }

    /**
     * Writes the widget state to SettingsService.INSTANCE; it is reached only from okPressed,
     * after the dataloader path check.
     */
    private void saveValues() {
        SettingsService.INSTANCE.setUsageStatsEnabled(usageStatsButton.getSelection());
        SettingsService.INSTANCE.setErrorStatsEnabled(errorsStatsButton.getSelection());
        SettingsService.INSTANCE.setIgnoreDialogSettings(ignoreDialogButton.getSelection());
        // Environment.valueOf throws IllegalArgumentException if the combo text is not an exact
        // constant name.
        Environment environment = Environment.valueOf(environmentCombo.getText());
        // prd is saved as null, the reverse of loadValues mapping null to prd: choosing prd stores
        // null, and reopening the dialog shows prd again.
        SettingsService.INSTANCE.setEnvironment(environment == Environment.prd ? null : environment);
        environment = Environment.valueOf(licenseEnvironmentCombo.getText());
        SettingsService.INSTANCE.setLicEnvironment(environment == Environment.prd ? null : environment);
        // Empty text is saved as null, so a cleared field resets the setting rather than storing
        // an empty string.
        SettingsService.INSTANCE.setUpdateErrorSimulationCode(Dtils.nullIfEmpty(updateErrorStepText.getText()));
        SettingsService.INSTANCE.setDataloaderPath(Dtils.nullIfEmpty(dataloaderPathText.getText()));
        SettingsService.INSTANCE.setProductEdition(licenseEditionCombo.getText());
    }

    @Override
    protected void okPressed() {
        // The path is checked only when filled in; an empty field skips both checks and saveValues
        // clears the setting.
        if (Dtils.nullIfEmpty(dataloaderPathText.getText()) != null) {
            File dlFile = new File(dataloaderPathText.getText());
            // Each failure sets the dialog error message and returns before anything is saved,
            // leaving the dialog open for correction.
            if (!dlFile.exists()) {
                setErrorMessage("Specified dataloader path " + dlFile.getAbsolutePath() + " doesn't exist");
                return;
            }
            else if (dlFile.isDirectory()) {
                setErrorMessage("Specified dataloader path " + dlFile.getAbsolutePath() + " is a directory");
                return;
            }
        }
        // The edition is pushed to LicenseService before saveValues; ProductEdition.valueOf throws
        // if the combo text matches no constant.
        LicenseService.instance.setEdition(ProductEdition.valueOf(licenseEditionCombo.getText()));
        saveValues();
        // The logger and window title are refreshed only after saveValues, so any settings they
        // read are already updated.
        AppLogger.instance.refresh();
        ApplicationWorkbenchWindowAdvisor.setWindowTitle();
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
        // 999 is a custom button id next to the standard OK and Cancel ids; its own selection
        // listener handles the click.
        Button overrideButton = createButton(parent, 999, "Manual Product Update", false);
        overrideButton.addSelectionListener(UiUtils.createSelectionAdapter((Consumer<SelectionEvent>) e -> {
            openManualUpdate();
        }));
    }

    private void openManualUpdate() {
        // Calls the base okPressed directly, bypassing this class's override, so the dialog closes
        // without the path check, edition change or saving before the manual update dialog opens
        // on the modal shell.
        super.okPressed();
        new ManualUpdateDialog(UiUtils.getModalShell()).open();
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(650, 400);
    }
}

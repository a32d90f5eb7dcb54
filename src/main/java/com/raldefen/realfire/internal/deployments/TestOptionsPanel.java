/*
 * Lets the user choose a test level for a deployment and, for the specified-tests level, a list of
 * test class names that are typed in or picked from a dialog. setDeployOptions must come before
 * applyToOptions, since both use the stored DeployOptions. setDeployOptions loads the level and
 * names into the widgets, and applyToOptions writes the combo value and parsed names back. Test
 * class lists fetched from a connection are cached per config id for the life of the panel.
 * validate only rejects the specified-tests level when the name area is blank.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ListPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TestOptionsPanel extends DisposableComposite {
    /**
     * Maps a connection config id, matched ignoring case, to the test class names fetched for it.
     */
    private Map<String, List<String>> testClassCache = Dtils.newMapIgnoreCase();
    private MappedCombo testLevelCombo;
    private SourceEditor testsText;
    private Button selectTestsButton;
    private Consumer<StatusMessage> errorHandler;
    private SalesforceConnection connection;
    private DeployOptions deployOptions;

    public TestOptionsPanel(Composite parent, SalesforceConnection connection, Consumer<StatusMessage> errorHandler) {
        super(parent);

        this.connection = connection;
        this.errorHandler = errorHandler;

        GridData gridData;

        this.setLayout(new GridLayout(2, false));

        Label label = new Label(this, SWT.WRAP);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        label.setLayoutData(gridData);
        label.setText("Select if Tests to be run and if so, which tests. \n"
                + "You can manually enter Test class names as comma separated values or in new lines.");

        // The first string of each pair is what updateTestsEnabled and applyToOptions compare
        // with, or parse as, a TestLevel name; the second is the display text.
        testLevelCombo = new MappedCombo(this, Dtils.mapOf("Default", "Default", "NoTestRun", "No Tests Run",
                "RunSpecifiedTests", "Run Specified Tests", "RunLocalTests", "Run Local Tests", "RunAllTestsInOrg",
                "Run All Tests in Org"), "default");
        // Changing the level re-evaluates whether the name area and the picker button are usable.
        testLevelCombo.addSelectionListener(UiUtils.createSelectionAdapter(e -> {
            updateTestsEnabled();
        }));

        selectTestsButton = new Button(this, SWT.NONE);
        selectTestsButton.setText("Select Tests");
        selectTestsButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> {
            selectTests();
        }));

        testsText = new SourceEditor(this, true, false, false);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gridData.heightHint = 100;
        gridData.widthHint = 300;
        testsText.setLayoutData(gridData);
    }

    private void selectTests() {
        // With no connection an error is reported through errorHandler; a connection still
        // unconnected after ensureConnected returns silently.
        if (connection == null) {
            errorHandler.accept(StatusMessage.createError("Please select a connection and try again."));
            return;
        }

        connection.ensureConnected();

        if (!connection.isConnected()) {
            return;
        }

        List<String> tests = testClassCache.get(connection.getConfigId());
        // A missing or empty cached list triggers a fetch under a progress dialog of unknown
        // length; an empty result is stored, but the next call fetches again because empty lists
        // are not treated as hits.
        if (tests == null || tests.isEmpty()) {
            tests = UiUtils.runWithProgressResult("Getting list of Test Classes", IProgressMonitor.UNKNOWN, monitor -> {
                return connection.listTestClasses(monitor);
            });
            testClassCache.put(connection.getConfigId(), tests);
        }

        ListPickerOptions<String> options = new ListPickerOptions<>();
        options.setItems(tests);
        // Preselects the names already in the text area.
        options.setSelection(parseTestNames());
        options.setMultiSelect(true);

        ListPickerDialog<String> dialog = new ListPickerDialog<>(UiUtils.getModalShell(),
                "Select Tests to Run from " + connection.getName(), null, options);
        // Only an OK result (zero) replaces the text, with the picked names sorted one per line;
        // cancelling leaves the text unchanged.
        if (UiUtils.isZero(dialog.open())) {
            testsText.setText(
                    Dtils.join(dialog.getSelectedItems().stream().sorted().collect(Collectors.toList()), "\n"));
        }
    }

    /**
     * Splits the text into lines and each line as CSV, so "A,B" followed by a line "C" gives A, B
     * and C; null text is treated as empty.
     */
    private List<String> parseTestNames() {
        List<String> testNames = new ArrayList<>();
        for (String testName : Dtils.emptyIfNull(testsText.getText2()).split("\n")) {
            testNames.addAll(Dtils.fromCsv(testName));
        }
        return testNames;
    }

    /**
     * Only RunSpecifiedTests, matched case-sensitively, enables the name area and the Select Tests
     * button.
     */
    private void updateTestsEnabled() {
        if (TestLevel.RunSpecifiedTests.name().equals(testLevelCombo.getText())) {
            testsText.setEnabled(true);
            selectTestsButton.setEnabled(true);
        } else {
            selectTestsButton.setEnabled(false);
            testsText.setEnabled(false);
        }
    }

    public void setDeployOptions(DeployOptions deployOptions) {
        this.deployOptions = deployOptions;
        populateFromOptions();
    }

    private void populateFromOptions() {
        // Reads the test level without a null check, so the options must carry one.
        testLevelCombo.setText(deployOptions.getTestLevel().name());
        testsText.setText(Dtils.emptyIfNull(Dtils.join(deployOptions.getRunTests(), "\n")));

        updateTestsEnabled();
    }

    /**
     * Writes the selected level and the parsed names; the names are stored even when the level is
     * not RunSpecifiedTests.
     */
    public void applyToOptions() {
        deployOptions.setTestLevel(TestLevel.valueOf(testLevelCombo.getText()));
        deployOptions.setRunTests(parseTestNames());
    }

    /**
     * Reports through the handler passed as an argument, not the errorHandler field; blank names
     * under RunSpecifiedTests focus the text area and fail validation.
     */
    public boolean validate(Consumer<StatusMessage> errorHandler) {
        if (TestLevel.RunSpecifiedTests.name().equalsIgnoreCase(testLevelCombo.getText())
                && Dtils.isBlank(testsText.getText2())) {
            testsText.setFocus();
            errorHandler.accept(StatusMessage
                    .createError("Please enter one or more Tests to be Run. If don't want to run a specifiec Tests, "
                            + "then select other Test Level options."));
            return false;
        }

        return true;
    }
}

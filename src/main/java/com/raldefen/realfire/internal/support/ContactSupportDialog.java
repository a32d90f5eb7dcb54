/*
 * Collects a support request in a dialog and sends it to the support service in the background.
 * createDialogArea builds the form and prefills name and email from saved settings or the license.
 * okPressed validates the fields in order, copies the widget values into a SupportRequest and
 * closes the dialog. A job then adds installation, license and environment data, plus optional
 * logs, workspace tree and screenshot, through populateRequest; it saves the contact details and
 * posts the request. Attachments pass through compressBytes, which gzips and Base64-encodes them
 * into text, and log files are cut to their tail first.
 */
package com.raldefen.realfire.internal.support;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.support.SupportRequest;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.license.LicenseInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.io.Files;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSupportDialog extends BaseDialog {

  private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.contactsupport.ContactSupportDialog");

  /**
   * Form widgets, created in createDialogArea and read in okPressed before the dialog closes.
   */
  private Text subjectText;
  private SourceEditor messageText;
  private Text emailText;
  private Button includeErrorLogsButton;
  private Text firstNameText;
  private Text lastNameText;
  private Button includeScreenshotButton;
  private Button includeFilesButton;

  public ContactSupportDialog(Shell shell) {
    super(shell, "ContactSupportDialog", true);
    setHelpAvailable(false);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setMessage("Please enter the details and click submit. Or you can also "
        + "email us at support@helpdesk.example");
    setTitle("Contact Support");


    // Loaded before any field is built so the name and email fields can fall back to the
    // licensee's details.
    LicenseInfo license = LicenseService.instance.loadLicense();
    Composite composite = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(composite, SWT.NONE);
    // Four columns: the two name fields share one row as label, text, label, text, while email,
    // subject and message each put a label in column one and span the other three.
    container.setLayout(new GridLayout(4, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label firstNameLabel = new Label(container, SWT.NONE);
    firstNameLabel.setLayoutData(
        new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    firstNameLabel.setText("First Name");

    firstNameText = new Text(container, SWT.BORDER);
    firstNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // Prefers the first name saved by an earlier submission over the licensee's first name, as
    // picked by Dtils.firstNotNull; last name and email below follow the same rule.
    UiUtils.setTextOrEmpty(firstNameText,
        Dtils.firstNotNull(SettingsService.INSTANCE.getContactFirstName(),
            license.getActivatedTo().firstName));


    Label lastNameLabel = new Label(container, SWT.NONE);
    lastNameLabel.setLayoutData(
        new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lastNameLabel.setText("Last Name");

    lastNameText = new Text(container, SWT.BORDER);
    lastNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    UiUtils.setTextOrEmpty(lastNameText,
        Dtils.firstNotNull(SettingsService.INSTANCE.getContactLastName(),
            license.getActivatedTo().lastName));

    Label emailLabel = new Label(container, SWT.NONE);
    emailLabel.setLayoutData(
        new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    emailLabel.setText("Email");

    emailText = new Text(container, SWT.BORDER);
    emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    UiUtils.setTextOrEmpty(emailText,
        Dtils.firstNotNull(SettingsService.INSTANCE.getContactSupportEmail(),
            license.getActivatedTo().email));


    Label subjectLabel = new Label(container, SWT.NONE);
    subjectLabel.setLayoutData(
        new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    subjectLabel.setText("Subject");

    subjectText = new Text(container, SWT.BORDER);
    subjectText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));


    Label messageLabel = new Label(container, SWT.NONE);
    messageLabel.setLayoutData(
        new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
    messageLabel.setText("Message");

    // The message body is a SourceEditor rather than a Text, so its content is read with getText2
    // in both validation and submission; setFont(null) puts it back on the default font.
    messageText =
        new SourceEditor(container, false, false, false);
    messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    messageText.setFont(null);


    // Empty label fills the first column so the checkbox row lines up under the input fields.
    new Label(container, SWT.NONE);
    Composite checkComposite = new Composite(container, SWT.NONE);
    checkComposite
        .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
    // Five inner columns with zero margins: the error-logs box spans three of them, leaving one
    // column each for the screenshot and file-list boxes.
    GridLayout childLayout = new GridLayout(5, false);
    childLayout.marginHeight = 0;
    childLayout.marginWidth = 0;
    checkComposite.setLayout(childLayout);

    includeErrorLogsButton = new Button(checkComposite, SWT.CHECK);
    includeErrorLogsButton.setLayoutData(
        new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    // All three attachments are selected by default.
    includeErrorLogsButton.setSelection(true);
    includeErrorLogsButton.setText("Include Error Logs");

    includeScreenshotButton = new Button(checkComposite, SWT.CHECK);
    includeScreenshotButton.setText("Include Screenshot");
    includeScreenshotButton.setSelection(true);

    includeFilesButton = new Button(checkComposite, SWT.CHECK);
    includeFilesButton.setText("Include Workspace Files List");
    includeFilesButton.setSelection(true);

    // A blank first name means nothing was prefilled, so focus starts there; otherwise the user
    // goes straight to Subject.
    if (Dtils.isBlank(firstNameText.getText())) {
      firstNameText.setFocus();
    } else {
      subjectText.setFocus();
    }

    return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // OK is the default button and is relabeled Submit; pressing it leads to okPressed.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
        true).setText("Submit");
    createButton(parent, IDialogConstants.CANCEL_ID,
        IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void okPressed() {
    // Returning without calling super.okPressed keeps the dialog open, with the error message and
    // focus set by the failing check.
    if (!validateFields()) {
      return;
    }

    // Copy all text out of the widgets now; the job below runs after the dialog has closed and
    // works only on this request and the captured flags.
    SupportRequest request = new SupportRequest();
    request.setSubject(subjectText.getText());
    request.setBody(messageText.getText2());
    request.setEmail(emailText.getText());
    request.setFirstName(firstNameText.getText());
    request.setLastName(lastNameText.getText());

    // grab the check boxes here since they might have been disposed away after
    // we called super.okPressed()
    boolean logs = includeErrorLogsButton.getSelection();
    boolean screen = includeScreenshotButton.getSelection();
    boolean files = includeFilesButton.getSelection();

    // dispose the dialog
    super.okPressed();

    // The slow work runs in a job after the dialog has closed: gather diagnostics, remember the
    // contact details for the next dialog, then post. The details are saved before the post, so
    // they persist even when the request fails.
    UiUtils.createJob("Creating Support Request...", monitor -> {
      try {
        Dtils.sleepMs(500);
        populateRequest(request, logs, files, screen);
        SettingsService.INSTANCE.setContactSupportEmail(request.getEmail());
        SettingsService.INSTANCE.setContactFirstName(request.getFirstName());
        SettingsService.INSTANCE.setContactLastName(request.getLastName());

        RestClient.instance.postObjectAs(RealfireUrls.instance.supportNewUrl(),
            request, null);
        // Status and error reporting go through runOnUiThread because they touch the workbench UI
        // from inside the job.
        UiUtils.runOnUiThread(() -> {
          UiUtils.showStatusMessage(
              "Support request has been created. You will receive an update at " +
                  request.getEmail());
        });

      } catch (Exception e) {
        // Any failure, from gathering data or from the post, is printed and shown in an error
        // dialog; the request is not retried.
        e.printStackTrace();
        UiUtils.runOnUiThread(() -> {
          UiUtils.showError("Error Creating Support Request", e.getMessage());
        });
      }
    });
  }

  /**
   * Checks fields in form order, first name, last name, email, subject, message, and stops at the
   * first blank one, so only one error message shows at a time.
   */
  private boolean validateFields() {

    if (!validateText(firstNameText, "Please enter First Name")) {
      return false;
    }

    if (!validateText(lastNameText, "Please enter Last Name")) {
      return false;
    }

    if (!validateText(emailText, "Please enter Email")) {
      return false;
    }

    if (!validateText(subjectText, "Please enter Subject")) {
      return false;
    }

    if (!validateEditor(messageText, "Please enter Message")) {
      return false;
    }

    return true;

  }

  /**
   * Helper for each Text field: on blank input it moves focus to the field, puts the message in
   * the dialog's error area and returns false.
   */
  public boolean validateText(Text t, String message) {
    if (Dtils.isBlank(t.getText())) {
      t.setFocus();
      setErrorMessage(message);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Same as validateText but reads the editor through getText2, the accessor also used to read its
   * content on submit.
   */
  public boolean validateEditor(SourceEditor t, String message) {
    if (Dtils.isBlank(t.getText2())) {
      t.setFocus();
      setErrorMessage(message);
      return false;
    } else {
      return true;
    }
  }


  @Override
  protected Point getRfeInitialSize() {
    // Initial dialog size in pixels: 600 wide, 450 high.
    return new Point(600, 450);
  }


  /**
   * Fills the diagnostic fields of the request in place and returns the same object. Identity and
   * environment data are always set; each attachment is added only when its flag is true. A failed
   * attachment does not stop the others: the compress helpers return null on error, and tree and
   * screenshot failures are caught and logged.
   */
  private SupportRequest populateRequest(SupportRequest sr, boolean logs,
      boolean files, boolean screen) {
    sr.setInstallationId(LicenseService.instance.getInstallationId());
    sr.setLicenseKey(LicenseService.instance.getLicenseKey());
    sr.setEnvironment(RuntimeInfo.INSTANCE.toString());
    sr.setVersion(LicenseService.instance.getProductName() + " " +
        ProductInfo.versionString);
    if (logs) {
      // Log paths are relative to the workspace; compressLogFile resolves them.
      sr.setEclipseLog(compressLogFile(WorkspaceManager.instance.getIdeLogPath()));
      sr.setRealfireLog(
          compressLogFile(WorkspaceManager.instance.getRealfireLogPath()));
    }

    if (files) {
      try {
        // On failure the stack trace is stored in the request instead, so the support side still
        // sees what went wrong.
        sr.setWorkspaceFilesTree(compressText(UiUtils.getWorkspaceTree()));
      } catch (Exception e) {
        logger.error(
            "Exception while getting the workspace files tree " + e.toString(),
            e);
        sr.setRealforceLog(Throwables.getStackTraceAsString(e));
      }
    }

    if (screen) {
      try {
        // The screenshot is captured on the UI thread and written into the request from inside
        // that callback.
        UiUtils.runOnUiThread(() -> {
          sr.setScreenshot(compressBytes(UiUtils.captureScreenshot()));
        });
      } catch (Exception e) {
        logger.error(
            "Exception while getting the workspace files tree " + e.toString(),
            e);
      }
    }
    return sr;
  }


  /**
   * Reads a workspace-relative log file, keeps at most its last 2 MB of characters and returns it
   * gzipped and Base64-encoded as text; if anything fails it logs the error and returns null,
   * leaving that request field null.
   */
  private String compressLogFile(String relativePath) {
    try {
      File file = new File(UiUtils.getWorkspacePath(), relativePath);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Base64OutputStream b64os = new Base64OutputStream(baos);
      GZIPOutputStream zipos = new GZIPOutputStream(b64os);

      // only the last 2 MB of the log are kept
      String contents = readLogTail(file);
      zipos.write(contents.getBytes("UTF-8"));
      // Closing the gzip stream writes its trailer and closes the Base64 stream it wraps, which
      // emits the final padding; baos must be read only after both, or the encoded data would be
      // cut short.
      zipos.close();
      b64os.close();
      // Base64 output is ASCII, so decoding it as UTF-8 gives the encoded text unchanged.
      return new String(baos.toByteArray(), StandardCharsets.UTF_8);

    } catch (Exception e) {
      UiUtils.logError(e);
      return null;
    }
  }


  /**
   * Encodes the text as UTF-8 before compressing, the same charset used for log files.
   */
  private String compressText(String txt) {
    return compressBytes(txt.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Same gzip-then-Base64 pipeline as compressLogFile, for raw bytes; the result is text that fits
   * a string field, or null on any error.
   */
  private String compressBytes(byte[] data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Base64OutputStream b64os = new Base64OutputStream(baos);
      GZIPOutputStream zipos = new GZIPOutputStream(b64os);

      zipos.write(data);
      zipos.close();
      b64os.close();
      return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      UiUtils.logError(e);
      return null;
    }
  }

  /**
   * A missing file is not an error: the returned notice is compressed and sent in place of log
   * content. The limit counts chars, not bytes: with 2*1024*1024 = 2,097,152, a 3,000,000-char log
   * keeps the substring from index 902,848, its newest part.
   */
  private String readLogTail(File file) throws IOException {
    if (!file.exists()) {
      return "Log file " + file + " doesn't exists";
    }
    String data = Files.toString(file, StandardCharsets.UTF_8);
    if (data.length() > 2 * 1024 * 1024) {
      return data.substring(data.length() - 2 * 1024 * 1024);
    }

    return data;
  }
}

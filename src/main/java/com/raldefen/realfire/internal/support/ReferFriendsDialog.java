/*
 * Collects the user's name, email and a list of referral emails, and posts them to the referral
 * service when OK is pressed. createDialogArea builds a two-column form prefilled from contact
 * details saved by earlier submissions. okPressed validates, builds a ReferralRequest with
 * license, installation and version data, saves the name and email back to settings and posts
 * under a progress display. The dialog closes only after a successful post; a third button opens
 * the referral web page through ReferralInfoListener.
 */
package com.raldefen.realfire.internal.support;

import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.support.ReferralRequest;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;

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

public class ReferFriendsDialog extends BaseDialog {

  /**
   * Form widgets, read by validateFields and buildRequest.
   */
  private Text nameText;
  private Text emailText;
  private SourceEditor referralEmailsText;

  public ReferFriendsDialog(Shell parentShell) {
    super(parentShell, "ReferFriendsDialog", true);
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    setMessage("Refer Friends/Colleagues and receive referral rewards. "
        + "Check out the website (click View Referral Info button below) "
        + "for complete Referral Information");
    setTitle("Refer Friends/Colleagues");

    Composite composite = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(composite, SWT.NONE);
    // Two columns: the name and email rows pair a label with a field, while the referral label and
    // editor span both columns.
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 0;
    container.setLayout(layout);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    new Label(container, SWT.NONE).setText("Your Name");
    new Label(composite, SWT.NONE);

    nameText = new Text(container, SWT.BORDER);
    nameText.setLayoutData(
        new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label emailLabel = new Label(container, SWT.NONE);
    emailLabel.setLayoutData(
        new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    emailLabel.setText("Your Email");

    emailText = new Text(container, SWT.BORDER);
    emailText.setLayoutData(
        new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label referralEmailsLabel = new Label(container, SWT.NONE);
    referralEmailsLabel
        .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    referralEmailsLabel
        .setText("Referral Emails (Please enter one email per line)");

    referralEmailsText =
        new SourceEditor(container, true, false, false);
    referralEmailsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
    referralEmailsText.setFont(null);

    nameText.setFocus();
    // Prefilled with the email and first name stored by this dialog or by the support dialog, so
    // returning users need not retype them.
    UiUtils.setTextOrEmpty(emailText,
        SettingsService.INSTANCE.getContactSupportEmail());
    UiUtils.setTextOrEmpty(nameText,
        SettingsService.INSTANCE.getContactFirstName());

    // Focus ends on the referral list, the one field not prefilled.
    referralEmailsText.setFocus();
    
    return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID,
        IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID,
        IDialogConstants.CANCEL_LABEL, false);
    // Custom button id 999 gets its own listener, which opens the referral info page.
    Button button = createButton(parent, 999, "View Referral Info", false);
    button.addSelectionListener(new ReferralInfoListener(this));
  }

  @Override
  protected Point getRfeInitialSize() {
    // Initial size in pixels: 600 wide, 400 high.
    return new Point(600, 400);
  }

  @Override
  protected void okPressed() {
    if (!validateFields()) {
      return;
    }

    // The post runs under runWithProgress; any exception from building, saving or posting is shown
    // in the dialog's error area, and the dialog stays open for another try.
    try {

      ReferralRequest request = buildRequest();
      // Contact details are saved before posting, so they are kept even if the post fails.
      SettingsService.INSTANCE.setContactSupportEmail(request.getEmail());
      SettingsService.INSTANCE.setContactFirstName(request.getName());

      UiUtils.runWithProgress("Creating Referral request...",
          1, monitor -> {
            RestClient.instance.postObjectAs(RealfireUrls.instance.referralsUrl(),
                request, null);
          });

      UiUtils.showStatusMessage(
          "Thank you for the referral. Your referral has been noted. "
              + "You will receive updates at " + request.getEmail());
      // Closes the dialog only after the post and the status message have gone through.
      super.okPressed();
    } catch (Exception e1) {
      setErrorMessage(e1.getMessage());
      return;
    }

  }

  /**
   * Copies the form values and adds license key, installation id, product and version; the
   * referral list is sent as entered, one address per line, without splitting.
   */
  private ReferralRequest buildRequest() {
    ReferralRequest request = new ReferralRequest();
    request.setName(nameText.getText());
    request.setEmail(emailText.getText());
    request.setReferralEmails(referralEmailsText.getText2());
    request.setLicenseKey(LicenseService.instance.getLicenseKey());
    request.setInstallationId(LicenseService.instance.getInstallationId());
    request.setProduct(Product.realfire.toString());
    request.setVersion(ProductInfo.versionString);
    return request;
  }

  /**
   * Checks name, email, then the referral list, stopping at the first blank one and focusing it so
   * only one error shows.
   */
  private boolean validateFields() {

    if (StringUtils.isBlank(nameText.getText())) {
      setErrorMessage("Please enter your Name");
      nameText.setFocus();
      return false;
    }

    if (StringUtils.isBlank(emailText.getText())) {
      setErrorMessage("Please enter your Email");
      emailText.setFocus();
      return false;
    }

    if (StringUtils.isBlank(referralEmailsText.getText2())) {
      setErrorMessage("Please enter one or more referral emails");
      referralEmailsText.setFocus();
      return false;
    }

    return true;

  }

}

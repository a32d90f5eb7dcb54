/*
 * Keeps the application's license in step with the license server and the license file held by
 * WorkspaceManager. At start-up it decides whether the user may continue, must register, or must
 * see the license dialog. checkLicense drives the flow: it loads the cached LicenseInfo, discards
 * files that are v1 or due for verification, then either prompts for a new license or verifies the
 * existing one and shows expiry reminders. Every server reply goes through applyResponse, which
 * saves or deletes the file, empties the cached license and re-arms the reminders. The singleton
 * also caches the installation id, the chosen edition and the licensed edition, and works out
 * which editions the license allows.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.GetLicenseRequest;
import com.raldefen.license.common.license.LicenseResponse;
import com.raldefen.license.common.license.LicensedProduct;
import com.raldefen.license.common.license.NewLicenseRequest;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class LicenseService {
    private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    public static final LicenseService instance = new LicenseService();

    private RealfireUrls endpoints = RealfireUrls.instance;
    private WorkspaceManager licenseStorage = WorkspaceManager.instance;

    private String installationId;
    /**
     * Cached wrapper of the stored license. It is null until loadLicense finds one, and is reset
     * whenever the file is deleted or a response is applied.
     */
    private LicenseInfo license;
    private ProductEdition edition;
    /**
     * Edition granted by the license, computed by getLicensedEdition; clearCache does not reset
     * it.
     */
    private ProductEdition licensedEdition;

    private LicenseService() {
    }

    /**
     * Calls server and fetches license
     */
    public LicenseInfo fetchLicense() {
        // The file is deleted before the response is examined, so a not-found reply leaves no
        // license and the method returns null.
        LicenseResponse response = fetchLicenseFromServer();
        deleteLicenseFile();
        if(!response.isNotFound()) {
            applyResponse(response);
        }
        return loadLicense();
    }

    private LicenseResponse fetchLicenseFromServer() {
        logger.info("Fetching license from server...");
        // The request carries only the installation id.
        return RestClient.instance.postObjectAs(endpoints.licenseCheckUrl(),
                new GetLicenseRequest().setInstallationId(LicenseService.instance.getInstallationId()), LicenseResponse.class);
    }


    public LicenseInfo loadLicense() {
        // Storage is read again on every call while nothing is cached, so a license saved later is
        // picked up.
        if ( license == null ) {
            UserLicense userLicense = licenseStorage.getLicense();
            if ( userLicense != null ) {
                license = new LicenseInfo(userLicense);
            }
        }

        return license;
    }

    public void clearCache() {
        this.license = null;
        this.edition = null;
    }

    public LicenseCheckResult checkLicense() {
        try {
            loadLicense();

            // if the license file is v1, delete the same which force user to re-register
            if ( license != null && !license.isVersion2() ) {
                deleteLicenseFile();
            }

            // if the license need verification, get and validate
            if ( license != null && license.isVerificationDue() ) {
                deleteLicenseFile();
            }

            if ( license == null ) {
                return promptForNewLicense();
            } else {
                LicenseCheckResult result = verifyLicense();
                if ( result == LicenseCheckResult.ok ) {
                    showExpiryWarning();
                }

                return result;
            }
        } catch (Throwable e) {
            // Any failure, network errors included, ends the application after the error dialog;
            // the return statement below only satisfies the method's signature.
            AppLogger.instance.logError("Error while initializing/verifying License.", e);
            List<DialogButton> buttons = Dtils.listOf(
                    new DialogButton("Close", button -> true, true),
                    new DialogButton("Network Config", button -> {
                        Preferences.openNetworkPreferencesPage();
                        return false;
                    }, false)
            );
            UiUtils.showErrorDialogWithButtons("Error Initializing License", "Error while initializing/verifying the License." +
                    " [" + e.getMessage() + "]. System will exit now. Please restart the application. If issue persists, please contact us at support@vendor.example", e, buttons);
            System.exit(-1);
            return null;
        }
    }

    public void disableNotifications() {
        // Resets every reminder flag to not shown, so each threshold can fire again. applyResponse
        // calls this for every server reply it applies.
        SettingsService.INSTANCE.setLicenseReminder1DaysShown(false);
        SettingsService.INSTANCE.setLicenseReminder7DaysShown(false);
        SettingsService.INSTANCE.setLicenseReminder15DaysShown(false);
        SettingsService.INSTANCE.setLicenseReminder30DaysShown(false);
    }

    private void showExpiryWarning() {
        // If licensed is free, ignore the flow
        if(loadLicense().isFree()) {
            return;
        }

        String message = null;
        int daysLeft = loadLicense().getDaysUntilExpiry();
        String productName = LicenseService.instance.getProductName();
        String licenseDesc = loadLicense().isTrial() ? "Trial license": "license";

        // A notification is shown once when the license would expire in less than 30 days, 15 days, 7 days and 1 day:
        // 1. a shown flag is stored in the settings for each of 30, 15, 7, 1 days left
        // 2. if the flag is already true, no notification is shown
        //      - otherwise the notification is shown and the flag is set to true
        if(daysLeft <= 1) {
            if ( ! SettingsService.INSTANCE.isLicenseReminder1DaysShown()) {
                SettingsService.INSTANCE.setLicenseReminder1DaysShown(true);
                message = UiUtils.formatMessage("Your {0} edition {1} is going to expire in less than a day", productName, licenseDesc);
            }
        } else if(daysLeft <= 7) {
            if ( ! SettingsService.INSTANCE.isLicenseReminder7DaysShown()) {
                SettingsService.INSTANCE.setLicenseReminder7DaysShown(true);
                message = UiUtils.formatMessage("Your {0} edition {1} is going to expire in about {2} days", productName, licenseDesc, daysLeft);
            }
        } else if(daysLeft <= 15) {
            if ( ! SettingsService.INSTANCE.isLicenseReminder15DaysShown()) {
                SettingsService.INSTANCE.setLicenseReminder15DaysShown(true);
                message = UiUtils.formatMessage("Your {0} edition {1} is going to expire in about {2} days", productName, licenseDesc, daysLeft);
            }
        } else if(daysLeft <= 30) {
            if ( ! SettingsService.INSTANCE.isLicenseReminder30DaysShown()) {
                SettingsService.INSTANCE.setLicenseReminder30DaysShown(true);
                message = UiUtils.formatMessage("Your {0} edition {1} is going to expire in about {2} days", productName, licenseDesc, daysLeft);
            }
        }

        // The message stays null when the bucket's flag was already set or more than 30 days
        // remain, including Integer.MAX_VALUE for a license with no end date.
        if(Dtils.isNotBlank(message)) {
            new LicenseExpirationDialog(UiUtils.getModalShell(), message).open();
        }
    }


    /**
     * Shows the license dialog and restarts or exits the workbench as chosen in it
     */
    public void showLicenseDialog() {
        LicenseDialog dialog = new LicenseDialog(UiUtils.getModalShell(), true);
        dialog.open();
        LicenseCheckResult result = dialog.getResult();
        // Any other result leaves the workbench running.
        if ( result == LicenseCheckResult.restart ) {
            UiUtils.restartWorkbench();
        } else if ( result == LicenseCheckResult.exit ) {
            UiUtils.exitWorkbench();
        }
     }

    /**
     * Verifies the license with the server when verification is overdue and checks that it is not expired
     */
    private LicenseCheckResult verifyLicense() {
        // its time to verify the license, fetch new one from server
        if (license.isVerifyOverdue()) {
            boolean verifyFailed = false;
            try {
                LicenseResponse response = fetchLicenseFromServer();
                if(!response.isNotFound()) {
                    return promptForNewLicense();
                } else {
                    applyResponse(response);
                }
            } catch (Exception e) {
                verifyFailed = true;
            }

            // if failed to verify with server and its past verified date, raise issue
            if ( verifyFailed && license.isVerificationDue() ) {
                deleteLicenseFile();
                return promptForNewLicense();
            }
        }

        // An expired license is refreshed from the server once; the license dialog appears only if
        // the server's copy is still expired.
        if (license.isExpired()) {
            fetchLicense();
            // fetchLicense reloads this.license, so null here means the server returned no
            // license.
            if(license == null) {
                return promptForNewLicense();
            } else {
                if (license.isExpired()) {
                    return promptLicenseDialog();
                }
            }
        }

        return LicenseCheckResult.ok;
    }

    private LicenseCheckResult promptLicenseDialog() {
        LicenseDialog dialog = new LicenseDialog(UiUtils.getModalShell(), false);
        dialog.open();
        // The dialog's result becomes the start-up result returned by checkLicense.
        LicenseCheckResult result = dialog.getResult();
        return result;
    }


    /**
     * Requests a new license for the given user and applies it.
     * Returns null on success, else the message from the server.
     */
    public String requestNewLicense(NewLicense license) {
        // Besides the user's details, the request sends the product version, user IP and OS facts
        // from RuntimeInfo.
        NewLicenseRequest licenseRequest = new NewLicenseRequest();
        licenseRequest.setInstallationId(getInstallationId());
        licenseRequest.setFirstName(license.getFirstName());
        licenseRequest.setLastName(license.getLastName());
        licenseRequest.setEmail(license.getEmail());
        licenseRequest.setCompany(license.getCompany());
        licenseRequest.setVersion(ProductInfo.versionString);
        licenseRequest.setIp(AppLogger.instance.getUserIp());
        RuntimeInfo ri = RuntimeInfo.INSTANCE;
        licenseRequest.setOsType(ri.getOsType().toString());
        licenseRequest.setOsVersion(ri.getOsVersion());
        licenseRequest.setOsArch(ri.getOsArch());

        LicenseResponse response = RestClient.instance.postObjectAs(endpoints.convertToFreeUrl(), licenseRequest, LicenseResponse.class);
        if ( response.isValid() ) {
            applyResponse(response);
            return null;
        } else {
            return response.getMessage();
        }
    }

    private void applyResponse(LicenseResponse response) {
        // A reply without a license removes the local file, so a not-found reply also leaves no
        // license behind.
        if(response != null && response.getLicense() != null) {
            licenseStorage.saveLicense(response.getLicense());
        } else {
            deleteLicenseFile();
        }
        // Emptying the cache makes the next loadLicense read the file just written.
        this.license = null;

        disableNotifications();
    }


    private LicenseCheckResult promptForNewLicense() {
        // fetch the license before prompting for new registration
        LicenseResponse licenseResponse = fetchLicenseFromServer();
        applyResponse(licenseResponse);
        LicenseInfo l = loadLicense();

        if(l != null && !l.isExpired()) {
            return LicenseCheckResult.ok;
        }

        // An expired license leads to the license dialog instead of registration.
        if(l != null && l.isExpired()) {
            return promptLicenseDialog();
        }

        NewLicense newLicense = new NewLicense();

        // Both callbacks fill the same NewLicense: one activates with the entered keys, the other
        // posts to the trial registration endpoint. Each returns null on success or the server's
        // message.
        RegisterLicenseDialog licenseDialog = new RegisterLicenseDialog(UiUtils.getModalShell(), newLicense, () -> activateLicense(newLicense), () -> requestProductLicense(newLicense));
        licenseDialog.open();

        // Restart is returned however the dialog was closed.
        return LicenseCheckResult.restart;
    }

    public String activateLicense(NewLicense license) {
        NewLicenseRequest licenseRequest = new NewLicenseRequest()
                .setInstallationId(LicenseService.instance.getInstallationId())
                .setLicenseKey(license.getLicenseKey())
                .setActivationKey(license.getActivationKey())
                .setFirstName(license.getFirstName())
                .setLastName(license.getLastName())
                .setEmail(license.getEmail())
                ;
        licenseRequest.setVersion(ProductInfo.versionString);
        licenseRequest.setIp(AppLogger.instance.getUserIp());
        licenseRequest
                .setLastName(license.getLastName())
                .setEmail(license.getEmail());
        RuntimeInfo ri = RuntimeInfo.INSTANCE;
        licenseRequest.setOsType(ri.getOsType().toString());
        licenseRequest.setOsVersion(ri.getOsVersion());
        licenseRequest.setOsArch(ri.getOsArch());

        // On success the license is saved and null is returned; otherwise the server's message is
        // passed back for display.
        LicenseResponse response = RestClient.instance.postObjectAs(endpoints.licenseActivateUrl(), licenseRequest, LicenseResponse.class);
        if ( response.isValid() ) {
            applyResponse(response);
            return null;
        } else {
            return response.getMessage();
        }
    }

    private String requestProductLicense(NewLicense license) {
        NewLicenseRequest licenseRequest = new NewLicenseRequest();
        licenseRequest.setInstallationId(LicenseService.instance.getInstallationId());
        licenseRequest.setFirstName(license.getFirstName());
        licenseRequest.setLastName(license.getLastName());
        licenseRequest.setCompany(license.getCompany());
        licenseRequest.setEmail(license.getEmail());
        // Only realfire is requested.
        licenseRequest.setProducts(Dtils.listOf(Product.realfire));
        licenseRequest.setVersion(ProductInfo.versionString);
        licenseRequest.setIp(AppLogger.instance.getUserIp());
        RuntimeInfo ri = RuntimeInfo.INSTANCE;
        licenseRequest.setOsType(ri.getOsType().toString());
        licenseRequest.setOsVersion(ri.getOsVersion());
        licenseRequest.setOsArch(ri.getOsArch());
        LicenseResponse response = RestClient.instance.postObjectAs(endpoints.trialRegisterUrl(), licenseRequest, LicenseResponse.class);
        if ( response.isValid() ) {
            applyResponse(response);
            return null;
        } else {
            return response.getMessage();
        }
    }

    public void deleteLicenseFile() {
        File file = new File(licenseStorage.getLicenseFilePath());
        if ( file.exists() ) {
            logger.info("Deleting License...");
            FileUtils.deleteQuietly(file);
        }

        // The cache is cleared even when no file exists, so the next loadLicense reads storage
        // again.
        clearCache();
    }

    public String getLicenseKey() {
        LicenseInfo l = loadLicense();
        return l == null ? null : l.getLicenseKey();
    }

    public String getInstallationId() {
        // Computed once from the machine fingerprint and reused for every server request.
        if ( installationId == null ) {
            installationId = SystemFingerprint.getMachineId();
        }
        return installationId;
    }


    public void deleteLicense() {
        deleteLicenseFile();
    }

    public boolean isTrial() {
        // Reads the cached field directly without calling loadLicense, so it gives false until
        // something has loaded a license.
        if ( license != null && license.isTrial() ) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isValid() {
        if (license != null && !license.isPastGracePeriod()) {
            return false;
        } else {
            return true;
        }
    }


    public String getProductName() {
        try {
            return "Realfire " + getEdition().getName();
        } catch (Exception e) {
            return "Realfire";
        }
    }

    public void setEdition(ProductEdition edition) {
        this.edition = edition;
    }

    public Map<String, String> getAvailableEditions() {
        // Editions are tiered: a license grants its own edition and every lower one, each keyed
        // and valued by its name. Example: professional yields professional, essential and free; a
        // null licensed edition yields an empty map.
        Map<String, String> set = new HashMap<>();

        ProductEdition licensed = getLicensedEdition();

        if ( licensed == ProductEdition.enterprise ) {
            set.put(ProductEdition.enterprise.name(), ProductEdition.enterprise.name());
            set.put(ProductEdition.professional.name(), ProductEdition.professional.name());
            set.put(ProductEdition.essential.name(), ProductEdition.essential.name());
            set.put(ProductEdition.free.name(), ProductEdition.free.name());
        }
        if ( licensed == ProductEdition.professional) {
            set.put(ProductEdition.professional.name(), ProductEdition.professional.name());
            set.put(ProductEdition.essential.name(), ProductEdition.essential.name());
            set.put(ProductEdition.free.name(), ProductEdition.free.name());
        }
        if ( licensed == ProductEdition.essential ) {
            set.put(ProductEdition.essential.name(), ProductEdition.essential.name());
            set.put(ProductEdition.free.name(), ProductEdition.free.name());
        }
        if ( licensed == ProductEdition.free ) {
            set.put(ProductEdition.free.name(), ProductEdition.free.name());
        }

        return set;
    }

    public ProductEdition getEdition() {
        if ( edition == null ) {
            // The stored setting is parsed as an edition name. When that gives no edition, temp is
            // null and the licensed edition is used instead.
            ProductEdition temp = Dtils.tryOf(() -> ProductEdition.valueOf(SettingsService.INSTANCE.getProductEdition())).orElse(null);
            if ( temp == null ) {
                this.edition = getLicensedEdition();
            } else {
                // if temp can be used, use that else use licensed edition
                Map<String, String> availableEditions = getAvailableEditions();
                // A stored choice above what the license grants is capped. For example, enterprise
                // chosen with an essential license yields essential.
                if(availableEditions.containsKey(temp.name())) {
                    this.edition = temp;
                } else {
                    this.edition = getLicensedEdition();
                }
            }
        }

        return edition;
    }

    public ProductEdition getLicensedEdition() {
        if ( licensedEdition == null ) {
            LicenseInfo license = LicenseService.instance.loadLicense();
            if ( license == null ) {
                // Without a license the result is free but is not cached, so a license saved later
                // is still picked up.
                return ProductEdition.free;
            } else if ( license.isTrial() ) {
                // Trial licenses get enterprise.
                this.licensedEdition = ProductEdition.enterprise;
            } else {
                // The first realfire entry found sets the edition; getProducts has already renamed
                // realforce entries to realfire, and no match means free.
                LicensedProduct licensedProduct = license.getProducts().stream().filter(p -> p.product == Product.realfire || p.product == Product.realforce ).findAny().orElse(null);
                this.licensedEdition = licensedProduct == null ? ProductEdition.free : licensedProduct.edition;
            }
        }
        return licensedEdition;
    }

    public boolean isFreeEdition() {
        try {
            if(getEdition() == ProductEdition.free) {return true;}
            return false;
        } catch (Exception e) {
            // An error counts as the free edition, which also makes isPaidEdition false.
            logger.warn("Exception while getting details of license if it is free.", e);
            return true;
        }
    }

    public boolean isPaidEdition() {
        return !isFreeEdition();
    }
}

/*
 * Wraps a UserLicense and turns its raw fields into answers about license type, expiry and
 * verification timing, comparing stored dates with the current time on every call. The
 * grace-period checks prefer the "with grace" dates and fall back on the plain ones, while
 * isExpired and isVerifyOverdue use the plain dates only.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.LicenseType;
import com.raldefen.license.common.license.LicensedProduct;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Wrapper class to wrap {@link com.raldefen.license.common.license.UserLicense} to provide some
 * additional utility methods
 */
public class LicenseInfo {

    /**
     * Every method reads this field directly, so the constructor checks it before storing it.
     */
    private final UserLicense userLicense;

    public LicenseInfo(UserLicense userLicense) {
        Dtils.checkNotNull("User License cannot be null", userLicense);
        this.userLicense = userLicense;
    }

    public boolean isTrial() {
        if(userLicense.licenseType != null && userLicense.licenseType == LicenseType.trial) {
            return true;
        }
        return false;
    }

    public boolean isExpired() {
        if(userLicense.endAt != null && userLicense.endAt.isBefore(ZonedDateTime.now())) {
            return true;
        }
        return false;
    }

    public boolean isSubscription() {
        if(userLicense.licenseType != null && userLicense.licenseType == LicenseType.subscription) {
            return true;
        }
        return false;
    }

    public boolean isDemo() {
        if(userLicense.licenseType != null && userLicense.licenseType == LicenseType.demo) {
            return true;
        }
        return false;
    }

    public boolean isFree() {
        // a missing license type counts as free
        if(userLicense.licenseType != null
                && userLicense.licenseType != LicenseType.free) {
            return false;
        }
        return true;
    }

    public boolean isPastGracePeriod() {
        // With no endAtWithGrace the plain endAt is used; with neither date, the license never
        // counts as past its grace period.
        ZonedDateTime graceEnd = Dtils.firstNotNull(userLicense.endAtWithGrace, userLicense.endAt);
        if(graceEnd == null) {
            return false;
        }

        return graceEnd.isBefore(ZonedDateTime.now());
    }

    public boolean isVerificationDue() {
        // A missing verification date counts as due, the opposite of isPastGracePeriod's default.
        // Example: verifyAt yesterday and verifyAtWithGrace five days ahead gives false here but
        // true from isVerifyOverdue; LicenseService tolerates a failed server check in exactly
        // that window.
        ZonedDateTime verifyAt = Dtils.firstNotNull(userLicense.verifyAtWithGrace, userLicense.verifyAt);
        if(verifyAt == null) {
            return true;
        }

        return verifyAt.isBefore(ZonedDateTime.now());
    }

    public boolean isVerifyOverdue() {
        // verification is over due or not set
        if ( userLicense.verifyAt == null || userLicense.verifyAt.isBefore(ZonedDateTime.now())) {
            return true;
        } else {
            return false;
        }
    }

    public int getDaysUntilExpiry() {
        if(userLicense.endAt == null) {
            // If 'endAt' is null, then there is no particular expiry date.
            return Integer.MAX_VALUE;
        }
        ZonedDateTime endAt = userLicense.endAt;
        // Counts whole calendar days from today's date to endAt's date in its own zone, ignoring
        // the time of day. An endAt two dates ahead gives 2, and a past endAt gives a negative
        // number.
        return (int) ChronoUnit.DAYS.between(LocalDate.now(), endAt);
    }

    public boolean isVersion2() {
        // Case is ignored, and a null version is not v2.
        return "v2".equalsIgnoreCase(userLicense.licenseVersion);
    }

    public String getLicenseKey() {
        return userLicense.licenseKey;
    }

    public List<LicensedProduct> getProducts() {
        // convert 'realforce' product to 'realfire'
        List<LicensedProduct> products = userLicense.products.stream().map(p -> {
            if(p.product == Product.realforce) {
                p.product = Product.realfire;
            }
            return p;
        }).collect(Collectors.toList());
        return products;
    }

    public UserLicenseContact getActivatedTo() {
        return userLicense.activatedTo;
    }

    public ZonedDateTime getRenewsAt() {
        return userLicense.renewsAt;
    }

    public ZonedDateTime getEndAt() {
        return userLicense.endAt;
    }

    public UserLicenseContact getLicensedTo() {
        return userLicense.licensedTo;
    }

    public LicenseType getLicenseType() {
        return userLicense.licenseType;
    }

    public String getMessage() {
        return userLicense.message;
    }
}

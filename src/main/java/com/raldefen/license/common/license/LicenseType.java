/*
 * Licence kinds; getName capitalizes the constant for display, e.g. trial gives "Trial".
 */
package com.raldefen.license.common.license;

import org.apache.commons.lang3.StringUtils;

/**
 * Kind of a user licence.
 */
public enum LicenseType {
    free, trial, demo, subscription;

    public String getName() {
        return StringUtils.capitalize(name());
    }
}

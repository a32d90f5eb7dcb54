/*
 * Editions declared smallest first, so compareTo and ordinal follow that size order, e.g. free
 * sorts before enterprise; getName capitalizes for display.
 */
package com.raldefen.license.common.license;

import org.apache.commons.lang3.StringUtils;

/**
 * Editions of a product, from the smallest to the largest.
 */
public enum ProductEdition {
    free, essential, professional, enterprise;

    public String getName() {
        return StringUtils.capitalize(name());
    }
}

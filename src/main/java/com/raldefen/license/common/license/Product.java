/*
 * Product constants; getName capitalizes the constant, so dataloader shows as "Dataloader", and
 * realforce stays a constant of its own beside realfire.
 */
package com.raldefen.license.common.license;

import org.apache.commons.lang3.StringUtils;

/**
 * Products known to the licence server. realforce is the former name of realfire.
 */
public enum Product {
    realfire, realforce, dataloader;

    public String getName() {
        return StringUtils.capitalize(name());
    }
}

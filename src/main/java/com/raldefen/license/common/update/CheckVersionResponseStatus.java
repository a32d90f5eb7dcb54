/*
 * Has two values; CheckVersionResponse.isAvailable tests for available only.
 */
package com.raldefen.license.common.update;

/**
 * Whether the server knows a newer version than the one asked about.
 */
public enum CheckVersionResponseStatus {
    available, notAvailable;
}

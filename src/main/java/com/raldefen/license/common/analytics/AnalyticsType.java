/*
 * Four kinds of statistics entry; the lower-case constants are the exact names that name() returns
 * and valueOf expects.
 */
package com.raldefen.license.common.analytics;

/**
 * Kind of a usage statistics entry.
 */
public enum AnalyticsType {
    begin, end, screen, error;
}

/*
 * Holds one status per compared component; MetadataResource starts every component at
 * not_calculated.
 */
package com.raldefen.common.sfdc.model;

/**
 * Difference of a component between two sources (source against target). calcuating means the
 * comparison is running.
 */
public enum DiffStatus {
	not_calculated, calcuating, same, modified, added, deleted;
}

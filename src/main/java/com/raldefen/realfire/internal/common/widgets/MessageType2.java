/*
 * The constants are lowercase, so their name() values are lowercase too.
 */
package com.raldefen.realfire.internal.common.widgets;

/**
 * Severity of a message dialog; chooses the title image of RfeMessageDialog.
 */
public enum MessageType2 {
	info, success, warning, error;
}

/*
 * Three severity levels, with ordinals in declaration order: info, warning, error.
 */
package com.raldefen.common.core.utils;

/**
 * Severity of a message shown to the user.
 */
public enum MessageType {
	info, warning, error
}

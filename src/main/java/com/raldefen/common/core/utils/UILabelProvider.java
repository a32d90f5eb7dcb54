/*
 * An interface whose implementing objects supply their own display text through a single method.
 */
package com.raldefen.common.core.utils;

/**
 * An object that supplies the text shown for it in lists, trees and tables.
 */
public interface UILabelProvider {

	String getUILabel();
}

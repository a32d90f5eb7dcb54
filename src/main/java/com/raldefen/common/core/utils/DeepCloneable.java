/*
 * Declares deepClone, returning a deep copy typed as T.
 */
package com.raldefen.common.core.utils;

/**
 * An object that can make a deep copy of itself.
 */
public interface DeepCloneable<T> {

	T deepClone();
}

/*
 * An empty class with no fields or methods.
 */
package com.raldefen.realfire.internal.common.placeholder;

public class Placeholder {
}

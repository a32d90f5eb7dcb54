/*
 * Maps any element to display text; instance is the shared ExplorerLabelProvider.
 */
package com.raldefen.realfire.internal.ui;

/**
 * Text label of an explorer tree node.
 */
public interface LabelTextProvider {

	LabelTextProvider instance = ExplorerLabelProvider.INSTANCE;

	String getText(Object element);
}

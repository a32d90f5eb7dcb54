/*
 * Common contract: save writes an editor's widget values back into its properties.
 */
package com.raldefen.realfire.internal.testdatagenerator.editors;

import com.raldefen.realfire.internal.ui.Disposable;

public interface ValueEditor extends Disposable {
    public void save();
}

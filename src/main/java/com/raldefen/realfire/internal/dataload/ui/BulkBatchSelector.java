/*
 * Offers a combo with the keys bulk and batch shown as Bulk and Batch; a null import type starts
 * the combo on batch.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MappedCombo;

import org.eclipse.swt.widgets.Composite;

public class BulkBatchSelector extends MappedCombo {

    public BulkBatchSelector(Composite parent, String importType) {
        super(parent, Dtils.mapOf("bulk", "Bulk", "batch", "Batch"), Dtils.firstNotNull(importType, "batch"));
    }
}

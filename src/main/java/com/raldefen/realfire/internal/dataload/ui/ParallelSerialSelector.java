/*
 * Offers a combo with the keys parallel and serial shown as Parallel and Serial; a null
 * concurrency starts the combo on parallel.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MappedCombo;

import org.eclipse.swt.widgets.Composite;

public class ParallelSerialSelector extends MappedCombo {

    public ParallelSerialSelector(Composite parent, String concurrency) {
        super(parent, Dtils.mapOf("parallel", "Parallel", "serial", "Serial"), Dtils.firstNotNull(concurrency, "parallel"));
    }
}

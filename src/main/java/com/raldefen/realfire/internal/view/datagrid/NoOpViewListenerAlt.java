/*
 * Same as NoOpViewListener: every ViewCallbacks method does nothing, so a view using it reports no
 * status, errors or dirty state.
 */
package com.raldefen.realfire.internal.view.datagrid;

public class NoOpViewListenerAlt implements ViewCallbacks {

    @Override
    public void setStatusError(String msg) {

    }

    @Override
    public void setDirty(boolean b) {

    }

    @Override
    public void setStatus(String msg) {

    }

    @Override
    public void setDatagridTooltip(String htmlText) {

    }

    @Override
    public void refreshActionsState() {

    }

}

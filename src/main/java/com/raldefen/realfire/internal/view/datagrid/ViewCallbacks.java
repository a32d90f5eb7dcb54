/*
 * Receives status and error text, a dirty flag, an HTML grid tooltip and requests to refresh
 * action state.
 */
package com.raldefen.realfire.internal.view.datagrid;

public interface ViewCallbacks {

    void setStatusError(String string);

    void setDirty(boolean b);

    void setStatus(String string);

    void setDatagridTooltip(String htmlText);

    void refreshActionsState();

}

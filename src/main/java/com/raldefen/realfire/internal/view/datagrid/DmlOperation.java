/*
 * Names the three record changes: insert, update and delete.
 */
package com.raldefen.realfire.internal.view.datagrid;

public enum DmlOperation {
    insert, update, delete;
}

package com.raldefen.realfire.internal.common.widgets;

/**
 * List picker settings under an older name; everything is in DatatableConfig.
 */
public class ListPickerOptions<T> extends DatatableConfig<T> {
}

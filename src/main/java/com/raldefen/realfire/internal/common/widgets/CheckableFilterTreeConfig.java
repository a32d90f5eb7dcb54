package com.raldefen.realfire.internal.common.widgets;

/**
 * List picker settings under an older name; everything is in DatatableConfig.
 */
public class CheckableFilterTreeConfig<T> extends DatatableConfig<T> {
}

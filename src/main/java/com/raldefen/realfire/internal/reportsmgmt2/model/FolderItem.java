/*
 * Empty model class with only a no-argument constructor and no state.
 */
package com.raldefen.realfire.internal.reportsmgmt2.model;

public class FolderItem {
	public FolderItem() {
	}
}

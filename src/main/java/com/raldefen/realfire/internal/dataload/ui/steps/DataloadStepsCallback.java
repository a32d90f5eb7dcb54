/*
 * Empty interface that DataloadStepsEditor accepts as a constructor argument.
 */
package com.raldefen.realfire.internal.dataload.ui.steps;

public interface DataloadStepsCallback {
	
}

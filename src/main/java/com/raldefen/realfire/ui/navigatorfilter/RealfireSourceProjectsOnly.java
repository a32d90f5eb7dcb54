/*
 * A viewer filter that lets every element through; constructing it prints a line of hash marks to
 * standard output.
 */
package com.raldefen.realfire.ui.navigatorfilter;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class RealfireSourceProjectsOnly extends ViewerFilter {
	
	public RealfireSourceProjectsOnly() {
		System.out.println("##################### ");
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return true;
	}

}

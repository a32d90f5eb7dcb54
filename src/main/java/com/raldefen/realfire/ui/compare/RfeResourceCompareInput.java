/*
 * Compares two or three workspace files in a compare editor. setSelection takes the files from a
 * structured selection: with three, the first becomes the ancestor. initializeCompareConfiguration
 * then labels the sides with their full paths. prepareInput refreshes the files and runs a
 * Differencer over ResourceNodes, two-way or three-way. Both isEnabled and setSelection rely on
 * toFiles, so the same selection rules hold for enabling and for running.
 */
package com.raldefen.realfire.ui.compare;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Compares two workspace files (metadata files of one or two connections) side by side; with three
 * files the first is taken as the common ancestor. Both sides are shown read-only.
 */
public class RfeResourceCompareInput extends CompareEditorInput {

	/**
	 * Null for a two-way compare; prepareInput checks it to pick three-way.
	 */
	private IResource ancestor;
	private IResource left;
	private IResource right;

	public RfeResourceCompareInput(CompareConfiguration configuration) {
		super(configuration);
	}

	/**
	 * True when the selection holds two or three files.
	 */
	public boolean isEnabled(ISelection selection) {
		List<IResource> resources = toFiles(selection);
		// An empty selection gives an empty list, so it is disabled like any other count outside 2
		// or 3.
		return resources != null && (resources.size() == 2 || resources.size() == 3);
	}

	/**
	 * Takes the files of the selection as the sides to compare. Returns false when the selection
	 * does not hold two or three files.
	 */
	public boolean setSelection(ISelection selection, IWorkbenchWindow window, boolean showSelectAncestorDialog) {
		List<IResource> resources = toFiles(selection);
		if (resources == null || (resources.size() != 2 && resources.size() != 3)) {
			return false;
		}
		// For example, [a, b, c] gives ancestor a, left b and right c, while [a, b] gives left a
		// and right b.
		if (resources.size() == 3) {
			ancestor = resources.get(0);
			left = resources.get(1);
			right = resources.get(2);
		} else {
			// Clears an ancestor kept from an earlier three-file selection.
			ancestor = null;
			left = resources.get(0);
			right = resources.get(1);
		}
		return true;
	}

	/**
	 * Labels the sides with the files' workspace paths.
	 */
	public void initializeCompareConfiguration() {
		// Call this after setSelection; before that, left and right are null and no labels are
		// set.
		CompareConfiguration cc = getCompareConfiguration();
		cc.setLeftEditable(false);
		cc.setRightEditable(false);
		if (left != null) {
			cc.setLeftLabel(left.getFullPath().toString());
		}
		if (right != null) {
			cc.setRightLabel(right.getFullPath().toString());
		}
		if (ancestor != null) {
			cc.setAncestorLabel(ancestor.getFullPath().toString());
		}
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		if (left == null || right == null) {
			// Wrapped so the compare framework reports it like any other failure to build the
			// input.
			throw new InvocationTargetException(new IllegalStateException("No files selected to compare"));
		}
		setTitle("Compare (" + left.getName() + " - " + right.getName() + ")");
		try {
			// DEPTH_ZERO refreshes only the file itself, so edits made on disk since the last sync
			// are compared.
			left.refreshLocal(IResource.DEPTH_ZERO, monitor);
			right.refreshLocal(IResource.DEPTH_ZERO, monitor);
			if (ancestor != null) {
				ancestor.refreshLocal(IResource.DEPTH_ZERO, monitor);
			}
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		}
		boolean threeWay = ancestor != null;
		// The ancestor node is passed only for a three-way compare; the Differencer gets null for
		// it otherwise.
		return new Differencer().findDifferences(threeWay, monitor, null,
				threeWay ? new ResourceNode(ancestor) : null, new ResourceNode(left), new ResourceNode(right));
	}

	@Override
	public String getToolTipText() {
		if (left != null && right != null) {
			return left.getFullPath() + " - " + right.getFullPath();
		}
		return super.getToolTipText();
	}

	/**
	 * Returns null when the selection is not structured or holds anything other than an IFile, so
	 * one folder in the selection disables the whole compare.
	 */
	private static List<IResource> toFiles(ISelection selection) {
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		List<IResource> resources = new ArrayList<>();
		for (Object o : ((IStructuredSelection) selection).toList()) {
			if (!(o instanceof IFile)) {
				return null;
			}
			resources.add((IResource) o);
		}
		return resources;
	}
}

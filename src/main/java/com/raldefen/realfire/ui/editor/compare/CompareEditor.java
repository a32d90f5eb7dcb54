package com.raldefen.realfire.ui.editor.compare;

import com.raldefen.realfire.ui.RfeEditorPart;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;

/**
 * Two tree viewers side by side, each under a connection label. Save and dirty tracking do
 * nothing, so this editor never asks to be saved.
 */
public class CompareEditor extends RfeEditorPart {
    public static final String ID = "com.raldefen.ui.editor.compare.CompareEditor";

    private Label leftConnection;
    private Label lblRightConnection;
    private TreeViewer leftViewer;
    private TreeViewer rightViewer;

    public CompareEditor() {
    }

    public void createPartControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
        fillLayout.marginWidth = 5;
        composite.setLayout(fillLayout);

        // The sash lets the user drag the split between the panes. It is the only child of the
        // fill-layout composite, so it takes the whole area.
        SashForm sashForm = new SashForm(composite, SWT.SMOOTH);

        Composite leftComposite = new Composite(sashForm, SWT.NONE);
        GridLayout leftLayout = new GridLayout(1, false);
        leftLayout.horizontalSpacing = 0;
        leftLayout.marginWidth = 0;
        leftComposite.setLayout(leftLayout);

        leftConnection = new Label(leftComposite, SWT.NONE);
        // Only the left label gets explicit layout data. The right label uses GridData defaults.
        leftConnection.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
        leftConnection.setText("Left Connection");

        leftViewer = new TreeViewer(leftComposite, SWT.BORDER);
        Tree leftTree = leftViewer.getTree();
        leftTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite rightComposite = new Composite(sashForm, SWT.NONE);
        GridLayout rightLayout = new GridLayout(1, false);
        rightLayout.marginWidth = 0;
        rightLayout.horizontalSpacing = 0;
        rightComposite.setLayout(rightLayout);

        lblRightConnection = new Label(rightComposite, SWT.NONE);
        lblRightConnection.setText("Right Connection");

        rightViewer = new TreeViewer(rightComposite, SWT.BORDER);
        Tree rightTree = rightViewer.getTree();
        rightTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // There is one weight per sash child, in creation order, so adding a pane needs another
        // entry. 295 of 588 goes left and 293 right, a near-even split.
        sashForm.setWeights(new int[] {295, 293});
    }

    public void setFocus() {
    }

    public void doSave(IProgressMonitor monitor) {
    }

    public void doSaveAs() {
    }

    public void init(IEditorSite site, IEditorInput input) {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}

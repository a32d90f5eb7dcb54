/*
 * Input carries the two connections being compared, and init stores it as the editor input.
 * createPartControl lays out a sash with a column on each side, a name label above a tree. It then
 * calls showSchema twice with the connections swapped, so each side is judged against the other.
 * The content and label providers of each tree work out their "only in" suffixes lazily, when the
 * tree asks for rows and children, and they read the connections' cached object details.
 */
package com.raldefen.realfire.ui.editor.compare;

import com.raldefen.realfire.internal.common.AbstractEditorInput;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.ui.RfeEditorPart;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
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
 * Two tree viewers side by side, each under a connection label, showing the connection's objects
 * and their fields from the cached describe; what the other connection lacks is marked. Save and
 * dirty tracking do nothing, so this editor never asks to be saved.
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
        // init stores whatever input it is given without a check, so opening this editor with
        // anything but a CompareEditor.Input fails here with a ClassCastException.
        Input compare = (Input) getEditorInput();
        Composite composite = new Composite(parent, SWT.NONE);
        FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
        fillLayout.marginWidth = 5;
        composite.setLayout(fillLayout);

        SashForm sashForm = new SashForm(composite, SWT.SMOOTH);

        Composite leftComposite = new Composite(sashForm, SWT.NONE);
        GridLayout leftLayout = new GridLayout(1, false);
        leftLayout.horizontalSpacing = 0;
        leftLayout.marginWidth = 0;
        leftComposite.setLayout(leftLayout);

        leftConnection = new Label(leftComposite, SWT.NONE);
        leftConnection.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
        leftConnection.setText(compare.left.getName());

        leftViewer = new TreeViewer(leftComposite, SWT.BORDER);
        Tree leftTree = leftViewer.getTree();
        leftTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite rightComposite = new Composite(sashForm, SWT.NONE);
        GridLayout rightLayout = new GridLayout(1, false);
        rightLayout.marginWidth = 0;
        rightLayout.horizontalSpacing = 0;
        rightComposite.setLayout(rightLayout);

        lblRightConnection = new Label(rightComposite, SWT.NONE);
        lblRightConnection.setText(compare.right.getName());

        rightViewer = new TreeViewer(rightComposite, SWT.BORDER);
        Tree rightTree = rightViewer.getTree();
        rightTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // The weights 295 and 293 give the two sides nearly equal shares of the sash width.
        sashForm.setWeights(new int[] {295, 293});
        // Swapping the argument order on the next line makes the left tree mark what the right
        // connection lacks, and the right tree mark what the left connection lacks.
        showSchema(leftViewer, compare.left, compare.right);
        showSchema(rightViewer, compare.right, compare.left);
    }

    /** The objects of the connection, each with its fields when expanded. */
    private void showSchema(TreeViewer viewer, SalesforceConnection connection, SalesforceConnection other) {
        // The suffix names the connection this tree shows, and it is appended to items that the
        // other connection does not have.
        String onlyHere = "  (only in " + connection.getName() + ")";
        viewer.setContentProvider(new ITreeContentProvider() {
            public Object[] getElements(Object input) {
                // This ignores the viewer input and reads the captured connection, so the
                // top-level rows are that connection's object summaries.
                return connection.getSobjectsList(false).getSobjects().toArray();
            }

            public Object[] getChildren(Object parent) {
                String name = ((SobjectSummary) parent).getName();
                // The other side's details are fetched only when the other connection lists the
                // object. Otherwise otherDetails stays null and every field of the object is
                // marked.
                SobjectDetails otherDetails = other.findSobjectSummary(name) == null ? null : other.getCachedObjectDetails(name);
                // Children are plain strings, not field objects. For example, if left Account has
                // Foo__c and right Account does not, the left row reads "Foo__c  (only in <left
                // name>)". Because they are strings, hasChildren returns false for them and the
                // tree stops at two levels.
                return connection.getCachedObjectDetails(name).getFields().stream().map(f -> f.getName()
                        + (otherDetails == null || otherDetails.getField(f.getName()) == null ? onlyHere : "")).toArray();
            }

            public Object getParent(Object element) {
                // Parents are not tracked, so the viewer cannot walk up from a field string to its
                // object.
                return null;
            }

            public boolean hasChildren(Object element) {
                return element instanceof SobjectSummary;
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                // Field rows already carry their text and suffix from getChildren, so they are
                // returned unchanged.
                if (!(element instanceof SobjectSummary))
                    return (String) element;
                String name = ((SobjectSummary) element).getName();
                return name + (other.findSobjectSummary(name) == null ? onlyHere : "");
            }
        });
        // The input only triggers a refresh, because getElements reads the captured connection
        // instead.
        viewer.setInput(connection);
    }

    public void setFocus() {
    }

    public void doSave(IProgressMonitor monitor) {
    }

    public void doSaveAs() {
    }

    /**
     * Only the site and the input are recorded here, and the cast to Input is left to
     * createPartControl.
     */
    public void init(IEditorSite site, IEditorInput input) {
        setSite(site);
        setInput(input);
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /** The two connections compared: left and right. */
    public static class Input extends AbstractEditorInput {
        private final SalesforceConnection left;
        private final SalesforceConnection right;

        /**
         * Both connections are kept as given and read by createPartControl and getName.
         */
        public Input(SalesforceConnection left, SalesforceConnection right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public String getName() {
            // The title joins both connection names, for example "Dev - Prod".
            return left.getName() + " - " + right.getName();
        }
    }
}

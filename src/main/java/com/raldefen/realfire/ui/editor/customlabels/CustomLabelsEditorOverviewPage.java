/*
 * A read-only table page that shows the custom labels of the input's group, one row for each
 * CustomLabel. init stores the input, and createPartControl then builds the columns and loads the
 * group's components, so init must run first. getSelectedObject and setSelection let the owning
 * multi-page editor carry a selection across pages. The page never reports itself dirty, and its
 * save methods do nothing.
 */
package com.raldefen.realfire.ui.editor.customlabels;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.model.CustomLabel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wb.swt.ResourceManager;

public class CustomLabelsEditorOverviewPage extends EditorPart {
    private Table table;
    /**
     * Set in init and read in createPartControl; it stays null if init has not run.
     */
    private CustomLablesEditorInput input = null;
    private TableViewer tableViewer;

    public CustomLabelsEditorOverviewPage() {
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/package_object.png"));
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        this.input = (CustomLablesEditorInput) input;
        setSite(site);
        setInput(input);
        setPartName("Overview");
        // The part name, content description and tooltip all end up as "Overview".
        setContentDescription(getPartName());
        setTitleToolTip(getPartName());
    }

    @Override
    public void createPartControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));

        tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
        // A plain ViewerComparator sorts the rows instead of keeping the input order.
        tableViewer.setComparator(new ViewerComparator());
        table = tableViewer.getTable();
        table.setHeaderVisible(true);
        // ArrayContentProvider requires the input to be an array or a collection, which the
        // group's component list must satisfy.
        tableViewer.setContentProvider(new ArrayContentProvider());

        UiUtils.addTableColumn(tableViewer, "Full Name", 100, 1, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((CustomLabel) element).getFullName();
            }

            @Override
            public Image getImage(Object element) {
                // Every row shows the same custom label icon in the first column.
                return UIResources.getImage("showcat_co.png");
            }
        });

        UiUtils.addTableColumn(tableViewer, "Value", 100, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((CustomLabel) element).getValue();
            }
        });

        UiUtils.addTableColumn(tableViewer, "Categories", 100, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((CustomLabel) element).getCategories();
            }
        });

        UiUtils.addTableColumn(tableViewer, "Language Name", 100, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // The language code is turned into a display name through UiUtils, and the raw
                // code appears in the next column.
                return UiUtils.getLanguageName(((CustomLabel) element).getLanguage());
            }
        });

        UiUtils.addTableColumn(tableViewer, "Language Code", 100, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((CustomLabel) element).getLanguage();
            }
        });

        UiUtils.addTableColumn(tableViewer, "Protected?", 100, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // A protected label shows "Yes", and an unprotected one leaves the cell blank
                // rather than showing "No".
                return ((CustomLabel) element).getProtected() ? "Yes" : "";
            }
        });

        UiUtils.addTableColumn(tableViewer, "Short Desc", 100, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((CustomLabel) element).getShortDescription();
            }
        });

        // The rows come from the components of the input's group, cast to CustomLabel by each
        // column provider.
        tableViewer.setInput(this.input.getGroup().getComponents());
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    public CustomLabel getSelectedObject() {
        // The selected element is cast to CustomLabel, so the table must hold only CustomLabel
        // rows.
        return (CustomLabel) UiUtils.getSelectedElement((ISelectionProvider) tableViewer);
    }

    public void setSelection(CustomLabel selectedObject) {
        // A null selection is ignored, so this page keeps its own selection when the other page
        // had none.
        if (selectedObject != null) {
            // Passing true scrolls the table so that the selected label is visible.
            this.tableViewer.setSelection(new StructuredSelection(selectedObject), true);
        }
    }
}

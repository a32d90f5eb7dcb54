/*
 * A multi-page editor over one group of custom labels, with a "Labels" overview page and a
 * "Translations" page. Both pages receive the same input. When the user switches pages,
 * pageActivated copies the selection from the page just left to the page now shown. doSave and
 * doSaveAs are empty, and save-as is refused.
 */
package com.raldefen.realfire.ui.editor.customlabels;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.model.ComponentGroup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.wb.swt.ResourceManager;

public class CustomLabelsEditor extends MultiPageEditorPart {
    /**
     * These indexes must match the order of the addPage calls in createPages.
     */
    private static final int OVERVIEW_PAGE_INDEX = 0;
    private static final int TRANSLATIONS_PAGE_INDEX = 1;

    public static final String ID = "com.raldefen.ui.editor.customlabels.CustomLabelsEditor";
    private CustomLablesEditorInput input;
    private CustomLabelsEditorOverviewPage overviewPage;
    private CustomLabelsEditorTranslationsPage translationsPage;

    public CustomLabelsEditor() {
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/showcat_co.png"));
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        // The cast requires a CustomLablesEditorInput, and both pages read the same object later.
        this.input = (CustomLablesEditorInput) input;
        setSite(site);
        setInput(input);
        // The tooltip repeats the part name, which setInput derives from the input.
        setTitleToolTip(getPartName());
    }

    @Override
    protected void createPages() {
        try {
            // The fields are assigned inside the addPage calls, so both pages exist before the
            // page-changed listener can use them.
            addPage(overviewPage = new CustomLabelsEditorOverviewPage(), this.input);
            addPage(translationsPage = new CustomLabelsEditorTranslationsPage(), this.input);

            setPageImage(OVERVIEW_PAGE_INDEX, UIResources.getImage("showcat_co.png"));
            setPageText(OVERVIEW_PAGE_INDEX, "Labels");
            setPageImage(TRANSLATIONS_PAGE_INDEX, UIResources.getImage("custom_labels_translation.png"));
            setPageText(TRANSLATIONS_PAGE_INDEX, "Translations");

            addPageChangedListener(new IPageChangedListener() {
                @Override
                public void pageChanged(PageChangedEvent event) {
                    pageActivated();
                }
            });
        } catch (PartInitException e) {
            throw new SystemException(e);
        }
    }

    protected void pageActivated() {
        // Moving to the overview takes the selection from translations, and moving elsewhere takes
        // it from the overview. A page with no selection passes null, which setSelection on the
        // overview page ignores.
        if (getActivePage() == OVERVIEW_PAGE_INDEX) {
            overviewPage.setSelection(translationsPage.getSelectedObject());
        } else {
            translationsPage.setSelection(overviewPage.getSelectedObject());
        }
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    /**
     * Callers get the label group straight from the editor input.
     */
    public ComponentGroup getGroup() {
        return this.input.getGroup();
    }
}

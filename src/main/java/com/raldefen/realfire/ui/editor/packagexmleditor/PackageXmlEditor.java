/*
 * Edits a package XML file in a multi-page editor: a custom form widget is added as the first
 * page, and the XML pages added by the base class follow it. Text moves between the form and the
 * shared document only when the user crosses between the form page and an XML page. Entering the
 * form reparses the document, and leaving it writes the form's XML back. The dirty state combines
 * the widget's flag with the base editor's. init must run before createPages, because the widget
 * is built from the file that init resolves.
 */
package com.raldefen.realfire.ui.editor.packagexmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.debuglogs.ContentEditorPart;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.handler.FileTypesService;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

@SuppressWarnings("restriction")
public class PackageXmlEditor extends XMLMultiPageEditorPart {
	public static final String ID = "com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor";

	/**
	 * These indices rely on creation order: addWidgetPage runs before super.createPages, so the
	 * form page gets index 0.
	 */
	private static final int PAGE_EDITOR = 0;
	private static final int PAGE_DESIGNER = 1;
	private static final int PAGE_SOURCE = 2;

	private com.raldefen.realfire.internal.packagexml.PackageXmlEditor widget;
	private File file;

	/**
	 * The last page that was switched to successfully; pageChange falls back to it when a switch
	 * fails.
	 */
	private int currentPage = PAGE_EDITOR;
	/**
	 * Stays false while pages are being created, so page changes fired during creation skip
	 * syncing.
	 */
	private boolean initDone;

	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// The file is resolved first because the widget page, built later in createPages, is
		// constructed with it.
		file = (editorInput instanceof FileEditorInput) ? 
				UiUtils.toFile((FileEditorInput) editorInput) :
					UiUtils.toFile((FileStoreEditorInput) editorInput);
		RecentFiles.instance.addFile(file);
		FileTypesService.instance.setPackageXml(file);
		 
		super.init(site, editorInput);
		
		updatePartName();

 		setTitleImage(UIResources.getImage("metadata_file.png"));
	}

	@Override
	protected void createPages() {
		addWidgetPage();

		super.createPages();

		IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
		if (contributor instanceof MultiPageEditorActionBarContributor) {
			((MultiPageEditorActionBarContributor) contributor).setActiveEditor(this);
		}

		// Records the page the base class selected, as the starting point for later transitions.
		currentPage = getActivePage();

		initDone = true;
		// For a file not yet on disk, the widget's XML is pushed into the document so the XML
		// pages show it.
		if (! file.exists())
			syncEditorToDocument();
	}

    @Override
    protected void pageChange(int newPageIndex) {
    	if (!initDone)
    		return;
    	
        super.pageChange(newPageIndex);
        
        // Moving between the two XML pages needs no sync, because both show the same document.
        if (isXmlPage(currentPage) && isXmlPage(newPageIndex)) {
        	currentPage = newPageIndex;
        } else {
        	try {
        		// Going from an XML page to the form reparses the document text; going from the
        		// form to an XML page serializes the form into the document.
        		if (isEditorPage(newPageIndex)) {
        			String text = getDocument().get();
        			widget.loadPackageXml(text);
        		} else {
            		syncEditorToDocument();        			
        		}

        		currentPage = newPageIndex;
        	} catch (Exception e) {
        		// If loading or syncing throws, the error is reported and the previously shown
        		// page is reselected.
        		UiUtils.handleError(e);
        		setActivePage(currentPage);
        	}
        }
          }
	
	private void syncEditorToDocument() {
		String xml = widget.getPackageXml(); 
		// The document is set only when its text differs, so an unchanged form fires no document
		// change.
		if (! getDocument().get().equals(xml))
			getDocument().set(xml);
	}
	
	private IDocument getDocument() {
		// The XML pages share this document, which is looked up through the base editor's adapter.
		return (IDocument)this.getAdapter(IDocument.class);
	}
	
	private boolean isEditorPage(int pageNo) {
		return pageNo == PAGE_EDITOR;
	}
	
	private boolean isXmlPage(int pageNo) {
		return (pageNo == PAGE_DESIGNER || pageNo == PAGE_SOURCE);
	}
	
	private void addWidgetPage() {
		createPage("Editor", "application_view_detail.png",
				parent -> {
					widget = new com.raldefen.realfire.internal.packagexml.PackageXmlEditor(parent, file);
					// The flag passed by the widget is ignored; only a dirty-state notification is
					// fired, and isDirty queries the widget directly.
					widget.setChangeListener(dirty -> updateDirty());
					return widget;
				});
	}

	private void createPage(String name, String icon, Function<Composite, Composite> controlCreator) {
		try {
			AtomicReference<Composite> ref = new AtomicReference<Composite>();
			// The given function builds the page's control when the part creates its content.
			// Errors while adding the page are reported rather than thrown.
			IEditorPart part = new ContentEditorPart(parent -> ref.set(controlCreator.apply(parent)));
			int idx = addPage(part, getEditorInput());
			setPageText(idx, name);
			setPageImage(idx, UIResources.getImage(icon));
		} catch(Exception e) {
			UiUtils.handleError(e);
		}
	}

	@Override
	public void setFocus() {
		widget.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// On the form page the document may lag behind the form, so the form's XML is written into
		// it before the base class saves.
		if (isEditorPage(currentPage))
			syncEditorToDocument();
		
		super.doSave(monitor);
		
		// After the save, only the base editor's state can still mark the part dirty.
		widget.clearDirty();
	}

    /**
     * A blank choice cancels and choosing the current file is refused. Otherwise the widget is
     * pointed at the new file, doSave runs with a null monitor, and the title and recent list are
     * updated.
     */
    public void doSaveAs1() {
    	String fileName = UiUtils.chooseSaveFile(file.getName(), Dtils.listOf("xml"));
    	if (Dtils.isBlank(fileName))
    		return;
    	
    	if (new File(fileName).equals(file)) {
    		UiUtils.showMessage("New file is same as current file!");
    		return;
    	}
    	
    	file = new File(fileName);
    	widget.setPackageFile(file);

    	doSave(null);
    	
    	updatePartName();
    	
    	RecentFiles.instance.add(fileName);
    }
    
	private void updatePartName() {
		setPartName(file.getName());
		setTitleToolTip(file.getAbsolutePath());
	}

    @Override
    public boolean isSaveOnCloseNeeded() {
            return true;
    }

    @Override
    public boolean isSaveAsAllowed() {
            return true;
    }

	@Override
	public boolean isDirty() {
		// Unsaved edits in either the form or the document make the part dirty.
		return widget.isDirty() || super.isDirty();
	}
	
	private void updateDirty() {
		// The notification is routed through UiUtils.runOnUiThread, so it reaches the workbench on
		// the UI thread whatever thread the widget calls from.
		UiUtils.runOnUiThread(() -> firePropertyChange(PROP_DIRTY));
	}
}

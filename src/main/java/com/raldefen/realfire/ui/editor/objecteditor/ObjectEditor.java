/*
 * Multi-page editor for one Salesforce object on one connection, with a tab for each aspect and a
 * summary widget beside the pages. init reads the object and connection from the ObjectEditorInput
 * and records the object as recently opened. createPageContainer then builds the wrapper panel,
 * and createPages adds the tabs, registering each in two maps so tabs can be found by label and
 * pages by index. Some tabs are added only when LicenseGuard allows them. Pages that implement
 * Executable run each time they are shown, and dispose releases every page control and the
 * summary.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.columns.ListViewSection;
import com.raldefen.realfire.internal.editor.columns.ObjectEditorComposite;
import com.raldefen.realfire.internal.editor.columns.PageLayoutsWidget;
import com.raldefen.realfire.internal.editor.columns.RecordCountWidget;
import com.raldefen.realfire.internal.editor.columns.RecordTypesPanel;
import com.raldefen.realfire.internal.editor.columns.SobjectDetailsComposite;
import com.raldefen.realfire.internal.editor.columns.SobjectFieldsView;
import com.raldefen.realfire.internal.editor.columns.SobjectPreviewPanel;
import com.raldefen.realfire.internal.editor.columns.TriggersTab;
import com.raldefen.realfire.internal.editor.columns.ValidationRulesTab;
import com.raldefen.realfire.internal.editor.details.SobjectDetailsPanel;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.reports.objectlimits.ObjectLimitsWidget;
import com.raldefen.realfire.internal.globalsearch.GlobalSearchWidget;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsManager;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.MultiPageEditorPart;

public class ObjectEditor extends MultiPageEditorPart {
	public static final String ID = "com.raldefen.ui.editor.objecteditor.ObjectEditor";
	private ObjectEditorInput input;
	private SobjectDetails object;
	private SalesforceConnection conn;
	/**
	 * Page index to its label and control; used to run Executable pages on activation and to
	 * dispose every page.
	 */
	private Map<Integer, Pair<String, Control>> pageToWidgetMap = new HashMap<>();
	/**
	 * Tab label to page index, letting setTab pick pages by name; labels of tabs that were not
	 * added are absent.
	 */
	private Map<String, Integer> labelToPageMap = new HashMap<>();
	private String sobjName;
	private SobjectDetailsComposite summaryWidget;
	private Composite parent;
	private SobjectFieldsView fieldsWidget;
	private ObjectEditorComposite parentChildWidget;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws org.eclipse.ui.PartInitException {
		this.input = (ObjectEditorInput)input;
		object = this.input.getObject();
		sobjName = object.getName();
		conn = object.getConnection();
		// Recorded on every open, keyed by the connection's config id and the object name.
		RecentObjectsManager.instance.addEntry(this.input.getConnection().getConfigId(), this.input.getObject().getName());
		
		setSite(site);
		setInput(input);
		setPartName(sobjName + " - " + conn.getName());
		setTitleImage(ImageProvider.imageForSobject(conn.getCachedObjectDetails(sobjName)));
		setTitleToolTip(object.getUILabel() + " - " + conn.getName());
		setTitleImage(ImageProvider.imageForSobject(object));
		ExplorerView.getDefault().selectObject(object);
		super.init(site, input);		
	}
	
	protected Composite createPageContainer(Composite parent) {
		ConnectionPanel comp = new ConnectionPanel(parent, conn);
		comp.setLayout(new GridLayout(1, false));
		
		// pageParent is created before the summary widget, so the tab pages come first in the
		// panel and the summary follows them.
		DisposableComposite pageParent = new DisposableComposite(comp);
		
		summaryWidget = new SobjectDetailsComposite(comp, conn, object);
		// Kept so createPages can zero the panel's margins; the base class calls
		// createPageContainer before createPages, so it is set by then.
		this.parent = comp;
		return pageParent;
	}

	protected void createPages() {
		CTabFolder container = (CTabFolder) getContainer();
		container.setBorderVisible(true);
		container.setTabPosition(SWT.TOP);
		container.setUnselectedCloseVisible(false);
		container.setSelectionBackground(Display.getCurrent().getSystemColor(35));

		// Tabs get consecutive indexes in this order, e.g. Overview 0, Fields 1, Parent/Child 2,
		// Record Count 3, View Data 4, then Search Data 5 only when the first license check
		// passes.
		addPageInternal("Overview", "overview_obj.gif", new SobjectDetailsPanel(container, conn, sobjName));
		addPageInternal("Fields", "field_standard.png", (fieldsWidget = new SobjectFieldsView(container, conn, sobjName)));
        addPageInternal("Parent/Child", "hierarchy_co.png", (parentChildWidget = new ObjectEditorComposite(container, conn, sobjName)));
        addPageInternal("Record Count", "record_count.png", new RecordCountWidget(container, conn, sobjName));
		addPageInternal("View Data", "application_view_detail.png", new SobjectPreviewPanel(container, conn, sobjName));
			
		if(LicenseGuard.instance.isPackageXmlAllowed()) {
			addPageInternal("Search Data", "search4.png", new GlobalSearchWidget(container, conn, false, false, Dtils.listOf(conn.getSobjectSummary(sobjName))));
			addPageInternal("List Views", "stckframe_obj.gif", new ListViewSection(container, conn, sobjName));
			addPageInternal("Object Limits", "class_default_obj.gif", new ObjectLimitsWidget(container, conn, sobjName, false));
		}

		if(LicenseGuard.instance.isProfessionalOrAbove()) {
			addPageInternal("Record Types", "record_type.png", new RecordTypesPanel(container, conn, sobjName));
			addPageInternal("Triggers", "inher_co.gif", new TriggersTab(container, conn, sobjName));
			addPageInternal("Validation Rules", "custom_labels_validate.png", new ValidationRulesTab(container, conn, sobjName));
			addPageInternal("Page Layouts", "source.gif", new PageLayoutsWidget(container, conn, sobjName));
		}
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);
		
		// A null tab on the input falls back to Fields; no sub-value is passed at creation, so no
		// field is focused here.
		setTab(Dtils.firstNotNull(input.getTab(), ObjectEditorTab.fields), null);
	}
	
	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		Pair<String, Control> p = pageToWidgetMap.get(newPageIndex);
		// Runs on every activation of the page, not only the first, so an Executable page's work
		// is repeated each time it is selected.
		if(p != null && p.getRight() instanceof Executable) {
			Executable e = (Executable)p.getRight();
			e.execute();
		}
	}

	private int addPageInternal(String label, String image, Control ctrl) {
		// addPage returns the new page index, which keys both maps; a repeated label would replace
		// the earlier entry in labelToPageMap.
		int ret = addPage(ctrl);
		setPageImage(ret, UIResources.getImage(image));
		setPageText(ret, label);
		
		labelToPageMap.put(label, ret);
		pageToWidgetMap.put(ret, new Pair<>(label, ctrl));
		return ret;
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	public void setTab(ObjectEditorTab tab, Object subValue) {
		if(tab == null)
			return;
		
		// Only four kinds of tab are mapped; any other tab leaves the current page unchanged.
		if(tab.isViewData()) {
			setActivePage("View Data");
		} else if(tab.isFields()) {
			setActivePage("Fields");
			if(subValue instanceof SobjectField) {
				// The page is activated before the field is focused; subValue is ignored unless it
				// is a SobjectField.
				fieldsWidget.focusField((SobjectField) subValue);
			}
			
		} else if(tab.isSearchData()) {
			setActivePage("Search Data");
		} else if(tab == ObjectEditorTab.parent_fields || tab == ObjectEditorTab.child_fields) {
			setActivePage("Parent/Child");
			// parentChildWidget receives the tab itself, which tells it whether to show parent or
			// child fields.
			parentChildWidget.showTab(tab);
		}

	}

	private void setActivePage(String label) {
		Integer page = this.labelToPageMap.get(label);
		// A label with no page, such as Search Data when its license check failed, is ignored.
		if(page != null)
			setActivePage(page);
	}

	@Override
	public void dispose() {
		// Page controls are disposed here, before super.dispose tears down the container.
		UiUtils.disposeControl(summaryWidget);
		for (Pair<String, Control> p : pageToWidgetMap.values()) {
			p.getRight().dispose();
		}
		super.dispose();
	}

}

/*
 * Multi-page editor for one or more debug log files. init turns any input into a
 * DebugLogEditorInput and records its files as debug logs and recent files. createPages shows a
 * "Parsing..." placeholder, parses in the background with progress, then on the UI thread replaces
 * the placeholder with the summary, errors, user debug, limits, list, call stack, executed units
 * and raw pages. In the free edition it shows a single message panel instead. Widget pages keep
 * their widget in widgetsMap by page index, so pageChange can call execute on those that are
 * Executable.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.debuglogs.ContentEditorPart;
import com.raldefen.realfire.internal.debuglogs.DebugLogEntriesView;
import com.raldefen.realfire.internal.debuglogs.DebugLogErrorWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogLimitsWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogListWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogParser;
import com.raldefen.realfire.internal.debuglogs.DebugLogSummaryWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogTreeWidget;
import com.raldefen.realfire.internal.debuglogs.DebugLogViewerWidget;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.StringEditorInput;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.handler.FileTypesService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;

public class DebugLogEditor extends MultiPageEditorPart {
	
	public static final String ID = "com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorMultiPage"; //$NON-NLS-1$
	/**
	 * Static, so one parser is shared by every editor instance.
	 */
	private static DebugLogParser parser = new DebugLogParser();
	
	private DebugLogEditorInput input;
	private DebugLogContent content;
	
	private DebugLogListWidget listWidget;
	private DebugLogEntriesView treeWidget;
	private DebugLogTreeWidget callStackWidget;
	
	/**
	 * The reference is filled when the page part runs its creator. Only pages added through
	 * createPage get an entry; the text editor pages get none.
	 */
	private Map<Integer, AtomicReference<Composite>> widgetsMap = new HashMap<>();
	private MarginDisposableComposite container;
	
	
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
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		
		if(input instanceof DebugLogEditorInput) {
			this.input = (DebugLogEditorInput) input;
		}
		else {
			// Any other input is cast to FileStoreEditorInput, for example a log opened from the
			// file system, and wrapped with default options.
			this.input = new DebugLogEditorInput(UiUtils.toFile3((FileStoreEditorInput) input), new OpenDebugLogsOptions());
		}
		
		for(File file:this.input.getFiles()) {
			FileTypesService.instance.setDebugLog(file);
			RecentFiles.instance.addFile(file);
		}
		
		// super.init gets the original workbench input, so getEditorInput returns that input,
		// while this.input holds the converted one used for naming and parsing.
		super.init(site, input);
		setPartName(this.input.getName());
		setTitleImage(UIResources.getImage("debug_persp.png"));
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	protected void createPages() {
		((CTabFolder) getContainer()).setTabPosition(SWT.TOP);
		((CTabFolder) getContainer()).setBorderVisible(true);
		
		if(LicenseService.instance.isFreeEdition()) {
			createPage("Overview", null, (p)->{return new TitledPanel(p,
					"Debug Log viewer is not supported in Free edition");
			});
			return;
		}
		
		// runWithProgress below uses the container field, so the creator must have run by the time
		// addPage returns.
		createPage("Parsing...", "local_history_mode.gif", (c) -> {
			container = new MarginDisposableComposite(c);
			return container;  
		});
		
		// The placeholder is removed before the real pages are added, so Overview takes index 0
		// again, replaces the placeholder's widgetsMap entry, and setActivePage(0) selects it.
		UiUtils.runWithProgress(container, "Parsing Debug Logs...", (m)-> {
			content = parser.parseInput(input, m);
			UiUtils.runOnUiThread(()->{
				this.removePage(0);
				createDebugLogPages();
			});
		});	
	}
	
	
	private void createDebugLogPages() {
		
		// A pale background on the whole tab folder marks a log whose content reached its maximum
		// size.
		if(content.isMaxLogReached()) {
			((CTabFolder) getContainer()).setBackground(UIResources.getColor("#fffde1"));
		}
		
		createPage("Overview", "local_history_mode.gif", (c) -> {
			return new DebugLogSummaryWidget(c, content);
		});
		
		// Errors and User Debug are text editor pages with empty string inputs and no widgetsMap
		// entry, so pageChange never calls execute on them.
		createEditorPage("Errors", "errors.gif", new DebugLogErrorWidget(content), new StringEditorInput(""));
		createEditorPage("User Debug", "cu_obj.gif", new DebugLogUserDebugWidget(content), new StringEditorInput(""));
		
		createPage("Limits", "choice_sc_obj.gif", (c) -> {
			return new DebugLogLimitsWidget(c, content);
		});
		
		createPage("List", "application_view_detail.png", (c) -> {
			listWidget = new DebugLogListWidget(c, content);
			return listWidget;
		});
		
		createPage("Call Stack", "ch_callees.gif", (c) -> {
			callStackWidget = new DebugLogTreeWidget(c, content);
			return callStackWidget;
		});
		
		createPage("Executed Units", "thread_obj.gif", (c) -> {
			return new DebugLogViewerWidget(c, content);
		});
		
		// The raw page opens the complete unparsed log text in a generic text editor.
		createEditorPage("Raw", "task_obj.gif", new ExtensionBasedTextEditor(), new StringEditorInput(content.getRawLog()));
		setActivePage(0);
	}
	
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		AtomicReference<Composite> widget = widgetsMap.get(newPageIndex);
		// execute runs on every switch to such a page, not only the first time. The instanceof
		// test also rejects a reference that is still empty.
		if(widget != null && widget.get() != null && widget.get() instanceof Executable) {
			((Executable)widget.get()).execute();
		}
	}

	private void createPage(String title, String icon, Function<Composite, Composite> pageCreator) {
		try {
			AtomicReference<Composite> widget = new AtomicReference<>();
			// Each page part gets the editor's own input, and the widget its creator returns is
			// stored in the reference.
			int index = addPage(new ContentEditorPart((c)->widget.set(pageCreator.apply(c))), getEditorInput());		
			setPageText(index, title);
			setPageImage(index, UIResources.getImage(icon));
			widgetsMap.put(index, widget);
		} catch (Exception e) {
			// On failure the error is reported and the page is not registered in widgetsMap.
			UiUtils.handleError(e);
		}
	}
	
	private void createEditorPage(String title, String icon, ExtensionBasedTextEditor editorObject, IEditorInput editorInput) {
		try {
			
			int index = addPage(editorObject, editorInput);		
			setPageText(index, title);
			setPageImage(index, UIResources.getImage(icon));
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
	}	
}

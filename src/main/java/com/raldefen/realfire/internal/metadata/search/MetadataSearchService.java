/*
 * A process-wide singleton that turns a MetadataSearchRequest into an Eclipse file text search and
 * keeps the search history as JSON in the workspace. Each run first adds the request to the
 * history and saves it. It then finds or creates a working set over the metadata folders of the
 * requested connections' projects and combines it with the file-name patterns in a
 * FileTextSearchScope for the preferred text query provider. The form reads a request handed over
 * through setPendingRequest once, via takePendingRequest. Working sets are named with a fixed
 * prefix and are also tracked in a list, so cleanupWorkingSets can remove them.
 */
package com.raldefen.realfire.internal.metadata.search;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchHistoryContent;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.search.internal.ui.SearchMessages;
import org.eclipse.search.internal.ui.text.FileSearchPage;
import org.eclipse.search.internal.ui.text.FileSearchResult;
import org.eclipse.search.internal.ui.text.ReplaceAction;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.search.ui.text.TextSearchQueryProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class MetadataSearchService {
	private static final Logger LOGGER = LoggerFactory.getLogger(MetadataSearchService.class.getName());
	/**
	 * Created when the class is first used, so the history file is read at that moment rather than
	 * at the first search.
	 */
	public static MetadataSearchService instance = new MetadataSearchService();

	private MetadataSearchRequest pendingRequest;
	private MetadataSearchHistoryContent history;
	/**
	 * Every working set created by getOrCreateWorkingSet, kept so cleanupWorkingSets can remove
	 * each one.
	 */
	private List<IWorkingSet> workingSets = new ArrayList<>();

	private MetadataSearchService() {
		this.history = WorkspaceManager.instance.readJsonOrNew(WorkspaceManager.instance.getMetadataSearchHistoryFile(),
				MetadataSearchHistoryContent.class);
	}

	public void setPendingRequest(MetadataSearchRequest request) {
		this.pendingRequest = request;
	}

	/**
	 * Returns the stored request and forgets it, so a second call returns null until
	 * setPendingRequest is called again.
	 */
	public MetadataSearchRequest takePendingRequest() {
		MetadataSearchRequest request = this.pendingRequest;
		this.pendingRequest = null;
		return request;
	}

	public void runSearchInBackground(MetadataSearchRequest request, IProgressMonitor monitor) {

		// The history is saved on the calling thread before the query exists. The working set
		// lookup and query launch are then posted through UiUtils.runOnUiThread, because they
		// reach the workbench's working set manager.
		addToHistory(request);

		UiUtils.runOnUiThread(() -> {
			ISearchQuery query = createSearchQuery(request, monitor);
			NewSearchUI.runQueryInBackground(query);
		});
	}

	private ISearchQuery createSearchQuery(MetadataSearchRequest request, IProgressMonitor monitor) {
		IWorkingSet workingSet = getOrCreateWorkingSet(request, monitor);

		// An empty pattern list gets "*" added in place, so the scope matches every file.
		if (Dtils.isBlank(request.getFileNames())) {
			request.getFileNames().add("*");
		}

		String[] patternArr = request.getFileNames()
				.toArray(new String[request.getFileNames().size()]);
		// The final false excludes derived resources from the scope.
		FileTextSearchScope scope = FileTextSearchScope.newSearchScope(new IWorkingSet[] { workingSet }, patternArr,
				false);

		// Whole word is passed only without regex, so a request with both options searches as a
		// plain regular expression. Binary files are never included.
		MetadataTextSearchInput searchInput = new MetadataTextSearchInput(request.getSearchText(),
				request.isCaseSensitive(), request.isRegularExpression(), request.isWholeWord() && !request.isRegularExpression(), false, scope);
		try {
			ISearchQuery query = TextSearchQueryProvider.getPreferred().createQuery(searchInput);
			return query;
		} catch (CoreException ex) {
			// Wrapped unchecked, so the failure can escape the lambda in runSearchInBackground.
			throw new RuntimeException(ex);
		}

	}

	private void addToHistory(MetadataSearchRequest request) {
		history.add(request);
		saveHistory();
	}

	private void saveHistory() {
		WorkspaceManager.instance.writeJson(WorkspaceManager.instance.getMetadataSearchHistoryFile(), history);
	}

	public List<MetadataSearchRequest> getHistoryEntries() {
		return history.getEntries();
	}

	/**
	 * A working set with the same name is returned as is, without reconnecting or refreshing any
	 * project. Otherwise it uses the requested connections, or every connected one when none are
	 * given. Each connection is connected, and its project is refreshed before folders are
	 * collected. For example, connections [A, B] with folders [classes, triggers] give four
	 * folders: metadata/classes and metadata/triggers in each of the two projects.
	 */
	private IWorkingSet getOrCreateWorkingSet(MetadataSearchRequest request, IProgressMonitor monitor) {
		String name = workingSetName(request);

		IWorkingSetManager workingSetManager = getWorkingSetManager2();
		IWorkingSet workingSet = workingSetManager.getWorkingSet(name);
		if (workingSet != null)
			return workingSet;

		
		List<String> connNames = new ArrayList<>();
		if (request.getConnections().isEmpty()) {
			connNames.addAll(ConnectionService.instance.getConnectedConnections().stream().map(c -> c.getName())
					.collect(Collectors.toList()));
		} else {
			connNames.addAll(request.getConnections());
		}

		List<IFolder> metadataFolders = new ArrayList<>();
		for (var connName : connNames) {
			// Connect the connection
			ConnectionService.instance.getConnectionByName(connName).ensureConnected();
			
			// Refresh the connection's project
			ProjectService.instance.refreshProject(connName, monitor);

			IFolder metadataFolder = ProjectService.instance.getProject(connName).getFolder("metadata");

			if (request.getFolders().isEmpty()) {
				metadataFolders.add(metadataFolder);
			} else {
				for (var folderName : request.getFolders()) {
					metadataFolders.add(metadataFolder.getFolder(folderName));
				}
			}
		}

		workingSet = workingSetManager.createWorkingSet(name, metadataFolders.toArray(new IResource[metadataFolders.size()]));
		workingSets.add(workingSet);
		return workingSet;
	}

	private String workingSetName(MetadataSearchRequest request) {
		// Produces "Metadata - " plus the request's scope name, and cleanupWorkingSets matches on
		// that same prefix, so the two must change together.
		return new StringBuilder("Metadata").append(" - ").append(request.getScopeName()).toString();
	}

	private IWorkingSetManager getWorkingSetManager2() {
		return PlatformUI.getWorkbench().getWorkingSetManager();
	}

	/**
	 * First removes every workbench working set whose name carries the search prefix, then removes
	 * each set tracked in workingSets as well.
	 */
	public void cleanupWorkingSets() {
		LOGGER.info("Cleaning up Metadata Search Working Sets...");
		IWorkingSetManager manager = getWorkingSetManager2();
		for (IWorkingSet workingSet : manager.getAllWorkingSets()) {
			if (workingSet.getName().startsWith("Metadata - ")) {
				LOGGER.info("Removing working set " + workingSet.getName());
				manager.removeWorkingSet(workingSet);
			}
		}
		
		for(var workingSet : workingSets) {
			LOGGER.info("Removing working set " + workingSet.getName());
			manager.removeWorkingSet(workingSet);
		}
		
	}

	public void clearHistory() {
		history.clear();
		saveHistory();
	}

	@SuppressWarnings({ "unused", "deprecation" })
	public void runSearchInForeground(IRunnableContext context, MetadataSearchRequest request) {
		addToHistory(request);

		ISearchQuery query = createSearchQuery(request, new NullProgressMonitor());

		IStatus status = NewSearchUI.runQueryInForeground(context, query);
		if (status.matches(IStatus.CANCEL))
			return;

		if (!status.isOK()) {
			ErrorDialog.openError(UiUtils.getModalShell(), SearchMessages.TextSearchPage_replace_searchproblems_title,
					SearchMessages.TextSearchPage_replace_runproblem_message, status);
		}

		// Open the replace dialog on the file search results
		Display.getCurrent().asyncExec(() -> {
			ISearchResultViewPart activePart = NewSearchUI.activateSearchResultView();
			if (activePart == null)
				return;

			ISearchResultPage page = activePart.getActivePage();
			// Only a file search page carries a FileSearchResult, so the replace action is opened
			// only for that page.
			if (!(page instanceof FileSearchPage))
				return;

			FileSearchPage textpage = (FileSearchPage) page;
			Shell shell = textpage.getSite().getShell();
			FileSearchResult fresult = (FileSearchResult) textpage.getInput();
			
			ReplaceAction replaceAction = new ReplaceAction(shell, fresult, null);
			replaceAction.run();
		});
	}
}

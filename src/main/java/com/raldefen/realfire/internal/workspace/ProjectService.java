/*
 * Manages the Eclipse projects behind connections: a shared "rfcommon" project plus one project
 * per connection, created on demand from handles. All of them go through the workspace root
 * captured when the singleton is built. Open, create, delete, rename and refresh failures are
 * wrapped as BusinessException or SystemException. Some open and close work is packaged as jobs
 * built by UiUtils.createJob. Source connection projects live at an external disk location and
 * store their metadata path as a persistent property.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionPathKeys;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectService {

	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.workspace.ProjectService");

	public static ProjectService instance = new ProjectService();

	private IWorkspaceRoot workspaceRoot;

	/**
	 * The private constructor runs only for the static instance, so one resource change listener
	 * is registered.
	 */
	private ProjectService() {
		workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IWorkspace workspace = workspaceRoot.getWorkspace();
		workspace.addResourceChangeListener(e -> onResourceChanged(e));
	}

	/**
	 * Events without a delta are ignored. The visitor returns true on every path, so the walk
	 * descends into all child deltas, and a CoreException from it is only printed.
	 */
	private void onResourceChanged(IResourceChangeEvent event) {
		if (event == null || event.getDelta() == null) {
			return;
		}
		try {
			event.getDelta().accept((IResourceDelta delta) -> {
				IResource res = delta.getResource();
				switch (res.getType()) {
				case IResource.PROJECT:
					IProject project = (IProject) res;
					if (project.isOpen() && delta.getKind() == IResourceDelta.CHANGED
							&& (delta.getFlags() & IResourceDelta.OPEN) != 0) {
						return true;
					}
					break;
				default:
					break;
				}
				return true;
			});
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The shared project is created and opened. Each connection's project is created if missing
	 * but not opened, and a close job is built for it.
	 */
	public void syncProjects(IProgressMonitor monitor) {
		getOrCreateProject("rfcommon", true, monitor);
		ConnectionService.instance.getConnections().forEach(connection -> {
			getOrCreateProject(connection.getName(), false, monitor);
			closeProject(connection.getName());
		});
		IProject[] projects = workspaceRoot.getProjects();
		for (IProject project : Arrays.asList(projects)) {
			if (project.getName().equalsIgnoreCase("rfcommon")) {
				continue;
			}
			ConnectionService.instance.findConnectionByName(project.getName());
		}
		saveWorkspaceJob();
	}

	public Job saveWorkspaceJob() {
		Job job = UiUtils.createJob("Saving application workspace state", true, monitor -> {
			logger.info("Saving application workspace state");
			Dtils.runQuietly(() -> ResourcesPlugin.getWorkspace().save(true, monitor));
		});
		return job;
	}

	/**
	 * getProject returns only a handle, so existence is checked before calling create. create uses
	 * the default location, and the project is opened only when autoOpen is set.
	 */
	public IProject getOrCreateProject(String projectName, boolean autoOpen, IProgressMonitor monitor) {
		IProject project = workspaceRoot.getProject(projectName);
		if (!project.exists()) {
			logger.info("Project {} doesn't exist so creating it...", projectName);
			createProject(project, monitor);
		}
		if (autoOpen) {
			openProjectChecked(project.getName(), monitor);
		}
		return project;
	}

	private void createProject(IProject project, IProgressMonitor monitor) {
		try {
			project.create(monitor);
		} catch (CoreException ex) {
			throw new SystemException(ex);
		}
	}

	public void openProject(String projectName) {
		UiUtils.createJob("Opening project " + projectName, (IProgressMonitor monitor) -> {
			getOrCreateProject(projectName, true, monitor);
			refreshProject(projectName, monitor);
		});
	}

	/**
	 * An error whose message mentions the .project description file is routed to recoverProject.
	 * Any other open failure becomes a BusinessException carrying the Eclipse message.
	 */
	public void openProjectChecked(String projectName, IProgressMonitor monitor) {
		try {
			logger.info("Opening Project {}", projectName);
			workspaceRoot.getProject(projectName).open(monitor);
		} catch (CoreException ex) {
			if (StringUtils.contains(ex.getMessage(), "The project description file (.project)")) {
				recoverProject(projectName, monitor);
			} else {
				throw new BusinessException("Error while opening the project " + projectName + ". " + ex.getMessage(),
						ex);
			}
		}
	}

	/**
	 * The delete passes deleteContent false, so the files on disk stay while the project is
	 * removed from the workspace. The project is then recreated, opened and refreshed to pick
	 * those files up again. Delete errors are ignored so recovery can go on. autoOpen is false
	 * here so getOrCreateProject does not call back into openProjectChecked.
	 */
	private void recoverProject(String projectName, IProgressMonitor monitor) {
		logger.warn("Got .project file missing error so trying to recover from it.");
		try {
			workspaceRoot.getProject(projectName).delete(false, true, monitor);
		} catch (CoreException ex) {
			// ignore
		}
		try {
			IProject project = getOrCreateProject(projectName, false, monitor);
			project.open(monitor);
			refreshProject(projectName, monitor);
		} catch (Exception ex) {
			throw new BusinessException("Exception while trying to Open Project Recovery. " + ex.getMessage(), ex);
		}
	}

	/**
	 * Inside the job, a project is closed only if it exists and is open, and close errors go
	 * through Dtils.runQuietly.
	 */
	public void closeProject(String projectName) {
		UiUtils.createJob("Closing project " + projectName, (IProgressMonitor monitor) -> {
			IProject project = workspaceRoot.getProject(projectName);
			if (project.exists() && project.isOpen()) {
				Dtils.runQuietly(() -> project.close(monitor));
			}
		});
	}

	/**
	 * A missing project is created and opened first. It is then deleted with deleteContent and
	 * force both true, which also removes its files on disk.
	 */
	public void deleteProject(String projectName, IProgressMonitor monitor) {
		IProject project = getOrCreateProject(projectName, false, monitor);
		openProjectChecked(projectName, monitor);
		try {
			project.delete(true, true, monitor);
		} catch (CoreException ex) {
			throw new BusinessException("Error deleting the connection " + projectName + ". " + ex.getMessage(), ex);
		}
	}

	/**
	 * The open state is recorded so a closed project can be opened for the rename and closed again
	 * under its new name. The refresh syncs the workspace with disk before the refactoring
	 * inspects it.
	 */
	public void renameProject(String projectName, String toProjectName, IProgressMonitor monitor) {
		boolean wasOpen = workspaceRoot.getProject(projectName).isOpen();
		if (!wasOpen) {
			openProjectChecked(projectName, monitor);
		}
		refreshProject(projectName, monitor);
		// The rename uses the LTK rename-resource refactoring. A descriptor for the project path
		// is checked for initial and final conditions, then its change is created and performed.
		// Any exception is wrapped with both names.
		RefactoringContribution contribution = RefactoringCore
				.getRefactoringContribution("org.eclipse.ltk.core.refactoring.rename.resource");
		RenameResourceDescriptor descriptor = (RenameResourceDescriptor) contribution.createDescriptor();
		descriptor.setProject(null);
		descriptor.setResourcePath(workspaceRoot.getProject(projectName).getFullPath());
		descriptor.setNewName(toProjectName);
		RefactoringStatus status = new RefactoringStatus();
		try {
			Refactoring refactoring = descriptor.createRefactoring(status);
			refactoring.checkInitialConditions(monitor);
			refactoring.checkFinalConditions(monitor);

			Change change = refactoring.createChange(monitor);
			change.perform(monitor);
		} catch (Exception ex) {
			throw new BusinessException("Exception while renaming the connection from " + projectName + " to "
					+ toProjectName + ". " + ex.toString(), ex);
		}
		if (!wasOpen) {
			closeProject(toProjectName);
		}
	}

	public void refreshProject(String projectName, IProgressMonitor monitor) {
		IProject project = getProject(projectName);
		refreshResource(project, monitor);
	}

	/**
	 * Refreshes the resource and all its descendants from the file system, turning failures into a
	 * BusinessException that names the resource path.
	 */
	public void refreshResource(IResource resource, IProgressMonitor monitor) {
		try {
			resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException ex) {
			throw new BusinessException(
					"Exception while refreshing resources for " + resource.getFullPath() + ". " + ex.getMessage(), ex);
		}
	}

	public IProject ensureProject(String projectName, IProgressMonitor monitor) {
		IProject project = getOrCreateProject(projectName, false, monitor);
		return project;
	}

	/**
	 * Matches the exact name and may return a project that does not exist, unlike the
	 * case-insensitive projectExists.
	 */
	public IProject getProject(String connectionPath) {
		return workspaceRoot.getProject(connectionPath);
	}

	/**
	 * After ensureConnected, the path is mapped under the project's metadata folder. For example,
	 * "a/b.json" gives folder handles for metadata and a, plus a file handle for b.json, which is
	 * refreshed from disk and returned. Handles are built whether or not the folders exist.
	 */
	public IResource getMetadataResource(SalesforceConnection connection, String path) {
		connection.ensureConnected();
		IProject project = getProject(connection.getName());
		IResource container = project;
		Path metadataJsonPath = new Path("/metadata/" + path);
		for (int i = 0; i < metadataJsonPath.segments().length; i++) {
			boolean isLast = i + 1 == metadataJsonPath.segments().length;
			if (isLast) {
				IFile file = ((IContainer) container).getFile(new Path(metadataJsonPath.segments()[i]));
				refreshResource(file, new NullProgressMonitor());
				return file;
			} else {
				container = ((IContainer) container).getFolder(new Path(metadataJsonPath.segments()[i]));
			}
		}
		// Reached only when the built path has no segments, and then the project itself is
		// returned.
		return container;
	}

	/**
	 * A null or empty name gives false; otherwise names are compared ignoring case.
	 */
	public boolean projectExists(String node) {
		if (StringUtils.isNotEmpty(node)) {
			IProject[] projects = workspaceRoot.getProjects();
			for (IProject project : projects) {
				if (project.getName().equalsIgnoreCase(node)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The project is created at rootPath rather than inside the workspace, with one nature id. The
	 * persistent property is set only after open, because Eclipse accepts persistent properties
	 * only on an existing, open project.
	 */
	public void createSourceConnectionProject(String name, String rootPath, String metadataPath, IProgressMonitor monitor) {
		try {
			IProject project = workspaceRoot.getProject(name);
			IProjectDescription description = new ProjectDescription();
			description.setName(name);
			description.setLocation(new Path(rootPath));
			String[] natures = new String[1];
			natures[0] = "com.raldefen.realfire.ui.sourceconnection.RealfireSourceConnectionNature";
			description.setNatureIds(natures);
			project.create(description, monitor);
			project.open(monitor);
			project.setPersistentProperty(ConnectionPathKeys.SOURCE_CONNECTION_PATH_KEY, metadataPath);
		} catch (CoreException ex) {
			throw new BusinessException("Exception creating Source Connection [" + name + "] to " + rootPath, ex);
		}
	}

	/**
	 * Returns null when the property is unset, or when reading it fails, in which case the error
	 * is only logged.
	 */
	public String getMetadataPath(IProject project) {
		try {
			return project.getPersistentProperty(ConnectionPathKeys.SOURCE_CONNECTION_PATH_KEY);
		} catch (CoreException ex) {
			logger.error("Exception getting the metadata path for project " + project, ex);
			return null;
		}
	}
	
	public void setMetadataPath(IProject project, String metadataPath) {
		try {
			project.setPersistentProperty(ConnectionPathKeys.SOURCE_CONNECTION_PATH_KEY, metadataPath);
		} catch (CoreException ex) {
			throw new BusinessException("Exception setting the metadata path [" + metadataPath + "] for project " + project, ex);
		}
	}
}

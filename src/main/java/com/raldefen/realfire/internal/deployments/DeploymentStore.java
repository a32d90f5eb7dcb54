/*
 * Keeps the workspace's deployments in memory and on disk as JSON: each deployment lives in a
 * directory named by its id under the deployments dir, with one subdirectory per run. The single
 * INSTANCE loads all deployments and their runs when it is constructed. Runs are cached per
 * deployment id in runsByDeploymentId and read from disk lazily by loadRuns. Each public change
 * writes the affected JSON files first and then fires the matching EventService event.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentStore {

	private static final Logger LOG = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.deployments.model.DeploymentsContentService");

	public static DeploymentStore INSTANCE = new DeploymentStore();

	/**
	 * The store's own list, handed out as is by getDeployments.
	 */
	private List<Deployment> deployments = new ArrayList<>();
	private WorkspaceManager workspace = WorkspaceManager.instance;
	private EventService eventBus = EventService.instance;
	/**
	 * Cache of runs keyed by deployment id; a missing key means the runs have not been read from
	 * disk yet.
	 */
	private MultiMap<String, DeploymentRun> runsByDeploymentId = new MultiMap<>();

	private DeploymentStore() {
		loadDeployments();
	}

	private void loadDeployments() {
		// Only dirs named deployment-... are read, each holding a JSON file with the dir's own
		// name; saveDeployment writes id.json into a dir named by the id, so the two agree when
		// ids begin with deployment-.
		File deploymentsDir = new File(workspace.getDeploymentsDir());
		List<File> deploymentDirs = Dtils.listDirs(deploymentsDir, false).stream()
				.filter(f -> f.getName().startsWith("deployment-")).collect(Collectors.toList());
		deployments = new ArrayList<>();
		for (File deploymentDir : deploymentDirs) {
			Deployment deployment = null;
			File configFile = new File(deploymentDir, deploymentDir.getName() + ".json");
			if (configFile.exists()) {
				deployment = workspace.readJsonOrFallback(configFile.getAbsolutePath(), Deployment.class, false);
			}

			// Unreadable or missing config files are logged and skipped rather than failing the
			// whole load.
			if (deployment == null) {
				LOG.warn("The Deployment dir " + deploymentDir
						+ " doesn't contain valid Deployment file so ignoring it.");
			} else {
				deployments.add(deployment);
				// Forced so runs cached before a reload are replaced by what is on disk.
				loadRuns(deployment, true);
			}
		}
	}

	public List<Deployment> getDeployments() {
		return deployments;
	}

	/**
	 * Copies the run's status, label and message onto the live deployment, saves and announces the
	 * deployment, then saves and announces the run.
	 */
	public void updateRun(DeploymentRun run) {
		run.getDeploymentCurrent().setLastRunStatus(run.getStatus());
		run.getDeploymentCurrent().setLastRunStatusLabel(run.getStatusLabel());
		run.getDeploymentCurrent().setLastRunMessage(run.getMessage());
		saveDeployment(run.getDeploymentCurrent());
		eventBus.fire(EventType.Deployment_Updated, run.getDeploymentCurrent());

		saveRun(run);
		eventBus.fire(EventType.DeploymentRun_Updated, run);
	}

	public void addDeployment(Deployment deployment) {
		saveDeployment(deployment);
		deployments.add(deployment);
		eventBus.fire(EventType.Deployment_Added, deployment);
	}

	/**
	 * Synchronized with saveRun so writes through this store do not run concurrently; the
	 * directory is created on first save.
	 */
	private synchronized void saveDeployment(Deployment deployment) {
		File deploymentDir = deploymentDir(deployment);
		if (!deploymentDir.exists()) {
			deploymentDir.mkdirs();
		}

		File configFile = new File(deploymentDir, deployment.getId() + ".json");
		workspace.writeJson(configFile, deployment);
	}

	private synchronized void saveRun(DeploymentRun deploymentRun) {
		File deploymentRunDir = runDir(deploymentRun);
		if (!deploymentRunDir.exists()) {
			deploymentRunDir.mkdirs();
		}

		File configFile = new File(deploymentRunDir, deploymentRun.getId() + ".json");
		workspace.writeJson(configFile, deploymentRun);
	}

	private File deploymentDir(Deployment deployment) {
		return new File(workspace.getDeploymentsDir(), deployment.getId());
	}

	public File runDir(DeploymentRun deploymentRun) {
		return new File(deploymentDir(deploymentRun.getDeploymentCurrent()), deploymentRun.getId());
	}

	public void updateDeployment(Deployment deployment) {
		deployment.setUpdatedAt(ZonedDateTime.now());
		saveDeployment(deployment);
		eventBus.fire(EventType.Deployment_Updated, deployment);
	}

	/**
	 * Unknown deployments are ignored; removing the directory also deletes every run stored
	 * beneath it.
	 */
	public void removeDeployment(Deployment deployment) {
		int index = deployments.indexOf(deployment);
		if (index < 0) {
			return;
		}

		deployments.remove(deployment);
		Dtils.deleteDirQuietly(deploymentDir(deployment));
		eventBus.fire(EventType.Deployment_Removed, deployment);
	}

	/**
	 * Looks up through indexOf with a probe carrying only the id, so a match depends on Deployment
	 * equality comparing ids.
	 */
	public Deployment findDeployment(String id) {
		int index = getDeployments().indexOf(new Deployment().setId(id));
		if (index < 0) {
			return null;
		}
		return getDeployments().get(index);

	}

	/**
	 * Creates a pending run that holds a live reference to the deployment and a deep-cloned
	 * snapshot of it, so later edits to the deployment do not change what the run recorded. A null
	 * operation throws BusinessException; missing retrieve or deploy options are filled with
	 * defaults before cloning.
	 */
	public DeploymentRun runDeployment(Deployment deployment, DeploymentRunOperation operation) {

		if (operation == null) {
			throw new BusinessException("Deployment Operation cannot be null");
		}

		if (deployment.getRetrieveOptions() == null) {
			deployment.setRetrieveOptions(new RetrieveOptions());
		}

		if (deployment.getDeployOptions() == null) {
			deployment.setDeployOptions(new DeployOptions());
		}

		DeploymentRun deploymentRun = new DeploymentRun();
		deploymentRun.setStartTime(ZonedDateTime.now());
		deploymentRun.setStatus(DeploymentStatus.pending);
		deploymentRun.setDeploymentCurrent(deployment);
		deploymentRun.setDeploymentId(deployment.getId());
		deploymentRun.setDeployment(JsonMapper.INSTANCE.deepClone(deployment));
		deploymentRun.setOperation(operation);

		deployment.setLastRunAt(deploymentRun.getStartTime());
		deployment.setLastRunStatus(deploymentRun.getStatus());
		deployment.setLastRunStatusLabel(deploymentRun.getStatusLabel());

		saveDeployment(deployment);
		// Loads the existing runs into the cache before the new run is added; otherwise the key
		// would already exist and loadRuns would never read the older runs from disk.
		loadRuns(deployment, false);

		// Save the initial run data
		saveRun(deploymentRun);

		runsByDeploymentId.put(deployment.getId(), deploymentRun);
		eventBus.fire(EventType.DeploymentRun_Added, deploymentRun);
		eventBus.fire(EventType.Deployment_Updated, deployment);

		return deploymentRun;
	}

	/**
	 * An empty list returns without firing. Runs are grouped by their live deployment, each run
	 * directory is deleted, and the whole cached list for that deployment is dropped, so the next
	 * getRuns rereads disk.
	 */
	public void removeRuns(List<DeploymentRun> deploymentRuns) {
		if (deploymentRuns.isEmpty()) {
			return;
		}

		MultiMap<Deployment, DeploymentRun> runsByDeployment = new MultiMap<>();
		for (DeploymentRun run : deploymentRuns) {
			runsByDeployment.put(run.getDeploymentCurrent(), run);
		}

		for (Deployment deployment : runsByDeployment.keySet()) {
			List<DeploymentRun> runs = runsByDeployment.get(deployment);
			for (DeploymentRun deploymentRun : runs) {
				Dtils.deleteDirQuietly(runDir(deploymentRun));
			}
			runsByDeploymentId.remove(deployment.getId());
		}
		eventBus.fire(EventType.DeploymentRuns_Removed, deploymentRuns);

	}

	public List<DeploymentRun> getRuns(Deployment deployment) {
		return loadRuns(deployment, false);
	}

	/**
	 * Disk is read when forced or when no runs are cached for this id; otherwise the cached list
	 * is returned. Only subdirectories starting with "deployment-run-" are read, and a missing result
	 * becomes an empty list.
	 */
	private List<DeploymentRun> loadRuns(Deployment deployment, boolean force) {
		// A forced read first discards the cached list so runs are not duplicated.
		if (force || !runsByDeploymentId.cotainsKey(deployment.getId())) {
			runsByDeploymentId.remove(deployment.getId());
			File deploymentDir = deploymentDir(deployment);
			List<File> deploymentRunDirs = Dtils.listDirs(deploymentDir, false).stream()
					.filter(f -> f.getName().startsWith("deployment-run-")).collect(Collectors.toList());
			for (File deploymentRunDir : deploymentRunDirs) {
				DeploymentRun deploymentRun = null;
				File configFile = new File(deploymentRunDir, deploymentRunDir.getName() + ".json");
				if (configFile.exists()) {
					deploymentRun = workspace.readJsonOrFallback(configFile.getAbsolutePath(), DeploymentRun.class,
							false);
				}
				if (deploymentRun == null) {
					LOG.warn("The Deployment Run dir " + deploymentRunDir
							+ " doesn't contain valid Deployment Run config file so ignoring it.");
				} else {
					// Each loaded run is linked to the given deployment object, which runDir and
					// updateRun use for paths and status.
					deploymentRun.initOperation();
					deploymentRun.setDeploymentCurrent(deployment);
					runsByDeploymentId.put(deployment.getId(), deploymentRun);
				}
			}
		}

		return UiUtils.nullToEmptyList(runsByDeploymentId.get(deployment.getId()));
	}

	public File deploymentFile(Deployment deployment) {
		return new File(deploymentDir(deployment), deployment.getId() + ".json");
	}

	public void reload() {
		loadDeployments();
	}

	public File runFile(DeploymentRun run) {
		return new File(runDir(run), run.getId() + ".json");
	}

	/**
	 * Rewrites sfdc connection references in each deployment's source and target and in each run's
	 * deployment snapshot; every deployment is saved and announced even when nothing matched,
	 * while runs without a snapshot are skipped.
	 */
	public void replaceSfdcConnection(String oldName, String newName) {
		for (Deployment deployment : deployments) {
			if (isSfdcUrl(deployment.getSource())) {
				deployment.setSource(replaceConnectionUrl(deployment.getSource(), oldName, newName));
			}

			if (isSfdcUrl(deployment.getTarget())) {
				deployment.setTarget(replaceConnectionUrl(deployment.getTarget(), oldName, newName));
			}
			saveDeployment(deployment);
			eventBus.fire(EventType.Deployment_Updated, deployment);

			List<DeploymentRun> runs = getRuns(deployment);
			for (DeploymentRun deploymentRun : runs) {
				Deployment deploymentCurr = deploymentRun.getDeployment();
				if (deploymentCurr != null) {

					if (isSfdcUrl(deploymentCurr.getSource())) {
						deploymentCurr.setSource(replaceConnectionUrl(deploymentCurr.getSource(), oldName, newName));
					}

					if (isSfdcUrl(deploymentCurr.getTarget())) {
						deploymentCurr.setTarget(replaceConnectionUrl(deploymentCurr.getTarget(), oldName, newName));
					}
					saveRun(deploymentRun);
					eventBus.fire(EventType.DeploymentRun_Updated, deploymentRun);
				}
			}
		}
		System.out.println("");
	}

	private boolean isSfdcUrl(String url) {
		if (Dtils.isNotBlank(url) && url.startsWith("sfdc:")) {
			return true;
		}
		return false;
	}

	/**
	 * The connection name is compared case-insensitively, so Prod matches oldName prod; on a match
	 * the whole URL is replaced by one built from newName alone.
	 */
	private String replaceConnectionUrl(String url, String oldName, String newName) {
		String name = Url.getSfdcConnectionName(url);
		if (name.equalsIgnoreCase(oldName)) {
			return Url.createSfdcUrl(newName);
		}
		return url;
	}

}

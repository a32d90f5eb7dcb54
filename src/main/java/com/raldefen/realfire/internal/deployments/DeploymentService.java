/*
 * Runs deployment jobs against Salesforce orgs and records each run's progress in the deployment
 * store. A deploy checks the job, opens the source and target connections, builds a zip package
 * from retrieved or file-based metadata and sends it to the target. Every polled result is copied
 * into a DeploymentRun and saved. finishRun then stamps the run and copies its outcome onto the
 * deployment. Retrieve runs pull metadata into a directory and, for deploy jobs, also prepare a
 * transformed deploy folder. The other public methods pass store and connection lookups through to
 * DeploymentStore and ConnectionService.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.MetadataCopier;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.deployments.model.DeployResultComponent;
import com.raldefen.realfire.internal.deployments.model.DeployResultCoverage;
import com.raldefen.realfire.internal.deployments.model.DeployResultTest;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentBase;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.sforce.soap.metadata.CodeCoverageResult;
import com.sforce.soap.metadata.CodeCoverageWarning;
import com.sforce.soap.metadata.CodeLocation;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployStatus;
import com.sforce.soap.metadata.RunTestFailure;
import com.sforce.soap.metadata.RunTestSuccess;
import com.sforce.soap.metadata.RunTestsResult;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentService {

    /**
     * Shared instance used by callers; the only state it carries is the store and the copier
     * below.
     */
    public static final DeploymentService INSTANCE = new DeploymentService();

    private static final Logger log = LoggerFactory.getLogger(DeploymentService.class);

    /**
     * Holds deployments and their runs; each status change made in this class reaches disk through
     * updateRun or updateDeployment.
     */
    private DeploymentStore store = DeploymentStore.INSTANCE;
    /**
     * Used by copyAndTransform to copy the upsert components into a deploy folder and apply the
     * standard transformations there.
     */
    private MetadataCopier copier = new MetadataCopier();

    /**
     * Resumes polling for runs that were submitted but not finished: a run qualifies only when its
     * status is not finished and it has a remote deployment id. Each such run gets its own
     * progress task, so several monitors can be started by one call.
     */
    public void monitorRunningDeployments() {
        for (Deployment deployment : store.getDeployments()) {
            for (DeploymentRun run : store.getRuns(deployment)) {
                if (!run.getStatus().isFinished() && Dtils.isNotBlank(run.getSfdcDeploymentId())) {
                    UiUtils.runWithProgress("Monitoring Deployment " + deployment.getName(), monitor -> {
                        monitorRun(run, monitor);
                    });
                }
            }
        }
    }

    /**
     * Reloads the deployment from the store by the run's deployment id, then waits on the target
     * org for the run's remote deployment. finishRun is reached whether polling succeeded or
     * failed.
     */
    private void monitorRun(DeploymentRun run, IProgressMonitor monitor) {
        Deployment deployment = store.findDeployment(run.getDeployment().getId());
        try {
            SalesforceConnection targetSfdcConn = ConnectionService.instance.findConnectionByName(Url.getSfdcConnectionName(deployment.getTarget()));
            // The callback copies each intermediate result into the run and saves it, so the
            // stored run tracks the remote progress while waiting.
            DeployResult result = targetSfdcConn.getMetadataManager()
                    .waitForDeployment(run.getSfdcDeploymentId(), r -> updateRunFromResult(run, r, true, true), 5000, monitor);
            // The final result is applied once more and saved, so the stored run reflects the last
            // remote status before finishRun.
            updateRunFromResult(run, result, true, true);
        } catch (Throwable e) {
            log.error("Error executing deployment of " + deployment.getName() + " from " + deployment.getSource() + " to "
                    + deployment.getTarget(), e);
            markError(run, e);
        }
        finishRun(deployment, run);
    }

    /**
     * Validation and the retrieve-only check run on the calling thread, so a BusinessException
     * reaches the caller before any background task starts. The work then runs inside a progress
     * task. resultConsumer is optional and receives the run that the operation returns.
     */
    public void executeOperation(Deployment deployment, DeploymentRun run, DeploymentRunOperation operation,
                                 Consumer<DeploymentRun> resultConsumer) {
        validateDeployment(deployment);
        // A retrieve-type job accepts only the retrieve operation; a deploy-type job may still run
        // retrieve, which runRetrieve handles by also preparing a deploy folder.
        if (deployment.getType() == DeploymentType.retrieve && operation != DeploymentRunOperation.retrieve) {
            throw new BusinessException("Job [" + deployment.getName() + "] supports only Retrieve Operation");
        }
        // The progress label follows the operation; the final else covers plain deploy and any
        // operation not matched above.
        String progressMessage = null;
        if (operation.isRetrieve()) {
            progressMessage = "Retrieving Deployment...";
        } else if (operation.isValidate()) {
            progressMessage = "Validating Deployment...";
        } else if (operation.isQuickDeploy()) {
            progressMessage = "Quick Deploying Deployment...";
        } else {
            progressMessage = "Deploying Deployment...";
        }
        UiUtils.runWithProgress(progressMessage, monitor -> {
            // Retrieve ignores the passed run; the other operations use it only to take the remote
            // id for a quick deploy.
            DeploymentRun finished = operation.isRetrieve() ? runRetrieve(deployment, monitor)
                    : runOperation(deployment, run, operation, monitor);
            if (resultConsumer != null) {
                resultConsumer.accept(finished);
            }
        });

    }

    /**
     * Rules a job must meet before it runs: a retrieve-type job needs retrieve components, and a
     * deploy-type job needs at least one upsert, pre-delete or post-delete component. Breaking a
     * rule throws a BusinessException whose message tells the user how to fix the job.
     */
    public void validateDeployment(Deployment deployment) {
        if (deployment.getType().isRetrieve() && deployment.getRetrieveComponents().isEmpty()) {
            throw new BusinessException("The deployment job doesn't have any Components specified which to be retrieved. "
                    + "Please Edit the Deployment to add Components and try again.");
        }
        if (deployment.getType().isDeploy()) {
            if (deployment.getUpsertComponents().isEmpty() && deployment.getPreDeleteComponents().isEmpty()
                    && deployment.getPostDeleteComponents().isEmpty()) {
                throw new BusinessException("The deployment job doesn't have any Components specified which to be deployed/deleted. "
                        + "Please Edit the Deployment to add Components and try again.");
            }
            // Only the first standard transformation is inspected: options [profilespermsets_only,
            // X] with no profile or permset upserts throw, while [X, profilespermsets_only] pass.
            if (!deployment.getDeployOptions().getStandardTransformations().isEmpty()
                    && deployment.getDeployOptions().getStandardTransformations().get(0) == DeployTransformation.profilespermsets_only
                    && !deployment.getUpsertComponents().stream().filter(resource -> {
                return resource.isProfileOrPermset();
            }).findAny().isPresent()) {
                throw new BusinessException("Deployment is configured as Profiles/Permsets Only deployment but doesn't have any "
                        + "Profiles or Permsets. Please add one or more Profile/Permsets or change the Deployment Options "
                        + "to remove the [Profiles/Permsets Only] transformation.");
            }
        }
    }

    /**
     * Checks the deployment and opens the connections a run of it uses, on the calling thread, so
     * a missing connection or a login happens before the run starts in the background. The source
     * is opened when it is a connection and the job has upserts; the target of a deploy job is
     * always a connection.
     */
    public void prepareForRun(Deployment deployment) {
        validateDeployment(deployment);
        // A delete-only job has no source to open, and a non-Salesforce source such as a folder
        // needs no login, so only a Salesforce source is connected here.
        if (!deployment.isDeleteOnly() && Dtils.isNotBlank(deployment.getSource())) {
            Url source = new Url(deployment.getSource());
            if (source.isSfdc()) {
                connectTo(source.getName());
            }
        }
        if (deployment.getType().isDeploy() && Dtils.isNotBlank(deployment.getTarget())) {
            connectTo(new Url(deployment.getTarget()).getName());
        }
    }

    /**
     * Builds the deploy payload under the run's directory. Source files come from a
     * "metadata-retrieve" folder filled from the source org, or from the folder of a file
     * connection. Manifests and the copied components go into "metadata-deploy", which is then
     * zipped into the returned bytes.
     */
    private byte[] buildPackageZip(Deployment deployment, DeploymentRun run, SfdcConn conn, IProgressMonitor monitor) {
        File packageDir = store.runDir(run);
        File sourceDir = null;
        File deployDir = new File(packageDir, "metadata-deploy");

        // Source files are needed only for upserts; with none, sourceDir stays null and no copy
        // happens below.
        if (!deployment.getUpsertComponents().isEmpty()) {
            // Any conn that is not a SalesforceConnection is treated as a file connection whose
            // directory already holds the metadata.
            if (conn instanceof SalesforceConnection) {
                sourceDir = new File(packageDir, "metadata-retrieve");
                RetrieveResult result = ((SalesforceConnection) conn).getMetadataManager().retrieveComponents(deployment.getUpsertComponents(),
                        sourceDir, null, monitor);
                // A failed retrieval aborts the run; the BusinessException message becomes the run
                // message through markError.
                if (!result.isSuccess()) {
                    throw new BusinessException(
                            "Retrieving metadata from " + conn.getName() + " failed. " + result.getMessage());
                }
            } else {
                sourceDir = ((SfdcFileConn) conn).getDir();
            }
        }

        // The main manifest is written even when there are no upserts, so a delete-only package
        // still carries a package.xml next to its delete manifests.
        MetadataUtils.createPackageFile(deployDir, deployment.getUpsertComponents());
        if (!deployment.getPreDeleteComponents().isEmpty()) {
            MetadataUtils.createPreDeletePackageFile(deployDir, deployment.getPreDeleteComponents());
        }
        if (!deployment.getPostDeleteComponents().isEmpty()) {
            MetadataUtils.createPostDeletePackageFile(deployDir, deployment.getPostDeleteComponents());
        }

        // Copying happens after the manifests are written and only when a source directory was set
        // above.
        if (!deployment.getUpsertComponents().isEmpty()) {
            copyAndTransform(run, sourceDir, deployDir);
        }

        return MetadataUtils.createPackageZipBytes(deployDir);
    }

    /**
     * Copies just the upsert components from the source folder, then applies the standard
     * transformations to the copied files. The order matters because the transformations act on
     * files already in targetDir. Components and options are read from the run's deployment.
     */
    private void copyAndTransform(DeploymentRun run, File sourceDir, File targetDir) {
        copier.copyMetadataComponents(sourceDir, targetDir, run.getDeployment().getUpsertComponents());
        copier.applyTransformations(targetDir, run.getDeployment().getDeployOptions().getStandardTransformations());
    }

    /**
     * Builds a run record for a deployment that already exists on the org, identified by its
     * remote id. A check-only result is marked as validate, any other as deploy. The start time is
     * the remote creation time. An end time is set only when the status is finished, using the
     * last modified time. The run is returned without being saved to the store.
     */
    public DeploymentRun attachRemoteDeployment(SalesforceConnection sfdcConn, String deploymentId, IProgressMonitor monitor) {
        sfdcConn.ensureConnected();
        com.sforce.soap.metadata.DeployResult result = sfdcConn.getMetadataManager().checkDeployStatus(deploymentId);
        DeploymentRun run = newRunFromResult(new DeployResult(result));
        if (result.isCheckOnly()) {
            run.setOperation(DeploymentRunOperation.validate);
        } else {
            run.setOperation(DeploymentRunOperation.deploy);
        }
        run.setSfdcDeploymentId(deploymentId);
        run.setStartTime(TypeUtils.toDateTime(result.getCreatedDate()));
        if (run.getStatus().isFinished()) {
            run.setEndTime(TypeUtils.toDateTime(result.getLastModifiedDate()));
        }
        return run;
    }

    /**
     * Fills a new run from a result, including details, without saving it.
     */
    public DeploymentRun newRunFromResult(DeployResult deployResult) {
        DeploymentRun run = new DeploymentRun();
        updateRunFromResult(run, deployResult, true, false);
        return run;
    }

    /**
     * Copies ids, counters, status and stage from a remote result into the run. When updateDetails
     * is set, it also rebuilds the component, test and coverage lists. When update is set, it
     * saves the run. Poll callbacks pass update true; final results pass false when a later
     * finishRun saves the run anyway.
     */
    private void updateRunFromResult(DeploymentRun run, DeployResult deployResult, boolean updateDetails, boolean update) {
        com.sforce.soap.metadata.DeployResult result = deployResult.getResult();
        run.setDeployResult(result);
        run.setWarnings(deployResult.getWarningDetails());
        run.setSfdcDeploymentId(result.getId());
        // The error code is stored as the enum name, or null when the result has none.
        run.setErrorStatusCode(result.getErrorStatusCode() == null ? null : result.getErrorStatusCode().name());
        run.setMessage(result.getErrorMessage());
        run.setComponentsCompletedCount(result.getNumberComponentsDeployed());
        run.setComponentsErrorsCount(result.getNumberComponentErrors());
        run.setComponentsTotalCount(result.getNumberComponentsTotal());
        run.setTestsCompletedCount(result.getNumberTestsCompleted());
        run.setTestsErrorsCount(result.getNumberTestErrors());
        run.setTestsTotalCount(result.getNumberTestsTotal());
        run.setCanceledByName(result.getCanceledByName());
        run.setCanceledBy(result.getCanceledBy());
        run.setCreatedByName(result.getCreatedByName());
        run.setCreatedBy(result.getCreatedBy());
        // A blank state detail shows as "In Progress", so the stage is never empty while the run
        // is active.
        run.setStage(Dtils.firstNotBlank(result.getStateDetail(), "In Progress"));
        run.setStatus(toDeploymentStatus(result.getStatus()));

        if (updateDetails) {
            DeployDetails sfdcDeployDetails = result.getDetails();
            // When a result carries no details, the run keeps whatever details an earlier update
            // set.
            if (sfdcDeployDetails != null) {
                com.raldefen.realfire.internal.deployments.model.DeployDetails deployDetails = new com.raldefen.realfire.internal.deployments.model.DeployDetails();
                deployDetails.setComponents(buildComponents(sfdcDeployDetails));
                if (sfdcDeployDetails.getRunTestResult() != null) {
                    deployDetails.setApexLogId(sfdcDeployDetails.getRunTestResult().getApexLogId());
                    deployDetails.setTotalTestTime(sfdcDeployDetails.getRunTestResult().getTotalTime());
                    // Failed tests are set first and passed tests appended, so the list shows
                    // failures before successes; buildFailedTests returns a new mutable list,
                    // which is what allows the addAll.
                    deployDetails.setTests(buildFailedTests(sfdcDeployDetails.getRunTestResult().getFailures()));
                    deployDetails.getTests().addAll(buildPassedTests(sfdcDeployDetails.getRunTestResult().getSuccesses()));
                    deployDetails.setCoverages(buildCoverages(sfdcDeployDetails.getRunTestResult()));
                }
                run.setDeployDetails(deployDetails);
            }
            // A coverage counts as an error when it has a message, which only coverage warnings
            // supply; the total counts every entry, warned or not.
            run.setCoveragesErrorsCount((int) run.getDeployDetails().getCoverages().stream()
                    .filter(coverage -> Dtils.isNotBlank(coverage.getMessage())).count());
            run.setCoveragesTotalCount((int) run.getDeployDetails().getCoverages().size());
        }
        // A failed run without a message takes the problem of its only component
        if (run.getStatus().isError() && Dtils.isBlank(run.getMessage()) && run.getDeployDetails() != null
                && !run.getDeployDetails().getComponents().isEmpty() && run.getDeployDetails().getComponents().size() == 1) {
            String problem = run.getDeployDetails().getComponents().get(0).getProblem();
            // For example a lone problem "Error parsing package.xml" becomes "Payload Problem.
            // Error parsing package.xml"; any other lone problem is used as it is.
            if (problem != null && problem.contains("package.xml")) {
                run.setMessage("Payload Problem" + ". " + problem);
            } else {
                run.setMessage(problem);
            }
        }

        if (update) {
            store.updateRun(run);
        }
    }

    /**
     * Merges code coverage results and coverage warnings into one list sorted by name. Results are
     * keyed by namespace plus name, warnings by name alone. A warning therefore joins a result
     * only when that result has no namespace. A result "Foo" in namespace "ns" is stored under
     * "nsFoo", and a warning named "Foo" adds a separate entry. Warnings without a name are
     * skipped.
     */
    private List<DeployResultCoverage> buildCoverages(RunTestsResult runTestResult) {
        if (runTestResult == null) {
            return new ArrayList<>();
        }
        StringMap<DeployResultCoverage> coverages = new StringMap<>();
        if (runTestResult.getCodeCoverage() != null) {
            for (CodeCoverageResult result : runTestResult.getCodeCoverage()) {
                DeployResultCoverage coverage = new DeployResultCoverage();
                coverage.setId(result.getId());
                coverage.setName(result.getName());
                coverage.setNamespace(result.getNamespace());
                coverage.setLocationsNotCoveredCount(result.getNumLocationsNotCovered());
                coverage.setLocationsTotalCount(result.getNumLocations());
                coverage.setSoqls(buildCodeLocations(result.getSoqlInfo()));
                coverage.setDmls(buildCodeLocations(result.getDmlInfo()));
                // A null namespace counts as empty, so a result without a namespace is keyed by
                // its bare name and can meet its warning below.
                coverages.put(Dtils.emptyIfNull(coverage.getNamespace()) + coverage.getName(), coverage);
            }
        }
        if (runTestResult.getCodeCoverageWarnings() != null) {
            for (CodeCoverageWarning warning : runTestResult.getCodeCoverageWarnings()) {
                if (Dtils.isBlank(warning.getName())) {
                    continue;
                }
                if (!coverages.containsKey(warning.getName())) {
                    coverages.put(warning.getName(), new DeployResultCoverage());
                }
                DeployResultCoverage coverage = coverages.get(warning.getName());
                // A warning overwrites the id, name and namespace of a matched entry and adds its
                // message, which marks the entry as an error for the coverage counts.
                coverage.setId(warning.getId());
                coverage.setName(warning.getName());
                coverage.setNamespace(warning.getNamespace());
                coverage.setMessage(warning.getMessage());
            }
        }
        return coverages.values().stream().sorted(TypeUtils.compare(coverage -> coverage.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Converts remote code locations into model objects; a null array yields an empty list.
     */
    private List<com.raldefen.realfire.internal.deployments.model.CodeLocation> buildCodeLocations(CodeLocation[] locations) {
        List<com.raldefen.realfire.internal.deployments.model.CodeLocation> codeLocations = new ArrayList<>();
        if (locations != null) {
            for (CodeLocation location : locations) {
                com.raldefen.realfire.internal.deployments.model.CodeLocation codeLocation = new com.raldefen.realfire.internal.deployments.model.CodeLocation();
                codeLocation.setColumn(location.getColumn());
                codeLocation.setExecutions(location.getNumExecutions());
                codeLocation.setLine(location.getLine());
                codeLocation.setTime(location.getTime());
                codeLocations.add(codeLocation);
            }
        }
        return codeLocations;
    }

    /**
     * Successes are listed before failures; both go through addComponentMessages, which skips
     * successful package.xml entries.
     */
    private List<DeployResultComponent> buildComponents(DeployDetails sfdcDeployDetails) {
        List<DeployResultComponent> components = new ArrayList<>();
        addComponentMessages(sfdcDeployDetails.getComponentSuccesses(), components);
        addComponentMessages(sfdcDeployDetails.getComponentFailures(), components);
        return components;
    }

    /**
     * Failures take their namespace from the package name and keep message and stack trace. A null
     * or empty array still returns a new mutable list, which the caller appends passed tests to.
     */
    private List<DeployResultTest> buildFailedTests(RunTestFailure[] failures) {
        if (failures == null || failures.length == 0) {
            return new ArrayList<>();
        }
        List<DeployResultTest> deployResultTests = new ArrayList<>();
        for (RunTestFailure failure : failures) {
            DeployResultTest test = new DeployResultTest();
            test.setClassName(failure.getName());
            test.setId(failure.getId());
            test.setMessage(failure.getMessage());
            test.setMethod(failure.getMethodName());
            test.setNamespace(failure.getPackageName());
            test.setSeeAllData(failure.getSeeAllData());
            test.setStacktrace(failure.getStackTrace());
            test.setSuccess(false);
            test.setTime(failure.getTime());
            deployResultTests.add(test);
        }
        return deployResultTests;
    }

    /**
     * Successes take their namespace from getNamespace and carry no message or stack trace; a null
     * or empty array gives a new empty list.
     */
    private List<DeployResultTest> buildPassedTests(RunTestSuccess[] successes) {
        if (successes == null || successes.length == 0) {
            return new ArrayList<>();
        }
        List<DeployResultTest> deployResultTests = new ArrayList<>();
        for (RunTestSuccess success : successes) {
            DeployResultTest test = new DeployResultTest();
            test.setClassName(success.getName());
            test.setId(success.getId());
            test.setMethod(success.getMethodName());
            test.setNamespace(success.getNamespace());
            test.setSeeAllData(success.getSeeAllData());
            test.setSuccess(true);
            test.setTime(success.getTime());
            deployResultTests.add(test);
        }
        return deployResultTests;
    }

    /**
     * Turns each deploy message into a component row, appending to the given list so successes and
     * failures end up in one list.
     */
    private void addComponentMessages(DeployMessage[] deployMessages, List<DeployResultComponent> components) {
        if (deployMessages == null || deployMessages.length == 0) {
            return;
        }
        for (DeployMessage message : deployMessages) {
            // Successful package.xml entries are not listed
            if (message.getFileName().equals("package.xml") && message.getSuccess()) {
                continue;
            }
            DeployResultComponent component = new DeployResultComponent();
            component.setChanged(message.getChanged());
            component.setCreated(message.getCreated());
            component.setDeleted(message.getDeleted());
            component.setSuccess(message.getSuccess());
            component.setColumnNumber(message.getColumnNumber());
            component.setComponentType(message.getComponentType());
            component.setFileName(message.getFileName());
            component.setFullName(message.getFullName());
            component.setId(message.getId());
            component.setLineNumber(message.getLineNumber());
            component.setProblem(message.getProblem());
            // The problem type is kept as the enum name, or null when absent.
            component.setProblemType(message.getProblemType() == null ? null : message.getProblemType().name());
            components.add(component);
        }
    }

    /**
     * Maps remote deploy statuses onto run statuses; any status not listed becomes unknown.
     */
    private DeploymentStatus toDeploymentStatus(DeployStatus status) {
        switch (status) {
            case Pending:
                return DeploymentStatus.pending;
            case InProgress:
                return DeploymentStatus.in_progress;
            case Succeeded:
                return DeploymentStatus.completed;
            case SucceededPartial:
                return DeploymentStatus.completed_with_errors;
            case Failed:
                return DeploymentStatus.error;
            case Canceling:
                return DeploymentStatus.canceling;
            case Canceled:
                return DeploymentStatus.canceled;
            default:
                return DeploymentStatus.unknown;
        }
    }

    /**
     * Asks the store to create and register the run record that the operation updates from here
     * on.
     */
    private DeploymentRun createRun(Deployment deployment, DeploymentRunOperation operation) {
        return store.runDeployment(deployment, operation);
    }

    /**
     * Closes a run: sets the end time to now and the stage to "Finished", then saves it. Next it
     * copies the run's message, status, label and operation onto the deployment and saves that
     * too. Call it only after the run's status is final, since the deployment keeps these values
     * as its last run.
     */
    private void finishRun(Deployment deployment, DeploymentRun run) {
        run.setEndTime(ZonedDateTime.now());
        run.setStage("Finished");
        store.updateRun(run);
        deployment.setLastRunMessage(run.getMessage());
        deployment.setLastRunStatus(run.getStatus());
        deployment.setLastRunStatusLabel(run.getStatusLabel());
        deployment.setLastRunOperation(run.getOperation());
        store.updateDeployment(deployment);
    }

    /**
     * Runs a validate, deploy or quick deploy. Connections are opened before the run record is
     * created, so a missing connection or failed login throws out of the task and records no run.
     * Failures during the operation itself are recorded on the run through markError. A successful
     * run whose operation reports isDeploy then refreshes the target's metadata list.
     */
    private DeploymentRun runOperation(Deployment deployment, DeploymentRun run, DeploymentRunOperation operation,
                                       IProgressMonitor monitor) {
        if (operation.isQuickDeploy() && run == null) {
            throw new BusinessException("Input run must be specified for quick deploy");
        }
        // Null for a delete-only job, which needs no source files.
        SfdcConn conn = openSource(deployment);
        SalesforceConnection targetSfdcConn = connectTo(new Url(deployment.getTarget()).getName());
        DeploymentRun runInstance = createRun(deployment, operation);
        if (operation.isQuickDeploy()) {
            // A quick deploy reuses the remote id of the earlier run, which identifies the
            // deployment to promote.
            runInstance.setSfdcDeploymentId(run.getSfdcDeploymentId());
        }
        try {
            if (operation.isQuickDeploy()) {
                runQuickDeploy(deployment, runInstance, targetSfdcConn, monitor);
            } else {
                runFullDeploy(deployment, runInstance, operation, conn, targetSfdcConn, monitor);
            }
        } catch (Throwable e) {
            log.error("Error executing operation " + operation + " of " + deployment.getName() + " from " + deployment.getSource()
                    + " to " + deployment.getTarget(), e);
            markError(runInstance, e);
        }
        finishRun(deployment, runInstance);
        if (runInstance.getOperation().isDeploy() && runInstance.isSuccess()) {
            refreshMetadataList(runInstance);
        }
        return runInstance;
    }

    /**
     * Marks the run in progress and saves it before the remote call, so the store shows it as
     * active while waiting. The target is resolved again through getConnection from the stored
     * deployment. The final result is applied without saving, because finishRun saves afterwards.
     */
    private void runQuickDeploy(Deployment deployment, DeploymentRun run, SalesforceConnection targetSfdcConn,
                                IProgressMonitor monitor) {
        run.setStatus(DeploymentStatus.in_progress);
        store.updateRun(run);
        DeployResult result = getConnection(run).getMetadataManager().quickDeploy(run.getSfdcDeploymentId(),
                r -> updateRunFromResult(run, r, true, true), monitor);
        updateRunFromResult(run, result, true, false);
    }

    /**
     * Full deploy or validate: saves a stage message, builds the zip from the source, then sends
     * it to the target. Progress results are saved through the callback. The final result is
     * applied without saving, since runOperation calls finishRun next.
     */
    private void runFullDeploy(Deployment deployment, DeploymentRun runInstance, DeploymentRunOperation operation, SfdcConn conn,
                               SalesforceConnection targetSfdcConn, IProgressMonitor monitor) {
        runInstance.setStage("Retieving files from " + Url.getSfdcConnectionName(deployment.getSource()));
        store.updateRun(runInstance);

        byte[] packageZip = buildPackageZip(deployment, runInstance, conn, monitor);

        // Single package and check-only are set on the deployment's options object, which is then
        // deep-cloned through JSON; check-only is on only for validate.
        DeployOptions deployOptions = (DeployOptions) JsonMapper.INSTANCE.deepClone(runInstance.getDeployment().getDeployOptions()
                .setSinglePackage(true).setCheckOnly(operation.isValidate()));
        // Set on the clone only.
        deployOptions.setMaxPollRequests(10000);

        runInstance.setStage("Starting Deployment to " + Url.getSfdcConnectionName(deployment.getTarget()));
        store.updateRun(runInstance);
        DeployResult result = targetSfdcConn.getMetadataManager().deploy(packageZip, deployOptions,
                r -> updateRunFromResult(runInstance, r, true, true), monitor);
        updateRunFromResult(runInstance, result, true, false);
    }

    /**
     * Runs in its own progress task. It refreshes the target's explorer view for every upsert,
     * pre-delete and post-delete component of the job, so deleted items are refreshed as well as
     * deployed ones.
     */
    private void refreshMetadataList(DeploymentRun run) {
        UiUtils.runWithProgress("Refreshing Metadata List...", monitor -> {
            SalesforceConnection connection = ConnectionService.instance
                    .findConnectionByName(Url.getSfdcConnectionName(run.getDeployment().getTarget()));
            List<MetadataResource> resources = new ArrayList<>();
            resources.addAll(run.getDeployment().getUpsertComponents());
            resources.addAll(run.getDeployment().getPreDeleteComponents());
            resources.addAll(run.getDeployment().getPostDeleteComponents());
            connection.getExplorerView().refreshMetadataList(MetadataUtils.createMetadataListReqFromComponents(resources), monitor);
        });
    }

    /**
     * Opens the place files are deployed from: null for a delete-only job, a logged-in connection
     * for a Salesforce source, or a file connection on the path for a file source. Any other
     * source type throws UnsupportedOperationException.
     */
    private SfdcConn openSource(Deployment deployment) {
        if (deployment.isDeleteOnly()) {
            return null;
        }
        Url url = new Url(deployment.getSource());
        if (url.isSfdc()) {
            return connectTo(url.getName());
        } else if (url.isFile()) {
            return new SfdcFileConn(new File(url.getPath()));
        } else {
            throw new UnsupportedOperationException("Datasource type " + url.getType() + " is not supported");
        }
    }

    /**
     * Retrieves metadata into a target folder and, for deploy-type jobs, prepares a transformed
     * deploy folder from it. Errors are recorded on the run, and finishRun stamps it before it is
     * returned.
     */
    private DeploymentRun runRetrieve(Deployment deployment, IProgressMonitor monitor) {
        DeploymentRun runInstance = createRun(deployment, DeploymentRunOperation.retrieve);
        // A deploy-type job always retrieves into the run workspace; a retrieve-type job uses its
        // own target, falling back to the workspace when blank.
        String targetUrl = deployment.getType().isDeploy() ? null : runInstance.getDeployment().getTarget();
        if (Dtils.isBlank(targetUrl)) {
            // Without a target, retrieve into the run's workspace
            targetUrl = "file://" + Dtils
                    .normalizeFilePath(new File(getRunWorkspace(runInstance), "metadata-retrieve").getAbsolutePath());
        }
        try {
            File targetDir = new File(Url.getFilePath(targetUrl));
            // When the retrieve options ask for it, the target folder is emptied before
            // retrieving, so only freshly retrieved files remain.
            if (runInstance.getDeployment().getRetrieveOptions().isEmptyTargetDir()) {
                Dtils.emptyDir(targetDir.getAbsolutePath());
            }
            // A deploy job whose source starts with "file:" skips retrieval and is marked
            // completed, since its files are already on disk.
            if (runInstance.getDeployment().getType().isRetrieve() || runInstance.getDeployment().getSource().startsWith("sfdc:")) {
                SalesforceConnection sourceSfdcConn = connectTo(Url.getSfdcConnectionName(deployment.getSource()));
                // The manifest lists both retrieve and upsert components and is written into the
                // target folder itself.
                String packageFile = buildRetrievePackage(deployment, targetDir);
                RetrieveResult retrieveResult = sourceSfdcConn.getMetadataManager().retrievePackage(packageFile, null, targetDir,
                        r -> applyRetrieveResult(runInstance, r, true), monitor);
                applyRetrieveResult(runInstance, retrieveResult, false);
            } else {
                runInstance.setStatus(DeploymentStatus.completed);
            }
            if (runInstance.getDeployment().getType().isDeploy()) {
                // Deploy files come from the file source when there is one, otherwise from the
                // folder just retrieved into.
                File sourceDir = runInstance.getDeployment().getSource().startsWith("file:")
                        ? new File(Url.getFilePath(runInstance.getDeployment().getSource()))
                        : targetDir;
                File deployDir = new File(getRunWorkspace(runInstance), "metadata-deploy");
                MetadataUtils.createPackageFile(deployDir, deployment.getUpsertComponents());
                copyAndTransform(runInstance, sourceDir, deployDir);
                // The output folder points at the prepared deploy folder, not at the retrieved
                // files.
                runInstance.setOutputFolder(Dtils.normalizeFilePath(deployDir.getAbsolutePath()));
            }
        } catch (Exception e) {
            log.error("Error executing retrieval of " + deployment.getName() + " from " + deployment.getSource() + " to "
                    + targetUrl, e);
            markError(runInstance, e);
        }

        finishRun(deployment, runInstance);
        return runInstance;
    }

    /**
     * Writes a package.xml naming the retrieve components followed by the upsert components into
     * targetDir and returns its absolute path.
     */
    private String buildRetrievePackage(Deployment deployment, File targetDir) {
        List<MetadataResource> resources = new ArrayList<>();
        resources.addAll(deployment.getRetrieveComponents());
        resources.addAll(deployment.getUpsertComponents());
        return MetadataUtils.createPackageFile(targetDir, resources).getAbsolutePath();
    }

    /**
     * Copies a retrieve result into the run. Completed and total counts are both set to the number
     * retrieved, so 12 retrieved components show as 12 of 12. The run is saved only when save is
     * set.
     */
    private void applyRetrieveResult(DeploymentRun run, RetrieveResult retrieveResult, boolean save) {
        run.setErrorStatusCode(retrieveResult.getErrorStatusCode());
        run.setMessage(retrieveResult.getDetails());
        run.setComponentsCompletedCount(retrieveResult.getComponentsRetrieved());
        run.setComponentsTotalCount(retrieveResult.getComponentsRetrieved());
        run.setStatus(retrieveResult.getStatus());
        if (save) {
            store.updateRun(run);
        }
    }

    /**
     * Business errors keep their message as written for the user; any other throwable is recorded
     * by its toString, which includes the class name, plus the full stack trace.
     */
    private void markError(DeploymentRun run, Throwable e) {
        run.setStatus(DeploymentStatus.error);
        if (e instanceof BusinessException) {
            run.setMessage(e.getMessage());
        } else {
            run.setMessage(e.toString());
            run.setStackTrace(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Looks up a connection by name, throwing a BusinessException naming it when none is found,
     * and calls ensureConnected before returning it.
     */
    private SalesforceConnection connectTo(String name) {
        SalesforceConnection connection = ConnectionService.instance.findConnectionByName(name);
        if (connection == null) {
            throw new BusinessException("Connection " + name + " not found. "
                    + "It may have been renamed to removed. Please update the Job with correct connection and try again.");
        }
        connection.ensureConnected();
        return connection;
    }

    /**
     * Updates the deployment when its id is already stored, otherwise adds it.
     */
    public void saveDeployment(Deployment deployment) {
        if (store.findDeployment(deployment.getId()) != null) {
            store.updateDeployment(deployment);
        } else {
            store.addDeployment(deployment);
        }
    }

    /**
     * The deep clone goes through saveDeployment, so it is added or updated depending on whether
     * its id is already in the store.
     */
    public void copyDeployment(Deployment deployment) {
        saveDeployment(deployment.deepClone());
    }

    public void removeDeployment(Deployment deployment) {
        store.removeDeployment(deployment);
    }

    /**
     * Each deployment is removed from the store in turn.
     */
    public void deleteDeployments(List<Deployment> deployments) {
        deployments.forEach(d -> store.removeDeployment(d));
    }

    public void deleteRuns(List<DeploymentRun> runs) {
        store.removeRuns(runs);
    }

    public Deployment findDeployment(String nameOrId) {
        return store.findDeployment(nameOrId);
    }

    /**
     * Resolves the target connection from the stored deployment with the run's deployment id, and
     * returns it after ensureConnected.
     */
    public SalesforceConnection getConnection(DeploymentRun run) {
        return ConnectionService.instance.getConnectionByName(Url.getSfdcConnectionName(findDeployment(run.getDeploymentId()).getTarget()))
                .ensureConnected();
    }

    public void renameDeployment(String oldName, String newName) {
        store.replaceSfdcConnection(oldName, newName);
    }

    public List<Deployment> listDeployments() {
        return store.getDeployments();
    }

    /**
     * Looks up the deployment by name or id and returns its runs from the store.
     */
    public List<DeploymentRun> listRuns(String nameOrId) {
        return store.getRuns(store.findDeployment(nameOrId));
    }

    /**
     * Opens the deployment's own file from the store in the editor.
     */
    public void openOutputFolder(Deployment deployment) {
        UiUtils.openFilesInEditor(Dtils.listOf(store.deploymentFile(deployment).getAbsolutePath()));
    }

    /**
     * Treats each id as a deployment name or id and concatenates the runs of every match in input
     * order; a repeated id adds its runs again.
     */
    public List<DeploymentRun> listRunsForIds(List<String> runIds) {
        List<DeploymentRun> runs = new ArrayList<>();
        for (String id : runIds) {
            runs.addAll(listRuns(id));
        }
        return runs;
    }

    public void reloadDeployments() {
        store.reload();
    }

    public File getRunFolder(DeploymentRun run) {
        return store.runFile(run);
    }

    public File getRunWorkspace(DeploymentRun run) {
        return store.runDir(run);
    }

    /**
     * Finds the target connection of the run's deployment by name and cancels the remote
     * deployment on it.
     */
    public void cancelRun(DeploymentRun run, IProgressMonitor monitor) {
        SalesforceConnection connection = ConnectionService.instance
                .findConnectionByName(Url.getSfdcConnectionName(run.getDeployment().getTarget()));
        cancelRemote(connection, run, monitor);
    }

    /**
     * Requests cancellation and saves the run as canceling; the canceled status only arrives when
     * a later polled result maps Canceled through toDeploymentStatus.
     */
    public void cancelRemote(SalesforceConnection connection, DeploymentRun run, IProgressMonitor monitor) {
        connection.getMetadataManager().cancelDeploy(run.getSfdcDeploymentId());
        run.setStatus(DeploymentStatus.canceling);
        store.updateRun(run);
    }

    /**
     * Collects the upsert components of every selected deployment into one manifest and copies its
     * package.xml text to the clipboard. Non-deployment models are ignored, and nothing is copied
     * when none are selected.
     */
    public void previewPackageXml(List<DeploymentBase> models) {
        List<Deployment> deployments = UiUtils.filterByType(models, Deployment.class);
        if (deployments.isEmpty()) {
            return;
        }
        MetadataPackage metadataPackage = new MetadataPackage();
        for (Deployment deployment : deployments) {
            metadataPackage.add(deployment.getUpsertComponents());
        }
        UiUtils.copyToClipboard(metadataPackage.createPackageXml());
    }

}

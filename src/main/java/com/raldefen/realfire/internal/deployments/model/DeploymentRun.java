/*
 * Records one execution of a deployment: its generated id, the owning deployment id, start and end
 * times, status, the operation that ran, and counts for components, tests and coverage. It also
 * keeps the raw DeployResult and a list of messages. The label methods turn those counts into
 * short display texts, and initOperation derives the operation from the attached deployment when
 * none was set. Equality and hashing use the run id alone.
 */
package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.sforce.soap.metadata.DeployResult;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DeploymentRun  {
	/**
	 * Generated per instance with the "deployment-run-" prefix; equals and hashCode depend on it,
	 * so replacing it through setId changes the run's identity.
	 */
	private String id = UiUtils.appendTimestamp("deployment-run-");
	private String deploymentId;
	private ZonedDateTime startTime = ZonedDateTime.now();
	private ZonedDateTime endTime;
	/**
	 * A new run starts pending, and isSuccess answers from this status until setStatus changes it.
	 */
	private DeploymentStatus status = DeploymentStatus.pending;
	private DeploymentRunOperation operation;

	private String warnings;
	private String sfdcDeploymentId;
	private String canceledBy;
	private String canceledByName;
	private String createdBy;
	private String createdByName;
	private String errorStatusCode;
	private String message;
	private String stage;
	private String stackTrace;
	
	/**
	 * The counts stay null until set; the label methods read a null or zero total as nothing
	 * having run.
	 */
	private Integer componentsTotalCount;
	private Integer componentsErrorsCount;
	private Integer componentsCompletedCount;
	
	private Integer testsTotalCount;
	private Integer testsErrorsCount;
	private Integer testsCompletedCount;

	private Deployment deployment;
	/**
	 * The metadata API's DeployResult is kept as received, next to the summarized DeployDetails.
	 */
	private DeployResult deployResult;
	private DeployDetails deployDetails;
	private Integer coveragesTotalCount;
	private Integer coveragesErrorsCount;
	
	/**
	 * Starts empty; setMessages stores the caller's list itself.
	 */
	private List<StatusMessage> messages = new ArrayList<>();
	private String outputFolder;

	/**
	 * Unlike deployment, this reference is transient, so Java serialization leaves it out.
	 */
	transient private Deployment deploymentCurrent;
	
	public Integer getComponentsTotalCount() {
		return componentsTotalCount;
	}
	public DeploymentRun setComponentsTotalCount(Integer resourcesTotalCount) {
		this.componentsTotalCount = resourcesTotalCount;
		return this;
	}
	public Integer getComponentsErrorsCount() {
		return componentsErrorsCount;
	}
	public DeploymentRun setComponentsErrorsCount(Integer resourcesErrorsCount) {
		this.componentsErrorsCount = resourcesErrorsCount;
		return this;
	}
	public Integer getComponentsCompletedCount() {
		return componentsCompletedCount;
	}
	public DeploymentRun setComponentsCompletedCount(Integer resourcesDeployedCount) {
		this.componentsCompletedCount = resourcesDeployedCount;
		return this;
	}
	public Integer getTestsTotalCount() {
		return testsTotalCount;
	}
	public DeploymentRun setTestsTotalCount(Integer testsTotalCount) {
		this.testsTotalCount = testsTotalCount;
		return this;
	}
	public Integer getTestsErrorsCount() {
		return testsErrorsCount;
	}
	public DeploymentRun setTestsErrorsCount(Integer testsErrorsCount) {
		this.testsErrorsCount = testsErrorsCount;
		return this;
	}
	public Integer getTestsCompletedCount() {
		return testsCompletedCount;
	}
	public DeploymentRun setTestsCompletedCount(Integer testsCompletedCount) {
		this.testsCompletedCount = testsCompletedCount;
		return this;
	}

	
	public DeploymentRun setId(String runId) {
		this.id = runId;
		return this;
	}
	
	public ZonedDateTime getStartTime() {
		return startTime;
	}
	/**
	 * startTime is stamped at construction and may be overwritten here; endTime stays null until
	 * set.
	 */
	public DeploymentRun setStartTime(ZonedDateTime executedAt) {
		this.startTime = executedAt;
		return this;
	}
	public String getDeploymentId() {
		return deploymentId;
	}
	public DeploymentRun setDeploymentId(String deployId) {
		this.deploymentId = deployId;
		return this;
	}
	public DeploymentStatus getStatus() {
		return status;
	}
	public DeploymentRun setStatus(DeploymentStatus status) {
		this.status = status;
		return this;
	}
	public boolean isSuccess() {
		return this.status.isSuccess();
	}
	public ZonedDateTime getEndTime() {
		return endTime;
	}
	public DeploymentRun setEndTime(ZonedDateTime finishedAt) {
		this.endTime = finishedAt;
		return this;
	}
	public String getId() {
		return id;
	}
	/**
	 * deploymentCurrent and deployment are separate references, each set on its own.
	 */
	public Deployment getDeploymentCurrent() {
		return deploymentCurrent;
	}
	public DeploymentRun setDeploymentCurrent(Deployment job2) {
		this.deploymentCurrent = job2;
		return this;
	}
	public String getWarnings() {
		return warnings;
	}
	public DeploymentRun setWarnings(String warnings) {
		this.warnings = warnings;
		return this;
	}
	public String getSfdcDeploymentId() {
		return sfdcDeploymentId;
	}
	public DeploymentRun setSfdcDeploymentId(String sfdcDeploymentId) {
		this.sfdcDeploymentId = sfdcDeploymentId;
		return this;
	}
	public String getCanceledBy() {
		return canceledBy;
	}
	public DeploymentRun setCanceledBy(String cancelledBy) {
		this.canceledBy = cancelledBy;
		return this;
	}
	public String getCanceledByName() {
		return canceledByName;
	}
	public DeploymentRun setCanceledByName(String cancelledByName) {
		this.canceledByName = cancelledByName;
		return this;
	}
	public String getErrorStatusCode() {
		return errorStatusCode;
	}
	public DeploymentRun setErrorStatusCode(String errorStatusCode) {
		this.errorStatusCode = errorStatusCode;
		return this;
	}
	public String getMessage() {
		return message;
	}
	public DeploymentRun setMessage(String errorMessage) {
		if ("null".equals(errorMessage)) {
			System.out.println("Setting null!");
		}
		this.message = errorMessage;
		return this;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public DeploymentRun setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}
	public String getCreatedByName() {
		return createdByName;
	}
	public DeploymentRun setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
		return this;
	}
	public String getStage() {
		return stage;
	}
	public DeploymentRun setStage(String stateDetails) {
		this.stage = stateDetails;
		return this;
	}
	public String getStackTrace() {
		return stackTrace;
	}
	public DeploymentRun setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
		return this;
	}
	public Deployment getDeployment() {
		return deployment;
	}
	public DeploymentRun setDeployment(Deployment deploymentUsed) {
		this.deployment = deploymentUsed;
		return this;
	}
	public DeployResult getDeployResult() {
		return deployResult;
	}
	public DeploymentRun setDeployResult(DeployResult deployResult) {
		this.deployResult = deployResult;
		return this;
	}
	public DeployDetails getDeployDetails() {
		return deployDetails;
	}
	public DeploymentRun setDeployDetails(DeployDetails deployDetails) {
		this.deployDetails = deployDetails;
		return this;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Two runs are equal when their ids match, whatever their other fields hold; two runs with
		// null ids are also equal.
		DeploymentRun other = (DeploymentRun) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	public String getStatusLabel() {
		String label = "";
		
		// initOperation runs first, so the operation field is filled before the later branches
		// read it directly. A deploy run yields "Deploy: " followed by the status label, and an
		// operation that matches no branch gets the bare status label.
		if (initOperation().isRetrieve()) {
			label = "Retrieve: ";
		}
		else if (this.operation.isValidate()) {
			label = "Validate: ";
		}
		else if (this.operation.isValidate()) {
			label = "Validate: ";
		}
		else if (this.operation.isDeploy()) {
			label = "Deploy: ";
		}
		else if (this.operation.isQuickDeploy()) {
			label = "Quick Deploy: ";
		}
		
		return label + getStatus().getLabel();
	}
	
	public DeploymentRunOperation initOperation() {
		// Derived once: a deployment whose type is retrieve gives retrieve, any other type gives
		// deploy, and if that lookup fails the fallback is retrieve. The result is cached in the
		// field, so later calls and the label methods see the same operation.
		if (this.operation == null) {
			this.operation = Dtils.tryOf(() -> {
				return getDeployment().getType().isRetrieve() ? DeploymentRunOperation.retrieve : DeploymentRunOperation.deploy;
			}).orElse(DeploymentRunOperation.retrieve);
		}
		
		return this.operation;
	}
	
	public String getComponentsLabel() {
		// Reads the operation field without calling initOperation, so the operation must already
		// be set. With a total of 5, 4 completed and a null error count, the result is "Total: 5,
		// Success: 4, Errors: 0".
		if (getComponentsTotalCount() == null || getComponentsTotalCount() == 0) {
			return this.operation.isRetrieve() ? "Not Retrieved" : "Not Deployed";
		}
		
		return "Total: " + getComponentsTotalCount() + ", Success: " + getComponentsCompletedCount()
			+ ", Errors: " + Dtils.firstNotNull(getComponentsErrorsCount(), 0);
	}
	public String getTestsLabel() {
		// Retrieve runs have no tests, so the label is null and callers must allow for that;
		// getCoverageLabel does the same.
		if (this.operation.isRetrieve()) {
			return null;
		}
		
		// Otherwise built like the components label, with a missing error count shown as 0.
		if (getTestsTotalCount() == null || getTestsTotalCount() == 0) {
			return "Not Run";
		}
		
		return "Total: " + getTestsTotalCount() + ", Success: " + getTestsCompletedCount()
				+ ", Errors: " + Dtils.firstNotNull(getTestsErrorsCount(), 0);
	}
	
	public String getCoverageLabel() {
		if (this.operation.isRetrieve()) {
			return null;
		}
		
		// A total of 10 with 2 errors gives "2 Failures"; only the error count is shown, and the
		// total only decides whether anything was calculated.
		if (this.coveragesTotalCount == null || this.coveragesTotalCount == 0) {
			return "Not Calculated";
		}
		else {
			return getCoveragesErrorsCount() + " Failures";
		}
	}
	
	public Integer getCoveragesErrorsCount() {
		return coveragesErrorsCount;
	}
	public DeploymentRun setCoveragesErrorsCount(Integer coverageWarnings) {
		this.coveragesErrorsCount = coverageWarnings;
		return this;
	}
	
	public Integer getCoveragesTotalCount() {
		return coveragesTotalCount;
	}
	public DeploymentRun setCoveragesTotalCount(Integer coverageTotal) {
		this.coveragesTotalCount = coverageTotal;
		return this;
	}
	public List<StatusMessage> getMessages() {
		return messages;
	}
	public DeploymentRun setMessages(List<StatusMessage> messages) {
		this.messages = messages;
		return this;
	}
	public DeploymentRunOperation getOperation() {
		return operation;
	}
	/**
	 * Once an operation is set here, initOperation keeps it instead of deriving one from the
	 * deployment.
	 */
	public DeploymentRun setOperation(DeploymentRunOperation runType) {
		this.operation = runType;
		return this;
	}
	public String getOutputFolder() {
		return this.outputFolder;
	}
	public DeploymentRun setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
		return this;
	}
}

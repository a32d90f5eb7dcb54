/*
 * Loads the on/off state of triggers, validation rules, workflow rules and flow definitions from
 * an org into an ActionsTogglerModel, deploys changed states back, and keeps named snapshots of
 * those states in a JSON file in the workspace. Loading lists and retrieves metadata into a
 * directory, parses its files into items, then fills audit fields from the listing; flows come
 * from a SOQL query instead. Deploy reads the original files again through model.getRootDir(), so
 * it needs a model built by loadEnablements. Saved states are matched back to items by a
 * type-and-name key.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.metadata.actionstoggler.model.ActionsSavedState;
import com.raldefen.realfire.internal.metadata.actionstoggler.model.ActionsSavedStateContent;
import com.raldefen.realfire.internal.metadata.actionstoggler.model.ActionsSavedStateItem;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.sforce.soap.metadata.ApexCodeUnitStatus;
import com.sforce.soap.metadata.ApexTrigger;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FlowDefinition;
import com.sforce.soap.metadata.ValidationRule;
import com.sforce.soap.metadata.Workflow;
import com.sforce.soap.metadata.WorkflowRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsTogglerHandler {

	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadata.actionstoggler.ActionsTogglerHandler");
	
	private SalesforceConnection conn;
	/**
	 * Shared workspace singleton that owns the saved-states file.
	 */
	private WorkspaceManager workspace = WorkspaceManager.instance;
	
	public ActionsTogglerHandler(SalesforceConnection conn) {
		this.conn = conn;
	}

	/**
	 * Runs the load inside the connection's progress task; any exception thrown while loading or
	 * by successCallback goes to errorCallback instead of reaching the caller.
	 */
	public void fetchEnablements(ActionFilters actionFilters, Consumer<ActionsTogglerModel> successCallback, Consumer<Exception> errorCallback) {
		conn.runWithProgress("Fetching current enablements...", monitor -> {
			try {
				ActionsTogglerModel model = loadEnablements(actionFilters);
				successCallback.accept(model);
			} catch (Exception e) {
				errorCallback.accept(e);
			}
		});
	}

	/**
	 * Flow definitions are queried and added first; the other selected types go through the
	 * list-and-retrieve path below.
	 */
	private ActionsTogglerModel loadEnablements(ActionFilters actionFilters) {
		ActionsTogglerModel model = new ActionsTogglerModel();
		if (actionFilters.hasFlowDefinition()) 
			collectFlowDefinitions(model);

		List<MetadataType> types = new ArrayList<>();
		if (actionFilters.hasValidationRule()) 
			types.add(MetadataType.ValidationRule);
		if (actionFilters.hasApexTrigger())
			types.add(MetadataType.ApexTrigger);
		if (actionFilters.hasWorkflowRule())
			types.add(MetadataType.WorkflowRule);

		// All the metadata (except flow definition) are retrieved and converted into this list
		List<MetadataResource> resources = conn.getMetadataManager().listMetadata(MetadataUtils.createMetadataListReq(types));
		// Retrieval writes the listed resources under one directory, stored on the model because
		// deploy later copies and rereads the original files from it.
		File rootDir = conn.getMetadataManager().retrieve(resources, new NullProgressMonitor()).getRetrieveDir();
		model.setRootDir(rootDir);
		collectApexTriggers(model, rootDir);
		collectValidationRules(model, rootDir);
		collectWorkflowRules(model, rootDir);
		
		// Must run after the collectors, since it fills in the items they created.
		applyResourceMetadata(resources, model);
		
		return model;
	}

	private void applyResourceMetadata(List<MetadataResource> resources, ActionsTogglerModel model) {
		// Keys are type, "-" and full name, compared ignoring case, e.g.
		// "ValidationRule-Account.Rule1". The listing request carries no flow type, so flow items
		// keep the audit values set from their query.
		Map<String, MetadataResource> resourceByKey = Dtils.newMapIgnoreCase();
		for (MetadataResource resource : resources) 
			resourceByKey.put(resource.getType() + "-" + resource.getFullName(), resource);
		for (ActionToggleItem item : model.getItems()) {
			MetadataResource resource = resourceByKey.get(item.getType() + "-" + item.getFullName());
			if (resource != null) {
				item.setRecordId(resource.getId());
				item.setCreatedByName(resource.getCreatedByName());
				item.setCreatedDate(resource.getCreatedDate());
				item.setLastModifiedByName(resource.getLastModifiedByName());
				item.setLastModifiedDate(resource.getLastModifiedDate());
			}
		}
	}

	private void collectApexTriggers(ActionsTogglerModel model, File rootDir) {
		// Only "-meta.xml" files are read; "MyTrigger.trigger-meta.xml" gives "MyTrigger", used as
		// name, full name and label. Only the Active status counts as on.
		Dtils.listFiles(new File(rootDir, "triggers"), "-meta.xml").forEach(metaFile -> {
			ActionToggleItem item = new ActionToggleItem();
			ApexTrigger trigger = MetadataUtils.readFile(metaFile, ApexTrigger.class);
			item.setType(MetadataType.ApexTrigger);
			item.setActive(trigger.getStatus() == ApexCodeUnitStatus.Active);
			item.setVersion(trigger.getApiVersion());
			item.setName(StringUtils.substringBefore(metaFile.getName(), ".trigger-meta.xml"));
			item.setFullName(item.getName());
			item.setLabel(item.getName());
			// The object name comes from the connection's trigger-name map and is null when the
			// trigger is not in it.
			item.setObjectName(resolveTriggerValue(item));
			model.addItem(item);
		});
	}

	private String resolveTriggerValue(ActionToggleItem item) {
		return conn.getTriggerNames().get(item.getName());
	}

	private void collectValidationRules(ActionsTogglerModel model, File rootDir) {
		// One file per object whose base name is the object, e.g. "Account.object" gives
		// "Account"; each validation rule inside becomes one item with full name "Account.<rule>".
		Dtils.listFiles(new File(rootDir, "objects")).forEach(file -> {
			CustomObject customObject = MetadataUtils.readFile(file, CustomObject.class);
			for(ValidationRule vr : customObject.getValidationRules()) {
				ActionToggleItem item = new ActionToggleItem();
				item.setType(MetadataType.ValidationRule);
				item.setObjectName(FilenameUtils.getBaseName(file.getName()));
				item.setFullName(item.getObjectName() + "." + vr.getFullName());
				item.setActive(vr.getActive());
				item.setName(vr.getFullName());
				item.setLabel(vr.getFullName());
				item.setDescription(vr.getDescription());
				model.addItem(item);
			}
		});
	}
	
	private void collectWorkflowRules(ActionsTogglerModel model, File rootDir) {
		// Same shape as validation rules but over workflow files: "Account.workflow" yields object
		// "Account" and one item per workflow rule.
		Dtils.listFiles(new File(rootDir, "workflows")).forEach(file -> {
			Workflow workflow = MetadataUtils.readFile(file, Workflow.class);
			for(WorkflowRule vr : workflow.getRules()) {
				ActionToggleItem item = new ActionToggleItem();
				item.setType(MetadataType.WorkflowRule);
				item.setObjectName(FilenameUtils.getBaseName(file.getName()));
				item.setFullName(item.getObjectName() + "." + vr.getFullName());
				item.setActive(vr.getActive());
				item.setName(vr.getFullName());
				item.setLabel(vr.getFullName());
				item.setDescription(vr.getDescription());
				model.addItem(item);
			}
		});
	}
	
	private void collectFlowDefinitions(ActionsTogglerModel model) {
		// A flow counts as active when it has an active version; its version is the latest version
		// number, which deploy uses as the version to activate.
		conn.runWithProgressFlag("Retriving Process ", true, monitor -> {
			for (SfdcRecord record : conn.queryAllSoqlState(new SoqlQueryState(conn, 
					"Select Id, MasterLabel,description,ActiveVersion.VersionNumber,LatestVersion.VersionNumber,DeveloperName,"
					+ "CreatedBy.Name,CreatedDate, LastModifiedBy.Name, LastModifiedDate From FlowDefinition"), monitor).getRecords()) {
				ActionToggleItem item = new ActionToggleItem();
				item.setType(MetadataType.FlowDefinition);
				item.setActive(record.getParentValue("ActiveVersion.VersionNumber").getValue() != null);
				item.setVersion(TypeUtils.toInteger(record.getParentValue("LatestVersion.VersionNumber").getValue()));
				item.setName(record.getString("DeveloperName"));
				item.setLabel(Dtils.firstNotBlank(record.getString("MasterLabel"), item.getName()));
				item.setDescription(record.getString("description"));
				item.setCreatedByName(record.getString("createdby.name"));
				item.setCreatedDate(record.getDatetime("createddate"));
				item.setLastModifiedByName(record.getString("LastModifiedBy.name"));
				item.setLastModifiedDate(record.getDatetime("LastModifieddate"));
				// Flow items get their id and audit fields here, as they are not part of the
				// metadata listing.
				item.setRecordId(record.getId());
				model.addItem(item);
			}
		});
	}
	
	/**
	 * Builds one package from the items whose active flag differs from the baseline, deploys it as
	 * a zip and then removes the package. Triggers and flows are written per item; rules are
	 * grouped by object first because one object or workflow file carries all its rules.
	 */
	public DeployResult deploy(ActionsTogglerModel model, IProgressMonitor monitor) {
		List<ActionToggleItem> changedItems = model.getChangedItems();
		MetadataPackage mp = new MetadataPackage(conn.getSession().getVersion());
		
		// Object name to its changed rules, ignoring case; the list is put back after each add so
		// the first rule for an object is stored too.
		Map<String, List<ActionToggleItem>> vrItems = Dtils.newMapIgnoreCase();
		Map<String, List<ActionToggleItem>> wrItems = Dtils.newMapIgnoreCase();
		for (ActionToggleItem item : changedItems) {
			if (item.getType() == MetadataType.ApexTrigger) {
				mp.add(item.getType(), item.getName());
				deployTriggerState(model, mp.getDir(), item);
			} else if (item.getType() == MetadataType.ValidationRule) {
				mp.add(item.getType(), item.getObjectName() + "." + item.getName());
				List<ActionToggleItem> objectItems2 = UiUtils.nullToEmptyList(vrItems.get(item.getObjectName()));
				objectItems2.add(item);
				vrItems.put(item.getObjectName(), objectItems2);
			} else if (item.getType() == MetadataType.WorkflowRule) {
				mp.add(item.getType(), item.getObjectName() + "." + item.getName());
				List<ActionToggleItem> objectItems2 = UiUtils.nullToEmptyList(wrItems.get(item.getObjectName()));
				objectItems2.add(item);
				wrItems.put(item.getObjectName(), objectItems2);
			} else if(item.getType() == MetadataType.FlowDefinition) {
				mp.add(item.getType(), item.getName());
				writeFlowDefinition(model, mp.getDir(), item);
			}
		}
		
		// Rule files are written after the loop so each object's file is written once with all of
		// its changed rules.
		if (!vrItems.isEmpty())
			applyValidationRuleStates(model, vrItems, mp.getDir());
		if (!wrItems.isEmpty())
			applyWorkflowRuleStates(model, wrItems, mp.getDir());
		
		DeployResult deployResult = conn.getMetadataManager().deploy(mp.createPackageZipBytes(), monitor);
		mp.cleanup();
		return deployResult;
	}

	/**
	 * For each object, rereads the retrieved object file, keeps only the validation rules that
	 * changed, sets their new active flag and writes that reduced file into the package at the
	 * same relative path. E.g. an object with rules A, B and C where only B changed is written
	 * with B alone.
	 */
	private void applyValidationRuleStates(ActionsTogglerModel model, Map<String, List<ActionToggleItem>> vrItems, File mpDir) {
		for(String astObject : vrItems.keySet()) {
			Map<String, ActionToggleItem> vrItemsByRuleName = Dtils.newMapIgnoreCase();
			for(ActionToggleItem item : vrItems.get(astObject))
				vrItemsByRuleName.put(item.getName(), item);

			String objectFilePath = "/objects/" + astObject + ".object";
			CustomObject object = MetadataUtils.readFile(new File(model.getRootDir() + objectFilePath), CustomObject.class);
			List<ValidationRule> includedRules = new ArrayList<>();
			for(ValidationRule rule : object.getValidationRules()) {
				// Case-insensitive lookup by rule name, the value collectValidationRules stored as
				// the item name.
				ActionToggleItem item = vrItemsByRuleName.get(rule.getFullName());
				if (item == null)
					continue;
				rule.setActive(item.isActive());
				includedRules.add(rule);
			}
			object.setValidationRules(includedRules.toArray(new ValidationRule[includedRules.size()]));

			MetadataUtils.writeFile(new File(mpDir, objectFilePath), object);
		}
	}
	
	/**
	 * Same filtering as for validation rules, applied to the retrieved workflow file so only
	 * changed workflow rules are deployed.
	 */
	private void applyWorkflowRuleStates(ActionsTogglerModel model, Map<String, List<ActionToggleItem>> wrItems, File mpDir) {
		for(String astObject : wrItems.keySet()) {
			Map<String, ActionToggleItem> vrItemsByRuleName = Dtils.newMapIgnoreCase();
			for(ActionToggleItem item : wrItems.get(astObject))
				vrItemsByRuleName.put(item.getName(), item);

			String objectFilePath = "/workflows/" + astObject + ".workflow";
			Workflow object = MetadataUtils.readFile(new File(model.getRootDir() + objectFilePath), Workflow.class);
			List<WorkflowRule> includedRules = new ArrayList<>();
			for(WorkflowRule rule : object.getRules()) {
				ActionToggleItem item = vrItemsByRuleName.get(rule.getFullName());
				if (item == null)
					continue;
				rule.setActive(item.isActive());
				includedRules.add(rule);
			}
			object.setRules(includedRules.toArray(new WorkflowRule[includedRules.size()]));

			MetadataUtils.writeFile(new File(mpDir, objectFilePath), object);
		}
	}

	/**
	 * Writes a new flow definition with only the full name and, when active, the latest version
	 * number as the active one; an inactive item leaves the number unset.
	 */
	private void writeFlowDefinition(ActionsTogglerModel model, File mpDir, ActionToggleItem item) {
		FlowDefinition fd = new FlowDefinition();
		fd.setFullName(item.getName());
		if (item.isActive())
			fd.setActiveVersionNumber((int)item.getVersion());
		MetadataUtils.writeFile(new File(mpDir, "flowDefinitions/" + item.getName() + ".flowDefinition"), fd);
	}
	
	/**
	 * Copies the retrieved trigger into the package, then rewrites the status in the package's
	 * meta file, leaving the retrieved copy untouched.
	 */
	private void deployTriggerState(ActionsTogglerModel model, File mpDir, ActionToggleItem item) {
		MetadataUtils.copyMetadataFile(model.getRootDir(), "triggers/" + item.getName() + ".trigger", mpDir);
		File metaXmlFile = new File(mpDir, "triggers/" + item.getName() + ".trigger-meta.xml"); 
		ApexTrigger trigger = MetadataUtils.readFile(metaXmlFile, ApexTrigger.class);
		trigger.setStatus(item.isActive() ? ApexCodeUnitStatus.Active : ApexCodeUnitStatus.Inactive);
		MetadataUtils.writeFile(metaXmlFile, trigger);
	}
	
	
	/**
	 * Only in-memory flags change: items absent from the saved state keep their flag, and saved
	 * entries with no matching item are ignored; a deploy must follow to reach the org.
	 */
	public void restoreSavedState(String selectedState, ActionsTogglerModel model) {
		ActionsSavedStateContent savedStateContent = loadContent();
		ActionsSavedState savedState = savedStateContent.getSavedState(selectedState);
		
		Map<String, ActionToggleItem> stateByKey = Dtils.newMapIgnoreCase();
		for(ActionToggleItem item : model.getItems()) 
			stateByKey.put(this.enablementKey(item), item);

		savedState.getItems().forEach(savedItem -> {
			ActionToggleItem item = stateByKey.get(savedItemKey(savedItem));
			if (item != null)
				item.setActive(savedItem.isActive());
		});
	}

	/**
	 * Both key builders must produce the same text: type, "-", then "Object.Name", or just the
	 * name when the object is blank, e.g. "ValidationRule-Account.Rule1"; the map ignores case.
	 */
	private String enablementKey(ActionToggleItem item) {
		return item.getType() + "-" + (Dtils.isBlank(item.getObjectName()) ? item.getName() : item.getObjectName() + "." + item.getName());
	}
	private String savedItemKey(ActionsSavedStateItem item) {
		return item.getType() + "-" + (Dtils.isBlank(item.getSobject()) ? item.getName() : item.getSobject() + "." + item.getName());
	}
	
	/**
	 * The new state is built from every item, not only visible or changed ones, and the whole
	 * content is written back.
	 */
	public void saveState(String selectedState, ActionsTogglerModel rightContent) {
		ActionsSavedStateContent content = loadContent();
		
		ActionsSavedState savedState = new ActionsSavedState();
		savedState.setName(selectedState);
		savedState.setItems(rightContent.getItems().stream().map(item -> toSavedItem(item)).collect(Collectors.toList()));
		
		content.add(savedState);
		persistContent(content);
	}

	private void persistContent(ActionsSavedStateContent newContent) {
		workspace.writeJson(workspace.getActionsEnablementSettingsFile(), newContent);
	}

	/**
	 * A null result or a read failure both give empty content; after a failure, the next save or
	 * delete writes a file built from that empty start.
	 */
	private ActionsSavedStateContent loadContent() {
		try {
			return Dtils.firstNotNull(workspace.readJsonOrNew(workspace.getActionsEnablementSettingsFile(), 
					ActionsSavedStateContent.class), new ActionsSavedStateContent());
		} catch(Exception e) {
			logger.error("Exception while reading the saved state content so resetting to empty content", e);
			return new ActionsSavedStateContent();
		}
	}

	/**
	 * Copies only type, object, name and active flag, the fields the restore key and flag need.
	 */
	private ActionsSavedStateItem toSavedItem(ActionToggleItem item) {
		ActionsSavedStateItem savedItem = new ActionsSavedStateItem();
		savedItem.setType(item.getType());
		savedItem.setSobject(item.getObjectName());
		savedItem.setName(item.getName());
		savedItem.setActive(item.isActive());
		return savedItem;
	}

	public List<ActionsSavedState> getSavedStates() {
		return loadContent().getSavedStates();
	}

	public void deleteSavedStates(List<String> selectedStates) {
		ActionsSavedStateContent content = loadContent();
		content.deleteStates(selectedStates);
		persistContent(content);
	}

}

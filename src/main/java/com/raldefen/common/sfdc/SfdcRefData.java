/*
 * Turns two pipe-separated text tables into lookup maps and keeps three fixed lowercase name sets
 * for classifying sObjects. The tables give Metadata API type info and debug log event info, and a
 * directory-to-type index is derived from the type map. The single shared instance loads lazily:
 * every map getter first calls the synchronized init(), which parses the tables on the first
 * successful call and afterwards returns at once. Type lines are read in one pass, linked to their
 * parents and given default labels in a second pass, and only then filtered into the directory
 * index. The three sObject checks read static sets and never trigger loading.
 */
package com.raldefen.common.sfdc;

import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reference data about Salesforce that the APIs do not describe the same way for every org: the
 * Metadata API types (directory, file suffix, folders, -meta.xml files, parent type), the Apex
 * debug log event types, and the sObjects that are setup (metadata) objects, Tooling-only objects
 * or do not support queryMore. Loaded once on first use; names are matched ignoring case.
 */
public class SfdcRefData {
	/**
	 * Sole instance, created eagerly because the constructor is private; creating it parses
	 * nothing, since the tables are read on the first call of init() or of a map getter.
	 */
	public static final SfdcRefData INSTANCE = new SfdcRefData();

	/**
	 * name|directory|suffix|flags|parent type|label. Flags: F members live in folders, M files
	 * have a -meta.xml companion, W package.xml accepts the * wildcard, D deprecated, E the type
	 * only groups its child types, S all members are in one file.
	 */
	private static final String METADATA_TYPES = """
AccountRelationshipShareRule|accountRelationshipShareRules|accountRelationshipShareRule|W||
ActionLinkGroupTemplate|actionLinkGroupTemplates|actionLinkGroupTemplate|W||
ActionOverride|objects|object||CustomObject|
AIApplication|aiApplications|ai|W||AI Application
AIApplicationConfig|aiApplicationConfigs|aiapplicationconfig|W||AI Application Config
AnalyticSnapshot|analyticSnapshots|snapshot|W||
AnimationRule|animationRules|animationRule|W||
ApexClass|classes|cls|MW||
ApexComponent|components|component|MW||
ApexEmailNotifications|apexEmailNotifications|notifications|W||
ApexPage|pages|page|MW||
ApexTestSuite|testSuites|testSuite|W||
ApexTrigger|triggers|trigger|MW||
AppMenu|appMenus|appMenu|W||
AppointmentSchedulingPolicy|appointmentSchedulingPolicies|policy|W||
ApprovalProcess|approvalProcesses|approvalProcess|W||
ArticleType|objects|object|D||
AssignmentRule|assignmentRules|assignmentRules||AssignmentRules|
AssignmentRules|assignmentRules|assignmentRules|W||
AssistantRecommendationType|assistantRecommendationTypes|assistantRecommendationType|WD||
Audience|audience|audience|W||
AuraDefinitionBundle|aura||W||Lightning Component (Aura)
AuthProvider|authproviders|authprovider|W||Auth Provider
AutoResponseRule|autoResponseRules|autoResponseRules||AutoResponseRules|
AutoResponseRules|autoResponseRules|autoResponseRules|W||
BlockchainSettings|settings|settings|WD||
Bot|bots|bot|W||
BotVersion|bots|bot||Bot|
BrandingSet|brandingSets|brandingSet|W||
BusinessProcess|objects|object||CustomObject|
CallCenter|callCenters|callCenter|W||
CampaignInfluenceModel|campaignInfluenceModels|campaignInfluenceModel|W||
CaseSubjectParticle|CaseSubjectParticles|CaseSubjectParticle|W||
Certificate|certs|crt|MW||
ChannelLayout|channelLayouts|channelLayout|W||
ChatterExtension|ChatterExtensions|ChatterExtension|W||
CleanDataService|cleanDataServices|cleanDataService|W||
CMSConnectSource|cmsConnectSource|cmsConnectSource|W||CMS Connect Source
Community|communities|community|W||
CommunityTemplateDefinition|communityTemplateDefinitions|communityTemplateDefinition|W||
CommunityThemeDefinition|communityThemeDefinitions|communityThemeDefinition|W||
CompactLayout|objects|object||CustomObject|
ConnectedApp|connectedApps|connectedApp|W||
ContentAsset|contentassets|asset|MW||
CorsWhitelistOrigin|corsWhitelistOrigins|corsWhitelistOrigin|W||CORS Whitelist Origin
CspTrustedSite|cspTrustedSites|cspTrustedSite|W||CSP Trusted Site
CustomApplication|applications|app|W||
CustomApplicationComponent|customApplicationComponents|customApplicationComponent|W||
CustomFeedFilter|feedFilters|feedFilter|W||
CustomField|objects|object||CustomObject|
CustomHelpMenuSection|customHelpMenuSections|customHelpMenuSection|W||
CustomIndex|customindex|indx|W||
CustomLabel|labels|labels||CustomLabels|
CustomLabels|labels|labels|WES||
CustomMetadata|customMetadata|md|W||
CustomNotificationType|notificationtypes|notiftype|W||
CustomObject|objects|object|W||
CustomObjectTranslation|objectTranslations|objectTranslation|W||
CustomPageWebLink|weblinks|weblink|W||
CustomPermission|customPermissions|customPermission|W||
CustomSite|sites|site|W||
CustomTab|tabs|tab|W||
CustomValue|globalValueSets|globalValueSet||GlobalValueSet|
Dashboard|dashboards|dashboard|F||
DashboardFolder|dashboards||M||
DataCategoryGroup|datacategorygroups|datacategorygroup|W||
DelegateGroup|delegateGroups|delegateGroup|W||
DigitalExperienceBundle|digitalExperiences||W||
Document|documents||FM||
DocumentFolder|documents||M||
DuplicateRule|duplicateRules|duplicateRule|W||
EclairGeoData|EclairGeoData|geodata|MW||
EmailFolder|email||M||
EmailServicesFunction|emailservices|xml|W||
EmailTemplate|email|email|FM||
EmailTemplateFolder|email||MD||
EmbeddedServiceBranding|EmbeddedServiceBranding|EmbeddedServiceBranding|W||
EmbeddedServiceConfig|EmbeddedServiceConfig|EmbeddedServiceConfig|W||
EmbeddedServiceLiveAgent|EmbeddedServiceLiveAgent|EmbeddedServiceLiveAgent|W||
EntitlementProcess|entitlementProcesses|entitlementProcess|W||
EntitlementTemplate|entitlementTemplates|entitlementTemplate|W||
EscalationRule|escalationRules|escalationRules||EscalationRules|
EscalationRules|escalationRules|escalationRules|W||
EventDelivery|eventDeliveries|delivery|W||
EventSubscription|eventSubscriptions|subscription|W||
ExperienceBundle|experiences|site|W||
ExternalDataSource|dataSources|dataSource|W||
ExternalServiceRegistration|externalServiceRegistrations|externalServiceRegistration|W||
FeatureParameterBoolean|featureParameters|featureParameterBoolean|W||
FeatureParameterDate|featureParameters|featureParameterDate|W||
FeatureParameterInteger|featureParameters|featureParameterInteger|W||
FieldSet|objects|object||CustomObject|
FlexiPage|flexipages|flexipage|W||Lightning Page
Flow|flows|flow|W||
FlowCategory|flowCategories|flowCategory|W||
FlowDefinition|flowDefinitions|flowDefinition|W||
Folder|||D||
FolderShare|||D||
GlobalPicklist|globalPicklists|globalPicklist|WD||
GlobalPicklistValue|globalPicklists|globalPicklist|D|GlobalPicklist|
GlobalValueSet|globalValueSets|globalValueSet|W||
GlobalValueSetTranslation|globalValueSetTranslations|globalValueSetTranslation|W||
Group|groups|group|W||
HomePageComponent|homePageComponents|homePageComponent|W||
HomePageLayout|homePageLayouts|homePageLayout|W||
Index|objects|object||CustomObject|
InstalledPackage|installedPackages|installedPackage|W||
KeywordList|moderation|keywords|W||
Layout|layouts|layout|W||Page Layout
LeadConvertSettings|LeadConvertSettings|LeadConvertSetting|W||
Letterhead|letterhead|letter|W||
LightningBolt|lightningBolts|lightningBolt|W||
LightningComponentBundle|lwc||W||Lightning Web Component
LightningExperienceTheme|lightningExperienceThemes|lightningExperienceTheme|W||
LightningMessageChannel|messageChannels|messageChannel|W||
ListView|objects|object||CustomObject|
LiveChatAgentConfig|liveChatAgentConfigs|liveChatAgentConfig|W||
LiveChatButton|liveChatButtons|liveChatButton|W||
LiveChatDeployment|liveChatDeployments|liveChatDeployment|W||
LiveChatSensitiveDataRule|liveChatSensitiveDataRule|liveChatSensitiveDataRule|W||
ManagedContentType|managedContentTypes|managedContentType|W||
MatchingRule|matchingRules|matchingRule||MatchingRules|
MatchingRules|matchingRules|matchingRule|W||
Metadata|||D||
MetadataWithContent|||D||
MilestoneType|milestoneTypes|milestoneType|W||
MlDomain|mlDomains|mlDomain|W||
ModerationRule|moderation|rule|W||
MyDomainDiscoverableLogin|myDomainDiscoverableLogins|myDomainDiscoverableLogin|W||
NamedCredential|namedCredentials|namedCredential|W||
NavigationMenu|navigationMenus|navigationMenu|W||
Network|networks|network|W||
NetworkBranding|networkBranding|networkBranding|MW||
OauthCustomScope|oauthcustomscopes|oauthcustomscope|W||OAuth Custom Scope
OrchestrationContext|orchestrationContexts|orchestrationContext|W||
Package|||D||
PathAssistant|pathAssistants|pathAssistant|W||
PaymentGatewayProvider|paymentGatewayProviders|paymentGatewayProvider|W||
PermissionSet|permissionsets|permissionset|W||
PermissionSetGroup|permissionsetgroups|permissionsetgroup|W||
PermissionSetLicenseDefinition|permissionSetLicenseDefinitions|permissionSetLicenseDefinition|W||
Picklist|objects|object|D|CustomObject|
PlatformCachePartition|cachePartitions|cachePartition|W||
PlatformEventChannel|platformEventChannels|platformEventChannel|W||
PlatformEventChannelMember|platformEventChannelMembers|platformEventChannelMember|W||
Portal|portals|portal|W||
PostTemplate|postTemplates|postTemplate|W||
PresenceDeclineReason|presenceDeclineReasons|presenceDeclineReason|W||
PresenceUserConfig|presenceUserConfigs|presenceUserConfig|W||
Profile|profiles|profile|W||
ProfilePasswordPolicy|profilePasswordPolicies|profilePasswordPolicy|W||
ProfileSessionSetting|profileSessionSettings|profileSessionSetting|W||
Prompt|prompts|prompt|W||
Queue|queues|queue|W||
QueueRoutingConfig|queueRoutingConfigs|queueRoutingConfig|W||
QuickAction|quickActions|quickAction|W||
RecommendationStrategy|recommendationStrategies|recommendationStrategy|W||
RecordActionDeployment|recordActionDeployments|deployment|W||
RecordType|objects|object||CustomObject|
RedirectWhitelistUrl|redirectWhitelistUrls|redirectWhitelistUrl|W||
RemoteSiteSetting|remoteSiteSettings|remoteSite|W||
Report|reports|report|F||
ReportFolder|reports||M||
ReportType|reportTypes|reportType|W||
Role|roles|role|W||
SamlSsoConfig|samlssoconfigs|samlssoconfig|W||SAML SSO Config
Scontrol|scontrols|scf|MWD||S-Control
SearchLayouts|objects|object||CustomObject|
ServiceChannel|serviceChannels|serviceChannel|W||
ServicePresenceStatus|servicePresenceStatuses|servicePresenceStatus|W||
Settings|settings|settings|W||
SharingBaseRule|sharingRules|sharingRules|D|SharingRules|
SharingCriteriaRule|sharingRules|sharingRules||SharingRules|
SharingGuestRule|sharingRules|sharingRules||SharingRules|
SharingOwnerRule|sharingRules|sharingRules||SharingRules|
SharingReason|objects|object||CustomObject|
SharingRecalculation|objects|object||CustomObject|
SharingRules|sharingRules|sharingRules|WE||
SharingSet|sharingSets|sharingSet|W||
SharingTerritoryRule|sharingRules|sharingRules||SharingRules|
SiteDotCom|siteDotComSites|site|MW||
Skill|skills|skill|W||
StandardValueSet|standardValueSets|standardValueSet|||
StandardValueSetTranslation|standardValueSetTranslations|standardValueSetTranslation|W||
StaticResource|staticresources|resource|MW||
SynonymDictionary|synonymDictionaries|synonymDictionary|W||
Territory|territories|territory|W||
Territory2|territory2Models|territory2||Territory2Model|
Territory2Model|territory2Models|territory2Model|W||
Territory2Rule|territory2Models|territory2Rule||Territory2Model|
Territory2Type|territory2Types|territory2Type|W||
TopicsForObjects|topicsForObjects|topicsForObjects|W||
TransactionSecurityPolicy|transactionSecurityPolicies|transactionSecurityPolicy|W||
Translations|translations|translation|W||
UserCriteria|userCriteria|userCriteria|W||
ValidationRule|objects|object||CustomObject|
WaveApplication|wave|wapp|W||
WaveDashboard|wave|wdash|W||
WaveDataflow|wave|wdf|W||
WaveDataset|wave|wds|W||
WaveLens|wave|wlens|W||
WaveRecipe|wave|wdpr|W||
WaveTemplateBundle|waveTemplates||W||
WaveXmd|wave|xmd|W||
WebLink|objects|object||CustomObject|
Workflow|workflows|workflow|W||
WorkflowAlert|workflows|workflow||Workflow|
WorkflowFieldUpdate|workflows|workflow||Workflow|
WorkflowFlowAction|workflows|workflow||Workflow|
WorkflowKnowledgePublish|workflows|workflow||Workflow|
WorkflowOutboundMessage|workflows|workflow||Workflow|
WorkflowRule|workflows|workflow||Workflow|
WorkflowSend|workflows|workflow||Workflow|
WorkflowTask|workflows|workflow||Workflow|
WorkSkillRouting|workSkillRoutings|workSkillRouting|W||
AccountSettings|settings|settings|||
ActivitiesSettings|settings|settings|||
AddressSettings|settings|settings|||
BusinessHoursSettings|settings|settings|||
CaseSettings|settings|settings|||
CompanySettings|settings|settings|||
ContractSettings|settings|settings|||
EntitlementSettings|settings|settings|||
FileUploadAndDownloadSecuritySettings|settings|settings|||
ForecastingSettings|settings|settings|||
IdeasSettings|settings|settings|||
KnowledgeSettings|settings|settings|||
LiveAgentSettings|settings|settings|||
MobileSettings|settings|settings|||
NameSettings|settings|settings|||
OpportunitySettings|settings|settings|||
OrderSettings|settings|settings|||
OrgPreferenceSettings|settings|settings|||
PathAssistantSettings|settings|settings|||
ProductSettings|settings|settings|||
QuoteSettings|settings|settings|||
SearchSettings|settings|settings|||
SecuritySettings|settings|settings|||
SocialCustomerServiceSettings|settings|settings|||
TerritorySettings|settings|settings|||
			""";

	/** type|category|level at which it is logged|description */
	private static final String LOG_EVENT_TYPES = """
BULK_HEAP_ALLOCATE|Apex Code|FINEST|Number of bytes allocated.
CALLOUT_REQUEST|Callout|INFO|Request sent to an external server, e.g. an HTTP callout or web service call.
CALLOUT_RESPONSE|Callout|INFO|Response received from an external server.
CODE_UNIT_STARTED|Apex Code|ERROR|Start of a code unit, e.g. a trigger, web service or anonymous block.
CODE_UNIT_FINISHED|Apex Code|ERROR|End of a code unit.
CONSTRUCTOR_ENTRY|Apex Code|FINE|Entry into a constructor.
CONSTRUCTOR_EXIT|Apex Code|FINE|Exit from a constructor.
CUMULATIVE_LIMIT_USAGE|Apex Profiling|INFO|Start of the cumulative limit usage section.
CUMULATIVE_LIMIT_USAGE_END|Apex Profiling|INFO|End of the cumulative limit usage section.
CUMULATIVE_PROFILING|Apex Profiling|FINE|Profiling information of the transaction.
CUMULATIVE_PROFILING_BEGIN|Apex Profiling|FINE|Start of the cumulative profiling section.
CUMULATIVE_PROFILING_END|Apex Profiling|FINE|End of the cumulative profiling section.
DML_BEGIN|DB|INFO|Start of a DML operation, with the operation, object type and row count.
DML_END|DB|INFO|End of a DML operation.
EMAIL_QUEUE|Apex Code|INFO|An email queued to be sent.
ENTERING_MANAGED_PKG|Apex Code|FINE|Entry into code of a managed package (its details are not logged).
EXCEPTION_THROWN|Apex Code|INFO|An exception thrown, with its type and message.
EXECUTION_STARTED|Apex Code|ERROR|Start of the execution of the transaction.
EXECUTION_FINISHED|Apex Code|ERROR|End of the execution of the transaction.
FATAL_ERROR|Apex Code|ERROR|An unhandled exception that ended the transaction.
FLOW_ACTIONCALL_DETAIL|Workflow|FINER|Details of an action call of a flow.
FLOW_ASSIGNMENT_DETAIL|Workflow|FINER|Details of an assignment of a flow.
FLOW_CREATE_INTERVIEW_BEGIN|Workflow|INFO|Start of the creation of a flow interview.
FLOW_CREATE_INTERVIEW_END|Workflow|INFO|End of the creation of a flow interview.
FLOW_ELEMENT_BEGIN|Workflow|FINE|Start of a flow element.
FLOW_ELEMENT_END|Workflow|FINE|End of a flow element.
FLOW_ELEMENT_ERROR|Workflow|ERROR|An error of a flow element.
FLOW_START_INTERVIEW_BEGIN|Workflow|INFO|Start of a flow interview.
FLOW_START_INTERVIEW_END|Workflow|INFO|End of a flow interview.
FLOW_START_INTERVIEWS_BEGIN|Workflow|INFO|Start of a batch of flow interviews.
FLOW_START_INTERVIEWS_END|Workflow|INFO|End of a batch of flow interviews.
HEAP_ALLOCATE|Apex Code|FINER|Number of bytes of heap allocated at a line.
HEAP_DEALLOCATE|Apex Code|FINER|Number of bytes of heap released.
IDEAS_QUERY_EXECUTE|DB|FINEST|A query of ideas.
LIMIT_USAGE|Apex Profiling|FINEST|Usage of a limit at a point of the code.
LIMIT_USAGE_FOR_NS|Apex Profiling|FINEST|Limit usage of a namespace.
METHOD_ENTRY|Apex Code|FINE|Entry into a method.
METHOD_EXIT|Apex Code|FINE|Exit from a method.
NAMED_CREDENTIAL_REQUEST|Callout|INFO|Request sent through a named credential.
NAMED_CREDENTIAL_RESPONSE|Callout|INFO|Response received through a named credential.
ORG_CACHE_GET_BEGIN|Apex Code|FINEST|Start of a read from the org cache.
ORG_CACHE_GET_END|Apex Code|FINEST|End of a read from the org cache.
ORG_CACHE_PUT_BEGIN|Apex Code|FINEST|Start of a write to the org cache.
ORG_CACHE_PUT_END|Apex Code|FINEST|End of a write to the org cache.
ORG_CACHE_REMOVE_BEGIN|Apex Code|FINEST|Start of a removal from the org cache.
ORG_CACHE_REMOVE_END|Apex Code|FINEST|End of a removal from the org cache.
PUSH_TRACE_FLAGS|System|INFO|New trace flags applied, e.g. when entering a class with its own flags.
POP_TRACE_FLAGS|System|INFO|Trace flags restored after leaving such a class.
SAVEPOINT_ROLLBACK|DB|INFO|A rollback to a savepoint.
SAVEPOINT_SET|DB|INFO|A savepoint set.
SESSION_CACHE_GET_BEGIN|Apex Code|FINEST|Start of a read from the session cache.
SESSION_CACHE_GET_END|Apex Code|FINEST|End of a read from the session cache.
SESSION_CACHE_PUT_BEGIN|Apex Code|FINEST|Start of a write to the session cache.
SESSION_CACHE_PUT_END|Apex Code|FINEST|End of a write to the session cache.
SESSION_CACHE_REMOVE_BEGIN|Apex Code|FINEST|Start of a removal from the session cache.
SESSION_CACHE_REMOVE_END|Apex Code|FINEST|End of a removal from the session cache.
SOQL_EXECUTE_BEGIN|DB|INFO|Start of a SOQL query, with its text and aggregations.
SOQL_EXECUTE_END|DB|INFO|End of a SOQL query, with the number of rows.
SOQL_EXECUTE_EXPLAIN|DB|FINEST|Query plan of a SOQL query.
SOSL_EXECUTE_BEGIN|DB|INFO|Start of a SOSL search.
SOSL_EXECUTE_END|DB|INFO|End of a SOSL search.
STACK_FRAME_VARIABLE_LIST|Apex Profiling|FINE|Variables of a stack frame.
STATEMENT_EXECUTE|Apex Code|FINER|An executed statement.
STATIC_VARIABLE_LIST|Apex Profiling|FINE|Static variables and their values.
SYSTEM_CONSTRUCTOR_ENTRY|System|FINE|Entry into a system constructor.
SYSTEM_CONSTRUCTOR_EXIT|System|FINE|Exit from a system constructor.
SYSTEM_METHOD_ENTRY|System|FINE|Entry into a system method.
SYSTEM_METHOD_EXIT|System|FINE|Exit from a system method.
SYSTEM_MODE_ENTER|System|INFO|Entry into system mode.
SYSTEM_MODE_EXIT|System|INFO|Exit from system mode.
TOTAL_EMAIL_RECIPIENTS_QUEUED|Apex Code|FINE|Number of email recipients queued.
USER_DEBUG|Apex Code|DEBUG|A System.debug statement, with its log level and message.
USER_INFO|Apex Code|ERROR|The user, time zone and locale of the transaction.
VALIDATION_ERROR|Validation|INFO|A validation rule error message.
VALIDATION_FAIL|Validation|INFO|A validation rule that failed.
VALIDATION_FORMULA|Validation|INFO|The formula of a validation rule and the values it used.
VALIDATION_PASS|Validation|INFO|A validation rule that passed.
VALIDATION_RULE|Validation|INFO|A validation rule being evaluated.
VARIABLE_ASSIGNMENT|Apex Code|FINEST|A value assigned to a variable.
VARIABLE_SCOPE_BEGIN|Apex Code|FINEST|Declaration of a variable.
VARIABLE_SCOPE_END|Apex Code|FINEST|End of the scope of a variable.
VF_APEX_CALL_START|Visualforce|INFO|Start of an Apex call from a Visualforce page.
VF_APEX_CALL_END|Visualforce|INFO|End of an Apex call from a Visualforce page.
VF_DESERIALIZE_VIEWSTATE_BEGIN|Visualforce|INFO|Start of the deserialization of the view state.
VF_DESERIALIZE_VIEWSTATE_END|Visualforce|INFO|End of the deserialization of the view state.
VF_EVALUATE_FORMULA_BEGIN|Visualforce|FINER|Start of the evaluation of a Visualforce formula.
VF_EVALUATE_FORMULA_END|Visualforce|FINER|End of the evaluation of a Visualforce formula.
VF_PAGE_MESSAGE|Apex Code|INFO|A message added to a Visualforce page.
VF_SERIALIZE_VIEWSTATE_BEGIN|Visualforce|INFO|Start of the serialization of the view state.
VF_SERIALIZE_VIEWSTATE_END|Visualforce|INFO|End of the serialization of the view state.
WF_ACTION|Workflow|INFO|A workflow action.
WF_ACTIONS_END|Workflow|INFO|End of the workflow actions.
WF_CRITERIA_BEGIN|Workflow|INFO|Start of the evaluation of a workflow rule's criteria.
WF_CRITERIA_END|Workflow|INFO|End of the evaluation of a workflow rule's criteria.
WF_EMAIL_ALERT|Workflow|INFO|A workflow email alert.
WF_FIELD_UPDATE|Workflow|INFO|A workflow field update.
WF_FORMULA|Workflow|INFO|The formula of a workflow rule and its values.
WF_RULE_EVAL_BEGIN|Workflow|INFO|Start of the evaluation of workflow rules.
WF_RULE_EVAL_END|Workflow|INFO|End of the evaluation of workflow rules.
WF_RULE_EVAL_VALUE|Workflow|INFO|A value used in a workflow rule evaluation.
WF_RULE_NOT_EVALUATED|Workflow|INFO|A workflow rule not evaluated.
WF_TIME_TRIGGER|Workflow|INFO|A time-based workflow action queued.
			""";

	/**
	 * Lowercase names of setup sObjects, built during class initialization through lowerSet.
	 * isMetadataObject therefore works without init() and matches any input case: "APEXCLASS" and
	 * "apexclass" both hit the entry made from "ApexClass".
	 */
	private static final Set<String> METADATA_OBJECTS = lowerSet("ApexClass", "ApexComponent", "ApexPage",
			"ApexTrigger", "ApexTestQueueItem", "ApexTestResult", "ApexTestRunResult", "ApexLog", "AsyncApexJob",
			"AuraDefinition", "AuraDefinitionBundle", "BrandTemplate", "BusinessProcess", "CronTrigger", "CronJobDetail",
			"CustomPermission", "Dashboard", "Document", "EmailTemplate", "Folder", "Group", "GroupMember",
			"Organization", "PermissionSet", "PermissionSetAssignment", "PermissionSetGroup",
			"PermissionSetLicense", "Profile", "QueueSobject", "RecordType", "Report", "SetupAuditTrail",
			"SetupEntityAccess", "Site", "StaticResource", "UserRole", "UserLicense", "Network", "ObjectPermissions",
			"FieldPermissions", "TabDefinition", "EntityDefinition", "FieldDefinition");

	/**
	 * Lowercase names read by isNoQueryMoreObject; like the other two sets it is unmodifiable and
	 * is looked up with the lowercased input.
	 */
	private static final Set<String> NO_QUERY_MORE_OBJECTS = lowerSet("UserRecordAccess", "RecentlyViewed",
			"ContentDocumentLink", "ContentFolderItem", "ContentFolderMember", "DataStatistics", "FlexQueueItem");

	/**
	 * Lowercase names read by isToolingObject. Some of them, such as CustomObject and Flow, are
	 * also type names in METADATA_TYPES, but the two lookups are independent of each other.
	 */
	private static final Set<String> TOOLING_OBJECTS = lowerSet("ApexClassMember", "ApexCodeCoverage",
			"ApexCodeCoverageAggregate", "ApexComponentMember", "ApexExecutionOverlayAction",
			"ApexExecutionOverlayResult", "ApexOrgWideCoverage", "ApexPageMember", "ApexTriggerMember",
			"CompactLayout", "ContainerAsyncRequest", "CustomField", "CustomObject", "CustomTab", "DebugLevel",
			"DeployDetails", "FlexiPage", "Flow", "FlowDefinition", "HeapDump", "Layout", "MetadataContainer",
			"ProfileLayout", "SearchLayout", "SymbolTable", "TraceFlag", "ValidationRule", "WebLink",
			"WorkflowAlert", "WorkflowFieldUpdate", "WorkflowOutboundMessage", "WorkflowRule", "WorkflowTask");

	/**
	 * Type info by name, with case-insensitive keys and order. It stays null until init()
	 * finishes, and init() assigns it last, so a non-null value means all three maps are ready.
	 */
	private Map<String, MetadataTypeInfo> metadataTypes;
	/**
	 * Directory name (any case) to the top-level type that owns it; only types that pass the
	 * filter in init() get an entry.
	 */
	private Map<String, MetadataType> typesByFolder;
	/**
	 * Log event info by exact event name in table order, wrapped unmodifiable before it is
	 * published.
	 */
	private Map<String, LogEventTypeInfo> logEventTypes;

	/**
	 * Private so that INSTANCE is the only object and every caller shares one set of loaded maps.
	 */
	private SfdcRefData() {
	}

	/**
	 * Lowercases each name into a sorted set and wraps the set unmodifiable. Names that differ
	 * only in case collapse into one entry, and no arguments give an empty set.
	 */
	private static Set<String> lowerSet(String... names) {
		Set<String> set = new TreeSet<>();
		for (String n : names)
			set.add(n.toLowerCase());
		return Collections.unmodifiableSet(set);
	}

	/** Loads the reference data if not loaded yet. */
	public synchronized void init() {
		// Returns at once on every call after the first successful load. If parsing throws part
		// way, no field has been assigned yet, so metadataTypes stays null and the next call
		// starts over.
		if (metadataTypes != null)
			return;
		// Case-insensitive keys let getMetadataType("apexclass") find ApexClass. The same
		// comparator makes values() iterate in case-insensitive alphabetical order, and the
		// directory pass below depends on that order.
		Map<String, MetadataTypeInfo> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Lines are split on "\n" only; each is trimmed before its fields are cut, so surrounding
		// whitespace never reaches the name or the label.
		for (String line : METADATA_TYPES.split("\n")) {
			// Whitespace-only lines add no type.
			if (line.isBlank())
				continue;
			// The -1 limit keeps trailing empty fields. "ApexClass|classes|cls|MW||" gives six
			// parts with p[4] and p[5] empty, whereas the default split would drop them and p[5]
			// would be out of bounds. Every line therefore needs at least five separators.
			String[] p = line.trim().split("\\|", -1);
			// Flags are tested as single letters with contains, so their order does not matter.
			// "MWD" (Scontrol) sets hasMetaXml, supportsWildCards and deprecated, and an empty
			// flags field leaves all five booleans false.
			String flags = p[3];
			// Empty directory, suffix and label fields become null, so later checks test for null.
			// For example, AuraDefinitionBundle gets a null suffix, and Folder gets a null
			// directory and a null suffix.
			MetadataTypeInfo info = new MetadataTypeInfo().setName(p[0]).setFolder(emptyToNull(p[1]))
					.setExtn(emptyToNull(p[2])).setInFolders(flags.contains("F")).setHasMetaXml(flags.contains("M"))
					.setSupportsWildCards(flags.contains("W")).setDeprecated(flags.contains("D"))
					.setSingleFile(flags.contains("S")).setLabel(emptyToNull(p[5]));
			// Only the parent's name is stored here; the parent object is linked in the next loop,
			// because the parent's line may not have been read yet.
			info.setParentName(emptyToNull(p[4]));
			// A single-file type uses its own name as its file name. In this table only
			// CustomLabels carries the S flag, so it gets "CustomLabels".
			if (info.isSingleFile())
				info.setSingleFileName(info.getName());
			// A later line whose name equals an earlier one ignoring case replaces the earlier
			// entry, since the keys compare case-insensitively.
			types.put(info.getName(), info);
		}
		// Second pass over the complete map. ActionOverride names CustomObject as its parent, but
		// CustomObject's line comes far later, so linking while parsing would not find it.
		for (MetadataTypeInfo info : types.values()) {
			// A parent name that is absent from the table links a null parent.
			if (info.getParentName() != null)
				info.setParent(types.get(info.getParentName()));
			// Types without a label in the table, which are most of them, get getEffectiveLabel().
			// In the same iteration this runs after setParent.
			if (info.getLabel() == null)
				info.setLabel(info.getEffectiveLabel());
			// The label is kept unchanged when it already ends in "s"; otherwise "s" is appended.
			// For example, "Page Layout" becomes "Page Layouts" and "SAML SSO Config" becomes
			// "SAML SSO Configs".
			if (info.getPluralLabel() == null)
				info.setPluralLabel(info.getLabel().endsWith("s") ? info.getLabel() : info.getLabel() + "s");
		}
		// Built only after the type map is complete. Its keys are case-insensitive too, so
		// "Classes" and "classes" give the same type.
		Map<String, MetadataType> byFolder = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Iterates in case-insensitive name order, and that order decides which type keeps a
		// shared directory below.
		for (MetadataTypeInfo info : types.values()) {
			// A directory belongs to the top-level type that owns it, not to a folder type or a
			// settings type sharing it.
			if (info.getFolder() == null || info.getParentName() != null || info.isDeprecated()
					|| !MetadataType.isValid(info.getName()))
				continue;
			// Reached only for names that isValid accepted above, so the conversion always has a
			// constant for the name.
			MetadataType type = MetadataType.getType(info.getName());
			// Settings itself owns "settings". The many ...Settings types that share that
			// directory, such as AccountSettings, are skipped.
			if (type.isFolderType() || ("settings".equals(info.getFolder()) && type != MetadataType.Settings))
				continue;
			// putIfAbsent keeps the first type reached in name order. "moderation" is listed for
			// both KeywordList and ModerationRule; KeywordList comes first, so it keeps the
			// directory, provided both pass the checks above.
			byFolder.putIfAbsent(info.getFolder(), type);
		}
		// LinkedHashMap keeps the table order for getLogEventTypes. Its keys compare exactly, so,
		// unlike type names, event names must be given in the table's upper case, and "user_debug"
		// finds nothing.
		Map<String, LogEventTypeInfo> events = new LinkedHashMap<>();
		for (String line : LOG_EVENT_TYPES.split("\n")) {
			if (line.isBlank())
				continue;
			String[] p = line.trim().split("\\|", -1);
			// Parts are name, category, log level and description. The USER_DEBUG line gives
			// category "Apex Code" and level "DEBUG". A repeated name would replace the value but
			// keep the first position.
			events.put(p[0], new LogEventTypeInfo(p[0], p[1], p[2], p[3]));
		}
		// The maps are published only after all three are complete. metadataTypes goes last
		// because init() uses it as the loaded flag.
		typesByFolder = byFolder;
		logEventTypes = Collections.unmodifiableMap(events);
		metadataTypes = types;
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	/** Reference info of the metadata type (any case), or null when unknown. */
	public MetadataTypeInfo getMetadataType(String name) {
		init();
		// The null guard is needed because the case-insensitive comparator cannot compare a null
		// key. Any other name matches ignoring case, so "customobject" gives the CustomObject
		// entry.
		return name == null ? null : metadataTypes.get(name);
	}

	public Collection<MetadataTypeInfo> getMetadataTypeInfos() {
		init();
		// The result is an unmodifiable view in case-insensitive name order. The MetadataTypeInfo
		// objects in it are the same shared instances that getMetadataType returns.
		return Collections.unmodifiableCollection(metadataTypes.values());
	}

	/**
	 * The type whose files are retrieved into that directory (e.g. "classes" gives ApexClass), or
	 * null, also for a path below it.
	 */
	public MetadataType getMetadataTypeByFolder(String folder) {
		init();
		// Matches only a whole directory name, in any case: "classes" or "CLASSES" give ApexClass,
		// but "classes/A.cls" gives null. A null input returns null without reaching the
		// comparator.
		return folder == null ? null : typesByFolder.get(folder);
	}

	/** Debug log event types by name. */
	public Map<String, LogEventTypeInfo> getLogEventTypes() {
		init();
		// Returns the unmodifiable map itself, in table order, so callers can read entries but
		// cannot add or remove any.
		return logEventTypes;
	}

	/** Reference info of the debug log event type, or null when unknown. */
	public LogEventTypeInfo getLogEventTypeInfo(String type) {
		init();
		// Exact-case lookup: "FATAL_ERROR" gives its entry, while "fatal_error" gives null.
		return type == null ? null : logEventTypes.get(type);
	}

	/** Whether the sObject (lowercase or any case) is a setup/metadata object such as ApexClass. */
	public boolean isMetadataObject(String sobjectName) {
		// Does not call init(), because the name set is ready from class initialization. The input
		// is lowercased before the lookup, and null gives false.
		return sobjectName != null && METADATA_OBJECTS.contains(sobjectName.toLowerCase());
	}

	/** Whether queries on the sObject do not support fetching further batches (queryMore). */
	public boolean isNoQueryMoreObject(String sobjectName) {
		// Lowercases the input, so "recentlyviewed" matches RecentlyViewed; null gives false.
		return sobjectName != null && NO_QUERY_MORE_OBJECTS.contains(sobjectName.toLowerCase());
	}

	/** Whether the sObject is served (and changed) through the Tooling API. */
	public boolean isToolingObject(String sobjectName) {
		// Uses the same lowercase lookup as the other sObject checks. Only this set is tested, so
		// a type name from METADATA_TYPES counts only when it is listed here.
		return sobjectName != null && TOOLING_OBJECTS.contains(sobjectName.toLowerCase());
	}
}

/*
 * Enumerates the metadata types and answers questions about each one, mostly by looking up its
 * reference info by constant name on every call. Names are resolved through a case-insensitive map
 * built once when the class loads, so "apexclass" and "ApexClass" both give ApexClass. Folder
 * relations are fixed in two switches here, while the folder directory, the parent and child types
 * and the flags come from getInfo. Constant names are used as keys in manifests and lookups, so
 * renaming a constant changes those keys.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.sfdc.SfdcRefData;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Metadata API types known to the application. Constant names are the Metadata API type names
 * (as used in package.xml and by listMetadata/retrieve). Their directories, suffixes and parent
 * types come from the reference data (SfdcRefData).
 */
public enum MetadataType implements UILabelProvider {
	/**
	 * getInfo looks each constant up in the reference data by its name().
	 */
	AccountRelationshipShareRule,
	AccountSettings,
	ActionLinkGroupTemplate,
	ActionOverride,
	ActivitiesSettings,
	AddressSettings,
	AIApplication,
	AIApplicationConfig,
	AnalyticSnapshot,
	AnimationRule,
	ApexClass,
	ApexComponent,
	ApexEmailNotifications,
	ApexPage,
	ApexTestSuite,
	ApexTrigger,
	AppMenu,
	AppointmentSchedulingPolicy,
	ApprovalProcess,
	ArticleType,
	AssignmentRule,
	AssignmentRules,
	AssistantRecommendationType,
	Audience,
	AuraDefinitionBundle,
	AuthProvider,
	AutoResponseRule,
	AutoResponseRules,
	BlockchainSettings,
	Bot,
	BotVersion,
	BrandingSet,
	BusinessHoursSettings,
	BusinessProcess,
	CallCenter,
	CampaignInfluenceModel,
	CaseSettings,
	CaseSubjectParticle,
	Certificate,
	ChannelLayout,
	ChatterExtension,
	CleanDataService,
	CMSConnectSource,
	Community,
	CommunityTemplateDefinition,
	CommunityThemeDefinition,
	CompactLayout,
	CompanySettings,
	ConnectedApp,
	ContentAsset,
	ContractSettings,
	CorsWhitelistOrigin,
	CspTrustedSite,
	CustomApplication,
	CustomApplicationComponent,
	CustomFeedFilter,
	CustomField,
	CustomHelpMenuSection,
	CustomIndex,
	CustomLabel,
	CustomLabels,
	CustomMetadata,
	CustomNotificationType,
	CustomObject,
	CustomObjectTranslation,
	CustomPageWebLink,
	CustomPermission,
	CustomSite,
	CustomTab,
	CustomValue,
	Dashboard,
	DashboardFolder,
	DataCategoryGroup,
	DelegateGroup,
	DigitalExperienceBundle,
	Document,
	DocumentFolder,
	DuplicateRule,
	EclairGeoData,
	EmailFolder,
	EmailServicesFunction,
	EmailTemplate,
	EmailTemplateFolder,
	EmbeddedServiceBranding,
	EmbeddedServiceConfig,
	EmbeddedServiceLiveAgent,
	EntitlementProcess,
	EntitlementSettings,
	EntitlementTemplate,
	EscalationRule,
	EscalationRules,
	EventDelivery,
	EventSubscription,
	ExperienceBundle,
	ExternalDataSource,
	ExternalServiceRegistration,
	FeatureParameterBoolean,
	FeatureParameterDate,
	FeatureParameterInteger,
	FieldSet,
	FileUploadAndDownloadSecuritySettings,
	FlexiPage,
	Flow,
	FlowCategory,
	FlowDefinition,
	Folder,
	FolderShare,
	ForecastingSettings,
	GlobalPicklist,
	GlobalPicklistValue,
	GlobalValueSet,
	GlobalValueSetTranslation,
	Group,
	HomePageComponent,
	HomePageLayout,
	IdeasSettings,
	Index,
	InstalledPackage,
	KeywordList,
	KnowledgeSettings,
	Layout,
	LeadConvertSettings,
	Letterhead,
	LightningBolt,
	LightningComponentBundle,
	LightningExperienceTheme,
	LightningMessageChannel,
	ListView,
	LiveAgentSettings,
	LiveChatAgentConfig,
	LiveChatButton,
	LiveChatDeployment,
	LiveChatSensitiveDataRule,
	ManagedContentType,
	MatchingRule,
	MatchingRules,
	Metadata,
	MetadataWithContent,
	MilestoneType,
	MlDomain,
	MobileSettings,
	ModerationRule,
	MyDomainDiscoverableLogin,
	NamedCredential,
	NameSettings,
	NavigationMenu,
	Network,
	NetworkBranding,
	OauthCustomScope,
	OpportunitySettings,
	OrchestrationContext,
	OrderSettings,
	OrgPreferenceSettings,
	Package,
	PathAssistant,
	PathAssistantSettings,
	PaymentGatewayProvider,
	PermissionSet,
	PermissionSetGroup,
	PermissionSetLicenseDefinition,
	Picklist,
	PlatformCachePartition,
	PlatformEventChannel,
	PlatformEventChannelMember,
	Portal,
	PostTemplate,
	PresenceDeclineReason,
	PresenceUserConfig,
	ProductSettings,
	Profile,
	ProfilePasswordPolicy,
	ProfileSessionSetting,
	Prompt,
	Queue,
	QueueRoutingConfig,
	QuickAction,
	QuoteSettings,
	RecommendationStrategy,
	RecordActionDeployment,
	RecordType,
	RedirectWhitelistUrl,
	RemoteSiteSetting,
	Report,
	ReportFolder,
	ReportType,
	Role,
	SamlSsoConfig,
	Scontrol,
	SearchLayouts,
	SearchSettings,
	SecuritySettings,
	ServiceChannel,
	ServicePresenceStatus,
	Settings,
	SharingBaseRule,
	SharingCriteriaRule,
	SharingGuestRule,
	SharingOwnerRule,
	SharingReason,
	SharingRecalculation,
	SharingRules,
	SharingSet,
	SharingTerritoryRule,
	SiteDotCom,
	Skill,
	SocialCustomerServiceSettings,
	StandardValueSet,
	StandardValueSetTranslation,
	StaticResource,
	SynonymDictionary,
	Territory,
	Territory2,
	Territory2Model,
	Territory2Rule,
	Territory2Type,
	TerritorySettings,
	TopicsForObjects,
	TransactionSecurityPolicy,
	Translations,
	UserCriteria,
	ValidationRule,
	WaveApplication,
	WaveDashboard,
	WaveDataflow,
	WaveDataset,
	WaveLens,
	WaveRecipe,
	WaveTemplateBundle,
	WaveXmd,
	WebLink,
	Workflow,
	WorkflowAlert,
	WorkflowFieldUpdate,
	WorkflowFlowAction,
	WorkflowKnowledgePublish,
	WorkflowOutboundMessage,
	WorkflowRule,
	WorkflowSend,
	WorkflowTask,
	WorkSkillRouting;

	/**
	 * CASE_INSENSITIVE_ORDER makes the TreeMap compare keys ignoring case, so any casing of a
	 * constant name finds it.
	 */
	private static final Map<String, MetadataType> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static {
		// The static block runs after all constants are created, so values() is complete here.
		for (MetadataType t : values())
			byName.put(t.name(), t);
	}

	/** Whether the name (any case) is a known metadata type. */
	public static boolean isValid(String name) {
		// The null check is needed because the comparator of this TreeMap would be handed null,
		// and CASE_INSENSITIVE_ORDER throws on null.
		return name != null && byName.containsKey(name);
	}

	/** The type for the name (any case), or null when the name is not a known type. */
	public static MetadataType getType(String name) {
		// getParent relies on this returning null for a null name instead of throwing.
		return name == null ? null : byName.get(name);
	}

	/** Reference info of this type (directory, suffix, folders, children). */
	public MetadataTypeInfo getInfo() {
		// Every accessor below goes through this lookup once per call; nothing is cached in the
		// enum.
		return SfdcRefData.INSTANCE.getMetadataType(name());
	}

	public String getLabel() {
		return getInfo().getEffectiveLabel();
	}

	@Override
	public String getUILabel() {
		return getLabel();
	}

	/** Directory of this type's files in a retrieve, e.g. "classes". */
	public String getFolder() {
		return getInfo().getFolder();
	}

	/** Whether the members live in folders (Report, Dashboard, Document, EmailTemplate). */
	public boolean isFolderedType() {
		return getInfo().isInFolders();
	}

	/** The type of the folders of a foldered type (e.g. ReportFolder for Report), else null. */
	public MetadataType getFolderType() {
		// Hard-coded, so a foldered type without a case here gets null.
		switch (this) {
		case Report:
			return ReportFolder;
		case Dashboard:
			return DashboardFolder;
		case Document:
			return DocumentFolder;
		// EmailTemplate maps to EmailFolder, while getFolderedType also maps EmailTemplateFolder
		// back to EmailTemplate, so for this pair the two methods are not exact inverses.
		case EmailTemplate:
			return EmailFolder;
		default:
			return null;
		}
	}

	/** For a folder type, the type of the members it holds (e.g. Report for ReportFolder), else null. */
	public MetadataType getFolderedType() {
		switch (this) {
		case ReportFolder:
			return Report;
		case DashboardFolder:
			return Dashboard;
		case DocumentFolder:
			return Document;
		case EmailFolder:
		case EmailTemplateFolder:
			return EmailTemplate;
		default:
			return null;
		}
	}

	public boolean isFolderType() {
		// Follows the switch above, so only ReportFolder, DashboardFolder, DocumentFolder,
		// EmailFolder and EmailTemplateFolder return true.
		return getFolderedType() != null;
	}

	public boolean isAura() {
		return this == AuraDefinitionBundle;
	}

	/** Whether this type is stored inside the files of a parent type (e.g. CustomField). */
	public boolean isChild() {
		// Any non-null parent name counts, even one getType cannot resolve, so getParent can
		// return null for a child type.
		return getInfo().getParentName() != null;
	}

	public boolean isParent() {
		// The plain negation of isChild, so every type without a parent counts, including types
		// that have no children.
		return !isChild();
	}

	/** The parent type of a child type, else null. */
	public MetadataType getParent() {
		// Resolves the parent name ignoring case through byName; a type without a parent gives
		// null, because getType accepts null.
		return getType(getInfo().getParentName());
	}

	/** The child types (e.g. CustomField, ValidationRule for CustomObject). */
	public List<MetadataType> getChildren() {
		// Child names that are not constants of this enum are dropped by the nonNull filter, so
		// the list can be shorter than the reference data's.
		return getInfo().getChildren().stream().map(c -> getType(c.getName())).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	public boolean isDeprecated() {
		return getInfo().isDeprecated();
	}

	/** A parent type that only groups its child types (its own members are not picked). */
	public boolean isEmptyParentType() {
		// Fixed to these two constants here rather than read from the reference data.
		return this == CustomLabels || this == SharingRules;
	}

	public boolean isHasMetaXml() {
		return getInfo().isHasMetaXml();
	}

	public boolean isSettings() {
		return this == Settings;
	}

	/** Settings and the org settings types (AccountSettings, ...) stored under "settings". */
	public boolean isSettingsBased() {
		// Compares the folder with case, and with the literal on the left, so a null folder gives
		// false.
		return "settings".equals(getFolder());
	}

	public boolean isSupportsWildcards() {
		return getInfo().isSupportsWildCards();
	}
}

/*
 * Maps model objects from across the plugin to SWT icons by choosing an icon file name and
 * fetching it through UIResources.getImage. The generic imageFor dispatcher tests the object's
 * type in a fixed order. For types whose icon depends on state, it hands off to a typed helper
 * such as imageForSobject, imageForRunStatus or imageForField. Several helpers come in pairs: an
 * iconNameFor method picks the file name and an imageFor method wraps it, so callers can use the
 * name alone. Several helpers return null when no icon applies, which callers must handle. The
 * class holds no state besides its logger.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentBase;
import com.raldefen.realfire.internal.deployments.model.DeploymentFolder;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.editor.bindvariable.history.HistoryEntry;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.model.ChildRelationship;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.view.recordhierarchy.HierarchyNode;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.model.CustomLabel;
import com.raldefen.realfire.ui.model.ObjectChildren;
import com.raldefen.realfire.ui.model.ObjectFieldGroups;
import com.raldefen.realfire.ui.model.ObjectFields;
import com.raldefen.realfire.ui.model.ObjectParents;
import com.raldefen.realfire.ui.model.StaticResource;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.progress.PendingUpdateAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageProvider {

	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.utils.ImageProvider");

	public static Image imageForField(SobjectField field) {
		return UIResources.getImage(iconNameForField(field));
	}

	/**
	 * Checks run in a fixed order: custom beats name field, which beats the Id test, so a custom
	 * name field gets field_custom.png. The Id match ignores case.
	 */
	public static String iconNameForField(SobjectField field) {
		if (field.isCustom()) {
			return "field_custom.png";
		} else {
			if (field.isNameField()) {
				return "field_name.png";
			} else {
				if (field.getName().equalsIgnoreCase("id")) {
					return "field_id.png";
				} else {
					return "field_standard.png";
				}
			}
		}
	}

	public static Image imageForParentField(ParentField field) {
		return UIResources.getImage(iconNameForParentField(field));
	}

	/**
	 * Relationship names ending in __r get the custom icon; a null relationship name gets the
	 * plain parent icon rather than failing.
	 */
	public static String iconNameForParentField(ParentField field) {
		if (field.getRelationshipName() != null && field.getRelationshipName().endsWith("__r")) {
			return "field_parent_custom.png";
		} else {
			return "field_parent.png";
		}
	}

	public static Image imageForChildField(ChildField field) {
		return UIResources.getImage(iconNameForChildField(field));
	}

	/**
	 * Same __r rule as for parent fields, applied to child relationships.
	 */
	public static String iconNameForChildField(ChildField field) {
		if (field.getRelationshipName() != null && field.getRelationshipName().endsWith("__r")) {
			return "field_child_custom.png";
		} else {
			return "field_child.png";
		}
	}

	/**
	 * Returns null for null input and for any type not listed below.
	 */
	public static Image imageFor(Object obj) {
		if (obj == null) {
			return null;
		}
		
		// Explorer nodes supply their own image, so they bypass every type test below.
		if (obj instanceof ExplorerBase) {
			return ((ExplorerBase)obj).getImage();
		}
		
		// The first matching instanceof wins, so reordering branches can change the icon of an
		// object that fits several of these types.
		if (obj instanceof SobjectBase) {
			return imageForSobject((SobjectBase) obj);
		} else if (obj instanceof FieldGroup) {
			return UIResources.getImage("field_group.png");
		} else if (obj instanceof ExplorerMetadata) {
			return UIResources.getImage("activity_category.gif");
		} else if (obj instanceof MetadataResource) {
			return UIResources.getImage("metadata_file.png");
		} else if (obj instanceof ExplorerMetadataBase) {
			return imageForMetadata((ExplorerMetadataBase) obj);
		} else if (obj instanceof Dataload) {
			return UIResources.getImage("cvs_synch.gif");
		} else if (obj instanceof ObjectType) {
			return UIResources.getImage("object_standard.png");
		} else if (obj instanceof ExplorerFavorites) {
			return UIResources.getImage("addtoworkset.gif");
		} else if (obj instanceof TestDataProfile) {
			return UIResources.getImage("brkp_grp.gif");
		} else if (obj instanceof DataloadRun) {
			return imageForRunStatus(((DataloadRun) obj).getStatus());
		} else if (obj instanceof DmlJob) {
			return imageForRunStatus(((DmlJob) obj).getStatus());
		} else if (obj instanceof StaticResource) {
			return UIResources.getImage("ApplClientJar.gif");
		} else if (obj instanceof ObjectFields) {
			return UIResources.getImage("field_standard.png");
		} else if (obj instanceof ObjectFieldGroups) {
			return UIResources.getImage("field_group.png");
		} else if (obj instanceof ObjectParents || obj instanceof ParentField) {
			return UIResources.getImage("field_parent.png");
		} else if (obj instanceof ObjectChildren || obj instanceof ChildField) {
			return UIResources.getImage("field_child.png");
		} else if (obj instanceof SobjectField) {
			return imageForField((SobjectField) obj);
		} else if (obj instanceof SalesforceConnection) {
			return imageForConnection((SalesforceConnection) obj);
		} else if (obj instanceof CustomLabel) {
			return UIResources.getImage("showcat_co.png");
		} else if (obj instanceof PendingUpdateAdapter) {
			return UIResources.getImage("refresh_remote.gif");
		} else if (obj instanceof ChildRelationship) {
			return UIResources.getImage("field_child.png");
		} else if (obj instanceof ParentField) {
			return UIResources.getImage("field_parent.png");
		} else if (obj instanceof RecordTypeInfo) {
			return UIResources.getImage("record_type.png");
		} else if (obj instanceof HierarchyNode) {
			return UIResources.getImage("record_hierarchy.png");
		} else if (obj instanceof DebugLog) {
			// Local debug logs get their own icon.
			return UIResources.getImage(((DebugLog) obj).isLocal() ? "debug_log_local.png" : "debug_log.png");
		} else if (obj instanceof HistoryEntry) {
			// History entries pick their icon from the payload's event kind.
			return imageForRecordEvent((HistoryEntry) obj);
		} else if (obj instanceof RecentFileItem) {
			// Recent items show an open folder for folders and a page icon for files.
			return ((RecentFileItem) obj).isFolder() ? UIResources.getImage("folder_open_16.png")
					: UIResources.getImage("page_obj.gif");
		} else if (obj instanceof Proset) {
			return imageForProset((Proset) obj);
		} else if (obj instanceof UserRecord) {
			return UIResources.getImage("user.png");
		}
		
		return null;
	}

	/**
	 * Order matters: cancelled is tested first, then skipped, created, errored, processing and the
	 * two completed states. A status that is both skipped and errored therefore gets the skipped
	 * icon. Null or unmatched statuses return null.
	 */
	public static Image imageForRunStatus(RunStatus status) {
		if (status == null) {
			return null;
		}
		if (status == RunStatus.cancelled) {
			return UIResources.getImage("status_cancelled2.png");
		}
		if (status.isSkipped()) {
			return UIResources.getImage("status_skipped2.png");
		}
		if (status == RunStatus.created) {
			return UIResources.getImage("status_created.png");
		}

		if (status.isErrored()) {
			return UIResources.getImage("status_error2.png");
		}
		if (status == RunStatus.processing) {
			return UIResources.getImage("status_processing2.png");
		}

		if (status == RunStatus.completed) {
			return UIResources.getImage("status_success.png");
		}
		if (status == RunStatus.completed_with_errors) {
			return UIResources.getImage("status_success_partial.png");
		}

		return null;
	}

	private static Image imageForRecordEvent(HistoryEntry obj) {
		// Only the four record events listed have icons; any other payload value yields null.
		switch (obj.getPayload()) {
		case CREATED:
			return UIResources.getImage("record_created.png");
		case UPDATED:
			return UIResources.getImage("record_updated.png");
		case LOCKED:
			return UIResources.getImage("record_locked.png");
		case UNLOCKED:
			return UIResources.getImage("record_unlocked.png");
		default:
			return null;
		}

	}

	/**
	 * Being connected takes precedence over having details loaded; a connection with neither gets
	 * the plain database icon.
	 */
	public static Image imageForConnection(SalesforceConnection connection) {
		if (connection.isConnected()) {
			return UIResources.getImage("database_connect.png");
		} else if (connection.isDetailsLoaded()) {
			return UIResources.getImage("database_go.png");
		} else {
			return UIResources.getImage("database.png");
		}
	}

	/**
	 * Favorites are checked first and win whatever the object's kind; otherwise custom-defined
	 * objects beat standard data objects, and anything else gets the metadata icon.
	 */
	public static String iconNameForSobject(SobjectBase sobject) {
        String imageStr = null;
        try {
			// The favorite lookup is keyed by the connection's config id, the sobject favorite
			// type and the object name.
			if (FavoritesManager.INSTANCE.isFavorite(sobject.getConnection().getConfigId(), FavoriteType.sobject, sobject.getName())) {
				imageStr = "object_favorite.png";
			} else if (sobject.getConnection().isQueryableObject(sobject.getName())) {
				if (sobject.isCustomDefinedObject()) {
					imageStr = "object_custom.png";
				} else if (sobject.isStandardDataObject()) {
					imageStr = "object_standard.png";
				} else {
					imageStr = "object_metadata2.png";
				}
			} else {
				if (sobject.isCustomDefinedObject()) {
					imageStr = "object_custom.png";
				} else if (sobject.isStandardDataObject()) {
					imageStr = "object_standard.png";
				} else {
					imageStr = "object_metadata2.png";
				}
			} 

        } catch (Exception e) {
        	// Any exception while resolving, for example from the connection lookups, is logged
        	// and falls back to the standard object icon so the caller still receives a name.
        	log.error("Exception while loading image for " + sobject, e);
        	imageStr = "object_standard.png";
        }
        
		return imageStr;
	}

	public static Image imageForSobject(SobjectBase sobject) {
		return UIResources.getImage(iconNameForSobject(sobject));
	}

	/**
	 * Apex is tested first, then SFSQL, then SQL; a file matching none gets null.
	 */
	public static Image imageForEditorFile(EditorFileEntry e) {
		if (e.isApex()) {
			return imageNamed("script.png");
		} else if (e.isSfsql()) {
			return imageNamed("soql_script.png");
		} else if (e.isSql()) {
			return imageNamed("sql.png");
		} else {
			return null;
		}
	}

	/**
	 * Shorthand for UIResources.getImage used by the editor-file and diff helpers.
	 */
	private static Image imageNamed(String string) {
		return UIResources.getImage(string);
	}

	/**
	 * Ignores the record and returns the same user icon that imageFor gives user records.
	 */
	public static Image imageForUser(UserRecord obj) {
		return UIResources.getImage("user.png");
	}

	/**
	 * Containers show as folders; every other metadata node shows as a file.
	 */
	public static Image imageForMetadata(ExplorerMetadataBase f) {
		if (f instanceof ExplorerMetadataContainer) {
			return UIResources.getImage("metadata_folder.png");
		} else {
			return UIResources.getImage("metadata_file.png");
		}
	}

	/**
	 * Retrieves and deploys are told apart by the deployment type; the source string does not
	 * change the deploy icon. Folders get the open folder icon and any other subtype returns null.
	 */
	public static Image imageForDeployment(DeploymentBase d) {
		if (d instanceof Deployment) {
			Deployment deployment = (Deployment) d;
			if (deployment.getType().isRetrieve()) {
				return UIResources.getImage("metadata_retrieve.png");
			} else {
				if (deployment.getSource().startsWith("file")) {
					return UIResources.getImage("metadata_deploy.png");
				} else {
					return UIResources.getImage("metadata_deploy.png");
				}

			}
		} else if (d instanceof DeploymentFolder) {
			return UIResources.getImage("folder_open_16.png");
		} else {
			return null;
		}
	}

	/**
	 * Created and pending share the processing icon with in_progress, and canceling shares the
	 * disabled cancel icon with canceled; null returns null.
	 */
	public static Image imageForDeploymentStatus(DeploymentStatus status) {
		if (status == null)
			return null;

		switch (status) {
		case created:
		case pending:
			return UIResources.getImage("status_processing2.png");
		case in_progress:
			return UIResources.getImage("status_processing2.png");
		case error:
			return UIResources.getImage("status_error2.png");
		case completed:
			return UIResources.getImage("status_success.png");
		case completed_with_errors:
			return UIResources.getImage("status_success_partial.png");
		case canceling:
		case canceled:
			return UIResources.getImage("status_cancelled_disabled.png");
		default:
			return null;
		}
	}

	/**
	 * Any type other than profile is treated as a permission set; the custom flag picks between
	 * the custom and standard variant.
	 */
	public static Image imageForProset(Proset p) {
		if (p.getType() == ProsetType.profile) {
			return p.isCustom() ? UIResources.getImage("profile_custom2.png")
					: UIResources.getImage("profile_standard2.png");
		} else {
			return p.isCustom() ? UIResources.getImage("permset_custom2.png")
					: UIResources.getImage("permset_standard2.png");
		}
	}

	/**
	 * Unlike several helpers this never returns null: a null resource gets the plain file icon.
	 * Folders come first, then child-type components get the component icon.
	 */
	public static Image imageForMetadataResource(MetadataResource r) {
		if (r != null) {
			if (r.isFolder()) {
				return UIResources.getImage("metadata_folder.png");
			} else {
				if (r.getType().isChild()) {
					return UIResources.getImage("metadata_comp.png");
				} else {
					return UIResources.getImage("metadata_file.png");
				}
			}
		}
		return UIResources.getImage("metadata_file.png");
	}

	/**
	 * The calcuating state shows the refresh icon and not_calculated the unknown icon; null or
	 * unlisted states return null.
	 */
	public static Image imageForDiffStatus(DiffStatus diffStatus) {
		if (diffStatus == null) {
			return null;
		}

		switch (diffStatus) {
		case calcuating:
			return imageNamed("refresh.png");
		case added:
			return imageNamed("diff-added.png");
		case modified:
			return imageNamed("diff-modified.png");
		case deleted:
			return imageNamed("diff-deleted.png");
		case same:
			return imageNamed("diff-same.png");
		case not_calculated:
			return imageNamed("diff-unknown.png");
		default:
			return null;
		}
	}
}

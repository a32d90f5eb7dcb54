/*
 * Central registry of image file names, plus lazily created and cached SWT images, colors and
 * header fonts. Images are read by file name from the context class loader, wrapped in an
 * ImageDescriptor and turned into an Image on first request. Overlay composites are built from
 * those base images and kept in the same map under a joined key. Colors are cached by hex string
 * and fonts by height. The caches stay filled until dispose() releases every cached resource and
 * empties the maps, after which the getters rebuild on demand.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIResources {
    private final static Logger logger = LoggerFactory.getLogger(UIResources.class.getName());
    
    /**
     * Each String constant is a resource file name passed to getImage, which looks it up at the
     * root of the context class loader's classpath. Several constants name the same file and so
     * share one cached Image.
     */
    public static final String Overview = "det_pane_hide.gif";

    public static final String DiffSame = "diff-same.png";

    public static final String DiffAdded = "diff-added.png";

    public static final String DiffModified = "diff-modified.png";

    public static final String DiffDeleted = "diff-deleted.png";

    public static final String DiffNotCalculated = "diff-unknown.png";

	public static final String SavedScript = "restart_cheatsheet.gif";

    public static final String CheckOverlay = "installed_ovr.gif";

    public static final String Tab = "workspace_obj.gif";

    public static final String GridFilters = "glyph2.gif";

    public static final String ValidationRule = "custom_labels_validate.png";

    public static final String ApexTrigger = "inher_co.gif";

    public static final String APEX = "script.png";

    public static final String APEX_HISTORY = "apex_history.png";

    /**
     * Same file as APEX, so both return one cached Image.
     */
    public static final String ApexScript = "script.png";

    public static final String BROWSER = "external_browser.gif";

    public static final String CHECKED = "tick.png";

    public static final String CHECKED_LONG = "tick_long.png";

    public static final String COLLAPSE = "collapse.gif";

    public static final String COLLAPSE_ALL = "collapse_all.png";

    public static final String ConnectionConnected = "database_connect.png";

    public static final String ConnectionNew = "database_add.png";

    public static final String ConnectionNotConnected = "database.png";

    public static final String COPY = "copy.gif";

    public static final String CUSTOM_LABELS = "showcat_co.png";

    public static final String CUSTOM_LABELS_LANGS = "custom_labels_translation.png";

    public static final String DATA = "application_view_detail.png";

    public static final String DATABASE_BEING_CONNECTED = "database_go.png";

    public static final String DATABASE_NEW = "database_connect_add.png";

    public static final String DATALOAD = "cvs_synch.gif";

    public static final String DATALOAD_GROUP = "display_selected_mb.gif";

    public static final String DATALOAD_RUN = "thread_obj.gif";

    public static final String DEBUG_LOG_COPY_TO_LOCAL = "copy_to_local.png";

    public static final String DEBUG_LOG_LOCAL = "debug_log_local.png";

    public static final String DEBUG_LOG_SERVER = "debug_log.png";

    public static final String DELETE = "delete.png";

    public static final String DELETE_ALL = "delete_all.png";

    public static final String EXECUTE = "execute.gif";

    public static final String EXPAND = "expand.gif";

    public static final String EXPAND_ALL = "expand_all.png";

    public static final String EXPLORER_VIEW = "treecomposite.gif";

    public static final String EXPORT = "export.png";

    public static final String FAKE_PROFILES = "brkp_grp.gif";

    public static final String FAVORITE_GROUP = "addtoworkset.gif";

    public static final String FIELD_CUSTOM = "field_custom.png";

    public static final String FIELD_GROUP = "field_group.png";

    public static final String FIELD_ID = "field_id.png";

    public static final String FIELD_NAME = "field_name.png";

    public static final String FIELD_STANDARD = "field_standard.png";

    public static final String FieldChild = "field_child.png";

    public static final String FieldChildCustom = "field_child_custom.png";

    public static final String FieldParent = "field_parent.png";

    public static final String FieldParentCustom = "field_parent_custom.png";

    public static final String FILE = "page_obj.gif";

    public static final String FileNew = "file_new.png";

    public static final String FileRecent = "file_recent.png";

    public static final String FOLDER = "folder_open_16.png";

    /**
     * An alias of FOLDER rather than a separate file, so both yield the same cached Image.
     */
    public static final String FolderOpen = FOLDER;

    public static final String LISTVIEW = "stckframe_obj.gif";

    public static final String MetadataFile = "metadata_file.png";

    public static final String MetadataFileNoDetails = "metadata_file_nodetails.png";

    public static final String MetadataFileRecent = "metadata_file_recent.png";

    public static final String MetadataFolder = "metadata_folder.png";

    public static final String MetadataFolderClosed = "metadata_folder_closed.png";

    public static final String MetadataResource = "metadata_comp.png";

    public static final String MetadataSearch = "search.png";

    public static final String MetadataType = "metadata_folder.png";

    public static final String OBJECT_CUSTOM = "object_custom.png";

    public static final String OBJECT_CUSTOM_FAV = "object_custom_favorite.png";

    /**
     * The three OBJECT_*_NODETAILS constants name the same files as their plain object constants,
     * so they look the same.
     */
    public static final String OBJECT_CUSTOM_NODETAILS = "object_custom.png";

    public static final String OBJECT_METADATA = "object_metadata2.png";

    public static final String OBJECT_METADATA_FAV = "object_metadata_favorite.png";

    public static final String OBJECT_METADATA_NODETAILS = "object_metadata2.png";

    public static final String OBJECT_RECENT = "object_recent.png";

    public static final String OBJECT_STANDARD = "object_standard.png";

    public static final String OBJECT_STANDARD_FAV = "object_favorite.png";

    public static final String OBJECT_STANDARD_NODETAILS = "object_standard.png";

    public static final String OBJECT_TAG = "object_custom.png";

    public static final String OpenResourceDialog = "jload_obj.gif";

    public static final String OVERLAY_FAVORITE = "overlay_field_protected_obj.gif";

    public static final String OVERLAY_OVERDUE = "overlay-overdue.gif";

    public static final String OVERLAY_QUESTION = "question_ov.png";

    public static final String PACKAGE_CUSTOM_LABELS = "package_custom_labels.png";

    public static final String PACKAGE_DEBUG_LOGS = "package_debug_logs.png";

    public static final String PACKAGE_OBJECT = "package_object.png";

    public static final String PACKAGE_STATIC_RESOURCES = "package_static_resources.png";

    public static final String QUERY_NEXT = "application_put.png";

    public static final String QueryScript = "soql_script.png";

    public static final String RECORD_COUNT = "record_count.png";

    public static final String RECORD_CREATED = "record_created.png";

    public static final String RECORD_HIERARCHY = "record_hierarchy.png";

    public static final String RECORD_LOCKED = "record_locked.png";

    public static final String RECORD_TYPE = "record_type.png";

    public static final String RECORD_UNLOCKED = "record_unlocked.png";

    public static final String RECORD_UPDATED = "record_updated.png";

    public static final String REFRESH = "refresh.png";

    public static final String REFRESH_REMOTE = "refresh_remote.gif";

    public static final String RestApi = "rest-api4.png";

    public static final String SALESFORCE_ID = "salesforceid.png";

    public static final String SCROLL_TO_COLUMN = "scroll_to_column.png";

    public static final String SCROLL_TO_ROW = "scroll_to_row.png";

    public static final String SearchData = "search4.png";

    public static final String SERVER = "server.png";

    public static final String SERVER_BEING_CONNECTED = "server_being_connected.png";

    public static final String SERVER_CONNECTED = "server_connected.png";

    public static final String Settings = "thread_view.gif";

    public static final String SINGLE_ROW = "application_form_magnify.png";

    /**
     * SOQL, SOQL_EDITOR and QueryScript all name soql_script.png.
     */
    public static final String SOQL = "soql_script.png";

    public static final String SOQL_EDITOR = "soql_script.png";

    public static final String SOQL_HISTORY = "soql_history.png";

    public static final String SOSL = "sosl_script.png";

    public static final String SOSL_HISTORY = "sosl_history.png";

    public static final String STANDARD = "standard.png";

    public static final String STATIC_RESOURCE = "ApplClientJar.gif";

    public static final String StatusSuccessDisabled = "status_success_disabled2.png";

    public static final String StatusCanceled = "status_cancelled2.png";

    public static final String StatusCanceledDisabled = "status_cancelled_disabled.png";

    public static final String StatusCreated = "status_created.png";

    public static final String StatusError = "status_error2.png";

    public static final String StatusErrorDisabled = "status_error_disabled.png";

    public static final String StatusProcessing = "status_processing2.png";

    public static final String StatusSuccess = "status_success.png";

    public static final String StatusSuccessPartial = "status_success_partial.png";

    public static final String StatusWarning = "status_warning.png";

    public static final String StatusSkippedDisabled = "status_skipped_disabled.png";

    public static final String StatusSkipped = "status_skipped2.png";

    public static final String TABLE = "defaults_ps.gif";

    public static final String TABLE_COLUMN = "TableViewerColumn.png";

    public static final String TABLE_RELATIONSHIP = "table_relationship.png";

    public static final String VIEW_DETAILS = "details_view.png";

    public static final String WIZ_ACTION = "wiz_action.png";

    public static final String WIZ_ERROR = "wiz_error.png";

    public static final String WIZ_INFO = "wiz_info.png";

    public static final String WIZ_SUCCESS = "wiz_success.png";

    public static final String WIZ_WARNING = "wiz_warning.png";

    public static final String New = "add_obj.gif";

    public static final String BuildSoql = "add_to_buildpath.gif";

    public static final String Resume = "start_task.gif";

    public static final String Pause = "suspend_co.gif";

    public static final String MetadataDb = "metadata-db.png";

    public static final String Formula = "formula.png";

    public static final String UploadManifest = "upload-manifesto.png";

    public static final String RefreshClockStart = "refresh-clock-start.png";

    public static final String RefreshClockStop = "refresh-clock-stop.png";

    public static final String PageLayout = "source.gif";

    public static final String ObjectOverview = "overview_obj.gif";

    public static final String ParentChild = "hierarchy_co.png";

    /**
     * Same file as RECORD_COUNT, and ViewData below repeats DATA's file in the same way.
     */
    public static final String RecordCount = "record_count.png";

    public static final String ViewData = "application_view_detail.png";

    public static final String ObjectLimits = "class_default_obj.gif";

    public static final String ProfileStandard = "profile_standard2.png";

    public static final String ProfileCustom = "profile_custom2.png";

    public static final String PermsetStandard = "permset_standard2.png";

    public static final String PermsetCustom = "permset_custom2.png";

    public static final String OrgLimits = "org_limits.png";

    public static final String AccessCreateDisabled = "access_create_disabled.png";

    public static final String AccessCreate = "access_create.png";

    public static final String AccessReadDisabled = "access_read_disabled.png";

    public static final String AccessRead = "access_read.png";

    public static final String AccessUpdateDisabled = "access_update_disabled.png";

    public static final String AccessUpdate = "access_update.png";

    public static final String AccessDeleteDisabled = "access_delete_disabled.png";

    public static final String AccessDelete = "access_delete.png";

    public static final String AccessViewallDisabled = "access_viewall_disabled.png";

    public static final String AccessViewll = "access_viewall.png";

    public static final String AccessModifyallDisabled = "access_modifyall_disabled.png";

    public static final String AccessModifyall = "access_modifyall.png";

    public static final String AccessNone = "access_none4.png";

    /**
     * Reuses StatusSuccess's file.
     */
    public static final String AccessAllowed = "status_success.png";

    public static final String ConnectedApp = "inew_obj.gif";

    public static final String Communities = "rep_editors_view.gif";

    public static final String ExternalSocialAccounts = "external_browser.gif";

    public static final String SystemPermissions = "access_restriction_attrib.gif";

    public static final String NamedCredentials = "owned_monitor_obj.gif";

    public static final String VfPage = "template_obj.gif";

    public static final String CustomPermissions = "configure_build_path.gif";

    public static final String User = "user.png";

    public static final String ProfilePermsets = "deadlock_view.gif";

    public static final String CodeCoverage = "det_pane_under.gif";

    public static final String Tree = "details.png";

    public static final String CheckboxUnchecked = "checkbox_unchecked.png";
    public static final String CheckboxChecked = "checkbox_checked.png";
    
    /**
     * These static caches are shared by every caller, and entries live until dispose() disposes
     * and removes them. images holds plain images keyed by file name and also overlay composites
     * keyed by the joined names.
     */
    private static Map<String, Color> colors = new HashMap<String, Color>();
    private static Map<String, Image> images = new HashMap<String, Image>();
    /**
     * Keyed by the requested height written as a string, for example "12".
     */
    private static Map<String, Font> fonts = new HashMap<String, Font>();

    /**
     * Returns a descriptor built from the image data read through the context class loader. It
     * returns null when Dtils.isBlank rejects the id, or when no resource of that name exists;
     * that miss is logged as a warning. Nothing is cached here, and getImage caches the Image made
     * from the descriptor.
     */
    public static ImageDescriptor getImageDescriptor(String imgId) {
    	if (Dtils.isBlank(imgId)) {
    		return null;
    	}
    	
		InputStream imgStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(imgId);
		if (imgStream == null) {
			logger.warn("Could not find image " + imgId);
			return null;
		}
		
		return ImageDescriptor.createFromImageData(new ImageData(imgStream));		
	}
    
	/**
	 * Returns the cached Image for a file name, and creates and caches it on first use. Every
	 * image getter and constant lookup in this class goes through here.
	 */
	public static Image getImage(String imgId) {
		if (Dtils.isBlank(imgId)) {
			return null;
		}
		Image img = images.get(imgId);
		// Only a successful creation is cached. When the descriptor is null or anything is thrown,
		// null is returned and the next call for that id tries the lookup again.
		if (img == null) {
			try {
				ImageDescriptor desc = getImageDescriptor(imgId);
				if (desc != null) {
					img = desc.createImage();
					images.put(imgId, img);
				} else {
					logger.warn("Could find image " + imgId);
					return null;
				}
			} catch (Throwable e) {
				// Throwable is caught, so even errors raised while decoding are printed to
				// standard output and never reach the caller.
				System.out.println("Could not load the image " + imgId + ". " + Dtils.exceptionToString(e));
				return img;
			}
			
		}
		return img;
	}
    
	/**
	 * Builds the base image decorated with each non-null overlay, once per combination. For
	 * example, getOverlayImage(OBJECT_CUSTOM, CheckOverlay) is stored under
	 * "object_custom.png-installed_ovr.gif", and a second call with the same arguments returns
	 * that composite.
	 */
	public static Image getOverlayImage(String imgId, String... overlayImgIds) {
		// StringUtils.join writes a null overlay as an empty string. So (FILE, null, COPY) keys as
		// "page_obj.gif--copy.gif", which stays distinct from (FILE, COPY, null) keyed as
		// "page_obj.gif-copy.gif-".
		String key = imgId + "-" + StringUtils.join(overlayImgIds, "-");
		Image img = images.get(key);
		if (img == null) {
			img = getImage(imgId);
			// Each overlay decorates the result of the step before it, with its array index plus
			// one passed as the corner argument. A skipped null therefore still leaves later
			// overlays at their own corners.
			for (int i = 0; i < overlayImgIds.length; i++) {
				if (overlayImgIds[i] != null) {
					img = ResourceManager.decorateImage(img, getImage(overlayImgIds[i]), i+1);
				}
			}
			// The composite goes into the same images map, so dispose() releases it along with the
			// plain images.
			images.put(key, img);
		}
		
		return img;
	}

	/**
	 * A true value yields the long tick image. False returns null rather than any image.
	 */
	public static Image getBooleanImage(boolean value) {
		if (value) {
	    	return getImage(CHECKED_LONG);
	    } else {
	    	return null;
	    }				
	}

	/**
	 * Returns a cached Color for a hex string and creates it on first use. The key is the exact
	 * string, so getColorWarning and getColorHighlight2 share one Color for "#fffde1", while a
	 * differently cased spelling would create another entry.
	 */
	public static Color getColor(String hexColor) {
		Color color = colors.get(hexColor);
		if (color == null) {
			try {
				RGB rgb = UiUtils.hexToRgb(hexColor);
				// A null from hexToRgb returns null without caching anything.
				if (rgb != null) {
					// Display.getCurrent() is null off the UI thread, so a first request for a
					// color must come from the UI thread.
					color = new Color(Display.getCurrent(), rgb);
					colors.put(hexColor, color);
				} else {
					return null;
				}
			} catch (Exception e) {
				UiUtils.logError(e);
			}
		}
		return color;
	}

	public static Image getImageUnchecked() {
		return getImage(UIResources.CheckboxUnchecked);
	}

	public static Image getImageChecked() {
		return getImage(UIResources.CheckboxChecked);
	}

	/**
	 * Every palette getter below goes through getColor, so repeated calls return the same
	 * instance. "#fceced" is shared by getColorErrorLight and getColorDeleted2, and "#000000" by
	 * getColorErrorFg and getColorBlack.
	 */
	public static Color getColorError() {
		return getColor("#FFD2D2");
	}

	public static Color getColorWarning() {
		return getColor("#fffde1");
	}

	public static Color getColorErrorLight() {
		return getColor("#fceced");
	}

	public static Color getColorNew() {
		return getColor("#DEF5E2");
	}

	public static Color getColorUpdated() {
		return getColor("#FEC041");
	}

	public static Color getColorErrorFg() {
		return getColor("#000000");
	}

	public static Color getColorDeleted() {
		return getColor("#F9D0D2");
	}

	public static Color getColorDeleted2() {
		return getColor("#fceced");
	}

	public static Color getColorHighlight() {
		return getColor("#F6FC79");
	}

	public static Color getColorHighlight2() {
		return getColor("#fffde1");
	}

	public static Color getColorHighlight3() {
		return getColor("#ffe9d8");
	}

	public static Color getColorNull2() {
		return getColor("#f0f0f0");
	}

	public static Color getColorNull3() {
		return getColor("#b2b2b2");
	}

	public static Color getColorLightBlue() {
		return getColor("#bad7ff");
	}
	
	/**
	 * Returns a font made from defaultFont's first FontData entry at the given height. The cache
	 * is keyed by height alone, so after getHeaderFont(f, 12), any later call with height 12
	 * returns that same font whatever defaultFont is passed.
	 */
	public static Font getHeaderFont(Font defaultFont, int height) {
		String key = Integer.toString(height);
		if (fonts.containsKey(key)) {
			return fonts.get(key);
		} else {
			// Only fontData[0] is used, and any further entries are ignored.
			FontData[] fontData = defaultFont.getFontData();
	        fontData[0].setHeight(height);
	        Font newFont = new Font(Display.getCurrent(),fontData[0]);
	        fonts.put(key, newFont);
	        return newFont;
		}
	}

	/**
	 * Disposes every cached color, image (overlay composites included) and font, then empties the
	 * maps so later getters create fresh resources. Anything handed out before this call is
	 * disposed and must not be used again.
	 */
	public static void dispose() {
		for (Color color : colors.values()) {
			color.dispose();
		}
		colors.clear();
		for (Image image : images.values()) {
			image.dispose();
		}
		images.clear();
		for (Font font : fonts.values()) {
			font.dispose();
		}
		fonts.clear();
	}

	/**
	 * Uses a literal file name instead of a constant, but it is loaded and cached through getImage
	 * like any other id.
	 */
	public static Image getImageFolder() {
		return getImage("activity_category.gif");
	}

	/**
	 * White and black resolve through getColor like the palette above, so getColorBlack returns
	 * the same instance as getColorErrorFg.
	 */
	public static Color getColorWhite() {
		return getColor("#FFFFFF");
	}

	public static Color getColorBlack() {
		return getColor("#000000");
	}

	public static Color getColorRed() {
		return getColor("#990000");
	}

	/**
	 * This and getImageFileRecent are shortcuts for the recent-object and recent-file images,
	 * cached through getImage.
	 */
	public static Image getImageObjectRecent() {
		return getImage(OBJECT_RECENT);
	}

	public static Image getImageFileRecent() {
		return getImage(FileRecent);
	}
}

/*
 * Builds the top tree node for one Salesforce connection and connects on first expand. Loading
 * creates the favorites, objects and metadata groups, each gated by the license, then fetches each
 * one with progress shown. An entity map that ignores the case of string keys lets later code find
 * a node from its model object, and favorites resolve through it. clearDetails drops the groups
 * and the map so the next expand rebuilds them.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.ApiUsageService;
import com.raldefen.realfire.internal.connection.ConnectJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;

public class ExplorerConnection extends ExplorerBase {

	private ExplorerObjects objects;
	private ExplorerFavorites favorites;
	private ExplorerMetadata metadata;
	/**
	 * Maps a model object, or a lower-cased string, to its node. clearDetails replaces it with a
	 * new map rather than emptying it.
	 */
	private Map<Object, ExplorerBase> entityMap = new ConcurrentHashMap<>();

	/**
	 * Highlight style used to flag production orgs in the label.
	 */
	private static StyledString.Styler prd = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.background = UIResources.getColorHighlight();
			textStyle.foreground = UIResources.getColorBlack();
		}
	};
	
	/**
	 * Error-colour style used to flag read-only connections in the label.
	 */
	private static StyledString.Styler readonly = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.background = UIResources.getColorError();
			textStyle.foreground = UIResources.getColorBlack();
		}
	};;

	public ExplorerConnection(SalesforceConnection conn) {
		super(null, conn);
		this.conn = conn;
		this.connId = conn.getConfigId();
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString s = new StyledString();
		s.append(conn.getName());

		OrgType orgType = getOrgType();

		s.append(" [", StyledString.QUALIFIER_STYLER);

		// Production is shown as a highlighted "production " tag. Other types show their enum
		// name, so a developer org reads "devorg".
		if (orgType.isProduction()) {
			s.append("production ", prd);
		} else {
		    s.append(orgType.name(), StyledString.DECORATIONS_STYLER);
		}
		
		if (conn.isReadonly2()) {
			s.append(" ");
			s.append(" read-only ", readonly);
		}
		
		if (conn.isConnected()) {
			// The usage figure is only asked for while connected, so a disconnected label ends
			// right after the org type or read-only tag.
			s.append(" api-usage: " + ApiUsageService.INSTANCE.getApiUsageToday2(conn), StyledString.QUALIFIER_STYLER);
		}
		
		s.append("]", StyledString.QUALIFIER_STYLER);
		return s;
	}

	/**
	 * Uses the live org info when connected and the saved config string otherwise. Any type text
	 * containing "Developer" maps to devorg, and any other text or any thrown error falls back to
	 * the config's stored org type.
	 */
	private OrgType getOrgType() {
	    try {
	    	String orgType = conn.isConnected() ? conn.getOrgInfo().getOrgType() : conn.getConfig().getOrgTypeString();
	    	if (Dtils.isNotBlank(orgType) && orgType.contains("Developer")) {
	    		return OrgType.devorg;
	    	}
	    } catch (Throwable e) {
	    	// ignore
	    }
	    
		return conn.getConfig().getOrgType();
	}

	@Override
	public boolean canSearchInside() {
		return conn.isConnected();
	}

	@Override
	public Image getImage() {
		// The image is built once and cached in the base field.
		if (image == null) {
			image = ImageProvider.imageForConnection(conn);
		}
		return image;
	}

	@Override
	public boolean isLoaded() {
		// A disconnected connection reports not loaded even if children are cached, so expanding
		// it reconnects. Nor is a reload asked for (refreshDetails once connected), nor the empty
		// list that an expand leaves while the connect runs, as that expand's load may end after
		// the reload was asked for and clear it.
		return conn.isConnected() && super.isLoaded() && !getChildrenWithoutCheck().isEmpty();
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {

		// A connected node with children already built returns them unchanged, so a repeated load
		// neither reconnects nor rebuilds the groups.
		if (conn.isConnected() && getChildrenWithoutCheck() != null && !getChildrenWithoutCheck().isEmpty()) {
			return getChildrenWithoutCheck();
		}
		
		// if the details are already loaded, don't try to connect again.
		if (conn.isDetailsLoaded()) {
			return new ArrayList<>();
		}
		
		// A connect attempt that ends without a connection, for example one the user dismissed,
		// aborts the load with UserCanceledException rather than returning an empty tree.
		if (!conn.isConnected()) {
			new ConnectJob(conn).connect(monitor, false);
		}

		if (!conn.isConnected()) {
			throw new UserCanceledException();
		}

		// Groups are added in the fixed order favorites, objects, metadata, and
		// isSortChildrenAfterLoading keeps that order.
		List<ExplorerBase> children = new ArrayList<>();
		
		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			favorites = new ExplorerFavorites(this);
			children.add(favorites);
		}
		
		objects = new ExplorerObjects(this);
		children.add(objects);
		conn.runWithProgress("Loading Objects List...", objects::fetchDetails);
		
		if (LicenseGuard.instance.isProfessionalOrAbove()) {
			metadata = new ExplorerMetadata(this);
			children.add(metadata);
			conn.runWithProgress("Loading Metadata List...", metadata::fetchDetails);
		}
		
		// Favorites are fetched last because their load resolves items through getObjects() and
		// getExplorerEntity, which needs the objects group in place.
		if (LicenseGuard.instance.isPackageXmlAllowed()) {
			conn.runWithProgress("Loading Favorites List...", favorites::fetchDetails);
		}

		return children;
	}

	@Override
	public void clearDetails(IProgressMonitor monitor) {
		super.clearDetails(monitor);
		objects = null;
		metadata = null;
		favorites = null;
		entityMap = new ConcurrentHashMap<>();
	}

	@Override
	public String toString() {
		return "ExplorerConnection [name=" + getConnection().getName() + "]";
	}

	/**
	 * Rebuilds only the objects and favorites groups, skipping any that were never created.
	 * Metadata is left as it is.
	 */
	public void reinitObjects(IProgressMonitor monitor) {
		if (objects != null) {
			objects.clearDetails(monitor);
			objects.fetchDetails(monitor);
		}
		if (favorites != null) {
			favorites.clearDetails(monitor);
			favorites.fetchDetails(monitor);
		}
	}

	public void register(Object object, ExplorerBase explorerEntity) {
		// Nulls and the connection itself are never stored.
		if (object == null || object instanceof SalesforceConnection) {
			return;
		}

		// so it will search ignore cases
		if (object instanceof String) {
			// String keys are lower-cased on both store and lookup, so "Account" and "account"
			// find the same node.
			object = object.toString().toLowerCase();
		}
		entityMap.put(object, explorerEntity);
	}

	public ExplorerBase getExplorerEntity(Object object) {
		if (object == null) {
			return null;
		}
		
		if (object instanceof String) {
			object = object.toString().toLowerCase();
		}
		return (ExplorerBase) entityMap.get(object);
	}

	public void updateLabels(IProgressMonitor monitor) {
		// objects is only set by loadDetails, so this needs a completed load. Metadata children
		// are skipped when that group was never loaded.
		objects.clearLabel();
		objects.getChildren().forEach(o -> o.clearLabel());
		
		if (metadata != null) {
			metadata.clearLabel();
			if (metadata.getChildrenWithoutCheck() != null) {
				metadata.getChildrenWithoutCheck().forEach(o -> o.clearLabel());
			}
		}
	}

	public ExplorerObjects getObjects() {
		return objects;
	}

	public ExplorerFavorites getFavorites() {
		return favorites;
	}

	public ExplorerMetadata getMetadata() {
		return metadata;
	}

	@Override
	protected boolean isSortChildrenAfterLoading() {
		return false;
	}
}

/*
 * Tree node for one sObject of a connection, built from its SobjectSummary. Its label and sort
 * text follow the explorer label-style preference. Its stats suffix joins the record count with
 * field and relationship counts from the connection's object details. Loading creates a fields
 * node and, when the constructor flags ask for them, parent and child relationship nodes, and
 * fetches each one's details before returning. Callers set the parent prefix and sub-level flag
 * through chained setters.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.model.SobjectStats;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.LabelStyleType;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class ExplorerObject extends ExplorerBase {

	private SobjectSummary sobject;
	/**
	 * Together with includeChildren, decides which relationship nodes loadDetails adds besides the
	 * fields node.
	 */
	private boolean includeParents;
	private boolean includeChildren;
	private String parentPrefix;
	private boolean subLevel;

	public ExplorerObject(ExplorerBase objects, SobjectSummary sobject, boolean includeParents,
			boolean includeChildren) {
		super(objects, sobject);
		this.sobject = sobject;
		this.includeParents = includeParents;
		this.includeChildren = includeChildren;
	}

	public SobjectSummary getSobject() {
		return sobject;
	}

	/**
	 * Example: name "Account" and label "Accounts" give "Account (Accounts)" under api_label and
	 * "Accounts (Account)" under label_api. The label style, and any style no case names, gives
	 * just the label.
	 */
	public String getSortString() {
		StringBuilder sb = new StringBuilder();
		LabelStyleType labelStyle = Preferences.getExplorerLabelStyle();
		switch (labelStyle) {
		case api:
			sb.append(sobject.getName());
			break;
		case api_label:
			sb.append(sobject.getName());
			sb.append(" (" + sobject.getLabel() + ")");
			break;
		case label_api:
			sb.append(sobject.getLabel());
			sb.append(" (" + sobject.getName() + ")");
			break;
		case label:
		default:
			sb.append(sobject.getLabel());
			break;
		}
		return sb.toString();
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString str = getLableStyledString(sobject.getLabel(), sobject.getName(), null);

		StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		if (!statsStyle.isNone()) {
			String details = null;
			// A negative record count is left out of the stats.
			if (sobject.getRecordCount() >= 0) {
				if (statsStyle.isLong()) {
					details = "records: " + UiUtils.formatLong(sobject.getRecordCount());
				} else {
					details = "rec: " + UiUtils.formatLong(sobject.getRecordCount());
				}
			}
			// Field and relationship stats appear only for queryable objects and follow the record
			// part after two spaces, e.g. in short style "rec: N  fld: F  prn: P  chl: C".
			if (conn.isQueryableObject(sobject.getName())) {
				SobjectStats stats = conn.getCachedObjectDetails(sobject.getName()).getStats();
				if (statsStyle.isLong()) {
					details = (Dtils.isBlank(details) ? "" : details + "  ") + "fields: " + stats.getTotalFields()
							+ "  parents: " + stats.getParentRels() + "  children: " + stats.getChildRels();
				} else {
					details = (Dtils.isBlank(details) ? "" : details + "  ") + "fld: " + stats.getTotalFields()
							+ "  prn: " + stats.getParentRels() + "  chl: " + stats.getChildRels();
				}
			}
			// Nothing is appended when neither part produced text.
			if (Dtils.isNotBlank(details)) {
				str.append(" [" + details + "]", StyledString.QUALIFIER_STYLER);
			}
		}
		return str;
	}

	public SobjectDetails getDetails() {
		return conn.getCachedObjectDetails(sobject.getName());
	}

	@Override
	public Image getImage() {
		// The image is looked up once and then kept in the inherited field.
		if (image != null) {
			return image;
		}
		image = ImageProvider.imageForSobject(sobject);
		return image;
	}

	@Override
	public String toString() {
		return "ExplorerSobject [" + conn.getName() + "/" + sobject.getUILabel() + "]";
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// The returned details are not kept; the call is made before any child node is created.
		conn.getCachedObjectDetails(this.sobject.getName());
		List<ExplorerBase> children = new ArrayList<ExplorerBase>();

		ExplorerFields fields = new ExplorerFields(this);
		children.add(fields);

		ExplorerParentFields parentFields = null;
		if (includeParents) {
			parentFields = new ExplorerParentFields(this);
			children.add(parentFields);
		}

		ExplorerChildFields childFields = null;
		if (includeChildren) {
			childFields = new ExplorerChildFields(this);
			children.add(childFields);
		}

		// Children are fetched one after another in the order they were added: fields, then
		// parents, then children.
		fields.fetchDetails(monitor);

		if (parentFields != null) {
			parentFields.fetchDetails(monitor);
		}
		if (childFields != null) {
			childFields.fetchDetails(monitor);
		}

		return children;
	}

	public String getParentPrefix() {
		return parentPrefix;
	}

	public ExplorerObject setParentPrefix(String parentPrefix) {
		this.parentPrefix = parentPrefix;
		return this;
	}

	@Override
	public String getUniqueId() {
		// The id is connId and the API name, unchanged by the parent prefix or the sub-level flag.
		return connId + "/" + sobject.getName();
	}

	public String getQualifiedName() {
		return sobject.getName();
	}

	public boolean isSubLevel() {
		return subLevel;
	}

	public ExplorerObject setSubLevel(boolean subLevel) {
		this.subLevel = subLevel;
		return this;
	}

	@Override
	protected boolean isSortChildrenAfterLoading() {
		return false;
	}

	public String getSobjectName() {
		return sobject.getName();
	}
}

/*
 * Shared base for explorer nodes that stand for metadata paths. It keeps the separator-normalized
 * path, its last segment as the display name, and a lower-cased connection-plus-path key that
 * decides equality. Subclasses call loadMetadataList with list requests: it asks the connection's
 * explorer view for one batch listing, drops unwanted entries, and wraps each remaining resource
 * as a folder or file node, optionally followed by its -meta.xml companion. addChild keeps each
 * level free of repeated names, and the label, getChildrenSizeDeep, isFolder and isFile read back
 * the loaded tree.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.realfire.internal.view.explorer.MetadataHandler;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public abstract class ExplorerMetadataBase extends ExplorerBase {

	/**
	 * Compared case-insensitively with the last path segment of each listed resource; a matching
	 * resource never becomes a node.
	 */
	protected static final List<String> IGNORED_FILES = Dtils.listOf(new String[] { "package.xml", ".DS_Store" });

	private String name;
	private String fileName;
	/**
	 * The lower-cased "connId/fileName" key, built from the fileName argument as given; equals
	 * compares only this key.
	 */
	private String equalsId;

	public ExplorerMetadataBase(ExplorerBase parent, String fileName) {
		super(parent, Dtils.normalizeFileSeparator(fileName));
		this.fileName = Dtils.normalizeFileSeparator(fileName);
		// The name is the last path segment, e.g. "classes/Foo.cls" gives "Foo.cls"; a null path
		// leaves the name null.
		this.name = fileName == null ? null : new File(fileName).getName();

		this.equalsId = new StringBuilder(String.valueOf(connId)).append("/").append(fileName).toString().toLowerCase();
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		int i = 31;
		return 31 * super.hashCode() + (this.equalsId == null ? 0 : this.equalsId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ExplorerMetadataBase other = (ExplorerMetadataBase) obj;
		// The getClass check above means a file node never equals a container node with the same
		// path.
		return this.equalsId.equals(other.equalsId);
	}

	/**
	 * The child is added only if childsMap has no child with that name yet, so the first node for
	 * a name wins. childs keeps insertion order and childsMap serves the lookup, so callers must
	 * pass the two together.
	 */
	protected void addChild(List<ExplorerBase> childs, Map<String, ExplorerBase> childsMap, ExplorerMetadataBase child) {
		if (childsMap.containsKey(child.getName())) {
			return;
		}

		childs.add(child);
		childsMap.put(child.getName(), child);
	}

	@Override
	public int getChildrenSizeDeep() {
		if (getChildrenWithoutCheck() == null) {
			return 0;
		}
		int size = getChildrenWithoutCheck().size();
		for (ExplorerBase c : getChildrenWithoutCheck()) {
			size += ((ExplorerMetadataBase) c).getChildrenSizeDeep();
		}
		return size;
	}

	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(this.getConnection().getName())).append("/").append(this.fileName)
				.toString();
	}

	/**
	 * Orders by display name, while equals uses the path key, so two unequal nodes can compare as
	 * 0.
	 */
	public int compareTo(ExplorerMetadataBase other) {
		return TypeUtils.compare(this.name, other.name);
	}

	public boolean isFolder() {
		return this instanceof ExplorerMetadataContainer;
	}

	public boolean isFile() {
		return this instanceof ExplorerMetadataFile;
	}

	public String getFileName() {
		return this.fileName;
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString styledLabel = new StyledString(getName());

		if (isLoading()) {
			styledLabel.append(" [Loading...]", StyledString.QUALIFIER_STYLER);
		} else if (getChildrenWithoutCheck() == null || Preferences.getExplorerStatsStyle().isNone()) {
			// nothing
		} else {
			styledLabel.append(" [" + getChildrenWithoutCheck().size() + "]", StyledString.QUALIFIER_STYLER);
		}

		return styledLabel;
	}

	public String getWorkspaceFile() {
		return conn.getConnection().getExplorerView().getMetadataPath(getFileName());
	}

	protected MetadataHandler getHandler() {
		return conn.getConnection().getExplorerView();
	}

	/**
	 * All requests go to the handler in one call that honours the force-refresh flag. If the
	 * monitor is cancelled, the children built so far are returned.
	 */
	protected List<ExplorerBase> loadMetadataList(List<MetadataListReq> listReqs, IProgressMonitor monitor) {
		List<ExplorerBase> children = new ArrayList<ExplorerBase>();
		Map<String, ExplorerBase> childrenMap = new StringMap();

		MetadataListResult res = getHandler().listMetadataBatch(listReqs, isForceRefresh(), false);
		MetadataFilters filters = Preferences.getExplorerMetadataFilters();
		String namespace = conn.getOrgInfo().getNamespace();

		for (MetadataResource mr : res.getComponents()) {
			if (monitor.isCanceled()) {
				return children;
			}

			// Resources of child types are not listed at this level.
			if (mr.getType().isChild()) {
				continue;
			}

			if (Dtils.containsIgnoreCase(IGNORED_FILES, new File(mr.getFileName()).getName())) {
				continue;
			}

			// Skips a resource whose full file name is already a key in childrenMap.
			if (childrenMap.containsKey(mr.getFileName())) {
				continue;
			}

			if (!filters.isMatchesFilters(namespace, mr)) {
				continue;
			}

			// Aura resources become ExplorerMetadataAuraFolder nodes; every other type becomes an
			// ExplorerMetadataFile leaf.
			if (mr.getType().isAura()) {
				addChild(children, childrenMap, new ExplorerMetadataAuraFolder(this, mr.getFileName()));
			} else {
				addChild(children, childrenMap, new ExplorerMetadataFile(this, mr.getFileName()));
			}

			// When the filters ask for meta XMLs and the type has one, a sibling node is added
			// right after the resource, e.g. "classes/Foo.cls-meta.xml".
			if (filters.isShowMetaXmls() && mr.getType().isHasMetaXml()) {
				addChild(children, childrenMap,
						new ExplorerMetadataMetaXmlFile(this, mr.getFileName() + "-meta.xml"));
			}

		}

		return children;
	}

	public List<MetadataListReq> getMetadataListReqs() {
		return null;
	}
}

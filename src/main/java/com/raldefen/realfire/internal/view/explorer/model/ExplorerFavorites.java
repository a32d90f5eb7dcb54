/*
 * Builds the "Favorites" group under a connection. Loading reads the connection's saved favorite
 * items, makes sure the objects group is fetched, then maps each object favorite to its existing
 * node through the connection's entity map. The resulting list holds those shared nodes sorted by
 * label text, and the label shows their count.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteItem;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerFavorites extends ExplorerBase implements ConnectionProvider {

	private ExplorerConnection explorerConn;
	/**
	 * The favorite items read by the last load, kept alongside the resolved nodes.
	 */
	private List<FavoriteItem> favorites;

	public ExplorerFavorites(ExplorerConnection explorerConn) {
		super(explorerConn, null);
		this.explorerConn = explorerConn;
	}

	@Override
	public StyledString getLabelInternal() {
		StatsStyleType type = Preferences.getExplorerStatsStyle();
		StyledString s = new StyledString("Favorites");
		// The count appears only once children have been loaded and the stats style is not none,
		// e.g. "Favorites [4]".
		if (getChildrenWithoutCheck() != null && !type.isNone()) {
			s.append(" [" + getChildrenWithoutCheck().size() + "]", StyledString.QUALIFIER_STYLER);
		}

		return s;
	}

	@Override
	protected String getImageId() {
		return "addtoworkset.gif";
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		favorites = FavoritesManager.INSTANCE.getItemsForConnection(connId);

		// the objects must be loaded before favorites can be resolved to their entities
		if (!favorites.isEmpty()) {
		    // Object nodes must exist before lookup, so the objects group is fetched first, even
		    // if it is already loading elsewhere.
		    explorerConn.getObjects().fetchDetails(monitor);
        	return favorites.stream()
					.map(fav -> {
						// Only object-type favorites resolve. Other types, and objects with no
						// registered node, become null and are filtered out.
						if (fav.getType().isSobject()) {
							return explorerConn.getExplorerEntity(conn.getSobjectSummary(fav.getName()));
						}
						return null;
					})
					.filter(Objects::nonNull)
					.sorted(TypeUtils.compare(e -> e.getLabel().toString()))
					.collect(Collectors.toList());
			
		} else {
			return new ArrayList<>();
		}
	}

	@Override
	public String toString() {
		return "ExplorerFavorites [" + conn.getName() + "]";
	}

	
	@Override
    protected boolean isOptimizeLoadingInsideSyncLockEnabled() {
	    return false;
    }
}

/*
 * A JSON-serializable holder for the list of favorite items. The list starts empty, and setItems
 * passes its argument through nullToEmptyList and returns this for chaining.
 */
package com.raldefen.realfire.internal.favorite.model;

import static com.raldefen.realfire.internal.ui.UiUtils.nullToEmptyList;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

public class FavoritesContent implements JsonSerializable {
    private List<FavoriteItem> items = new ArrayList<>();

    public List<FavoriteItem> getItems() {
        return items;
    }

    public FavoritesContent setItems(List<FavoriteItem> items) {
        this.items = nullToEmptyList(items);
        return this;
    }
}

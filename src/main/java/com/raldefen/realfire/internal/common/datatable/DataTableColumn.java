/*
 * Holds the display, sort, edit and styling settings of one table column for row objects of type
 * T, mostly as per-row functions. The constructor fixes the label, type, width, numeric flag and
 * the value, image and text functions, and every setter returns the column so calls can be
 * chained. Some getters compute a result when nothing was set: the background falls back to a
 * search-match highlight read from the shared config, and the alignment is derived from the column
 * type and cached. Several setters are aliases that write to other fields, so one field can be
 * reached under two names.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.PairConsumer;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class DataTableColumn<T> implements UILabelProvider {

	private String label;
	private String header;
	private ColumnType type;
	private Function<T, Object> valueProvider;
	private Function<T, Object> sortProvider;
	private Function<T, Object> groupProvider;
	private Function<T, Image> imageProvider;
	private Function<T, String> textProvider;
	private Function<T, Color> backgroundProvider;
	private Function<T, Color> foregroundProvider;
	private boolean numeric;
	private int width;
	/**
	 * Defaults to Integer.MAX_VALUE, so the width has no cap until setMaxWidth is called.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	private String filterText;
	private boolean enabled = true;
	private boolean summary;
	/**
	 * setEditValue also writes here, so this function is both the sort key and the edit value, and
	 * setSortable(false) clears both uses together.
	 */
	private Function<T, Object> sortKeyProvider;
	/**
	 * Written by setConverter and by its alias setValueSetter; it receives the row and the new
	 * value.
	 */
	private PairConsumer<T, Object> converter;
	/**
	 * Starts as an empty mutable list; DataTableComboEditor inserts unknown values at index 0, so
	 * a list passed to setOptions must accept add.
	 */
	private List<String> options = new ArrayList<>();
	/**
	 * Starts true; setOptionsOnly(true) turns it off.
	 */
	private boolean editable = true;
	/**
	 * Shared table config; getBackgroundProvider reads its label as the search text for each cell.
	 */
	private DatatableConfig<T> model;

	private Function<T, List<String>> listProvider;
	/**
	 * Stays null until the first getAlignment call, which then fills it and keeps it.
	 */
	private Alignment alignment;
	private Function<T, List<String>> optionsProvider;
	private boolean hidden;
	private AbstractDialogCellEditor cellEditor;
	private Function<T, Boolean> enabledProvider;
	private boolean frozen;

	/**
	 * Stores the arguments as given; the filter text goes through setFilterText, so that setter
	 * also runs during construction.
	 */
	public DataTableColumn(DatatableConfig<T> config, String label, ColumnType type, int width, boolean numeric,
			Function<T, Object> valueProvider, Function<T, Image> imageProvider, Function<T, String> textProvider,
			String filterText) {
		this.model = config;
		this.label = label;
		this.type = type;
		this.width = width;
		this.numeric = numeric;
		this.valueProvider = valueProvider;
		this.imageProvider = imageProvider;
		this.textProvider = textProvider;
		setFilterText(filterText);
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public ColumnType getType() {
		return type;
	}

	public Function<T, Image> getImageProvider() {
		return imageProvider;
	}

	public Function<T, Object> getValueProvider() {
		return valueProvider;
	}

	public boolean isNumeric() {
		return numeric;
	}

	public int getWidth() {
		return width;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public DataTableColumn<T> setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		return this;
	}

	public DataTableColumn<T> setWidth(int width) {
		this.width = width;
		return this;
	}

	public Function<T, String> getTextProvider() {
		return textProvider;
	}

	public DataTableColumn<T> setTextProvider(Function<T, String> textProvider) {
		this.textProvider = textProvider;
		return this;
	}

	public String getFilterText() {
		return filterText;
	}

	public DataTableColumn<T> setFilterText(String filterText) {
		this.filterText = filterText;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public DataTableColumn<T> setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public List<String> getOptions() {
		return options;
	}

	public DataTableColumn<T> setOptions(List<String> options) {
		this.options = options;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public DataTableColumn<T> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public Function<T, Object> getSortKeyProvider() {
		return sortKeyProvider;
	}

	public DataTableColumn<T> setSortKeyProvider(Function<T, Object> sortKeyProvider) {
		this.sortKeyProvider = sortKeyProvider;
		return this;
	}

	public PairConsumer<T, Object> getConverter() {
		return converter;
	}

	public DataTableColumn<T> setConverter(PairConsumer<T, Object> converter) {
		this.converter = converter;
		return this;
	}

	public Function<T, Color> getBackgroundProvider() {
		// With no provider set, a new function is returned on each call; it returns null, meaning
		// no highlight, when the search text or the cell text is blank.
		if (backgroundProvider == null) {
			// highlights cells whose value contains the current search text
			return item -> {
				if (Dtils.isBlank(model.getLabel())) {
					return null;
				}
				// The match uses the raw value from valueProvider, not textProvider, so formatted
				// text plays no part in it.
				String text = TypeUtils.toString(valueProvider.apply(item));
				if (Dtils.isBlank(text)) {
					return null;
				}

				// Both sides are lower-cased, so a search for "abc" matches a value "xABCy".
				if (text.toLowerCase().contains(model.getLabel().toLowerCase())) {
					return UIResources.getColor("#F6FC79");
				}

				return null;
			};
		}
		return backgroundProvider;
	}

	public DataTableColumn<T> setBackgroundProvider(Function<T, Color> backgroundProvider) {
		this.backgroundProvider = backgroundProvider;
		return this;
	}

	public Function<T, Color> getForegroundProvider() {
		return foregroundProvider;
	}

	public DataTableColumn<T> setForegroundProvider(Function<T, Color> foregroundProvider) {
		this.foregroundProvider = foregroundProvider;
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder("DatatableCol [label=").append(label).append(", type=").append(type).append("]")
				.toString();
	}

	public Function<T, List<String>> getListProvider() {
		return listProvider;
	}

	public DataTableColumn<T> setListProvider(Function<T, List<String>> listProvider) {
		this.listProvider = listProvider;
		return this;
	}

	public Alignment getAlignment() {
		// Checks ColumnType.isNumeric, not the numeric field given to the constructor. Numeric
		// types align right, boolean_ aligns center and every other type aligns left; the result
		// is kept so later calls skip the check.
		if (alignment == null) {
			if (type.isNumeric()) {
				alignment = Alignment.right;
			} else if (type == ColumnType.boolean_) {
				alignment = Alignment.center;
			} else {
				alignment = Alignment.left;
			}
		}
		return alignment;
	}

	public boolean isBooleanType() {
		if (getType() == ColumnType.boolean_) {
			return true;
		}
		return false;
	}

	public Function<T, List<String>> getOptionsProvider() {
		return optionsProvider;
	}

	public DataTableColumn<T> setOptionsProvider(Function<T, List<String>> optionsProvider) {
		this.optionsProvider = optionsProvider;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	public DataTableColumn<T> setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public AbstractDialogCellEditor getCellEditor() {
		return cellEditor;
	}

	public DataTableColumn<T> setCellEditor(AbstractDialogCellEditor cellEditor) {
		this.cellEditor = cellEditor;
		return this;
	}

	public Function<T, Boolean> getEnabledProvider() {
		return enabledProvider;
	}

	/**
	 * Stores into enabledProvider, which getEnabledProvider returns; it is separate from the
	 * enabled flag.
	 */
	public DataTableColumn<T> setEnabledRule(Function<T, Boolean> enabledProvider) {
		this.enabledProvider = enabledProvider;
		return this;
	}

	public DataTableColumn<T> setValueSetter(PairConsumer<T, Object> converter) {
		return setConverter(converter);
	}

	/**
	 * Writes to the sort-key field, so getSortKeyProvider returns this edit-value function.
	 */
	public DataTableColumn<T> setEditValue(Function<T, Object> editValueProvider) {
		return setSortKeyProvider(editValueProvider);
	}

	public boolean isFrozen() {
		return frozen;
	}

	public DataTableColumn<T> setImageProvider(Function<T, Image> imageProvider) {
		this.imageProvider = imageProvider;
		return this;
	}

	public String getHeaderText() {
		// Prefers header over label by way of Dtils.firstNotBlank.
		return Dtils.firstNotBlank(this.header, this.label);
	}

	public boolean isSummary() {
		return summary;
	}

	public Function<T, Object> getGroupProvider() {
		return groupProvider;
	}

	public DataTableColumn<T> setGroupProvider(Function<T, Object> groupProvider) {
		this.groupProvider = groupProvider;
		return this;
	}

	public Function<T, Object> getSortProvider() {
		return sortProvider;
	}

	/** A column that is not sortable has no sort keys. */
	public DataTableColumn<T> setSortable(boolean sortable) {
		// Passing true changes nothing: providers that were set stay as they are, and none is
		// created.
		if (!sortable) {
			this.sortProvider = null;
			this.sortKeyProvider = null;
		}
		return this;
	}

	/** A combo column limited to its options is not free to edit (see BodyStyleConfig). */
	public DataTableColumn<T> setOptionsOnly(boolean optionsOnly) {
		return setEditable(!optionsOnly);
	}

	public DataTableColumn<T> setSortProvider(Function<T, Object> sortProvider) {
		this.sortProvider = sortProvider;
		return this;
	}

}

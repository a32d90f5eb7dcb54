/*
 * Default sort handler: sorts a request's item list in place by the named column's value,
 * reversing the order for descending requests.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;

public class SortRequestHandler<T> implements Consumer {

	private DatatableConfig<T> table;

	public SortRequestHandler(DatatableConfig<T> table) {
		this.table = table;
	}

	public void sortItems(SortRequest<T> request) {
		DataTableColumn<T> column = table.getColumn(request.getColumn());
		// An unknown column label leaves the items untouched.
		if (column == null) {
			return;
		}

		Function<T, Comparable> sortGetter = item -> {
			// The group provider is offered ahead of the value provider to Dtils.firstNotNull, and
			// the chosen function gives each item's sort key.
			return (Comparable) Dtils
					.firstNotNull(new Function[] { column.getGroupProvider(), column.getValueProvider() })
					.apply(item);
		};

		if (sortGetter == null) {
			return;
		}

		Comparator<T> comparator = (t1, t2) -> {
			Comparable t1Value = sortGetter.apply(t1);
			Comparable t2Value = sortGetter.apply(t2);
			return TypeUtils.compare(t1Value, t2Value);
		};

		// Reversal flips the final order; for example, keys 1, 3, 2 come out as 3, 2, 1.
		if (!request.isAscending()) {
			comparator = comparator.reversed();
		}

		if (request.getItems() != null) {
			request.getItems().sort(comparator);
		}
	}

	@Override
	public void accept(Object t) {
		sortItems((SortRequest) t);
	}
}

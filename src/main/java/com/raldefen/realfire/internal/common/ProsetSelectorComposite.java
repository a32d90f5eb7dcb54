/*
 * Selection field for Proset values. It is given a selector setup from buildSelector and a summary
 * line from describeSelection, which renders the current selection as text.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ProsetSelectorComposite extends ListSelectionField<Proset> {

	private List<Proset> selected = new ArrayList<>();

	public ProsetSelectorComposite(Composite parent) {
		// buildSelector gets a fresh empty list, so the selector starts with nothing preselected.
		super(parent, (l) -> describeSelection(l), buildSelector(new ArrayList<>()));
	}

	private static SelectionConfig<Proset> buildSelector(List<Proset> proset) {
		SelectionConfig<Proset> selectionConfig = new SelectionConfig<Proset>();
		// The argument is used only as the initial selection, while the item list is a new empty
		// list.
		selectionConfig.setTitle("Select one or more Profile/Permsets").setItems(new ArrayList<Proset>())
				.setLabelProvider(
						UiUtils.createLabelProvider((o) -> ((Proset) o).getUILabel(), (o) -> ImageProvider.imageFor(o)))
				.setInitialSelection(proset);
		return selectionConfig;
	}

	private static String describeSelection(List<Proset> sel) {
		if (sel.isEmpty()) {
			return "0 Selected. Please select Profile/Permsets";
		}
		// Shows the count followed by the items' getLabel values joined by Dtils.toSpacedCsv in
		// parentheses; for example, two items give a summary starting with "2 Profile/Permsets (".
		// The picker itself labels items with getUILabel instead.
		return sel.size() + " Profile/Permsets (" + Dtils.toSpacedCsv(Dtils.mapValues(sel, (p) -> p.getLabel())) + ")";
	}

	@Override
	protected void checkSubclass() {
	}
	
}

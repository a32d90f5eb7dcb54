/*
 * Builds the copy entries of an explorer tree's context menu. It always adds a plain Copy item,
 * then, if the license allows, a Copy Other submenu. That submenu's type-specific items depend on
 * the first selected object, and it ends with joined-list copies of the selection's labels. Each
 * item runs later as a lambda that delegates to ExplorerActions or to copyLabels.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.LabelStyleType;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TreeViewer;

public class CopyContextMenu {

	private static ExplorerActions actions = ExplorerActions.instance;

	public void addCopyItems(MenuBuilder menuBuilder, TreeViewer tree, Object firstObj, List<Object> objects,
			Consumer<MenuBuilder> addOtherActions) {
		// Nothing is added only when there is neither a first object nor a listed object; a
		// non-null firstObj with an empty list still gets the menu.
		if (firstObj == null && objects.isEmpty()) {
			return;
		}

		// True only for exactly one listed object; connection items below require it.
		boolean selObj = objects.size() == 1 ? true : false;
		Object firstObject = firstObj == null ? objects.get(0) : firstObj;

		menuBuilder.addSeparator();
		menuBuilder.addItem("Copy", () -> actions.copySelectedTreeText(tree));

		// Without package.xml permission the menu stops at the plain Copy item and no submenu is
		// created.
		if (!LicenseGuard.instance.isPackageXmlAllowed()) {
			return;
		}

		MenuBuilder copyOtherItem = menuBuilder.addSubmenu("Copy Other");

		// Labels are computed while the menu is built, so the joined-list items copy the selection
		// as it was when the menu opened.
		List<String> labels = toLabels(objects);

		// Only the first object's type is tested; copyLabels later drops any selected object that
		// is not an object or field node.
		if (firstObject instanceof ExplorerObject || firstObject instanceof ExplorerField) {
			copyOtherItem.addItem("Copy as Api", () -> copyLabels(objects, LabelStyleType.api));
			copyOtherItem.addItem("Copy as Label", () -> copyLabels(objects, LabelStyleType.label));
			copyOtherItem.addItem("Copy as Api (Label)", () -> copyLabels(objects, LabelStyleType.api_label));
			copyOtherItem.addItem("Copy as Label (Api)", () -> copyLabels(objects, LabelStyleType.label_api));
		} else if (firstObject instanceof ExplorerMetadataBase) {
			copyOtherItem.addItem("Copy Metadata Path", () -> actions.copyFileNames(objects));
			copyOtherItem.addItem("Copy Workspace Path", () -> actions.copyWorkspaceFiles(objects));
			copyOtherItem.addItem("Copy Package.xml", () -> actions.generatePackageXml(objects));
		} else if (firstObject instanceof ExplorerConnection && selObj) {
			copyOtherItem.addItem("Copy Login Url", () -> actions.copyHomeUrl(((ExplorerConnection) firstObject).getConnection()));
			copyOtherItem.addItem("Copy Session Id", () -> actions.showSessionId(((ExplorerConnection) firstObject).getConnection()));
			copyOtherItem.addItem("Copy Instance Url", () -> actions.showServerUrl(((ExplorerConnection) firstObject).getConnection()));
		}
		
		if (addOtherActions != null) {
			addOtherActions.accept(copyOtherItem);
		}
		

		copyOtherItem.addSeparator();

		// The five variants differ only in the three delimiter strings passed with the same label
		// list; Quoted Csv passes a quote, quote comma space quote, and a quote.
		copyOtherItem.addItem("Copy as Csv", () -> actions.copyJoinedList(labels, "", ",", ""));
		copyOtherItem.addItem("Copy as Quoted Csv", () -> actions.copyJoinedList(labels, "\"", "\", \"", "\""));
		copyOtherItem.addItem("Copy as Tsv", () -> actions.copyJoinedList(labels, "", "\t", ""));
		copyOtherItem.addItem("Copy as Quoted Tsv", () -> actions.copyJoinedList(labels, "\"", "\"\t\"", "\""));
		copyOtherItem.addItem("Copy as Quoted", () -> actions.copyJoinedList(labels, "\"", "\" \"", "\""));

	}

	/**
	 * Reduces each object or field node to an (API name, label) pair and drops other objects. It
	 * formats each pair in the chosen style and copies the lines joined by newlines. For example,
	 * Account__c labelled Account Plan in api_label style gives Account__c (Account Plan).
	 */
	private void copyLabels(List<Object> objects, LabelStyleType style) {
		String text = objects.stream().map(o -> {
			if (o instanceof ExplorerObject) {
				return new Pair<String, String>(((ExplorerObject) o).getSobject().getName(),
						((ExplorerObject) o).getSobject().getLabel());
			} else if (o instanceof ExplorerField) {
				return new Pair<String, String>(((ExplorerField) o).getQualifiedName(),
						((ExplorerField) o).getField().getLabel());
			} else {
				return null;
			}
		}).filter(Objects::nonNull).collect(Collectors.toList()).stream().map(pair -> {
			switch (style) {
			case label_api:
				return pair.getRight() + " (" + pair.getLeft() + ")";
			case api_label:
				return pair.getLeft() + " (" + pair.getRight() + ")";
			case label:
				return pair.getRight();
			case api:
				return pair.getLeft();
			}
			// Reached only for a style constant not handled above; it falls back to the API name.
			return pair.getLeft();
		}).collect(Collectors.joining("\n"));

		UiUtils.copyToClipboard(text);
	}

	private List<String> toLabels(List<Object> objects) {
		return objects.stream().map(o -> {
			if (o == null) {
				return null;
			} else if (o instanceof ExplorerBase) {
				return ((ExplorerBase) o).getLabel().toString();
			} else if (o instanceof UILabelProvider) {
				return ((UILabelProvider) o).getUILabel();
			} else {
				return o.toString();
			}
		}).filter(Objects::nonNull).collect(Collectors.toList());
	}

}

/*
 * Builds a ComparePageLayoutsModel for one object. It lists the Layout metadata whose names start
 * with the object name, queries WebLink and FieldDefinition with SOQL, and retrieves the layout
 * files. It then walks each file's sections, related content, mini layout and related lists,
 * recording per layout which fields, pages, buttons and related lists appear. The loader is used
 * through the shared INSTANCE and keeps no state between calls. The overall lists of fields,
 * pages, related lists and standard buttons are collected during the walk and set on the model at
 * the end.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.realfire.internal.comparepagelayouts.model.CustomButton;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.Layout;
import com.sforce.soap.metadata.LayoutColumn;
import com.sforce.soap.metadata.LayoutItem;
import com.sforce.soap.metadata.LayoutSection;
import com.sforce.soap.metadata.RelatedContentItem;
import com.sforce.soap.metadata.RelatedListItem;
import com.sforce.soap.metadata.UiBehavior;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ComparePageLayoutsLoader {

	public static final ComparePageLayoutsLoader INSTANCE = new ComparePageLayoutsLoader();

	public ComparePageLayoutsModel loadModel(SalesforceConnection conn, String objectName,
			IProgressMonitor monitor) {
		ComparePageLayoutsModel model = new ComparePageLayoutsModel();

		// fetch layouts from given object
		List<MetadataResource> mdres = conn.getMetadataManager().listMetadata(Dtils.listOf(MetadataType.Layout));
		// Layout full names have the form "<Object>-<Layout name>", so the prefix includes the
		// dash. For example "Account" gives "account-", which matches "Account-Account Layout" but
		// not "AccountContactRole-Layout", and the lower-casing makes the match case-insensitive.
		final String objectPrefix = objectName.toLowerCase() + "-";
		// Sorting by UI label fixes the order of the grid columns, since the panels pass this list
		// as their columns.
		mdres = mdres.stream().filter((md) -> matchesLayout(objectPrefix, md))
				.sorted(TypeUtils.compare((md) -> md.getUILabel())).collect(Collectors.toList());
		// With no matching layouts the model is returned before any SOQL query or retrieve is
		// made, so none of its lists are set here.
		if (mdres.isEmpty()) {
			return model;
		}

		// next, fetch the custom buttons
		List<CustomButton> buttons = queryCustomButtons(conn, objectName, monitor);

		// fetch the fields
		List<SobjectField> fields = queryFields(conn, objectName, monitor);

		model.setPageLayouts(mdres);
		model.setCustomButtons(buttons);

		List<String> standardButtons = new ArrayList<>();
		List<String> pages = new ArrayList<>();
		List<String> relatedLists = new ArrayList<>();

		// retrieve now all the page layouts
		File rrdir = conn.getMetadataManager().retrieve(mdres, monitor).getRetrieveDir();

		// read the page layouts
		List<File> layoutFiles = Dtils.listFiles(rrdir, "layout");
		for (File layoutFile : layoutFiles) {
			Layout layout = MetadataUtils.readFile(layoutFile, Layout.class);
			// Strips the object prefix from the file's base name. For example "Account-Account
			// Layout.layout" gives base name "Account-Account Layout" and layout name "Account
			// Layout", because substringAfter cuts at the first dash.
			String layoutName = StringUtils.substringAfter(FilenameUtils.getBaseName(layoutFile.getName()), "-");

			// custom button
			for (String cb : layout.getCustomButtons()) {
				model.addCustomButton(layoutName, cb);
			}

			// standard button
			for (String sb : layout.getExcludeButtons()) {
				// Buttons come from the layout's exclude list, so a standard button recorded for a
				// layout is one hidden on it. The flat list collects every layout's entries, and
				// duplicates are removed at the end.
				model.addStandardButton(layoutName, sb);
				standardButtons.add(sb);
			}

			// read layout items
			for (LayoutSection section : layout.getLayoutSections()) {
				for (LayoutColumn column : section.getLayoutColumns()) {
					for (LayoutItem item : column.getLayoutItems()) {
						// A layout item holds either a field or a page, so each is checked
						// separately and blank values are skipped.
						if (Dtils.isNotBlank(item.getField())) {
							addFieldEntry(fields, model, layoutName, item.getField(), item.getBehavior());
						}

						if (Dtils.isNotBlank(item.getPage())) {
							model.addPage(layoutName, item.getPage());
							pages.add(item.getPage());
						}
					}
				}
			}

			// Related content and the mini layout may be absent, so they are null-checked. The
			// layout item inside each related content entry is not checked.
			if (layout.getRelatedContent() != null) {
				for (RelatedContentItem ri : layout.getRelatedContent().getRelatedContentItems()) {
					if (Dtils.isNotBlank(ri.getLayoutItem().getField())) {
						addFieldEntry(fields, model, layoutName, ri.getLayoutItem().getField(),
								ri.getLayoutItem().getBehavior());
					}

					if (Dtils.isNotBlank(ri.getLayoutItem().getPage())) {
						model.addPage(layoutName, ri.getLayoutItem().getPage());
						pages.add(ri.getLayoutItem().getPage());
					}
				}
			}

			if (layout.getMiniLayout() != null) {
				for (String field : layout.getMiniLayout().getFields()) {
					// Mini layout entries are plain field names with no behavior, so they are
					// recorded as Readonly.
					addFieldEntry(fields, model, layoutName, field, UiBehavior.Readonly);
				}

				for (RelatedListItem ri : layout.getMiniLayout().getRelatedLists()) {
					relatedLists.add(ri.getRelatedList());
					// The same related list can come from the mini layout and the main list, and
					// from several layouts; only the flat list is deduplicated below.
					model.addRelatedList(layoutName, ri.getRelatedList());
				}
			}

			for (RelatedListItem ri : layout.getRelatedLists()) {
				relatedLists.add(ri.getRelatedList());
				model.addRelatedList(layoutName, ri.getRelatedList());
			}

		}
		// Holds the queried field definitions, sorted by label, followed by any placeholder
		// entries that addFieldEntry appended in the order they were met. The list is not sorted
		// again.
		model.setFields(fields);
		model.setRelatedLists(relatedLists.stream().distinct().sorted().collect(Collectors.toList()));
		model.setPages(pages.stream().distinct().sorted().collect(Collectors.toList()));
		// Standard buttons become CustomButton rows with name and label both set to the button
		// name, so the standard button grid uses the same row type as the custom button grid.
		model.setStandardButtons(
				standardButtons.stream().distinct().sorted().map((sb) -> new CustomButton().setLabel(sb).setName(sb))
						.collect(Collectors.toList()));

		return model;
	}

	/**
	 * Records the usage on the model first, then adds a placeholder row whose name and label are
	 * the raw field name. The placeholder is added only if no entry equal to it under
	 * SobjectField's own equality is already in the list. This is how layout fields missing from
	 * the FieldDefinition results still get a row.
	 */
	private void addFieldEntry(List<SobjectField> fields, ComparePageLayoutsModel model, String layoutName,
			String fieldName, UiBehavior behavior) {
		model.addField(layoutName, fieldName, behavior);

		SobjectField field = new SobjectField();
		field.setName(fieldName);
		field.setLabel(fieldName);
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}

	/**
	 * Reads WebLink records attached to the object and maps each to a CustomButton with label,
	 * name and namespace, sorted by CustomButton's natural ordering.
	 */
	private List<CustomButton> queryCustomButtons(SalesforceConnection conn, String objectName,
			IProgressMonitor monitor) {
		return conn.queryAllSoql(
				"select MasterLabel, Name, NamespacePrefix from weblink where PageOrSobjectType = '"
						+ escapeSoql(objectName) + "'",
				monitor).getRecords().stream().map((SfdcRecord r) -> {
					CustomButton cb = new CustomButton();
					cb.setLabel(r.getString("MasterLabel"));
					cb.setName(r.getString("Name"));
					cb.setNamespace(r.getString("NamespacePrefix"));
					return cb;
				}).sorted().collect(Collectors.toList());
	}

	private List<SobjectField> queryFields(SalesforceConnection conn, String objectName, IProgressMonitor monitor) {
		// Reads FieldDefinition rows whose EntityDefinitionId equals the object name and sorts
		// them by UI label, giving the grid's row order for fields.
		return conn.queryAllSoql(
				"select MasterLabel, QualifiedApiName, NamespacePrefix from FieldDefinition where EntityDefinitionId = '"
						+ escapeSoql(objectName) + "'",
				monitor).getRecords().stream().map((SfdcRecord r) -> {
					SobjectField field = new SobjectField();
					field.setLabel(r.getString("MasterLabel"));
					field.setName(r.getString("QualifiedApiName"));
					field.setNamespace(r.getString("NamespacePrefix"));
					return field;
				}).sorted(TypeUtils.compare((SobjectField f) -> f.getUILabel())).collect(Collectors.toList());
	}

	// escapes backslashes and quotes for use inside a SOQL string literal
	private static String escapeSoql(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again. For example O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private boolean matchesLayout(String prefix, MetadataResource mdr) {
		// The type is checked again even though only Layout was listed, and the full name is
		// lower-cased to match the already lower-cased prefix.
		if (mdr.getType().equals(MetadataType.Layout) && mdr.getFullName().toLowerCase().startsWith(prefix)) {
			return true;
		}

		return false;
	}
}

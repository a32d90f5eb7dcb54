/*
 * Holds the data for one page-layout comparison: the lists of items to compare (layouts, fields,
 * custom and standard buttons, pages, related lists) and, for each item kind, a map from a
 * layout-and-item key to the record of that item on that layout. A loader fills the lists with the
 * setters and records each placement with the add methods. The compare panels then walk items
 * against layouts and call the get...Usage methods, where a null result means the item is absent
 * from that layout. The add and lookup sides build the same key text, joined by a hyphen.
 */
package com.raldefen.realfire.internal.comparepagelayouts.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.UiBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ComparePageLayoutsModel {
		
	/**
	 * Setters store the given list itself and getters return it, so callers and the model share
	 * one list.
	 */
	private List<MetadataResource> pageLayouts = new ArrayList<>();
	private List<CustomButton> customButtons = new ArrayList<>();
	private List<CustomButton> standardButtons = new ArrayList<>();
	private List<SobjectField> fields = new ArrayList<>();
	private List<String> pages = new ArrayList<>();	
	private List<String> relatedLists = new ArrayList<>();
	/**
	 * Keyed by layout name, a hyphen, then the button name; a second add with the same key
	 * replaces the first record.
	 */
	private Map<String, PageLayoutCustomButton> customButtonsMap = Dtils.newMapIgnoreCase();
	private Map<String, PageLayoutCustomButton> standardButtonsMap = Dtils.newMapIgnoreCase();
	private Map<String, PageLayoutField> fieldsMap = Dtils.newMapIgnoreCase();
	private Map<String, PageLayoutPage> pagesMap = Dtils.newMapIgnoreCase();
	private Map<String, PageLayoutRelatedList> relatedListsMap = Dtils.newMapIgnoreCase();
	
	public ComparePageLayoutsModel() {
	}

	/**
	 * Unlike addStandardButton, this record is flagged as assigned.
	 */
	public void addCustomButton(String layout, String button) {
		customButtonsMap.put(layout + "-"  + button, new PageLayoutCustomButton().setAssigned(true)
				.setButton(button).setPageLayout(layout));
	}

	public void setCustomButtons(List<CustomButton> customButtons) {
		this.customButtons = customButtons;
	}

	public List<CustomButton> getCustomButtons() {
		return customButtons;
	}

	public void setPageLayouts(List<MetadataResource> pageLayouts) {
		this.pageLayouts = pageLayouts;
	}

	public List<MetadataResource> getPageLayouts() {
		return pageLayouts;
	}

	/**
	 * For example, layout "Account-Sales Layout" and button "Send" give the key "Sales
	 * Layout-Send", which matches addCustomButton("Sales Layout", "Send").
	 */
	public PageLayoutCustomButton getCustomButtonUsage(CustomButton customButton, MetadataResource pageLayout) {
		return customButtonsMap.get(usageKey(pageLayout, customButton.getName()));
	}

	public List<SobjectField> getFields() {
		return fields;
	}

	/**
	 * Returns the model so setters can be chained.
	 */
	public ComparePageLayoutsModel setFields(List<SobjectField> fields) {
		this.fields = fields;
		return this;
	}
	
	public void addField(String layoutName, String fieldName, UiBehavior behavior) {
		fieldsMap.put(layoutName + "-" + fieldName, new PageLayoutField().setField(fieldName).setPageLayout(layoutName).setType(behavior));
	}
	
	/**
	 * Returns null when the field is not on the layout. As for custom buttons, the key uses the
	 * layout name without the object prefix.
	 */
	public PageLayoutField getFieldUsage(SobjectField field, MetadataResource pageLayout) {
		return fieldsMap.get(usageKey(pageLayout, field.getName()));
	}

	public void setStandardButtons(List<CustomButton> standardButtons) {
		this.standardButtons = standardButtons;		
	}

	public List<CustomButton> getStandardButtons() {
		return standardButtons;
	}

	/**
	 * This record is not flagged as assigned, unlike the records from addCustomButton.
	 */
	public void addStandardButton(String layoutName, String stdButton) {
		standardButtonsMap.put(layoutName + "-"  + stdButton, new PageLayoutCustomButton().setButton(stdButton).setPageLayout(layoutName));
	}

	public PageLayoutCustomButton getStandardButtonUsage(CustomButton customButton, MetadataResource pageLayout) {
		return standardButtonsMap.get(usageKey(pageLayout, customButton.getName()));
	}

	public ComparePageLayoutsModel setPages(List<String> pages) {
		this.pages = pages;
		return this;
	}

	public List<String> getPages() {
		return pages;
	}
	
	public void addPage(String layoutName, String pageName) {
		pagesMap.put(layoutName + "-" + pageName, new PageLayoutPage().setPage(pageName).setPageLayout(layoutName));
	}

	public PageLayoutPage getPageUsage(String pageName, MetadataResource pageLayout) {
		return pagesMap.get(usageKey(pageLayout, pageName));
	}

	public List<String> getRelatedLists() {
		return relatedLists;
	}

	public ComparePageLayoutsModel setRelatedLists(List<String> relatedLists) {
		this.relatedLists = relatedLists;
		return this;
	}
	
	public void addRelatedList(String layoutName, String relatedList) {
		relatedListsMap.put(layoutName + "-" + relatedList, new PageLayoutRelatedList().setRelatedList(relatedList).setPageLayout(layoutName));
	}

	public PageLayoutRelatedList getRelatedListUsage(String rListName, MetadataResource pageLayout) {
		return relatedListsMap.get(usageKey(pageLayout, rListName));
	}

	/** A usage is kept under the layout name without its object prefix and the item's name. */
	private static String usageKey(MetadataResource pageLayout, String name) {
		// substringAfter splits at the first hyphen only, so "Account-Sales-Layout" yields
		// "Sales-Layout". A name with no hyphen yields an empty string, so the key then starts
		// with the hyphen.
		return StringUtils.substringAfter(pageLayout.getName(), "-") + "-" + name;
	}
}

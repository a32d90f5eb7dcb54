/*
 * Holds the rows and columns of one query result for a table view. Records sit in a list, and
 * columns are SoqlField entries whose display widths come from the sobject's field metadata.
 * addField and setFields keep fieldsMap in step with fields and drop the cached name lists, which
 * getFieldNames and getFieldSoqlResponseNames rebuild lazily. Cell values are read by splitting a
 * dotted column name and walking nested SfdcRecord values. After a save, updatesSaved,
 * insertsSaved and deletesSaved settle record flags, and deletesSaved also removes deleted rows.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SearchQuery;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SfdcRecordSet {
	
	private static final int MIN_WIDTH = 150;
	private static final int MAX_WIDTH = 300;
	
	protected SfdcRecord parent;
	
	protected boolean done;
	protected String nextPageUrl;
	
	protected int totalSize;	
	protected SobjectDetails sobject;
	protected List<SoqlField> fields = new ArrayList<>();
	/**
	 * Built lazily from fields. Null means stale, and every method that changes the columns sets
	 * both lists back to null.
	 */
	protected List<String> fieldNames, fieldSoqlResponseNames;
	/**
	 * Tracks which names are already columns so addField skips duplicates; each value repeats its
	 * key.
	 */
	protected Map<String, String> fieldsMap = Dtils.newMapIgnoreCase();
	
	private List<SfdcRecord> records = new ArrayList<>();
	/**
	 * getValue fills these so each dotted column name is split only once: firstPartMap keeps the
	 * part before the first dot and restPartMap the remainder.
	 */
	private Map<String, String> firstPartMap = Dtils.newMapIgnoreCase(), restPartMap = Dtils.newMapIgnoreCase();
	 
	
	public SfdcRecordSet() {
	}
	
	public SfdcRecordSet(SobjectDetails sobject, List<SfdcRecord> records) {
		this.sobject = sobject;
		this.records = records;
	}

	public boolean isDone() { return done; }
	public SfdcRecordSet setDone(boolean done) { this.done = done;	return this; }
	
	public String getNextPageUrl() { return nextPageUrl; }
	public SfdcRecordSet setNextPageUrl(String nextPageUrl) { this.nextPageUrl = nextPageUrl; return this; }
	
	public int getTotalSize() { return totalSize; }
	public SfdcRecordSet setTotalSize(int totalRecords) { this.totalSize = totalRecords; return this; }	
	
	/**
	 * Returns an immutable copy, so columns change only through addField, setFields, sortFields or
	 * clear.
	 */
	public List<SoqlField> getFields() { return ImmutableList.copyOf(fields); }
	
	public List<String> getFieldNames() { 
		if(fieldNames == null) {
			fieldNames = fields.stream().map(field -> field.getName()).collect(Collectors.toList());	
		}
		return fieldNames; 
	}
	
	public List<String> getFieldSoqlResponseNames() { 
		if(fieldSoqlResponseNames == null) {
			fieldSoqlResponseNames = fields.stream().map(field -> field.getSoqlResponseName()).collect(Collectors.toList());
		}
		return fieldSoqlResponseNames; 
	}
	
	public SobjectDetails getSobject() { return sobject; }
	public SfdcRecordSet setSobject(SobjectDetails sobject) { this.sobject = sobject; return this; }
	
	public List<SfdcRecord> getRecords() { return records; }
	
	/**
	 * A negative or out-of-range row appends instead of inserting. The row index stored on the
	 * record is the list size before the insert.
	 */
	public SfdcRecordSet addRecord(int row, SfdcRecord record) { 
		record.setRowIndex(getRecords().size());
		if(row >= 0 && row < getRecords().size()) getRecords().add(row, record);
		else getRecords().add(record); 
		return this; 
	}
	
	/**
	 * Needs sobject to be set, because the width is taken from its field metadata; a name already
	 * present is ignored.
	 */
	public SfdcRecordSet addField(String field) { 
		if(!fieldsMap.containsKey(field)) {
			fields.add( new SoqlField(field, calculateFieldWidth(sobject.getField(field))));
			fieldsMap.put(field, field);
			fieldNames = null;
			fieldSoqlResponseNames = null;
		}
		return this;
	}
	
	/**
	 * Width is the largest of the name length, MIN_WIDTH and the declared length capped at
	 * MAX_WIDTH. For example, length 255 gives 255, length 1000 gives 300, and length 80 gives
	 * 150. A field the sobject does not know gets 150.
	 */
	private int calculateFieldWidth(SobjectField field) {
		if(field == null) return MIN_WIDTH;
		else return Math.max(Math.max(field.getName().length(), MIN_WIDTH), Math.min(Dtils.getInt(field.getLength()), MAX_WIDTH)); 
	}
	
	/**
	 * Also drops sobject, so setSobject must be called again before addField.
	 */
	public void clear() {
		getRecords().clear();
		fields = new ArrayList<>();
		fieldsMap.clear();
		fieldNames = null;
		fieldSoqlResponseNames = null;
		sobject = null;
	}
	
	public Object getValue(int rowIndex, String field) {
		return getValue(getRecords().get(rowIndex), field);
	}
	
	/**
	 * Resolves a dotted path one segment per call. For "Account.Owner.Name" it reads "Account",
	 * and if that value is an SfdcRecord it recurses with "Owner.Name". A missing or null value at
	 * any step yields null, and a non-record value is returned as is.
	 */
	private Object getValue(SfdcRecord record, String field) {
		Object o = null;
		String first = null, rest = null;
		
		if(firstPartMap.containsKey(field)) {
			first = firstPartMap.get(field);
			rest = restPartMap.get(field);
		} else {
			first = StringUtils.substringBefore(field, ".");
			rest = StringUtils.substringAfter(field, ".");
			firstPartMap.put(field, first);
			restPartMap.put(field, rest);
		}
		
		FieldValue fieldValue = record.getFieldValue(first);
		
		if(fieldValue == null || fieldValue.getValue() == null) return null;
		
		if(fieldValue.getValue() instanceof SfdcRecord) {
			return getValue((SfdcRecord) fieldValue.getValue(), rest);
		} else {
			return fieldValue.getValue();
		}
	}
	
	public SfdcRecord getParent() {
		return parent;
	}

	public SfdcRecordSet setParent(SfdcRecord parent) {
		this.parent = parent;
		return this;
	}
	

	public SfdcRecordSet setRecords(List<SfdcRecord> records) {
		this.records = records;
		return this;
	}

	public SfdcRecordSet setFields(List<SoqlField> fields) {
		this.fields = fields;
		fieldsMap = Dtils.newMapIgnoreCase();
		for(SoqlField field : fields) {
			fieldsMap.put(field.getName(), field.getName());
		}
		fieldNames = null;
		fieldSoqlResponseNames = null;
		return this;
	}

	public boolean isCustomObject() {
		return sobject.isCustom();
	}
	
	//This can be overridden
	public SobjectField getSobjectField(int columnIndex) {
		if(columnIndex < 0) return null;
		if(fields.size() <= columnIndex) return null;
		SoqlField field = fields.get(columnIndex);
		if(field == null || sobject == null) return null;
		return sobject.getField(field.getName());
	}


	/**
	 * Only updated records that are neither deleted nor errored are marked saved; errored ones
	 * keep their flags.
	 */
	public void updatesSaved() {
		getRecords().stream()
			.filter(rec -> !rec.isDeleted() && rec.isUpdated() && !rec.isErrored())
			.forEach(rec -> rec.saved());
	}
	
	/**
	 * Drops deleted records that have no error, matching them by Id or, when the Id is blank, by
	 * internal id; errored deletions stay. The list is replaced rather than edited, so a list
	 * taken earlier from getRecords keeps the old rows. Collectors.toMap throws
	 * IllegalStateException if two such records share a key.
	 */
	public void deletesSaved() {
		Map<String, SfdcRecord> deletedMap = getRecords().stream()
			.filter(rec -> rec.isDeleted() && !rec.isErrored())
			.collect(Collectors.toMap(
				rec -> Dtils.firstNotBlank(rec.getId(), rec.getInternalId()), 
				rec -> rec));
		
		setRecords(getRecords().stream()
			.filter(rec -> !deletedMap.containsKey(Dtils.firstNotBlank(rec.getId(), rec.getInternalId())))
			.collect(Collectors.toList()));
	}
	
	public Long getToBeDeletedCount() {
		return getRecords().stream()
			.filter(rec -> rec.isDeleted())
			.collect(Collectors.counting());
	}
	
	/**
	 * Records marked deleted are not counted, even when they are also updated.
	 */
	public Long getToBeUpdatedCount() {
		return getRecords().stream()
			.filter(rec -> !rec.isDeleted() && rec.isUpdated())
			.collect(Collectors.counting());
	}

	/**
	 * The copy goes directly after the source row and is flagged new, so insertsSaved later treats
	 * it as an insert. row must be a valid index, or get throws.
	 */
	public void duplicateRow(int row) {
		SfdcRecord rec = getRecords().get(row).copy().setNew(true);
		if(row+1 ==  getRecords().size()) {
			getRecords().add(rec);
		} else {
			getRecords().add(row+1, rec);
		}
	}

	public void insertsSaved() {
		getRecords().stream()
			.filter(rec -> rec.isNew() && !rec.isErrored())
			.forEach(rec -> rec.saved());
	}


	public void sortFields() {
		fields.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName()));		
		fieldNames = null;
		fieldSoqlResponseNames = null;
	}
	
	public boolean isEmpty() {
		if(getRecords() == null || getRecords().isEmpty()) {
			return true;
		}
		return false;
	}
	

	public SfdcRecord getRecord(int rowIndex) {
		if(rowIndex < 0) return null;
		if(getRecords().size() <= rowIndex) return null;
		return getRecords().get(rowIndex);
	}


	public void addRecord(SfdcRecord record) {
		addRecord(-1, record);
	}


	/**
	 * Used as a record comparator: both values are read by the field's name and compared through
	 * TypeUtils, with DESC using compareReverse.
	 */
	public int sortRecords(SfdcRecord o1, SfdcRecord o2, SobjectField sobjField, SortDirectionEnum order) {

		Object val1 = o1.getValue(sobjField.getName());
		Object val2 = o2.getValue(sobjField.getName());
		
		if(val1 instanceof String || val2 instanceof String) {
			return order == SortDirectionEnum.DESC ? TypeUtils.compareReverse(val1, val2) : TypeUtils.compare(val1, val2);
		} else {
			return order == SortDirectionEnum.DESC ? TypeUtils.compareReverse(val1, val2) : TypeUtils.compare(val1, val2);
		}
	}


	public void clearHighlights() {
		for(SfdcRecord rec  :records) {
			rec.clearHighlights();
		}
		
	}


	public void highlightIfMatches(SearchQuery searcher) {
		for(SfdcRecord rec  :records) {
			rec.highlightIfMatches(searcher);
		}		
	}
}

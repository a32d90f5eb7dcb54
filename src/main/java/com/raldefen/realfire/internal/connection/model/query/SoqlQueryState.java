/*
 * Extends SfdcRecordSet with the inputs of one query: either a SOQL string or, in single-record
 * mode, an object type and id, plus the connection, batch size and API flags. setNewInput switches
 * between the two modes and resets paging state along with the inherited rows and columns, so one
 * instance is reused for each new query. Sorting reorders the inherited record list in place by
 * one column.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SoqlQueryState extends SfdcRecordSet {

	/**
	 * Read when an instance is created, so changing it affects only instances made later.
	 */
	public static int default_batchsize = 2000;

	// Inputs
	private String soql;
	private String processedSoql;
	private String listViewId;

	private String type;
	private String id;

	private SalesforceConnection connection;
	private boolean countQuery;
	private int batchSize = default_batchsize;
	private boolean includeDeleted;
	private boolean queryPassThrough;
	private boolean toolingApi;
	
	public SoqlQueryState() {
	}

	public SoqlQueryState(SalesforceConnection connection, String soql) {
		this.connection = connection;
		this.soql = soql;
	}

	public String getSoql() {
		return soql;
	}

	public SoqlQueryState setSoql(String soql) {
		this.soql = soql;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public SoqlQueryState setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public void setNewInput(SalesforceConnection connection, String soql) {
		this.connection = connection;
		this.soql = soql;
		this.type = null;
		this.id = null;
		// totalSize -1 and done false reset paging until a result arrives. This overload keeps
		// batchSize and includeDeleted from the previous query; the type-and-id overload resets
		// them to -1 and false.
		totalSize = -1;
		done = false;
		nextPageUrl = null;
		countQuery = false;
		super.clear();
	}

	public void setNewInput(SalesforceConnection connection, String type, String id) {
		this.connection = connection;
		this.soql = null;
		this.type = type;
		this.id = id;
		totalSize = -1;
		batchSize = -1;
		includeDeleted = false;
		done = false;
		nextPageUrl = null;
		countQuery = false;
		super.clear();
	}

	public boolean isCountQuery() {
		return countQuery;
	}

	public SoqlQueryState setCountQuery(boolean countQuery) {
		this.countQuery = countQuery;
		return this;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public SoqlQueryState setBatchSize(int batchSize) {
		this.batchSize = batchSize;
		return this;
	}

	public boolean isIncludeDeleted() {
		return includeDeleted;
	}

	public SoqlQueryState setIncludeDeleted(boolean queryAll) {
		this.includeDeleted = queryAll;
		return this;
	}

	/**
	 * soql being null is the only test, so setSoql(null) also switches to single-record mode.
	 */
	public boolean isSingleRecordMode() {
		if (soql == null)
			return true;
		return false;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public SoqlQueryState setType(String type) {
		this.type = type;
		return this;
	}

	/**
	 * Returns false without sorting when the index is past the columns, when no sobject is set, or
	 * when the column's field is unknown to the sobject; the last case also shows a status error.
	 * columnIndex must not be negative. Afterwards, row indexes taken before the sort no longer
	 * point to the same records.
	 */
	public boolean sort(int columnIndex, SortDirectionEnum direction) {
		if (fields.size() > columnIndex && sobject != null) {
			SoqlField field = fields.get(columnIndex);
			SobjectField sobjField = sobject.getField(field.getName());
			if (sobjField == null) {
				UiUtils.showStatusError2("Field " + field + " cannot be sorted!");
				return false;
			}
			Dtils.runQuietly(() -> getRecords().sort((o1, o2) -> sortRecords(o1, o2, sobjField, direction)));
			return true;
		}

		return false;
	}

	public String getField(int columnIndex) {
		return getFields().get(columnIndex).getName();
	}

	public SobjectField getSfdcField(String name) {
		return sobject.getField(name);
	}

	public List<SfdcRecord> getNewRecords() {
		return getRecords().stream().filter(rec -> rec.isNew()).collect(Collectors.toList());
	}

	/**
	 * Unlike getToBeUpdatedCount, this includes updated records that are also marked deleted.
	 */
	public List<SfdcRecord> getUpdatedRecords() {
		return getRecords().stream().filter(rec -> rec.isUpdated()).collect(Collectors.toList());
	}

	public List<SfdcRecord> getDeletedRecords() {
		return getRecords().stream().filter(rec -> rec.isDeleted()).collect(Collectors.toList());
	}

	public String getListViewId() {
		return listViewId;
	}

	public SoqlQueryState setListViewId(String listViewId) {
		this.listViewId = listViewId;
		return this;
	}

	public String getProcessedSoql() {
		return processedSoql;
	}

	public SoqlQueryState setProcessedSoql(String processedSoql) {
		this.processedSoql = processedSoql;
		return this;
	}

	public boolean isQueryPassThrough() {
		return queryPassThrough;
	}

	public SoqlQueryState setQueryPassThrough(boolean queryPassThrough) {
		this.queryPassThrough = queryPassThrough;
		return this;
	}

	public boolean isToolingApi() {
		return toolingApi;
	}

	public SoqlQueryState setToolingApi(boolean toolingApi) {
		this.toolingApi = toolingApi;
		return this;
	}
	
	/**
	 * Builds a new options object on each call from three flags; bindVars stays false.
	 */
	public SoqlQueryOptions getQueryOptions() {
		return new SoqlQueryOptions()
			.setIncludeDeletedRecords(includeDeleted)
			.setExecuteDirect(queryPassThrough)
			.setForceUseToolingApi(toolingApi);
	}
}

package com.raldefen.realfire.internal.connection.model.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordGroup {
	/** Sequence counter for current records */
	private AtomicInteger counter = new AtomicInteger();

	/** Specifies whether RecordGroup should be QueryMore or just Query */
	private boolean queryMore = false;
	/** The object name this record group belongs to */
	private String object = null;
	/** boolean value indicating whether the associated query is complete */
	private boolean done = false;
	/** identifier (if any) that must be passed to the QueryMore call */
	private String queryLocator = null;
	/** total size of the query, irrespective of batch size retrieved */
	private int size = 0;
	/** the actual records fetched */
	private List<Record> records = new ArrayList<Record>();
	/** Columns that this query has */
	private List<Column> columns = null;
	/** Previous set of records size */
	private int prevSize = 0;
	/** Contains set of columns, which has child RecordGroup */
	private Map<String, String> childColumns = new HashMap<String, String>();

	/** Next queryMore called batch size */
	private int queryMoreBatchSize;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public void addRecord(Record newRecord) {
		// Row numbers start at 1 and keep counting for this group's lifetime, so the third record
		// added gets 3. setRecords does not reset the counter.
		newRecord.setRowNo(counter.incrementAndGet());
		records.add(newRecord);
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public String getQueryLocator() {
		return queryLocator;
	}

	public void setQueryLocator(String queryLocator) {
		this.queryLocator = queryLocator;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}

	public List<Column> getColumns() {
		// Columns are built once and cached, so records added afterwards do not change them.
		if (columns == null)
			columns = constructColumns();
		return columns;
	}

	protected List<Column> constructColumns() {
		List<Column> tempColumns = new ArrayList<Column>();
		Record maxRec = null;
		// the columns of the record with the most fields win
		for (Record record : getRecords()) {
			List<Column> cols2 = new ArrayList<Column>();
			for (FieldValue fieldValue : record.getFields()) {
				Object value = fieldValue.getValue();
				if (value instanceof RecordGroup) {
					cols2.add(new Column(fieldValue.getName(), (String.valueOf(value)).length(), true));
				} else
					cols2.add(new Column(fieldValue.getName(), (String.valueOf(value)).length()));
			}
			// The <= comparison means that on a tie, the later record's columns are used.
			if (tempColumns.size() <= cols2.size()) {
				tempColumns = cols2;
			}
		}
		return tempColumns;
	}

	public boolean isChildColumn(String columnName) {
		// The map serves as a set whose key and value are the same column name.
		if (childColumns.get(columnName) != null)
			return true;
		return false;
	}

	public void addChildColumn(String columnName) {
		childColumns.put(columnName, columnName);
	}

	public boolean isQueryMore() {
		return queryMore;
	}

	public void setQueryMore(boolean queryMore) {
		this.queryMore = queryMore;
	}

	public int getPrevSize() {
		return prevSize;
	}

	public void setPrevSize(int prevSize) {
		this.prevSize = prevSize;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RecordGroup [done=");
		builder.append(done);
		builder.append(", queryLocator=");
		builder.append(queryLocator);
		builder.append(", size=");
		builder.append(size);
		builder.append(", records=");
		builder.append(records);
		builder.append("]");
		return builder.toString();
	}

	public void setQueryMoreBatchSize(int queryMoreBatchSize) {
		this.queryMoreBatchSize = queryMoreBatchSize;
	}

	public int getQueryMoreBatchSize() {
		return queryMoreBatchSize;
	}
}

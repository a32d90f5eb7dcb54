/*
 * Supplies the field lists for mapping a data-copy step. Input fields come from the source object
 * on the source connection, and output fields come from the target object on the target
 * connection. Both lists keep only fields that can be created or updated, and each is turned into
 * a Field carrying its name and the type decoded from its type code. When no target connection is
 * set, the output side reuses the source fields, while getConnection and getObjectName still
 * report the target side.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.dataload.ui.mapping.MappingFieldSource;

import java.util.List;
import java.util.stream.Collectors;

public class DataCopyFieldSource implements MappingFieldSource {
	private SalesforceConnection targetConn;
	private SalesforceConnection sourceConn;
	private DataCopyObject copyObject;

	public DataCopyFieldSource(SalesforceConnection srcConn, SalesforceConnection targetConn, DataCopyObject copyObject) {
		this.sourceConn = srcConn;
		this.targetConn = targetConn;
		this.copyObject = copyObject;
	}

	@Override
	public List<Field> getInputFields(boolean forceRefresh) {
		return sourceConn
				.getObjectDetailsNoCache(copyObject.getSource_sobject(), forceRefresh).getFields().stream()
				.filter(f -> isMappable(f)).map(f -> new Field(f.getName(), FieldType.fromCode(f.getType())))
				.collect(Collectors.toList());
	}

	/**
	 * A field passes if either flag is set, so a field that is only createable, or only
	 * updateable, is still offered for mapping.
	 */
	private boolean isMappable(SobjectField field) {
		if (!(field.isCreateable() || field.isUpdateable()))
			return false;
		return true;
	}

	@Override
	public List<Field> getOutputFields(boolean forceRefresh) {
		// Without a target connection the output list is the source object's mappable fields, and
		// those are read with forceRefresh false whatever the caller passed.
		if (targetConn == null) {
			return getInputFields(false);
		}
		return targetConn
				.getObjectDetailsNoCache(copyObject.getTarget_sobject(), forceRefresh)
				.getFields().stream().filter(f -> isMappable(f))
				.map(f -> new Field(f.getName(), FieldType.fromCode(f.getType()))).collect(Collectors.toList());
	}

	@Override
	public boolean isReady() {
		// Readiness is not checked here; the answer is always true.
		return true;
	}

	@Override
	public boolean isWritableField(String col) {
		// Every column name is accepted as writable, with no lookup against the object's fields.
		return true;
	}

	@Override
	public SalesforceConnection getConnection() {
		return targetConn;
	}

	@Override
	public String getObjectName() {
		return copyObject.getTarget_sobject();
	}


}

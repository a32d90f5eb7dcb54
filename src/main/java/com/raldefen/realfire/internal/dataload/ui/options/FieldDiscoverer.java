/*
 * Works out the fields of a dataload step from its source. discoverFields dispatches on the source
 * type. For Salesforce input, it parses the step's SOQL after field expansion through the
 * connection and takes the selected field names. For Salesforce output, it fetches fresh object
 * metadata and keeps the fields the load type can write. For file input, it reads the fields of
 * the CSV file. Connections are looked up by the name in the source URL and connected on demand
 * under a progress dialog. A null source yields an empty list, and any other source type throws.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvFileReader;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class FieldDiscoverer {

	public SalesforceConnection getConnection(String connectionName) {
		SalesforceConnection connection = ConnectionService.instance.findConnectionByName(connectionName);
		if(connection == null) {
			// A missing connection is reported by throwing, not by returning null.
			throw new BusinessException("Salesforce connection with name ["+connectionName+"] doesn't exist. Please create connection with that name and try again.");
		}
		if(!connection.isConnected()) {
			// A failed connect is logged rather than thrown, so the returned connection may still
			// be disconnected when later calls use it.
			try {
				UiUtils.runWithProgress("Connecting to "+connection.getName()+"...", -1, (Consumer<IProgressMonitor>) connection::connect);
			} catch(Exception ia) { UiUtils.logError(ia); }
		}
		return connection;
	}

	
	public List<Field> discoverFields(DataloadType type, StepSourceMode role, StepSource source, boolean isWrite) {
		if(source == null) return new ArrayList<>();
		if(source.getType().isSfdc()) return discoverSfdcFields(type, role, source, isWrite);
		else if(source.getType().isFile()) return discoverFileFields(type, role, source, isWrite);
		else throw new UnsupportedOperationException("Discovering fields is not supported for source "+source);
	}

	private List<Field> discoverFileFields(DataloadType type, StepSourceMode role, StepSource source, boolean isWrite) {
		List<Field> fields = new ArrayList<>();
		// Only input files are read. An output file, a blank URL or a file that does not exist
		// yields an empty list.
		if(role.isInput() && StringUtils.isNotBlank(source.getUrl())) {
			Url url = source.getUrlObj();
			File file = new File(url.getPath());
			if(file.exists()) {
				CsvFileReader csv = new CsvFileReader(file);
				fields = csv.getFields();
			}
		}
		return fields;
	}

	private List<Field> discoverSfdcFields(DataloadType type, StepSourceMode role, StepSource source, boolean isWrite) {
		List<Field> fields = new ArrayList<>();
		// When a role is both input and output, the output list from the block below replaces the
		// input list.
		if(role.isInput()) {
			String soql = source.getString("soql");
			if(StringUtils.isNotBlank(soql)) {
				// The SOQL is first expanded through the connection named in the source URL, then
				// parsed.
				SfSqlVisitor visitor = SfSqlUtils.parse(ScriptExecutor.expandSoqlFields(getConnection(source.getUrlObj().getName()), soql));
				// If the SOQL yields no statement, the list stays empty.
				if(visitor.getSoqlStatements().size() > 0) {
					// Each field gets only its response name and no type.
					fields = visitor.getSelectedFields().stream().map(f -> new Field(f.getSoqlResponseName())).collect(Collectors.toList());
				}
			}
		}
		if(role.isOutput()) {
			String objectName = source.getString("sobject");
			if(StringUtils.isNotBlank(objectName)) {
				SalesforceConnection connection = getConnection(source.getUrlObj().getName());
				// The object details are fetched fresh rather than taken from the cache.
				SobjectDetails details = connection.getObjectDetailsNoCache(objectName, isWrite);
				fields = writableFields(details, type).stream().map(f -> new Field(f.getName(), FieldType.fromCode(f.getType()))).collect(Collectors.toList());
			}
		}
		return fields;
	}

	public SobjectDetails getSobjectDetails(DataloadType type, StepSourceMode role, StepSource source) {
		if(source != null && source.getType() != null && source.getType().isSfdc()) {
			String objectName = source.getString("sobject");
			// A blank object name returns null before any connection lookup or connect.
			if(Dtils.isBlank(objectName)) return null;
			return getConnection(source.getUrlObj().getName()).getCachedObjectDetails(objectName);
		}
		return null;
	}

	/**
	 * The fields of the object that a step of the type can write: createable ones for insert,
	 * updateable ones and the Id for update, both and the upsert keys for upsert, only the Id for
	 * deletes, undeletes and purges; all fields for any other type.
	 */
	private static List<SobjectField> writableFields(SobjectDetails details, DataloadType type) {
		// A null load type keeps every field of the object.
		if (type == null) {
			return details.getFields();
		}
		// The upsert keys are read once, before the filter runs.
		List<SobjectField> upsertKeys = details.getUpsertFields();
		return details.getFields().stream().filter(f -> {
			if (type.isInsert()) {
				return f.isCreateable();
			} else if (type.isUpdate()) {
				// The Id stays even when it is not updateable.
				return f.isUpdateable() || f.isId();
			} else if (type.isUpsert()) {
				return f.isCreateable() || f.isUpdateable() || upsertKeys.contains(f);
			} else if (type.isDelete() || type.isUndelete() || type.isPurge()) {
				return f.isId();
			}
			// Load types that none of the checks above match keep every field.
			return true;
		}).collect(Collectors.toList());
	}
}

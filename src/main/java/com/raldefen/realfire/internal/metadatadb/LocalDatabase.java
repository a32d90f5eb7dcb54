/*
 * Keeps an embedded H2 database under the workspace common directory and gives the rest of the
 * program a single shared instance for reading and writing it. initialize loads the driver, then
 * runs Flyway against a migration script copied from the classpath into a temporary folder, then
 * opens two connections on the REALFIRE schema. executeQuery reads through dataConnection and
 * returns a RecordSet whose values are all strings. insertRecords writes through
 * shutdownConnection. shutdown commits and closes both connections, issuing H2's shutdown command
 * on the second one, and clears the initialized flag so initialize can run again.
 */
package com.raldefen.realfire.internal.metadatadb;

import com.axiomalaska.jdbc.NamedParameterPreparedStatement;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.metadatadb.model.Record;
import com.raldefen.realfire.internal.metadatadb.model.RecordSet;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDatabase  {
	
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadatadb.MetadtataDbService");
	
	private String driverClassName = "org.h2.Driver";
	/**
	 * Eager singleton; the constructor is private, so every caller shares this one instance and
	 * its connections.
	 */
	public static LocalDatabase instance = new LocalDatabase();
	
	/**
	 * Read connection used only by executeQuery; it is null until initialize has run.
	 */
	private Connection dataConnection;
	/**
	 * Second connection that carries both insertRecords statements and the final "shutdown"
	 * command.
	 */
	private Connection shutdownConnection;
	
	private boolean initialized;
	/**
	 * Serializes executeUpdate calls only; executeQuery and insertRecords do not take this lock.
	 */
	private Object lock = new Object();
	
	private LocalDatabase() { 	}

	/**
	 * Calls shutdown first, so a repeated call closes the open connections and migrates again
	 * instead of doing nothing. The order matters: the driver must be loaded before Flyway
	 * connects, and migration must finish before the connections open so the REALFIRE tables
	 * exist.
	 */
	public void initialize(IProgressMonitor monitor)  {
		this.shutdown();
		if(!this.initialized) {
			loadDriver();
			migrateSchema(monitor);
			openConnections(); 
			this.initialized = true;
		}
	}
	
	/**
	 * Flyway connects as "sa" to the same URL the connections use and reads scripts from the
	 * extracted folder. The finally block deletes that temporary folder even when migration
	 * throws.
	 */
	private void migrateSchema(IProgressMonitor monitor) {
		monitor.setTaskName("Migrating Schema...");
		var migrationFolderPath = extractMigrationScripts().getAbsolutePath();
		try {				
			Flyway flyway = new Flyway();
			flyway.setDataSource(getJdbcUrl(), "sa", null);
			flyway.setLocations("filesystem:" + Dtils.normalizeFilePath(migrationFolderPath));
			flyway.setSchemas("REALFIRE");
	        flyway.migrate();
		} finally {
			Dtils.deleteDirQuietly(migrationFolderPath);
		}
	}

	private File extractMigrationScripts() {
		File scriptDirectory = WorkspaceManager.instance.createTempDir("metadatadb-migration");
		writeMigrationScript("V001__create_initial_schema.sql", scriptDirectory);
		return scriptDirectory;
	}
	
	/**
	 * Reads db/migration/<scriptName> through the context class loader and writes it into dir
	 * under the same name. A missing resource raises BusinessException, while a read error goes to
	 * UiUtils.getOrDefault with null as its default.
	 */
	private void writeMigrationScript(String scriptName, File dir) {
		var inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("db/migration/"+scriptName);
		if(inputStream == null) {
			throw new BusinessException("Error initializing the Metadata DB. Table creation scripts could not be loaded.");
		}
		var data = (String) UiUtils.getOrDefault(() -> IOUtils.toString(inputStream, StandardCharsets.UTF_8), null);
		var scriptFile = new File(dir, scriptName);
		Dtils.writeFile(scriptFile, data);
	}
	
	private void openConnections() {
		// Both connections use the same URL, for example
		// jdbc:h2:<commonDir>/db/h2/realfire;SCHEMA=REALFIRE, with the ";" added by ensurePrefix.
		dataConnection = openConnection("SCHEMA=REALFIRE");
		shutdownConnection = openConnection("SCHEMA=REALFIRE");
	}

	private Connection openConnection(String props)  {
		var jdbcUrl = getJdbcUrl();
		String dbUserName = "sa";
		String dbPassword = null;
		try {
			return DriverManager.getConnection(jdbcUrl + Dtils.ensurePrefix(props, ";"), dbUserName, dbPassword);
		} catch (SQLException e) {
			throw new RuntimeException("Exception while initializing connection with props "  + props, e);
		}
	}

	private String getJdbcUrl() {
		return "jdbc:h2:" + getDbPath() + "/realfire";
	}

	private String getDbPath() {
		return WorkspaceManager.instance.getCommonDir() + "/db/h2";
	}
	
	private void loadDriver() {
		try {
			Class.forName(driverClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Error loading db driver " + driverClassName);
		}
	}
	
	/**
	 * A failing statement is rethrown as a RuntimeException that includes the SQL. The statement
	 * is closed in every case.
	 */
	private int executeUpdate(Connection connection, String sql) {
		synchronized (lock) {
			logger.info("Executing dml " + sql);
			Statement stmt = null;
			try {
				stmt = connection.createStatement();
				return stmt.executeUpdate(sql);
			} catch(SQLException e) {
				throw new RuntimeException("Error executing sql [" + sql+"]. " + e.getMessage(), e);
			} finally {
				closeQuietly(stmt);
			}
		}
	}
	
	/**
	 * Does nothing unless initialize has completed. Each commit runs inside Dtils.runQuietly, and
	 * "shutdown" is H2's command that closes the database files, sent after the data connection is
	 * already closed.
	 */
	public void shutdown() {
		if(!initialized) {
			return;
		}
		if(dataConnection != null) {
			Dtils.runQuietly(() -> {
				dataConnection.commit();
			});
			closeQuietly(dataConnection);
		}
		if(shutdownConnection != null) {
			Dtils.runQuietly(() -> {
				shutdownConnection.commit();
				executeUpdate(shutdownConnection, "shutdown");				
			});
			closeQuietly(shutdownConnection);
		}
		this.initialized = false;
	}
	

	/**
	 * Builds one Field per result column, mapping its type through toFieldType, then one Record
	 * per row keyed by column name. Every value is read with getString, so a boolean column still
	 * yields text such as "TRUE". SQL errors become a BusinessException.
	 */
	public RecordSet executeQuery(String sql, IProgressMonitor monitor) {
		logger.info("Executing sql " + sql);
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = dataConnection.createStatement();
			rset = stmt.executeQuery(sql);
			ResultSetMetaData meta = rset.getMetaData();
			RecordSet recordSet = new RecordSet();
			
			for(int colIndex = 1; colIndex <= meta.getColumnCount(); colIndex++) {
				var field = new Field();
				field.setLabel(meta.getColumnLabel(colIndex));
				field.setName(meta.getColumnName(colIndex));
				field.setType(toFieldType(meta.getColumnTypeName(colIndex)));
				recordSet.add(field);
			}
			
			while(rset.next()) {
				Record record = new Record();
				// Fields are indexed from 0 but JDBC columns from 1, hence colIndex+1.
				for(int colIndex = 0; colIndex < recordSet.getFields().size(); colIndex++) {
					var fieldValue = rset.getString(colIndex+1);
					record.set(recordSet.getField(colIndex).getName(), fieldValue);
				}
				recordSet.add(record);
			}
			return recordSet;
		} catch(SQLException e) {
			throw new BusinessException("Error running the query: " + e.getMessage(), e);
		} finally {
			closeQuietly(rset);
			closeQuietly(stmt);
		}
	}
	
	/**
	 * Only "boolean" (in any case) maps to boolean_; varchar and every other type name map to
	 * string.
	 */
	private FieldType toFieldType(String columnTypeName) {
		if("varchar".equalsIgnoreCase(columnTypeName)) {
			return FieldType.string;
		} else if("boolean".equalsIgnoreCase(columnTypeName)) {
			return FieldType.boolean_;
		} else {
			return FieldType.string;
		}
	}
	
	public static void closeQuietly(AutoCloseable closeable) {
		if(closeable == null) return;
		Dtils.runQuietly(() -> {
			closeable.close();
		});
	}

	/**
	 * Runs one statement per record, using the record's own field names. For table T and fields
	 * name and age, the SQL is "insert into T (name, age) values (:name, :age)", and each value is
	 * bound by name. An empty list runs nothing.
	 */
	public void insertRecords(String tableName, List<Record> recordsToInsert) {
		for(var record: recordsToInsert) {
			var fieldNames = Dtils.listOf(record.getFields());
			var insertSql = "insert into " + tableName + " (" + Dtils.join(fieldNames, ", ") + ") values (" + Dtils.join(Dtils.mapValues(fieldNames, (str) -> ":" + str), ", ") + ")";
			var stmt = prepareStatement(insertSql);
			try {
				for(var fieldName: fieldNames) {
					bindParameter(stmt, fieldName, record.get(fieldName));
				}
				executeStatement(stmt);
			} finally {
				closeQuietly(stmt);
			}
		}
		
	}

	private int executeStatement(NamedParameterPreparedStatement stmt) {
		try {
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException("Error executing stmt", e);
		}
	}

	private void bindParameter(NamedParameterPreparedStatement stmt, String fieldName, Object value) {
		try {
			stmt.setObject(fieldName, value);
		} catch (SQLException e) {
			throw new RuntimeException("Error setting value for field "+ fieldName, e);
		}
	}

	private NamedParameterPreparedStatement prepareStatement(String insertSql)  {
		try {
			return NamedParameterPreparedStatement.createNamedParameterPreparedStatement(shutdownConnection, insertSql);
		} catch (SQLException e) {
			throw new RuntimeException("Error creating a named param stmt for sql " + insertSql, e);
		}
	}

	/**
	 * Checks for realfire.mv.db, the file H2 keeps for the URL's "realfire" database name in the
	 * db/h2 folder.
	 */
	public boolean databaseExists() {
		return new File(getDbPath() + "/realfire.mv.db").exists();
	}
	
}

/*
 * Adds user-derived columns to any table whose rows implement HasUserId. Each cell getter looks up
 * the row's user by id through the connection's users manager, so every column of every row does
 * its own lookup. A user who cannot be found appears as an empty UserRecord rather than null.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import org.eclipse.core.runtime.NullProgressMonitor;

public class LoginUserColumns {

    public static void addNameColumn(SalesforceConnection conn, DatatableConfig<? extends HasUserId> tableConfig) {
		// Only the name is added here, so the login table can place it right after Time and add
		// the detail columns at the end.
		tableConfig.addColumn("Name", ColumnType.text, 200, r -> loadUserRecord(conn, r).getName());
	}

	public static void addDetailColumns(SalesforceConnection conn,
			DatatableConfig<? extends HasUserId> tableConfig) {
		tableConfig.addColumn("Active", ColumnType.boolean_, 50, r -> loadUserRecord(conn, r).getActive());
		tableConfig.addColumn("Title", ColumnType.text, 250, r -> loadUserRecord(conn, r).getTitle());
		tableConfig.addColumn("Department", ColumnType.text, 100, r -> loadUserRecord(conn, r).getDepartment());
		tableConfig.addColumn("Division", ColumnType.text, 100, r -> loadUserRecord(conn, r).getDivision());
		tableConfig.addColumn("Profile", ColumnType.text, 100, r -> loadUserRecord(conn, r).getProfileName());
		tableConfig.addColumn("Role", ColumnType.text, 100, r -> loadUserRecord(conn, r).getRoleName());
		tableConfig.addColumn("Usertype", ColumnType.text, 200, r -> loadUserRecord(conn, r).getUserType());
		tableConfig.addColumn("License", ColumnType.text, 200, r -> loadUserRecord(conn, r).getLicense());
		tableConfig.addColumn("Manager", ColumnType.text, 200, r -> loadUserRecord(conn, r).getManagerName());
		tableConfig.addColumn("Email", ColumnType.text, 300, r -> loadUserRecord(conn, r).getEmail());
		tableConfig.addColumn("Username", ColumnType.text, 100, r -> loadUserRecord(conn, r).getUsername());
		tableConfig.addColumn("Employee Number", ColumnType.text, 100, r -> loadUserRecord(conn, r).getEmployeeNumber());
		tableConfig.addColumn("Company", ColumnType.text, 100, r -> loadUserRecord(conn, r).getCompany());
		tableConfig.addColumn("Last Login Date", ColumnType.datetime, 100, r -> loadUserRecord(conn, r).getLastlogindate());
	}

    private static UserRecord loadUserRecord(SalesforceConnection conn, HasUserId w) {
		// A NullProgressMonitor is passed because cell getters have no progress job of their own.
		UserRecord usr = conn.getUsersManager().getUserById(w.getUserId(), new NullProgressMonitor());
		// A missing user gives a new, empty UserRecord, so the getters chained in the column
		// lambdas are never called on null.
		if (usr == null) return new UserRecord();
		return usr;
	}

}

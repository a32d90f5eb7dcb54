/*
 * Keeps a per-connection cache of Salesforce User records and uses it to look users up, change
 * them and import them from CSV. Users come from one SOQL query and are sorted by name; an id map,
 * a username map, an alias map, the license list, the manager tree and the role tree are each
 * built lazily from that list and kept until the cache is cleared or reloaded. A CSV import runs
 * in this order: check the header against the User describe, read the file and fill in blanks,
 * check each row, save users in batches, set managers in a second pass, then write results back
 * into the same file. Refreshing or saving users fires a Users_Refreshed event on the connection.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvExporter2;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvFileReader;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvRow;
import com.raldefen.realfire.internal.editor.csvdialogs.DataGrid;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewSettingsStore;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class UserManager {
    /**
     * Base User columns for every user query; buildUserQuery appends the configured preview fields
     * to this list and removes case-insensitive duplicates.
     */
    public static List<String> userFieldNames = Dtils.listOf("id","name","firstname","lastname","email","username","isactive","title","phone","EmployeeNumber","Division","Department","managerid",
            "manager.name","profileid","profile.name","usertype","profile.userlicense.name","userroleid","userrole.name","createdbyid","createdby.name","createddate","lastmodifiedbyid",
            "lastmodifiedby.name","lastmodifieddate","lastlogindate","companyname","alias");
    private SalesforceConnection connection;

    /**
     * Case-insensitive index over cachedUsers, rebuilt on demand after getUsers drops it.
     */
    private Map<String,UserRecord> usersById;
    /**
     * Users from the last full query, sorted by name; null means not loaded yet, and most lookups
     * below load it through getUsers or getCachedUsers.
     */
    private List<UserRecord> cachedUsers;
    private List<UserRecord> activeUsers;
    private Map<String,SfdcRecord> pendingRecords;
    private Map<String,UserRecord> usersByUsername;
    private List<String> licenses;
    /**
     * Root users of the manager tree: those with no manager, or whose manager is not in
     * cachedUsers.
     */
    private List<UserRecord> hierarchy;
    private Map<String,UserRecord> usersByAlias;
    /**
     * Role tree plus per-role user counts; built from a role query and the cached users.
     */
    private UserRoleTree roleCache;
    private Map<String, Map<String, SetupEntity>> setupEntities = Dtils.newMapIgnoreCase();

    public UserManager(SalesforceConnection connection) {
        super();
        this.connection = connection;
    }

    /**
     * Drops every cache so the next call queries again; setupEntities is a final map, so it is
     * cleared rather than set to null.
     */
    public void clearCache() {
        cachedUsers = null;
        activeUsers = null;
        pendingRecords = null;
        usersById = null;
        usersByUsername = null;
        licenses = null;
        hierarchy = null;
        usersByAlias = null;
        roleCache = null;
        setupEntities.clear();
    }

    public UserRecord getUserById(String id, IProgressMonitor progressMonitor) {
        return getUsersById(progressMonitor).get(id);
    }

    /**
     * The first call loads users (querying if needed) and indexes those with an id, ignoring case.
     */
    private Map<String, UserRecord> getUsersById(IProgressMonitor progressMonitor) {
        if(usersById == null) {
            List<UserRecord> users = getUsers(false, progressMonitor);
            usersById = Dtils.newMapIgnoreCase();
            for(UserRecord user : users)
                if(user.getId() != null)
                    usersById.put(user.getId(), user);
        }
        return usersById;
    }

    public List<UserRecord> refreshUsers(List<String> userIds) {
        return UiUtils.runWithProgressResult("Refreshing " + userIds.size() + " Users...", -1,
                (progressMonitor) -> refreshUserRecords(userIds, progressMonitor));
    }

    /**
     * Re-queries only the given ids. Each result either overwrites the values of the cached
     * record, so references held elsewhere see the change, or is added as a new user. The manager
     * tree is dropped because manager ids may have changed.
     */
    private List<UserRecord> refreshUserRecords(List<String> userIds, IProgressMonitor progressMonitor) {
        List<UserRecord> newUsers = queryUsers(userIds, progressMonitor);
        newUsers.forEach(newUser -> {
            // This lookup also loads cachedUsers when it is still null, so cacheNewUser below
            // always has a list to add to.
            UserRecord existingUser = getUserById(newUser.getId(), progressMonitor);
            if(existingUser == null)
                cacheNewUser(newUser);
            else
                existingUser.setValues(newUser.getValues());
        });
        hierarchy = null;
        EventService.instance.fire(EventType.Users_Refreshed, connection);

        return newUsers;
    }

    private void cacheNewUser(UserRecord newUser) {
        // The new user is added at the end and the list is not re-sorted.
        cachedUsers.add(newUser);
        getUsersById(new NullProgressMonitor()).put(newUser.getId(), newUser);
    }

    private void sortCachedUsers() {
        cachedUsers.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName()));
    }

    /**
     * With null or empty ids this loads active users plus any user modified in the last 7 days;
     * otherwise only the listed ids. Users whose usertype is automatedprocess are dropped, and
     * every remaining record is cast to UserRecord.
     */
    private List<UserRecord> queryUsers(List<String> userIds, IProgressMonitor progressMonitor) {
        String sql = buildUserQuery(userIds);
        return connection.querySoql(sql, progressMonitor)
                .getRecords().stream()
                .filter(user -> !user.getString("usertype").equalsIgnoreCase("automatedprocess"))
                .map(user -> (UserRecord)user)
                .collect(Collectors.toList());
    }

    /**
     * A full reload also drops the id index and rebuilds the manager tree at once, so both match
     * the new list.
     */
    public List<UserRecord> getUsers(boolean ignoreCached, IProgressMonitor progressMonitor) {
        if(cachedUsers == null || ignoreCached) {
            cachedUsers = queryUsers(null, progressMonitor);
            sortCachedUsers();
            usersById = null;
            hierarchy = null;
            getHierarchy(progressMonitor);
        }
        return cachedUsers;
    }

    private String buildUserQuery(List<String> userIds) {
        List<String> fields = Dtils.listOf(userFieldNames);
        // Extra columns come from the record preview settings for User, so a field added there is
        // also fetched here.
        List<String> advanceFields = getUserFields().stream().map(field -> field.getName()).collect(Collectors.toList());
        fields.addAll(advanceFields);
        List<String> dupeFields = Dtils.dedupeIgnoreCase(fields);
        String sql = "select " + Dtils.join(dupeFields, ", ") + " from user";
        if(userIds != null && !userIds.isEmpty())
            sql += " where id in " + Dtils.join(userIds, "('", "', '", "')");
        else
            sql += " where IsActive = true or LastModifiedDate = last_n_days:7";
        return sql;
    }

    /**
     * The TreeSet removes exact duplicates, and the result is then re-sorted ignoring case;
     * loading users here may show a progress dialog.
     */
    public List<String> getLicenses() {
        if(licenses == null) {
            Set<String> licnesesSet = new TreeSet<>();
            getCachedUsers().forEach(user -> licnesesSet.add(user.getLicense()));
            licenses = Dtils.listOf(licnesesSet).stream().sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.toList());
        }
        return licenses;
    }

    public List<UserRecord> loadActiveUsers() {
        return UiUtils.runWithProgressResult("Fetching Users...", -1,
                (progressMonitor) -> getActiveUsers(progressMonitor));
    }

    public List<UserRecord> getCachedUsers() {
        if(cachedUsers == null)
            return UiUtils.runWithProgressResult("Fetching Users...", -1,
                    (progressMonitor) -> getUsers(false, progressMonitor));
        return cachedUsers;
    }

    /**
     * Computed once from the cache and not reset by getUsers(true); only clearCache drops it.
     */
    public List<UserRecord> getActiveUsers(IProgressMonitor progressMonitor) {
        if(activeUsers == null)
            activeUsers = getUsers(false, progressMonitor).stream().
                    filter(user -> user.getBoolean("isactive")).collect(Collectors.toList());
        return activeUsers;
    }

    /**
     * Each id gets an update record that sets only IsActive. Records are sent 200 at a time, so
     * 450 ids go in batches of 200, 200 and 50. Cached users are not changed here. The returned
     * records let the caller read each record's errors.
     */
    public List<SfdcRecord> setUsersActive(boolean active, List<String> userIds, IProgressMonitor progressMonitor) {
        List<SfdcRecord> records = userIds.stream().map(userId -> new SfdcRecord().setId(userId).updateField("IsActive", active))
                .collect(Collectors.toList());
        Lists.partition(records, 200).forEach(tempRecords ->
                connection.updateRecords(
                        new SfdcRecordSet().setSobject(connection.getCachedObjectDetails("User")).setRecords(tempRecords),
                        progressMonitor));
        return records;
    }

    public void loginAsUsers(List<String> userIds) {
        userIds.forEach(userId -> connection.openUrl("/" + userId + "?isUserEntityOverride=1&noredirect=1"));
    }

    public void openUserEditPages(List<String> userIds) {
        userIds.forEach(userId -> connection.openUrl("/" + userId + "/e?isUserEntityOverride=1&noredirect=1"));
    }

    /**
     * Builds one Email update per user from the cached address and sends them in batches of 200.
     * Only records that saved without error have the new address copied into the cached user, so
     * the cache matches what was saved.
     */
    public List<SfdcRecord> maskEmails(boolean masked, List<String> userIds, IProgressMonitor progressMonitor) {
        List<SfdcRecord> records = userIds.stream().map(userId -> {
            SfdcRecord record = new SfdcRecord();
            UserRecord user = getUserById(userId, progressMonitor);
            record.updateField("Email", convertEmail(user.getString("email"), masked));
            record.setId(user.getId());
            return record;
        }).collect(Collectors.toList());
        Lists.partition(records, 200).forEach(tempRecords ->
                connection.updateRecords(
                        new SfdcRecordSet().setSobject(connection.getCachedObjectDetails("User")).setRecords(tempRecords),
                        progressMonitor));
        records.stream().filter(record -> !record.isErrored()).forEach(
                record -> getUserById(record.getId(), progressMonitor).setField("Email", record.getString("Email")));
        return records;
    }

    // Masking swaps '@' for '=' and appends the masking domain; unmasking reverses it
    private String convertEmail(String email, boolean masked) {
        while(true) {
            if(masked && !email.endsWith("@example.com"))
                email = StringUtils.replace(email, "@", "=") + "@example.com";
            else if(!masked && email.endsWith("@example.com"))
                email = StringUtils.replace(StringUtils.removeEnd(email, "@example.com"), "=", "@");
            else
                break;
        }
        return email;
    }

    /**
     * The chain is computed once and stored on the user record. Names run from the nearest manager
     * upward, so if A reports to B and B reports to C the result is "B > C".
     */
    public String getReportingChain(UserRecord selectedUser) {
        if(selectedUser.getReportingHierarchy() == null) {
            List<String> hierarchy = new ArrayList<>();
            collectManagerChain(selectedUser, hierarchy);
            selectedUser.setReportingHierarchy(Dtils.join(hierarchy, " > "));
        }
        return selectedUser.getReportingHierarchy();
    }

    /**
     * Adds the manager's name before looking the manager up. When a manager is not in the cache,
     * the chain ends after that name.
     */
    private void collectManagerChain(UserRecord user, List<String> hierarchy) {
        if(user == null || user.getManagerId() == null)
            return;
        hierarchy.add(user.getManagerName());
        collectManagerChain(getUserById(user.getManagerId(), new NullProgressMonitor()), hierarchy);
    }

    /**
     * Expects cachedUsers to be loaded; getUsers calls this right after each reload.
     */
    public List<UserRecord> getHierarchy(IProgressMonitor progressMonitor) {
        if(hierarchy == null)
            hierarchy = buildHierarchy(cachedUsers, progressMonitor);
        return hierarchy;
    }

    /**
     * The first pass indexes users by id and gives each one a fresh child list, so building again
     * does not add children twice. The second pass attaches each user under its manager. A user
     * with a blank manager, or a manager outside tempUsers, becomes a root.
     */
    public List<UserRecord> buildHierarchy(List<UserRecord> tempUsers, IProgressMonitor progressMonitor) {
        List<UserRecord> managers = new ArrayList<>();
        Map<String, UserRecord> userMap = Dtils.newMapIgnoreCase();
        for(UserRecord user: tempUsers) {
            userMap.put(user.getId(), user);
            user.setChildren(new ArrayList<UserRecord>());
        }
        tempUsers.stream().forEach(user -> {
            if(Dtils.isBlank(user.getManagerId()))
                managers.add(user);
            else {
                UserRecord manager = userMap.get(user.getManagerId());
                if(manager != null)
                    manager.addChild(user);
                else
                    managers.add(user);
            }
        });
        // getCumulativeReportees is called on every root; its return value is not used here.
        managers.forEach(manager -> manager.getCumulativeReportees());
        return managers;
    }

    /**
     * Errors go back into the uploaded file itself, once when row checks fail and again after
     * saving, so the user can fix the file and run it again. Ids of saved rows are then re-queried
     * into the cache.
     */
    public void importUsers(File uploadFile, ImportOptions importOptions) {
        validateImportFile(uploadFile, importOptions);
        DataGrid dataGrid = readImportFile(uploadFile, importOptions);
        if(dataGrid.getRows().isEmpty())
            throw new BusinessException("There are no records in specified file!");
        // The index covers profiles, roles, cached users and the file's own rows, so a manager can
        // be matched to another row in the same import.
        UserIndex index = new UserIndex(connection.getFavoritesManager().getProfiles(), getRoles(), getCachedUsers(), dataGrid);
        if(!validateImportRows(dataGrid, index, importOptions)) {
            CsvExporter2.exportTable(dataGrid, true, uploadFile);
            throw new BusinessException("Validation of import file failed. Errors are written into input file.");
        }
        saveRecords(dataGrid, index, importOptions);
        CsvExporter2.exportTable(dataGrid, true, uploadFile);
        List<String> userIds = dataGrid.getRows().stream().map(row -> dataGrid.getRowValue(row, "Id"))
                .filter(id -> Dtils.isNotBlank(id)).collect(Collectors.toList());
        if(!userIds.isEmpty())
            refreshUsers(userIds);
        if(!dataGrid.getErrorRows().isEmpty())
            throw new BusinessException("Saving some user records failed. Errors are written into input file.");
    }

    /**
     * Every row is checked before the result is decided, so all problems are written out at once
     * rather than only the first.
     */
    private boolean validateImportRows(DataGrid dataGrid, UserIndex index, ImportOptions importOptions) {
        for(CsvRow row : dataGrid.getRows())
            validateRow(dataGrid, row, index, importOptions);
        return !dataGrid.getRows().stream().filter(row -> row.hasNotes()).findAny().isPresent();
    }

    /**
     * In update mode only a non-blank Id is needed, and the other checks are skipped. Otherwise,
     * when the mode is insert, each required field must be non-blank even if its column is
     * missing; in other modes it is checked only when the column exists. Profile, role and manager
     * lookups run only when all required fields passed.
     */
    private void validateRow(DataGrid dataGrid, CsvRow row, UserIndex index, ImportOptions importOptions) {
        if(importOptions.isUpdate()) {
            if(Dtils.isBlank(dataGrid.getRowValue(row, "Id")))
                row.addNote("Field Id cannot be blank");
            return;
        }
        requireField(dataGrid, row, importOptions.isInsert(), "firstname", "Field FirstName cannot be blank");
        requireField(dataGrid, row, importOptions.isInsert(), "lastname", "Field LastName cannot be blank");
        requireField(dataGrid, row, importOptions.isInsert(), "email", "Field Email cannot be blank");
        requireField(dataGrid, row, importOptions.isInsert(), "username", "Field Username cannot be blank");
        requireField(dataGrid, row, importOptions.isInsert(), "ProfileId", "Field ProfileId cannot be blank");
        requireField(dataGrid, row, importOptions.isInsert(), "UserRoleId", "Field UserRoleId cannot be blank");
        requireField(dataGrid, row, importOptions.isInsert(), "Alias", "Field Alias cannot be blank");
        if(row.hasNotes())
            return;

        String profile = dataGrid.getRowValue(row, "ProfileId");
        if((importOptions.isInsert() || dataGrid.hasColumn("ProfileId")) && findProfile(index, profile) == null)
            row.addNote("Could not identify a profile for value " + profile);

        String userRole = dataGrid.getRowValue(row, "UserRoleId");
        if((importOptions.isInsert() || dataGrid.hasColumn("UserRoleId")) && findRole(index, userRole) == null)
            row.addNote("Could not identify a role for value " + userRole);

        // findManager throws when a value matches several users; that error is kept as a note on
        // the row like a failed lookup.
        String manager = dataGrid.getRowValue(row, "ManagerId");
        if(Dtils.isNotBlank(manager))
            try {
                if(findManager(index, manager) == null)
                    throw new BusinessException("Could not map manager for " + manager);
            } catch(Exception e) {
                recordRowError(row, e);
            }
    }

    /**
     * Matches a profile by id first and then by name.
     */
    private Proset findProfile(UserIndex index, String profile) {
        return Dtils.firstNotNull(index.getProsetById(profile), index.getProsetByName(profile));
    }

    /**
     * Matches a role by id, then by name, then by developer name.
     */
    private UserRoleRecord findRole(UserIndex index, String roleName) {
        return Dtils.firstNotNull(index.getRoleById(roleName), index.getRoleByName(roleName), index.getRoleByDeveloperName(roleName));
    }

    /**
     * Tries each lookup in turn, passed as suppliers: user id, contact id, user email, user
     * username, contact username, user name, contact email. Some lookups return lists; a list with
     * more than one entry throws, and otherwise its first element is used.
     */
    private Object findManager(UserIndex index, String manager) {
        @SuppressWarnings("unchecked")
        Object result = Dtils.firstNotNull(
                () -> index.getUserById(manager),
                () -> index.getContactById(manager),
                () -> index.getUsersByEmail(manager),
                () -> index.getUserByUsername(manager),
                () -> index.getContactByUsername(manager),
                () -> index.getUsersByName(manager),
                () -> index.getContactsByEmail(manager)
                );
        if(result instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> users = (List<Object>)result;
            if(users.size() > 1)
                throw new BusinessException("Manager mapped to multiple users for value " + manager);
            result = users.get(0);
        }
        return result;
    }

    /**
     * The boolean forces the check even when the column is missing; without it the check runs only
     * when the file has that column.
     */
    private boolean requireField(DataGrid dataGrid, CsvRow row, boolean importOptions, String field, String message) {
        if(importOptions || dataGrid.hasColumn(field)) {
            String value = dataGrid.getRowValue(row, field);
            if(Dtils.isBlank(value)) {
                row.addNote(message);
                return false;
            }
        }
        return true;
    }

    /**
     * Users are saved first in batches of the configured size, and the results, including new Ids,
     * are written into the rows. Managers are set in a second pass, because on insert a manager
     * can be another row of the same file whose Id exists only after the first pass.
     */
    private void saveRecords(DataGrid dataGrid, UserIndex index, ImportOptions importOptions) {
        UiUtils.runWithProgress("Savings Users...", dataGrid.getRows().size(), (progressMonitor) -> {
            // save users
            for(List<CsvRow> tempRows : Lists.partition(dataGrid.getRows(), importOptions.getBatchSize())) {
                // Rows that are skipped or fail to build come back null and are dropped; their
                // errors are already on the row.
                List<SfdcRecord> tempRecords = tempRows.stream().map(row -> buildUserRecord(dataGrid, index, importOptions, row))
                        .filter(record -> record != null)
                        .collect(Collectors.toList());
                if(importOptions.isInsert())
                    connection.insertRecords(new SfdcRecordSet(connection.getCachedObjectDetails("User"), tempRecords), progressMonitor);
                else
                    connection.updateRecords(new SfdcRecordSet(connection.getCachedObjectDetails("User"), tempRecords), progressMonitor);
                // applying results back to csv data
                applySaveResults(dataGrid, tempRecords);
            }

            // save managers after user save. Required for Insert opertaion
            List<CsvRow> managerRows = dataGrid.getRows().stream()
                    .filter(row -> Dtils.isNotBlank(dataGrid.getRowValue(row, "Id")) && Dtils.isNotBlank(dataGrid.getRowValue(row, "ManagerId")))
                    .collect(Collectors.toList());
            if(!managerRows.isEmpty()) {
                for(List<CsvRow> tempRows : Lists.partition(managerRows, importOptions.getBatchSize())) {
                    List<SfdcRecord> tempRecords = tempRows.stream().map(row -> buildManagerUpdate(dataGrid, row, index)).filter(record -> record != null)
                            .collect(Collectors.toList());
                    if(!tempRecords.isEmpty()) {
                        connection.updateRecords(new SfdcRecordSet(connection.getCachedObjectDetails("User"), tempRecords), progressMonitor);
                        applySaveResults(dataGrid, tempRecords);
                    }
                }
            }
        });
    }

    /**
     * Each record carries its CsvRow through setData, which lets the result be matched back to its
     * row. A failed row takes the save errors as notes; a row that saved has its old notes cleared
     * and its Id filled in.
     */
    private void applySaveResults(DataGrid dataGrid, List<SfdcRecord> tempRecords) {
        for(SfdcRecord record : tempRecords) {
            CsvRow row = (CsvRow)record.getData();
            if(record.isErrored()) {
                row.setNotes(record.getErrors());
                row.setKey("error");
            } else {
                row.clearNotes();
                if(Dtils.isNotBlank(record.getId()))
                    dataGrid.setRowValue(row, "Id", record.getId());
            }
        }
    }

    /**
     * Builds an update that sets only ManagerId. Any failure becomes a note on the row and returns
     * null.
     */
    private SfdcRecord buildManagerUpdate(DataGrid dataGrid, CsvRow row, UserIndex index) {
        try {
            String id = dataGrid.getRowValue(row, "Id");
            if(Dtils.isBlank(id))
                throw new BusinessException("Expected Id to be present in the record during Manager update");
            String manager = resolveManagerId(dataGrid, index, dataGrid.getRowValue(row, "ManagerId"));
            SfdcRecord record = new SfdcRecord();
            record.setId(id);
            record.updateField("ManagerId", manager);
            record.setData(row);
            return record;
        } catch(Exception e) {
            recordRowError(row, e);
            return null;
        }
    }

    /**
     * On insert, a row that already has an Id is skipped. Since importUsers writes new Ids back to
     * the file, running the same file again does not create those users twice.
     */
    private SfdcRecord buildUserRecord(DataGrid dataGrid, UserIndex index, ImportOptions importOptions, CsvRow row) {
        try {
            String id = dataGrid.getRowValue(row, "Id");
            if(importOptions.isInsert() && Dtils.isNotBlank(id))
                return null;
            SfdcRecord record = new SfdcRecord();
            for(String column : dataGrid.getColumnNames()) {
                if(isSystemField(column))
                    continue;
                String value = dataGrid.getRowValue(row, column);
                // A blank cell is sent as null, so the field is cleared on update; the Id column
                // is the one exception.
                if(Dtils.isBlank(value)) {

                    if(!"Id".equalsIgnoreCase(column))
                        record.updateField(column, null);
                    continue;
                }
                if("Id".equalsIgnoreCase(column)) {
                    if(importOptions.isUpdate())
                        record.setId(value);
                    continue;
                }

                // On insert ManagerId is left out here and set in the second pass, once every new
                // user has an Id.
                if("ManagerId".equalsIgnoreCase(column)) {
                    if(importOptions.isUpdate())
                        record.updateField("ManagerId", resolveManagerId(dataGrid, index, value));
                    continue;
                }
                // Profile and role cells may hold an id or a name; they are turned into ids, and
                // an unknown value throws and the row gets a note.
                if("ProfileId".equalsIgnoreCase(column)) {
                    record.updateField("ProfileId", resolveProfileId(index, value));
                    continue;
                }
                if("UserRoleId".equalsIgnoreCase(column)) {
                    record.updateField("UserRoleId", resolveRoleId(index, value));
                    continue;
                }
                record.updateField(column, value);
            }

            // Fills in the locale, encoding and time zone defaults, and marks the user active when
            // IsActive is absent or null.
            if(importOptions.isInsert()) {
                record.setNew(true);
                if(Dtils.isBlank(record.getString("TimeZoneSidKey")))
                    record.updateField("TimeZoneSidKey", "GMT");
                if(Dtils.isBlank(record.getString("EmailEncodingKey")))
                    record.updateField("EmailEncodingKey", "UTF-8");
                if(Dtils.isBlank(record.getString("LanguageLocaleKey")))
                    record.updateField("LanguageLocaleKey", "en_US");
                if(Dtils.isBlank(record.getString("LocaleSidKey")))
                    record.updateField("LocaleSidKey", "en_US");
                if(record.getValue("IsActive") == null)
                    record.updateField("IsActive", true);
            }
            record.setData(row);
            return record;
        } catch(Exception e) {
            recordRowError(row, e);
            return null;
        }
    }

    /**
     * A BusinessException already has a message meant for the user; any other exception is written
     * with its class name through toString.
     */
    private void recordRowError(CsvRow row, Exception e) {
        if(e instanceof BusinessException)
            row.addNote(e.getMessage());
        else
            row.addNote(e.toString());
    }

    private String resolveProfileId(UserIndex index, String value) {
        Proset profile = findProfile(index, value);
        if(profile == null)
            throw new BusinessException("Could not map Profile Id for " + value);
        return profile.getId();
    }

    private String resolveRoleId(UserIndex index, String value) {
        UserRoleRecord role = findRole(index, value);
        if(role == null)
            throw new BusinessException("Could not map Role Id for " + value);
        return role.getId();
    }

    /**
     * A match on a CSV row gives that row's Id column, which is blank until the row is saved; a
     * blank result throws. For example, if row B's manager is Jane's email and Jane is row A, B
     * resolves only after A was inserted and given its Id.
     */
    private String resolveManagerId(DataGrid dataGrid, UserIndex index, String manager) {
        String value = null;
        Object recordFound = findManager(index, manager);
        if(recordFound != null) {
            if(recordFound instanceof CsvRow)
                value = dataGrid.getRowValue((CsvRow)recordFound, "Id");
            else
                value = ((SfdcRecord)recordFound).getId();
        }
        if(Dtils.isBlank(value))
            throw new BusinessException("Could not map manager Id for " + manager);
        return value;
    }

    /**
     * Status columns from an earlier run are read and cleared first. Only insert mode fills in
     * blanks, and rows that already have an Id are left alone.
     */
    private DataGrid readImportFile(File uploadFile, ImportOptions importOptions) {
        DataGrid dataGrid = CsvFileReader.readAll(uploadFile);
        dataGrid.setModified(false);
        dataGrid.readStatusColumns();
        dataGrid.clearStatus();
        if(!importOptions.isInsert())
            return dataGrid;
        for(CsvRow row : dataGrid.getRows()) {
            if(dataGrid.hasColumn("Id") && Dtils.isNotBlank(dataGrid.getRowValue(row, "id")))
                continue;
            // On insert the Alias column is added at the end when the file lacks it, so every row
            // can get a generated alias.
            if(importOptions.isInsert() && !dataGrid.hasColumn("Alias"))
                dataGrid.addColumn("<end>", "Alias", null);
            if(dataGrid.hasColumn("Alias") && Dtils.isBlank(dataGrid.getRowValue(row, "Alias"))
                    && Dtils.isNotBlank(dataGrid.getRowValue(row, "firstname")) && Dtils.isNotBlank(dataGrid.getRowValue(row, "lastname"))) {
                // The alias is the first letter of the first name plus up to five letters of the
                // last name, numbered until it is unused among cached users. John Smithson becomes
                // "JSmith", then "JSmith1" or "JSmith2" if those are taken.
                int i = 1;
                String base = Dtils.emptyIfNull(Dtils.firstChars(dataGrid.getRowValue(row, "firstname"), 1))
                        + Dtils.firstChars(dataGrid.getRowValue(row, "lastname"), 5);
                String alias = base;
                while(aliasExists(alias))
                    alias = base + i++;
                dataGrid.setRowValue(row, "Alias", alias);
            }
            // This block also covers rows the block above skipped, such as a blank first or last
            // name.
            if(dataGrid.hasColumn("Alias") && Dtils.isBlank(dataGrid.getRowValue(row, "Alias"))) {
                int i = 1;
                String base = Dtils.emptyIfNull(Dtils.firstChars(dataGrid.getRowValue(row, "firstname"), 1))
                        + Dtils.firstChars(dataGrid.getRowValue(row, "lastname"), 5);
                String alias = base;
                while(aliasExists(alias))
                    alias = base + i++;
                dataGrid.setRowValue(row, "Alias", alias);
            }
            // The username is the email plus the optional suffix; a counter is added to the end
            // until the cache has no user with that username.
            if(dataGrid.hasColumn("username") && Dtils.isBlank(dataGrid.getRowValue(row, "username"))) {
                String email = dataGrid.getRowValue(row, "email");
                int i=1;
                String username = email + (Dtils.isNotBlank(importOptions.getUsernameSuffix()) ? Dtils.ensurePrefix(importOptions.getUsernameSuffix(), ".") : "");
                while(getUsersByUsername().containsKey(username))
                    username = email + (Dtils.isNotBlank(importOptions.getUsernameSuffix()) ? Dtils.ensurePrefix(importOptions.getUsernameSuffix(), ".") : "") + i++;
                dataGrid.setRowValue(row, "username", username);
            }
            if(dataGrid.hasColumn("TimeZoneSidKey") && Dtils.isBlank(dataGrid.getRowValue(row, "TimeZoneSidKey")))
                dataGrid.setRowValue(row, "TimeZoneSidKey", "GMT");
            if(dataGrid.hasColumn("EmailEncodingKey") && Dtils.isBlank(dataGrid.getRowValue(row, "EmailEncodingKey")))
                dataGrid.setRowValue(row, "EmailEncodingKey", "UTF-8");
            if(dataGrid.hasColumn("LanguageLocaleKey") && Dtils.isBlank(dataGrid.getRowValue(row, "LanguageLocaleKey")))
                dataGrid.setRowValue(row, "LanguageLocaleKey", "en_US");
            if(dataGrid.hasColumn("LocaleSidKey") && Dtils.isBlank(dataGrid.getRowValue(row, "LocaleSidKey")))
                dataGrid.setRowValue(row, "LocaleSidKey", "en_US");
        }
        return dataGrid;
    }

    /**
     * Reads only the header row. Every column other than the two status columns must be a User
     * field; on update an Id column is required. Each remaining non-Id column must be createable
     * for insert or updateable for update.
     */
    private void validateImportFile(File uploadFile, ImportOptions importOptions) {
        List<String> fieldNames = CsvFileReader.readFieldNames(uploadFile.getAbsolutePath());
        SobjectDetails userSobject = connection.getCachedObjectDetails("User");
        List<String> invalidFieldNames = fieldNames.stream().filter(
                fn -> !isSystemField(fn) && !userSobject.isValidField(fn)).collect(Collectors.toList());
        if(!invalidFieldNames.isEmpty())
            throw new BusinessException("Specified file contians fields which are present in the User object.\n\n" + Dtils.join(invalidFieldNames, "\n"));
        if(!importOptions.isInsert() && !Dtils.containsIgnoreCase(fieldNames, "id"))
            throw new BusinessException("Id field is mandatory for Update operation but specified file contian Id field");
        if(importOptions.isInsert()) {
            invalidFieldNames = fieldNames.stream().filter(
                    fn -> !isSystemField(fn) && !"Id".equalsIgnoreCase(fn) && !userSobject.getField(fn).isCreateable()).collect(Collectors.toList());
            if(!invalidFieldNames.isEmpty())
                throw new BusinessException("Specified file contians fields which are not creatable.\n\n" + Dtils.join(invalidFieldNames, "\n"));
        } else {
            invalidFieldNames = fieldNames.stream().filter(
                    fn -> !isSystemField(fn) && !"Id".equalsIgnoreCase(fn) && !userSobject.getField(fn).isUpdateable()).collect(Collectors.toList());
            if(!invalidFieldNames.isEmpty())
                throw new BusinessException("Specified file contians fields which are not updatable.\n\n" + Dtils.join(invalidFieldNames, "\n"));
        }
    }

    /**
     * These two status columns are skipped both when checking the header and when building
     * records.
     */
    private boolean isSystemField(String fn) {
        if("realfire_errors".equalsIgnoreCase(fn) || "realfire_status".equalsIgnoreCase(fn))
            return true;
        return false;
    }

    /**
     * Built once from the cached users, ignoring case; users with a blank alias are left out.
     */
    private boolean aliasExists(String alias) {
        if(usersByAlias == null) {
            usersByAlias = Dtils.newMapIgnoreCase();
            for(UserRecord user: getCachedUsers())
                if(Dtils.isNotBlank(user.getAlias()))
                    usersByAlias.put(user.getAlias(), user);
        }
        return usersByAlias.containsKey(alias);
    }

    /**
     * Built once from the cached users and keyed by username, ignoring case.
     */
    private Map<String, UserRecord> getUsersByUsername() {
        if(usersByUsername == null) {
            List<UserRecord> users = getCachedUsers();
            usersByUsername = Dtils.newMapIgnoreCase();
            for(UserRecord user : users)
                if(user.getId() != null)
                    usersByUsername.put(user.getUsername(), user);
        }
        return usersByUsername;
    }

    public List<UserRoleRecord> getRoles() {
        return getRoleCache().getRoles();
    }

    public List<UserRoleRecord> getRoleTree() {
        return getRoleCache().getRootRoles();
    }

    /**
     * Built on first use; counting assigned users may also load the user cache.
     */
    private UserRoleTree getRoleCache() {
        if(roleCache == null) {
            roleCache = new UserRoleTree(queryRoles());
            roleCache.countAssignedUsers(getCachedUsers());
        }
        return roleCache;
    }

    private List<UserRoleRecord> queryRoles() {
        String sql = "select CaseAccessForAccountOwner, ContactAccessForAccountOwner, DeveloperName, ForecastUserId, Id, LastModifiedBy.Name, LastModifiedById"
                + ", LastModifiedDate, MayForecastManagerShare, Name, OpportunityAccessForAccountOwner, ParentRoleId, PortalAccountOwnerId, PortalType, RollupDescription";
        // PortalRole is queried only when the UserRole describe reports that field.
        if(connection.getCachedObjectDetails("UserRole").isValidField("PortalRole"))
            sql += ", PortalRole";
        sql += " from UserRole order by Name";
        // The lambda needs an effectively final variable, and sql was reassigned above.
        String finalSql = sql;
        return UiUtils.runWithProgressResult("Fetching Roles...", -1,
                (progressMonitor) -> {
                    return connection.querySoql(finalSql, progressMonitor).getRecords().stream()
                            .map(rec -> (UserRoleRecord)rec).collect(Collectors.toList());
                });
    }

    /**
     * With ignoreCached the role tree is queried again; otherwise the cached tree is returned.
     */
    public List<UserRoleRecord> reloadRoles(boolean ignoreCached, IProgressMonitor progressMonitor) {
        if(ignoreCached)
            roleCache = null;
        return getRoleCache().getRoles();
    }

    public UserRoleRecord findRoleById(String roleId) {
        return getRoleCache().getRoleById(roleId);
    }

    /**
     * Names listed in the record preview settings that the User describe does not have are
     * dropped.
     */
    public List<SobjectField> getUserFields() {
        SobjectDetails userSobject = connection.getCachedObjectDetails("User");
        List<String> fields = RecordPreviewSettingsStore.instance.getFields2(userSobject.getName());
        return fields.stream().map(field -> userSobject.getField(field)).filter(fd -> fd != null).collect(Collectors.toList());
    }

    /**
     * Lists active users only. The filter is on only for single selection. The selected items are
     * returned when the dialog returns zero; any other result returns an empty list.
     */
    public List<UserRecord> selectUsers(String title, boolean multiple) {
        DatatableConfig<UserRecord> config = new DatatableConfig<>();
        config.setItems(loadActiveUsers());
        config.setFilterable(!multiple);
        config.setLabelFunction(user -> user.getName() + " (" + user.getUsername() + ", " + user.getUserType() + ")");
        ListPickerDialog<UserRecord> dialog = new ListPickerDialog<UserRecord>(UiUtils.getModalShell(),
                title != null ? title : "Select User in Connection " + connection.getName(),
                "Select users and click Ok",
                config);
        if(UiUtils.isZero(dialog.open()))
            return dialog.getSelectedItems();
        return new ArrayList<>();
    }

    public UserRecord getUserByUsername(String username) {
        return getUsersByUsername().get(username);
    }

    public boolean hasCachedUsers() {
        return cachedUsers != null;
    }
}

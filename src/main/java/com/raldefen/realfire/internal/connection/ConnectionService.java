/*
 * Singleton registry of Salesforce connections. It owns the in-memory list, stores each
 * connection's config as JSON in the workspace, and keeps projects, the metadata cache and event
 * listeners in step. The list is built when the singleton is created, from every workspace
 * directory that holds a connection.json, and it is sorted by name then and after adds and
 * updates. Mutations such as add, remove, credential changes and lock rewrite every connection
 * file through saveConnections, and most fire an EventService event. Credentials sit encrypted in
 * private config fields reached by reflection: setters encrypt and getters decrypt. The class also
 * hosts the UI flows that create and rename connections and open attachment, note and history
 * queries.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.realfire.internal.attachments.AttachmentExportDialog;
import com.raldefen.realfire.internal.attachments.AttachmentImportDialog;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.crypto.MasterPasswordManager;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.deployments.DeploymentService;
import com.raldefen.realfire.internal.dmljobs.DmlJobManager;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.metadatadb.MetadataDatabase;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsManager;
import com.raldefen.realfire.internal.view.scripts.SavedScriptManager;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.graphics.Color;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionService {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionService.class);
    /**
     * Created eagerly when the class loads, so the first use of ConnectionService scans the
     * workspace.
     */
    public static ConnectionService instance = new ConnectionService();
    private WorkspaceManager workspace = WorkspaceManager.instance;
    private MasterPasswordManager encryptor = MasterPasswordManager.INSTANCE;
    /**
     * The same mutable list is returned by getConnections, so callers see adds and removals
     * directly.
     */
    private List<SalesforceConnection> connections = null;
    private EventService eventBroadcaster = EventService.instance;

    private ConnectionService() {
        connections = loadConnections();
        sortConnections();
    }

    /**
     * Reads <dir>/connection.json for each directory under the workspace root. Directories without
     * that file yield null and are filtered out, so other folders are ignored.
     */
    private List<SalesforceConnection> loadConnections() {
        return Dtils.listDirs(workspace.getWorkspaceRoot(), false).stream()
                .map(f -> workspace
                        .readJsonIfExists(String.format("%s/%s", f, "connection.json"), ConnectionConfig.class))
                .filter(Objects::nonNull)
                .map(c -> new SalesforceConnection(c))
                .collect(Collectors.toList());
    }

    public void addConnection(ConnectionConfig config) {
        addConnection(config, null);
    }

    /**
     * Trims the name and ensures a project of that name exists before checking for duplicates, so
     * the project is ensured even when the connection is already listed.
     */
    public void addConnection(ConnectionConfig config, OAuthStatusResponse oAuthStatusResponse) {
        config.setName(config.getName().trim());

        ProjectService.instance.ensureProject(config.getName(), new NullProgressMonitor());

        SalesforceConnection connection = new SalesforceConnection(config);
        // An equal connection, by SalesforceConnection.equals, skips persistence, the event, token
        // storage and the connect job.
        if (connections.indexOf(connection) < 0) {

            connections.add(connection);
            saveConnections();
            sortConnections();
            EventService.instance.fire(EventType.Connection_Added, connection);

            // Tokens are stored only after the connection is listed, so each setter's save
            // includes this config. updateConnection then clears the password or the tokens,
            // depending on the config's auth type.
            if (oAuthStatusResponse != null) {
                //Save access and refresh token
                setAccessToken(config, oAuthStatusResponse.getAccessToken());
                setRefreshToken(config, oAuthStatusResponse.getRefreshToken());
                config.setIdUrl(oAuthStatusResponse.getIdUrl());
                updateConnection(config);
            }

            MetadataDatabase.instance.invalidate();
            // Starts a background ConnectJob and passes it a callback that schedules
            // SobjectDetailsJob for the same connection.
            UiUtils.runJob(new ConnectJob(connection, () -> UiUtils.runJob(new SobjectDetailsJob(connection)), null));
        }
    }

    /**
     * Saves all connections to file.
     */
    public void saveConnections() {
        // Every listed connection is rewritten, not just the changed one, so each credential
        // setter costs a full rewrite. A connection already removed from the list is not written.
        connections.forEach(c -> workspace.writeJson(workspace.getConnectionFile(c), c.getConfig()));
    }

    public void setPassword(SalesforceConnection connection, String password) {
        setFieldValue(connection.getConfig(), "password", password);
        saveConnections();
    }

    private void notifyConnectionUpdated(SalesforceConnection connection) {
        // Fired asynchronously, unlike the add and remove events, which are fired synchronously.
        EventService.instance.fireAsync(EventType.Connection_Updated, connection);
    }

    public void setPassword(ConnectionConfig config, String password) {
        setFieldValue(config, "password", password);
        saveConnections();
    }

    public void setAccessToken(ConnectionConfig config, String accessToken) {
        setFieldValue(config, "accessToken", accessToken);
        saveConnections();
    }

    public void setRefreshToken(ConnectionConfig config, String refreshToken) {
        setFieldValue(config, "refreshToken", refreshToken);
        saveConnections();

    }

    public void sortConnections() {
        connections.sort(TypeUtils.compare(SalesforceConnection::getName));
    }


    /**
     * Does nothing for a connection that is not listed. Otherwise it deletes the project, switches
     * the connection to API-only mode, drops it from the list, fires Connection_Removed, then
     * saves, and invalidates the metadata cache last.
     */
    public void removeConnection(SalesforceConnection connection, IProgressMonitor monitor) {
        if (connections.indexOf(connection) >= 0) {
            ProjectService.instance.deleteProject(connection.getName(), monitor);

            connection.setApiOnlyMode(true);
            connections.remove(connection);

            eventBroadcaster.fire(EventType.Connection_Removed, connection);

            saveConnections();

            MetadataDatabase.instance.invalidate();
        }
    }

    public SalesforceConnection findConnectionByName(String name) {
        // Matching ignores case, and the first match wins; blank names return null without
        // scanning.
        if (Dtils.isBlank(name)) return null;
        for (SalesforceConnection connection : connections) {
            if (connection.getConfig().getName().equalsIgnoreCase(name)) {
                return connection;
            }
        }
        return null;
    }

    public SalesforceConnection getConnectionByName(String name) {
        SalesforceConnection connection = findConnectionByName(name);
        if (connection == null) {
            // Throwing variant of findConnectionByName for callers that need a connection to
            // exist.
            throw new BusinessException("Connection [" + name + "] not found");
        }
        return connection;
    }

    /**
     * Ids match ignoring case. A null id matches nothing, because equalsIgnoreCase(null) is false.
     */
    public SalesforceConnection findConnectionById(String id) {
        for (SalesforceConnection connection : connections) {
            if (connection.getConfig().getId().equalsIgnoreCase(id)) {
                return connection;
            }
        }
        return null;
    }


    /**
     * The config is not copied into any connection. Changes persist only when config is the object
     * held by a listed connection, because saveConnections writes only the listed connections'
     * configs.
     */
    public void updateConnection(ConnectionConfig config) {
        SalesforceConnection orgConnection = findConnectionById(config.getId());

        if (orgConnection != null) {
            orgConnection.disposeColor(config.getColor());
        }

        sortConnections();
        saveConnections();

        EventService.instance.fire(EventType.Connections_Updated, orgConnection);

        // Only the credentials of the current auth type are kept: oauth clears the password, and
        // any other type clears both tokens. Each setter saves again.
        if (config.getAuthType()==AuthType.oauth) {
            setPassword(config, null);//Clear existing password
        } else {
            setAccessToken(config, null);//Clear existing access token and refresh token
            setRefreshToken(config, null);
        }

        MetadataDatabase.instance.invalidate();

    }


    /**
     * True when another connection, one with a different id, has the name ignoring case, or when a
     * project of that name exists. With config null, any name match counts. An empty name skips
     * the list scan but still asks ProjectService.
     */
    private boolean isNameInUse(ConnectionConfig config, String name) {
        if (StringUtils.isNotEmpty(name)) {
            for (SalesforceConnection connection : connections) {
                if (connection.getConfig().getName().equalsIgnoreCase(name)) {
                    if (config == null || !config.getId().equals(connection.getConfig().getId())) {
                        return true;
                    }
                }
            }
        }
        return ProjectService.instance.projectExists(name);
    }

    public List<SalesforceConnection> getConnections() {
        return connections;
    }


    /**
     * Appends 1, 2, and so on until no connection matches, ignoring case. For example, with "dev"
     * and "dev1" taken, "dev" yields "dev2". Projects are not checked here.
     */
    public String generateUniqueName(String name) {
        int suffix = 1;

        String newName = name;
        while (findConnectionByName(newName) != null) {
            newName = name + (suffix++);
        }
        return newName;
    }

    /**
     * Writes a private String field by reflection. Non-blank values are encrypted with the master
     * password manager; null or blank values are stored as given, which is how credentials are
     * cleared. Any reflection or encryption failure is rethrown as SystemException.
     */
    private void setFieldValue(Object config, String property, String value) {
        try {
            Field field = config.getClass().getDeclaredField(property);
            field.setAccessible(true);

            if (Dtils.isNotBlank(value)) {
                value = encryptor.encrypt(value);
            }
            field.set(config, value);

        } catch (Exception e) {
            throw new SystemException(e);
        }
    }

    /**
     * Reads and decrypts the field. Any failure is logged as a warning and returns null, so a read
     * error looks the same as a missing credential.
     */
    private String getFieldValue(Object config, String property) {
        try {
            Field field = config.getClass().getDeclaredField(property);
            field.setAccessible(true);

            String v = (String) field.get(config);
            if (Dtils.isNotBlank(v)) {
                v = encryptor.decrypt(v);
            }
            return v;
        } catch (Throwable e) {
            logger.warn(e.getMessage());
            return null;
        }
    }

    public String getAccessToken(ConnectionConfig config) {
        return getFieldValue(config, "accessToken");
    }


    public String getPassword(ConnectionConfig config) {
        return getFieldValue(config, "password");
    }

    public String getRefreshToken(ConnectionConfig config) {
        return getFieldValue(config, "refreshToken");
    }

    /**
     * Each setter already saves after every field, and one more save follows the loop.
     */
    public void clearAllCredentials() {
        getConnections().forEach(c -> {
            ConnectionConfig config = c.getConfig();
            setAccessToken(config, null);
            setRefreshToken(config, null);
            setPassword(config, null);
        });
        saveConnections();
    }

    /**
     * The readonly flag is persisted before listeners are notified asynchronously.
     */
    public void lockConnection(SalesforceConnection connection) {
        connection.getConfig().setReadonly(true);
        saveConnections();

        notifyConnectionUpdated(connection);
    }

    public void unlockConnection(SalesforceConnection connection) {
        connection.getConfig().setReadonly(false);
        saveConnections();

        notifyConnectionUpdated(connection);
    }

    /**
     * Only live sessions are disconnected, then all configs are saved.
     */
    public void disconnectAll() {
        for (SalesforceConnection c : getConnections()) {
            if (c.isConnected()) {
                c.disconnect();
            }
        }
        saveConnections();
    }


    /**
     * Returns false without changes when newName is null or equals the current name
     * (case-sensitive), when any dataload is running, when no connection has the current name, or
     * when the connection has active operations. Only the dataload and active-operation cases show
     * a dialog.
     */
    public boolean renameConnection(ConnectionConfig config, String newName) {
        if (newName == null || config.getName().equals(newName)) {
            return false;
        }

        if (!DataloadService.instance.getInProgressRuns().isEmpty()) {
            UiUtils.showInfoDialog("Dataloads in progress", "There are some Dataloads in progress hence connection cannot be renamed. Please try after Dataloads are completed.");
            return false;
        }

        SalesforceConnection connection = findConnectionByName(config.getName());
        if (connection == null) return false;

        if (connection.getActiveOperationCount() > 0) {
            UiUtils.showInfoDialog("Jobs in Progress", "There are some background Jobs in progress for this connection hence it cannot be renamed till " +
                    "they are completed. You can check the Jobs in Progress view.");
            return false;
        }

        UiUtils.runWithProgress("Renaming Connection from " + config.getName() + " to " + newName, -1, monitor -> {
            String oldPath = getWorkspacePath(config.getName());
            String newPath = getWorkspacePath(newName);
            // The project is renamed first, so that listMatchingFiles finds the files under the
            // new path.
            ProjectService.instance.renameProject(config.getName(), newName, monitor);

            // Replaces the old folder path with the new one inside each file; for example
            // "<root>/dev" becomes "<root>/prod".
            workspace.listMatchingFiles(newPath, "*.*").forEach(f -> workspace.replaceInFile(f, oldPath, newPath));

            // The other services are keyed by connection name, so they are renamed from the old
            // name before config.setName changes it.
            Dtils.runQuietly(() -> SavedScriptManager.instance.renameConnection(config.getName(), newName));
            Dtils.runQuietly(() -> DataloadService.instance.renameConnection(config.getName(), newName));
            Dtils.runQuietly(() -> ExecutionHistoryService.instance.renameConnection(config.getName(), newName));
            Dtils.runQuietly(() -> RecentObjectsManager.instance.notifyUpdated(config.getName(), newName));
            Dtils.runQuietly(() -> DmlJobManager.instance.renameConnection(config.getName(), newName));
            Dtils.runQuietly(() -> DeploymentService.INSTANCE.renameDeployment(config.getName(), newName));

            config.setName(newName);

            EventService.instance.fireAsync(EventType.Connection_Renamed, connection);
            logger.info("Completed renaming the connection from ");
        });
        return true;
    }

    private String getWorkspacePath(String name) {
        return workspace.getWorkspaceRoot() + "/" + name;
    }

    /**
     * Credentials auth asks for credentials first and stops if that dialog is not confirmed. Other
     * auth types go straight to the test, which starts the OAuth flow itself.
     */
    public void createConnection(OrgType orgType, AuthType authType) {
        ConnectionConfig config = new ConnectionConfig();
        config.setName("New " + orgType.getUILabel() + " Connection");

        if (authType == AuthType.credentials) {
            if (!showCredentialsDialog(config, null)) {
                return;
            }
        }

        addConnectionWithTest(orgType, authType, config);
    }

    /**
     * Passing the job's run method runs the login test synchronously under the progress display.
     * The success callback completes the config and adds the connection. The error callback stores
     * the exception in a one-element array, because a lambda cannot assign a local variable.
     */
    protected void addConnectionWithTest(OrgType orgType, AuthType authType, ConnectionConfig config) {
        Exception[] err = new Exception[1];
        UiUtils.runWithProgress("Adding new connection", -1,
                new ConnectionTestJob(authType, false,
                        config.getUsername(),
                        getPassword(config),
                        orgType, "Latest",
                        result -> {
                            String username;
                            OAuthStatusResponse oAuthStatusResponse = null;
                            // OAuth takes the username and tokens from the login result; a
                            // credentials login keeps the username typed into the dialog.
                            if (result instanceof OAuthInitResponse) {
                                OAuthInitResponse oAuthInitResponse = (OAuthInitResponse) result;
                                username = oAuthInitResponse.getLoginResponse().getUsername();
                                oAuthStatusResponse = oAuthInitResponse.getOauthStatus();
                            } else {
                                username = config.getUsername();
                            }

                            config.setName(generateUniqueName(username));
                            config.setOrgType(orgType);
                            config.setUsername(username);
                            config.setVersion("Latest");
                            config.setAuthType(authType);

                            //Open a dialog to allow entering a name for the connection
                            SalesforceConnection connection = new SalesforceConnection(config);
                            RenameConnectionDialog dialog = new RenameConnectionDialog(UiUtils.getModalShell(), connection, true);
                            dialog.open();
                            config.setName(Dtils.firstNotBlank(dialog.getNewName(), config.getName()));

                            addConnection(config, oAuthStatusResponse);
                        },
                        ex -> err[0] = ex
                )::run);

        // A ConnectionBusinessException reopens the credentials dialog with its message as the
        // instruction, and the method calls itself again for each confirmed retry. Any other error
        // goes to the generic handler.
        if (err[0] != null) {
            if (err[0] instanceof ConnectionBusinessException) {
                if (showCredentialsDialog(config, err[0].getMessage())) {
                    addConnectionWithTest(orgType, authType, config);
                }
            } else {
                UiUtils.handleError(err[0]);
            }
        }
    }

    private boolean showCredentialsDialog(ConnectionConfig config, String instruction) {
        CredentialsDialog dialog = new CredentialsDialog(UiUtils.getModalShell(), config, instruction);
        int clicked = dialog.open();
        if (!UiUtils.isZero(clicked)) {
            return false;
        }
        return true;
    }

    public SalesforceConnection getConnectionFrom(Object obj) {
        if (obj instanceof ConnectionProvider) {
            return ((ConnectionProvider) obj).getConnection();
        }
        return null;
    }

    /**
     * Resolution order is the sole connection when exactly one exists, then the active editor, the
     * explorer selection, the latest SOQL editor, the latest Apex editor, and finally
     * SalesforceConnection.getInstance(). A source counts only if it is a ConnectionProvider
     * returning non-null.
     */
    public SalesforceConnection getDefaultConnection() {
        if (getConnections().size() == 1) {
            return getConnections().get(0);
        }

        SalesforceConnection connection = getConnectionFrom(UiUtils.getActiveEditor());

        if (connection == null) {
            connection = getConnectionFrom(ExplorerView.getDefault().getSelectedObject());
        }

        if (connection == null) {
            connection = getConnectionFrom(QueryEditor.getLatestSoqlEditor());
        }

        if (connection == null) {
            connection = getConnectionFrom(ApexEditor.getLatestApexEditor());
        }

        if (connection == null) {
            connection = SalesforceConnection.getInstance();
        }

        return connection;
    }

    public void connect(SalesforceConnection connection, boolean showError) {
        connect(connection, showError, null, null);
    }

    /**
     * Blocks under the progress display. If the connection is still not connected afterwards, it
     * throws UserCanceledException, so callers handle every failed connect as a cancel.
     */
    public void connect(SalesforceConnection connection, boolean showError, Runnable onSuccess, Runnable onError) {
        UiUtils.runWithProgress("Connecting to " + connection.getName(), -1, new ConnectJob(connection, showError, onSuccess, onError)::run);
        if (!connection.isConnected()) {
            throw new UserCanceledException();
        }
    }

    public Color getConnectionColor(String connectionName) {
        SalesforceConnection connection = findConnectionByName(connectionName);
        return connection != null ? connection.getColor() : null;
    }

    public void exportAttachments(SalesforceConnection connection, List<String> attachmentIds) {
        // The license requirement is checked before the empty-list shortcut.
        LicenseGuard.instance.requireExportAttachments();
        if (attachmentIds.isEmpty()) return;

        // One id defaults the export pattern to the bare file name; several ids put files into one
        // folder per parent id.
        AttachmentExportDialog attachmentExportDialog = new AttachmentExportDialog(UiUtils.getModalShell(),
                "Export Attachments of " + attachmentIds.size() + " Record(s)",
                attachmentIds.size() == 1 ? "${file_name}" : "${parent_id}/${file_name}");
        int clicked = attachmentExportDialog.open();
        if (!UiUtils.isZero(clicked)) return;

        connection.exportAttachments(
                attachmentIds,
                attachmentExportDialog.getDirectory(),
                attachmentExportDialog.getPattern(),
                attachmentExportDialog.isOverwrite());
    }

    public void importAttachments(SalesforceConnection connection, String parentObjectName, String parentObjectId, String parentName) {
        LicenseGuard.instance.requireImportAttachments();
        AttachmentImportDialog dialog = new AttachmentImportDialog(UiUtils.getModalShell(), "Import attchments to " + parentObjectName + " " + Dtils.firstNotBlank(parentName, parentObjectId));
        int clicked = dialog.open();
        if (!UiUtils.isZero(clicked)) {
            return;
        }

        connection.importAttachments(parentObjectId, new File(dialog.getFolder()), dialog.isOverwrite());
    }

    public void queryAttachments(SalesforceConnection connection, List<String> attachmentIds) {
        LicenseGuard.instance.requireViewAttachments();
        // Ids are joined with "', '" and wrapped in quotes, so [a, b] gives ParentId in ('a',
        // 'b').
        String ids = attachmentIds.stream().collect(Collectors.joining("', '"));

        String soql = new StringBuilder("select Parent.Name, Name, Description, BodyLength, ContentType, IsPrivate, Id, ParentId,")
                .append(" OwnerId")
                .append(" from Attachment")
                .append(" where ParentId in ('")
                .append(ids)
                .append("')")
                .toString();

        ScriptExecutor.executeScript("Attachments", connection, soql);
    }

    /**
     * Only builds "select f1, f2 from Obj" and copies it to the clipboard; nothing is executed.
     */
    public void runSelectQuery(SobjectDetails details, List<SobjectField> fields) {
        StringBuffer soql = new StringBuffer("select ").append(fields.stream().map(f -> f.getName()).collect(Collectors.joining(", ")))
                .append(" from ").append(details.getName());
        UiUtils.copyToClipboard((Object) soql.toString());
    }

    public void queryNotes(SalesforceConnection connection, List<String> noteIds) {
        LicenseGuard.instance.requireViewNotes();

        // Same quoting as queryAttachments, for example [a, b] gives ParentId in ('a', 'b').
        String ids = noteIds.stream().collect(Collectors.joining("', '"));
        String soql = new StringBuilder("select Parent.Name, Title, Body, Id, ParentId, OwnerId, IsPrivate")
                .append(" from Note")
                .append(" where ParentId in ('")
                .append(ids)
                .append("')")
                .toString();

        ScriptExecutor.executeScript("Notes", connection, soql);
    }

    public void showRecordHistory(SalesforceConnection connection, String objectName, List<String> ids) {
        LicenseGuard.instance.requireViewRecordHistory();

        String soql = connection.getReportManager().buildHistoryQuery(objectName, ids);
        // The tab title counts records by the number of ids passed, for example "Record History of
        // 3 Account Records".
        ScriptExecutor.executeScript("Record History of " + ids.size() + " " + objectName + " Records", connection, soql);
    }

    /**
     * Saves the filters only when the dialog is confirmed, and returns whether they were saved.
     */
    public boolean editObjectFilters() {
        ObjectFiltersDialog dialog = new ObjectFiltersDialog(UiUtils.getModalShell(), Preferences.getExplorerObjectFilters());
        int clicked = dialog.open();
        if (UiUtils.isZero(clicked)) {
            Preferences.setObjectFilters(dialog.getFilters());
            return true;
        }
        return false;
    }

    /**
     * Probes access by setting the session's access flag and listing CallCenter metadata.
     * MetadataApiAuthException means no access; any other throwable goes to the generic handler.
     * The flag stays set either way.
     */
    public void checkMetadataAccess(SalesforceConnection connection, IProgressMonitor monitor) {
        try {
            connection.getSession().setHasMetadataApiAccess(true);
            connection.getMetadataManager().listMetadata(MetadataType.CallCenter);
            UiUtils.showInfoDialog("Have Metadata Api Accesss", "You have metadata api access in connection " + connection.getName());
        } catch (MetadataApiAuthException e) {
            UiUtils.showError("No Metadata Api Access", "You don't have metadata api access in connection " + connection.getName());
        } catch (Throwable e) {
            UiUtils.handleError(e);
        }
    }

    public String getConnectionName(String connectionId) {
        SalesforceConnection conn = findConnectionById(connectionId);
        return conn == null ? null : conn.getName();
    }

    public Color getConnectionColorById(String connectionId) {
        SalesforceConnection conn = findConnectionById(connectionId);
        return conn == null ? null : conn.getColor();
    }

    public List<SalesforceConnection> getConnectedConnections() {
        // Returns a new list, so filtering does not touch the shared connection list.
        return getConnections().stream().filter(conn -> conn.isConnected()).collect(Collectors.toList());
    }

    public boolean validateName(ConnectionConfig orgConfig, String name, boolean allowNull, Consumer<StatusMessage> messageSetter) {
        name = name.trim();
        if (Dtils.isBlank(name)) {
            if (allowNull) {
                return true;
            }
            messageSetter.accept(StatusMessage.createError("Connection name cannot be blank!"));
            return false;
        }
        if (name.equalsIgnoreCase("rfcommon")) {
            messageSetter.accept(StatusMessage.createError("The name [rfcommon] is reserved name, used internally by Realfire application. Please specify different name."));
            return false;
        }
        if (!name.matches("[a-zA-Z0-9\\-_ @\\.]*")) {
            messageSetter.accept(StatusMessage.createError("Name can only contain alpha numeric, @, dot (.), dash (-), underscore (_) or space ( ) chars."));
            return false;
        }
        boolean nameInUse = isNameInUse(orgConfig, name);
        messageSetter.accept(StatusMessage.createError(nameInUse ? "Salesforce Connection or Source Folder Connection already exists with specified name [" + name + "]. Please enter different name." : null));
        return !nameInUse;
    }
}

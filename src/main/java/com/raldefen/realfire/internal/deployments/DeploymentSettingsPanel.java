/*
 * Form that edits a Deployment: a source (a Salesforce connection or a folder), a target
 * connection, three component lists (deploy, pre delete and post delete) and deploy options.
 * setDeployment loads a Deployment into working copies held in fields. Each component button opens
 * a picker dialog whose result replaces one of those copies, and the options button edits the
 * options copy. saveToDeployment writes all copies back into the Deployment, so setDeployment must
 * be called before the component buttons, the options button or saveToDeployment are used. Errors
 * are reported through the errorHandler given at construction.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DeploymentSettingsPanel extends DisposableComposite {

    private ConnectionCombo targetConnectionPicker;
    /**
     * Receives input and validation error messages from the buttons.
     */
    private Consumer<StatusMessage> errorHandler;
    private Deployment deployment;
    private Button preDeleteButton;
    private Button deployButton;
    /**
     * Working copies of the deployment's component lists. Picker results replace them, and only
     * saveToDeployment writes them back.
     */
    private List<MetadataResource> upsertComponents;
    private List<MetadataResource> preDeleteComponents;
    private List<MetadataResource> postDeleteComponents;
    /**
     * Deep copy of the deployment's options, so edits made in the dialog reach the Deployment only
     * through saveToDeployment.
     */
    private DeployOptions deployOptions;
    private Button postDeleteButton;
    private Group componentsGroup;
    private Button editOptionsButton;
    private DataSourcePanel sourcePicker;

    public DeploymentSettingsPanel(Composite parent, Consumer<StatusMessage> errorHandler) {
        super(parent);
        this.errorHandler = errorHandler;

        this.setLayout(new GridLayout(2, false));

        Group gp = new Group(this, SWT.NONE);
        gp.setText("Source/Target");
        gp.setLayout(new GridLayout(2, false));
        gp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        Label sourceLabel = new Label(gp, SWT.NONE);
        sourceLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        sourceLabel.setText("Source");
        // deployment is still unset while the constructor runs, so null is passed as the initial
        // source; populateFields sets the real source later. Sources are limited to Salesforce
        // connections and folders, and onSourceChanged is called when the source changes.
        sourcePicker = new DataSourcePanel(gp, StepSourceMode.input, deployment == null ? null : deployment.getSource(), 
                getSourceOptions(), Dtils.listOf(DataSourceType.sfdc, DataSourceType.file), PickTarget.folder, new ArrayList<>(), 
                ()-> onSourceChanged(), errorHandler);
        sourcePicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label targetLabel = new Label(gp, SWT.NONE);
        targetLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        targetLabel.setText("Target");
        targetConnectionPicker = new ConnectionCombo(gp);
        targetConnectionPicker.setLayoutData(new GridData(4, SWT.CENTER, true, false, 1, 1));

        
        componentsGroup = new Group(this, SWT.NONE);
        componentsGroup.setText("Components");
        componentsGroup.setLayout(new GridLayout(3, false));
        componentsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        deployButton = new Button(componentsGroup, SWT.NONE);
        deployButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        deployButton.setText("Deploy Components");
        deployButton.addSelectionListener(UiUtils
                .createSelectionAdapter(e -> runOperation(ComponentPickerMode.upsert)));

        preDeleteButton = new Button(componentsGroup, SWT.NONE);
        preDeleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        preDeleteButton.setText("Pre Delete Components");
        preDeleteButton.addSelectionListener(
                UiUtils.createSelectionAdapter(e -> runOperation(ComponentPickerMode.pre_delete)));

        postDeleteButton = new Button(componentsGroup, SWT.NONE);
        postDeleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        postDeleteButton.setText("Post Delete Components");
        postDeleteButton.addSelectionListener(
                UiUtils.createSelectionAdapter(e -> runOperation(ComponentPickerMode.post_delete)));

        Group grp2 = new Group(this, SWT.NONE);
        grp2.setText("Options");
        grp2.setLayout(new GridLayout(1, false));
        grp2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        editOptionsButton = new Button(grp2, SWT.NONE);
        editOptionsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        editOptionsButton.setText("Edit Options/Specify Tests");
        editOptionsButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> editOptions()));
    }

    private void onSourceChanged() {
    }

    /**
     * Offers every known connection name, sorted by name, under the Salesforce type, and a single
     * empty entry under the file type.
     */
    private Map<DataSourceType, List<String>> getSourceOptions() {
        MultiMap map = new MultiMap();
        ConnectionService.instance.getConnections().stream().sorted(TypeUtils.compare(e-> e.getName())).forEach(connection -> {
            map.put(DataSourceType.sfdc, connection.getName());
        });
        
        map.put(DataSourceType.file, "");
        
        return map.getMap();
    }

    /**
     * A target is required because the dialog's tests panel works against that connection. The
     * dialog edits deployOptions in place, and a return code of zero, the JFace OK code, takes its
     * result.
     */
    private void editOptions() {
        if(targetConnectionPicker.getSelectedConnection() == null) {
            errorHandler.accept(StatusMessage.createError("Please select Target Connection and try again."));
            return;
        }
        
        DeployOptionsDialog dialog = new DeployOptionsDialog(UiUtils.getModalShell(),  targetConnectionPicker.getSelectedConnection(), deployOptions);
        if(UiUtils.isZero(dialog.open())) {
            deployOptions = dialog.getDeployOptions();
        }
        
    }

    private void runOperation(ComponentPickerMode mode) {
        // resolveSourceConnection reports its own errors, so a null result simply stops here.
        SfdcConn conn = resolveSourceConnection();
        if (conn == null) {
            return;
        }

        SalesforceConnection target = targetConnectionPicker.getSelectedConnection();
        // A non-null source is guaranteed at this point, so a target connection is required for
        // every mode.
        if (conn != null || mode.isDelete()) {
            if (target == null) {
                errorHandler.accept(StatusMessage.createError("Please select Target connection and try again"));
                return;
            }
        }

        
        // Both connections must have Metadata API access before the picker uses them. A folder
        // source is not checked.
        if(conn instanceof SalesforceConnection) {
            ((SalesforceConnection) conn).requireMetadataApi();
        }
        
        if (target != null) {
            target.requireMetadataApi();
        }

        // The picker is seeded with the list already chosen for this mode, so it starts from the
        // current selection.
        List<MetadataResource> existingComps = null;
        if (mode == ComponentPickerMode.upsert) {
         existingComps = upsertComponents;   
        } else if(mode == ComponentPickerMode.pre_delete) {
            existingComps = preDeleteComponents;    
        } else {
            existingComps = postDeleteComponents;    
        }
        
        ComponentsPickerDialog dialog = new ComponentsPickerDialog(UiUtils.getModalShell(), conn, target, 
                existingComps, mode);
        
        // Any result other than OK leaves all three lists unchanged.
        if (!UiUtils.isZero(dialog.open())) {
            return;
        }

        List<MetadataResource> comps = dialog.getPickedComponents();
        if (mode == ComponentPickerMode.upsert) {
            upsertComponents = comps;
         } else if(mode == ComponentPickerMode.pre_delete) {
             preDeleteComponents = comps;  
         } else if(mode == ComponentPickerMode.post_delete) {
             postDeleteComponents = comps;    
         }
        
        // Refreshes the counts on all three buttons, not only the one just used.
        updateButtonLabels();

    }

    /**
     * Returns a connected Salesforce connection for an sfdc source, or a file connection over the
     * chosen folder. A missing type, blank value or invalid folder reports an error and returns
     * null.
     */
    private SfdcConn resolveSourceConnection() {
        if(sourcePicker.getType() == null || Dtils.isBlank(sourcePicker.getValue())) {
                errorHandler.accept(StatusMessage.createError("Please select Source connection details and try again"));
                return null;
        }
        Url url = sourcePicker.getUrl();
        if (url.isSfdc()) {
            // Expects a connection with this name to exist; the names come from the picker's list
            // of known connections.
            return ConnectionService.instance.findConnectionByName(url.getName()).ensureConnected();
        } else {
            if (!Dtils.isValidDir(url.getPath())) {
                errorHandler.accept(StatusMessage.createError("Please select valid Source directory and try again"));
                return null;
            }

            // The folder comes from the picker's raw value, while the check above used the URL
            // path.
            return new SfdcFileConn(new File(sourcePicker.getValue()));
        }

    }

    /**
     * Checks in this order: source type, source value, that the folder exists for file sources,
     * then target. Only the first failure is reported, and it goes to the handler passed in, not
     * the field.
     */
    public boolean validate(Consumer<StatusMessage> errorHandler) {
        if(sourcePicker.getType() == null) {
            errorHandler.accept(StatusMessage.createError("Please select source type"));
            return false;
        }

        if(Dtils.isBlank(sourcePicker.getValue())) {
            if(sourcePicker.getType().isSfdc()) {
                errorHandler.accept(StatusMessage.createError("Please select source connection"));
            } else {
                sourcePicker.setFocus();  
                errorHandler.accept(StatusMessage.createError("Please select source folder"));
            }
            return false;
        }
        
        if(sourcePicker.getType().isFile() && !Dtils.isValidDir(sourcePicker.getValue())) {
            sourcePicker.setFocus();  
            errorHandler.accept(StatusMessage.createError("Specified Source folder is invalid or doesn't exist"));
            return false;
        }

        if(targetConnectionPicker.getSelectedConnection() == null) {
            errorHandler.accept(StatusMessage.createError("Please select target connection"));
            return false;
        }

        return true;        
    }

    /**
     * Shows the counts on the buttons; for example, three picked components give "Deploy
     * Components (3)". The group is laid out again because the longer texts change the button
     * sizes.
     */
    private void updateButtonLabels() {
        deployButton.setText("Deploy Components (" + upsertComponents.size() + ")");
        preDeleteButton.setText("Pre Delete Components (" + preDeleteComponents.size() + ")");
        postDeleteButton.setText("Post Delete Components (" + postDeleteComponents.size() + ")");
        componentsGroup.layout();
    }

    /**
     * Applies the deployment's source and target to the pickers. A blank target clears the
     * selection; otherwise the connection name is taken from the target URL.
     */
    private void populateFields() {
        sourcePicker.setUrl(deployment.getSource());
            
        if(Dtils.isBlank(deployment.getTarget()) ) {
            targetConnectionPicker.setSelectedConnection((SalesforceConnection) null);
        } else {
            targetConnectionPicker.selectByName(Url.getSfdcConnectionName(deployment.getTarget()));    
        }
        
        // Makes sure the Deployment itself holds non-null options; the panel's own copy was
        // already made in setDeployment.
        deployment.setDeployOptions(Dtils.firstNotNull(deployment.getDeployOptions(), new DeployOptions()));
    }
    

    /**
     * A target must be selected, because its name is read; validate checks this. The target is
     * stored as "sfdc:" followed by the name, so a connection named Sandbox gives "sfdc:Sandbox".
     */
    public void saveToDeployment() {
        deployment.setUpsertComponents(upsertComponents);
        deployment.setPreDeleteComponents(preDeleteComponents);
        deployment.setPostDeleteComponents(postDeleteComponents);
        deployment.setSource(sourcePicker.getUrl().toString());
        deployment.setTarget("sfdc:" +targetConnectionPicker.getSelectedConnection().getName());  
        deployment.setDeployOptions(deployOptions);
    }

    /**
     * Loads a Deployment. It takes the component lists through Dtils.listOf and deep-clones the
     * options, which default to a fresh DeployOptions when none are stored, so cancelled edits
     * leave the Deployment untouched. It then fills the pickers and the button labels.
     */
    public void setDeployment(Deployment deployment) {
        this.deployment = deployment;
        this.upsertComponents = Dtils.listOf(deployment.getUpsertComponents());
        this.preDeleteComponents = Dtils.listOf(deployment.getPreDeleteComponents());
        this.postDeleteComponents = Dtils.listOf(deployment.getPostDeleteComponents());
        this.deployOptions = deployment.getDeployOptions() == null ? new DeployOptions() : 
            JsonMapper.INSTANCE.deepClone(deployment.getDeployOptions());
        
        populateFields();
        updateButtonLabels();
    }
}

/*
 * Shows the users assigned to one Proset in a searchable table with a reload button and a status
 * label, closed by a single button. Creation order matters. The toolbar is built first because the
 * table config binds the toolbar's status method, and the table must exist before loadUsers fills
 * it. Users are fetched through a Refresher with a progress monitor, then handed to the table on
 * the UI thread.
 */
package com.raldefen.realfire.internal.profiles;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AssignedUsersDialog extends BaseDialog {

	private DisposableComposite tableArea;
	private ActionToolBar toolbar;
	private Proset profile;
	/**
	 * Used by loadUsers for both the first load and each reload, with a progress message shown
	 * over the table area.
	 */
	private Refresher runner = new Refresher();
	private DatatableViewer<UserRecord> table;
	/**
	 * The list most recently shown in the table, replaced on each load.
	 */
	private List<UserRecord> users;

	public AssignedUsersDialog(Shell parentShell, Proset profile) {
		super(parentShell, "AssginedUsersMgmtDialog", true);
		this.profile = profile;
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// The title combines the label of the Proset's type with the Proset's own label.
		setTitle("Assigned Users - " + profile.getType().getUILabel() + ": " + profile.getLabel());
		setMessage("Below are the assigned users for selected Profile/Permset. If is Permset, you can remove or add new Users");
		
		
		// The toolbar and the table are both created inside this area.
		tableArea = new DisposableComposite(composite);

		buildToolbar();
		buildTable();
		loadUsers();
		
		return composite;
	}

	private void buildTable() {
		DatatableConfig<UserRecord> config = new DatatableConfig<>();
		config.setResizable(false);
		config.setZebraRows(true);
		config.setName(getClass().getCanonicalName());
		
		// The method reference is evaluated here, so toolbar must already exist; buildToolbar runs
		// first for that reason.
		config.setMessageSink(toolbar::setStatusMessage);
		config.setActionHandler(this::fillContextMenu);

		config.setItemLabel("Users");
		
		// Each row shows the user's name with a user icon, followed by status, job, profile, role,
		// licence and manager details from the UserRecord getters.
		config.addColumnWithImage("Name", ColumnType.text, 300, r -> r.getName(), r -> UIResources.getImage("user.png"));
		config.addColumn("Active", ColumnType.boolean_, 50, r -> r.getActive());
		config.addColumn("Title", ColumnType.text, 100, r -> r.getTitle());
		config.addColumn("Department", ColumnType.text, 100, r -> r.getDepartment());
		config.addColumn("Division", ColumnType.text, 100, r -> r.getDivision());
		config.addColumn("Profile", ColumnType.text, 100, r -> r.getProfileName());
		config.addColumn("Role", ColumnType.text, 100, r -> r.getRoleName());
		config.addColumn("Usertype", ColumnType.text, 100, r -> r.getUserType());
		config.addColumn("License", ColumnType.text, 100, r -> r.getLicense());
		config.addColumn("Manager", ColumnType.text, 200, r -> r.getManagerName());
		
		table = new DatatableViewer<>(tableArea, config);
        
		table.setFocus();
	}
	
	private void fillContextMenu(MenuBuilder menu) {
		if(profile.isPermset()) {
			boolean hasSelection = table.hasSelection();
		}
	}
	
	private void buildToolbar() {
		toolbar = new ActionToolBar(tableArea);

		// Reload reruns the same fetch as the initial load.
		toolbar.addReloadItem(this::loadUsers);
		toolbar.addSeparator();
		// Search text goes to the table's filter text through applySearch.
		toolbar.addDataSearch(s -> applySearch(s));
		
		if(profile.isPermset()) {
		}
		toolbar.addSeparator();

		toolbar.addBlankStatusLabel();
	}
	
	private void applySearch(String s) {
		table.setFilterText(s);
	}
	
	private void loadUsers() {
		// The fetch gets a progress monitor, and its result is passed to showUsers on the UI
		// thread, since SWT widgets may only be touched there.
		runner.run(tableArea, "Fetching assigned users...", monitor -> {
			List<UserRecord> users = profile.getConnection().getFavoritesManager().getProsetUsers(profile, monitor);
			UiUtils.runOnUiThread(() -> {
				showUsers(users);
			});
		});
	}
	
	private void showUsers(List<UserRecord> users) {
		this.users = users;
		table.setItems(users);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses the OK id with a Close label, so closing goes through the standard
		// OK path.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		// The dialog starts 900 pixels wide and 600 high.
		return new Point(900, 600);
	}
	
}

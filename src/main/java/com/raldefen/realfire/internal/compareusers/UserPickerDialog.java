/*
 * A modal dialog for choosing users to compare, with two tables side by side: the left one lists
 * the cached users of the connection picked in a combo, and the right one shows the working
 * selection. Selecting rows on the left, through the toolbar button, a launch or the context menu,
 * appends them to the shared selectedUsers list without duplicates and redraws the right table.
 * Unselecting on the right removes them from that same list. After OK, callers read the final list
 * through getSelectedUsers.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.userpicker.UserPickerTable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class UserPickerDialog extends BaseDialog {

  private ConnectionCombo connectionSelector;
  /**
   * The working selection that both tables change; the constructor replaces this initial empty
   * list with the list built from the users passed in.
   */
  private List<UserRecord> selectedUsers = new ArrayList<>();
  private UserPickerTable  availableTable;
  private UserPickerTable  selectedTable;

  public UserPickerDialog(Shell parentShell, List<UserRecord> users) {
    super(parentShell, "GlobalUserPickerDialog", true);
    // Whatever list Dtils.listOf returns is the one that addSelectedUsers, removeSelectedUsers and
    // okPressed change in place.
    this.selectedUsers = Dtils.listOf(users);
  }

  

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle("Select Users to be Compared");
    setMessage("Select connection and then select one or more Users");
    
    Composite container = (Composite) super.createDialogArea(parent);
    Composite dialogArea = new DisposableComposite(container);

    // Both groups are children of the sash, so their creation order fixes the layout: available
    // users on the left, selected users on the right.
    GridSashForm sash = new GridSashForm(dialogArea, SWT.HORIZONTAL);    
    createAvailableGroup(sash);
    createSelectedGroup(sash);
    
    // Gives the two panes equal width.
    sash.setWeights(1,1);
    
    // Runs after both groups exist, so users handed to the constructor already show as selected
    // when the dialog opens.
    selectedTable.setUsers(selectedUsers);
    availableTable.setFocus();
    
    return container;
  }

  private void createSelectedGroup(GridSashForm sash) {
    Group selectedGroup = new Group(sash, SWT.NONE);
    selectedGroup.setText("Selected Users");
    selectedGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));
    
    ActionToolBar toolBar = new ActionToolBar(selectedGroup);

    toolBar.addDataSearch(searchText -> selectedTable.setFilter(searchText));
    toolBar.addSeparator();
    toolBar.addUnselectItem(() -> removeSelectedUsers());
    toolBar.addSeparator();
    toolBar.addBlankStatusLabel();
        
    // Passes no launch handler, so launching a row here does nothing; the menu contributor adds
    // only an Unselect item.
    selectedTable = new UserPickerTable(selectedGroup, toolBar::setStatus, null, menu -> addUnselectAction(menu));
  }

  /**
   * Builds the context menu of the selected table, adding Unselect only when rows are highlighted,
   * so no menu item would act on nothing.
   */
  private void addUnselectAction(MenuBuilder builder) {
    List<UserRecord> users = selectedTable.getSelectedUsers();
    if (users.isEmpty()) return;
        
    builder.addItem("Unselect", () -> removeSelectedUsers());
  }

  private void addSelectAction(MenuBuilder builder) {
    List<UserRecord> users = availableTable.getSelectedUsers();
    if (users.isEmpty()) return;
        
    builder.addItem("Select", () -> addSelectedUsers());
  }

  /**
   * Removes each highlighted user from the working list by equality, then pushes the whole list
   * back to the table so it redraws.
   */
  private void removeSelectedUsers() {
    for (UserRecord user : selectedTable.getSelectedUsers()) {
      selectedUsers.remove(user);
    }
    selectedTable.setUsers(selectedUsers);
  }

  
  private void createAvailableGroup(Composite composite) {
    Group availableGroup = new Group(composite, SWT.NONE);
    availableGroup.setText("Available Users");
    availableGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));
    
    ActionToolBar toolBar = new ActionToolBar(availableGroup);

    connectionSelector = new ConnectionCombo(toolBar);
    toolBar.addControl(connectionSelector, 150);
    toolBar.addSeparator();

    toolBar.addDataSearch(searchText -> availableTable.setFilter(searchText));
    toolBar.addSeparator();
    toolBar.addSelectItem(() -> addSelectedUsers());
    toolBar.addSeparator();
    toolBar.addBlankStatusLabel();

    // Changing the connection in the combo reloads the left table with that connection's users.
    connectionSelector.setSelectionListener(connection -> refreshAvailableUsers());
        
    // Launching a row, such as by double-click, selects it just like the toolbar Select item.
    availableTable = new UserPickerTable(availableGroup, toolBar::setStatus, launcher -> addSelectedUsers(), menu -> addSelectAction(menu));
        
    // Fills the table for the initially chosen connection; it must follow the table's construction
    // because refreshAvailableUsers writes into availableTable.
    refreshAvailableUsers();
  }
   
  /**
   * The local selectedUsers holds the rows highlighted on the left, while this.selectedUsers is
   * the field. The contains check skips users already chosen: a field holding [A] and a highlight
   * of [A, B] end as [A, B].
   */
  private void addSelectedUsers() {
    UserPickerTable table = availableTable;
    List<UserRecord> selectedUsers = table.getSelectedUsers();
    
    for (UserRecord user : selectedUsers) {
      if (!this.selectedUsers.contains(user)) {
        this.selectedUsers.add(user);
      }
    }
    selectedTable.setUsers(this.selectedUsers);
  }

  /**
   * Fetches users behind a progress dialog only when the connection's user manager has no cache,
   * then shows the cached users sorted by label.
   */
  private void refreshAvailableUsers() {
    SalesforceConnection conn = connectionSelector.getSelectedConnection();
    if (!conn.getUsersManager().hasCachedUsers()) {
      UiUtils.runWithProgress("Fetching Users...", -1, mon -> conn.getUsersManager().getUsers(false, mon));
    }
    
    availableTable.setUsers(conn.getUsersManager().getCachedUsers().stream()
      .sorted(TypeUtils.compare(r -> r.getLabel()))
      .collect(Collectors.toList())
    );
  }
  
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected Point getRfeInitialSize() {
      // Initial dialog size, 1000 wide by 600 high.
      return new Point(1000, 600);
  }
  
  /**
   * Returns the dialog's own working list, so callers see the result of add, remove and okPressed.
   */
  public List<UserRecord> getSelectedUsers() {
    return selectedUsers;
  }
  
  
  @Override
  protected void okPressed() {
    // If nothing was moved to the right table, OK falls back to the rows highlighted on the left.
    // If those are empty too, it shows an error and returns without closing.
    if (selectedUsers.isEmpty()) {
        List<UserRecord> usersFromTable = availableTable.getSelectedUsers();        
        if (usersFromTable.isEmpty()) {
            setErrorMessage("Please select one or more Users and try again");
            return;
        }
        selectedUsers.addAll(usersFromTable);
    }
    
    super.okPressed();
  }

}

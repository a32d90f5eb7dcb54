/*
 * Builds the menu for picking users to compare. Its items open UserPickerDialog, restore any
 * selection saved in the shared history store, or clear that history. Both the dialog path and the
 * restore path write to history and end in updateSelection. That method stores the users and
 * pushes them to the single listener. The dialog is seeded with the current users, so reopening it
 * starts from the last choice.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.compareusers.model.UserPickerEntry;
import com.raldefen.realfire.internal.compareusers.model.UserPickerSelection;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.userpicker.UserPickerHistoryStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class UserPickerMenu implements Consumer<MenuBuilder> {

  /**
   * The current selection, handed to the dialog as its starting list and to the listener on each
   * change.
   */
  private List<UserRecord>                                    users   = new ArrayList<>();
  private Consumer<List<UserRecord>> listener;
  /**
   * The process-wide history store, so every menu instance sees and clears the same saved
   * selections.
   */
  private UserPickerHistoryStore                                 history = UserPickerHistoryStore.INSTANCE;

  public void buildMenu(MenuBuilder menuBuilder) {
    menuBuilder.addItem("Open Selection Dialog", () -> openDialog());

    // History items, bracketed by separators and followed by Clear History, appear only when at
    // least one selection is stored.
    List<UserPickerSelection> selections = history.getSelections();
    if (selections.isEmpty()) return;

    menuBuilder.addSeparator();
    for (UserPickerSelection selection : selections) {
      menuBuilder.addItem(describeSelection(selection), () -> restoreSelection(selection));
    }
    menuBuilder.addSeparator();
    menuBuilder.addItem("Clear History", this::clearHistory);
  }

  private void clearHistory() {
    String question = "Are you sure you want to clear User selection history?";
    // Clears nothing unless the user confirms the question.
    if (!UiUtils.askQuestion("Clear History?", question)) return;

    history.clear();
  }

  /**
   * Finds each saved entry's user by connection id and username. Entries whose connection is not
   * found, or whose user lookup returns null, are dropped rather than failing the restore. The
   * restored entries are then recorded in history again.
   */
  private void restoreSelection(UserPickerSelection selection) {
    List<UserRecord> users = selection.getEntries().stream().map(entry -> {
      SalesforceConnection conn = ConnectionService.instance.findConnectionById(entry.getConnectionId());
      return conn != null ? conn.getUsersManager().getUserByUsername(entry.getUsername()) : null;
    }).filter(Objects::nonNull).collect(Collectors.toList());

    history.addEntries(selection.getEntries());
    updateSelection(users);
  }

  /**
   * Shows at most three entries by name. With five entries it lists the first three, followed by "
   * and 2 others". With three or fewer, it lists them all, joined by ", ".
   */
  private String describeSelection(UserPickerSelection selection) {
    int describeCount = 3;

    List<UserPickerEntry> entries = selection.getEntries();
    if (entries.size() > describeCount) {
      // Cuts the list into chunks of three and keeps the first chunk.
      List<UserPickerEntry> firstEntries = UiUtils.partition(entries, describeCount).get(0);
      String firstDescription = firstEntries.stream()
                                            .map(entry -> describeEntry(entry))
                                            .collect(Collectors.joining(", "));
      return firstDescription + " and " + (entries.size() - describeCount) + " others";
    } else {
      return entries.stream()
                    .map(entry -> describeEntry(entry))
                    .collect(Collectors.joining(", "));
    }
  }

  /**
   * Shows the entry's stored name followed by the connection's name in parentheses.
   */
  private String describeEntry(UserPickerEntry entry) {
    return entry.getName() +
        " (" + ConnectionService.instance.getConnectionName(entry.getConnectionId()) + ")";
  }

  public void openDialog() {
    UserPickerDialog dialog = new UserPickerDialog(UiUtils.getModalShell(), users);
    // JFace dialogs return 0 when closed with OK, so cancelling leaves both the history and the
    // selection unchanged.
    if (!UiUtils.isZero(dialog.open())) return;

    history.addEntries(toEntries(dialog.getSelectedUsers()));
    updateSelection(dialog.getSelectedUsers());
  }

  /**
   * Saves the connection's config id, name and username for each user, which is what
   * restoreSelection needs to find the user again.
   */
  private List<UserPickerEntry> toEntries(List<UserRecord> users) {
    return users.stream()
                .map(user -> new UserPickerEntry(user.getConnection().getConfigId(), user.getName(),
                    user.getUsername()))
                .collect(Collectors.toList());
  }

  private void updateSelection(List<UserRecord> users) {
    // A null list becomes empty before it is stored and sent to the listener.
    this.users = UiUtils.nullToEmptyList(users);
    notifyListener();
  }

  public UserPickerMenu setUsers(List<UserRecord> users) {
    this.users = users;
    // updateSelection stores the list again, turning null into empty, and notifies the listener.
    updateSelection(users);
    return this;
  }

  /**
   * Registering a listener pushes the current users to it at once, so it starts in sync without
   * waiting for a change.
   */
  public void setListener(Consumer<List<UserRecord>> listener) {
    this.listener = listener;
    notifyListener();
  }

  private void notifyListener() {
    if (listener != null) {
      listener.accept(users);
    }
  }

  @Override
  public void accept(MenuBuilder t) {
    // Lets the menu be passed wherever a Consumer of MenuBuilder fills a menu.
    buildMenu(t);
  }

}

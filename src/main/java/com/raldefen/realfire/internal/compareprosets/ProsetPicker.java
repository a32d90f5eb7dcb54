/*
 * Keeps the current proset selection and reports every change to a single listener. New selections
 * come from a picker dialog or from history entries shown in a drop-down menu. Both routes record
 * the selection in the shared history manager and then notify the listener. A static helper
 * separately asks the user for copy targets.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.ListPickerConfig;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerEntry;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerSelection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Implements a Consumer of MenuBuilder so it can be handed to a toolbar as the populator of its
 * drop-down; accept delegates to buildMenu.
 */
public class ProsetPicker implements Consumer<MenuBuilder> {
  private List<Proset> selectedProsets = new ArrayList<>();
  private Consumer<List<Proset>> listener;
  private ProsetPickerHistoryManager history = ProsetPickerHistoryManager.instance;

  public void buildMenu(MenuBuilder builder) {
    builder.addItem("Open Selection Dialog", () -> this.open());

    // History items, their separators and Clear History appear only when some selection has been
    // saved.
    List<ProsetPickerSelection> selections = history.getSelections();
    if (!selections.isEmpty()) {
      builder.addSeparator();
      for (ProsetPickerSelection selection : selections) {
        builder.addItem(selectionLabel(selection), () -> applySelection(selection));
      }
      builder.addSeparator();
      builder.addItem("Clear History", this::clearHistory);
    }
  }

  private void clearHistory() {
    if (!UiUtils.askQuestion("Clear Profiles/Permsets History?", "Are you sure you want to clear Profiles/Permsets selection history?")) {
      return;
    }
    history.clear();
  }

  private void applySelection(ProsetPickerSelection selection) {
    // Entries whose connection no longer resolves, or whose proset cannot be found on it, are
    // dropped. The applied list may therefore be shorter than the saved one.
    List<Proset> prosets = selection.getEntries().stream().map(e -> {
      SalesforceConnection connection = ConnectionService.instance.findConnectionById(e.getConnectionId());
      if (connection != null) {
        return connection.getFavoritesManager().findProset(e.getType(), e.getProsetName());
      }
      return null;
    }).filter(profile -> profile != null).collect(Collectors.toList());
    // The saved entries, not the resolved prosets, are added back to history.
    history.add(selection.getEntries());
    updateSelection(prosets);
  }

  private String selectionLabel(ProsetPickerSelection selection) {
    // With five entries this shows the first three labels joined by commas, followed by " and 2
    // others".
    int max = 3;
    List<ProsetPickerEntry> entries = selection.getEntries();
    if (entries.size() > max) {
      List<List<ProsetPickerEntry>> partition = UiUtils.partition(entries, max);
      return partition.get(0).stream().map(e -> entryLabel(e)).collect(Collectors.joining(", "))
          + " and " + (entries.size() - max) + " others";
    }
    return entries.stream().map(e -> entryLabel(e)).collect(Collectors.joining(", "));
  }

  private String entryLabel(ProsetPickerEntry entry) {
    return entry.getProsetName() + " ("
        + ConnectionService.instance.getConnectionName(entry.getConnectionId()) + ")";
  }

  public void open() {
    ProsetPickerDialog dialog =
        new ProsetPickerDialog(UiUtils.getModalShell(), selectedProsets);

    int ret = dialog.open();
    // Only a zero return from the dialog records history and changes the selection.
    if (!UiUtils.isZero(ret)) {
      return;
    }

    history.add(toEntries(dialog.getSelectedProsets()));
 
    updateSelection(dialog.getSelectedProsets());
  }

  private List<ProsetPickerEntry> toEntries(List<Proset> prosets) {
    return prosets.stream().map(p -> new ProsetPickerEntry(p.getConnectionId(), p.getType(), p.getName()))
        .collect(Collectors.toList());
  }

  private void updateSelection(List<Proset> prosets) {
    selectedProsets = UiUtils.nullToEmptyList(prosets);
    notifyListener();
  }

  /**
   * Sets the selection without touching history. updateSelection overwrites the field again
   * through nullToEmptyList and notifies.
   */
  public ProsetPicker setSelected(List<Proset> prosets) {
    selectedProsets = prosets;
    updateSelection(prosets);
    return this;
  }

  public void setListener(Consumer<List<Proset>> listener) {
    // Notifies immediately with the current selection, so a listener set before any selection
    // receives the initial empty list.
    this.listener = listener;
    notifyListener();
  }

  private void notifyListener() {
    if (listener != null) {
      listener.accept(selectedProsets);
    }
  }

  /**
   * Lets the user pick targets among the other prosets, leaving out the one with the same id,
   * sorted by UI label. A cancelled dialog yields a new empty list.
   */
  public static List<Proset> chooseCopyTargets(Proset proset, List<Proset> prosets) {
    List<Proset> sources = prosets.stream().filter(p -> !p.getId().equals(proset.getId()))
        .sorted(TypeUtils.compare(Proset::getUILabel)).collect(Collectors.toList());

    ListPickerConfig<Proset> config = new ListPickerConfig<>();
    config.setItems(sources);
    config.setLabelFunction(p -> p.getLabel() + " - " + p.getType().getLabel() + " - " + p.getConnection().getName());
    config.setImageFunction(p -> ImageProvider.imageForProset(p));
    config.setFilterable(true);

    ListPickerDialog<Proset> picker = new ListPickerDialog<Proset>(UiUtils.getModalShell(),
        "Select Profiles/Permsets to copy Access", "Select one or more Profiles/Permsets to copy the selected Access to",
        config);

    int ret = picker.open();
    if (!UiUtils.isZero(ret)) {
      return new ArrayList<>();
    }
    return picker.getSelectedItems();
  }

  @Override
  public void accept(MenuBuilder builder) {
    buildMenu(builder);
  }
}

/*
 * Table of prosets with fixed columns for label with icon, type, connection, custom flag and
 * license, built on the shared datatable viewer. Items, filter text and focus are forwarded to the
 * viewer, and the selection is read back from it.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ProsetTableWidget extends MarginDisposableComposite {

  private DatatableViewer<Proset> viewer;
  private DatatableConfig<Proset> config;
  private Consumer<String> messageSink;
  private Consumer<List<Proset>> rowsListener;

  public ProsetTableWidget(Composite parent, Consumer<String> messageSink,
      Consumer<List<Proset>> rowsListener) {
    super(parent, SWT.NONE);
    this.messageSink = messageSink;
    this.rowsListener = rowsListener;
    // The sink and listener must be stored before buildTable runs, because it copies them into the
    // config.
    buildTable();
  }

  private void buildTable() {
    // The config is fully set up, columns included, before the viewer is created from it.
    config = new DatatableConfig<Proset>();
    config.setResizable(false);
    config.setMessageSink(messageSink);
    config.setRowsListener(rowsListener);
    config.setItemLabel("Profiles/Permsets");

    // The label column also draws the proset's icon through ImageProvider; column widths stay
    // fixed since resizing is turned off.
    config.addColumnWithImage("Label", ColumnType.text, 200, p -> p.getLabel(), p -> ImageProvider.imageForProset(p));
    config.addColumn("Type", ColumnType.text, 100, p -> p.getType());
    config.addColumn("Connection", ColumnType.text, 100, p -> p.getConnection().getName());
    config.addColumn("Custom", ColumnType.boolean_, 50, p -> p.isCustom());
    config.addColumn("License", ColumnType.text, 100, p -> p.getLicense());
    
    viewer = new DatatableViewer<>(this, config);
  }

  public void setProsets(List<Proset> prosets) {
    viewer.setItems(prosets);
  }

  public void setFilterText(String filter) {
    // Filtering happens inside the viewer; this widget keeps no filter state of its own.
    viewer.setFilterText(filter);
  }

  public List<Proset> getSelectedProsets() {
    return viewer.getSelectedItems();
  }

  @Override
  public boolean setFocus() {
    return viewer.setFocus();
  }

}

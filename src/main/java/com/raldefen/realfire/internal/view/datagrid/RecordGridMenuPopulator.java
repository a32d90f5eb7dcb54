/*
 * Builds the right-click menu of the record grid, choosing items from the query type, the grid
 * mode, the current selection and the license tier. populateMenu drives the whole build: count
 * queries get only the SOQL item, while other queries get record items, refresh and batch
 * fetching, create and clone, delete and save, and finally value, copy and export actions. Every
 * item is a lambda that runs later against the shared grid, connection and query state, so it sees
 * their state at click time rather than at menu build time.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridMenuPopulator;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.recordhierarchy.HierarchyJob;
import com.raldefen.realfire.internal.view.recordhierarchy.HierarchyRequest;
import com.raldefen.realfire.ui.handler.OpenRecordHandler;
import com.raldefen.realfire.ui.view.recordhierarchy.RecordHierarchyView;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class RecordGridMenuPopulator implements DatagridMenuPopulator {

   /**
    * Shared singleton used only for the "Open Object" action.
    */
   private ExplorerActions explorerActions = ExplorerActions.instance;
   
   private final SoqlQueryState queryState;
   private SalesforceConnection connection;
   private RecordGridDataProvider dataProvider;
   private SoqlDataGrid grid;

   public RecordGridMenuPopulator(SoqlDataGrid grid, SalesforceConnection connection, SoqlQueryState queryState, RecordGridDataProvider dataProvider) {
      this.grid = grid;
      this.connection = connection;
      this.queryState = queryState;
      this.dataProvider = dataProvider;
   }

   @Override
   public void populateMenu(DatagridMenuBuilderRequest req) {

      MenuBuilder menu = req.getSelectionUtils();

      // A count query has no records to act on, so only the SOQL viewer is offered and every
      // record-based section is skipped.
      if (queryState.isCountQuery()) {
         addSoqlItem(menu, grid);
         return;
      }
      
      boolean isNewRecordMode = grid.isNewRecordsMode();
      boolean isQueryLoaded = grid.isQueryLoaded();
      List<SfdcRecord> records = grid.getSelectedRecords();
      // Ids come from the selected records with null ids dropped, so unsaved new rows can leave
      // this list shorter than the selection, or empty while records is not.
      List<String> recordIds = records.stream().map(s -> s.getId()).filter(Objects::nonNull).collect(Collectors.toList());

      // The first selected record decides the single-record items; it is null when nothing is
      // selected, and the helpers null-check it.
      SfdcRecord record = records.isEmpty() ? null : records.get(0);

      addRecordMenu(req, menu, record, records, recordIds);

      if (grid.isExistingRecordsMode()) {
         menu.addContribution(new Separator());
         menu.addItem("Refresh", () -> grid.refreshRecords());

         if (grid.getActionBar() != null && LicenseGuard.instance.isPackageXmlAllowed()) {
            menu.addSubmenu("Refresh Auto", null, (submenu) -> {
               ContextMenuPopulator.addGridToolbarMenu(grid.getActionBar(), submenu);
            });
         }
      }

      // Batch choices grow with the license tier: 1 batch always, 2–4 when package XML is allowed,
      // 5 and 10 at professional level, and up to 1000 plus "All" at enterprise level, where "All"
      // passes Integer.MAX_VALUE as the count.
      if (isQueryLoaded && grid.hasNextBatch()) {
         MenuManager moreMenu = new MenuManager("Fetch Next");
         moreMenu.add(UiUtils.createAction("1 Batch", () -> grid.loadBatch(1)));

         if (LicenseGuard.instance.isPackageXmlAllowed()) {
            moreMenu.add(UiUtils.createAction("2 Batches", () -> grid.loadBatch(2)));
            moreMenu.add(UiUtils.createAction("3 Batches", () -> grid.loadBatch(3)));
            moreMenu.add(UiUtils.createAction("4 Batches", () -> grid.loadBatch(4)));

            if (LicenseGuard.instance.isProfessionalOrAbove()) {

               moreMenu.add(UiUtils.createAction("5 Batches", () -> grid.loadBatch(5)));
               moreMenu.add(UiUtils.createAction("10 Batches", () -> grid.loadBatch(10)));

               if (LicenseGuard.instance.isEnterpriseEdition()) {

                  moreMenu.add(UiUtils.createAction("15 Batches", () -> grid.loadBatch(15)));
                  moreMenu.add(UiUtils.createAction("25 Batches", () -> grid.loadBatch(25)));
                  moreMenu.add(UiUtils.createAction("50 Batches", () -> grid.loadBatch(50)));
                  moreMenu.add(UiUtils.createAction("100 Batches", () -> grid.loadBatch(100)));
                  moreMenu.add(UiUtils.createAction("500 Batches", () -> grid.loadBatch(500)));
                  moreMenu.add(UiUtils.createAction("1000 Batches", () -> grid.loadBatch(1000)));
                  moreMenu.add(new Separator());
                  moreMenu.add(UiUtils.createAction("All Batches", () -> grid.loadBatch(Integer.MAX_VALUE)));
               }
            }
         }
         menu.addContribution(moreMenu);
      }

      menu.addSeparator();

      if (LicenseGuard.instance.isPackageXmlAllowed()) {

         addOpenSalesforceUiItems(menu, records, recordIds);

         // In existing-records mode, New opens a separate new-records view for the sObject. Clone
         // queries creatable copies of the selected ids, and is offered only when the first
         // selected record has an id.
         if (!isNewRecordMode) {
            menu.addAction(UiUtils.createAction("New", () -> ScriptExecutor.openNewRecordsView(connection, grid.getSobjectDetails().getName())));

            if (record != null && record.hasId()) {
               menu.addAction(UiUtils.createAction("Clone", () -> ScriptExecutor.queryCreatableRecords(connection, grid.getSobjectDetails().getName(), recordIds)));
            }
         } else {
            // In new-records mode both actions work on the anchor cell in the grid itself. Clone
            // needs a non-negative anchor row, i.e. the menu must have opened over a row.
            menu.addAction(UiUtils.createAction("New", () -> grid.addNewRow(req.getAnchorColumn(), req.getAnchorRow())));

            if (req.getAnchorRow() >= 0) {
               menu.addAction(UiUtils.createAction("Clone", () -> grid.duplicateRow(req.getAnchorColumn(), req.getAnchorRow())));
            }
         }
      }

      if (req.hasSelection() && !queryState.isCountQuery() && LicenseGuard.instance.isPackageXmlAllowed()) {
         menu.addAction(UiUtils.createAction("Delete", () -> grid.toggleChildRecords()));
      }

      if (LicenseGuard.instance.isPackageXmlAllowed()) {
         menu.addContribution(new Separator());
         menu.addAction(UiUtils.createAction("Save", () -> grid.resetPaging()));

         // Discard actions appear only once a query result is loaded, since before that there are
         // no fetched records to revert.
         if (isQueryLoaded) {
            menu.addAction(UiUtils.createAction("Discard Changes", () -> grid.clearChangesOfSelected()));
            menu.addAction(UiUtils.createAction("Discard All Changes", () -> grid.revertChanges()));
         }
      }

      // Value, copy and export items are added last in every non-count case, so they always close
      // the menu.
      this.addValueActions(req, menu, records, recordIds);
   }

   /**
    * Adds items that depend on the clicked cell and on the selected records. The field and value
    * are read at the anchor column and row, and type-specific actions are offered only when both
    * are non-null.
    */
   private void addRecordMenu(DatagridMenuBuilderRequest request, MenuBuilder menu, SfdcRecord record, List<SfdcRecord> records, List<String> recordIds) {

      SobjectField field = grid.getSobjectFieldAt(request.getAnchorColumn(), request.getAnchorRow());
      Object value = grid.getDataValue(request.getAnchorColumn(), request.getAnchorRow());

      boolean queryLoaded = grid.isQueryLoaded();

      menu.addContribution(new Separator());

      if (record != null && record.isErrored()) {
         // The errors are joined with ", " into a single dialog message at click time.
         menu.addAction(UiUtils.createAction("View Error", () -> UiUtils.showInfo("Error", record.getErrors().stream().collect(Collectors.joining(", ")))));
      }

      if (grid.hasChildRecords()) {
         menu.addAction(UiUtils.createAction("View Child Records", () -> grid.openChildRecordsWindow()));
      }
      
      if (LicenseGuard.instance.isPackageXmlAllowed()) {
         menu.addAction(UiUtils.createAction(grid.isShowFieldInfo() ? "Hide Field Info" : "View Field Info", () -> grid.setShowFieldInfo(!grid.isShowFieldInfo())));   
      }
      
      // Needs at least one saved id, because the browser is driven by record ids.
      if (!recordIds.isEmpty() && LicenseGuard.instance.isProfessionalOrAbove()) {
         menu.addItem("View Parent/Child Browser", () -> grid.saveFieldList(recordIds));
      }
      
      if (field != null && value != null) {

         // Field kinds are checked in order reference, URL, address, so a field gets at most one
         // of these actions.
         if (field.isReference()) {

            // Opening a referenced record requires a loaded query and a String value, which is
            // used directly as the record id in the item label and the open call.
            if (queryLoaded && (value instanceof String)) {
               String sfId = (String) value;
               menu.addAction(UiUtils.createAction("View Record " + sfId, 
                     () -> new OpenRecordHandler().openSalesforceId(connection, sfId)));
            }
         } else if (field.isTypeUrl()) {

            if (value instanceof String) {
               menu.addAction(UiUtils.createAction("Goto Url", () -> UiUtils.openUrl((String) value)));
            }
         } else if (field.isTypeAddress()) {

            // Blank address strings are skipped so the address action is never built with empty
            // text.
            if ((value instanceof String) && Dtils.isNotBlank(value)) {
               menu.addAction(new ViewAddressAction((String) value));
            }
         }
      }

      // The hierarchy submenu needs a saved first record and the grid's sObject details to find
      // self-referencing fields.
      if (record != null && Dtils.isNotBlank(record.getId()) && LicenseGuard.instance.isPackageXmlAllowed()) {
         addHierarchyMenu(menu, connection, grid.getSobjectDetails(), recordIds);
      }

      // Secondary actions are grouped in a submenu that is always added; which entries it holds
      // depends on the selection and the license.
      MenuBuilder otherActionsMenu = menu.addSubmenu("Actions Other");

      if (record != null && record.getSobject() != null) {
         otherActionsMenu.addItem("Open Object", () -> explorerActions.openObject(connection, record.getSobject().getName()));
      }
      otherActionsMenu.addAction(UiUtils.createAction("View Full Records", () -> grid.openEditorForFields(recordIds)));

      // Query-text items are offered only when the grid has a SOQL statement.
      if(grid.hasSoql()) {
         otherActionsMenu.addAction(UiUtils.createAction("View Soql", () -> grid.logSoql()));	
         otherActionsMenu.addAction(UiUtils.createAction("View Query Plan", () -> ScriptExecutor.explainSoql(connection, queryState.getSoql(), null)));
      }
      
      if (!records.isEmpty() && LicenseGuard.instance.isPackageXmlAllowed()) {
         otherActionsMenu.addItem("View Record History", () -> ConnectionService.instance.showRecordHistory(connection, queryState.getSobject().getName(), recordIds));
         otherActionsMenu.addAction(UiUtils.createAction("View Attachments", () -> ConnectionService.instance.queryAttachments(connection, recordIds)));
         otherActionsMenu.addAction(UiUtils.createAction("View Notes", () -> ConnectionService.instance.queryNotes(connection, recordIds)));
      }

      otherActionsMenu.addSeparator();

      // Import targets one record, so it needs exactly one selection and uses that record's id and
      // name.
      if (records.size() == 1 && LicenseGuard.instance.isPackageXmlAllowed()) {
         otherActionsMenu.addAction(UiUtils.createAction("Import Attachments",
               () -> ConnectionService.instance.importAttachments(connection, queryState.getSobject().getName(), records.get(0).getId(), records.get(0).getName())));
      }

      if (!records.isEmpty() && LicenseGuard.instance.isPackageXmlAllowed()) {
         otherActionsMenu.addAction(UiUtils.createAction("Export Attachments", () -> ConnectionService.instance.exportAttachments(connection, recordIds)));
      }
   }

   /**
    * Adds browser page links for the selected ids, and nothing when there are none. It repeats the
    * license check, so it also holds when called from elsewhere.
    */
   private void addOpenSalesforceUiItems(MenuBuilder menu, List<SfdcRecord> records, List<String> recordIds) {

      if (LicenseGuard.instance.isPackageXmlAllowed() && !recordIds.isEmpty()) {
         menu.addSeparator();
         MenuBuilder openMenu = menu.addSubmenu("Open Salesforce UI");
         openMenu.addItem("View Page", () -> connection.openObjectPages(recordIds));
         openMenu.addItem("Edit Page", () -> connection.openNewPages(recordIds));
      }
   }

   /**
    * Adds cell-value, clipboard and export items. An ExportAction given null records works on all
    * records of the query state; given grid.getSelectedRecords() it works on the selection as it
    * was when the menu was built.
    */
   private void addValueActions(DatagridMenuBuilderRequest request, MenuBuilder menu, List<SfdcRecord> records, List<String> recordIds) {

      menu.addSeparator();
      menu.addItem("View Value", () -> grid.showCellValue(request));
      
      menu.addItem("Copy", () -> grid.copySelection());

      if (LicenseGuard.instance.isPackageXmlAllowed()) {
         menu.addSubmenu("Copy Other", null, submenu -> {
            submenu.addItem("Copy as Insert Apex Code", () -> grid.copyRecordsAs(DmlOperation.insert));
            submenu.addItem("Copy as Update Apex Code", () -> grid.copyRecordsAs(DmlOperation.update));
            submenu.addItem("Copy as Delete Apex Code", () -> grid.copyRecordsAs(DmlOperation.delete));
            
            submenu.addItem("Copy as Plain Text", () -> grid.copySelectedAsText());
            submenu.addItem("Copy as Text Table", () -> grid.copyAsTable());
            submenu.addItem("Copy as Quoted Strings", () -> grid.copySelectedCells());
            submenu.addItem("Copy Soql", () -> grid.copySoql());
            submenu.addItem("Copy Fields", () -> grid.copySelectedFieldNames());
            
            // Copying selected records as CSV or TSV is offered only when something is selected,
            // while the all-records variants are always offered.
            if(!records.isEmpty()) {
               submenu.addAction(new ExportAction(connection, "Copy selected Records as CSV", queryState, grid.getSelectedRecords(), "csv", "clipboard"));
               submenu.addAction(new ExportAction(connection, "Copy selected Records as TSV", queryState, grid.getSelectedRecords(), "tsv", "clipboard"));
            }
            
            submenu.addAction(new ExportAction(connection, "Copy all Records as CSV", queryState, null, "csv", "clipboard"));
            submenu.addAction(new ExportAction(connection, "Copy all Records as TSV", queryState, null, "tsv", "clipboard"));
            
         });
      }

      // Export items are added without a license check and also when the selection is empty.
      menu.addAction(new ExportAction(connection, "Export", queryState, grid.getSelectedRecords(), "csv", "file"));
      menu.addSubmenu("Export Other", null, submenu -> {
         submenu.addAction(new ExportAction(connection, "Export selected Records as CSV", queryState, grid.getSelectedRecords(), "csv", "file"));
         submenu.addAction(new ExportAction(connection, "Export selected Records as TSV", queryState, grid.getSelectedRecords(), "tsv", "file"));
         
         submenu.addAction(new ExportAction(connection, "Export all Records as CSV", queryState, null, "csv", "file"));
         submenu.addAction(new ExportAction(connection, "Export all Records as TSV", queryState, null, "tsv", "file"));
      });
   }

   /**
    * Offers the SOQL viewer only when the grid holds a query text; this is the sole item for count
    * queries.
    */
   private void addSoqlItem(MenuBuilder menu, SoqlDataGrid dataGrid) {
		if(grid.hasSoql()) {
         menu.addAction(UiUtils.createAction("View Soql", () -> grid.logSoql()));	
		}
	}

	protected void addHierarchyMenu(MenuBuilder menu, SalesforceConnection connection, SobjectDetails sobject, List<String> recordIds) {

      // Only self-referencing fields can form a hierarchy; if the sObject has none, no submenu is
      // added.
      List<SobjectField> selfRefFields = sobject.getSelfRefFields(true);

      if (selfRefFields.isEmpty()) {
         return;
      }

      MenuManager hierarchyMenu = new MenuManager("View Hierarchy of", null, null);

      for (SobjectField selfRefField : selfRefFields) {
         // One entry per self-referencing field, labelled as "Label (Name)". Choosing it starts a
         // separate hierarchy request for each selected id, with that field as the parent link.
         hierarchyMenu.add(UiUtils.createAction(selfRefField.getLabel() + " (" + selfRefField.getName() + ")", () -> {

            for (String recordId : recordIds) {
               HierarchyRequest request = new HierarchyRequest(connection, sobject, null, recordId);
               request.parentField = selfRefField.getName();
               openHierarchy(request);
            }
         }));
      }
      menu.addContribution(hierarchyMenu);
   }

   /**
    * Attaches the result callback before starting the job, so the callback is already in place
    * when the job delivers its result.
    */
   protected void openHierarchy(HierarchyRequest request) {

      request.onResult = (result) -> {
         // A result with no children means the record stands alone in that hierarchy, so only a
         // status message is shown instead of opening a view.
         if (result.getChildren().isEmpty()) {
            UiUtils.showStatusMessage("Selected record is the only record in the [" + request.parentField + "] hierarchy.");
         } else {

            try {
               // The record id is used as the secondary view id, so each record's hierarchy opens
               // in its own view instance rather than replacing another one.
               RecordHierarchyView view = (RecordHierarchyView) UiUtils.getActivePage2().showView("com.raldefen.ui.view.recordhierarchy.RecordHierarchyView", request.recordId, IWorkbenchPage.VIEW_ACTIVATE);
               view.setInput(request.connection, request.sobject, request.parentField, request.recordId, result);
            } catch (PartInitException e) {
               e.printStackTrace();
            }
         }
      };
      UiUtils.runJob(new HierarchyJob(request));
   }
}

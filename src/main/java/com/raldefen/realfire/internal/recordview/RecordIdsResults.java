/*
 * Shows one tab per object in the grouped Id map, each holding a SoqlDataGrid that runs a query
 * for that object's Ids. Tabs follow the sorted object names and take their label and icon from
 * the connection's cached object details. The first tab is selected once all tabs are added.
 * previewFieldsType decides which columns buildQuery selects.
 */
package com.raldefen.realfire.internal.recordview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.bindvariable.PreviewFields;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class RecordIdsResults extends DisposableComposite {
	private SalesforceConnection connection;
	private RecordPreviewFieldsType previewFieldsType;

	public RecordIdsResults(Composite parent, SalesforceConnection connection, MultiMap<String, String> map,RecordPreviewFieldsType previewFieldsType) {
		super(parent);
		
		this.connection=connection;
		this.previewFieldsType=previewFieldsType;
		
		ContentTabFolder tabFolder=new ContentTabFolder(this);
		
		List<String> objects=Dtils.listOf(map.keySet());
		Collections.sort(objects);
		
		// One tab per object type, each showing a grid of the matching records
		for(String objectName : objects) {
			// The tab's label and icon come from the connection's cached details for this object.
			SobjectDetails objectDetails=connection.getCachedObjectDetails(objectName);
			
			SoqlDataGrid grid=new SoqlDataGrid(tabFolder, null, true);
			tabFolder.addTab(objectDetails.getUILabel(), ImageProvider.iconNameForSobject(objectDetails), grid);
			// The query is started as each tab is built, so every object's grid is set running
			// during construction.
			grid.runSoql(connection, buildQuery(objectName,map.get(objectName)));
		}
		
		tabFolder.setSelection(0);
	}

	
	/**
	 * Builds 'select <fields> from <object> where id in <list>'. For example, fields Id and Name
	 * for Account give 'select Id, Name from Account where id in ' followed by
	 * Dtils.joinAsInClause of the Ids.
	 */
	private String buildQuery(String objectName, List<String> ids) {
		return "select "+Dtils.join(PreviewFields.getPreviewFields(connection, objectName,previewFieldsType),", ")+" from "+objectName+" where id in "+Dtils.joinAsInClause(ids);
	} 
}

/*
 * A JFace action whose label quotes the given Salesforce id. When run, it passes that id to a new
 * OpenRecordHandler to open the record.
 */
package com.raldefen.realfire.ui.action;

import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.handler.OpenRecordHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class OpenSalesforceIdAction extends Action {
    private final String salesforceId;

    public OpenSalesforceIdAction(String salesforceId) {
        super("View Record '" + salesforceId + "'");
        this.salesforceId = salesforceId;
    }
    
	@Override
	public ImageDescriptor getImageDescriptor() {
		// The icon comes from UIResources under the name copy.gif.
		return UIResources.getImageDescriptor("copy.gif");
	}
	
	@Override
	public void run() {
	    new OpenRecordHandler().openSalesforceId(this.salesforceId);;
	}
}

/*
 * Abstract base for option panels placed in a source's options area. It fills its parent grid cell
 * and keeps the shared properties, a change callback and an error consumer for subclasses.
 * StepSourcePanel calls applyChanges to write widget state into the properties, and isOptionsValid
 * while validating.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.StatusMessage;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public abstract class SourceOptionsPanel extends Composite {

	protected Properties<?> properties;
	protected Consumer<StatusMessage> errorHandler;
	protected Runnable onChange;
	
	public SourceOptionsPanel(Composite parent, 
			Properties<?> source, Runnable onChange, Consumer<StatusMessage> errorHandler) {
		super(parent, SWT.NONE);
		this.properties = source;
		this.onChange = onChange;
		this.errorHandler = errorHandler;
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1 ,1));
	}
	
	protected abstract void applyChanges();
	
	public abstract boolean isOptionsValid();	
	
	protected void checkSubclass() {
		
	}
}

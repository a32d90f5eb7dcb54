/*
 * Lays out one filter condition in a four-column grid: a field picker, a read-only operator list,
 * a value box, and remove and add tool items. It turns the current inputs into a condition string.
 * Edits to the operator or the value run the change callback through UiUtils.nonNullRunnable, and
 * choosing an operator moves focus to the value box. The remove and add items hand this row's key
 * to callbacks from the owner, which decides what to dispose or create.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class ConditionRow extends Composite {
	
	private SobjectDetails sobject;
	private SalesforceConnection connection;
	private Combo operatorCombo;
	Text valueText;
	private String key;
	private FieldPickerText fieldPicker;
	private ToolBar toolBar;
	private ToolItem removeItem;
	private ToolItem addItem;
	
	public ConditionRow(Composite parent, SalesforceConnection conn, SobjectDetails sobject, String key, Runnable onChange, Consumer<String> onAdd, Consumer<String> onRemove) {
		super(parent, SWT.NONE);
		
		this.connection = conn;
		this.sobject = sobject;
		this.key = key;
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_composite = new GridLayout(4, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.horizontalSpacing = 2;
		setLayout(gl_composite);
		
		// The picker offers only fields whose isFilterable returns true.
		fieldPicker = new FieldPickerText(this, conn, sobject, f -> f.isFilterable(), onChange);
		fieldPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		operatorCombo = new Combo(this, SWT.READ_ONLY);
		
		operatorCombo.addModifyListener(e -> UiUtils.nonNullRunnable(onChange).run());
		
		operatorCombo.addSelectionListener(new FocusValueListener(this));
		// The operator texts double as output: buildCondition maps the three text-match entries to
		// like patterns, wraps the four list entries' values in parentheses and copies the rest
		// verbatim.
		operatorCombo.setItems(new String[] {"=", "!=", "<", "<=", ">", ">=", "starts with", "ends with", "contains", "in", "not in", "includes", "excludes"});
		GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_combo.heightHint = 24;
		operatorCombo.setLayoutData(gd_combo);
		// Starts on equality; reset restores the same default.
		operatorCombo.setText("=");
		
		valueText = new Text(this, SWT.BORDER);
		valueText.addModifyListener(e -> UiUtils.nonNullRunnable(onChange).run());

		GridData gd_txtContains = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtContains.heightHint = 18;
		valueText.setLayoutData(gd_txtContains);
		valueText.setFont(UiUtils.getDialogFont());
		
		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		
		removeItem = new ToolItem(toolBar, SWT.NONE);
		removeItem.addSelectionListener(new RemoveConditionListener(this, onRemove, key));
		removeItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/progress_rem.gif"));
		
		addItem = new ToolItem(toolBar, SWT.NONE);
		addItem.addSelectionListener(new AddConditionListener(this, onAdd, key));
		addItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/add_exc.gif"));
		
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	public String getKey() {
		return key;
	}

	/**
	 * Puts the row back to its starting state; the group calls this instead of disposing the last
	 * remaining row.
	 */
	public void reset() {
		fieldPicker.clear();
		operatorCombo.setText("=");
		valueText.setText("");
	}

	public String buildCondition() {
		// A row with no field contributes nothing; returning null lets the caller skip it.
		if(Dtils.isBlank(fieldPicker.getText())) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();

		String operator = operatorCombo.getText();
		sb.append(fieldPicker.getText().trim()).append(" ");
		
		// The value is trimmed here, and the field text is trimmed when it is appended above.
		String value = valueText.getText().trim();
		
		// Text-match operators become like with wildcards, and a blank value becomes '%', which
		// matches any value; for example, starts with plus Ac on field Name gives Name like 'Ac%'.
		if("starts with".equalsIgnoreCase(operator)) {
			sb.append("like").append(" ");
			if(Dtils.isBlank(value)) {
				sb.append("'%'");
			} else {
				sb.append("'" + value + "%'");
			}
		} else if("ends with".equalsIgnoreCase(operator)) {
			sb.append("like").append(" ");
			if(Dtils.isBlank(value)) {
				sb.append("'%'");
			} else {
				sb.append("'%" + value + "'");
			}
		} else if("contains".equalsIgnoreCase(operator)) {
			sb.append("like").append(" ");
			if(Dtils.isBlank(value)) {
				sb.append("'%'");
			} else {
				sb.append("'%" + value + "%'");
			}
		} else if("in".equalsIgnoreCase(operator) || "not in".equalsIgnoreCase(operator) ||  
				"includes".equalsIgnoreCase(operator) || "excludes".equalsIgnoreCase(operator)) {
			// The operator text is kept, and the value is quoted by quoteValue and parenthesised;
			// for example, in with 'a','b' typed gives Stage in ('a','b'), and a blank value gives
			// ('').
			sb.append(operator).append(" ");
			String appendValues = quoteValue(value);
			sb.append("("+ appendValues+")");
		} else {
			// Comparison operators are copied as chosen; a blank value becomes an unquoted null
			// (for example, Stage != null), and any other value is wrapped in single quotes.
			sb.append(operator).append(" ");
			if(Dtils.isBlank(value)) {
				sb.append("null");
			} else {
				sb.append("'" + value + "'");
			}
		}

		return sb.toString();
	}
	
	/**
	 * Adds a single quote to either end that lacks one, so a','b becomes 'a','b'; blank input
	 * becomes two quotes.
	 */
	private String quoteValue(String value) {
		
		if(Dtils.isBlank(value)) return "''";
		else {
			if(!value.startsWith("'")) value = "'" + value;
			if(!value.endsWith("'")) value = value + "'";
		}
		
		return value;
	}
}

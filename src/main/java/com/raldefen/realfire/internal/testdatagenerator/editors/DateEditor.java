/*
 * SWT form for the settings of a date field, held in a TestDataProps. It offers an output format
 * and three radio modes: a random min/max range, a fixed date, or a list of values. The
 * constructor builds the widgets and calls load to fill them from the props. save later writes the
 * selected mode and its values back, normalising date text through toDateText.
 */
package com.raldefen.realfire.internal.testdatagenerator.editors;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class DateEditor extends Composite implements ValueEditor {

    private TestDataProps props;
    private Text minField;
    private Text maxField;
    private Text fixedField;
    private SourceEditor listEditor;
    private Button randomButton;
    private Button fixedButton;
    private Button listButton;
    private Composite rangePanel;
    private SourceEditor hintLabel;
    private Combo formatCombo;
    private Link formatLink;

    /**
     * Create the composite.
     * @param parent
     * @param props
     */
    public DateEditor(Composite parent, TestDataProps props) {
        super(parent, SWT.NONE);
        this.props = props;
        
        // Two-column grid: the hint spans both columns, and each following row pairs a link or
        // radio button with its input.
        setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));

        setLayout(new GridLayout(2, false));
        
        hintLabel = new SourceEditor(this);
        hintLabel.setText("Enter the date in one of the following formats: [yyyy-MM-dd]."
                + " Other formats will result in an error."); //$NON-NLS-1$
        hintLabel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        GridData gd_hintLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd_hintLabel.heightHint = 48;
        hintLabel.setLayoutData(gd_hintLabel);

        formatLink = new Link(this, SWT.NONE);
        // Clicks on the link are handled by OutputFormatListener, which receives this editor.
        formatLink.addSelectionListener(new OutputFormatListener(this));
        formatLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        formatLink.setText("<a>Output Format</a>");

        formatCombo = new Combo(this, SWT.NONE);
        // The combo is not read-only, so a typed pattern is kept as well as any listed item.
        formatCombo.setItems(new String[] {"ISO Date Time", "ISO Date", "yyyy-MM-dd", "yyyy/MM/dd"});
        formatCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        // The three radio buttons share this composite as parent, so SWT keeps at most one of them
        // selected.
        randomButton = new Button(this, SWT.RADIO);
        randomButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        randomButton.setText("Random");

        rangePanel = new Composite(this, SWT.NONE);
        rangePanel.setLayout(new GridLayout(2, false));
        rangePanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label minLabel = new Label(rangePanel, SWT.NONE);
        minLabel.setText("Min Value");

        minField = new Text(rangePanel, SWT.BORDER);
        minField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label maxLabel = new Label(rangePanel, SWT.NONE);
        maxLabel.setText("Max Value");

        maxField = new Text(rangePanel, SWT.BORDER);
        maxField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        fixedButton = new Button(this, SWT.RADIO);
        fixedButton.setText("Fixed");

        fixedField = new Text(this, SWT.BORDER);
        fixedField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        listButton = new Button(this, SWT.RADIO);
        listButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        listButton.setText("From Values");

        listEditor = new SourceEditor(this, false);
        listEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

        load();
    }

    public void load() {
        // A blank stored format shows as "ISO Date".
        formatCombo.setText(Dtils.firstNotBlank(props.getOutputFormat(), "ISO Date"));
        
        // Only the widgets of the stored mode are filled; the others stay empty. Fixed is checked
        // before list, and any other mode loads as random.
        if(props.isModeFixed()) {
            fixedButton.setSelection(true);
            fixedField.setText(Dtils.emptyIfNull(toDateText(props.getFixedValue(),
                    "2000-01-01")));
        } else if (props.isModeList()) {
            listButton.setSelection(true);
            listEditor.setText(Dtils.emptyIfNull(props.getListValues()));
        } else {
            randomButton.setSelection(true);
            minField.setText(toDateText(props.getMinValue(), "1975-01-01"));
            maxField.setText(toDateText(props.getMaxValue(), "2100-12-31"));
        }
    }

    /**
     * Normalises a value by converting it to a date and back to text. If the conversion throws or
     * yields null, def is returned; for example, unparsable min text becomes "1975-01-01".
     */
    private String toDateText(Object value, String def) {
        try {
            
            String s = TypeUtils.toString(TypeUtils.toDate(value));
            if(s!=null) return s;
            
            return def;
        } catch(Exception ex) {
            return def;
        }
        
    }

    /**
     * Empty override so SWT's subclass check does not reject this composite.
     */
    @Override
    protected void checkSubclass() {
    }

    @Override
    public void save() {
        
        // A blank combo is saved as "yyyy-MM-dd".
        props.setOutputFormat(Dtils.firstNotBlank(formatCombo.getText(), "yyyy-MM-dd"));
        
        // The radio state picks the mode: fixed, then list, otherwise random, so with no button
        // selected random is saved. Only the chosen mode's values are written.
        if(fixedButton.getSelection()) {
            props.setModeFixed();
            props.setFixedValue(toDateText(fixedField.getText(), "2000-01-01"));
        } else if (listButton.getSelection()) {
            props.setModeList();
            props.setListValues(listEditor.getText2());
        } else {
            props.setModeRandom();
            props.setMinValue(toDateText(minField.getText(), "1975-01-01"));
            props.setMaxValue(toDateText(maxField.getText(), "2100-12-31"));
        }
        
    }

}

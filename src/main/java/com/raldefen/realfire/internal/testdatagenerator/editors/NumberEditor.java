/*
 * SWT form for a numeric field's settings in a TestDataProps. It holds a decimal-place count plus
 * three radio modes: a random min/max range, a fixed value, or a list of values. The constructor
 * builds the widgets and calls load. save writes the scale and the selected mode's values back,
 * converting number text to doubles with defaults.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NumberEditor extends Composite implements ValueEditor {
    private Text minField;
    private Text maxField;
    private Text fixedField;
    private TestDataProps props;
    private SourceEditor listEditor;
    private Button randomButton;
    private Button fixedButton;
    private Button listButton;
    private Composite rangePanel;
    private Label decimalLabel;
    private Text scaleField;

    /**
     * Create the composite.
     * 
     * @param parent
     * @param props
     */
    public NumberEditor(Composite parent, TestDataProps props) {
        super(parent, SWT.NONE);

        this.props = props;
        
        setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));

        // Two columns: each row pairs a label or radio button with its input, and the min/max pair
        // sits in its own nested grid.
        setLayout(new GridLayout(2, false));

        decimalLabel = new Label(this, SWT.NONE);
        decimalLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        decimalLabel.setText("Decimal Places");
        
        scaleField = new Text(this, SWT.BORDER);
        scaleField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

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

        listEditor = new SourceEditor(this);
        listEditor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
        
        load();
    }

    public void load() {
        // Scale is stored as text under "scale"; it is parsed with 2 as the default before
        // display.
        scaleField.setText(Dtils.parseInt(props.get("scale"), 2) + "");
        
        // Only the stored mode's fields are filled. Fixed is checked before list, and any other
        // mode loads as random.
        if (props.isModeFixed()) {
            fixedButton.setSelection(true);
            fixedField.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getFixedValue())));
        } else if(props.isModeList()) {
            listButton.setSelection(true);
            listEditor.setText(Dtils.emptyIfNull(props.getListValues()));
        } else {
            randomButton.setSelection(true);
            minField.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getMinValue())));
            maxField.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getMaxValue())));
        }
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    @Override
    public void save() {
        // The scale is written whatever the mode, parsed with a default of 2 and stored back as
        // text.
        props.set("scale", Dtils.parseInt(scaleField.getText(), 2) + "");
        
        // The mode follows the radio state: fixed, then list, else random. Numbers are stored as
        // Double, with 0.0 passed as the default for fixed and min, and 1000000000.0 for max.
        if (fixedButton.getSelection()) {
            props.setModeFixed();
            props.setFixedValue(TypeUtils.toDouble(fixedField.getText(), 0.0));
        } else if(listButton.getSelection()) {
            props.setModeList();
            props.setListValues(listEditor.getText2());
        } else {
            props.setModeRandom();
            props.setMinValue(TypeUtils.toDouble(minField.getText(), 0.0));
            props.setMaxValue(TypeUtils.toDouble(maxField.getText(), 1000000000.0));
        }
    }
}

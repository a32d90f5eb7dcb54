/*
 * SWT form for a words field's settings in a TestDataProps, with three radio modes: a random range
 * given as minimum and maximum words, a fixed text, or a list of values. The constructor builds
 * the widgets and calls load to fill them, and save writes the selected mode back. Unlike the
 * number and date editors, values are stored as the raw field text with no conversion or default.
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

public class WordsEditor extends Composite implements ValueEditor {
    private Text minField;
    private Text maxField;
    private Text fixedField;
    private TestDataProps props;
    private SourceEditor listEditor;
    private Button randomButton;
    private Button fixedButton;
    private Button listButton;
    private Composite rangePanel;

    /**
     * Create the composite.
     * 
     * @param parent
     * @param props
     */
    public WordsEditor(Composite parent, TestDataProps props) {
        super(parent, SWT.NONE);
        this.props = props;

        setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));

        // Two columns: each radio button sits beside its input, with min and max in a nested
        // two-column grid.
        setLayout(new GridLayout(2, false));

        // All three radio buttons have this composite as parent, so SWT allows only one to be
        // selected.
        randomButton = new Button(this, SWT.RADIO);
        randomButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        randomButton.setText("Random");

        rangePanel = new Composite(this, SWT.NONE);
        rangePanel.setLayout(new GridLayout(2, false));
        rangePanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label minLabel = new Label(rangePanel, SWT.NONE);
        minLabel.setText("Min Words");

        minField = new Text(rangePanel, SWT.BORDER);
        minField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label maxLabel = new Label(rangePanel, SWT.NONE);
        maxLabel.setText("Max Words");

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
        // Only the stored mode's widgets are filled. Fixed is checked before list, and any other
        // mode loads as random.
        if(props.isModeFixed()) {
            fixedButton.setSelection(true);
            fixedField.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getFixedValue())));
        } else if (props.isModeList()) {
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
        // With no radio selected, the random branch runs. Text is stored verbatim: typing "3"
        // stores the string "3", and a blank min or max field saves as an empty string.
        if(fixedButton.getSelection()) {
            props.setModeFixed();
            props.setFixedValue(fixedField.getText());
        } else if (listButton.getSelection()) {
            props.setModeList();
            props.setListValues(listEditor.getText2());
        } else {
            props.setModeRandom();
            props.setMinValue(minField.getText());
            props.setMaxValue(maxField.getText());
        }
    }
}

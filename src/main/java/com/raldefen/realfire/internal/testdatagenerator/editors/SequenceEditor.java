/*
 * SWT form for the four settings of a sequence field, stored as named keys in a TestDataProps. The
 * constructor lays out label and text pairs and calls load, which shows each stored value as text.
 * save converts each text back to a long and writes all four keys.
 */
package com.raldefen.realfire.internal.testdatagenerator.editors;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SequenceEditor extends Composite implements ValueEditor {

    private TestDataProps props;

    private Label startLabel;
    private Text startField;
    private Label incrementLabel;
    private Text incrementField;
    private Label repeatLabel;
    private Text repeatField;
    private Label restartLabel;
    private Text restartField;

    /**
     * Create the composite.
     * @param parent
     * @param props
     */
    public SequenceEditor(Composite parent, TestDataProps props) {
        super(parent, SWT.NONE);
        this.props = props;
        
        setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));

        // Two columns, with one label and one text field per row, in the order start, increment,
        // repeat, restart.
        setLayout(new GridLayout(2, false));

        startLabel = new Label(this, SWT.NONE);
        startLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        startLabel.setText("Start At");

        startField = new Text(this, SWT.BORDER);
        startField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        incrementLabel = new Label(this, SWT.NONE);
        incrementLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        incrementLabel.setText("Increment By");

        incrementField = new Text(this, SWT.BORDER);
        incrementField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        repeatLabel = new Label(this, SWT.NONE);
        repeatLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        repeatLabel.setText("Repeat");

        repeatField = new Text(this, SWT.BORDER);
        repeatField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        restartLabel = new Label(this, SWT.NONE);
        restartLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        restartLabel.setText("Restart At");

        restartField = new Text(this, SWT.BORDER);
        restartField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        load();
    }
    
    public void load() {
        // A missing key shows as an empty field rather than a default; defaults come in only on
        // save.
        startField.setText(Dtils.emptyIfNull(props.getString("startAt")));
        incrementField.setText(Dtils.emptyIfNull(props.getString("incrementBy")));
        repeatField.setText(Dtils.emptyIfNull(props.getString("repeat")));
        restartField.setText(Dtils.emptyIfNull(props.getString("restartAt")));
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    @Override
    public void save() {
        // Every key is written on each save as a Long, whatever the user changed. The defaults
        // passed to toLong are 0 for startAt, 1 for incrementBy, 0 for repeat and Long.MAX_VALUE
        // for restartAt.
        props.set("startAt", TypeUtils.toLong(startField.getText(), 0L));
        props.set("incrementBy", TypeUtils.toLong(incrementField.getText(), 1L));
        props.set("repeat", TypeUtils.toLong(repeatField.getText(), 0L));
        props.set("restartAt", TypeUtils.toLong(restartField.getText(), Long.MAX_VALUE));
    }

}

/*
 * A dialog with a calendar picker and a time picker that edits a single ZonedDateTime. The
 * constructor passes the given value to Dtils.firstNotNull, with the current time as the
 * alternative. createDialogArea splits the value into parts in the zone from Preferences.getZoneId
 * and loads them into the pickers. okPressed rebuilds the value from the pickers in the zone named
 * by Preferences.getTimezoneId before closing. getValue therefore returns the starting value after
 * Cancel and the edited value after OK.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.type.DateParts;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.PersistentDialog;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class DateTimeDialog extends PersistentDialog {
    private DateTime datePicker;
    private DateTime timePicker;
    private ZonedDateTime value;

    public DateTimeDialog(Shell parentShell, ZonedDateTime value) {
        super(parentShell);
        this.value = Dtils.firstNotNull(value, ZonedDateTime.now());
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        datePicker = new DateTime(container, SWT.CALENDAR);
        datePicker.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

        timePicker = new DateTime(container, SWT.TIME);
        timePicker.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

        DateParts parts = DateHandler.INSTANCE.getDateTimeParts(value, Preferences.getZoneId());
        // SWT DateTime months are zero-based, so a month part of 3 (March) is set as 2. okPressed
        // adds the 1 back.
        datePicker.setDate(parts.getYear(), parts.getMonth() - 1, parts.getDay());

        timePicker.setHours(parts.getHour());
        timePicker.setMinutes(parts.getMinute());
        timePicker.setSeconds(parts.getSecond());


        return container;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Nanoseconds are fixed at 0, so any sub-second part of the original value is dropped
        // after OK. ZoneId.of throws if the preferred timezone id is not a valid zone id.
        value = ZonedDateTime.of(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDay(),
                timePicker.getHours(), timePicker.getMinutes(), timePicker.getSeconds(),0, ZoneId.of(Preferences.getTimezoneId()));
        super.okPressed();
    }

    /**
     * Returns the constructor's value until okPressed replaces it.
     */
    public ZonedDateTime getValue() {
        return value;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(300, 400);
    }
}

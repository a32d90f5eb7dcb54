/*
 * Edits a date-time value with a trimmed text field and a one-button tool bar, placed in a
 * two-column grid with no margins. The text field holds the value: getDateTime parses it through
 * UiUtils, and setDateTime writes it back formatted. The calendar button opens DateTimeDialog with
 * the parsed value and writes the result back only when the dialog returns zero.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DateTimeField extends Composite {

    private TrimmedText dateText;
    private ActionToolBar toolBar;

    public DateTimeField(Composite parent, int flags) {
        super(parent, flags);

        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        dateText = new TrimmedText(this);
        dateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        toolBar = new ActionToolBar(this);
        toolBar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        toolBar.addNamedItem("calendar.png", "Opens the Datetime picker popup", () -> openDatePicker());
    }

    public DateTimeField(Composite parent) {
        this(parent, SWT.NONE);
    }

    private void openDatePicker() {
        ZonedDateTime dt = getDateTime();

        DateTimeDialog dd = new DateTimeDialog(UiUtils.getModalShell(), dt);
        if (!UiUtils.isZero(dd.open())) {
            return;
        }
        setDateTime(dd.getValue());
    }


    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public ZonedDateTime getDateTime() {
        // Blank text gives null without being parsed.
        if (Dtils.isBlank(dateText.getText())) {
            return null;
        } else {
            return UiUtils.parseDatetime(dateText.getText());
        }
    }

    public void setDateTime(ZonedDateTime value) {
        dateText.setText(formatDateTime(value));
    }

    /**
     * A null value clears the field, and a null from the formatter is also written as an empty
     * string.
     */
    private String formatDateTime(ZonedDateTime dt) {
        if (dt == null) return "";

        return Dtils.emptyIfNull(UiUtils.formatDatetime(dt));
    }
}

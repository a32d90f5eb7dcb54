/*
 * Converts cell values to display form and back for the grid. Null becomes the settings' null
 * text, dates and date-times are formatted following user preferences, and field values show their
 * label and name. On the way back only the exact null text is turned into null, and every other
 * value passes through unchanged.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;

public class ValueDisplayConverter extends DisplayConverter {

    private DatagridConfig settings;

    public ValueDisplayConverter(DatagridConfig settings) {
        this.settings = settings;
    }

    @Override
    public Object canonicalToDisplayValue(Object canonicalValue) {
        if (canonicalValue == null) {
            return settings.getNullText();
        } else if (canonicalValue instanceof LocalDate) {
            String dateFormat = null;
            // If date formatting is turned off, the format stays null and the date is rendered by
            // TypeUtils' defaults.
            if (Preferences.isFormatDates()) {
                dateFormat = Preferences.getDateFormat();
            }

            return TypeUtils.toString((LocalDate) canonicalValue,
                    Dtils.listOf(dateFormat), null);
        } else if (canonicalValue instanceof ZonedDateTime) {

            String datetimeFormat = null;
            // Unformatted date-times are rendered with no format and the zone id Z.
            String timezoneId = "Z";
            if (Preferences.isFormatDates()) {
                datetimeFormat = Preferences.getDatetimeFormat();
                timezoneId = Preferences.getTimezoneId();
            }

            return UiUtils.formatDatetimeWith((ZonedDateTime) canonicalValue, datetimeFormat, timezoneId);
        } else if (canonicalValue instanceof Field) {
            Field f = (Field) canonicalValue;
            // Example: label Account Name and name Name display as Account Name (Name); a blank
            // label shows just Name.
            return StringUtils.isNotBlank(f.getLabel())
                    ? (f.getLabel() + " (" + f.getName() + ")")
                    : f.getName();
        }
        return canonicalValue;
    }

    @Override
    public Object displayToCanonicalValue(Object displayValue) {
        // Entering exactly the null text stores null, so a value equal to that text cannot be kept
        // as text.
        if (settings.getNullText().equals(displayValue)) {
            return null;
        }

        return displayValue;
    }

}

/*
 * Preference page that edits the timezone, date format and datetime format through three field
 * editors laid out in a grid. init attaches the shared preference store before the workbench
 * builds the page's controls, so each editor loads and saves its key there. The timezone combo
 * lists a Default entry first, then every zone ID that the JVM's TimeZone reports.
 */
package com.raldefen.realfire.ui.preferences;

import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DatetimePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	public DatetimePreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new ComboFieldEditor("datetime.timezoneId", "Timezone Id", getTimezoneIds(), getFieldEditorParent()));
		addField(new StringFieldEditor("datetime.dateFormat", "Date format", getFieldEditorParent()));
		addField(new StringFieldEditor("datetime.datetimeFormat", "Datetime format", getFieldEditorParent()));
	}
	
	private String[][] getDatetimeFormats() {
		return new String[][] {
			{ UiUtils.formatDatetimeWith(ZonedDateTime.now(), "MMM d yyyy hh:mm:ss a z", Preferences.getTimezoneId()), "MMM d yyyy hh:mm:ss a z" },
			{ UiUtils.formatDatetimeWith(ZonedDateTime.now(), "MMM d yyyy hh:mm a z", Preferences.getTimezoneId()), "MMM d yyyy hh:mm a z" },
			{ UiUtils.formatDatetimeWith(ZonedDateTime.now(), "MMM d yyyy HH:mm z", Preferences.getTimezoneId()), "MMM d yyyy HH:mm z" }
	
		};
	}

	private String[][] getTimezoneIds() {
		String[] availableIDs = TimeZone.getAvailableIDs();
		// One extra row is added for the Default entry, so with N JVM IDs the array has N+1
		// label/value pairs.
		String[][] timezoneId = new String[availableIDs.length + 1][2];
		// The label mentions UTC, but the value stored under datetime.timezoneId is the literal
		// string Default, not a zone ID.
		timezoneId[0] = new String[] { "Default (UTC)", "Default"};
		for (int i = 0; i < availableIDs.length; i++) {
			// Each real zone uses its ID as both label and stored value, shifted down one row;
			// availableIDs[0] lands in row 1.
			timezoneId[i+1] = new String[] { availableIDs[i], availableIDs[i] };
		}
		return timezoneId;
	}


	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	
		setDescription("Date/Time Preferences");
	}
}

/*
 * Shows a fixed information dialog when its widget is selected, through the rfeWidgetSelected
 * override of CheckedSelectionAdapter. It reads and changes no settings.
 */
package com.raldefen.realfire.internal.testdatagenerator.editors;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Output Format" link of the date editor: explains the values the format combo takes.
 */
class OutputFormatListener extends CheckedSelectionAdapter {
	final DateEditor editor;

	OutputFormatListener(DateEditor editor) {
		this.editor = editor;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		// The text is static. The two ISO lines show what the listed formats look like, and the
		// pattern examples show custom formats built from the letters described above them.
		UiUtils.showInfoDialog("Output Format",
				"The format of the generated dates. Pick one of the listed formats or enter a date pattern:\n\n"
						+ "ISO Date Time\t2024-03-31T14:05:00+0000\n"
						+ "ISO Date\t2024-03-31\n\n"
						+ "Pattern letters: yyyy year, MM month, dd day, HH hour (0-23), hh hour (1-12), mm minute, ss second, "
						+ "a AM/PM, Z zone offset, EEE day name, MMM month name; text in single quotes is copied as is.\n"
						+ "Examples: yyyy-MM-dd, yyyy/MM/dd, dd.MM.yyyy HH:mm, MM/dd/yyyy hh:mm a");
	}
}

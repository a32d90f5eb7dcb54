/*
 * Opens the JSON to Apex dialog through its command, types JSON into the dialog's jsonText field
 * and reads the output from apexText. A valid object must give a JSON2Apex class with typed
 * fields, an inner class for the nested object, a list field for the array and a static parse
 * method. Malformed input must show an Invalid JSON message. cleanUp runs after each test.
 */
package com.raldefen.realfire.internal.json.apex;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.test.InWorkbench;

/** The JSON to Apex generator from its command: a class with fields and an inner class; bad JSON is reported. */
class Json2ApexGeneratorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void generatesApexFromJson() throws Exception {
		command("com.raldefen.realfire.ui.command.OpenJson2ApexGenerator");
		Shell shell = dialog(Json2ApexGeneratorDialog.class);
		Object dialog = ui(() -> shell.getData());
		// The sample covers each case asserted below: a string, an integer, a nested object that
		// becomes class Address, and a string array.
		ui(() -> ((Text) field(dialog, "jsonText")).setText("{\"name\": \"Ann\", \"age\": 7, \"address\": {\"city\": \"Oslo\"}, \"tags\": [\"a\"]}"));
		press(shell, "Generate");
		String apex = ui(() -> ((Text) field(dialog, "apexText")).getText());
		assertTrue(apex.contains("public class JSON2Apex {"), apex);
		assertTrue(apex.contains("public String name;") && apex.contains("public Integer age;"), apex);
		assertTrue(apex.contains("public class Address {") && apex.contains("public String city;"), apex);
		assertTrue(apex.contains("public List<String> tags;"), apex);
		assertTrue(apex.contains("public static JSON2Apex parse(String json)"), apex);

		ui(() -> ((Text) field(dialog, "jsonText")).setText("{not json"));
		press(shell, "Generate");
		// The message is accepted in either a Label or a Text.
		assertTrue(ui(() -> find(shell, org.eclipse.swt.widgets.Label.class, l -> l.getText().contains("Invalid JSON")) != null
				|| find(shell, Text.class, t -> t.getText().contains("Invalid JSON")) != null), "an Invalid JSON message");
	}
}

package com.raldefen.realfire.internal.json.apex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.test.InWorkbench;

/** A5: the JSON to Apex generator from its command: a class with fields and an inner class; bad JSON is reported. */
class Json2ApexGeneratorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	static Text field(Object dialog, String name) throws Exception {
		Field f = Json2ApexGeneratorDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Text) f.get(dialog);
	}

	@Test
	void generatesApexFromJson() throws Exception {
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.raldefen.realfire.ui.command.OpenJson2ApexGenerator", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Shell[] shell = new Shell[1];
		waitFor("the generator dialog", () -> {
			try {
				shell[0] = ui(() -> {
					for (Shell s : Display.getDefault().getShells()) {
						if (s.isVisible() && s.getData() instanceof Json2ApexGeneratorDialog) {
							return s;
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return shell[0] != null;
		});
		Object dialog = ui(() -> shell[0].getData());
		ui(() -> field(dialog, "jsonText").setText("{\"name\": \"Ann\", \"age\": 7, \"address\": {\"city\": \"Oslo\"}, \"tags\": [\"a\"]}"));
		press(shell[0], "Generate");
		String apex = ui(() -> field(dialog, "apexText").getText());
		assertTrue(apex.contains("public class JSON2Apex {"), apex);
		assertTrue(apex.contains("public String name;") && apex.contains("public Integer age;"), apex);
		assertTrue(apex.contains("public class Address {") && apex.contains("public String city;"), apex);
		assertTrue(apex.contains("public List<String> tags;"), apex);
		assertTrue(apex.contains("public static JSON2Apex parse(String json)"), apex);

		ui(() -> field(dialog, "jsonText").setText("{not json"));
		press(shell[0], "Generate");
		assertTrue(ui(() -> find(shell[0], org.eclipse.swt.widgets.Label.class, l -> l.getText().contains("Invalid JSON")) != null
				|| find(shell[0], Text.class, t -> t.getText().contains("Invalid JSON")) != null), "an Invalid JSON message");
	}
}

package com.raldefen.realfire.ui.editor.customlabels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.model.ComponentType;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.CustomLabel;

/** O9: the Open Custom Labels command opens the editor on the labels group it is given (Event.data). */
class CustomLabelsIT extends InWorkbench {

	private static com.sforce.soap.metadata.CustomLabel label(String name, String language, String value, boolean prot) {
		com.sforce.soap.metadata.CustomLabel l = new com.sforce.soap.metadata.CustomLabel();
		l.setFullName(name);
		l.setLanguage(language);
		l.setValue(value);
		l.setProtected(prot);
		l.setShortDescription(name);
		return l;
	}

	@Test
	void opensTheLabelsOfTheGroupWithTheirLanguageAndProtection() throws Exception {
		ComponentGroup group = new ComponentGroup(ComponentType.CUSTOM_LABELS);
		group.setComponents(List.of(new CustomLabel(group, label("Greeting", "en_US", "Hello", false)),
				new CustomLabel(group, label("Farewell", "de", "Tschuss", true))));
		Event trigger = new Event();
		trigger.data = group;
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.OpenCustomLabelsEditor", trigger));
		CustomLabelsEditor editor = ui(() -> (CustomLabelsEditor) page().getActiveEditor());
		assertEquals(group, editor.getGroup());
		List<String> rows = ui(() -> {
			Table table = find(page().getWorkbenchWindow().getShell(), Table.class,
					t -> t.isVisible() && t.getColumnCount() > 5 && "Full Name".equals(t.getColumn(0).getText()));
			List<String> r = new ArrayList<>();
			for (TableItem i : table.getItems()) {
				r.add(i.getText(0) + "|" + i.getText(1) + "|" + i.getText(4) + "|" + i.getText(5));
			}
			return r;
		});
		assertEquals(List.of("Greeting|Hello|en_US|", "Farewell|Tschuss|de|Yes"), rows);
	}
}

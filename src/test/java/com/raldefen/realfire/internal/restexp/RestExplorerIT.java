package com.raldefen.realfire.internal.restexp;

import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.InWorkbench;

/** The REST explorer sends a request over the connection's session and shows the answer. */
public class RestExplorerIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void getsTheSobjectsListOfTheStandIn() throws Exception {
		SalesforceConnection connection = connection();
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.NewRestExplorer", null));
		RestPanel panel = waitForUi("the REST explorer", () -> find(window(), RestPanel.class, p -> true));
		// as a script starting with { opens it: connection and request set, then sent
		ui(() -> panel.setConnectionAndRequest(connection, new RestRequest(HttpMethod.GET, "/services/data/v${version}/sobjects")));
		Display.getDefault().asyncExec(panel::sendRequest);
		Label status = waitForUi("the status", () -> find(panel, Label.class, l -> l.getText().matches("\\d{3} .*")));
		assertEquals("200 OK", ui(() -> status.getText())); // code and reason, as the client fills them
		String body = waitForUi("the response", () -> {
			StyledText text = find(panel, StyledText.class, t -> t.getText().contains("\"sobjects\""));
			return text == null ? null : text.getText();
		});
		String compact = body.replaceAll("\\s", "");
		assertTrue(compact.contains("\"name\":\"Contact\"") && compact.contains("\"name\":\"Invoice__c\""), body);
	}

	/** A query edited in the request dialog keeps its whole value, the text after an = in it too, and is sent as typed. */
	@Test
	void queryEditedInTheDialogKeepsTheTextAfterAnEquals() throws Exception {
		SalesforceConnection connection = connection();
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.NewRestExplorer", null));
		RestPanel panel = waitForUi("the REST explorer", () -> find(window(), RestPanel.class, p -> true));
		ui(() -> panel.setConnectionAndRequest(connection, new RestRequest(HttpMethod.GET,
				"/services/data/v${version}/query?q=select Name from Account where Name = 'Acme Europe'")));
		Dialogs.later(() -> Dialogs.click(find(panel, Label.class, l -> true), "Edit"));
		press(Dialogs.dialog(RequestEditorDialog.class), "OK");
		Display.getDefault().asyncExec(panel::sendRequest);
		Label status = waitForUi("the status", () -> find(panel, Label.class, l -> l.getText().matches("\\d{3} .*")));
		assertEquals("200 OK", ui(() -> status.getText()));
		String body = waitForUi("the response", () -> {
			StyledText text = find(panel, StyledText.class, t -> t.getText().contains("\"records\""));
			return text == null ? null : text.getText();
		});
		assertTrue(body.contains("Acme Europe") && !body.contains("Acme Corporation"), body);
	}
}

package com.raldefen.realfire.internal.restexp;

import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventType;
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
		// as a script starting with { opens it: connection and request set, then sent
		RestPanel panel = openExplorer(new RestRequest(HttpMethod.GET, "/services/data/v${version}/sobjects"));
		String body = send(panel, "\"sobjects\"");
		String compact = body.replaceAll("\\s", "");
		assertTrue(compact.contains("\"name\":\"Contact\"") && compact.contains("\"name\":\"Invoice__c\""), body);
	}

	/** A query edited in the request dialog keeps its whole value, the text after an = in it too, and is sent as typed. */
	@Test
	void queryEditedInTheDialogKeepsTheTextAfterAnEquals() throws Exception {
		RestPanel panel = openExplorer(new RestRequest(HttpMethod.GET,
				"/services/data/v${version}/query?q=select Name from Account where Name = 'Acme Europe'"));
		Dialogs.later(() -> Dialogs.click(find(panel, Label.class, l -> true), "Edit"));
		press(Dialogs.dialog(RequestEditorDialog.class), "OK");
		String body = send(panel, "\"records\"");
		assertTrue(body.contains("Acme Europe") && !body.contains("Acme Corporation"), body);
	}

	/** Closing the explorer drops its connection panel's subscriptions to connection events. */
	@Test
	void closedExplorerNoLongerListensToConnectionEvents() throws Exception {
		RestPanel panel = openExplorer(new RestRequest(HttpMethod.GET, "/services/data/v${version}/sobjects"));
		List<?> ids = (List<?>) field(field(ui(() -> find(panel, ConnectionPanel.class, p -> true)), "eventBus"), "ids");
		closeEditorUnsubscribes(ids, EventType.Connections_Updated);
	}

	/** Opens a new REST explorer on the stand-in connection with the request set. */
	private RestPanel openExplorer(RestRequest request) throws Exception {
		SalesforceConnection connection = connection();
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.NewRestExplorer", null));
		RestPanel panel = waitForUi("the REST explorer", () -> find(window(), RestPanel.class, p -> true));
		ui(() -> panel.setConnectionAndRequest(connection, request));
		return panel;
	}

	/** Sends the panel's request, checks the answer is 200 OK and returns the response text that holds marker. */
	private String send(RestPanel panel, String marker) throws Exception {
		Display.getDefault().asyncExec(panel::sendRequest);
		Label status = waitForUi("the status", () -> find(panel, Label.class, l -> l.getText().matches("\\d{3} .*")));
		assertEquals("200 OK", ui(() -> status.getText())); // code and reason, as the client fills them
		return waitForUi("the response", () -> {
			StyledText text = find(panel, StyledText.class, t -> t.getText().contains(marker));
			return text == null ? null : text.getText();
		});
	}
}

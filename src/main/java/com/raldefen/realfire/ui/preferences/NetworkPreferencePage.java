/*
 * Preference page for proxy, certificate and timeout settings. Building the editors first runs
 * proxy detection and puts its toString text into the Auto Detect radio label. The page then adds
 * the manual proxy host, port, username and masked password, a switch to ignore certificate
 * errors, and connection and read timeouts in seconds. All of these go to the shared preference
 * store.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class NetworkPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String Id = "com.raldefen.realfire.ui.preferences.NetworkPreferencePage";

	public NetworkPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		// Stays null if detection throws, so the label then reads Detection Status: null and the
		// page still opens.
		String proxyDetectionStatus = null;
		try {
			proxyDetectionStatus = new ProxyVoleDetector().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Uses one column inside a group box; the stored value under network.proxyDetection is
		// network.proxyDetectionAuto or network.proxyDetectionManual.
		addField(new RadioGroupFieldEditor("network.proxyDetection", "Proxy Detection", 1, 
				new String[][] { 
						{ "Auto Detect (Detection Status: " + proxyDetectionStatus + ")", "network.proxyDetectionAuto" }, 
						{ "Manual", "network.proxyDetectionManual" } 
		}, getFieldEditorParent(), true));
		
		addField(new LabelFieldEditor("Manual Proxy Settings", getFieldEditorParent()));
		addField(new StringFieldEditor("network.proxyHost", "Proxy Host", getFieldEditorParent()));
		addField(new IntegerFieldEditor("network.proxyPort", "Proxy Port", getFieldEditorParent()));
		addField(new StringFieldEditor("network.proxyUsername", "Proxy Username", getFieldEditorParent()));
		
		StringFieldEditor proxyPassword = new StringFieldEditor("network.proxyPassword", "Proxy Password", getFieldEditorParent());
		// Only the on-screen text is masked with asterisks; the editor saves the typed text under
		// network.proxyPassword.
		proxyPassword.getTextControl(getFieldEditorParent()).setEchoChar('*');
		addField(proxyPassword);
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// SEPARATE_LABEL puts the text in a label beside the checkbox rather than on the checkbox
		// itself.
		addField(new BooleanFieldEditor("network.ignoreCertErrors", "Ignore Certificate Errors", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new LabelFieldEditor("Connection Timeout Settings", getFieldEditorParent()));
		// Neither timeout editor sets a range, so only the editor's default integer bounds apply.
		addField(new IntegerFieldEditor("network.connectionTimeout", "Connection Timeout (secs)", getFieldEditorParent()));
		addField(new IntegerFieldEditor("network.readTimeout", "Read Timeout (secs)", getFieldEditorParent()));
		
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Network");
		setTitle("Network");
	}
 
}

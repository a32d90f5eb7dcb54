/*
 * Configures the main workbench window through its lifecycle. Before opening, it sets the cool bar
 * from the license check, sets the title, forces a set of workbench preferences, fills in empty
 * plugin preferences, accepts file drops on the editor area, clears problem markers and loads a
 * bundled font. After the window is created and opened, and again before the shell closes, it
 * closes a fixed set of editors and hides the result views. preWindowOpen stores the window
 * configurer in a static field so the static setWindowTitle can retitle the window later. Closing
 * can be vetoed by an exit confirmation dialog.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor 
{
	
	// Defaults for the grep console plugin
	public static final String GREP_CONSOLE_PLUGIN_ID = "name.schedenig.eclipse.grepconsole";
	/**
	 * Each PREFS_* key is paired with a *_DEFAULT value, and setGrepConsoleDefault writes that
	 * value only when the key is missing or empty.
	 */
	public static final String PREFS_EXPRESSIONS = "expressions";
	/**
	 * An XML document of named styles plus a folder of regex items, where each item's group refers
	 * to a style by its id; renaming a style id means updating every group that points to it.
	 */
	public static final String PREFS_EXPRESSIONS_DEFAULT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><folders xmlns=\"http://eclipse.musgit.com/grepconsole\"><style background=\"ffd27f\" bold=\"false\" border=\"false\" id=\"2d9ece6e-0325-4d39-8579-4456851f259c\" italic=\"false\" name=\"Warn\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" foreground=\"c16100\" id=\"5a391a4c-ac0e-453b-9e97-b31489d70845\" italic=\"false\" name=\"Salesforce Id\" strikeout=\"false\" underline=\"false\"/><style background=\"ff0000\" bold=\"false\" border=\"false\" id=\"8720d322-7fd4-4bac-84cb-71a89591bbbb\" italic=\"false\" name=\"Error\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" id=\"bab732b4-62fa-4e54-9349-fa8f12ed050f\" italic=\"false\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" foreground=\"7f7f7f\" id=\"539dd97b-36dc-4d5f-9fd2-14e94d9b015d\" italic=\"false\" name=\"Debug\" strikeout=\"false\" underline=\"false\"/><style bold=\"true\" border=\"false\" foreground=\"008000\" id=\"66269ce7-bccf-4cb8-b474-54667f1b426e\" italic=\"false\" name=\"User Debug\" strikeout=\"false\" underline=\"false\"/><style background=\"a52a2a\" bold=\"true\" border=\"false\" foreground=\"ffff00\" id=\"79ade458-a1ae-498b-9d83-a6a9f469185f\" italic=\"false\" name=\"Fatal\" strikeout=\"false\" underline=\"false\"/><folder enabled=\"true\" filter=\"true\" id=\"f976c194-b6fd-461b-baa3-8974739efee6\"><folder enabled=\"true\" id=\"75da4f67-40e8-45e0-8c75-8292c6f9e5db\" name=\"Log Output\"><item enabled=\"true\" expression=\".*(Q[DEBUG]E).*\" id=\"733554cb-6759-46e4-96b4-05b0ae9686e8\" name=\"Debug\"><group style=\"539dd97b-36dc-4d5f-9fd2-14e94d9b015d\"/><group/></item><item enabled=\"true\" expression=\".*(Q[WARN]E).*\" id=\"805195bb-ae5d-4b68-b2c8-11e4688de116\" name=\"Warn\"><group style=\"2d9ece6e-0325-4d39-8579-4456851f259c\"/><group/></item><item enabled=\"true\" expression=\".*(Q[ERROR]E).*\" id=\"0f03e7f0-7082-462f-ae84-1883904b5301\" name=\"Error\"><group style=\"8720d322-7fd4-4bac-84cb-71a89591bbbb\"/><group/></item><item enabled=\"true\" expression=\".*(Q[FATAL]E).*\" id=\"6da0cf2f-86fe-4054-9f74-522cb8137a72\" name=\"Fatal\"><group style=\"79ade458-a1ae-498b-9d83-a6a9f469185f\"/><group/></item><item enabled=\"true\" expression=\".*\\|USER_DEBUG\\|.*\" filter=\"true\" id=\"0e724340-86f2-4c5b-b77b-2239f29297f9\" name=\"User Debug\"><group style=\"66269ce7-bccf-4cb8-b474-54667f1b426e\"/></item><item enabled=\"true\" expression=\"([a-zA-Z0-9]{18})\" filter=\"true\" id=\"3ea78351-77c0-4b3c-9c22-e6cec5b8081a\" name=\"Salesforce Id\"><group/><group style=\"5a391a4c-ac0e-453b-9e97-b31489d70845\"/></item></folder></folder></folders>";
	public static final String PREFS_SHOW_WHATS_NEW = "showWhatsNew";
	public static final String PREFS_SHOW_WHATS_NEW_DEFAULT = "340";
	public static final String PREFS_STYLE_MATCH_LENGTH = "styleMatchLength";
	public static final String PREFS_STYLE_MATCH_LENGTH_DEFAULT = "999";
	public static final String PREFS_FILTER_MATCH_LENGTH = "filterMatchLength";
	public static final String PREFS_FILTER_MATCH_LENGTH_DEFAULT = "999";
	
	/**
	 * Static, so every preWindowOpen overwrites it and it ends up holding the configurer of the
	 * most recently opened window; it stays null until the first preWindowOpen.
	 */
	public static IWorkbenchWindowConfigurer configurer;
	
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}
	
	@Override
	public void preWindowOpen() {
		
		// Must come first, since the unqualified configurer used in the rest of this method is
		// this static field, not a parameter.
		ApplicationWorkbenchWindowAdvisor.configurer = getWindowConfigurer();
		
		try {
			// Catching Throwable rather than Exception means even an Error thrown by the license
			// check leaves the cool bar hidden.
			if(LicenseGuard.instance.isPackageXmlAllowed()) {
				configurer.setShowCoolBar(true);               
			} else {
				configurer.setShowCoolBar(false);
			}
		} catch(Throwable t) {
			// Hide the cool bar if the license check fails
			configurer.setShowCoolBar(false);
		}
		configurer.setShowStatusLine(true);
		configurer.setShowMenuBar(true);
		configurer.setShowProgressIndicator(true);
		// Temporary title; postWindowOpen replaces it through setWindowTitle with the license
		// service's product name.
		configurer.setTitle("Realfire " + ProductInfo.versionString);
		
		Dtils.runQuietly(() -> {
			IEclipsePreferences eclipse = (IEclipsePreferences) Platform.getPreferencesService().getRootNode().node("org.brainwy.liclipsetext.editor");
			eclipse.put("LICLIPSETEXT_FUNDING_SHOW_AT_TIME", "1539053389028");
		});
		
		// Close editors on exit
		PlatformUI.getPreferenceStore().setValue("CLOSE_EDITORS_ON_EXIT", true);
		// These values are written on every window open, so a user change to any of them is
		// overwritten at the next start.
		PlatformUI.getPreferenceStore().setValue("ENABLE_MIN_MAX", true);
		PlatformUI.getPreferenceStore().setValue("KEY_CONFIGURATION_ID", "com.raldefen.ui.scheme");
		PlatformUI.getPreferenceStore().setValue("LINK_NAVIGATOR_TO_EDITOR", true);
		PlatformUI.getPreferenceStore().setValue("NO_NEW_PERSPECTIVE", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_PROGRESS_ON_STARTUP", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_TRADITIONAL_STYLE_TABS", true);
		PlatformUI.getPreferenceStore().setValue("RUN_IN_BACKGROUND", true);				
		
		// Defaults for the grep console plugin
		setGrepConsoleDefault(PREFS_EXPRESSIONS, PREFS_EXPRESSIONS_DEFAULT);
		// User values survive. For example, a stored styleMatchLength of "500" is kept, while a
		// stored "" is replaced with "999".
		setGrepConsoleDefault(PREFS_SHOW_WHATS_NEW, PREFS_SHOW_WHATS_NEW_DEFAULT);
		setGrepConsoleDefault(PREFS_STYLE_MATCH_LENGTH, PREFS_STYLE_MATCH_LENGTH_DEFAULT);
		setGrepConsoleDefault(PREFS_FILTER_MATCH_LENGTH, PREFS_FILTER_MATCH_LENGTH_DEFAULT);
		
		// Add support for drops from non-eclipse applications
		configurer.addEditorAreaTransfer(FileTransfer.getInstance());
		// The adapter is bound to this window, so drops open files in this window's editor area.
		configurer.configureEditorAreaDropListener(new EditorAreaDropAdapter(configurer.getWindow()));
		
		UiUtils.clearAllProblemMarkers();
		// Runs here because preWindowOpen is on the UI thread, which Display.loadFont requires.
		loadFont();
	}
	
	@Override
	public void postWindowCreate() {
		// Editors are closed before the superclass step runs.
		closeEditorViews();
		super.postWindowCreate();
	}
	
	// Sets a grep console preference only when it has no value yet
	private void setGrepConsoleDefault(String key, String defaultValue) {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(GREP_CONSOLE_PLUGIN_ID);
		String current = node.get(key, null);
		// An empty string is treated the same as a missing key.
		if(current == null || current.length() == 0 ) {
			node.put(key, defaultValue);
		}
	}
	
	@Override
	public void postWindowOpen() {
		super.postWindowOpen();
		Application.mainShell = UiUtils.getActiveWindow().getShell();
		// The title can be set here because preWindowOpen has already filled the static
		// configurer.
		setWindowTitle();
		
		// Reset the perspective when the stored version check passes
		Dtils.runQuietly(() -> {
			if(SettingsService.INSTANCE.getVersion().isFirstRunOf(ProductInfo.version)) {
				UiUtils.resetPerspective2();
			}			
		});
		
		// Runs after any perspective reset, so editors it restores are also closed.
		closeEditorViews();
	}
	
	// Loads the bundled Consolas font
	private void loadFont() {
		// Use editor font until Consolas has been initialized
		if(!SettingsService.INSTANCE.isConsolasFontInitialized())
			UiUtils.useEditorFont = true;

		try {
			// Any failure while locating or converting the bundle entry lands in the catch below
			// and is logged, and the window still opens.
			URL fileURL = FileLocator.toFileURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("fonts/Consolas.ttf"), Collections.emptyMap()));
			File consolasFont = new File(fileURL.getPath());
			Display.getCurrent().loadFont(consolasFont.toString()); // Important. Must be called in UI thread
			// Reached only when loading succeeded, so later starts skip the editor-font fallback.
			SettingsService.INSTANCE.setConsolasFontInitialized(true);
		} catch(Exception ex) 			
		{
			UiUtils.logError(ex);
		}
	}
	
	@Override
	public boolean preWindowShellClose() {
		
		// Don't ask for confirmation when update is in progress
		if(!Application.UPDATE_INPROGRESS_DO_NOT_PROMPT) {
		
			// Skipped entirely while an update is in progress, so the close goes ahead without the
			// dialog.
			boolean exitConfirmation = Preferences.getExitConfirmation();
			if(exitConfirmation) {
				// The initial toggle state !exitConfirmation is always false here, because this
				// branch runs only when confirmation is on.
				MessageDialogWithToggle toggle = MessageDialogWithToggle.openYesNoQuestion(UiUtils.getModalShell(), "Exit?",
						"Exit Realfire?", "Always exit without prompt " + "(can be changed later in startup/shutdown preferences)", !exitConfirmation, null, null);
				// Any result other than Yes, including closing the dialog, returns false and
				// vetoes the shell close.
				if(toggle.getReturnCode() != IDialogConstants.YES_ID) {
					return false;
				}
				// Ticking the toggle stores false, so later closes skip the dialog.
				Preferences.setExitConfirmation(!toggle.getToggleState());	
			}					
		}
		
		// Reached only when the close was not vetoed, and editors are closed before the superclass
		// decides.
		closeEditorViews();
		
		return super.preWindowShellClose();
	}
	
	private void closeEditorViews() {
		// Each editor id or view id gets its own Dtils.runQuietly call instead of sharing one.
		Dtils.runQuietly(() -> UiUtils.closeEditorsFor("com.raldefen.ui.editor.objecteditor.ObjectEditor"));
		Dtils.runQuietly(() -> UiUtils.closeEditorsFor("com.raldefen.ui.editor.ConnectionEditor"));
		Dtils.runQuietly(() -> UiUtils.closeEditorsFor("org.eclipse.ui.internal.emptyEditorTab"));
		Dtils.runQuietly(() -> UiUtils.closeEditorsFor("com.raldefen.realfire.ui.editor.restexp.RestExplorer"));
		Dtils.runQuietly(() -> UiUtils.closeEditorsFor("com.raldefen.realfire.ui.editor.csveditor.CsvEditor"));
		Dtils.runQuietly(() -> UiUtils.hideViews("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView"));
		Dtils.runQuietly(() -> UiUtils.hideViews("com.raldefen.realfire.ui.view.soslresult.SoslResultsView"));
		Dtils.runQuietly(() -> UiUtils.hideViews("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView"));
		Dtils.runQuietly(() -> UiUtils.closeAllEditors());		
	}
	
	@Override
	public void postWindowClose() {
		// Subscriptions are logged before the superclass finishes the close.
		EventService.instance.logSubscriptions();
		super.postWindowClose();
	}
	
	public static void setWindowTitle() {
		// Depends on the static configurer, so calling this before any preWindowOpen dereferences
		// null.
		configurer.setTitle(LicenseService.instance.getProductName() + " " + ProductInfo.versionString);
	}
}

/*
 * Adds two buttons to each console page it is attached to, one to open the current execute-Apex
 * debug log in the viewer and one to save it to the local list. Neither button acts directly; each
 * fires an event through the event service for other listeners to handle. The remaining lifecycle
 * callbacks do nothing and no adapters are offered.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;

public class MessageConsoleParticipant implements IConsolePageParticipant {

  @Override
  public void init(IPageBookViewPage page, IConsole console) {
    IToolBarManager toolBarManager = page.getSite().getActionBars().getToolBarManager();

    // The action carries only an icon and a lambda; the tooltip set next is its sole text.
    Action openDebugLog = UiUtils.createAction(null, "debug_log_open.png", () -> EventService.instance.fire(
        EventType.DebugLog_OpenExecuteApexLog));
    openDebugLog.setToolTipText("Open the current debug log in Debug Log Viewer");
    // Both actions join the console's launch group, so they appear beside the console's own launch
    // buttons.
    toolBarManager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, openDebugLog);

    Action saveDebugLog = UiUtils.createAction(null, "debug_log_save.png", () -> EventService.instance.fire(
        EventType.DebugLog_SaveExecuteApexLog));
    saveDebugLog.setToolTipText("Save the current debug log to Local Debug Logs list");
    toolBarManager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, saveDebugLog);
  }

  @Override
  public void dispose() {
  }

  @Override
  public Object getAdapter(Class adapter) {
    return null;
  }

  @Override
  public void activated() {
  }

  @Override
  public void deactivated() {
  }

}

/*
 * Shows a read-only, side-by-side comparison of two strings, either in an Eclipse TextMergeViewer
 * or on a browser page served by DiffViewerService. The constructor only stores the labels. The
 * first execute() reads the diff-editor preference, builds one of the two widgets, marks the panel
 * initialized and shows any content already stored. setContent() stores the texts and language and
 * calls refreshContent(), which does nothing before initialization, so content set early is kept
 * in fields until then. In browser mode every refresh rewrites the same HTML file, and dispose()
 * deletes it.
 */
package com.raldefen.realfire.internal.diffviewer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.compare.StringCompareInput;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.Utilities;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class DiffViewer extends MarginDisposableComposite implements Executable {

  private CompareConfiguration compareConfig;
  private TextMergeViewer viewer;
  private Browser browser;
  /**
   * Relative page path under the diff viewer directory, such as files/realfire-diff-<uuid>.html;
   * set only in browser mode.
   */
  private String url;
  /**
   * Fixed on the first execute(): true means only viewer is created, false means only browser is
   * created.
   */
  private boolean useEclipseEditor;
  private String leftLabel;
  private String rightLabel;
  /**
   * Guards both one-time widget creation and refreshContent(), since neither widget exists until
   * execute() runs.
   */
  private boolean initialized;
  private String leftContent;
  private String rightContent;
  private SourceLanguage mimeSource;

  public DiffViewer(Composite parent, String leftLabel, String rightLabel) {
    super(parent);
    this.leftLabel = leftLabel;
    this.rightLabel = rightLabel;
  }

  private void createCompareViewer() {
    compareConfig = new CompareConfiguration();
    compareConfig.setAncestorLabel(Utilities.getString("ComparePreferencePage.ancestor.label"));
    compareConfig.setLeftLabel(leftLabel);
    // Both sides are read-only, so the viewer only displays the two strings.
    compareConfig.setLeftEditable(false);
    compareConfig.setRightLabel(rightLabel);
    compareConfig.setRightEditable(false);
    viewer = new TextMergeViewer(this, SWT.BORDER, compareConfig);
    viewer.getControl().setLayoutData(UiUtils.createFillGridData());
  }

  private void createBrowser() {
    // Starting the server also unpacks the viewer files when needed, so the page to be served
    // exists before the browser is created.
    DiffViewerService.INSTANCE.startServer();
    browser = new Browser(this, SWT.NONE);
    browser.setLayoutData(UiUtils.createFillGridData());
    if (!browser.getJavascriptEnabled()) {
      browser.setJavascriptEnabled(true);
    }
    // Each viewer gets a random file name, so several open viewers never overwrite one another's
    // page.
    this.url = DiffViewerService.INSTANCE.getDiffFileName();
  }

  public void setContent(String leftContent, String rightContent, SourceLanguage mimeSource) {
    this.leftContent = leftContent;
    this.rightContent = rightContent;
    this.mimeSource = mimeSource;
    refreshContent();
  }

  private void refreshContent() {
    // Content set before execute() stays in the fields and is applied by the refresh at the end of
    // execute().
    if (!initialized)
      return;

    if (useEclipseEditor) {
      DiffNode input;
      // Null sides are shown as empty text, so one missing side reads as fully added or removed.
      input = new DiffNode(new StringCompareInput("Source", Dtils.emptyIfNull(this.leftContent)),
          new StringCompareInput("Target", Dtils.emptyIfNull(this.rightContent)));
      this.viewer.setInput(input);
    } else {
      String diffUrl = DiffViewerService.INSTANCE.publishDiff(this.url, Dtils.emptyIfNull(this.leftContent),
          Dtils.emptyIfNull(this.rightContent), mimeSource == null ? "text/plain" : mimeSource.getMimeType());
      this.browser.setUrl(diffUrl);
      this.browser.refresh();
    }
  }

  @Override
  public void dispose() {
    // Only browser mode writes a page file, so only browser mode deletes one.
    if (!useEclipseEditor && this.url != null) {
      DiffViewerService.INSTANCE.deleteDiff(this.url);
    }
    super.dispose();
  }

  @Override
  public void execute() {
    if (!initialized) {
      // The comparison ignores case; any value other than "eclipse" selects the browser.
      this.useEclipseEditor = Preferences.getDiffEditor().equalsIgnoreCase("eclipse");
      if (useEclipseEditor) {
        createCompareViewer();
      } else {
        createBrowser();
      }
      initialized = true;
      // The child widget is added after the composite exists, so a fresh layout is needed before
      // it can take up space.
      layout();
      refreshContent();
    }
  }
}

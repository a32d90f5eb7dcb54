/*
 * Shows an editor tab whose whole content is drawn by a builder passed in at construction.
 * createPartControl makes a one-column pane with zero spacing and hands it to that builder. The
 * part never reports dirty state and disallows Save As, and both save methods are empty, so saving
 * has no effect. init stores the site and input and then takes the tab title from the input, first
 * wrapping a file-store input as a debug log input with default options.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.RfeEditorPart;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.realfire.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class ContentEditorPart extends RfeEditorPart {

  private Consumer<Composite> contentBuilder;

  public ContentEditorPart(Consumer<Composite> contentBuilder) {
    this.contentBuilder = contentBuilder;
  }

  @Override
  public void createPartControl(Composite parent) {
    Composite pane = new Composite(parent, SWT.NONE);
    pane.setLayout(UiUtils.createGridLayout(1, 0, 0));
    this.contentBuilder.accept(pane);
  }

  @Override
  public void setFocus() {
    
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
    
  }

  @Override
  public void doSaveAs() {
    
  }

  @Override
  public void init(IEditorSite site, IEditorInput input) {
    setSite(site);
    setInput(input);
    if(input instanceof FileStoreEditorInput) {
      // Only the part name reads this converted input; setInput above has already stored the
      // original one.
      input = new DebugLogEditorInput(UiUtils.toFile3((FileStoreEditorInput) input), new OpenDebugLogsOptions());
    }
    setPartName(input.getName());
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

}

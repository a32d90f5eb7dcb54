/*
 * Serves diff pages for browser viewers from a local web server rooted at the workspace's diff
 * viewer directory, shared through the single INSTANCE. startServer() unpacks the bundled
 * diff-viewer.zip when its loader script is absent, then starts a server if none is running.
 * publishDiff() fills the HTML template with both texts and the MIME type, writes it under the
 * given name and returns its localhost URL. publishDiff() reads the server's port, so
 * startServer() must have run first. deleteDiff() removes a single page, and stopServer() shuts
 * the server down.
 */
package com.raldefen.realfire.internal.diffviewer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.realfire.internal.webserver.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class DiffViewerService {

  private static final Logger logger =
      LoggerFactory.getLogger("com.raldefen.realfire.internal.compare.DiffViewerService");
  public static DiffViewerService INSTANCE = new DiffViewerService();

  private static WorkspaceManager workspace = WorkspaceManager.instance;
  private String template;
  private WebServer webServer;

  private DiffViewerService() {
  }

  public void startServer() {
    extractViewer();
    // A server that was created but has stopped is replaced by a new one instead of being reused.
    if (webServer == null || !webServer.isRunning()) {
      webServer = new WebServer(new File(workspace.getDiffViewerDir()));
      webServer.start();
    }
  }

  public String getDiffFileName() {
    return "files/realfire-diff-" + UiUtils.randomUuid() + ".html";
  }

  private String getTemplate() {
    if (template == null) {
      // The template is read from resources once and then cached for every later publish.
      template = UiUtils.readResourceAsText("diff-viewer-template.html");
    }
    return template;
  }

  public String publishDiff(String fileName, String left, String right, String mimeType) {
    Map<String, String> varMap = Dtils.mapOf("left", left, "right", right, "mimeType", mimeType);
    String html = Dtils.replaceVars(getTemplate(), varMap);
    Dtils.writeFile(new File(workspace.getDiffViewerDir(), fileName), html);
    return "http://localhost:" + webServer.getPort() + "/" + fileName;
  }


  private void extractViewer() {
    String destDir = workspace.getDiffViewerDir();
    File mainFile = new File(destDir, "lib/min/vs/loader.js");
    // The loader script marks a finished extraction; returning here keeps the directory, and any
    // pages already published in it, intact.
    if (mainFile.exists())
      return;

    // The directory is emptied before unpacking, so files left from an earlier extraction are
    // removed.
    Dtils.emptyDir(destDir);
    var zipFile = new File(destDir, "diff-viewer.zip");
    try (InputStream is = UiUtils.openResource("diff-viewer.zip");) {
      Dtils.writeFile(zipFile.getAbsolutePath(), IOUtils.toByteArray(is));
      ZipUtil.unpack(zipFile, new File(destDir));
    } catch (IOException ex) {
      logger.error("Could not extract the diff-viewer.zip to " + zipFile, ex);
    }
  }

  public void stopServer() {
    if (webServer != null) {
      Dtils.runQuietly(() -> webServer.shutdown());
    }
  }

  public void deleteDiff(String fileName) {
    Dtils.deleteFileQuietly(new File(workspace.getDiffViewerDir(), fileName));
  }

}

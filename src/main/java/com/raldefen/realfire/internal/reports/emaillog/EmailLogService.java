/*
 * Lists, downloads, caches and parses the org's email log files. fetchLogFiles scrapes the email
 * log overview page into EmailLogFile records and caches the list on the connection.
 * downloadLogFile fetches one file by id as a zip, moves the CSV inside it into the workspace's
 * email log folder, and reuses that copy on later calls. parseEntries turns such a CSV into
 * EmailLogEntry rows. getLocalFile fixes the cached path, and both downloadLogFile and
 * deleteLogFile depend on it.
 */
package com.raldefen.realfire.internal.reports.emaillog;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvFileReader;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogEntry;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.realfire.internal.reports.setupaudithistory.SetupAuditHistoryService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class EmailLogService {
	public static EmailLogService instance = new EmailLogService();
	/**
	 * Maps the one-letter code in the third CSV column to a label; a code that is not listed gives
	 * a null status.
	 */
	private static Map<String, String> statusLabels = Dtils.mapOf(
			"R", "Receive Success",
			"D", "Delivery Success",
			"T", "Transient Failure",
			"P", "Permanent Failure"); 
	
	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadata.emaillog.EmailLogService");

	private WorkspaceManager workspace = WorkspaceManager.instance;
	
	public List<EmailLogFile> fetchLogFiles(SalesforceConnection conn, boolean refresh, IProgressMonitor monitor) {
		// This runs before the cache check, so it executes on every call, whether cached or not.
		new SetupAuditHistoryService().downloadLog(conn, true);
		
		// The cached list is returned unless a refresh is asked for or nothing has been cached
		// yet.
		if (!refresh && conn.getEmailLogFiles() != null)
			return conn.getEmailLogFiles();

		String html = conn.getApexLogBody("/_ui/core/email/logs/EmailLogSearchOverview");

		Elements rawData = Jsoup.parse(html).getElementsByClass("listRelatedObject");
		List<EmailLogFile> files = new ArrayList<>();
		// Only the second element with class listRelatedObject is read; if the page has fewer than
		// two, get(1) throws.
		for (Element table : rawData.get(1).select("table.list")) {
			for (Element row : table.select("tr")) {
				// Skips the header row and the "No email logs" row.
				if (!row.html().contains("Request Description") && !row.html().contains("No email logs")) {
					try {
						EmailLogFile file = new EmailLogFile();
						file.setDescription(row.select("th").first().text());

						Elements cols = row.select("td");
						// A data row has one th for the description, followed by six td cells:
						// download link, file number, size, record count, requester and request
						// time.
						if (cols.size() != 6) {
							log.warn("Could not parse row to extract email log file " + row.html());
							continue;
						}

						// Id comes from the download link
						file.setId(StringUtils.substringBetween(cols.get(0).html(), "FileDownload?file=", "\""));
						file.setFileNum(TypeUtils.toInteger(cols.get(1).text()));
						// For a size such as "512 bytes", the text before "bytes" is converted;
						// sizes in other units go to UiUtils.parseSize.
						if (cols.get(2).text().contains("bytes")) { // size given in plain bytes
							file.setFileLength(TypeUtils.toLong(
									StringUtils.substringBefore(cols.get(2).text(), "bytes")));
						} else { 
							file.setFileLength(UiUtils.parseSize(cols.get(2).text()));
						}
						// getDigits keeps only the digit characters, so "1,234" becomes 1234.
						file.setRecordsCount(TypeUtils.toInteger(StringUtils.getDigits(cols.get(3).text())));
						file.setRequestedBy(cols.get(4).text());
						file.setRequestedAt(TypeUtils.toDateTime(cols.get(5).text(),
								Dtils.listOf("MM/dd/yyyy hh:mm a")));
						files.add(file);
					} catch (Exception e) {
						// A failing row is logged and dropped, and the remaining rows are still
						// parsed.
						log.warn("Exception while parsing row to extract email log file " + row.html() + " " + e.toString());
					}
				}
			}
		}
		
		conn.setEmailLogFiles(files);
		return files;
	}

	public File downloadLogFile(SalesforceConnection conn, String id) {
		// A file already in the workspace is returned without contacting the server.
		File file = getLocalFile(conn, id);
		if (file.exists())
			return file;

		byte[] data = conn.getApexLogBytes("/servlet/servlet.FileDownload?file=" + id);

		File zipFile = Dtils.createTempFile("realfire-emailzip", ".zip");
		Dtils.writeFile(zipFile.getAbsolutePath(), data);

		File dir = Dtils.createTempDir("realfire-emaillogs");
		ZipUtil.unpack(zipFile, dir);

		// Only the first CSV found in the archive is kept, and the archive must contain at least
		// one.
		List<File> files = Dtils.listFiles(dir, ".csv");
		if (files.isEmpty())
			throw new BusinessException("Could not get the email log content for id " + id);

		try {
			FileUtils.moveFile(files.get(0), file);
		} catch (IOException e) {
			throw new SystemException(e);
		}

		// The temporary zip and folder are deleted only after the move succeeds.
		Dtils.deleteDirQuietly(dir);
		Dtils.deleteFileQuietly(zipFile);

		return file;
	}

	public File getLocalFile(SalesforceConnection conn, String id) {
		return new File(WorkspaceManager.instance.getEmailLogsDir(conn), "/sfdc-" + id + "-emaillog.csv");
	}

	public void openEditor(File file) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.emaillogeditor.EmailLogEditor",
				new FileStoreEditorInput(new LocalFile(file)));
	}

	public void deleteLogFile(SalesforceConnection conn, String id) {
		UiUtils.deleteFile(getLocalFile(conn, id));
	}

	public List<EmailLogEntry> parseEntries(File file) {
		CsvFileReader reader = new CsvFileReader(file);
		List<EmailLogEntry> entries = new ArrayList<>();
		reader.forEachRow(r -> {
			// The header row is recognised by its first cell and skipped.
			if (r.getValue(0).equals("Date_Time")) return;
			
			EmailLogEntry e = new EmailLogEntry();
			// Cells are read in a fixed order through index, so the setter order must match the
			// CSV column order; adding or removing a read shifts every field after it.
			int index = 0;
			e.setTime(TypeUtils.toDateTime(r.getValue(index++), Dtils.listOf("MM/dd/yyyy HH:mm:ss")));
			e.setInternalId(r.getValue(index++));
			e.setStatus(statusLabels.get(r.getValue(index++)));
			e.setRecipient(r.getValue(index++));
			e.setSender(r.getValue(index++));
			e.setRemoteHost(r.getValue(index++));
			e.setEmailSize(TypeUtils.toInteger(r.getValue(index++)));
			e.setSenderUserId(r.getValue(index++));
			e.setEmailMessageId(r.getValue(index++));
			// 0 is passed as the default for the retry count.
			e.setRetryCount(TypeUtils.toInteger(r.getValue(index++), 0));
			e.setQueueTime(Dtils.firstNotNull(TypeUtils.toDouble(r.getValue(index++), 0D)));
			e.setDeliveryStage(r.getValue(index++));
			e.setRelayHost(r.getValue(index++));
			e.setRelayPort(r.getValue(index++));
			e.setDeliveryStatus(r.getValue(index++));
			
			entries.add(e);
		});
		return entries;
	}
}

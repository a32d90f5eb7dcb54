/*
 * Action that writes a record set as CSV or TSV, either to a file the user picks or to the
 * clipboard. run chooses the target from the destination string, and both targets share
 * writeRecords. writeRecords builds a header row from the set's fields and then writes one row per
 * record. When an explicit record list is given, those records are exported with the set's columns
 * instead of the set's own records. A chosen file path is added to the recent files list.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.univocity.parsers.common.AbstractWriter;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;

public class ExportAction extends Action {

    private SfdcRecordSet recordSet;
    private String format;
    private String destination;
    private SalesforceConnection connection;
    private String savedPath;

    private List<SfdcRecord> records;

    public ExportAction(SalesforceConnection connection, String text,
            SfdcRecordSet recordSet, List<SfdcRecord> records,
            String format, String destination) {
        super(text);
        this.connection = connection;
        this.recordSet = recordSet;
        this.records = records;
        this.format = format;
        this.destination = destination;
    }

    @Override
    public void run() {
        // The destination is matched ignoring case; a value other than file or clipboard does
        // nothing.
        if (isFileDestination()) {
            writeToFile();
            if (Dtils.isNotBlank(this.savedPath)) {
                RecentFiles.instance.add(savedPath);
            }
        }
        if ("clipboard".equalsIgnoreCase(destination)) {
            copyToClipboard();
        }
    }

    private boolean isFileDestination() {
        return "file".equalsIgnoreCase(destination);
    }

    private void writeToFile() {
        try {
            // The suggested name is the object's name, or export when there is none, with the
            // format as extension, for example Account.csv.
            String objectName = recordSet != null && recordSet.getSobject() != null ? recordSet.getSobject().getName()
                    : "export";
            String fileName = UiUtils.chooseSaveFile(objectName + "." + format, format);
            // A blank name means the save dialog was cancelled, so nothing is written.
            if (Dtils.isBlank(fileName)) {
                return;
            }
            this.savedPath = fileName;
            // FileWriter uses the platform default encoding. Any IOException, including one raised
            // while opening the file, is rethrown unchecked as SystemException.
            FileWriter writer = new FileWriter(fileName);
            writeRecords(writer);
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            throw new SystemException(ex);
        }
    }

    private void copyToClipboard() {
        try {
            StringWriter writer = new StringWriter();
            writeRecords(writer);
            UiUtils.copyToClipboard(writer.toString());
            writer.close();
        } catch (IOException ex) {
            throw new SystemException(ex);
        }
    }

    private void writeRecords(Writer writer) {
        // Any format other than tsv, matched ignoring case, is written as CSV.
        AbstractWriter out = "tsv".equalsIgnoreCase(format) ? new TsvWriter(writer, new TsvWriterSettings()) :
                new CsvWriter(writer, new CsvWriterSettings());
        List<String> fieldNames = recordSet.getFields().stream().map(p -> p.getName()).collect(Collectors.toList());
        List<String> headers = new ArrayList<>();
        // Builds one header per field from its response name. A name starting with expr is
        // replaced by the field's own name, and a name matching a field of the object becomes that
        // field's name as defined on the object. This requires at least as many response names as
        // fields.
        for (int i = 0; i < fieldNames.size(); ++i) {
            String fieldName = recordSet.getFieldSoqlResponseNames().get(i);
            String translatedName = fieldName;
            if (fieldName.startsWith("expr")) {
                translatedName = fieldNames.get(i);
            }
            if (recordSet.getSobject() != null && recordSet.getSobject().getField(translatedName) != null) {
                translatedName = recordSet.getSobject().getField(translatedName).getName();
            }
            headers.add(translatedName);
        }
        out.writeHeaders(headers);

        // The explicit records are used whenever they are not null; otherwise all records of the
        // set are exported.
        List<SfdcRecord> rows = (List<SfdcRecord>) Dtils.firstNotNull(this.records, recordSet.getRecords());
        for (int i = 0; i < rows.size(); ++i) {
            // Each row is a map keyed by header. Values are looked up by response name and stored
            // under the header, so two columns with the same header leave only the later value.
            Map<String, Object> row = new HashMap<>();
            for (int k = 0; k < headers.size(); ++k) {
                String fieldName = recordSet.getFieldSoqlResponseNames().get(k);
                String translatedName = headers.get(k);
                Object value = rows.get(i).getParentValue(fieldName).getValue();
                // A nested record set is written as its record count, so 3 child records give 3.
                if (value instanceof SfdcRecordSet) {
                    row.put(translatedName, ((SfdcRecordSet) value).getRecords().size());
                } else {
                    row.put(translatedName, value);
                }
            }
            out.writeRow(row);
        }
    }

}

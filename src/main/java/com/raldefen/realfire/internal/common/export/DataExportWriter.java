/*
 * Turns a list of row objects into text in one of the data-exporter library's formats, taking
 * headers, widths and cell values from the given table columns. write picks an extension and an
 * output stream, builds the exporter for the format, registers one string column per table column,
 * feeds the rows built by getRows and finishes. With a path the text goes to a file; without one
 * it is gathered in memory and put on the clipboard. Any failure is rethrown as a SystemException.
 */
package com.raldefen.realfire.internal.common.export;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.LineSeparatorType;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.model.json.JsonExportOptions;
import com.brsanthu.dataexporter.model.json.JsonExporter;
import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlExporter;
import com.brsanthu.dataexporter.output.text.TextExportOptions;
import com.brsanthu.dataexporter.output.text.TextExporter;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.brsanthu.dataexporter.output.wiki.WikiExporter;
import com.brsanthu.dataexporter.output.xml.XmlExportOptions;
import com.brsanthu.dataexporter.output.xml.XmlExporter;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DataExportWriter<T> {
    /**
     * The order of this list sets both the column order of the output and the order of values in
     * each row from getRows.
     */
    private List<DataTableColumn<T>> columns;
    private List<T> rows;

    public DataExportWriter(List<T> rows, List<DataTableColumn<T>> columns) {
        this.rows = rows;
        this.columns = columns;
    }

    /**
     * File export always prints the header row.
     */
    public void export(ExportFormat format, String delimiter, LineSeparatorType lineSeparatorType, String exportPath) {
        write(format, delimiter, lineSeparatorType, true, exportPath);
    }

    /**
     * Returns nothing; write, given a null path, copies the exported text to the clipboard.
     */
    public void exportToString(ExportFormat format, String delimiter, LineSeparatorType lineSeparatorType,
            boolean printHeaders) {
        write(format, delimiter, lineSeparatorType, printHeaders, null);
    }

    protected void write(ExportFormat exportFormat, String delimiter, LineSeparatorType lineSeparatorType,
            boolean printHeaders, String exportPath) {
        DataExporter exporter = null;
        try {

            // Used only for file output, as the suffix handed to Dtils.ensureSuffix with the path.
            String extension = "txt";
            switch (exportFormat) {
            case CSV:
                // A comma gives csv and any other delimiter, such as a tab, gives tsv.
                extension = ",".equalsIgnoreCase(delimiter) ? "csv" : "tsv";
                break;
            case HTML:
                extension = "html";
                break;
            case JSON:
                extension = "json";
                break;
            case TEXT:
                extension = "txt";
                break;
            case TEXT_TABLE:
                extension = "txt";
                break;
            case WIKI:
                extension = "wiki";
                break;
            case XML:
                extension = "xml";
                break;
            }

            OutputStream out;
            // A null path means clipboard output, so the bytes stay in memory for the copy below.
            if (exportPath == null) {
                out = new ByteArrayOutputStream();
            } else {
                out = new FileOutputStream(Dtils.ensureSuffix(exportPath, "." + extension));
            }

            // Default exporter, kept only if the format matches none of the cases below; each
            // listed case replaces it with one bound to the same stream.
            exporter = new CsvExporter(out);

            switch (exportFormat) {
            case CSV:
                CsvExportOptions opts = new CsvExportOptions();
                opts.setStrictQuoting(false);
                opts.setDelimiter(delimiter);
                exporter = new CsvExporter(opts, out);
                break;
            case HTML:
                HtmlExportOptions htmlOpts = new HtmlExportOptions();
                htmlOpts.setPrettyPrint(true);
                exporter = new HtmlExporter(htmlOpts, out);
                break;
            case JSON:
                JsonExportOptions jsonOpts = new JsonExportOptions();
                jsonOpts.setPrettyPrint(true);
                exporter = new JsonExporter(jsonOpts, out);
                break;
            case TEXT:
                TextExportOptions tOpts = new TextExportOptions();
                // An empty delimiter falls back to a tab.
                tOpts.setDelimiter(StringUtils.isEmpty(delimiter) ? "\t" : delimiter);
                exporter = new TextExporter(tOpts, out);
                break;
            case TEXT_TABLE:
                TextTableExportOptions tto = new TextTableExportOptions();
                tto.setStyle(TextTableExportStyle.CLASSIC);
                exporter = new TextTableExporter(tto, out);
                break;
            case WIKI:
                exporter = new WikiExporter(out);
                break;
            case XML:
                XmlExportOptions xmlOpts = new XmlExportOptions();
                xmlOpts.setPrettyPrint(true);
                exporter = new XmlExporter(xmlOpts, out);
                break;
            }

            // Set after the switch on whichever exporter was built, so the header and line-ending
            // choices reach every format.
            exporter.getOptions().setPrintHeaders(printHeaders);
            exporter.getOptions().setLineSeparator(lineSeparatorType);
            // Each table column becomes a string column with its UI label as header and its width;
            // the cells arrive as strings from getRows.
            List<Column> jobLogColumns = columns.stream()
                    .map(col -> new StringColumn(col.getUILabel(), col.getWidth())).collect(Collectors.toList());
            exporter.addColumns(jobLogColumns.toArray(new StringColumn[jobLogColumns.size()]));

            for (List<String> row : getRows()) {
                exporter.addRow(row.toArray());
            }

            // Must finish before the in-memory bytes are read for the clipboard; flush then pushes
            // any buffered bytes to the stream.
            exporter.finishExporting();
            out.flush();

            if (StringUtils.isEmpty(exportPath)) {
                // The cast holds for a null path, which chose the in-memory stream above; trimming
                // drops leading and trailing whitespace, and the bytes decode with the platform
                // default charset.
                UiUtils.copyToClipboard(StringUtils.trim(new String(((ByteArrayOutputStream) out).toByteArray())));
            }
            out.close();
        } catch (Throwable e) {
            throw new SystemException("Exception while  exporting the viewer in " + exportFormat, e);
        }
    }

    /**
     * Builds one list of strings per row object by applying each column's value provider and
     * converting the result with TypeUtils.toString; for example 2 rows and 3 columns give 2 lists
     * of 3 strings in column order. An empty row list gives an empty result, so only headers are
     * written, and those only when printed.
     */
    public List<List<String>> getRows() {
        List<List<String>> allRows = new ArrayList<>();
        for (T row : rows) {
            List<String> rowValues = new ArrayList<>();
            for (DataTableColumn<T> column : columns) {
                rowValues.add(TypeUtils.toString(column.getValueProvider().apply(row)));
            }
            allRows.add(rowValues);
        }

        return allRows;
    }

}

/*
 * Writes CSV files with univocity. The constructor opens the file and writes the header row at
 * once, writeRows and writeRow append rows, and close must be called to flush and release the
 * file. exportTable runs the whole sequence for a DataGrid, after first letting the grid write its
 * status columns.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

public class CsvExporter2 {

    private CsvWriter writer;

    public CsvExporter2(File file, List<String> headers) {
        // Create the CSV writer with the configuration
        CsvWriterSettings settings = new CsvWriterSettings();
        // Limits each column to 32000 characters and each row to 5000 columns.
        settings.setMaxCharsPerColumn(32000);
        settings.setMaxColumns(5000);
        settings.setExpandIncompleteRows(true);
        settings.setSkipEmptyLines(false);

        settings.setQuoteEscapingEnabled(true);
        settings.setEscapeUnquotedValues(true);
        settings.setNormalizeLineEndingsWithinQuotes(true);
        // Leading and trailing whitespace of values is trimmed on output.
        settings.setIgnoreLeadingWhitespaces(true);
        settings.setIgnoreTrailingWhitespaces(true);

        writer = new CsvWriter(file, settings);
        writer.writeHeaders(headers.toArray(new String[headers.size()]));
    }

    /**
     * When the callback is not null, it runs after each row is written, in list order.
     */
    public void writeRows(List<CsvRow> rows, Consumer<CsvRow> procFlagCode) {
        rows.forEach(row -> {
            List<String> values = row.getValues();
            writer.writeRow(values.toArray(new String[values.size()]));
            if (procFlagCode != null)
                procFlagCode.accept(row);
        });
    }

    public void writeRow(List<String> values) {
        writer.writeRow(values.toArray(new String[values.size()]));
    }

    public void close() {
        writer.flush();
        writer.close();
    }

    public static void exportTable(DataGrid table, boolean marked, File file) {
        // Runs before getColumnNames and getRows are read, so whatever it writes into the grid is
        // part of the export.
        table.writeStatusColumns();

        CsvExporter2 exporter = new CsvExporter2(file, table.getColumnNames());
        exporter.writeRows(table.getRows(), null);

        exporter.close();
    }

}

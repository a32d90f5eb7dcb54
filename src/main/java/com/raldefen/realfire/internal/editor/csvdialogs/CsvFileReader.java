/*
 * Streams a CSV file through a univocity parser. Construction opens the file, skips a UTF-8 byte
 * order mark if one is present, and reads the first record as the header fields, so later reads
 * start at the data rows. Rows are then pulled one at a time by processRowsThen, either on the
 * caller's thread or inside a CsvReadJob started by readInBackground. Reading stops when the file
 * ends, a handler returns false, the record limit is reached or stopRequested is set. close sets
 * stopRequested and releases the reader, and the static helpers combine these steps for one-shot
 * reads.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.editor.csveditor2.CsvOptions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.jobs.Job;

public class CsvFileReader {
    private CsvParser parser;
    private File file;
    private List<Field> fields = new ArrayList<>();
    private List<String> fieldNames;
    /**
     * This field is package-visible so CsvReadJob can set it from its row callback. The read loop
     * checks it before handing on each row.
     */
    boolean stopRequested;
    private boolean closeWhenDone;
    private boolean stoppedEarly;
    private Reader reader;
    private boolean bomPresent;
    /**
     * Zero or a negative value means no limit; otherwise processRowsThen stops once this many rows
     * have been handled.
     */
    private int maxRecords = -1;

    public CsvFileReader(File file) {
        this(file, new CsvOptions());
    }
    
    /**
     * The header is parsed immediately, so a file that is missing or unreadable fails here with a
     * SystemException.
     */
    public CsvFileReader(File file, CsvOptions options) {
        this.file = file;
        openParser();
    }

    private void openParser() {
        CsvParserSettings settings = new CsvParserSettings();
        // Allows cells of up to one million characters and records of up to 10000 columns.
        settings.setMaxCharsPerColumn(1000000);
        settings.setMaxColumns(10000);
        settings.setCommentCollectionEnabled(false);

        // The quote and line-separator styles are detected from the input, and empty lines are
        // kept as rows instead of being skipped.
        settings.setQuoteDetectionEnabled(true);
        settings.setLineSeparatorDetectionEnabled(true);
        settings.setSkipEmptyLines(false);

        // The parser reads its input on a separate thread. Whitespace before and after unquoted
        // values is dropped.
        settings.setReadInputOnSeparateThread(true);
        settings.setEscapeUnquotedValues(true);
        settings.setIgnoreLeadingWhitespaces(true);
        settings.setIgnoreTrailingWhitespaces(true);

        settings.setNormalizeLineEndingsWithinQuotes(true);
        // DO not treat double slash as comment character
        ((CsvFormat) settings.getFormat()).setComment('\0');

        parser = new CsvParser(settings);

        try {
            if(file != null) {
                // The byte order mark check opens its own stream, so the reader opened next still
                // starts at the first byte of the file.
                bomPresent = hasUtf8Bom(file);
            }
            reader = openReader();
            if(bomPresent) {
                reader.read(); //remove the Utf-8 BOM by reading 1 character first
            }
            parser.beginParsing(reader);
        } catch (Exception e) {
            throw new SystemException(e);
        }

        // The first record becomes the header. An empty file leaves fields as the empty list it
        // was initialised with.
        String[] values = parser.parseNext();

        if(values != null) {
            fields = Arrays.asList(values).stream().map(value -> new Field(value)).collect(Collectors.toList());
        }
    }

    private Reader openReader() {
        // Reuses a reader that is already open instead of opening a second stream on the file.
        if(reader != null) return reader;

        try {
            // The file is always decoded as UTF-8, whatever its actual encoding.
            return new InputStreamReader(new FileInputStream(file), "UTF-8");
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            throw new SystemException("Exception while reading file " + file, e);
        }
    }

    /**
     * Reads first 3 bytes of given file to check for presence of utf-8 BOM
     *
     * @param file
     * @return true if file contains UTF8 BOM
     */
    private boolean hasUtf8Bom(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Short-circuiting stops at the first byte that differs from EF BB BF. A file shorter
            // than three bytes yields -1 from read, so it counts as having no byte order mark.
            if (fis.read() != 0xEF || fis.read() != 0xBB || fis.read() != 0xBF) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return true;
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<String> getFieldNames() {
        // The names are computed from fields on the first call and cached; later calls return the
        // same list.
        if(this.fieldNames == null)
            this.fieldNames = this.fields.stream().map(field -> field.getName()).collect(Collectors.toList());

        return this.fieldNames;
    }

    public void forEachRow(Consumer<CsvRow> rowHandler) {
        // Wraps the consumer in a handler that always returns true. The loop therefore ends only
        // at end of file, at the record limit or on a stop request.
        processRows(row -> {
            rowHandler.accept(row);
            return true;
        });
    }

    /**
     * Reads rows in a given file and calls row Handler for each row. RowHandler
     * can abort the traversal by returning false.
     *
     * @param rowHandler
     */
    public void processRows(Function<CsvRow, Boolean> rowHandler) {
        processRowsThen(rowHandler, null);
    }

    public void processRowsThen(Function<CsvRow, Boolean> rowHandler, Runnable onComplete) {
        try {
            String row[] = null;
            Object val;
            int recordCount = 0;
            // Thread.yield gives other threads a turn between records. stopRequested is checked
            // before the row is passed on, so a row parsed after a stop request is dropped.
            while((row = parser.parseNext()) != null)  {
                Thread.yield();
                if(stopRequested) {
                    stoppedEarly = true;
                    break;
                }

                val = null;

                CsvRow record;
                // A one-field header with an empty parsed record gives a one-cell row holding
                // null, so the single column is kept instead of producing a row with no cells.
                if (row.length == 0 && fields.size() == 1) {
                    // CSV has single empty column
                    record = new CsvRow(Dtils.listOf((String)null));
                } else {
                    record = new CsvRow(Arrays.asList(row));
                }

                boolean keepReading =  rowHandler.apply(record);
                recordCount++;
                // With maxRecords set to 100, the loop breaks right after the hundredth row is
                // handled. With the default of -1, only the handler's return value can end the
                // loop early.
                if (!keepReading || (maxRecords > 0 && recordCount >= maxRecords)) {
                    stoppedEarly = true;
                    this.setCloseWhenDone(true);
                    break;
                }
            }
            // onComplete runs on the reading thread after the loop has ended, whether at end of
            // file or early, and before the parser is stopped. It is not reached if the handler
            // throws.
            this.setCloseWhenDone(true);
            if(onComplete != null) {
                onComplete.run();
             }
            parser.stopParsing();
        } catch (Exception e) {
            throw new SystemException(e);
        }
    }

    public void readInBackground(Function<CsvRow, Boolean> rowHandler, Runnable onComplete) {
        // The handler and onComplete are invoked from the job's run method, not from this call,
        // which only schedules the job.
        Job job = new CsvReadJob(this, "Reading Csv File " + file, rowHandler, onComplete);
        job.setPriority(Job.LONG);
        job.setUser(true);

        UiUtils.runJob(job);
    }

    /**
     * Pauses on every 10000th record, for longer as the count grows: 100 ms up to 500000 records,
     * 200 ms above that, and 400 ms above one million. For example, record 600000 sleeps 200 ms,
     * while record 600001 does not sleep.
     */
    void  throttle(AtomicLong recordCount) {
        if(recordCount.get() > 1000000) {
            if(recordCount.get() % 10000  == 0)  Dtils.sleepMs(400);
        } else if (recordCount.get() > 500000) {
            if(recordCount.get() % 10000  == 0)   Dtils.sleepMs(200);
        } else if (recordCount.get() % 10000 == 0)   {
            Dtils.sleepMs(100);
        }
    }

    public void close() {
        // stopRequested is set before the reader is closed, so a loop that is still running ends
        // at its next record.
        stopRequested = true;
        if(this.reader != null) {
            IOUtils.closeQuietly(this.reader);
            this.reader = null;
        }
    }

    public boolean isCloseWhenDone() {
        return closeWhenDone;
    }

    public CsvFileReader setCloseWhenDone(boolean closeWhenDone) {
        this.closeWhenDone = closeWhenDone;
        return this;
    }

    public CsvFileReader setMaxRecords(int count) {
        this.maxRecords = count;
        return this;
    }

    public static List<String> readFieldNames(String csvFile) {
        // A blank path or a missing file gives an empty list instead of an exception.
        if(Dtils.isBlank(csvFile) || !new File(csvFile).exists()) return new ArrayList<>();

        CsvFileReader reader = new CsvFileReader(new File(csvFile));
        // Only the header is needed, and the constructor has already read it, so the reader is
        // closed before any data rows are parsed. The names are still built from the fields parsed
        // earlier.
        reader.close();

        return reader.getFieldNames();
    }

    public static DataGrid readAll(File csvFile) {
        // Reads every row synchronously on the caller's thread into a grid headed by the file's
        // field names.
        CsvFileReader reader = new CsvFileReader(csvFile);
        DataGrid grid = new DataGrid(reader.getFieldNames());
        reader.processRows( row -> {
            grid.addRow(row);
            return true;
        });
        return grid;
    }

}

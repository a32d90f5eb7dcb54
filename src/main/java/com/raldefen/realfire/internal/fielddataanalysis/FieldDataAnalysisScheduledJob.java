/*
 * Eclipse background job that performs one field data analysis run. run submits one task per
 * selected object to a ParallelExecutor. Each task builds a SOQL query, pages through the records
 * and feeds every field value into the run's per-field statistics. chosenDateFields is shared
 * between buildSoql and analyzeRecord across those tasks. When all tasks finish, run sets the
 * final status, sorts fields by populated count, clears field caches, saves the run and fires a
 * final event; errors end up in the run's messages, not in the returned status.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import static com.raldefen.common.core.type.TypeUtils.compareReverse;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.toCsv;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisRun;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisStatus;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldDataAnalysisScheduledJob extends Job {
    private static final Logger log = LoggerFactory.getLogger(FieldDataAnalysisScheduledJob.class);
    private FieldDataAnalysisRun analysisRun;
    private FieldDataAnalysisJob job;
    private SalesforceConnection connection;
    /**
     * For each object: whether createddate and lastmodifieddate were among the selected fields.
     * buildSoql writes the entry before analyzeQuery reads it in the same task; the concurrent map
     * is needed because tasks for different objects run in parallel.
     */
    private final Map<String, boolean[]> chosenDateFields = new ConcurrentHashMap<>();
    
    public FieldDataAnalysisScheduledJob(SalesforceConnection conn, FieldDataAnalysisJob job, FieldDataAnalysisRun analysisRun) {
        super("Field Data Analysis - " + job.getName());
        this.connection = conn;
        this.job = job;
        this.analysisRun = analysisRun;
    }
    
    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        analysisRun.setStartedAt(ZonedDateTime.now());
        
        try {
            // Pool size is the smaller of the object count and the thread setting; for example, 3
            // objects with 5 threads gives 3 workers.
            ParallelExecutor executor = new ParallelExecutor("Field Data Analysis", Math.min(job.getSobjects().size(), job.getThreads()));
            analysisRun.setStatus(FieldDataAnalysisStatus.analyzing);
            
            for (String sobjectName : job.getSobjects()) {
                executor.submit(() -> {
                    try {
                        analyzeSobject(sobjectName, monitor);
                    } catch (Exception ex) {
                        analysisRun.addMessage("Exception while analyzing Sobject [" + sobjectName + "] " + ex.getMessage());
                    }
                });
            }
            
            // Blocks until every submitted task has finished, so the status below reflects all
            // objects.
            executor.await();
            if (isNotBlank(analysisRun.getMessages()))
                analysisRun.setStatus(FieldDataAnalysisStatus.completed_with_errors);
            else 
                analysisRun.setStatus(FieldDataAnalysisStatus.completed);
            
        } catch (Exception ex) {
            log.error("Exception while analyzing the fields", ex);
            // Failures outside the per-object tasks replace any collected messages with this one
            // and mark the run as error.
            analysisRun.setMessages(ex.getMessage());
            analysisRun.setStatus(FieldDataAnalysisStatus.error);
        }
        
        if (analysisRun.getFields() != null) {
            // Most populated fields come first.
            analysisRun.getFields().sort((f1, f2) -> compareReverse(f1.getPopulatedCount(), f2.getPopulatedCount()));
        }
        
        for (FieldDataAnalysisField field : analysisRun.getFields()) {
            field.clearCache();
        }
        
        analysisRun.setCompletedAt(ZonedDateTime.now());
        // Saving and the final event happen whether the run completed, failed or was cancelled.
        FieldDataAnalysisService.INSTANCE.saveRun(connection, job, analysisRun);
        EventService.instance.fire(EventType.FieldAnalysisRun_UpdatedFinal, analysisRun);
        
        // Always OK; the outcome lives in the run's status and messages.
        return Status.OK_STATUS;
    }

    private void analyzeSobject(String sobjectName, IProgressMonitor monitor) {
        SobjectDetails sobjectDetails = connection.getObjectDetailsNoCache(sobjectName, true);
        String soql = buildSoql(sobjectDetails);
        analyzeQuery(sobjectDetails, soql, monitor);
    }

    /**
     * With no fields chosen, takes every non-system field that is not an address, base64 or long
     * text field; otherwise keeps only the chosen fields this object has. Then it adds
     * RecordType.Name, createddate and lastmodifieddate where valid. Example: Name and
     * RecordTypeId on an object with record types give Name, RecordTypeId, RecordType.Name,
     * createddate and lastmodifieddate.
     */
    private String buildSoql(SobjectDetails sobjectDetails) {
        List<String> fields = job.getFields();
        if (fields.isEmpty()) {
            // Skip system fields and address, base64 and long text fields
            fields = sobjectDetails.getFields().stream()
                    .filter(f -> !f.isSystemField() && !(f.isTypeAddress() || f.isTypeBase64() || f.isTypeLongText()))
                    .map(f -> f.getName()).collect(Collectors.toList());
        } else {
            // The job's field list is the union across all objects, so names that this object
            // lacks are removed.
            fields = fields.stream().filter(f -> sobjectDetails.getField(f) != null).collect(Collectors.toList());
        }
        
        // Matched ignoring case, as are the two date checks below.
        boolean hasRecordTypeId = fields.stream().filter(f -> f.toLowerCase().equals("recordtypeid")).findFirst().isPresent();
        
        if (hasRecordTypeId) {
            if (sobjectDetails.isValidField("RecordType"))
              fields.add("RecordType.Name");
        }
        
        boolean hasCreatedDate = fields.stream().filter(f -> f.toLowerCase().equals("createddate")).findFirst().isPresent();
        if (!hasCreatedDate && sobjectDetails.isValidField("createddate"))
            fields.add("createddate");
        
        boolean hasLastModifiedDate = fields.stream().filter(f -> f.toLowerCase().equals("lastmodifieddate")).findFirst().isPresent();
        if (!hasLastModifiedDate && sobjectDetails.isValidField("lastmodifieddate"))
            fields.add("lastmodifieddate");
        // The flags record what was selected before the date fields were added, so analyzeRecord
        // can skip the added ones.
        chosenDateFields.put(sobjectDetails.getName(), new boolean[] { hasCreatedDate, hasLastModifiedDate });
        
        String soql = "select " + toCsv(fields) + " from " + sobjectDetails.getName();
        // The suffix is appended verbatim after the from clause, for example "where Industry =
        // 'Energy' limit 100".
        if (isNotBlank(job.getSoqlSuffix())) {
            soql = soql + " " + job.getSoqlSuffix();
        }
        
        return soql;
    }
    
    private void analyzeQuery(SobjectDetails sobjectDetails, String soql, IProgressMonitor monitor) {
        // Cancellation is checked before the query, before each record and between batches, so a
        // cancelled run stops mid-batch.
        if (analysisRun.isCancelled())
            return;
        SoqlQueryState queryState = connection.querySoqlState(new SoqlQueryState(connection, soql), monitor);
        while (true) {
            for (SfdcRecord record : queryState.getRecords()) {
                if (analysisRun.isCancelled()) {
                    return;
                }
                // The lowercase lookups in analyzeRecord rely on this map from newMapIgnoreCase.
                Map<String, Object> values = newMapIgnoreCase();
                for (String name : record.getValues().keySet()) {
                    values.put(name, record.getFieldValue(name).getValue());
                }
                
                analyzeRecord(sobjectDetails, values);
                analysisRun.incrementRecordsAnalyzed();
            }
            
            // Progress event fired once per batch, not per record.
            EventService.instance.fire(EventType.FieldAnalysisRun_Updated, analysisRun);
            
            if (queryState.isDone())
                break;
            
            if (analysisRun.isCancelled())
                return;
            
            // Processed records are emptied before fetchNextBatch, which is passed
            // Integer.MAX_VALUE as its limit argument.
            queryState.getRecords().clear();
            queryState = connection.fetchNextBatch(queryState, Integer.MAX_VALUE, monitor);
        }
    }
    
    private void analyzeRecord(SobjectDetails sobjectDetails, Map<String, Object> values) {
        // Both dates are read from every record and passed to each field's analysis, even when
        // those date fields are themselves skipped.
        ZonedDateTime createdDate = TypeUtils.toDateTime(values.get("createddate"));
        ZonedDateTime lastModifiedDate = TypeUtils.toDateTime(values.get("lastmodifieddate"));
        boolean[] chosenDates = chosenDateFields.get(sobjectDetails.getName());
        boolean hasCreatedDate = chosenDates[0];
        boolean hasLastModifiedDate = chosenDates[1];
        
        for (String key : values.keySet()) {
            // Date fields added only for the analysis are not analyzed themselves
            if (!hasCreatedDate && key.equalsIgnoreCase("createddate"))
                continue;
            if (!hasLastModifiedDate && key.equalsIgnoreCase("lastmodifieddate"))
                continue;
            // Keys with no matching field on the object are skipped.
            if (sobjectDetails.getField(key) == null)
                continue;
            
            // Statistics are kept per object and field on the run. Each analyze call also gets the
            // whole record map and the deep text analysis flag.
            analysisRun.getStats(sobjectDetails, sobjectDetails.getField(key)).analyze(sobjectDetails,
                    sobjectDetails.getField(key), createdDate, lastModifiedDate, values, values.get(key), job.isDeepAnalyzeTextFields());
        }
    }
}

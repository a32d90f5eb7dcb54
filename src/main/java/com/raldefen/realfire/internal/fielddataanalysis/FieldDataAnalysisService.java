/*
 * Stores field data analysis jobs and runs as JSON files under a per-connection workspace
 * directory. Jobs are cached in memory per connection config id after the first getJobs call.
 * addJob and deleteJobs change that cached list and then rewrite each job's file. Runs are not
 * cached: they are listed and parsed from disk on every getRuns call. createRun saves an empty run
 * and hands it to a scheduled background job.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisContent;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisRun;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FieldDataAnalysisService {

    public static final FieldDataAnalysisService INSTANCE = new FieldDataAnalysisService();

    private WorkspaceManager workspace = WorkspaceManager.instance;
    /**
     * Keyed by connection config id. The lists are returned directly to callers, so changes made
     * through addJob are visible to anyone holding the list.
     */
    private Map<String, List<FieldDataAnalysisJob>> jobsCache = new HashMap<>();

    /**
     * Looks first on the connection, then in the content file, and falls back to a new instance;
     * the result is put back on the connection. Profiles are re-sorted on every call.
     */
    public FieldDataAnalysisContent getContent(SalesforceConnection connection, String contentId) {
        FieldDataAnalysisContent content = connection.getFieldDataAnalysis(contentId);

        if (content == null) {
            content = Dtils.firstNotNull(workspace.readJsonOrNew(getContentFile(connection, contentId), FieldDataAnalysisContent.class),
                new FieldDataAnalysisContent());

            connection.putFieldDataAnalysis(contentId, content);
        }

        prepareContent(connection, content);

        sortProfiles(content);

        return content;
    }

    private void prepareContent(SalesforceConnection connection, FieldDataAnalysisContent content) {
    }

    private String getItemDir(SalesforceConnection connection, String profileId) {
        return workspace.getFieldDataAnalysisDir(connection) + "/" + profileId;
    }

    /**
     * The item directory is named after the id, and the file inside it is the id plus ".json",
     * i.e. <analysis dir>/<id>/<id>.json.
     */
    private String getContentFile(SalesforceConnection connection, String profileId) {
        return getItemDir(connection, profileId) + "/" + profileId + ".json";
    }

    /**
     * Runs are stored as <runId>.json inside their job's directory, so deleting that directory
     * also removes all of the job's runs.
     */
    private String getRunFile(SalesforceConnection connection, String jobId, String runId) {
        return getItemDir(connection, jobId) + "/" + runId + ".json";
    }

    /**
     * Sorts by name, ignoring case.
     */
    private void sortProfiles(FieldDataAnalysisContent model) {
        Comparator<FieldDataAnalysisJob> comparator = (m1, m2) -> Dtils.compareStringsIgnoreCase(m1.getName(), m2.getName());

        model.getProfiles().sort(comparator);
    }

    private void saveJobs(SalesforceConnection connection, List<FieldDataAnalysisJob> jobs) {
        for (FieldDataAnalysisJob job : jobs) {
            workspace.writeJson(getContentFile(connection, job.getId()), job);
        }
    }

    public void saveRun(SalesforceConnection connection, FieldDataAnalysisJob job, FieldDataAnalysisRun run) {
        workspace.writeJson(getRunFile(connection, job.getId(), run.getId()), run);
    }

    /**
     * The run file is written before the job is scheduled, so the new run is already on disk when
     * the panel reloads runs.
     */
    public FieldDataAnalysisRun createRun(SalesforceConnection connection, FieldDataAnalysisJob job) {
        FieldDataAnalysisRun run = new FieldDataAnalysisRun();
        run.setJobId(job.getId());

        saveRun(connection, job, run);

        UiUtils.scheduleJob(new FieldDataAnalysisScheduledJob(connection, job, run));

        return run;
    }

    /**
     * Lists .json files in the analysis directory whose names start with the job prefix. A file
     * whose read gives nothing becomes null and is dropped. The rest are sorted by name and cached
     * until deleteJobs replaces the list.
     */
    public List<FieldDataAnalysisJob> getJobs(SalesforceConnection connection) {
        List<FieldDataAnalysisJob> jobs = jobsCache.get(connection.getConfigId());

        if(jobs == null) {
            jobs = Dtils.listFiles(new File(workspace.getFieldDataAnalysisDir(connection)), ".json").stream()
                    .filter(file -> file.getName().startsWith("field-data-analysis-job"))
                    .map(file -> Dtils.tryOf(() -> JsonMapper.INSTANCE.readFile(file, FieldDataAnalysisJob.class).orElse(null)).orElse(null))
                    .filter(j -> Objects.nonNull(j))
                    .sorted(TypeUtils.compare(job -> job.getName()))
                    .collect(Collectors.toList());

            jobsCache.put(connection.getConfigId(), jobs);
        }

        return jobs;
    }

    /**
     * The job goes to index 0 of the cached list, not into name order. Every cached job is then
     * written.
     */
    public void addJob(SalesforceConnection connection, FieldDataAnalysisJob job) {
        getJobs(connection).add(0, job);

        persistJobs(connection);
    }

    public void persistJobs(SalesforceConnection connection) {
        saveJobs(connection, getJobs(connection));
    }

    /**
     * Each job's directory is deleted, runs included. The cache is then replaced with a new list
     * that drops jobs equal to the deleted ones, and the remaining jobs are rewritten.
     */
    public void deleteJobs(SalesforceConnection connection, List<FieldDataAnalysisJob> jobs) {
        for(FieldDataAnalysisJob job : jobs) {
            Dtils.deleteDir(getItemDir(connection, job.getId()));
        }

        List<FieldDataAnalysisJob> finalJobs = getJobs(connection).stream().filter(job -> ! jobs.contains(job)).collect(Collectors.toList());

        jobsCache.put(connection.getConfigId(), finalJobs);

        persistJobs(connection);
    }

    public void deleteRuns(SalesforceConnection connection, List<FieldDataAnalysisRun> runs) {
        for(FieldDataAnalysisRun run : runs) {
            workspace.deleteFile(getRunFile(connection, run.getJobId(), run.getId()));
        }
    }

    /**
     * Only files starting with the run prefix are parsed, and unreadable ones are dropped. The
     * order is reversed by startedAt, so the panel's first, auto-selected run is the one at the
     * head of that order.
     */
    public List<FieldDataAnalysisRun> getRuns(SalesforceConnection connection, String jobId) {
        return Dtils.listFiles(new File(getItemDir(connection, jobId)), ".json").stream()
                .filter(file -> file.getName().startsWith("field-data-analysis-run"))
                .map(file -> Dtils.tryOf(() -> JsonMapper.INSTANCE.readFile(file, FieldDataAnalysisRun.class).orElse(null)).orElse(null))
                .filter(r -> Objects.nonNull(r))
                .sorted(TypeUtils.compareReverse(run -> run.getStartedAt()))
                .collect(Collectors.toList());
    }
}

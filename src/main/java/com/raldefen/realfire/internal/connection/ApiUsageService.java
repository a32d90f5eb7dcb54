/*
 * Keeps API usage statistics for each connection, loaded lazily from a workspace JSON file into an
 * in-memory cache and written back after every change. Callers of logApiUsage do not wait: the
 * count is handed to one daemon worker thread, which updates the cached stats under the instance
 * lock, saves them and fires events. The read methods and deleteUsage work on the same cached
 * object under the same lock, so they always see the worker's latest counts. Connection events are
 * limited to about one per second, while every save fires a general stats event.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.ApiUsageEntry;
import com.raldefen.realfire.internal.connection.model.ConnectionStats;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiUsageService {

    private static final Logger LOG = LoggerFactory.getLogger(ApiUsageService.class);
    /**
     * Single shared instance; the constructor is private, so this is the only way to reach the
     * service.
     */
    public static ApiUsageService INSTANCE = new ApiUsageService();

    private WorkspaceManager store = WorkspaceManager.instance;
    /**
     * Names of connections whose old stats have already been cleaned up since this service was
     * created; only the keys are used.
     */
    private Map<String, String> seenConnections = new HashMap<>();

    /**
     * Time of the last Connection_StatsUpdated event; 0 makes the first logged call always fire
     * it.
     */
    private long lastNotifyTime = 0;
    private long notifyIntervalMillis = 1000;

    /**
     * Cache filled by getStats; nothing here removes entries, so a connection's stats stay loaded
     * after their first use.
     */
    private Map<SalesforceConnection, ConnectionStats> statsByConnection = new HashMap<>();

    /**
     * One thread runs the submitted updates one at a time, in the order they were submitted; being
     * a daemon thread, it does not keep the JVM alive.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1,
            new ThreadFactoryBuilder().setDaemon(true).build());

    private ApiUsageService() {
    }

    /**
     * Reads the stats file only on the first request for a connection, or builds empty stats if
     * the read gives null. Later calls return that same object, so changes made through it are the
     * ones saveStats writes.
     */
    private synchronized ConnectionStats getStats(SalesforceConnection conn) {
        if (!statsByConnection.containsKey(conn)) {
            ConnectionStats stats = store.readJsonOrNew(store.getConnectionStatsFile(conn), ConnectionStats.class);
            if (stats == null) {
                stats = new ConnectionStats();
            }

            statsByConnection.put(conn, stats);
        }
        return statsByConnection.get(conn);
    }

    public synchronized List<ApiUsageEntry> getApiUsage2(SalesforceConnection conn) {
        // Returns a new list, so callers can iterate it while the worker keeps changing the stored
        // list; the entries themselves are shared.
        return new ArrayList<>(getStats(conn).getApiUsage());
    }

    public synchronized int getApiUsageToday2(SalesforceConnection conn) {
        return getStats(conn).getApiUsageToday();
    }

    public void deleteUsage(SalesforceConnection conn, List<ApiUsageEntry> entries) {
        // Asked before taking the lock, so queued usage updates are not blocked while the dialog
        // waits for the user.
        boolean clear = UiUtils.askQuestion("Deleted entries", "Are you sure you want to deleted selected [" + entries.size() + "] usage entries?");
        if (!clear) {
            return;
        }

        // Entries are matched by date and type, not identity, so any stored entry with the same
        // date and type as a selected one is removed too.
        Map<String, String> selectedIds = new HashMap<String, String>();
        for (ApiUsageEntry entry : entries) {
            selectedIds.put(usageKey(entry), "");
        }

        synchronized (this) {
            ConnectionStats stats = getStats(conn);
            stats.setApiUsage(stats.getApiUsage().stream()
                    .filter(e -> !selectedIds.containsKey(usageKey(e)))
                    .collect(Collectors.toList()));
            saveStats(conn, stats);
        }
    }

    private String usageKey(ApiUsageEntry entry) {
        return entry.getDate() + "-" + entry.getType();
    }


    public void logApiUsage(SalesforceConnection conn, String desc) {
        logApiUsage(conn, desc, 1);
    }

    /**
     * A null connection is ignored and nothing is counted; count is added as a whole through
     * incrementApi.
     */
    public void logApiUsage(SalesforceConnection conn, String desc, int count) {
        if (conn == null) {
            return;
        }
        executor.submit(() -> {
            try {
                ConnectionStats stats;
                synchronized (ApiUsageService.this) {
                    stats = getStats(conn);
                    stats.incrementApi(desc, count);

                    // Old stats are cleaned up once per connection
                    if (!seenConnections.containsKey(conn.getName())) {
                        seenConnections.put(conn.getName(), "");

                        stats.cleanupOldStats();
                    }
                }
                // The save runs after the lock is released; saveStats takes the lock again just
                // for the file write, and its event is fired outside the lock.
                saveStats(conn, stats);
                // With the 1000 ms interval, a call 400 ms after the last notification skips the
                // event, and one 1200 ms after fires it and resets the timer.
                if (System.currentTimeMillis() - lastNotifyTime > notifyIntervalMillis) {
                    EventService.instance.fire(EventType.Connection_StatsUpdated, conn);
                    lastNotifyTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                // Without this catch, an exception would only be held in the Future that submit
                // returns, which is discarded here, so it would never be reported.
                LOG.error("Exception while logging the api usage", e);
            }
        });
    }

    private void saveStats(SalesforceConnection conn, ConnectionStats stats) {
        synchronized (this) {
            store.writeJson(store.getConnectionStatsFile(conn), stats);
        }
        Dtils.runQuietly(() -> {
            EventService.instance.fire(EventType.Stats_Updated);
        });
    }

    /**
     * Example: counts 2, 5 and 3 give "Count: 3, Min: 2, Max: 5, Sum: 10". An empty list gives
     * Integer.MAX_VALUE as Min and Integer.MIN_VALUE as Max, as IntSummaryStatistics reports.
     */
    public String describeUsage(List<ApiUsageEntry> entries) {
        IntSummaryStatistics stats = entries.stream().collect(Collectors.summarizingInt(e -> e.getCount().intValue()));
        return "Count: " + entries.size() + ", Min: " + stats.getMin() + ", Max: " + stats.getMax() + ", Sum: " + (int) stats.getSum();
    }
}

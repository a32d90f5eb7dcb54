/*
 * Counts API calls per type per calendar day in a synchronized list of ApiUsageEntry. incrementApi
 * finds or creates today's entry for a type, cleanupOldStats drops entries older than thirty days,
 * and getApiUsageToday sums today's counts across all types.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class ConnectionStats implements JsonSerializable
{
    private List<ApiUsageEntry> apiUsage = Collections.synchronizedList(new ArrayList<>());

    /**
     * Type matching ignores case. Example: incrementApi("REST", 2) then incrementApi("rest", 3) on
     * the same day leave a single entry with count 5.
     */
    public void incrementApi(String type, int by)
    {
        ApiUsageEntry apiUsageEntryForToday = getApiUsageEntryForToday(type);
        
        if (apiUsageEntryForToday == null)
        {
            apiUsageEntryForToday = new ApiUsageEntry(LocalDate.now(), type, 0L);
            apiUsage.add(apiUsageEntryForToday);
        }
        
        apiUsageEntryForToday.setCount(apiUsageEntryForToday.getCount() + by);;
    }
    
    private ApiUsageEntry getApiUsageEntryForToday(String type)
    {
        return apiUsage.stream().filter(item -> item.getDate().equals(LocalDate.now()) && type.equalsIgnoreCase(item.getType())).findFirst().orElseGet( () -> null);
    }

    public List<ApiUsageEntry> getApiUsage()
    {
        return apiUsage;
    }

    /**
     * The wrapper is backed by the given list, so changes to either one show in the other.
     */
    public ConnectionStats setApiUsage(List<ApiUsageEntry> apiUsage)
    {
        this.apiUsage = Collections.synchronizedList(apiUsage);
        return this;
    }

    /**
     * Keeps only entries dated after today minus 30 days. On day D, an entry from D-30 is dropped
     * and one from D-29 is kept. The field is replaced by a new list, so a list obtained earlier
     * from getApiUsage no longer changes.
     */
    public void cleanupOldStats()
    {
        this.apiUsage = Collections.synchronizedList(apiUsage.stream().filter(item -> item.getDate().isAfter(LocalDate.now().minusDays(30))).collect(Collectors.toList()));
    }
    
    
    public int getApiUsageToday()
    {
       AtomicLong al = new AtomicLong();
       // The local reference makes the lock and the stream use the same list, even if
       // cleanupOldStats swaps the field meanwhile.
       List<ApiUsageEntry> usage = apiUsage;
       // The Explorer's label reads while the usage job adds, so the stream runs under the list's own lock.
       synchronized (usage)
       {
           usage.stream().filter(api -> api.getDate().isEqual(LocalDate.now())).forEach(api -> al.addAndGet(api.getCount()));
       }
       // The long total is narrowed with intValue, so a sum above Integer.MAX_VALUE wraps.
       return al.intValue();
    }
}

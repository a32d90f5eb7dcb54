/*
 * Look-back windows of whole months. cutoffTime is now minus that many months, so all yields now
 * itself, and callers have to handle all separately.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

import java.time.ZonedDateTime;

public enum HistoryRange {

    all(0), month1(1), month2(2), month3(3), month4(4), month5(5), month6(6);

    private int months;

    private HistoryRange(int months) {
        this.months = months;
    }

    public ZonedDateTime cutoffTime() {
        return ZonedDateTime.now().minusMonths(months);
    }
    
}

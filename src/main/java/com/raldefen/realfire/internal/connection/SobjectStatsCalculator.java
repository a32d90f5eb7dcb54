/*
 * Counts an object's fields, its parent relationships, its child relationships and its record
 * types into a new SobjectStats. A relationship counts as custom when its relationship name ends
 * in "__r"; a null name counts as standard.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.model.SobjectStats;

public class SobjectStatsCalculator {

    public SobjectStats calculate(SobjectDetails sobjectDetails) {
        SobjectStats stats = new SobjectStats();

        fillStats(sobjectDetails, stats);
        return stats;
    }


    private void fillStats(SobjectDetails sobjectDetails, SobjectStats stats) {
        // For every reference field, exactly one of the custom or standard counters goes up, so
        // parentRels always equals parentRelsCustom plus parentRelsStandard; the child counters
        // follow the same rule.
        int totalFields = 0, customFields = 0, parentRels = 0, parentRelsCustom = 0, parentRelsStandard = 0, childRels = 0, childRelsStandard = 0, childRelsCustom = 0;
        totalFields = sobjectDetails.getFields().size();
        for (SobjectField field : sobjectDetails.getFields()) {
            // The custom field count follows field.isCustom(), separately from the "__r" test used
            // for relationships.
            if (field.isCustom()) customFields++;
            if (field.isReference()) {
                parentRels++;
                if (field.getRelationshipName() != null && field.getRelationshipName().endsWith("__r")) {
                    parentRelsCustom++;
                } else {
                    parentRelsStandard++;
                }
            }
        }
        for (ChildField field : sobjectDetails.getChildRelationships()) {
            childRels++;
            if (field.getRelationshipName() != null && field.getRelationshipName().endsWith("__r")) {
                childRelsCustom++;
            } else {
                childRelsStandard++;
            }

        }
        stats.setTotalFields(totalFields);
        // Standard fields are the rest: 10 fields with 3 custom gives 7 standard.
        stats.setStandardFields(totalFields - customFields);
        stats.setCustomFields(customFields);

        stats.setParentRels(parentRels);
        stats.setParentRelsCustom(parentRelsCustom);
        stats.setParentRelsStandard(parentRelsStandard);

        stats.setChildRels(childRels);
        stats.setChildRelsCustom(childRelsCustom);
        stats.setChildRelsStandard(childRelsStandard);

        // The number of record types is simply the size of the record type info list.
        stats.setRecordTypes(sobjectDetails.getRecordTypeInfos().size());
    }

}

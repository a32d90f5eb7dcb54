/*
 * Renders each object in the picker's combo as its label followed by its name in parentheses.
 */
package com.raldefen.realfire.internal.connection.search;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import org.eclipse.jface.viewers.LabelProvider;

class SobjectLabelProvider extends LabelProvider
{
    final SobjectPicker picker;

    SobjectLabelProvider(SobjectPicker picker)
    {
        this.picker = picker;
    }

    @Override
    public String getText(Object element)
    {
        if (element == null) return "";
        // For example, label Invoice and name Invoice__c give "Invoice (Invoice__c)";
        // String.valueOf turns a null label into the text null.
        return new StringBuilder(String.valueOf(((SobjectSummary) element).getLabel())).append(" (").append(((SobjectSummary) element).getName()).append(")").toString();
    }
}

/*
 * Bundles permission-set assignments with the Proset entries they refer to. Both lists start
 * empty, and each setter replaces its list outright, returning this for chaining.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.massassigner.permsets.model.PermAssignment;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

public class PermAssignmentInfo
{
    private List<PermAssignment> assignments = new ArrayList<>();
    private List<Proset> permSets = new ArrayList<>();
    
    public List<Proset> getPermSets()
    {
        return permSets;
    }
    public PermAssignmentInfo setPermSets(List<Proset> permSets)
    {
        this.permSets = permSets;
        return this;
    }
    
    public List<PermAssignment> getAssignments()
    {
        return assignments;
    }
    public PermAssignmentInfo setAssignments(List<PermAssignment> assigns)
    {
        this.assignments = assigns;
        return this;
    }
    
    
}

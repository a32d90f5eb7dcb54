/*
 * Abstract base for one user's access entry in a user comparison. It holds the connection, the
 * user id, the profiles and permission sets involved, and a lazily built, cached text that lists
 * them. Subclasses supply the access code and the datagrid labels. They may change the visible or
 * hidden wording through the protected hooks, or override the text builder entirely.
 */
package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class CompareUsersBaseAccess {

    private SalesforceConnection conn;
    private String               userId;

    private List<Proset> prosets       = new ArrayList<>();
    /**
     * Null means the text is not built yet; it is protected so subclasses cache into the same
     * field. Setting it to null through setProsetsString makes the next call rebuild it.
     */
    protected String     prosetsString = null;

    public CompareUsersBaseAccess(SalesforceConnection conn, String userId) {
        this.conn = conn;
        this.userId = userId;
    }

    public SalesforceConnection getConn() {
        return conn;
    }

    public List<Proset> getProsets() {
        return prosets;
    }

    public CompareUsersBaseAccess setProsets(List<Proset> prosets) {
        this.prosets = prosets;

        return this;
    }

    public String getProsetsString() {
        return prosetsString;
    }

    public CompareUsersBaseAccess setProsetsString(String prosetsString) {
        this.prosetsString = prosetsString;
        return this;
    }

    /**
     * Built once and then cached, so later changes to the prosets are not reflected. The first
     * profile in the list is used. When there is none, the passed user profile is shown with the
     * not-found wording. Permission set lines are sorted case-insensitively. For example, no
     * profile, user profile "Std" and permission sets "b" and "A" give "Profile: Std (hidden)",
     * "PermSet: A (visible)" and "PermSet: b (visible)" on separate lines.
     */
    public String getProsetsString(Proset userProfile) {
        if (prosetsString == null) {
            Proset profile = getProsets().stream().filter(s -> s.isProfile()).findFirst().orElse(null);
            List<Proset> permsets = getProsets().stream().filter(s -> s.isPermset()).collect(Collectors.toList());

            prosetsString = "";

            if (profile != null) {
                prosetsString += "Profile: " + profile.getLabel() + " (" + getProfileFoundString(profile) + ")";
            } else {
                prosetsString += "Profile: " + userProfile.getLabel() + " (" + getProfileNotFoundString(userProfile) + ")";
            }

            // With no permission sets, the joined part is empty and the text ends in a bare
            // newline.
            prosetsString += "\n" + permsets.stream().map(s -> "PermSet: " + s.getLabel() + " (" + getPermSetFoundString(s) + ")").sorted(Dtils::compareStringsIgnoreCase)
                                            .collect(Collectors.joining("\n"));
        }

        return prosetsString;
    }

    /**
     * The hooks below give the default wording: profiles and permission sets found in the list
     * read "visible", and the fallback profile reads "hidden".
     */
    protected String getProfileFoundString(Proset profile) {
        return getTrueString();
    }

    protected String getProfileNotFoundString(Proset profile) {
        return getFalseString();
    }

    protected String getPermSetFoundString(Proset profile) {
        return getTrueString();
    }

    protected String getTrueString() {
        return "visible";
    }

    protected String getFalseString() {
        return "hidden";
    }

    public String getUserId() {
        return userId;
    }

    public CompareUsersBaseAccess setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    abstract public String getAccessCode();

    abstract public List<String> getDatagridLabels();

}

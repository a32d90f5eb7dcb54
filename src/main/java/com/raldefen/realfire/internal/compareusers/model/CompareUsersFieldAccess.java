/*
 * Describes one user's access to a single field, holding read and edit grants per profile or
 * permission set. Those grants collapse into one effective access that drives the access code and
 * the datagrid label. The proset text lists each grant's read and edit flags. Both the effective
 * access and the text are computed once and cached, so the access list must be set before either
 * is requested.
 */
package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersFieldAccess extends CompareUsersBaseAccess {

    private String                               sobjFieldName;
    private String                               sobjectLabel;
    /**
     * Stays null until setAccess; getProsetsString and getEffectiveAccess both stream over it.
     */
    private List<CompareUsersFieldAccessItem>   access = null;

    /**
     * Computed on first use by getEffectiveAccess and never reset, even if setAccess is called
     * again.
     */
    private CompareUsersFieldAccessItem effectiveAccess;

    public CompareUsersFieldAccess(SalesforceConnection conn, String userId) {
        super(conn, userId);
    }

    public String getSobjFieldName() {
        return sobjFieldName;
    }

    public CompareUsersFieldAccess setSobjFieldName(String sobject) {
        this.sobjFieldName = sobject;

        return this;
    }

    public List<CompareUsersFieldAccessItem> getAccess() {
        return access;
    }

    public CompareUsersFieldAccess setAccess(List<CompareUsersFieldAccessItem> access) {
        this.access = access;

        return this;
    }

    @Override
    public String getProsetsString(Proset userProfile) {
        if (prosetsString == null) {

            CompareUsersFieldAccessItem profile = (getAccess()).stream().filter(s -> (s.getProset()).isProfile()).findFirst().orElse(null);
            List<CompareUsersFieldAccessItem> permsets =
                getAccess().stream().filter(s -> (s.getProset()).isPermset()).collect(Collectors.toList());

            prosetsString = "";

            if (profile != null) {
                prosetsString +=
                    "Profile: " + profile.getProset().getLabel() + " (" + getAccessString(profile) + ")";
            } else {
                prosetsString += "Profile: " + userProfile.getLabel() + " (" +
                    getAccessString(new CompareUsersFieldAccessItem()) + ")";
            }

            prosetsString += "\n" +
                permsets.stream().map(s -> "PermSet: " + s.getProset().getLabel() + " (" + getAccessString(s) +
                    ")").sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
            // Removes any literal "()" left where an access string came out empty, then trims the
            // whole text, including a trailing newline when there are no permission sets.
            prosetsString = StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
        }

        return prosetsString;
    }

    /**
     * Lists read before edit, so an item with both gives "read" and "edit" in that order before
     * they are joined.
     */
    private String getAccessString(CompareUsersFieldAccessItem entry) {
        List<String> accessStrings = new ArrayList<>();
        if (entry.isRead()) accessStrings.add("read");
        if (entry.isEdit()) accessStrings.add("edit");

        return Dtils.toSpacedCsv(accessStrings);
    }

    /**
     * String concatenation turns a null label or field name into the text "null" in the key.
     */
    public String getSearchKey(Proset userProfile) {
        String key =
            "" + sobjectLabel + sobjFieldName + getProsetsString(userProfile);

        return key;
    }

    public String getSobjectLabel() {
        return sobjectLabel;
    }

    public CompareUsersFieldAccess setSobjectLabel(String sobjectLabel) {
        this.sobjectLabel = sobjectLabel;
        return this;
    }

    /**
     * Edit in any proset implies read and edit. Read alone in any proset gives read only. With
     * neither, nothing is set on the new item. For example, a profile with read and a permission
     * set with edit give read and edit.
     */
    public CompareUsersFieldAccessItem getEffectiveAccess() {
        if (effectiveAccess == null) {
            effectiveAccess = new CompareUsersFieldAccessItem();

            boolean isEditEnabled = access.stream().filter(a -> a.isEdit()).findAny().isPresent();
            boolean isReadEnabled = access.stream().filter(a -> a.isRead()).findAny().isPresent();

            if (isEditEnabled) {
                effectiveAccess.setEdit(true);
                effectiveAccess.setRead(true);
            } else if (isReadEnabled) {
                effectiveAccess.setRead(true);
            }
        }

        return effectiveAccess;
    }

    @Override
    public String getAccessCode() {
        return getEffectiveAccess().getAccessCode();
    }

    @Override
    public List<String> getDatagridLabels() {
        List<String> labels = new ArrayList<>();
        CompareUsersFieldAccessItem effectiveAccess = getEffectiveAccess();

        if (effectiveAccess.isEdit()) {
            labels.add("ACCESS_WRITE");
        } else if (effectiveAccess.isRead()) {
            labels.add("ACCESS_READ");
        }

        return labels;
    }


}

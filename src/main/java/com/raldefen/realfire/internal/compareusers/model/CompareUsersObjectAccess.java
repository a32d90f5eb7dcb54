/*
 * Describes one user's access to a single object, holding create, read, update, delete, view-all
 * and modify-all grants per profile or permission set. Those grants merge into one effective
 * access that feeds the access code and the seven datagrid labels. The proset text shows each
 * grant's enabled types. The effective access and the text are computed once and cached, so the
 * access list must be set first.
 */
package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersObjectAccess extends CompareUsersBaseAccess {

    private String                               sobjectName;
    private String                               sobjectLabel;
    /**
     * Stays null until setAccess; the text builder and getEffectiveAccess both stream over it.
     */
    private List<CompareUsersObjectAccessItem>   access = null;

    /**
     * Computed on first use and kept; a later setAccess does not reset it.
     */
    private CompareUsersObjectAccessItem effectiveAccess;

    public CompareUsersObjectAccess(SalesforceConnection conn, String userId) {
        super(conn, userId);
    }

    public String getSobjectName() {
        return sobjectName;
    }

    public CompareUsersObjectAccess setSobjectName(String sobject) {
        this.sobjectName = sobject;

        return this;
    }

    public List<CompareUsersObjectAccessItem> getAccess() {
        return access;
    }

    public CompareUsersObjectAccess setAccess(List<CompareUsersObjectAccessItem> access) {
        this.access = access;

        return this;
    }

    @Override
    public String getProsetsString(Proset userProfile) {
        if (prosetsString == null) {

            CompareUsersObjectAccessItem profile = (getAccess()).stream().filter(s -> (s.getProset()).isProfile()).findFirst().orElse(null);
            List<CompareUsersObjectAccessItem> permsets =
                getAccess().stream().filter(s -> (s.getProset()).isPermset()).collect(Collectors.toList());

            prosetsString = "";

            if (profile != null) {
                prosetsString +=
                    "Profile: " + profile.getProset().getLabel() + " (" + getObjectAccessString(profile) + ")";
            } else {
                prosetsString += "Profile: " + userProfile.getLabel() + " (" +
                    getObjectAccessString(new CompareUsersObjectAccessItem()) + ")";
            }

            prosetsString += "\n" +
                permsets.stream().map(s -> "PermSet: " + s.getProset().getLabel() + " (" + getObjectAccessString(s) +
                    ")").sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
            prosetsString = StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
        }

        return prosetsString;
    }

    /**
     * Uses a fixed order with the display words create, read, edit (for update), delete, view all
     * and modify all. An item with update and read yields "read" and then "edit".
     */
    private String getObjectAccessString(CompareUsersObjectAccessItem entry) {
        List<String> accessStrings = new ArrayList<>();

        if (entry.isEnabled(ObjectAccessType.create)) {
            accessStrings.add("create");
        }
        if (entry.isEnabled(ObjectAccessType.read)) {
            accessStrings.add("read");
        }

        if (entry.isEnabled(ObjectAccessType.update)) {
            accessStrings.add("edit");
        }
        if (entry.isEnabled(ObjectAccessType.delete)) {
            accessStrings.add("delete");
        }

        if (entry.isEnabled(ObjectAccessType.viewall)) {
            accessStrings.add("view all");
        }
        if (entry.isEnabled(ObjectAccessType.modifyall)) {
            accessStrings.add("modify all");
        }

        return Dtils.toSpacedCsv(accessStrings);
    }

    public String getSearchKey(Proset userProfile) {
        // Concatenation writes "null" for any unset label or name.
        String key =
            "" + sobjectLabel + sobjectName + getProsetsString(userProfile);

        return key;
    }

    public String getSobjectLabel() {
        return sobjectLabel;
    }

    public CompareUsersObjectAccess setSobjectLabel(String sobjectLabel) {
        this.sobjectLabel = sobjectLabel;
        return this;
    }

    // Effective access enables every access type that any profile/permset grants.
    public CompareUsersObjectAccessItem getEffectiveAccess() {
        // Merged only on the first call. For example, a profile with create and read and a
        // permission set with delete give create, read and delete.
        if (effectiveAccess == null) {
            effectiveAccess = new CompareUsersObjectAccessItem();

            access.forEach(a -> {
                setEffectiveAccessForType(a, ObjectAccessType.create);
                setEffectiveAccessForType(a, ObjectAccessType.read);
                setEffectiveAccessForType(a, ObjectAccessType.update);
                setEffectiveAccessForType(a, ObjectAccessType.delete);
                setEffectiveAccessForType(a, ObjectAccessType.viewall);
                setEffectiveAccessForType(a, ObjectAccessType.modifyall);
            });
        }

        return effectiveAccess;
    }

    private void setEffectiveAccessForType(CompareUsersObjectAccessItem a, ObjectAccessType accessType) {
        // Only ever sets a type to true, so a proset without a type cannot clear what another
        // proset granted.
        if (a.isEnabled(accessType)) effectiveAccess.setAccess(accessType, true);
    }


    @Override
    public String getAccessCode() {
        return getEffectiveAccess().getAccessCode();
    }

    @Override
    public List<String> getDatagridLabels() {
        List<String> labels = new ArrayList<>();
        CompareUsersObjectAccessItem effectiveAccess = getEffectiveAccess();

        labels.add("OBJECT_SECURITY_IMAGE");
        labels.add(effectiveAccess.isEnabled(ObjectAccessType.create) ? "CREATE" : "NO_CREATE");
        labels.add(effectiveAccess.isEnabled(ObjectAccessType.read) ? "READ" : "NO_READ");
        labels.add(effectiveAccess.isEnabled(ObjectAccessType.update) ? "UPDATE" : "NO_UPDATE");
        labels.add(effectiveAccess.isEnabled(ObjectAccessType.delete) ? "DELETE" : "NO_DELETE");
        labels.add(effectiveAccess.isEnabled(ObjectAccessType.viewall) ? "VIEWALL" : "NO_VIEWALL");
        labels.add(effectiveAccess.isEnabled(ObjectAccessType.modifyall) ? "MODIFYALL" : "NO_MODIFYALL");

        return labels;
    }


}

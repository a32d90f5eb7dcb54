/*
 * Lookup index built once in the constructor from prosets, user roles, existing users and the rows
 * of a DataGrid, so records can be matched by id, name, developer name, username or email without
 * scanning lists. Single-valued maps keep the last record put for a key, while the ListMultiMap
 * fields keep every record that shares an email or name. Keys of the multi-valued maps are
 * lowercased both when stored and when looked up. Nothing is added after construction.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvRow;
import com.raldefen.realfire.internal.editor.csvdialogs.DataGrid;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ListMultiMap;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;

import java.util.List;
import java.util.Map;

public class UserIndex {

    /**
     * Maps come from Dtils.newMapIgnoreCase; a later record whose key is already present replaces
     * the earlier one.
     */
    private Map<String, Proset> prosetsById = Dtils.newMapIgnoreCase();
    private Map<String, Proset> prosetsByName = Dtils.newMapIgnoreCase();
    
    private Map<String, UserRoleRecord> roleByDeveloperName = Dtils.newMapIgnoreCase();
    private Map<String, UserRoleRecord> roleByName = Dtils.newMapIgnoreCase();
    private Map<String, UserRoleRecord> roleById = Dtils.newMapIgnoreCase();
    
    private Map<String, CsvRow> contactByUsername = Dtils.newMapIgnoreCase();
    private Map<String, CsvRow> contactById = Dtils.newMapIgnoreCase();
    /**
     * Keyed by the lowercased first name, a space, and the lowercased last name.
     */
    private ListMultiMap<String, CsvRow> contactsByFullName = new ListMultiMap<>();
    private ListMultiMap<String, CsvRow> contactsByEmail = new ListMultiMap<>();
    
    private Map<String, UserRecord> userByUsername = Dtils.newMapIgnoreCase();
    private Map<String, UserRecord> userById = Dtils.newMapIgnoreCase();
    private ListMultiMap<String, UserRecord> usersByName = new ListMultiMap<>();
    private ListMultiMap<String, UserRecord> usersByEmail = new ListMultiMap<>();
    

    public UserIndex(List<Proset> prosets, List<UserRoleRecord> roles, List<UserRecord> users, DataGrid dataGrid) {
        
        for (UserRoleRecord role : roles) {
            roleByName.put(role.getName(), role);
            roleById.put(role.getId(), role);
            roleByDeveloperName.put(role.getDeveloperName(), role);
        }
        for(Proset proset: prosets) {
            prosetsById.put(proset.getId(), proset);
            prosetsByName.put(proset.getName(), proset);
        }
        for(UserRecord user: users) {
            // Email and name are lowercased here, so each user must have a non-null email and
            // name; users sharing either value are all kept.
            usersByEmail.put(user.getEmail().toLowerCase(), user);
            usersByName.put(user.getName().toLowerCase(), user);
            userByUsername.put(user.getUsername(), user);
            userById.put(user.getId(), user);
        }
        // Rows are indexed only by columns holding a non-blank value; a row without an email,
        // username or id simply stays out of those maps.
        for(CsvRow row: dataGrid.getRows()) {
            String email = dataGrid.getRowValue(row, "email");
            if(Dtils.isNotBlank(email))
                contactsByEmail.put(email.toLowerCase(), row);
            String firstname = dataGrid.getRowValue(row, "firstname");
            String lastname = dataGrid.getRowValue(row, "lastname");
            // Both names are required, e.g. "Ann" and "Lee" give the key "ann lee", while a row
            // with only a last name is not indexed by name.
            if(Dtils.isNotBlank(firstname) && Dtils.isNotBlank(lastname)) 
                contactsByFullName.put(firstname.toLowerCase()+" "+lastname.toLowerCase(), row);
            String username = dataGrid.getRowValue(row, "username");
            if(Dtils.isNotBlank(username)) 
                contactByUsername.put(username, row);
            String id = dataGrid.getRowValue(row, "id");
            if(Dtils.isNotBlank(id)) 
                contactById.put(id, row);
        }

    }
    
    
    public Proset getProsetById(String id) {
        return prosetsById.get(id);
    }
    
    public Proset getProsetByName(String name) {
        return prosetsByName.get(name);
    }
    
	public UserRoleRecord getRoleById(String id) {
		return roleById.get(id);
	}

	public UserRoleRecord getRoleByDeveloperName(String name) {
		return roleByDeveloperName.get(name);
	}

	public UserRoleRecord getRoleByName(String name) {
		
		return roleByName.get(name);
	}

	public UserRecord getUserById(String id) {
	    return userById.get(id);
	}

    public List<UserRecord> getUsersByName(String name) {
        // The name is lowercased to match the stored keys, so it must not be null; no match
        // returns null, never an empty list.
        List<UserRecord> users = usersByName.get2(name.toLowerCase());
        return users == null || users.isEmpty() ? null : users;
    }

    public List<UserRecord> getUsersByEmail(String email) {
        List<UserRecord> users = usersByEmail.get2(email.toLowerCase());
        return users == null || users.isEmpty() ? null : users;
    }

    /**
     * Direct lookup in the map from Dtils.newMapIgnoreCase, unlike the list lookups, which
     * lowercase first.
     */
    public UserRecord getUserByUsername(String username) {
        return userByUsername.get(username);
    }

    /**
     * The file row whose Id column holds the id; null when no row has it.
     */
    public CsvRow getContactById(String id) {
        return contactById.get(id);
    }

    public CsvRow getContactByUsername(String username) {
        return contactByUsername.get(username);
    }
    
    /**
     * Same contract as getUsersByName: the lookup is lowercased, and null is returned rather than
     * an empty list.
     */
    public List<CsvRow> getContactsByFullName(String name) {
        List<CsvRow> contacts = contactsByFullName.get2(name.toLowerCase());
        return contacts == null || contacts.isEmpty() ? null : contacts;
    }

    public List<CsvRow> getContactsByEmail(String email) {
        List<CsvRow> contacts = Dtils.initList(contactsByEmail.get2(email.toLowerCase()));
        return contacts == null || contacts.isEmpty() ? null : contacts;
    }

}

/*
 * Adds user accessors to SfdcRecord, most of which read one named field through the inherited
 * getString, getBoolean or getDatetime. It also holds a list of Proset entries and a tree of
 * children. getCumulativeReportees counts everyone below a user by walking that tree. The record's
 * label and its string form are both its name.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UserRecord extends SfdcRecord implements ChildrenProvider<UserRecord>, UILabelProvider {
	
	private List<Proset> prosets;
	private String reportingHierarchy;
	
	/**
	 * Direct children only; deeper levels hang off each child's own list.
	 */
	private List<UserRecord> children = new ArrayList<>();
	/**
	 * Null until first computed, then kept for the life of the object.
	 */
	private Integer cumulativeReportees;
	
	public String getLicense() {
		// The license name is read through getParentValue along the profile-to-user-license path.
		return getParentValue("profile.userlicense.name").getValueAsString();
	}
	
	public boolean getActive() {
		return getBoolean("isactive");
	}
	
	public String getAlias() {
		return getString("alias");
	}
	
	public String getProfileId() {
		return getString("ProfileId");
	}
	
	public List<Proset> getProsets() {
		return prosets;
	}

	public UserRecord setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public String getReportingHierarchy() {
		return reportingHierarchy;
	}

	public UserRecord setReportingHierarchy(String reportingHierarchy) {
		this.reportingHierarchy = reportingHierarchy;
		return this;
	}
	
	public String getManagerId() {
		return getString("managerid");
	}
	
	public String getManagerName() {
		return getString("manager.name");
	}

	@Override
	public List<UserRecord> getChildren() {
		return children;
	}

	public UserRecord setChildren(List<UserRecord> children) {
		this.children = children;
		return this;
	}
	
	public UserRecord addChild(UserRecord child) {
		children.add(child);
		return this;
	}
	
	public String getTitle() {
		return getString("title");
	}
	
	public String getDivision() {
		return getString("division");	
	}
	
	public String getDepartment() {
		return getString("department");
	}
	
	public String getEmail() {
		return  getString("email");
	}
	
	public String getUsername() {
		return getString("username");
	}
	
	public UserRecord setUsername(String value) {
		setField("username", value);
		return this;
	}
	
	public String getUserType() {
		return getString("usertype");
	}
	
	public UserRecord setUserType(String value) {
		setField("usertype", value);
		return this;
	}
	
	public String getEmployeeNumber() {
		return getString("EmployeeNumber");
	}
	
	public ZonedDateTime getLastlogindate() {
		return getDatetime("lastlogindate");
	}
	

	public String getProfileName() {
		return getString("profile.name");
	}

	public String getRoleName() {
		return getString("Userrole.name");
	}
	
	public String getRoleId() {
		return getString("UserRoleId");
	}
	

	public String getFirstName() {
		return getString("firstname");
	}

	public String getLastName() {
		return getString("lastname");
	}

	/**
	 * Counts every descendant: each child adds itself plus its own count. For example, A with
	 * children B and C, where B has child D, gives D=0, B=1, C=0 and A=(1+1)+(0+1)=3. The result
	 * is cached, so children added later through addChild or setChildren do not change a value
	 * already computed.
	 */
	public int getCumulativeReportees() {
		if(cumulativeReportees == null) {
			// AtomicInteger serves as a mutable counter that the lambda can update.
			AtomicInteger integer = new AtomicInteger(0);
			getChildren().forEach(user -> integer.addAndGet(user.getCumulativeReportees() + 1));
			cumulativeReportees = integer.get();
		}
		return cumulativeReportees;
	}

	public String getCompany() {
		return getString("CompanyName");
	}
	
	
	@Override
	public String getUILabel() {
		return getName();
	}

	@Override
	public String toString() {
		return getName();
	}

}

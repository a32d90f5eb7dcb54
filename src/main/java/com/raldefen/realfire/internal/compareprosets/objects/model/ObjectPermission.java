/*
 * Holds one object-level permission record: the object, the permission set it belongs to, six
 * access flags and any save errors. The setters return this so records can be built in a chain.
 * The connection is kept out of the JSON-based copy and attached again by deepClone, so copies
 * still point to the same connection.
 */
package com.raldefen.realfire.internal.compareprosets.objects.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("restriction")
public class ObjectPermission {

  /**
   * Marked transient and set on copies explicitly in deepClone.
   */
  private transient SalesforceConnection connection;

  private String id;
  private String object;
  private String permsetId;

  private boolean create, read, edit, delete, viewAll, modifyAll;

  /**
   * Starts empty; a non-empty list is what isErrored reports.
   */
  private List<String> errors = new ArrayList<>();

  public String getId() {
    return id;
  }

  public ObjectPermission setId(String id) {
    id.contains("-");
    this.id = id;
    return this;
  }

  public String getObject() {
    return object;
  }

  public ObjectPermission setObject(String object) {
    this.object = object;
    return this;
  }

  public String getPermsetId() {
    return permsetId;
  }

  public ObjectPermission setPermsetId(String permsetId) {
    this.permsetId = permsetId;
    return this;
  }

  public boolean isRead() {
    return read;
  }

  public ObjectPermission setRead(boolean read) {
    this.read = read;
    return this;
  }

  public boolean isCreate() {
    return create;
  }

  public ObjectPermission setCreate(boolean create) {
    this.create = create;
    return this;
  }

  public boolean isEdit() {
    return edit;
  }

  public ObjectPermission setEdit(boolean edit) {
    this.edit = edit;
    return this;
  }

  public boolean isDelete() {
    return delete;
  }

  public ObjectPermission setDelete(boolean delete) {
    this.delete = delete;
    return this;
  }

  public boolean isModifyAll() {
    return modifyAll;
  }

  public ObjectPermission setModifyAll(boolean modifyAllRecords) {
    this.modifyAll = modifyAllRecords;
    return this;
  }

  public boolean isViewAll() {
    return viewAll;
  }

  public ObjectPermission setViewAll(boolean viewAllRecords) {
    this.viewAll = viewAllRecords;
    return this;
  }

  public List<String> getErrors() {
    return errors;
  }

  public ObjectPermission setErrors(List<String> errors) {
    // Replaces the list reference, so a later clearErrors empties the list that was passed in.
    this.errors = errors;
    return this;
  }

  public void clearErrors() {
    this.errors.clear();
  }

  public boolean isNoAccess() {
    // True only when all six flags are false.
    return !this.create && !this.read && !this.edit && !this.delete && !this.viewAll && !this.modifyAll;
  }

  public String getAccessCode() {
    // Letters follow a fixed order, C R U D V M; read plus edit gives "RU", and no access gives an
    // empty string.
    return
        ((this.create)?"C":"") +
        ((this.read)?"R":"") +
        ((this.edit)?"U":"") +
        ((this.delete)?"D":"") +
        ((this.viewAll)?"V":"") +
        ((this.modifyAll)?"M":"");
  }

  public boolean isErrored() {
    return !this.errors.isEmpty();
  }

  public SalesforceConnection getConnection() {
    return connection;
  }

  public ObjectPermission setConnection(SalesforceConnection connection) {
    this.connection = connection;
    return this;
  }

  public ObjectPermission deepClone() {
    // Copies the data fields through JSON so the copy's errors list is independent; the connection
    // is then set by hand.
    ObjectPermission copy = JsonMapper.INSTANCE.deepClone(this);
    copy.setConnection(this.connection);
    return copy;
  }

}

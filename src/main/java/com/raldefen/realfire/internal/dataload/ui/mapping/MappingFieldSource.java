/*
 * Supplies the Salesforce connection, object name and input/output field lists (optionally
 * refreshed) a mapping editor needs, plus readiness and per-field writability checks.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

import com.raldefen.common.core.model.Field;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.List;

public interface MappingFieldSource {

  public SalesforceConnection getConnection();
  public String getObjectName();
  public List<Field> getInputFields(boolean refresh);
  public List<Field> getOutputFields(boolean refresh);

  public boolean isReady();
  public boolean isWritableField(String fieldName);
}

/*
 * Mutable bean holding the playground's input field, formula and saved variables; the playground
 * widget reads and writes it as JSON through WorkspaceManager. Setters return this, so calls can
 * be chained.
 */
package com.raldefen.realfire.internal.formula;

import java.util.ArrayList;
import java.util.List;

public class FormulaState {
  private String fieldName;
  private String fieldType;
  private String fieldValue;
  /**
   * Starts as an empty list and has no setter; the widget reads it once to build its variable
   * cache.
   */
  private List<Variable> variables = new ArrayList<>();
  private String formula;

  public FormulaState() {}

  public String getFieldName() {
    return this.fieldName;
  }

  public FormulaState setFieldName(String fieldName) {
    this.fieldName = fieldName;
    return this;
  }

  public String getFieldType() {
    return this.fieldType;
  }

  public FormulaState setFieldType(String fieldType) {
    this.fieldType = fieldType;
    return this;
  }

  public String getFieldValue() {
    return this.fieldValue;
  }

  public FormulaState setFieldValue(String fieldValue) {
    this.fieldValue = fieldValue;
    return this;
  }

  public List<Variable> getVariables() {
    return this.variables;
  }

  public String getFormula() {
    return this.formula;
  }

  public FormulaState setFormula(String formula) {
    this.formula = formula;
    return this;
  }
}

/*
 * Name and value pair for an extra formula variable read from the playground settings; entries
 * with blank names are ignored.
 */
package com.raldefen.realfire.internal.formula;

public class Variable {
  private String name;

  private Object value;

  public Variable() {
  }

  public String getName() {
    return this.name;
  }

  public Object getValue() {
    return this.value;
  }
}

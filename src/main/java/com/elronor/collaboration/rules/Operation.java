/*
 * Defines a fixed set of comparison operators, each registered by its symbol in a static map so
 * that a stored symbol can be turned back into the shared instance; toPersistentForm and
 * getOperation form that round trip.
 */
package com.elronor.collaboration.rules;

import java.util.HashMap;

/**
 * This class represents a type of comparison that is done
 * during the evaluation of selection criteria.
 *
 */

public class Operation
{
  // keep tabs on all the different types of comparison operations.
  private static final HashMap<String, Operation> ALL_OPERATIONS = new HashMap<String, Operation>();

  /**
   * The map is declared above these constants so that it exists when each constructor registers
   * itself; moving it below them would make the first put fail on a null map.
   */
  public static final Operation EQUALS = new Operation("==");

  public static final Operation LESS_THAN = new Operation("<");

  public static final Operation GREATER_THAN = new Operation(">");

  public static final Operation LESS_THAN_EQUALS = new Operation("<=");

  public static final Operation GREATER_THAN_EQUALS = new Operation(">=");

  public static final Operation NOT_EQUALS = new Operation("!=");

  public static final Operation STARTS_WITH = new Operation("starts with");

  public static final Operation ENDS_WITH = new Operation("ends with");

  public static final Operation CONTAINS = new Operation("contains");

  public static Operation getOperation(String persistentForm)
  {
    // Returns null for any symbol that is not registered, such as "=" instead of "==".
    return ALL_OPERATIONS.get(persistentForm);
  }

  private String opCode = "";

  private Operation(String opCode)
  {
    this.opCode = opCode;
    ALL_OPERATIONS.put(opCode, this);
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof Operation))
      return false;
    return opCode.equals(((Operation) obj).opCode);
  }

  public int hashCode()
  {
    return opCode.hashCode();
  }

  public String toString()
  {
    return opCode;
  }

  public String toPersistentForm()
  {
    return opCode;
  }
}

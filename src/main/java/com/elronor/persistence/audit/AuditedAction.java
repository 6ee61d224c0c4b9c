package com.elronor.persistence.audit;

/**
 * Defines the type of auditing action taken on the object.
 */
public enum AuditedAction {

  /**
   * An object has been added.
   */
  NEW("Added"),
  /**
   * An object has been modified.
   */
  MODIFIED("Updated"),
  /**
   * An object has been removed.
   */
  REMOVED("Deleted");
  /**
   * toString returns this label rather than the constant name; NEW prints as "Added". Use name()
   * where the constant itself is needed.
   */
  private final String userFriendlyName;

  /**
   * Describes an audit action defined as being an action performed on an audited object to cause an
   * audit record to be written. New, modified, removed, etc.
   */
  private AuditedAction(String userFriendlyName) {
    this.userFriendlyName = userFriendlyName;
  }

  /**
   * Returns the string value of the <code>AuditedAction</code>.
   *
   * @return the string value of the <code>AuditedAction</code>.
   */
  @Override
  public String toString() {
    return userFriendlyName;
  }
}

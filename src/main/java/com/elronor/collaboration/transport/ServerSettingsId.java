package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;

/**
 * Represents a type-safe ID for an entry in a {@link com.elronor.collaboration.transport.ServerSettingsManager}.
 */
public class ServerSettingsId {
  String idString = null;

  /**
   * Construct a unique identifier.
   *
   * @param idString
   *  a non-blank, non-null String.
   * @exception IllegalArgumentException
   *  when idString is null, empty or blank
   */
  public ServerSettingsId(String idString) {
    // Blank strings are rejected as well as null and empty ones, so idString is never null after
    // construction, which hashCode depends on.
    if (StringUtil.isNullEmptyOrBlank(idString)) {
      throw new IllegalArgumentException("idString cannot be null when creating a ServerSettingsId object");
    }
    this.idString = idString;
  }


  @Override
  public String toString() {
    return idString;
  }

  /**
   * <tt>true</tt> if the ServerSettingsId is the same.
   * @param o
   *  ServerSettingsId to test.
   * @return
   *   <tt>true</tt> if the ServerSettingsId equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof ServerSettingsId)) {
      return false;
    }

    final ServerSettingsId serverSettingsId = (ServerSettingsId) o;

    // An exact, case-sensitive string comparison. Two ids built from the same string are equal and
    // hash alike.
    if (idString != null ? !idString.equals(serverSettingsId.idString) : serverSettingsId.idString != null) {
      return false;
    }

    return true;
  }

  /**
   * Returns the hash code which should be overriden with an equals.
   * @return
   *  this object hash code. 
   */
  @Override
  public int hashCode() {
    return idString.hashCode();
  }
}

package com.elronor.collaboration.transport.subsystem;

import com.dalrolia.util.StringUtil;

/**
 * A simple class used to identify the subsystem settings object holding particular subsystem configuration information.
 */
public class SubsystemSettingsId {
    String idString = null;

    /**
     * Empty and blank strings are rejected too, not only null.
     */
    public SubsystemSettingsId(String subsystemIdString) {
        if (StringUtil.isNullEmptyOrBlank(subsystemIdString)) {
            throw new IllegalArgumentException("idString cannot be null when creating a SubsystemSettingsId object");
        }
        idString = subsystemIdString;
    }

    /**
     * Get the string representation of the id.
     *
     * @return the string representation of the id
     */
    public String toString() {
        return idString;
    }

    /**
     * Determine if this SubsystemId and another object are the same
     *
     * @param obj another object
     * @return true if this object and the object passed in are "the same"
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SubsystemSettingsId))
            return false;

        final SubsystemSettingsId subsystemId = (SubsystemSettingsId)obj;
        // Comparison is case-sensitive, matching String.hashCode below.
        return idString != null ? idString.equals(subsystemId.idString) : subsystemId.idString == null;
    }

    @Override
    public int hashCode() {
        // Relies on the constructor having rejected a null id.
        return idString.hashCode();
    }

}

package com.elronor.collaboration.messagingprofile.edirepository;

import java.io.Serializable;

/**
 * A messaging standard version of the integrator's EDI repository: its standard type (such as
 * X12 or EDIFACT), its version name and its description.
 */
public class MessagingStandard implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;

    private final String version;

    private final String description;

    public MessagingStandard(String type, String version, String description) {
        this.type = type;
        this.version = version;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}

package com.elronor.collaboration.messagingprofile.edirepository;

import java.io.Serializable;

/**
 * A document type that the integrator's EDI repository lists for a messaging standard: its name
 * and its description.
 */
public class DocumentType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String description;

    public DocumentType(String name, String description) {
        this.name = name;
        this.description = description;
    }
}

package com.elronor.collaboration.webservice;

/**
 * One metadata name and value of a message, as the message services send and take it.
 */
public class MetadataAttribute implements java.io.Serializable {

    private String name;
    private String value;

    public MetadataAttribute() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

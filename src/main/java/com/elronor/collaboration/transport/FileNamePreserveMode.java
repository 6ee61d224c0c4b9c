/*
 * Maps text settings to one of three file-name preservation modes; fromDescription rejects unknown
 * text, while fromImportAttributeValue also accepts "true"/"false" and falls back to SEQUENCE.
 */
package com.elronor.collaboration.transport;

public enum FileNamePreserveMode {

    SEQUENCE("sequence"),
    OVERWRITE("overwrite"),
    APPEND("append");

    private String description;

    private FileNamePreserveMode(String description) {
        this.description = description;
    }

    /**
     * Returns the lower-case description, not the constant name, so printed values should be
     * parsed with fromDescription rather than valueOf.
     */
    public String toString() {
        return this.description;
    }

    /**
     * Overloads rather than overrides Object.equals; matches the constant name or the description
     * case-sensitively, so "APPEND" and "append" match but "Append" and null do not.
     */
    public boolean equals(String description) {
        return name().equals(description) || getDescription().equals(description);
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isOverwrite() {
        return this == OVERWRITE;
    }

    public boolean isSequence() {
        return this == SEQUENCE;
    }

    public boolean isAppend() {
        return this == APPEND;
    }

    public static FileNamePreserveMode fromDescription(String description) {
        if (SEQUENCE.equals(description)) {
            return SEQUENCE;
        }
        if (OVERWRITE.equals(description)) {
            return OVERWRITE;
        }
        if (APPEND.equals(description)) {
            return APPEND;
        }
        // Reached for null and for any text matching no name or description, such as "Overwrite".
        throw new IllegalArgumentException("Trying to retrieve illegal FileNamePreserveMode: " + description);
    }

    public static FileNamePreserveMode fromImportAttributeValue(String importAttributeValue) {
        // FileNamePreserveMode
        // - value of sequence or false  -> FileNamePreserveMode.SEQUENCE
        // - value of overwrite or true  -> FileNamePreserveMode.OVERWRITE
        // - value of append             -> FileNamePreserveMode.APPEND
        // - any other value             -> FileNamePreserveMode.SEQUENCE
        FileNamePreserveMode enumResult;
        if ("true".equals(importAttributeValue) || OVERWRITE.equals(importAttributeValue)) {
            enumResult = FileNamePreserveMode.OVERWRITE;
        } else if ("false".equals(importAttributeValue) || SEQUENCE.equals(importAttributeValue)) {
            enumResult = FileNamePreserveMode.SEQUENCE;
        } else if (APPEND.equals(importAttributeValue)) {
            enumResult = FileNamePreserveMode.APPEND;
        } else {
            // Never throws: null or "TRUE" (case differs from "true") both end here as SEQUENCE.
            enumResult = FileNamePreserveMode.SEQUENCE;
        }
        return enumResult;
    }   
}

// EBICS replacement (no registry serves the original client library): a date in EBICS XML.
package de.businesslogics.ebics.schema.types;

import de.businesslogics.bcs.core.YYMMDD;

public class XMLDate {

    private final YYMMDD date;

    public XMLDate(YYMMDD date) {
        this.date = date;
    }

    public YYMMDD getDate() {
        return date;
    }

    @Override
    public String toString() {
        return String.valueOf(date);
    }
}

// EBICS replacement (no registry serves the original client library): an EBICS error with its return code and report text.
package de.businesslogics.ebics.schema.response;

import de.businesslogics.ebics.schema.types.ReturnCode;

public class EbicsException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ReturnCode returnCode;
    private final String reportText;

    public EbicsException(ReturnCode returnCode, String reportText) {
        super(returnCode + ": " + reportText);
        this.returnCode = returnCode;
        this.reportText = reportText;
    }

    public ReturnCode getReturnCode() { return returnCode; }
    public String getReportText() { return reportText; }
}

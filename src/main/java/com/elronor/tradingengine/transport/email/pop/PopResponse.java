/*
 * Turns one POP server reply line into a status indicator and the text that follows it. The string
 * constructor logs the raw line and hands it to parse, which rejects null or blank input, then
 * splits at the first space with getStatusIndicator and getAdditionalInfo before running validate.
 * The other constructor skips parsing and only validates. A status other than the two known
 * indicators makes PopStatusIndicator.getInstance throw, so no response is built.
 */
package com.elronor.tradingengine.transport.email.pop;

import com.dalrolia.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Encapsulates a single server response.
 */
public class PopResponse {

    private static Logger logger = Logger.getLogger(PopResponse.class.getName());

    /** The response code */
    PopStatusIndicator statusIndicator;

    /** Any additional data included in the response */
    String additionalInfo;

    public PopResponse(String response) throws PopResponseException {

    	if (logger.isDebugEnabled()) {
    		logger.debug("Building PopResponse from " + response);
    	}

        parse(response);
    }

    public PopResponse(PopStatusIndicator statusIndicator, String additionalInfo)
        throws PopResponseException {
        validate(statusIndicator, additionalInfo);
        this.statusIndicator = statusIndicator;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Parse the response data and use it to set the status indicator and additional info.
     */
    protected void parse(String response) throws PopResponseException {
        if (StringUtil.isNullEmptyOrBlank(response)) {
            String errorMessage = "POP Response cannot be null.";
            logger.error(errorMessage);
            throw new PopResponseException(errorMessage);
        }
        // For "+OK 2 320\r\n" the status becomes "+OK" and the additional info becomes "2 320".
        statusIndicator = getStatusIndicator(response);
        additionalInfo = getAdditionalInfo(response);
        validate(statusIndicator, additionalInfo);
    }

    protected PopStatusIndicator getStatusIndicator(String response) throws PopResponseException {
        String statusString = null;
        int firstSpace = response.indexOf(" ");
        if (firstSpace == -1) {
            // With no space, as in "+OK\r\n", trim removes the line ending so the status token
            // still matches.
            statusString = response.trim();
        }
        else {
            statusString = response.substring(0, firstSpace);
        }

        return PopStatusIndicator.getInstance(statusString);
    }

    protected String getAdditionalInfo(String response) {
        String additionalInfo = null;
        int firstSpace = response.indexOf(" ");
        if (firstSpace != -1) {
            // The substring starts at the space itself, so trim drops that space and any trailing
            // CR LF; with no space the result stays null.
            additionalInfo = response.substring(firstSpace).trim();
        }
        return additionalInfo;
    }

    protected void validate(PopStatusIndicator statusIndicator, String additionalInfo) throws PopResponseException {
        // Only the status is required; a null additionalInfo is accepted.
        if (statusIndicator == null) {
            String errorMessage = "POP Response Status Indicator cannot be null.";
            logger.error(errorMessage);
            throw new PopResponseException(errorMessage);
        }
    }


    public PopStatusIndicator getStatusIndicator() {
        return statusIndicator;
    }


    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String toString() {
        // Prints "null" after the status when the reply had no additional info.
        return statusIndicator + " " + additionalInfo;
    }

}

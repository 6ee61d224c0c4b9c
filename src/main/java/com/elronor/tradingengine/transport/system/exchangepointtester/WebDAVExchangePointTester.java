/*
 * Checks a WebDAV exchange point: after the completeness check it builds client settings, creates
 * and connects the client, then asks it for the Allow header and looks for WebDAV methods there. A
 * failed capability check does not return early; the result is held so the client is still
 * disconnected. A disconnect failure is reported only when no earlier failure was recorded, and a
 * null result at the end means success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.http.WebDAVClient;
import com.elronor.tradingengine.transport.http.WebDAVClientFactory;
import com.elronor.tradingengine.transport.http.WebDAVClientSettings;

import org.apache.log4j.Logger;

public class WebDAVExchangePointTester extends AbstractExchangePointTester {
	
	private static Logger logger = Logger.getLogger(WebDAVExchangePoint.class);
	
	private WebDAVExchangePoint exchangePoint;
	
	public WebDAVExchangePointTester(WebDAVExchangePoint exchangePoint) {
		super();
		this.exchangePoint = exchangePoint;
	}
	
	public TestResults test() {
	    // Check if the exchangePoint has relevant information
        if (!exchangePoint.isComplete()) {
            return new TestResults(TestResults.INCOMPLETE);
        }
        
        // Create the client
        WebDAVClient webDAVClient = null;
        try {
            WebDAVClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);
            // With SSL enabled and no PSE configured, a fixed named PSE instance is supplied
            // before the client is created.
            if (settings.isSSLEnabled() && settings.getPSE() == null) {
            	settings.setPSE(PSE.getInstanceNamed("_HaboobTrustedCertificate_Integration"));
            }
            
            webDAVClient = WebDAVClientFactory.getInstance().createWebDAVClient(settings);
        }
        catch (Exception e) { // generic exception, encapsulating Internal errors
        	// Logs with a null message but the full exception, so the stack trace is kept.
        	logger.error(null, e);
            return new TestResults(TestResults.INTERNAL_ERROR, e.getMessage());
        }
        
        // Try a connection
        try {
            webDAVClient.connect();
        }
        catch (UnableToConnectException e) {
        	logger.error(null, e);
            return new TestResults(TestResults.ERROR_CONNECTING, e.getMessage());
        }
        
        // Stays null while nothing has failed; the final return relies on that.
        TestResults results = null;
        
        HttpResponseCode response = webDAVClient.getAllowHeader();
        int code = response.getIntegerValue();
        String text = response.getDescription();
        // Codes 200 through 300 inclusive pass the status check; the header text must then name at
        // least one WebDAV method, e.g. "OPTIONS, GET, PROPFIND" matches, while "OPTIONS, GET,
        // HEAD" gives ERROR_TESTING.
        if ( code >= 200 && code <= 300) {
        	if ( !text.matches(".*(PROPFIND|PROPPATCH|DELETE|MKCOL|COPY|MOVE|LOCK).*") ) {
        		results = new TestResults(TestResults.ERROR_TESTING, "Connection success, WEBDAV services not found: '" + text + "'");
        	}
        }
        else {
        	// A code of zero or below is left out of the message, e.g. code 0 with text "timeout"
        	// gives "'timeout'", while code 404 with text "Not Found" gives "'404 Not Found'".
        	results = new TestResults(TestResults.ERROR_TESTING, "Connection success, WEBDAV service unavailable: OPTIONS failed with error '" + (code>0? (code+" "):"") + text + "'");
        }
        
        // Disconnect
        try {
            webDAVClient.disconnect();
        }
        catch (UnableToDisconnectException e) {
        	// An earlier testing error takes precedence over a disconnect failure.
        	if (results==null) results = new TestResults(TestResults.ERROR_DISCONNECTING, e.getMessage());
        }
        
        // All is well, return "OK"
        return results!=null? results : new TestResults(TestResults.SUCCESSFUL, ": connection successfull, WEBDAV service available");
	}

}

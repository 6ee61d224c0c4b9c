/*
 * Checks a WebTrader exchange point by converting it to a file system exchange point, building a
 * file system client from that, then connecting and running the client's test. A factory failure
 * gives INTERNAL_ERROR, any TransportException from connect or test gives ERROR_CONNECTING, and
 * otherwise the result reports that the directory exists.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.webtrader.WebTraderExchangePoint;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.filesystem.FileSystemClient;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactory;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactoryException;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;

public class WebTraderExchangePointTester extends AbstractExchangePointTester {
	
	private WebTraderExchangePoint exchangePoint;
	
	
	
	public WebTraderExchangePointTester(WebTraderExchangePoint exchangePoint) {
		super();
		this.exchangePoint = exchangePoint;
	}

	public TestResults test() {
		// Check if the exchangePoint has relevant information
        if (!exchangePoint.isComplete()) {
            return new TestResults(TestResults.INCOMPLETE);
        }
        FileSystemClient filesystemClient = null;
        // Settings are built outside the try block, so any exception thrown here propagates to the
        // caller instead of becoming a TestResults.
        FileSystemClientSettings filesystemClientSettings = 
												         TransportSettingsBuilder.getSettings(exchangePoint.createFileSystemExchangePoint());
        try {
            FileSystemClientFactory filesystemClientFactory = FileSystemClientFactory.getInstance();
            filesystemClient = filesystemClientFactory.createFilesystemClient(filesystemClientSettings);
        }
        catch (FileSystemClientFactoryException e) {
            // Reports the wrapped cause's message rather than the factory exception's own.
            return new TestResults(TestResults.INTERNAL_ERROR, e.getCause().getMessage());
        }
        
        // Try connecting and testing the directory
        try {
            filesystemClient.connect();
            filesystemClient.test();
        }
        catch (TransportException e){
            // Connect and test failures share this one code.
            return new TestResults(TestResults.ERROR_CONNECTING, e.getMessage());
        }
        return new TestResults(TestResults.SUCCESSFUL, ": directory exists");
    }

}

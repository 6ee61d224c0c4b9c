/*
 * Checks that a file system exchange point is usable. After rejecting an incomplete configuration,
 * it builds client settings, creates a client through the factory, and then connects and runs the
 * client's own test. Each failing stage maps to a TestResults code, and success reports that the
 * directory exists.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.filesystem.FileSystemClient;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactory;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactoryException;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;

/**
 * Tests a Filesystem Exchange Point.
 */
public class FileSystemExchangePointTester extends AbstractExchangePointTester {

    /**
     * ExchangePoint that will be tested.
     */
    private FileSystemExchangePoint exchangePoint;

    /**
     * Creates a new instance of FileSystemExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public FileSystemExchangePointTester(FileSystemExchangePoint exchangePoint) {
        this.exchangePoint = exchangePoint;
    }

    /**
     * Executes the test.
     */
    public TestResults test() {

        // Returns code 1 before settings are built, so TransportSettingsBuilder only sees complete
        // exchange points.
        if (!exchangePoint.isComplete()) {
            return (new TestResults(1));
        }

        // This sits outside the try blocks, so an exception from building settings propagates
        // instead of becoming a result code.
        FileSystemClientSettings filesystemClientSettings =
            TransportSettingsBuilder.getSettings(exchangePoint);

        FileSystemClient filesystemClient;
        try {

            FileSystemClientFactory filesystemClientFactory =
                FileSystemClientFactory.getInstance();

            filesystemClient =
                filesystemClientFactory.createFilesystemClient(filesystemClientSettings);
        } catch (FileSystemClientFactoryException e) {
            // A creation failure gives code 2 and reports the message of the exception's cause.
            return (new TestResults(2, e.getCause().getMessage()));
        }

        try {
            // connect and test share one catch, so a TransportException from either gives code 3
            // with its message. No disconnect follows on either path.
            filesystemClient.connect();
            filesystemClient.test();
        } catch (TransportException e) {
            return (new TestResults(3, e.getMessage()));
        }

        // Code 0 is reached only when the client's test() returned without throwing.
        return (new TestResults(0, ": directory exists"));
    }
}

package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.ftp.FtpClient;
import com.elronor.tradingengine.transport.ftp.FtpClientFactory;
import com.elronor.tradingengine.transport.ftp.FtpClientFactoryException;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.util.file.FileRegistry;

/**
 * Tests a FtpExchangePoint
 */
public class FtpExchangePointTester extends AbstractExchangePointTester {

    /**
     * ExchangePoint that will be tested.
     */
    private FtpExchangePoint exchangePoint;

    /**
     * Creates a new instance of FtpExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public FtpExchangePointTester(FtpExchangePoint exchangePoint) {
        this.exchangePoint = exchangePoint;
    }

    /**
     * Executes the test.
     */
    public TestResults test() {

        if (!exchangePoint.isComplete()) {
            return (new TestResults(1));
        }

        FtpClient ftpClient;
        try {

            FtpClientSettings ftpClientSettings = TransportSettingsBuilder.getSettings(exchangePoint);

            FtpClientFactory ftpClientFactory = FtpClientFactory.getInstance();

            ftpClient = ftpClientFactory.createFtpClient(ftpClientSettings);

        } catch (FtpClientFactoryException e) {
            // This catch must stay before the general Exception catch. Factory errors report the
            // cause's message, other errors report their own.
            return (new TestResults(2, e.getCause().getMessage()));
        } catch (Exception e) {
            return (new TestResults(2, e.getMessage()));
        }

        try {
            // Each step runs only if the previous one succeeded. The codes are 3 for connect, 4
            // for authenticate, 5 for listing and 6 for disconnect.
            ftpClient.connect();
        } catch (UnableToConnectException e) {
            return (new TestResults(3, e.getMessage()));
        }

        try {
            ftpClient.authenticate();
        } catch (UnableToAuthenticateException e) {
            disconnectQuietly(ftpClient);
            return (new TestResults(4, e.getMessage()));
        }

        try {
            ftpClient.list();
        } catch (UnableToConsumeException e) {
            disconnectQuietly(ftpClient);
            return (new TestResults(5, e.getMessage()));
        }

        try {
            ftpClient.disconnect();
        } catch (UnableToDisconnectException e) {
            return (new TestResults(6, e.getMessage()));
        }

        // for command set files, the key may be empty, null, or incorrect
        String cmdSetKey = exchangePoint.getCommandSetConfigPath();

        // if key is empty or null, leave as success message
        if (!StringUtil.isNullEmptyOrBlank(cmdSetKey)) {

            // if key exists, leave the success message, otherwise
            // still report success but with a more informational message
            if (!FileRegistry.getInstance().getFileRegistry().containsKey(cmdSetKey)) {
                // An unknown key still gives code 0, so callers see success with this message
                // appended instead.
                return (new TestResults(0,
                        ", but the command set file key is incorrect.  The default key \"ftpcommandset.xml\" was used."));
            }
        }

        return (new TestResults(0, ": connection, authentication, file listing"));
    }

    /**
     * Closes the connection after a failed step; the earlier failure is the one reported.
     */
    private void disconnectQuietly(FtpClient ftpClient) {
        try {
            ftpClient.disconnect();
        } catch (UnableToDisconnectException e) {
            // the failure of the earlier step is reported instead
        }
    }
}

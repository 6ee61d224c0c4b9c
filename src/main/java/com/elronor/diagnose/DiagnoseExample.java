package com.elronor.diagnose;

import com.elronor.diagnose.send.Proxy;
import com.elronor.diagnose.send.Send;
import com.elronor.diagnose.send.SendLocation;
import com.elronor.diagnose.zip.Zip;
import com.elronor.diagnose.zip.ZipDescription;
import com.elronor.diagnose.zip.ZipSources;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The <code>DiagnoseExample</code> class is a simple example showing how this API can be used from a program.
 *
 */
public class DiagnoseExample
{
    /**
     * Main entry point.
     *
     * @param args Arguments.
     * @throws HttpClientFactoryException Unable to create an HTTP client request factory.
     * @throws IOException Unable to perform I/O operations.
     * @throws UnableToConnectException Unable to connect to an exchange.
     * @throws UnableToProduceException Unable to produce data to an exchange.
     */
    public static void main(String[] args) throws HttpClientFactoryException, IOException,
        UnableToConnectException, UnableToProduceException {
        new DiagnoseExample().go();
    }

    /**
     * Gathers a diagnostic zip file and send it to a predefined URL via an HTTP post operation.
     *
     * @throws IOException Unable to perform I/O operations.
     * @throws UnableToConnectException Unable to connect to an exchange.
     * @throws UnableToProduceException Unable to produce data to an exchange.
     * @throws HttpClientFactoryException Unable to create an HTTP client request factory.
     */
    public void go() throws IOException, HttpClientFactoryException, UnableToConnectException,
        UnableToProduceException {
        // A null proxy, the same as a Diagnose run in which the proxy wizard was never used.
        Proxy proxy = null;

        // test send
        SendLocation sendLocation = null;
        // A null location is what Diagnose's -testSend passes for testing the default URL. The
        // test runs before zipping, so the zip is built only after it returns.
        new Send(proxy).testSend(sendLocation);

        // zip
        ZipSources zipSources = new ZipSources();
        // The same predefined source that -go selects.
        zipSources.add("Basic");
        // Unlike Diagnose, which passes null, this supplies a description file to include in the
        // zip; the false argument turns verbose output off.
        File zipFile = new Zip().zip(zipSources, getDescription(), false);

        // send
        new Send(proxy).send(zipFile, sendLocation, true);
    }

    /**
     * Gets <code>File</code> and containing a description of the user's problem.
     *
     * @return Returns <code>File</code>.
     * @throws IOException Unable to perform I/O operations.
     */
    private File getDescription() throws IOException
    {
        // Each element becomes one line of the description.
        ArrayList list = new ArrayList();
        list.add("This is line 1 of the description");
        list.add("This is line 2 of the description");
        return new ZipDescription().create(list);
    }
}

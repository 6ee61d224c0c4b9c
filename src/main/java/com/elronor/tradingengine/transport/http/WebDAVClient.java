/*
 * Defines an abstract WebDAV transport client that stores its settings for subclasses. It declares
 * the operations they must supply: connecting, listing remote files, sending, receiving and
 * deleting by remote name, reading the Allow header, and disconnecting.
 */
package com.elronor.tradingengine.transport.http;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.HashSet;

import org.apache.log4j.Logger;

public abstract class WebDAVClient
        implements TransportClient {

    protected static final Logger logger = Logger.getLogger(WebDAVClient.class);

    /**
     * Set once by the constructor and left to subclasses to use.
     */
    protected WebDAVClientSettings settings;

    public WebDAVClient(WebDAVClientSettings settings) {
        this.settings = settings;
    }

    public abstract void connect() throws UnableToConnectException;

    public abstract HashSet<ConsumptionFileDescription> list() throws UnableToConsumeException;

    public abstract HttpResponseCode send(WebDAVMessage message) throws UnableToProduceException;

    /**
     * A missing remote file is reported through FileNotFoundException, separately from general
     * consumption failures.
     */
    public abstract WebDAVMessage receive(String remoteName) throws UnableToConsumeException,
            FileNotFoundException;

    public abstract HttpResponseCode getAllowHeader();

    public abstract void delete(String remoteName) throws UnableToDeleteException,
            FileNotFoundException;

    public abstract void disconnect() throws UnableToDisconnectException;

}

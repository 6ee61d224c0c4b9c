package com.elronor.tradingengine.transport.ftp.server.bundled;

import com.elronor.persistence.DataStoreIdentity;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * The <code>FtpBundledServerEngineManager</code> class receives requests to
 * start and stop bundled FTP servers for exchange points. Bundled servers
 * are not supported; start and stop requests are only logged.
 */
public class FtpBundledServerEngineManager
{
    /** Constant storing the name of this class, which will be included in every log message */
    private static final String CLASS_NAME = "FtpBundledServerEngineManager";

	/** Class-level logger */
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.server.embedded.FtpBundledServerEngineManager");

	/** singleton instance */
	private static FtpBundledServerEngineManager instance;

    
    /**
     * Private so that every instance is obtained through getInstance().
     */
    private FtpBundledServerEngineManager()
    {
    }

    
    /**
     * Synchronized lazy creation, so concurrent first callers all receive the same instance.
     */
    public static synchronized FtpBundledServerEngineManager getInstance()
    {
        if (instance == null)
        {
        	instance = new FtpBundledServerEngineManager();
        }
        return instance;
    }

    
    /**
     * Logs that starting a bundled server is not supported.
     * @param exchangeId DataStore identity for the exchange point
     */
    public synchronized void start(DataStoreIdentity exchangeId)
	{
		// No server is created or recorded, so getExchangePointIds() stays empty.
		logger.warn("NOT SUPPORTED: FTP bundled server start requested; exchange id=" + exchangeId);
	}

    
    /**
     * Logs that stopping a bundled server is not supported.
     * @param exchangeId DataStore identity for the exchange point
     */
    public synchronized void stop(DataStoreIdentity exchangeId)
	{
		logger.warn("NOT SUPPORTED: FTP embedded server stop requested; exchange id=" + exchangeId);
	}
    

    /**
     * Does nothing, as no bundled servers are ever running.
     */
    public synchronized void stopAll()
    {
    }
   

    /**
     * Returns the exchange point database row identifiers for which bundled
     * servers are running.
     * @return always an empty collection
     */
    public synchronized Collection<Long> getExchangePointIds()
    {
    	// The returned list is immutable; callers that try to add to it get
    	// UnsupportedOperationException.
    	return Collections.emptyList();
    }


}

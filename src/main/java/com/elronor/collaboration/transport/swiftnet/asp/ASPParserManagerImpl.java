package com.elronor.collaboration.transport.swiftnet.asp;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.transport.swiftnet.asp.ASPCache;
import com.dalrolia.transport.swiftnet.asp.ASPParserException;
import com.dalrolia.transport.swiftnet.asp.ASPParserFatalException;
import com.dalrolia.transport.swiftnet.asp.ASPParserManager;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.util.Collections;

/**
 * Singleton for the whole process; the ASP cache it wraps is shared by every caller.
 */
public class ASPParserManagerImpl extends ASPParserManager {
    /** Thread safe singleton instance accessor */
    private static volatile ASPParserManagerImpl instance = null;

    /** updateASPToken Token */
    public static final String UPDATE_ASP_TOKEN = "updateASPToken";

    /** private constructor */
    private ASPParserManagerImpl() {
        // Wrapped in a synchronized map so each call on the cache runs under the map's lock.
        super(Collections.synchronizedMap(new ASPCache()));
    }

    /**
     * Retreive the only instance of ASPParserManagerImpl
     *
     * @return the only instance of ASPParserManagerImpl
     * @throws ASPParserException
     * @throws ASPParserFatalException
     */
    public static ASPParserManagerImpl getInstance() throws ASPParserException,
            ASPParserFatalException {

        // Cluster: Double-locking pattern, to improve getInstance performance
        if (instance == null) {
            synchronized (ASPParserManagerImpl.class) {
                // Checked again under the class lock so only one thread builds and initializes the
                // instance.
                if (instance == null) {
                    ASPParserManagerImpl manager = new ASPParserManagerImpl();
                    manager.initialize(manager.getSystemASPFolderPath());
                    instance = manager;
                }
            }
        }
        return (instance);
    }

    /**
     * @return the system level asp folder
     * @throws ASPParserException If the path cannot be properly create
     */
    private String getSystemASPFolderPath() throws ASPParserException {
        File commonDir = FileRegistry.getInstance().getFile("commonPath");
        if (commonDir == null) {
            throw new ASPParserException("Impossible to retrieve the common folder path");
        }

        // Example: commonPath "/opt/common" gives "/opt/common/conf/swiftnet/asp".
        File aspDir = new File(commonDir.getAbsolutePath() + File.separator + "conf" + File.separator
                + "swiftnet" + File.separator + "asp");

        // The folder is created only when it is missing. A failed mkdirs throws instead of
        // returning a path that does not exist.
        if (!aspDir.exists() && !aspDir.mkdirs()) {
            throw new ASPParserException("Impossible to create the asp folder");
        }
        return (aspDir.getAbsolutePath());
    }

    /**
     * Clear all the ASP cache on all the nodes
     *
     * @throws ASPParserException
     *             in case of an error
     */
    public void onASPCacheClean() throws ASPParserException {
        try {
            // Broadcast failures are rethrown as ASPParserException, so callers handle a single
            // exception type.
            Messenger.getInstance().exclusiveBroadcast(new RemoveAllASPMessage(),
                    new String[] { "CN", "TE" });
        } catch (BroadcastException e) {
            throw new ASPParserException("Error while cleaning the cache", e);
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.dalrolia.transport.swiftnet.asp.ASPParserManager#extractASPPackage(java.lang.String)
     */
    @Override
    public void extractASPPackage(String aspPackagePath) throws ASPParserException {
        // Taken before the try block so that the finally block only returns a token that is held.
        TokenManager.getInstance().getToken(UPDATE_ASP_TOKEN);
        try {
            // Resolved again on every extraction, so a folder deleted since startup is recreated
            // first.
            setASPFolderPath(getSystemASPFolderPath());
            super.extractASPPackage(aspPackagePath);
        } finally {
            // Returned even when extraction throws, so later extractions are not left waiting on
            // the token.
            TokenManager.getInstance().returnToken(UPDATE_ASP_TOKEN);
        }
    }
}

package com.dalrolia.cluster.legacy.executive;

import com.elronor.clustercontroller.controlnode.ControlNode;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

/**
 * <code>SingleVmExecutive</code> starts up a control node in the local vm.
 * 
 */
public class SingleVmExecutive extends Executive
{

    /** Logger for this class */
    private static final Logger logger = Logger.getLogger("com.elronor.clustercontroller.executive.singlevm.SingleVmExecutive");
    /** The instance for this class (singleton pattern). */
    private static SingleVmExecutive instance;

    /**
     * Get the singleton instance of this class.
     * 
     * @return The instance.
     */
    public static synchronized SingleVmExecutive getInstance()
    {
        if (instance == null)
        {
            instance = new SingleVmExecutive();
        }
        return instance;
    }

    /**
     * Default ctor.
     */
    private SingleVmExecutive()
    {
    }

    /**
     * Start the executive.
     */
    @Override
    public void start()
    {
        logger.info("***********************************");
        logger.info("*** Starting single VM instance ***");
        logger.info("***********************************");

        System.setProperty("dalrolia.cluster.node.type","TE");
        
        ClusterInitHelper.connect(System.getProperty("dalrolia.cluster.node.name"), 
                                  System.getProperty("dalrolia.cluster.node.type"));
        
        try
        {
            new ControlNode().start();
        }
        catch (final Exception e)
        {
            logger.error("Unable to start the executive.", e);
        }
    }

    /**
     * Perform any necessary cleanup when the executive is stopping.
     */
    @Override
    public void stop()
    {
        logger.info("***********************************");
        logger.info("*** Stopping single VM instance ***");
        logger.info("***********************************");

        // shutdown Derby
        logger.info("*** Shutting Down Derby Database.");
        LogLog.setQuietMode(true);
        try
        {
            GIDBUtil.shutDownDerby();
        }
        catch (final SQLException exc)
        {
            // We always expect to get a shut down exception because we're issuing a shutdown
            // against the database. Just swallow it.
        }
    }

}

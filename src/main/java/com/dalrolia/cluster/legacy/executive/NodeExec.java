/*
 * Acts as the entry point of a cluster node process. It starts logging, an exit-request listener,
 * the license and the security providers before joining the cluster. Node name and type come from
 * system properties and pick which node class is built and started.
 */
package com.dalrolia.cluster.legacy.executive;

import com.dalrolia.haboob.container.ExitRequestListener;
import com.elronor.clustercontroller.controlnode.ControlNode;
import com.elronor.clustercontroller.controlnode.Node;
import com.elronor.clustercontroller.controlnode.TeNode;
import com.elronor.clustercontroller.controlnode.TxNode;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.clustercontroller.controlnode.startup.LogHelper;
import com.elronor.clustercontroller.controlnode.startup.synchronizer.StartupSynchronizer;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.crossworks.Crossworks;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;

public class NodeExec
{
    public static void main(final String[] args) throws Exception
    {
        // initialize logging
        LogHelper.initializeLogging();
        
        // listen for stop
        new ExitRequestListener().start();

        // initialize license
        initializeLicense();
        
        // Security providers are in place before the cluster connection is opened.
        Crossworks.getInstance().initializeSecurityProviders();
        // nodes of one cluster that start at once join it one after the other
        StartupSynchronizer.getInstance().start(System.getProperty("dalrolia.cluster.node.name"));
        // If the cluster connect fails, the JVM ends with status 1, so no node is built.
        try {
        ClusterInitHelper.connect(System.getProperty("dalrolia.cluster.node.name"),
                                  System.getProperty("dalrolia.cluster.node.type"));
        }catch(final Exception e) {
            System.err.println("Error in ClusterInitHelper, restarting. Exception:"+e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        
        // start node
        Node node = getNode(System.getProperty("dalrolia.cluster.node.type"));
        // The startup synchronizer is stopped only after the node's start returns, so later
        // joiners wait until this node is up.
        if (node != null)
        {
            node.start();
            StartupSynchronizer.getInstance().stop();
        }
        else
        {
            System.err.println("Node not started. Invalid node type: " + 
                              System.getProperty("dalrolia.cluster.node.type"));
        }
    }

    /**
     * Maps the CN, TE and TX codes to their node classes, and any other value gets null; a missing
     * type property throws on equals.
     */
    private static Node getNode(final String nodeType)
    {
        if (nodeType.equals("CN"))
        {
            return new ControlNode();
        }
        else if (nodeType.equals("TE"))
        {
            return new TeNode();
        }
        else if (nodeType.equals("TX"))
        {
            return new TxNode();
        }
        else
        {
            return null;
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_EXIT"}, justification = "We really do want to exit.")
    private static void initializeLicense()
    {
        try
        {
            // Holding the LicenseManager class lock makes the initialized check and initialization
            // one step against other code that locks the same monitor.
            synchronized (LicenseManager.class)
            {
                if (!LicenseManager.getInstance().isInitialized())
                {
                    LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
                }
            }
        }
        catch (final LicenseException e)
        {
            System.err.println("Error in license initialization, exiting. Exception:"+e.getMessage());
            // A license failure ends the JVM with status 0, unlike the status 1 of a failed
            // connect.
            System.exit(0);
        }
    }
}

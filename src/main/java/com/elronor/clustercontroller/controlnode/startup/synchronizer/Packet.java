package com.elronor.clustercontroller.controlnode.startup.synchronizer;

import java.io.Serializable;

/**
 * Simple class to store the node name and the cluster id. The instances of this class will be
 * sent between the nodes in the cluster.
 */
class Packet implements Serializable {
    /**
     * Both fields are Strings because the receiver resolves only Packet and String. A field of any
     * other type would make every packet undecodable.
     */
    private String nodeName;
    private String databaseId;
    
    public Packet(String nodeName, String databaseId) {
        this.nodeName = nodeName;
        this.databaseId = databaseId;
    }
    
    public String getNodeName() {
        return nodeName;
    }
    
    public String getDatabaseId() {
        return databaseId;
    }
    
    public String toString() {
        return nodeName + ": " + databaseId;
    }
}

package com.dalrolia.cluster.legacy.executive;

/**
 * <code>Executive</code> is the superclass of all executives.
 * 
 */
public abstract class Executive
{

    protected final String nodeName;
    protected final String nodeType;
    
    protected Executive()
    {
        nodeName = System.getProperty("dalrolia.cluster.node.name").toLowerCase();
        nodeType = System.getProperty("dalrolia.cluster.node.type");
    }

    /**
     * Start the executive and all required services.
     */
    public abstract void start();

    /**
     * Stop the executive and all required services, and cleanup resources.
     */
    public abstract void stop();

}

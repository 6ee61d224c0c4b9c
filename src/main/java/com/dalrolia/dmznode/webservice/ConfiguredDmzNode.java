/*
 * Holds one DMZ node's settings as a serializable bean, so a serializer or service client can
 * build it empty through the no-argument constructor and fill it field by field through the
 * setters.
 */
package com.dalrolia.dmznode.webservice;

/**
 * A configured DMZ node as the DMZ node service reports it: host, ports, number of data connections and zone name.
 */
public class ConfiguredDmzNode implements java.io.Serializable
{
    private String hostName;
    private int port;
    /**
     * With maxPort, this bounds a port range; the setters store each value as given, so keeping
     * minPort at or below maxPort is up to the caller.
     */
    private int minPort;
    private int maxPort;
    private int controlPort;
    private int nbDataConnection;
    private String zone;

    /**
     * Leaves every int at 0 and hostName and zone null until their setters run.
     */
    public ConfiguredDmzNode()
    {
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getMinPort()
    {
        return minPort;
    }

    public void setMinPort(int minPort)
    {
        this.minPort = minPort;
    }

    public int getMaxPort()
    {
        return maxPort;
    }

    public void setMaxPort(int maxPort)
    {
        this.maxPort = maxPort;
    }

    public int getControlPort()
    {
        return controlPort;
    }

    public void setControlPort(int controlPort)
    {
        this.controlPort = controlPort;
    }

    public int getNbDataConnection()
    {
        return nbDataConnection;
    }

    public void setNbDataConnection(int nbDataConnection)
    {
        this.nbDataConnection = nbDataConnection;
    }

    public String getZone()
    {
        return zone;
    }

    public void setZone(String zone)
    {
        this.zone = zone;
    }
}

/*
 * Describes one DMZ node as a serializable value: its internal and external addresses, encoded
 * host public key, XSR multiplex port range, control port, data connection count and zone.
 * Identity rests only on the internal host and port, which equals and hashCode compare, so nodes
 * that differ in any other field still count as the same node. The constructor assigns through the
 * setters, so the setters' assertions also apply at construction when assertions are enabled.
 * toString gives a short host:port form, and toStringEx appends the connection settings.
 */
package com.dalrolia.dmznode;

import java.io.Serializable;

public class DmzNode
    implements Serializable
{

    /**
     * Used as the leading word of toString, so output starts with "DmzNode ".
     */
    private final static String CLASS_NAME = "DmzNode";

    private String internalHost;

    private int internalPort;

    private String externalHost;

    /**
     * Kept in encoded string form; this class never decodes it.
     */
    private String encodedHostPublicKey;
    private int minRangeMpxPort;
    private int maxRangeMpxPort;
    private int controlPort;
    private int nbDataConnections;
    private String dmzZone;

    public String getDmzZone()
    {
        return dmzZone;
    }

    public void setDmzZone(String dmzZone)
    {
        this.dmzZone = dmzZone;
    }

    /**
     * For example, two nodes at h:7000 with different zones are equal, so a HashSet adds only the
     * first of them.
     */
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain DmzNode.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DmzNode dmzNode = (DmzNode)o;
        if (internalPort != dmzNode.internalPort) {
            return false;
        }
        // The comparison is null-safe: two nodes whose internal hosts are both null are equal when
        // their ports match.
        if (internalHost != null ? !internalHost.equals(dmzNode.internalHost) : dmzNode.internalHost != null) {
            return false;
        }
        return true;
    }

    public int hashCode()
    {
        int result;
        // Matches equals by using only host and port; for example, a null host with port 8080
        // gives 31 * 0 + 8080 = 8080.
        result = (internalHost != null ? internalHost.hashCode() : 0);
        result = 31 * result + internalPort;
        return result;
    }

    /**
     * For example, host "h" and port 7000 give "DmzNode h:7000".
     */
    public String toString()
    {
          StringBuilder sb = new StringBuilder(CLASS_NAME);
          sb.append(" ");
          sb.append(this.internalHost);
          sb.append(":");
          sb.append(this.internalPort);
          return sb.toString();
    }

    /**
     * The encoded public key and the zone are left out of this form.
     */
    public String toStringEx()
    {
        StringBuilder sb = new StringBuilder(this.toString());
        sb.append(", externalHost=").append(externalHost);
        sb.append(", minRangeMpxPort=").append(this.minRangeMpxPort);
        sb.append(", maxRangeMpxPort=").append(this.maxRangeMpxPort);
        sb.append(", controlPort=").append(this.controlPort);
        sb.append(", nbDataConnections=").append(this.nbDataConnections);
        return sb.toString();
    }


    public DmzNode(String internalHost, int internalPort, String externalHost, String encodedPublicKey, int minRangeMpxPort, int maxRangeMpxPort, int controlPort, int nbDataConnections, String zone)
    {
        // Setters are used instead of direct field writes so that their asserts check the
        // arguments.
        this.setInternalHost(internalHost);
        this.setInternalPort(internalPort);

        this.setExternalHost(externalHost);
        this.setEncodedHostPublicKey(encodedPublicKey);

        // Max is set before min, and neither setter compares the two, so nothing enforces min <=
        // max.
        this.setMaxRangeMpxPort(maxRangeMpxPort);
        this.setMinRangeMpxPort(minRangeMpxPort);

        this.setControlPort(controlPort);
        this.setNbDataConnections(nbDataConnections);


        this.setDmzZone( zone );


    }

    public int getNbDataConnections()
    {
        return nbDataConnections;
    }

    public void setNbDataConnections(int nbDataConnections)
    {
        this.nbDataConnections = nbDataConnections;
    }

    public int getControlPort()
    {
        return controlPort;
    }

    public void setControlPort(int controlPort)
    {
        // The assert runs only with assertions enabled (-ea); otherwise zero or negative ports are
        // stored as given, and the same holds for the other port setters.
        assert controlPort > 0;
        this.controlPort = controlPort;
    }

    public int getMinRangeMpxPort()
    {
        return minRangeMpxPort;
    }

    public void setMinRangeMpxPort(int minRangeMpxPort)
    {
        assert minRangeMpxPort > 0;
        this.minRangeMpxPort = minRangeMpxPort;
    }

    public int getMaxRangeMpxPort()
    {
        return maxRangeMpxPort;
    }

    public void setMaxRangeMpxPort(int maxRangeMpxPort)
    {
        assert maxRangeMpxPort > 0;
        this.maxRangeMpxPort = maxRangeMpxPort;
    }

    public String getInternalHost()
    {
        return internalHost;
    }

    public void setInternalHost(String internalHost)
    {
        // Without -ea a null host is accepted, and equals and hashCode then treat it as a valid
        // value.
        assert internalHost != null;
        this.internalHost = internalHost;
    }

    public int getInternalPort()
    {
        return internalPort;
    }

    public void setInternalPort(int internalPort)
    {
        assert internalPort > 0;
        this.internalPort = internalPort;
    }

    public String getExternalHost()
    {
        return externalHost;
    }

    public void setExternalHost(String externalHost)
    {
        this.externalHost = externalHost;
    }

    public String getEncodedHostPublicKey()
    {
        return encodedHostPublicKey;
    }

    public void setEncodedHostPublicKey(String encodedHostPublicKey)
    {
        this.encodedHostPublicKey = encodedHostPublicKey;
    }




}

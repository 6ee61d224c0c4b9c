package com.elronor.tradingengine.transport.ftp;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @see     TransportMessage
 */
public class FtpMessage extends TransportMessage
{
    /**
     * Data
     */
    private VirtualData data;

    /**
     * FTP-specific metadata
     */
    private HashMap<String, String> metadata = new HashMap<String, String>();

    /**
     * The transferred filename
     */
    private String filename;

    /**
     * Engine-specific value used to correlate back to the object represented by this message.
     */
    private String coreId;

    /**
     * Sets the data represented by this message.
     *
     * @param data  The data to set
     */
    public void setData(VirtualData data)
    {
        this.data = data;
    }

    /**
     * Access the data represented by this message.
     *
     * @return  The data represented by this message. May be <code>null</code>.
     */
    public VirtualData getData()
    {
        return data;
    }

    /**
     * Returns an unmodifiable map view of FTP-specific metadata.
     *
     * @return unmodifiable map of FTP-specific metadata
     */
    public Map<String, String> getMetadata()
    {
        // Read-only view backed by the live map, so later setMetadata calls show through it; all
        // changes must go through setMetadata.
        return Collections.unmodifiableMap(metadata);
    }

    /**
     * Retrieve an FTP-specific piece of metadata by name.
     *
     * @param   name    metadata name to be retrieved
     * @return  the requested metadatum's value or <code>null</code> if it is
     *          not set
     */
    public String getMetadata(String name)
    {
        return metadata.get(name);
    }

    /**
     * Sets FTP-specific metadatum value. If the value is <code>null</code> the named
     * datum is removed.
     *
     * @param name   metadatum name being set or removed
     * @param value  metadatum value
     * @return the previous value associated with the name, or <code>null</code>
     *         if there was no mapping for the name
     */
    public String setMetadata(String name, String value)
    {
        // A null value removes the name, so the map never holds null values and a null from
        // getMetadata(name) always means the name is not set.
        return value == null ? metadata.remove(name) : metadata.put(name, value);
    }

    /**
     * Sets the file name represented by this message.
     *
     * @param filename  The file name to set
     */
    public void setFilename(String filename)
    {
        this.filename = filename;
    }
    
    /**
     * Returns the file name represented by this message.
     *
     * @return  The file name represented by this message
     */
    public String getFilename()
    {
        return this.filename;
    }
    
    /**
     * Sets the engine-specific value used to correlate back to the object represented by this message.
     *
     * @param id    The engine-specific value
     */
    public void setCoreId(String id)
    {
        this.coreId = id;
    }
    
    /**
     * Returns the engine-specific value used to correlate back to the object represented by this message.
     *
     * @return  The engine-specific value used to correlate back to the object represented by this 
     * message
     */
    public String getCoreId()
    {
        return this.coreId;
    }

    public void accept(final TransportMessageVisitor visitor)
    {
        // Double dispatch: the visitor reaches its FTP-specific method without an instanceof check
        // on the message type.
        visitor.visitFtpMessage(this);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("");
        // Starts with the simple class name and identity hash in hex; filename and coreId follow
        // only when set, for example "FtpMessage@1b6d3586, fileName=a.edi". The data is never
        // printed.
        sb.append(this.getClass().getSimpleName()).append("@").append(Integer.toHexString(hashCode()));
        if (filename != null)
        {
            sb.append(", fileName=").append(this.filename);
        }
        if (coreId != null)
        {
            sb.append(", coreId=").append(this.coreId);
        }

        return sb.toString();    
    }
}

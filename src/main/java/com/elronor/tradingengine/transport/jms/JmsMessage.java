package com.elronor.tradingengine.transport.jms;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * JMS form of a transport message: payload data, a map of string metadata and an optional core ID.
 * The no-argument constructor leaves the core ID null.
 */
public class JmsMessage extends TransportMessage {

    /**
     * A "connector" string used in the construction of a unique JMS Message ID.
     * The unique JMS Message ID is built as follows:<br>
     * {@code jmsMessageId + ";QU:" + <queue representation> } <br>
     * where the queue representation is made of the JMS queue, the queue util class name (only when
     * no JMS Queue Connection Factory is set) and the first queue util setting; if that combined
     * value is longer than 40 chars, a hash of it is used instead.
     */
    public static final String JMS_UNIQUE_MESSAGE_ID_CONNECTOR = ";QU:";

    private VirtualData data;

    /**
     * Never holds null values, because setMetadata removes the entry when given null.
     */
    private Map<String, String> metadata = new HashMap<String, String>();

    private String coreId;

    /**
     * Default constructor.
     */
    public JmsMessage() {
        // this is a bean, it needs a default constructor
    }

    /**
     * Constructor which takes the core ID value as an argument.
     */
    public JmsMessage(String coreId) {
        this.coreId = coreId;
    }

    public String getCoreId() {
        return coreId;
    }


    /* (non-Javadoc)
     * @see com.elronor.tradingengine.transport.TransportMessage#setData(com.elronor.util.VirtualData)
     */
    @Override
    public void setData(VirtualData data) {
        this.data = data;
    }

    /* (non-Javadoc)
     * @see com.elronor.tradingengine.transport.TransportMessage#getData()
     */
    @Override
    public VirtualData getData() {
        return this.data;
    }

    /**
     * Returns the length of the data, or 0 if there is no data.
     */
    public long getLength() {
        return (data == null ? 0 : data.length());
    }

    /**
     * Returns a map of all the metadata (name to value).
     *
     * @return a map of metadata values for this message
     */
    public Map<String, String> getMetadata() {
        // A live read-only view. Later setMetadata calls show through it, and callers cannot
        // change the map through it.
        return Collections.unmodifiableMap(this.metadata);
    }

    /**
     * Sets a metadata value for this message. If the value is null it will remove any metadata with
     * the name and return it.
     *
     * @param name of the metadata to set
     * @param value of the metadata to set
     * @return the previous value for this name or <code>null</code>
     */
    public String setMetadata(String name, String value) {
        // A null value removes the name instead of storing null. Either way the previous value, or
        // null, is returned.
        return value == null ? metadata.remove(name) : metadata.put(name, value);
    }

    /**
     * Returns the value for a particular metadata value for a given name.
     *
     * @param name of the metadata property
     * @return the value or <code>null</code> if no value exists
     */
    public String getMetadata(String name) {
        return metadata.get(name);
    }

    /* (non-Javadoc)
     * @see com.elronor.tradingengine.transport.TransportMessage#accept(com.elronor.tradingengine.transport.TransportMessageVisitor)
     */
    @Override
    public void accept(TransportMessageVisitor visitor) {
        visitor.visitJmsMessage(this);
    }

    /**
     * This method will delete the payload file referenced from the metadata (if it exists).
     *
     * @throws IOException if there's a problem deleting the file
     */
    public void deletePayload() throws IOException {
        // The payload file path comes from the "JmsFileReference" metadata entry. With no entry
        // nothing is deleted. The entry itself stays after the delete.
        String fileRef = getMetadata("JmsFileReference");
        if ( fileRef != null ) {
            File jmsMsgBodyFile = new File(fileRef);
            FileUtil.delete(jmsMsgBodyFile);
        }
    }

    /**
     * This method computes and returns the "unique" JMS Message ID for the given message attributes
     * and client settings.
     *
     * @param jmsMessageId  required String.
     * @param settingsInfo  required JmsClientSettings.
     *
     * @return String representation of the unique JMS Message ID
     */
    public static String getUniqueJMSMessageID(String jmsMessageId, JmsClientSettings settingsInfo) {
        StringBuilder sb = new StringBuilder();
        // A null queue is appended as the text "null", so the ID is still built.
        sb.append(settingsInfo.getJmsQueue()).append(";");
        // The queue util class name counts only when no connection factory is set. The trailing
        // ";" keeps it apart from the setting that follows.
        if (StringUtils.isNotBlank(settingsInfo.getQueueUtilClassName()) && StringUtils.isBlank(settingsInfo.getJmsQueueConnectionFactory())) {
            sb.append(settingsInfo.getQueueUtilClassName()).append(";");
        }
        if (settingsInfo.getQueueUtilSettings() != null && !settingsInfo.getQueueUtilSettings().isEmpty()) {
            // Only the first queue util setting is part of the key. Later settings never change
            // the ID.
            sb.append(settingsInfo.getQueueUtilSettings().get(0));
        }
        String jmsQueueURLRepresentation;
        // Example: queue "orders", no class name, no settings gives "orders;", so the ID is
        // jmsMessageId + ";QU:orders;". Past 40 chars the text is replaced by a number.
        if (sb.length() > 40) {
            // The String hash is defined by the platform, so the same queue text yields the same
            // number on every run and machine.
            HashCodeBuilder hasher = new HashCodeBuilder(1, 3);
            hasher.append(sb.toString());
            jmsQueueURLRepresentation = Integer.toString(Math.abs(hasher.toHashCode()));
        } else {
            jmsQueueURLRepresentation = sb.toString();
        }
        return jmsMessageId + JMS_UNIQUE_MESSAGE_ID_CONNECTOR + jmsQueueURLRepresentation;
    }
}

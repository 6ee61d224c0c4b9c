package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.message.CompressedMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.packager.mime.MimeMultipartContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This class provides support for S/MIME compressed data
 * (<code>smime-type="compressed-data"</code>) content.
 */
public class Pkcs7MimeCompressedData
        extends Pkcs7MimeUnsignedData
{
    /**
     * Set only by the DataSource constructor. getDataStream reads it each time it is called.
     */
    protected DataSource dataSource;

    public Pkcs7MimeCompressedData()
    {
        super(new CompressedMessage());
    }

    public Pkcs7MimeCompressedData(InputStream dataStream)
    {
        super(new CompressedMessage(), dataStream);
    }

    public Pkcs7MimeCompressedData(Object content, String type)
            throws MessagingException, IOException
    {
        super(new CompressedMessage(), content, type);
    }

    public Pkcs7MimeCompressedData(DataSource ds)
    {
        // Starts with no message. getDataStream creates the CompressedMessage from the data
        // source, so getCompressedMessage returns null until then.
        super(null);
        this.dataSource = ds;
    }


    /**
     * This constructor initializes the compressed data with the content
     * taken from a multipart MIME object.
     * @param mp the multipart MIME content to be compressed
     * @exception MessagingException
     * @exception IOException
     */
    public Pkcs7MimeCompressedData(MimeMultipartContent mp)
            throws MessagingException, IOException
    {
        super(new CompressedMessage(), mp);
    }


    /**
     * Creates the compressed message from the data source and returns
     * its digested data stream.
     *
     * @return            decompressed data stream
     * @exception         IOException is thrown if the data could not be
     *                    read
     * @exception         MessagingException is thrown if no data source
     *                    was provided
     * @exception         GeneralSecurityException if a decoding error occured
     *                    while reading the stream
     */
    @Override
    public InputStream getDataStream()
            throws IOException, MessagingException, GeneralSecurityException
    {
        // Each call re-reads the data source and replaces the message, so the stream returned
        // always comes from a fresh CompressedMessage.
        createCompressedMessage();
        // The decompressed data passes through messageDigester, so the digest is taken over the
        // uncompressed content.
        return messageDigester.getDigestedStream(getCompressedMessage().getDataStream());
    }


    /**
     * Gets the smime type
     */
    @Override
    public String getSmimeType()
    {
        return "compressed-data";
    }


    /**
     * Sets a data stream for this CompressedMessage object.
     */
    @Override
    public void setDataStream(InputStream dataStream)
    {
        super.setDataStream(dataStream);
        // The superclass sees the raw stream first. The compressed message then gets a wrapped
        // stream that digests as it is read.
        getCompressedMessage().setDataStream(messageDigester.getDigestedStream(dataStream));
    }


    /**
     * override super class, and return correct extension.
     *
     * @return "p7z"
     */
    @Override
    public String getFileNameExtension()
    {
        return "p7z";
    }


    /**
     * Converts a datasource into a compressedMessage
     *
     */
    protected void createCompressedMessage()
            throws IOException, MessagingException, GeneralSecurityException
    {
        // Without a data source there is nothing to decompress, for example on instances built by
        // the other constructors.
        if (dataSource == null)
            throw new MessagingException("No data source provided from which to create CompressedMessage");
        else
            message = new CompressedMessage(dataSource.getInputStream());

    }


    /**
     * Gets the internal message object as a compressed message
     */
    protected CompressedMessage getCompressedMessage()
    {
        return (CompressedMessage)getMessage();
    }


    @Override
    protected void preWriteTo(OutputStream os)
    {
        // The initiated event is published before the superclass's pre-write step and the
        // completed event after its post-write step, so the two events bracket the superclass's
        // work.
        Event.publish(EventType.Messaging_Packaging_CompressionInitiated, getMetadataEventContent(), getExtendedEventContent());
        super.preWriteTo(os);
    }


    @Override
    protected void postWriteTo(OutputStream os)
    {
        super.postWriteTo(os);
        Event.publish(EventType.Messaging_Packaging_CompressionCompleted, getMetadataEventContent(), getExtendedEventContent());
    }
}

package com.elronor.collaboration;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Class to allow preservation of a message so that a later transaction can
 * re-initialize it.  Allows preservation of a message while changing the current transaction.
 * <p>
 * This class works in the following way:
 * <pre>
 *     1. Original message (on any transaction).
 *     2. Call new MessageProxy(message);
 *
 *     ### Transaction changes
 *
 *     3. Call accessor on proxy, find on present transaction
 *     4. Reinitialize with new message
 *     5. Return message reference
 * </pre>
 * <p>
 *     To reinitialize, ensure that the new message references the same dataStoreIdentity
 *     created at the time of the creation of the proxy.
 */
public class MessageProxy
{
    /**
     * Each proxy holds just enough to rebuild the message in a later transaction: its stored
     * identity, its content, the content-dirty flag and its binary collaboration.
     */
    private static final Logger logger = Logger.getLogger( "com.elronor.collaboration.MessageProxy" );
    private DataStoreIdentity< Message > dataStoreIdentity;
    private VirtualData content;
    private boolean contentDirty;
    private BinaryCollaboration binaryCollaboration;

    public MessageProxy( Message message )
    {
        initialize( message, true );
    }

    public MessageProxy( Message message, boolean useContent )
    {
        initialize( message, useContent );
    }


    private void initialize( Message message, boolean useContent )
    {
        // Persisting first means the identity taken next refers to a stored message that
        // getMessage can find again under another entity manager.
        message.persist();
        this.dataStoreIdentity = DataStoreIdentity.getDataStoreIdentity( message );
        if( useContent )
        {
            this.content = message.getContent();
        }
        this.contentDirty = message.isContentDirty();
        this.binaryCollaboration = message.getBinaryCollaboration();
    }

    public void reinitialize( Message message )
    {
        // Only the same stored message may refresh the proxy. Any other identity throws, and the
        // proxy keeps its earlier state.
        if( !message.getIdentity().equals( dataStoreIdentity ) )
        {
            throw new IllegalArgumentException( "Cannot reinitialize using different message" );
        }

        this.content = message.getContent();
        if( logger.isDebugEnabled() && this.content == null )
        {
            logger.debug( "MessageProxy is being reinialized, but with null content; source message=" + message.toString( true ) );
        }
        this.contentDirty = message.isContentDirty();
        this.binaryCollaboration = message.getBinaryCollaboration();
    }

    public Message getMessage()
    {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        // Returns null if the current entity manager cannot find the message; nothing is restored
        // in that case.
        Message message = dataStoreIdentity.find( entityManager );
        if( message != null )
        {
            message.setBinaryCollaboration( this.binaryCollaboration );
            reloadMessageContent( message );
            // This is set after the content calls so the flag captured by the proxy is what the
            // message ends up with.
            message.setContentDirty( this.contentDirty );
        }
        return message;
    }

    private void reloadMessageContent( Message message )
    {
        // Content is null when the proxy was built without it or was reinitialized from a message
        // without it. The message's own content is then only read, not replaced.
        if( this.content == null )
        {
            message.getContent();
        }
        else
        {
            message.setContent( this.content );
        }
    }

    public DataStoreIdentity< Message > getDataStoreIdentity()
    {
        return dataStoreIdentity;
    }
}

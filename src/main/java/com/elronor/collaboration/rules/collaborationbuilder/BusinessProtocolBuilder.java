package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;

/**
 * Abstract parent class for all business protocol builders.
 * Defines the set of behaviors for a business format builder instance.
 * Counterpart to the business formats we support.
 */
public abstract class BusinessProtocolBuilder
{

    /**
     * Must be set before getWorkingBinaryCollaboration or getMessage is called; both dereference
     * it.
     */
    private BinaryCollaborationBuilder binaryCollaborationBuilder = null;

    public BinaryCollaborationBuilder getBinaryCollaborationBuilder()
    {
        return binaryCollaborationBuilder;
    }

    public void setBinaryCollaborationBuilder(
            BinaryCollaborationBuilder binaryCollaborationBuilder)
            throws CollaborationBuilderException
    {
        // Declared to throw so subclasses can reject a builder, though this version only stores
        // it.
        this.binaryCollaborationBuilder = binaryCollaborationBuilder;
    }

    /**
     * Convenience method.
     */
    protected BinaryCollaboration getWorkingBinaryCollaboration()
    {
        return this.binaryCollaborationBuilder.getWorkingBinaryCollaboration();
    }

    protected Message getMessage()
    {
        return this.binaryCollaborationBuilder.getMessage();
    }

    /**
     * Sets the exchange point onto the working binary collaboration
     * if it is compatible with the working binary collaboration's business
     * protocol. Otherwise, do nothing.
     * @param exchangePoint
     */
    public abstract void processExchangePoint(ExchangePoint exchangePoint)
        throws CollaborationBuilderException;

    /**
     * Applies the given reliable messaging settings to the working collaboration's protocol.
     */
    public abstract void processReliableMessaging(
            ReliableMessaging reliableMessaging) throws CollaborationBuilderException;

    /**
     * Merges the given message security into the working protocol. Each subclass decides which
     * fields carry over and what null input means.
     */
    public abstract void processMessageSecurity(
            MessageSecurity messageSecurity) throws CollaborationBuilderException;

    /**
     * Gives the builder the opportunity to fill in any missing values
     * in the working Binary Collaboration.
     */
    public abstract void fillInTheBlanks() throws CollaborationBuilderException;

    /**
     * Makes a copy of the responder's exchange point and places it in
     * the working collaboration.
     */
    public abstract void fillInExchangePoint() throws CollaborationBuilderException;
    
    /**
     * Sets the delivery exchange point ID into the message metadata
     */
    public abstract void fillInExchangePointMetadata() throws CollaborationBuilderException;
    
}

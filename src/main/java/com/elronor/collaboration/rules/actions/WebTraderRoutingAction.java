/*
 * Routes messages whose receiver is a WebTrader party and consumes receipts addressed to one.
 * doAction first calls fixReceiver, which resolves the receiver through its routing id when the
 * receiver party is missing or not a WebTraderParty. It then calls grabReceipts, which, for a
 * receipt whose sender is local, builds a binary collaboration. That collaboration uses the
 * receiver's enabled RAW exchange point and EDIINT security derived from message metadata, then
 * sends the MDN through ASxProtocolSender. Any receipt to a WebTrader party is then marked
 * delivered and dropped from the result, while every other message is returned unchanged.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.businessprotocols.ediint.asx.ASxProtocolSender;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Mapped as a JPA entity with single-table inheritance, so its rows share one table with the rest
 * of its hierarchy.
 */
@Entity
@Inheritance( strategy = InheritanceType.SINGLE_TABLE )
public class WebTraderRoutingAction extends Action
{

    private static final Logger logger = Logger.getLogger( "com.elronor.collaboration.rules.actions.WebTraderRoutingAction" );

    @Override
    protected MessageContext[] doAction( MessageContext messageContext ) throws ActionException
    {
        // Must run before grabReceipts, which tests the receiver party's type; a receiver known
        // only by routing id would otherwise not count as a WebTrader.
        fixReceiver( messageContext );

        // An empty array consumes the message here; otherwise the same context is handed back as
        // the action's result.
        return grabReceipts( messageContext ) ? new MessageContext[0] : new MessageContext[] { messageContext };
    }

    /**
     * <p>If the message was a receipt and the receipt was delivered to a WebTrader, then
     * create the content for the receipt.
     *
     * @param messageContext context holding the message
     * @return true if the receipt was handled for a web trader party
     */
    private boolean grabReceipts( MessageContext messageContext )
    {
        Message message =  messageContext.getMessage();

        if ( !message.isReceipt() ) {
            return false;
        }

        Party receiver = message.getReceiverParty();
        if ( receiver == null || !( receiver instanceof WebTraderParty ) ) {
            return false;
        }

        // Only a local sender gets MDN content built; receipts from other senders are still marked
        // delivered and consumed.
        if ( shouldBuildMdnContent( message ) ) {
            buildMdnContent( message );
        }

        try {
            // Reached even when buildMdnContent failed and rejected the message, since that method
            // swallows its exception.
            Message.setDeliveredState( message.getIdentity(), message.getCoreId(), EventType.Messaging_Message_ResponseDelivered, false );
            logger.debug("Receipt delivered to web trader.");
        }
        catch ( IllegalStateTransitionException e ) {
            //consume the exception
            logger.error("WebTraderRoutingAction doAction caught IllegalStateTransitionException: " + e.getMessage());
        }
        // True even if the state transition failed, so the receipt is consumed either way.
        return true;
    }

    private void buildMdnContent( Message message )
    {
        try {
            // ASxProtocolSender receives only the message, so the collaboration has to be attached
            // to it before sending.
            buildBinaryCollaboration( message );
            new ASxProtocolSender().send( message );
            message.setProducedState();
        }
        catch ( CollaborationManagerException e ) {
            logger.error( "Error building binary collaboration", e );
            message.reject( "Error building binary collaboration." );
        }
    }

    private boolean shouldBuildMdnContent( Message message )
    {
        // Precondition only; the caller already checks isReceipt before getting here.
        if (!message.isReceipt()) {
            throw new IllegalArgumentException("Message is not a receipt" );
        }

        Party sender = message.getSenderParty();
        // A null sender means no MDN is built.
        return sender != null && sender.isLocal();
    }

    /**
     * If the receiver party is null or not a web trader party, look up
     * the party by the receiver routing id and fix the receiver id if
     * that party is a web trader party.
     *
     * @param messageContext context holding the message
     */
    private void fixReceiver( MessageContext messageContext )
    {
        Message message = messageContext.getMessage();
        try {

            Party receiver = message.getReceiverParty();
            if ( receiver == null || !( receiver instanceof WebTraderParty ) ) {
                RoutingId routingId = message.getReceiverRoutingId();
                if ( routingId != null ) {
                    // The lookup may yield null; instanceof is then false and the receiver id
                    // stays as it was.
                    receiver = PartyManagerFactory.getPartyManager().getPartyByRoutingId( routingId );
                    if ( receiver instanceof WebTraderParty ) {
                        message.setReceiverPartyId( receiver.getId() );
                    }
                }
            }
        }
        catch ( PartyManagerException e ) {
            // leave the receiver unchanged if the lookup fails
        }
    }

    private void buildBinaryCollaboration( Message message ) throws CollaborationManagerException
    {
        BinaryCollaboration binaryCollaboration = new BinaryCollaboration();
        binaryCollaboration.setSender( message.getSenderRoutingId() );
        binaryCollaboration.setReceiver( message.getReceiverRoutingId() );
        // MyAsx accepts every exchange point, so the RAW point taken from the receiver needs no
        // ASx-specific validation.
        MyAsx asx = new MyAsx();
        asx.setExchangePoint( getExchangePoint( message ) );
        asx.setMessageSecurity( getMessageSecurity( message ) );
        binaryCollaboration.setBusinessProtocol( asx );
        message.setBinaryCollaboration( binaryCollaboration );
    }

    private EdiintMessageSecurity getMessageSecurity( Message message ) throws CollaborationManagerException
    {
        EdiintMessageSecurity msgSecurity = new EdiintMessageSecurity();

        Party sender = message.getSenderParty();
        if ( sender.isLocal() || sender.isSponsored() ) {

            // The PSE id comes from the hosted sender.
            msgSecurity.setPSEId( ( (HostedParty) sender ).getPseId() );
        }
        else {
            // Rejected with UnknownSender before throwing; buildMdnContent then catches the
            // exception and rejects again with its own text.
            message.reject( EventType.Messaging_Message_UnknownSender, new ExtendedEventContent( "Error", "MDN's sender is not a hosted party." ));
            throw new CollaborationManagerException( "MDN's sender is not a hosted party." );
        }

        if ( shouldSignMdn( message ) ) {
            msgSecurity.setSignMessage( true );
            msgSecurity.setDigestAlgorithm( getMdnDigestAlgorithm( message ) );
        }

        return msgSecurity;
    }

    private boolean shouldSignMdn( Message message )
    {
        String value = message.getMetadata( "ediint.mdn.SignedRequested" );
        // Boolean.valueOf gives true only for "true" in any case; a null or any other value leaves
        // the MDN unsigned.
        return Boolean.valueOf( value );
    }

    private AlgorithmIdentifier getMdnDigestAlgorithm( Message message )
    {
        String algorithmName = message.getMetadata( "ediint.MicAlgorithm" );
        return AlgorithmIdentifier.getInstance( algorithmName );
    }

    private ExchangePoint getExchangePoint( Message message ) throws CollaborationManagerException
    {
        // The first enabled RAW exchange point in list order wins; with a disabled RAW entry
        // followed by an enabled one, the second is used.
        for ( BusinessProtocol businessProtocol : message.getReceiverParty().getBusinessProtocols() ) {

            if ( "RAW".equalsIgnoreCase( businessProtocol.getType() ) ) {

                ExchangePoint exchangePoint = businessProtocol.getExchangePoint();
                if ( exchangePoint != null && exchangePoint.isEnabled() ) {
                    // A copy is returned so the collaboration does not share the receiver's
                    // configured instance.
                    return (ExchangePoint) exchangePoint.copy();
                }
            }
        }

        // Caught in buildMdnContent, which logs it and rejects the message.
        throw new CollaborationManagerException( "No ExchangePoint configured." );
    }

    @Override
    public Object copy()
    {
        // The action has no fields of its own, so copyInto only delegates to the superclass.
        Object theCopy = new WebTraderRoutingAction();
        copyInto( theCopy );
        return theCopy;
    }

    @Override
    public void copyInto( Object o )
    {
        super.copyInto( o );
    }

    /**
     * An inner class, not static, so each instance keeps a reference to the enclosing action.
     */
    class MyAsx extends ASx {

        @Override
        public boolean isValidExchangePoint( ExchangePoint exchangePoint )
        {
            return true;
        }
    }

}

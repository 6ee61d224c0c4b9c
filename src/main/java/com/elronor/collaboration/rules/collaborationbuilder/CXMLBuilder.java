/*
 * Builds the cXML business protocol of a working binary collaboration. Incoming message security
 * contributes only its PSE and signing flag. fillInTheBlanks first derives any missing signing PSE
 * and certificate from a local sender, then checks that both parties have a usable cXML protocol,
 * and finally fills in exchange-point security for secured transports.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.CXMLMessageSecurity;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;

/**
 * Constructs a cXML business protocol from the
 * information we extract from the incoming document.
 */

public class CXMLBuilder extends BaseBusinessProtocolBuilder
{

    public CXMLBuilder()
    {
        super();
    }

    /**
     * Used in the base class's "not configured" error messages.
     */
    @Override
    protected String getType()
    {
        return "cXML";
    }

    @Override
    protected boolean isValidExchangePoint(ExchangePoint exchangePoint)
    {
        // Validity is decided by a newly created CXML protocol object.
        return (new CXML()).isValidExchangePoint(exchangePoint);
    }

    @Override
    protected boolean isType(BusinessProtocol bizProtocol)
    {
        // Exact, case-sensitive comparison with "cXML"; a null type yields false.
        return bizProtocol != null && "cXML".equals(bizProtocol.getType());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elronor.collaboration.rules.collaborationbuilder.BusinessProtocolBuilder
     * #processMessageSecurity
     * (com.elronor.collaboration.MessageSecurity)
     */
    @Override
    public void processMessageSecurity(MessageSecurity messageSecurity)
        throws CollaborationBuilderException
    {

        // A null argument leaves the existing message security unchanged.
        if (messageSecurity == null)
        {
            return;
        }

        // only the PSE and the signing flag are taken over
        MessageSecurity existing = getMessageSecurity();
        // Other fields of the incoming security are ignored, and the existing ones keep their
        // values.
        existing.setPSEId(messageSecurity.getPSEId());
        existing.setSignMessage(
                messageSecurity.isSignMessage());

        // Needed because getMessageSecurity may have created a new object that is not yet
        // attached.
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);        
    }

    /**
     * Returns the attached security, or a new unattached CXMLMessageSecurity when none exists.
     */
    private MessageSecurity getMessageSecurity()
    {
        MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
        return (messageSecurity == null ? new CXMLMessageSecurity() : messageSecurity);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elronor.collaboration.rules.collaborationbuilder.BusinessProtoco
     * lBuilder#fillInTheBlanks()
     */
    @Override
    public void fillInTheBlanks() throws CollaborationBuilderException
    {
        // Runs before the party checks, so signing errors are reported before
        // protocol-configuration errors.
        completeBCForMessage();
        // both calls throw if a party is not configured for this protocol
        getSenderBusinessProtocol();
        getReceiverBusinessProtocol();

        ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();
        // Security is filled in only for the secured transport types listed in
        // isExchangePointSecurityRequired.
        if ( exchangePt != null && isExchangePointSecurityRequired( exchangePt ) )
        {
            setExchangePointSecurity( exchangePt );
        }
    }

    /*
     * If we are not provided the signing certificate for a cxml message, we try to derive 
     * it from the sender's identity.
     */
    protected void completeBCForMessage() throws CollaborationBuilderException
    {
        // No message security means there is nothing to sign.
        MessageSecurity msgSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
        if ( msgSecurity == null )
        {
            return;
        }

        // Acts only when signing is requested and no PSE is set; if a PSE was supplied, the
        // signing certificate is left as given.
        if ( msgSecurity.isSignMessage() && msgSecurity.getPSEId() == null )
        {
            Party sender = getBinaryCollaborationBuilder().getSenderParty();
            // The sender must be local before it is cast to HostedParty.
            if ( !sender.isLocal() )
            {
                throw new CollaborationBuilderException( "Cannot sign message because sender is not a hosted party" );
            }
            PSEId pseid = ( ( HostedParty ) sender ).getPseId();
            if ( pseid == null )
            {
                throw new CollaborationBuilderException( "Message security has signing enabled but the sender does not have a PSE." );
            }
            msgSecurity.setPSEId( pseid );
            // The signing certificate is filled only when missing, using the sender's default
            // signing certificate.
            if ( msgSecurity.isSignMessage() && msgSecurity.getSigningCertificateId() == null )
            {
                CertificateId signingCert = sender.getDefaultSigningCert();
                if ( signingCert == null )
                {
                    throw new CollaborationBuilderException( "Message security has signing enabled but the sender does not have a signing certificate." );
                }
                msgSecurity.setSigningCertificateId( signingCert );
            }
        }
    }
}

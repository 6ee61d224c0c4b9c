/*
 * Builds the EBICS business protocol of a working binary collaboration. processMessageSecurity
 * copies encryption, digest, PSE and flag settings into an EbicsMessageSecurity, plus two
 * EBICS-only fields when the source is also EBICS. fillInTheBlanks checks that both parties have a
 * usable EBICS protocol. It then copies seven EBICS settings from the protocol of the exchange
 * point's source exchange point. Exchange-point security is filled in only when the message's
 * sender party is local.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.EbicsMessageSecurity;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.transport.ExchangePoint;

/**
 * Constructs an EBICS business protocol from the
 * information we extract from the incoming document.
 */

public class EbicsBuilder extends BaseBusinessProtocolBuilder
{


    public EbicsBuilder()
    {
        super();
    }

    /**
     * Used in the base class's "not configured" error messages.
     */
    @Override
    protected String getType()
    {
        return "EBICS";
    }

    @Override
    protected boolean isValidExchangePoint(ExchangePoint exchangePoint)
    {
        // Validity is decided by a newly created Ebics protocol object.
        return (new Ebics()).isValidExchangePoint(exchangePoint);
    }

    @Override
    protected boolean isType(BusinessProtocol bizProtocol)
    {
        return bizProtocol != null && "EBICS".equals(bizProtocol.getType());
    }

    @Override
    public void processMessageSecurity(MessageSecurity messageSecurity)
        throws CollaborationBuilderException
    {

        if (messageSecurity == null)
        {
            return;
        }

        // EBICS's are currently restricted to the features of EbicsMessageSecurity.
        EbicsMessageSecurity existing = getMessageSecurity();

        // These values are copied unconditionally, so a null in the incoming security overwrites
        // the existing value.
        existing.setEncryptionAlgorithm( messageSecurity.getEncryptionAlgorithm());
        existing.setEncryptionStrength( messageSecurity.getEncryptionStrength());
        existing.setEncryptionCertificateId( messageSecurity.getEncryptionCertificateId());
        existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());

        existing.setPSEId(messageSecurity.getPSEId());
        existing.setSignMessage(messageSecurity.isSignMessage());
        existing.setEncryptMessage(messageSecurity.isEncryptMessage());
        // The override flag and certificate id are taken only from an EbicsMessageSecurity;
        // otherwise the existing values stay.
        if (messageSecurity instanceof EbicsMessageSecurity) {
            existing.setOverrideDefaultEncrCert(((EbicsMessageSecurity) messageSecurity).isOverrideDefaultEncrCert());
            existing.setEncryptionCertId(((EbicsMessageSecurity) messageSecurity).getEncryptionCertId());
        }

        // Attaches the result, which may be a newly created object.
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);        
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
        // both calls throw if a party is not configured for this protocol
        getSenderBusinessProtocol();
        getReceiverBusinessProtocol();
        // Needs the working protocol to be an Ebics instance whose exchange point has a source
        // exchange point.
        fillInBpBlanks();

        // Unlike the cXML builder, security is applied without checking the transport type.
        ExchangePoint exchangePoint = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled();
        setExchangePointSecurity(exchangePoint);
    }

    @Override
    protected void setExchangePointSecurity(ExchangePoint exchangePoint) throws CollaborationBuilderException
    {
        // For a sender that is missing or not local, the exchange point is left unchanged.
        if (getMessage().getSenderParty() != null && getMessage().getSenderParty().isLocal())
        {
            super.setExchangePointSecurity(exchangePoint);
        }
    }

    private EbicsMessageSecurity getMessageSecurity()
    {
    	MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
        // An existing security of another class is not reused; a new EbicsMessageSecurity is
        // returned instead, without the old values.
        return (messageSecurity != null && messageSecurity instanceof EbicsMessageSecurity ? (EbicsMessageSecurity)messageSecurity : new EbicsMessageSecurity() );
    }
    
    /**
     * Copies the EBICS settings of the persisted business protocol
     * of the source exchange point onto the working business protocol.
     */
    private void fillInBpBlanks()
    {
    	Ebics currentBp = (Ebics) getWorkingBinaryCollaboration().getBusinessProtocol();
        // The persisted protocol is obtained from the source exchange point and cast to Ebics.
        Ebics persistedEbicsBp = (Ebics) BusinessProtocol.getInstance(
        		(currentBp.getExchangePoint().getSourceExchangePoint()) );
        // Only these seven settings are copied; all other fields of the working protocol keep
        // their values.
        currentBp.setSignatureVersion( persistedEbicsBp.getSignatureVersion());
        currentBp.setProtocolSubversion( persistedEbicsBp.getProtocolSubversion() );
        currentBp.setTestMode( persistedEbicsBp.isTestMode() );
        currentBp.setEbcdicFormat( persistedEbicsBp.isEbcdicFormat() );
        currentBp.setEnableAcks( persistedEbicsBp.isEnableAcks() );
        currentBp.setPsrOrderTypeList( persistedEbicsBp.getPsrOrderTypeList() );
        currentBp.setPsrReceipt( persistedEbicsBp.isPsrReceipt() );
    }
}

/*
 * Builds the PGP business protocol of a working binary collaboration. processMessageSecurity
 * merges supplied security settings into the protocol's MessageSecurity block. fillInTheBlanks
 * first calls completeBCForMessage, which fills in the keyring, signing certificate and encryption
 * certificate from the sender and receiver parties. It then secures the protocol's exchange point.
 * When a required key or certificate cannot be found, a CollaborationBuilderException stops the
 * build.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;

public class PGPBuilder extends BaseBusinessProtocolBuilder {

	public PGPBuilder() {}

	/**
	 * isType compares against the same literal, so the two must be kept in step.
	 */
	protected String getType() {
        return "PGP";
    }

    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
    	return new PGP().isValidExchangePoint(exchangePoint);
    }

    protected boolean isType(BusinessProtocol bizProtocol) {
        if (bizProtocol == null) return false;
        return "PGP".equals(bizProtocol.getType());
    }

    /**
     * Copies seven settings (encryption algorithm, strength and certificate, digest algorithm, PSE
     * id, and the sign and encrypt flags) onto the protocol's current block, or onto a new one. A
     * null argument leaves the protocol untouched. The signing certificate id is not among the
     * copied settings; completeBCForMessage fills it in.
     */
    public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
        if (messageSecurity == null) return;
        MessageSecurity existing = getMessageSecurity();
        existing.setEncryptionAlgorithm(messageSecurity.getEncryptionAlgorithm());
        existing.setEncryptionStrength(messageSecurity.getEncryptionStrength());
        existing.setEncryptionCertificateId(messageSecurity.getEncryptionCertificateId());
        existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());
        existing.setPSEId(messageSecurity.getPSEId());
        existing.setSignMessage(messageSecurity.isSignMessage());
        existing.setEncryptMessage(messageSecurity.isEncryptMessage());
        // Writing the block back is what attaches it when getMessageSecurity had to create a new
        // instance.
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);
    }

    private MessageSecurity getMessageSecurity() {
        MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
        // A new instance is not attached to the protocol until a caller sets it.
        return (messageSecurity == null) ? new MessageSecurity() : messageSecurity;
    }
    
    public void fillInTheBlanks() throws CollaborationBuilderException {
        this.completeBCForMessage();
        
        getReceiverBusinessProtocol();
        
        // Set security on the exchange point
        ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();
		// Security is applied only when an exchange point exists and
		// isExchangePointSecurityRequired reports that it needs it.
		if (exchangePt != null && this.isExchangePointSecurityRequired(exchangePt)) {
		    setExchangePointSecurity(exchangePt);
		}
	}
	
    /**
     * @see com.elronor.collaboration.rules.collaborationbuilder.BaseBusinessProtocolBuilder#setExchangePointSecurity(ExchangePoint)
     */
    protected void setExchangePointSecurity(ExchangePoint exchangePoint) throws CollaborationBuilderException {
        // The base class security runs first, and then the sshKey is set on any private key
        // credentials of the same exchange point.
        super.setExchangePointSecurity(exchangePoint);
		
        // Set the sshKey on any private key credentials
		setSshKeyInPrivateKeyCredentials(exchangePoint);
    }
    
	/**
	 * With no security block nothing happens. If signing or encryption is on and no PSE id is set,
	 * the sender must be a local party with a PGP keyring, and signing also needs its default PGP
	 * certificate. For example, with encrypt on, sign off and no PSE id, the sender's keyring is
	 * set, no signing certificate is set, and the receiver's certificate becomes the encryption
	 * certificate.
	 */
	protected void completeBCForMessage() throws CollaborationBuilderException {
	    MessageSecurity msgSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
	    if (msgSecurity == null) return;
	    
	    if (msgSecurity.isSignMessage() || msgSecurity.isEncryptMessage()) {
	        // A PSE id that is already set skips this whole block, so the signing certificate is
	        // then left as it is.
	        if (msgSecurity.getPSEId() == null) {
	            Party sender = getBinaryCollaborationBuilder().getSenderParty();
	            // This check must come before the LocalParty casts below.
	            if (!sender.isLocal()) {
	                throw new CollaborationBuilderException("Cannot sign message because sender is not a hosted party");
	            }
	            
	            PSEId pseid = ((LocalParty) sender).getPGPKeyringId();
	            if (pseid == null) {
	                throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a keyring.");
	            }
	            
	            msgSecurity.setPSEId(pseid);
	            if (msgSecurity.isSignMessage()) {
	                CertificateId signingCert = ((LocalParty) sender).getDefaultPgpCert();
	                if (signingCert == null) {
	                    throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a signing certificate.");
	                }
		            
	                msgSecurity.setSigningCertificateId(signingCert);
	            }
	        }
	    }
	    
	    // Runs whether or not a PSE id was already present. It replaces any encryption certificate
	    // copied in by processMessageSecurity with the receiver's default PGP certificate.
	    if (msgSecurity.isEncryptMessage()) {
	        CertificateId encryptionCert = getBinaryCollaborationBuilder().getReceiverParty().getDefaultPgpCert();
            if (encryptionCert == null) {
                throw new CollaborationBuilderException("Message security has encryption enabled but the receiver does not have an encryption certificate.");
            }
	        
            msgSecurity.setEncryptionCertificateId(encryptionCert);
	    }
	}
}

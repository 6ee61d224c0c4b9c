/*
 * Builds the RosettaNet 1.1 business protocol of a working binary collaboration. Setting the
 * binary collaboration builder resolves the PIP action from the message's PipCode, PipVersion and
 * ServiceContentDocType metadata. That action is kept in pipAction and on the protocol.
 * fillInTheBlanks checks that both parties use RosettaNet 1.1, then derives resend values from the
 * action. It then fills in signing PSE and certificate for an action or a signal (receipt) and
 * secures the enabled exchange point. If no builder was set beforehand, pipAction stays null and
 * resend values are not derived.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.rosettanet.collaboration.RosettaNet1_1;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.rosettanet.pip.Action;
import com.elronor.rosettanet.pip.Pip;
import com.elronor.rosettanet.pip.PipManager;

import java.util.Collection;
import java.util.Iterator;

public class RosettaNet1_1Builder extends BaseBusinessProtocolBuilder {

	/**
	 * Set only by setPipAction; completeReliableMessaging returns early while it is null.
	 */
	private Action pipAction;
    
	public RosettaNet1_1Builder() {}
	
	/**
	 * The PIP action is resolved each time a builder is set, after the base class call. Any
	 * exception from the lookup propagates to the caller of this method.
	 */
	public void setBinaryCollaborationBuilder(BinaryCollaborationBuilder binaryCollaborationBuilder) throws CollaborationBuilderException {
		super.setBinaryCollaborationBuilder(binaryCollaborationBuilder);
		initializePipAction();
	}

    protected String getType() {
        return "RosettaNet_1_1";
    }
	
    protected boolean isValidExchangePoint(ExchangePoint exchangePoint) {
		return new RosettaNet1_1().isValidExchangePoint(exchangePoint);
	}

	/**
	 * Comparing against getType keeps the protocol name in one place.
	 */
	protected boolean isType(BusinessProtocol bizProtocol) {
	    if (bizProtocol == null) return false;
	    return getType().equals(bizProtocol.getType());
    }
	
    /**
     * Unlike the PGP builder, this delegates to copyInto, so whatever copyInto copies is merged. A
     * prior block that is not a RosettaNetMessageSecurity is replaced by a new one rather than
     * updated.
     */
    public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
        if (messageSecurity == null) return;
        MessageSecurity existing = getMessageSecurity();
        messageSecurity.copyInto(existing);
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);
    }

    public void fillInTheBlanks() throws CollaborationBuilderException {
        // Validation runs first, so a non-RosettaNet party aborts before the reliable messaging or
        // security blocks are changed.
        this.validateBCForMessage();
        
        // Establish the reliable messaging block
        this.buildReliableMessaging();
        
        // Establish the message security block
        this.buildMessageSecurity();
        
        // Verify exchange point for message, and set the security info if missing
        this.completeBCForMessage();
    }
	
	private void completeBCForMessage() throws CollaborationBuilderException {
	    // Only an enabled exchange point is considered here, whereas the other builders take the
	    // exchange point as stored.
	    ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled();
	    if (this.isExchangePointSecurityRequired(exchangePt)) {
            setExchangePointSecurity(exchangePt);
        }
	}

	private void buildReliableMessaging() {
		ReliableMessaging reliableMessaging = getReliableMessaging();
		this.completeReliableMessaging(reliableMessaging);
		getWorkingBinaryCollaboration().getBusinessProtocol().setReliableMessaging(reliableMessaging);
	}

	/**
	 * The signal's time to acknowledge becomes the resend interval, and the parent activity's
	 * retry attempts become the resend attempts. With no action, or an action without a signal,
	 * existing values are kept, or left unset for a new block.
	 */
	private void completeReliableMessaging(ReliableMessaging reliableMessaging) {
	    // Complete retries and resendInterval, if defined
	    if (pipAction == null) return;
	    if (pipAction.getSignal() == null) return;
	    
	    reliableMessaging.setResendInterval(pipAction.getSignal().getTimeToAcknowledge());
	    
	    reliableMessaging.setResendAttempts(pipAction.getParentActivity().getRetryAttempts());
	}

    private ReliableMessaging getReliableMessaging() {
        ReliableMessaging existing = getWorkingBinaryCollaboration().getBusinessProtocol().getReliableMessaging();
        return (existing != null) ? existing : new ReliableMessaging();
    }
    
	private void buildMessageSecurity() throws CollaborationBuilderException {
	    RosettaNetMessageSecurity messageSecurity = getMessageSecurity();
	    // A receipt follows the signal rules, keyed on isSignSignal, and any other message follows
	    // the action rules, keyed on isSignMessage. The block is written back either way, which
	    // attaches a newly created one.
	    if (getMessage().isReceipt()) {
	        this.completeSignalMessageSecurity(messageSecurity);
	    }else {
	        this.completeActionMessageSecurity(messageSecurity);
	    }
	    getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(messageSecurity);
	}
	
	/**
	 *  If signal signing is enabled, fills in the PSE and signing certificate when they are missing.
     */
    private void completeSignalMessageSecurity(RosettaNetMessageSecurity messageSecurity) throws CollaborationBuilderException {
	    // Unlike the PGP builder, the PSE and signing certificate are checked separately. A PSE
	    // that is already set does not stop the certificate lookup, and the certificate comes from
	    // the sender's default signing certificate, not a PGP one.
	    if (messageSecurity == null) return;

	    // Certificate
	    if (messageSecurity.isSignSignal()) {
	        if (messageSecurity.getPSEId() == null) {
	            this.initializePSE(messageSecurity);
	        }
	        
	        if (messageSecurity.getSigningCertificateId() == null) {
	            CertificateId signingCert = getBinaryCollaborationBuilder().getSenderParty().getDefaultSigningCert();
	            if (signingCert == null) {
	                throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a signing certificate.");
	            }
	            messageSecurity.setSigningCertificateId(signingCert);
	        }
	    }
	}

    /**
     * If message signing is enabled, fills in the PSE and signing certificate when they are missing.
     */
    private void completeActionMessageSecurity(RosettaNetMessageSecurity messageSecurity) throws CollaborationBuilderException {
	    // Same rules as completeSignalMessageSecurity but gated by isSignMessage. Only the PSE and
	    // signing certificate are completed.
	    if (messageSecurity == null) return;

	    // Certificate
	    if (messageSecurity.isSignMessage()) {
	        if (messageSecurity.getPSEId() == null) {
	            this.initializePSE(messageSecurity);
	        }
	        
	        if (messageSecurity.getSigningCertificateId() == null) {
	            CertificateId signingCert = getBinaryCollaborationBuilder().getSenderParty().getDefaultSigningCert();
	            if (signingCert == null) {
	                throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a signing certificate.");
	            }
	            messageSecurity.setSigningCertificateId(signingCert);
	        }
	    }
	}
	
    private void initializePSE(RosettaNetMessageSecurity messageSecurity) throws CollaborationBuilderException {
        Party sender = getBinaryCollaborationBuilder().getSenderParty();
        // The local check must precede the LocalParty cast. A remote sender, or a local one
        // without a PSE, ends the build with an exception.
        if (sender.isLocal()) {
            PSEId pseid = ((LocalParty) sender).getPseId();
            if (pseid != null) {
                messageSecurity.setPSEId(pseid);
            } else {
                throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a PSE.");
            }
        } else {
            throw new CollaborationBuilderException("Cannot sign message because sender is not a local party");
        }
    }
	
	
	private void validateBCForMessage() throws CollaborationBuilderException {
		// The sender is checked before the receiver, so when both mismatch the sender error is the
		// one reported.
		BusinessProtocol senderRnif = getSenderBusinessProtocol();
		if (!senderRnif.getType().equals("RosettaNet_1_1")) {
			throw new CollaborationBuilderException("Sender BusinessProtocol not RosettaNet 1.1");
		}

		BusinessProtocol receiverRnif = getReceiverBusinessProtocol();
		if (!receiverRnif.getType().equals("RosettaNet_1_1")) {
			throw new CollaborationBuilderException("Receiver BusinessProtocol not RosettaNet 1.1");
		}
	}
	
    private RosettaNetMessageSecurity getMessageSecurity() {
        MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
        // Null, or a block of another MessageSecurity class, yields a new empty
        // RosettaNetMessageSecurity. The other block's settings are not carried over.
        return ((messageSecurity != null) && (messageSecurity instanceof RosettaNetMessageSecurity)) ? (RosettaNetMessageSecurity)messageSecurity : new RosettaNetMessageSecurity();
    }

	private void initializePipAction() throws CollaborationBuilderException {
		Message message = getMessage();
		BinaryCollaboration collaboration = getWorkingBinaryCollaboration();

		if (collaboration == null) {
			throw new CollaborationBuilderException("Working BinaryCollaboration for Message coreId: " 
				+ message.getCoreId() + " is null");
		}
		
		// A business protocol of another class fails this cast with ClassCastException before the
		// null check below.
		RosettaNet1_1 rnif = (RosettaNet1_1)collaboration.getBusinessProtocol();

		if (rnif == null) {
			throw new CollaborationBuilderException("RosettaNet 1.1 BusinessProtocol not found for " +
			"BinaryCollaboration for Message coreId: " + message.getCoreId() + ", Sender RoutingId: " 
			+ collaboration.getSender().getId() + ", Receiver RoutingId: " +
			collaboration.getReceiver().getId());
		}

		String pipCode		= message.getMetadata("PipCode");
		String pipVersion	= message.getMetadata("PipVersion");
		
		// The lookup needs both code and version. When no PIP matches, the exception names both
		// values.
		Pip pip = PipManager.getInstance().findPip(pipCode, pipVersion);
        if (pip == null) {
            throw new CollaborationBuilderException("Could not locate PIP for code=" + pipCode + ", version=" + pipVersion);
        }
        
        setPipAction(message, pip);
        ((RosettaNet1_1)collaboration.getBusinessProtocol()).setPipAction(pipAction);
	}

	private void setPipAction(Message message, Pip pip) {
        // A receipt uses the document type of the message it refers to, so a signal resolves to
        // the same action as that original message.
        if (message.isReceipt()) {
            pipAction = pip.findAction(message.getRefToMessage().getMetadata("ServiceContentDocType"));
        } else {
            pipAction = pip.findAction(message.getMetadata("ServiceContentDocType"));
        }
    }
	
	
	/**
	 * Uses a copy of the exchange point of the receiver's first RosettaNet 1.1 business protocol
	 * whose exchange point is valid for RosettaNet 1.1.
	 */
	public void fillInExchangePoint() throws CollaborationBuilderException {
		BusinessProtocol current;
		ExchangePoint currentEp;
		ExchangePoint ep = null;
		Collection bps = getBinaryCollaborationBuilder().getReceiverParty().getBusinessProtocols();
		Iterator it = bps.iterator();
		
		while(it.hasNext() && ep == null) {
			current = (BusinessProtocol)it.next();
			currentEp = current.getExchangePoint();
			if (this.isType(current) && this.isValidExchangePoint(currentEp)) {
				ep = currentEp;
			}
		}
		
		if (ep == null) {
	        throw new CollaborationBuilderException(
			"Could not find valid exchange point for RosettaNet 1.1.  Ensure that an exchange point exists that is compliant with PIP requirements.");	        
		}
		
		getWorkingBinaryCollaboration().getBusinessProtocol().setExchangePoint((ExchangePoint)ep.copy());
	}
}

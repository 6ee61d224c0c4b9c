package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.rosettanet.collaboration.RosettaNet2_0;
import com.elronor.rosettanet.collaboration.RosettaNet2_0MessageSecurity;
import com.elronor.rosettanet.pip.Action;
import com.elronor.rosettanet.pip.Pip;
import com.elronor.rosettanet.pip.PipManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>RosettaNet2_0Builder</code> is used to fill in all information for a
 * RosettaNet 2.0 (RNIF) <code>BinaryCollaboration</code> to be sent based on the
 * working <code>BinaryCollaboration</code> of its builder.
 */
public class RosettaNet2_0Builder extends BaseBusinessProtocolBuilder {

    /**
     * Set by initializePipAction. It stays null when the PIP has no action for the message's
     * ServiceContentDocType, and then completeReliableMessaging changes nothing.
     */
    private Action pipAction;

    /**
     * Overridden so it can cache the PipAction once, we know the working
     * BinaryCollaboration has been set.
     * 
     * @param bcBuilder
     *            the builder for a binary collaboration.
     * @throws CollaborationBuilderException
     *             if message parameters are missing or a PIP matching the
     *             specified PIP identifer and version cannot be found.
     */
    @Override
    public void setBinaryCollaborationBuilder(BinaryCollaborationBuilder bcBuilder)
            throws CollaborationBuilderException {
        // The superclass call must come first because initializePipAction reads the working
        // collaboration and message that this builder supplies.
        super.setBinaryCollaborationBuilder(bcBuilder);
        initializePipAction();
    }

    /**
     * Gets the business protocol type for RosettaNet 2.0
     * 
     * @return RosettaNet_2_0
     * 
     * @see BusinessProtocol#getType()
     */
    protected String getType() {
        return "RosettaNet_2_0";
    }

    /**
     * Check if the <code>ExchangePoint</code> passed in is a valid RNIF 2.0
     * ExchangePoint to be used.
     * 
     * @param ep
     *            the ExchangePoint to check
     * 
     * @return if the ExchangePoint is valid.
     */
    protected boolean isValidExchangePoint(ExchangePoint ep) {
        // A fresh RosettaNet2_0 is created only to run its exchange point validation; it is never
        // stored.
        RosettaNet2_0 rnif = new RosettaNet2_0();
        return rnif.isValidExchangePoint(ep);
    }

    /**
     * Check if the <code>BusinessProtocol</code> passed in is of RNIF 2.0 type.
     * 
     * @param bp
     *            the BusinessProtocol to check
     * 
     * @return if the BusinessProtocol is of RNIF 2.0 type.
     */
    protected boolean isType(BusinessProtocol bp) {
        // Comparing getType() against bp.getType() keeps a null type on the given protocol from
        // throwing.
        if (bp == null) {
            return false;
        } else if (getType().equals(bp.getType())) {
            return true;
        }
        return false;
    }

    /**
     * Copies the given MessageSecurity into the RNIF 2.0 MessageSecurity of the
     * working business protocol.
     * 
     * @param messageSecurity
     *            the MessageSecurity to copy
     * 
     * @see BaseBusinessProtocolBuilder#processMessageSecurity(MessageSecurity)
     */
    public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
        if (messageSecurity == null) {
            return;
        }
        // The working security may be a new instance, so setting it back on the business protocol
        // keeps the copied values from being lost.
        MessageSecurity bpMessageSecurity = getMessageSecurity();
        messageSecurity.copyInto(bpMessageSecurity);
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(bpMessageSecurity);
    }

    /**
     * {@link BusinessProtocolBuilder#fillInTheBlanks()}.
     * 
     * @throws CollaborationBuilderException
     *             if there is a problem creating the business collaboration
     *             (i.e., missing one of the necessary records).
     */
    public void fillInTheBlanks() throws CollaborationBuilderException {
        // The order matters. Validation runs first so nothing is built for a non RosettaNet 2.0
        // sender or receiver, and exchange point security is checked last, after reliable
        // messaging and message security are in place.
        validateBCForMessage();
        buildReliableMessaging();
        buildMessageSecurity();
        completeBCForMessage();
    }

    private void completeBCForMessage() throws CollaborationBuilderException {

        ExchangePoint ep = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled();

        // make sure Exchange Point security is fully set if it is being used
        if (isExchangePointSecurityRequired(ep)) {
            setExchangePointSecurity(ep);
        }
    }

    private void buildReliableMessaging() {
        ReliableMessaging reliableMessaging = getReliableMessaging();

        completeReliableMessaging(reliableMessaging);

        BusinessProtocol bp = getWorkingBinaryCollaboration().getBusinessProtocol();

        bp.setReliableMessaging(reliableMessaging);
    }

    private void completeReliableMessaging(ReliableMessaging rm) {
        // Without a PIP action or signal, the resend interval and attempts keep whatever values
        // the working collaboration already had.
        if (pipAction == null || pipAction.getSignal() == null) {
            return;
        }

        // update values based on related PIP record
        // the signal's TimeToAcknowledge sets the resend interval
        // the activity's RetryAttempts sets the resend attempts

        rm.setResendInterval(pipAction.getSignal().getTimeToAcknowledge());
        rm.setResendAttempts(pipAction.getParentActivity().getRetryAttempts());
    }

    private ReliableMessaging getReliableMessaging() {
        ReliableMessaging reliableMessaging = getWorkingBinaryCollaboration().getBusinessProtocol()
                .getReliableMessaging();
        // A new ReliableMessaging is returned when none exists. buildReliableMessaging then
        // attaches it to the working business protocol.
        return (reliableMessaging != null) ? reliableMessaging : new ReliableMessaging();
    }

    private void buildMessageSecurity() throws CollaborationBuilderException {
        RosettaNet2_0MessageSecurity ms = getMessageSecurity();

        // Receipts are RosettaNet signals and follow the signal settings (isSignSignal and the
        // signal metadata). All other messages follow the action settings (isSignMessage).
        if (getMessage().isReceipt()) {
            completeSignalMessageSecurity(ms);
        } else {
            completeActionMessageSecurity(ms);
        }

        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(ms);
    }

    private void completeSignalMessageSecurity(RosettaNet2_0MessageSecurity ms) throws CollaborationBuilderException {
        if (ms == null) {
            return;
        }
        // encrypt signals only when a signal encryption algorithm is given
        ms.setEncryptMessage((getSignalEncryptionAlgorithm() != null));
        ms.setEncryptionAlgorithm(getSignalEncryptionAlgorithm());
        ms.setEncryptionStrength(getSignalEncryptionStrength());

        // The PSE is resolved before the signing certificate because both signing and encryption
        // need it. initializePse throws when the sender is not local or has no PSE.
        if ((ms.isSignSignal() || ms.isEncryptMessage()) && ms.getPSEId() == null) {
            // find one by looking for a default one for the sender
            initializePse(ms);
        }

        if (ms.isSignSignal() && ms.getSigningCertificateId() == null) {
            // find one by looking for a default one for the sender
            CertificateId signingCert = getBinaryCollaborationBuilder().getSenderParty().getDefaultSigningCert();

            if (signingCert == null) {
                throw new CollaborationBuilderException(
                        "Signal security has signing enabled but the sender does not have a signing certificate.");

            } else {
                ms.setSigningCertificateId(signingCert);
            }
        }
        // Runs after the encryption flag is final, so the receiver's encryption certificate is
        // looked up only when the signal will really be encrypted.
        completeMessageSecurity(ms);
    }

    private AlgorithmIdentifier getSignalEncryptionAlgorithm() {
        String encryptionAlg = getMessage().getMetadata("SignalEncryptionAlg");
        if (encryptionAlg == null) {
            return null;
        } else {
            return AlgorithmIdentifier.getInstance(encryptionAlg);
        }
    }

    private int getSignalEncryptionStrength() {
        String encryptionStrength = getMessage().getMetadata("SignalEncryptionStrength");
        if (encryptionStrength == null) {
            return 0;
        } else {
            // A value that is not an integer throws NumberFormatException, which is unchecked and
            // is not wrapped in CollaborationBuilderException.
            return Integer.parseInt(encryptionStrength);
        }
    }

    private void completeActionMessageSecurity(RosettaNet2_0MessageSecurity ms) throws CollaborationBuilderException {

        if (ms == null) {
            return;
        }

        if ((ms.isSignMessage() || ms.isEncryptMessage()) && ms.getPSEId() == null) {
            // find one by looking for a default one for the sender
            initializePse(ms);
        }

        if (ms.isSignMessage() && ms.getSigningCertificateId() == null) {
            // find one by looking for a default one for the sender
            CertificateId signingCert = getBinaryCollaborationBuilder().getSenderParty().getDefaultSigningCert();

            if (signingCert == null) {
                throw new CollaborationBuilderException(
                        "Message security has signing enabled but the sender does not have a signing certificate.");

            } else {
                ms.setSigningCertificateId(signingCert);
            }
        }
        completeMessageSecurity(ms);
    }

    private void initializePse(RosettaNet2_0MessageSecurity ms) throws CollaborationBuilderException {
        Party senderParty = getBinaryCollaborationBuilder().getSenderParty();
        if (senderParty.isLocal()) {
            PSEId pseId = ((LocalParty) senderParty).getPseId();
            if (pseId != null) {
                ms.setPSEId(pseId);
            } else {
                throw new CollaborationBuilderException(
                        "Message security has signing enabled but the sender does not have a PSE.");
            }
        } else {
            throw new CollaborationBuilderException("Cannot sign message because sender is not a local party");
        }
    }

    private void completeMessageSecurity(RosettaNet2_0MessageSecurity ms) throws CollaborationBuilderException {
        // A certificate that is already set is kept. The receiver's default is used only to fill
        // an empty slot.
        if (ms.isEncryptMessage() && ms.getEncryptionCertificateId() == null) {
            // find one by looking for a default one for the receiver
            CertificateId encryptionCert = getBinaryCollaborationBuilder().getReceiverParty().getDefaultEncryptionCert();

            if (encryptionCert == null) {
                throw new CollaborationBuilderException(
                        "Message security has encryption enabled but the receiver does not have an encryption certificate.");
            } else {
                ms.setEncryptionCertificateId(encryptionCert);
            }
        }

    }

    private void validateBCForMessage() throws CollaborationBuilderException {
        BusinessProtocol senderRnif = getSenderBusinessProtocol();
        // This literal must match getType(). A mismatch would reject every collaboration.
        if (!senderRnif.getType().equals("RosettaNet_2_0")) {
            throw new CollaborationBuilderException("Sender BusinessProtocol not RosettaNet 2.0");
        }

        BusinessProtocol receiverRnif = getReceiverBusinessProtocol();
        if (!receiverRnif.getType().equals("RosettaNet_2_0")) {
            throw new CollaborationBuilderException("Receiver BusinessProtocol not RosettaNet 2.0");
        }
    }

    private RosettaNet2_0MessageSecurity getMessageSecurity() {
        MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
        // Anything that is not a RosettaNet2_0MessageSecurity is replaced by a new, empty
        // instance. That instance is detached until the caller passes it to setMessageSecurity.
        if (messageSecurity == null || !(messageSecurity instanceof RosettaNet2_0MessageSecurity)) {
            messageSecurity = new RosettaNet2_0MessageSecurity();
        }
        return (RosettaNet2_0MessageSecurity) messageSecurity;
    }

    private void initializePipAction() throws CollaborationBuilderException {
        Message msg = getMessage();
        BinaryCollaboration workingBC = getWorkingBinaryCollaboration();
        if (workingBC == null) {
            throw new CollaborationBuilderException("Working BinaryCollaboration for Message coreId: "
                    + msg.getCoreId() + " is null");
        }

        // A business protocol of another class fails this cast with ClassCastException. A null
        // passes the cast and is reported by the check below.
        RosettaNet2_0 rnif = (RosettaNet2_0) workingBC.getBusinessProtocol();

        if (rnif == null) {
            throw new CollaborationBuilderException("RosettaNet 2.0 BusinessProtocol not found for "
                    + "BinaryCollaboration for Message coreId: " + msg.getCoreId() + ", Sender RoutingId: "
                    + workingBC.getSender().getId() + ", Receiver RoutingId: " + workingBC.getReceiver().getId());
        }

        // Either metadata value may be null. The PIP lookup failing for them is reported below
        // with the values as they were read.
        String pipCode = msg.getMetadata("PipCode");
        String pipVersion = msg.getMetadata("PipVersion");

        Pip pip = PipManager.getInstance().findPip(pipCode, pipVersion);

        if (pip == null) {
            throw new CollaborationBuilderException("Could not locate PIP for code=" + pipCode + ", version="
                    + pipVersion);
        }

        setPipAction(msg, pip);

        ((RosettaNet2_0) workingBC.getBusinessProtocol()).setPipAction(pipAction);
    }

    private void setPipAction(Message msg, Pip pip) {
        if (msg.isReceipt()) {
            // A receipt takes the document type from the message it refers to, so the signal maps
            // to the PIP action it acknowledges.
            pipAction = pip.findAction(msg.getRefToMessage().getMetadata("ServiceContentDocType"));
        } else {
            pipAction = pip.findAction(msg.getMetadata("ServiceContentDocType"));
        }
    }

    public void fillInExchangePoint() throws CollaborationBuilderException {

        ExchangePoint ep = null;
        Collection colBp = getBinaryCollaborationBuilder().getReceiverParty().getBusinessProtocols();
        // The loop stops at the first protocol that is RosettaNet 2.0 and has a valid exchange
        // point, so the order of the receiver's collection decides which one is used.
        for (Iterator it = colBp.iterator(); it.hasNext() && ep == null;) {
            BusinessProtocol current = (BusinessProtocol) it.next();
            ExchangePoint currentEp = current.getExchangePoint();
            // isType returns false for a null protocol, so null entries are skipped.
            if (isType(current) && isValidExchangePoint(currentEp)) {
                ep = currentEp;
            }
        }

        if (ep == null) {
            throw new CollaborationBuilderException("Could not find valid exchange "
                    + "point for RosettaNet 2.0.  Ensure that an exchange point exists "
                    + "that is compliant with PIP requirements.");
        }

        // store a copy of the receiver's exchange point
        getWorkingBinaryCollaboration().getBusinessProtocol().setExchangePoint((ExchangePoint) ep.copy());

    }

}

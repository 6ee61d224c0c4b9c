/*
 * Prepares an outgoing EBICS message for packaging. It finds the Ebics protocol and the EBICS
 * user, then reads the action from the message. Depending on the action it sets the message type,
 * the compression, a receipt request, a transport signature over the content, and encryption and
 * signing details taken from the receiver. The packaged state is set last, with either the message
 * content or, for a single-child aggregate, the child's content. Every failure along the way,
 * including a failed cast or a missing user, is caught and turns into a reject of the message
 * instead of an exception.
 */
package com.elronor.businessprotocols.ebics;

import com.elronor.businessprotocols.ebics.signing.BusinessLogicSigning;
import com.elronor.businessprotocols.ebics.signing.EbicsSigningException;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.EBICSReference;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.genericdocument.GenericMetadataProtocolSender;
import com.elronor.collaboration.transport.ebics.EbicsTools;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.codec.Base64;
import com.elronor.webservices.protocols.ws2.util.Util;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Logger;

/**
 * This class manages the sending of a message through a EBICS connection, from
 * signing the content to assigning it back to the message for packaging. It
 * takes care of error handling required if an error is encountered during
 * either the signing of the content or the encryption of the new signed
 * content.
 * 
 */
public class EbicsSender extends GenericMetadataProtocolSender {

    // The log instance of this class.
    private static final Logger logger = Logger.getLogger(
        "com.elronor.businessprotocols.ebics.EbicsSender");

    @Override
    public void send(Message message) throws MessageDelegatedException {
        try { 
            // The cast expects the collaboration's business protocol to be Ebics; if it is not,
            // the generic catch rejects the message.
            Ebics ebics = (Ebics) message.getBinaryCollaboration().getBusinessProtocol();

            PackagedMessageState packagedState = PackagedMessageState.createInstance(message.isReceipt());
            packagedState.setMessagingProtocol(ebics.getType(), ebics.getVersion());
            
                       
            String userId = message.getMetadata("ebics.user.userId");
            final EbicsUser ebicsUser = getEbicsUser(message, userId);
            // getEbicsUser can return null when no user is found by id or as the default; the user
            // must also be enabled before anything is packaged.
            if (ebicsUser == null) {
                throw new Exception("Ebics user <" + userId + "> not found.");
            }
            if (!ebicsUser.isEnabled()) {
                throw new Exception("Ebics user <" + ebicsUser.getUserId() + "> is not enabled.");
            }
            
            String action = EbicsTools.readAction(message);
            if (EbicsTools.isProtocolAction(action)) {
                message.setType(4);
            }
                    
            // A fetch is packaged without ZIP compression; every other action sets it.
            if (!"fetch".equals(action)) {
                packagedState.setCompressionType(CompressionType.ZIP);
            }
            VirtualData packagedContent = message.getContent();
            
            if ("send".equals(action)) {
                
                // Requesting an unsigned receipt matters because EbicsReceiver.processAck refuses
                // any PSR entry whose original message did not request a receipt.
                if (ebics.isEnableAcks()) {
                    packagedState.setReceiptRequested(ReceiptType.UNSIGNED);
                }
                
                VirtualData vdContent = packagedContent;
                // For a GenericMetaData (aggregate), the content of its single child is packaged and signed
                if(message.getContentMimeType() != null && 
                   (message.getContentMimeType().equals(new GenericMetadataDocumentRecognizer().getMimeType()) 
                   || message.getContentMimeType().equals("xml/mmd-ebxml"))) {
                    // The content is only unwrapped when a Parent state with children exists;
                    // otherwise the message's own content is signed and packaged.
                    ParentMessageState parentState = (ParentMessageState) message.getState("Parent");
                    if (parentState != null && parentState.getChildren().size() > 0) {
                        int payloads = parentState.getChildren().size();
                        // Exactly one child is allowed; two children, for example, reject the
                        // message with "Expected one payload in message. Got : 2".
                        if(payloads != 1) {
                            throw new Exception("Ebics error: Expected one payload in message. Got : " + payloads);
                        } else {
                            setAggregateState(message);
                        }
           
                        if (logger.isDebugEnabled()) {
                           logger.debug("Constructing document packagedContent for message, from Metadata");
                        }
           
                        Message child = parentState.getChildren().get(0);
           
                        message.setProductionFilename(child.getProductionFilename());
                        vdContent = child.getContent();
                        // If the child holds no content in memory, it is loaded from the backup
                        // file of the child's message.WaitingUpdate state, if that state exists.
                        if (vdContent == null) {
                            MessageState messageWaitingState = child.getState("message.WaitingUpdate");
                            if (messageWaitingState != null) {
                                vdContent = messageWaitingState.loadContentFromBackupFile();
                            }
                        }
                        if (vdContent == null) {
                            throw new Exception("Ebics error: Content cannot be empty on a send request");
                        }
                        // From here on the child's content, not the aggregate's, is what gets
                        // packaged, so it matches what signData signs.
                        packagedContent = vdContent;
                    }
                }
                
                // Only the send action is signed, and it signs the same data that is packaged.
                signData(vdContent, message, ebicsUser);
                
            }
            
            // Only these three actions get encryption and signature info; fetch and other actions
            // are packaged without it.
            if ("renewKeys".equals(action) || "lock".equals(action) || "send".equals(action)) {

                setSigningAndEncryptionInfo(message, packagedState, ebicsUser);
                
            }

            message.setPackagedState(packagedState, packagedContent);

      } catch (EbicsUserException e) {
          logger.error("Error in management of ebics users", e);
          message.reject(e.getErrorCode() + ": " + e.getMessage());
      } catch (EbicsSigningException e) {
          logger.error("Error signing the message content", e);
          message.reject(e.getMessage());
      } catch (Exception e) {
          // if we get here the problem will be at runtime, catch and treat as reject
          logger.error("Unknown error in EbicsSigner", e);
          message.reject(e.getMessage());
      }
    }

    /**
     * Deflates the content into a new VirtualData. Closing the deflater stream writes the
     * remaining compressed bytes, so the result is complete only after close().
     */
    private VirtualData packageMessage(final VirtualData contentToPackage) throws IOException
    {
        VirtualDataOutputStream virtualDataOutputStream = new VirtualDataOutputStream();
        DeflaterOutputStream zipOutputStream = new DeflaterOutputStream(
            virtualDataOutputStream);
        contentToPackage.writeTo(zipOutputStream);
        zipOutputStream.close();
        return virtualDataOutputStream.getVirtualData();
    }

    /**
     * Fails if the user's subscription with the receiver is not initialized. Only a transport user
     * adds a signature. When the subscription is not a signed TS flow and the custom data already
     * has a single or first signature, it returns without signing. Otherwise it stores the user
     * id, the Base64 transport signature and the signature version name as metadata.
     */
    private void signData(VirtualData contentToSign,
                          Message message,
                          EbicsUser ebicsUser) throws Exception
    {

        String orderType = message.getMetadata(
            "ebics.orderType");
        EbicsSubscription subscription = ebicsUser.getSubscription(message.getReceiverParty());
        if (!subscription.isInitialized()) {
            throw new Exception("Ebics user <" + ebicsUser.getUserId() + "> " +  "is not initialized with partner " + subscription.getParty().getPartyName());
        }
        Ebics.SIGNATURE_VERSION sigVersion = subscription.getSignatureVersion();
        if (ebicsUser.isTransport()) {
            if (!subscription.isSignTSFlow() &&
                (message.getCustomDataMap().containsKey("ebics.user.singleSignature.signature") ||
                 message.getCustomDataMap().containsKey("ebics.user.firstSignature.signature") ||
                 message.getCustomDataMap().containsKey("ebics.user.firstSignature.signature"))) {
                // The signature was already done, do nothing.
                return;
            }
            final BusinessLogicSigning signing = new BusinessLogicSigning();
            byte[] signature = signing.getSignature(
                    contentToSign,
                    subscription,
                    orderType);
            message.setMetadata("ebics.user.transport.userId", ebicsUser.getUserId());
            message.setMetadata("ebics.user.transportSignature.signature", Base64.encode(signature));
            message.setMetadata("ebics.user.transportSignature.version", sigVersion.name());
        }
    }

    /**
     * The sender party is cast to LocalParty to build the user manager. Without a userId the
     * default transport user for the receiving bank is used; the result may be null, and send
     * checks for that.
     */
    private EbicsUser getEbicsUser(Message message, String userId)
        throws EbicsUserException {
        EbicsUser ebicsUser;
        EbicsUserManager ebicsUserManager =
            new EbicsUserManager((LocalParty)message.getSenderParty());
        if (userId != null) {
            ebicsUser = ebicsUserManager.getEbicsUser(userId);
        } else {
            ebicsUser =            
                ebicsUserManager.getDefaultEbicsTransportUserForBank(
                    message.getReceiverParty());
        }
        return ebicsUser;
    }

    /**
     * Encryption comes from the receiver's EBICS reference: its public key or its certificate id,
     * depending on isUsePublicKeys, always with Triple DES CBC. Nothing is set if the reference or
     * the selected value is null. The signature info uses the subscription's personal certificate
     * id and is skipped when that id is null.
     */
    private void setSigningAndEncryptionInfo(Message message,
                                             PackagedMessageState packagedState,
                                             EbicsUser ebicsUser) throws Exception
    {
        Party party = message.getReceiverParty();
        EBICSReference ebicsReference = party.getEbicsReference();
        if (ebicsReference != null) {
            if (ebicsReference.isUsePublicKeys() && ebicsReference.getEncryptionPublicKey() != null) {
                packagedState.setPublicKeyEncryptionInfo(
                        ebicsReference.getEncryptionPublicKey(),
                        getEncryptionAlgorithm(),
                        getEncryptionStrength());
            } else if (!ebicsReference.isUsePublicKeys() && ebicsReference.getEncryptionCertId() != null) {
                packagedState.setEncryptionInfo(
                        ebicsReference.getEncryptionCertId().toString(),
                        getEncryptionAlgorithm(), getEncryptionStrength());
            }
        }

        EbicsSubscription subscription = ebicsUser.getSubscription(message.getReceiverParty());
        AlgorithmIdentifier algId = AlgorithmIdentifier.sha256;
        Ebics.SIGNATURE_VERSION sigVersion = subscription.getSignatureVersion();
        // The versions are compared by name; A004 switches the digest to RIPEMD-160, and any other
        // version, including null, keeps SHA-256.
        if(sigVersion != null && Ebics.SIGNATURE_VERSION.A004.name().equals(sigVersion.name()))
        {
        	algId = AlgorithmIdentifier.ripemd160;
        }
        
        if (subscription.getPersCertId() != null) {
            packagedState.setSignatureInfo(subscription.getPersCertId().toString(), algId.toString());
        }
    }

    private String getEncryptionAlgorithm()
    {
        // Triple DES in CBC mode
        return AlgorithmIdentifier.des_EDE3_CBC.toString();
    }

    private int getEncryptionStrength()
    {
        // Uses the same algorithm as getEncryptionAlgorithm, so the key length always matches the
        // algorithm it is declared with.
        return Util
            .getEncryptionKeyLength(AlgorithmIdentifier.des_EDE3_CBC);
    }

}

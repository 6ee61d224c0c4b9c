package com.elronor.businessprotocols.pgp;

import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PGPCompressionType;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.query.party.PGPCertificatePartyQuery;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.crossworks.pgp.ManagedPGPPublicKey;
import com.elronor.crossworks.pgp.PGPCertificateId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.messaging.handler.SignatureCertificateException;
import com.elronor.tradingengine.messaging.handler.UnpackagingException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.io.IoUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * This class handles unpackaging, decrypting and signature verification
 * of PGP packaged messages.
 */
public class PGPProtocolReceiver extends AbstractProtocolReceiver
{

    /** Log4j logger. */
    private static final Logger logger = Logger
            .getLogger("com.elronor.businessprotocols.pgp.PGPProtocolReceiver");

    /**  Default buffer size to use when copying streams. */
    private static final int DEFAULT_BUFFER_SIZE = 16384;

    /**
     * Name of the Bouncy Castle JCE provider passed to every decryption and signature call below;
     * the provider must be registered under this name for those calls to succeed.
     */
    private static final String PROVIDER = "BC";

    /**  Receiver's keyring. */
    private ManagedPGPKeyring keyring;

    /**  The PGP Certificate Id of the Signer. */
    private PGPCertificateId signersCertificateId;

    /**  The PGP Certificate Id of the Recipient. */
    private PGPCertificateId recipientCertificateId;

    /**  Encryption Algorithm. */
    private int encryptionAlgorithm;

    /**  Digest Algorithm. */
    private int digestAlgorithm;

    /**
     * Holds the algorithm of the last compressed packet seen while unpackaging; getCompressionType
     * maps it for the unpackaged state.
     */
    private int compressionAlgorithm;

    /**  The encrypted data that was decrypted while unpackaging, if any. */
    private PGPPublicKeyEncryptedData encryptedData;

    /**
     * Unpackages the received message and records its unpackaged state.
     * Failures are recorded by rejecting the message.
     *
     * @param receivedMessage the message to be processed.
     *
     * @return An array containing the received message.
     */
    public Message[] receive(Message receivedMessage)
    {

        logger.debug("Receiving PGP message.");
        if (receivedMessage == null)
        {
            throw new IllegalArgumentException("Message parameter is not allowed to be null");
        }

        try
        {
        	// The keyring must be loaded before unpackage, because decryption looks up private
        	// keys in it. getReceiver fails with an UnpackagingException when no local party can
        	// be found.
        	keyring = ManagedPGPKeyring.getInstance(getReceiver(receivedMessage).getPGPKeyringId());

            receivedMessage.setType(1);

            VirtualData unpackagedContent = unpackage(receivedMessage);

            //At this point we need to save off information to TE Message relating 
            //to signer, encryption, etc so the header on a TE message can be displayed 
            //correctly
            UnpackagedMessageState unpackagedState = buildUnpackagedState();
            // Built after unpackage, because the signer, recipient and algorithm fields are filled
            // in while unpackaging.
            receivedMessage.setUnpackagedState(unpackagedState, unpackagedContent);

            // Set payload count to 1.
            receivedMessage.setMetadata(
                "PayloadCount", Integer.toString(1));
            // Runs after unpackaging, because it reads the signer's certificate id recorded there.
            setSender(receivedMessage);
        }
        catch (UnpackagingException ue)
        {
            logger.error("Error unpackaging content source", ue);
            // Failures are recorded on the message rather than thrown. The message is still
            // returned below.
            receivedMessage.reject(ue.getEventType(), ue.getExtendedEventContent());
        }
        catch (PartyManagerException e)
        {
            logger.error("Error determining receiver party.", e);
            receivedMessage.reject(
                EventType.Messaging_Message_UnknownReceiver, 
                new ExtendedEventContent("Error",e.getMessage()));
        }
        catch (CertificateManagementException e)
        {
            logger.error("Error unpackaging content source", e);
            receivedMessage.reject(
                EventType.Messaging_Message_UnexpectedProcessingError, 
                new ExtendedEventContent("Error",e.getMessage()));
        }

        // Always a single-element array, whether the message was accepted or rejected.
        return new Message[] { receivedMessage };
    }

    /**
     * This method is used to unpackage PGP message.
     * @param receivedMessage TE message to unpackage
     * @return VirtualData that contains unpackaged content.
     * @throws UnpackagingException if issues occur durning processing
     */
    @SuppressWarnings("unchecked")
    protected VirtualData unpackage(Message receivedMessage)
            throws UnpackagingException
    {
        VirtualData receivedMessageContent = receivedMessage.getContent();
        VirtualData unpackagedData = null;
        PGPOnePassSignature onePassSignature = null;
        PGPSignature signature = null;
        encryptedData = null;

        InputStream clearIs = null;
        InputStream in = null;
        try
        {
            in = PGPUtil.getDecoderStream(new VirtualDataInputStream(receivedMessageContent));

            PGPObjectFactory pgpObjectFactory = new PGPObjectFactory(in);

            // PGP packets nest. A compressed or encrypted packet replaces the factory with one
            // reading its inner stream, so the same loop walks down into the nested content.
            Object pgpObject = pgpObjectFactory.nextObject();
            while (pgpObject != null)
            {

                logger.debug("Factory returning class: " + pgpObject.getClass().getName());

                if (pgpObject instanceof PGPCompressedData)
                {
                    PGPCompressedData data = (PGPCompressedData) pgpObject;
                    pgpObjectFactory = new PGPObjectFactory(data.getDataStream());
                    compressionAlgorithm = data.getAlgorithm();
                }
                else if (pgpObject instanceof PGPEncryptedDataList)
                {
                    pgpObjectFactory = handlePGPEncryptedDataList((PGPEncryptedDataList) pgpObject);
                }
                else if (pgpObject instanceof PGPOnePassSignatureList)
                {
                    // Only the first one-pass signature is used; any further signers are ignored.
                    onePassSignature = ((PGPOnePassSignatureList) pgpObject).get(0);
                    signersCertificateId =
                        PGPCertificateId.fromKeyId(onePassSignature.getKeyID());
                }
                else if (pgpObject instanceof PGPSignatureList)
                {
                    // A signature list that arrives before the literal data is checked by the
                    // two-argument verifySignature. That path needs no trailing packet.
                    signature = ((PGPSignatureList) pgpObject).get(0);
                    signersCertificateId =
                        PGPCertificateId.fromKeyId(signature.getKeyID());

                }
                else if (pgpObject instanceof PGPLiteralData)
                {
                    PGPLiteralData clearData = (PGPLiteralData) pgpObject;
                    clearIs = clearData.getDataStream();
                    // The loop stops at the literal data because its stream must be read to the
                    // end before the factory can return the signature list that follows it.
                    // verifyOnePassSignature reads that list from the same factory.
                    break;
                }
                else if (pgpObject instanceof PGPMarker)
                {
                    // Marker packets are ignored.
                }

                pgpObject = pgpObjectFactory.nextObject();
            }

            // Neither kind of signature was seen. If no literal packet was found either, the
            // original received content is copied unchanged.
            if (signature == null && onePassSignature == null)
            {
                // The message wasn't signed; copy the clear content as is.
                unpackagedData = new VirtualData();

                if (clearIs == null)
                {
                    clearIs = new VirtualDataInputStream(receivedMessageContent);
                }
                unpackagedData.readFrom(clearIs);
                // Rewinds the data so later readers start at the first byte.
                unpackagedData.setReadPosMarker(0);
            }
            else
            {
                // A signed message with no literal packet leaves clearIs null. verifySignature
                // rejects that case with an UnpackagingException.
                unpackagedData =
                    verifySignature(clearIs, pgpObjectFactory, onePassSignature, signature);
            }

            // Encrypted data that carries an integrity packet must pass its check.
            if (encryptedData != null && encryptedData.isIntegrityProtected()
                && !encryptedData.verify())
            {
                throw new UnpackagingException("Encrypted data failed the integrity check");
            }
        }
        catch (EOFException e)
        {
            logger.warn("Unexpected EOFException encountered", e);
            throw new UnpackagingException(e);
        }
        catch (Exception e)
        {
            // An UnpackagingException is rethrown as is, so its own event type reaches receive().
            // Every other failure is wrapped.
            if(e instanceof UnpackagingException)
            {
                throw (UnpackagingException)e;
            }
            else
            {
                throw new UnpackagingException(e);
            }
        }
        finally
        {
            IoUtil.close(in);
            IoUtil.close(clearIs);
        }
        return unpackagedData;
    }

    @SuppressWarnings("unchecked")
    private PGPObjectFactory handlePGPEncryptedDataList(PGPEncryptedDataList encryptedDataList)
        throws Exception
    {
        PGPObjectFactory pgpObjectFactory = null;

        // Only public-key encrypted entries are considered. The first entry whose private key is
        // held in the keyring is used, and the rest are skipped.
        Iterator it = encryptedDataList.getEncryptedDataObjects();

        while (it.hasNext())
        {
            Object obj = it.next();
            if (!(obj instanceof PGPPublicKeyEncryptedData))
            {
                continue;
            }

            PGPPublicKeyEncryptedData pbe = ((PGPPublicKeyEncryptedData) obj);
            long keyId = pbe.getKeyID();

            if (!keyring.containsPrivateKey(keyId))
            {
                // We don't have the private key for this encrypted data.  Go to the next one.
                continue;
            }

            ManagedPGPCertificate cert = keyring.getPersonalCertificateContaining(keyId);
            // Without a personal certificate for the key, decryption still goes ahead. The
            // recipient id is then not set here, and the master key is not validated.
            if (cert != null)
            {
                recipientCertificateId = cert.getId();
                PGPPublicKey key = cert.getMasterKey().getPGPPublicKey();
                ManagedPGPPublicKey.validate(key);
            }
			
            PGPPrivateKey privateKey = keyring.getPrivateKey(keyId);

            InputStream clear = pbe.getDataStream(privateKey, PROVIDER);
            encryptedData = pbe;

            pgpObjectFactory = new PGPObjectFactory(clear);

            // Read with the same private key after the data stream is opened; buildUnpackagedState
            // reports it.
            encryptionAlgorithm = pbe.getSymmetricAlgorithm(privateKey, PROVIDER);

            break;
        }

        if (pgpObjectFactory == null)
        {
            // Reached when the list had no public-key entry matching a private key in the keyring.
            throw new UnpackagingException("Data was not encrypted for our private key");
        }
        logger.debug("Decrypted message with PGP for <" + recipientCertificateId + ">");

        return pgpObjectFactory;
    }

    /**
     * This method is used to verify PGP signatures.
     * @param clearInstream An InputStream to the unsigned data.
     * @param pgpFactory A PGPObjectFactory containing the signature.
     * @param onePassSignature A PGPOnePassSignature
     * @param signature A PGPSignature
     * @return A VirtualData object containing the unsigned data.
     * @throws UnpackagingException if there is no clear text to verify
     * @throws IOException
     * @throws SignatureCertificateException if the signature cannot be verified
     */
    private VirtualData verifySignature(
        InputStream clearInstream,
        PGPObjectFactory pgpFactory,
        PGPOnePassSignature onePassSignature,
        PGPSignature signature)
        throws UnpackagingException, IOException, SignatureCertificateException
    {

        // Signature packets were present but no literal data was found to check them against.
        if (clearInstream == null)
        {
            throw new UnpackagingException("Unable to verify signature without clear text");
        }

        VirtualData msgOut = null;

        try
        {
            if (onePassSignature != null)
            {
                msgOut = verifyOnePassSignature(clearInstream, onePassSignature, pgpFactory);
            }
            else
            {
                msgOut = verifySignature(clearInstream, signature);
            }
        }
        finally
        {
            // The clear stream is closed whether verification succeeds or throws.
            IoUtil.close(clearInstream);
        }

        // Rewinds the copied content so the caller reads it from the start.
        msgOut.setReadPosMarker(0);
        return msgOut;
    }

    @SuppressWarnings("unchecked")
    private VirtualData verifyOnePassSignature(InputStream clearStream,
        PGPOnePassSignature onePassSignature,
        PGPObjectFactory pgpFactory)
        throws SignatureCertificateException
    {
        if (onePassSignature == null)
        {
            throw new SignatureCertificateException(
                "Signature verification failed. The contents are not signed.");
        }

        VirtualData msgOut = new VirtualData();
        boolean success = false;

        try
        {
            ManagedPGPCertificate cert =
                ManagedPGPCertificate.getInstance(onePassSignature.getKeyID());
            PGPPublicKey key = cert.getMasterKey().getPGPPublicKey();

            digestAlgorithm = onePassSignature.getHashAlgorithm();

            onePassSignature.initVerify(key, PROVIDER);

            int len;
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];

            // Every byte is both hashed and copied. The stream has to be read to its end before
            // the factory can reach the signature list after the literal data.
            while ((len = clearStream.read(buf)) >= 0)
            {
                onePassSignature.update(buf, 0, len);
                msgOut.write(buf, 0, len);
            }

            // If the next packet is not a signature list, the cast fails. The catch below turns
            // that into a SignatureCertificateException.
            PGPSignatureList sigList = (PGPSignatureList) pgpFactory.nextObject();

            if (sigList == null)
            {
                logger.error("Signature list could not be retrieved.");

                // Thrown inside the try, so it reaches the caller wrapped by the catch below as
                // "Unable to verify signature."
                throw new SignatureCertificateException("Signature verification failed.");
            }

            success = onePassSignature.verify(sigList.get(0));

            logger.debug("Signature verified = " + Boolean.toString(success));

            // The signer's key is validated only after the signature check. A validation failure
            // also ends in the catch below.
            ManagedPGPPublicKey.validate(key);
        }
        catch (Exception e)
        {
            throw new SignatureCertificateException("Unable to verify signature.", e);
        }

        if (!success)
        {
            throw new SignatureCertificateException("Signature verification failed.");
        }
        else
        {
            logger.debug("Signature verified");
        }

        return msgOut;
    }

    /**
     * Checks a signature whose packet came before the data, so all the data is hashed and then
     * verified in one step.
     */
    private VirtualData verifySignature(InputStream clearStream, 
            PGPSignature signature)
            throws IOException, SignatureCertificateException 
    {
        VirtualData msgOut = new VirtualData();
        boolean success;
        
        try 
        {
            digestAlgorithm = signature.getHashAlgorithm();
            
            ManagedPGPCertificate cert = 
                ManagedPGPCertificate.getInstance(signature.getKeyID());
            PGPPublicKey key = cert.getMasterKey().getPGPPublicKey();
            
            signature.initVerify(key, PROVIDER);
            
            int len; 
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            
            // Reads the whole clear stream, hashing and copying each chunk, as in the one-pass
            // case.
            while ((len = clearStream.read(buf)) >= 0)
            {
                signature.update(buf, 0, len);
                msgOut.write(buf, 0, len);
            } 
            
            success = signature.verify();
                
            logger.debug("Signature verified = " + Boolean.toString(success));

            ManagedPGPPublicKey.validate(key);
        }
        catch (Exception e)
        {
            throw new SignatureCertificateException("Unable to verify signature.", e);
        }
        
        if (!success)
        {
            throw new SignatureCertificateException("Signature verification failed.");
        }
        
        return msgOut;
    }

    /**
     * This method sets the sender on a TE Message based on information contained in a PGP Signed Message.
     * @param receivedMessage The TE Message to which we are setting sender information.
     */
    protected void setSender(Message receivedMessage)
    {
        // The sender is derived from the signer only when the message carries no sender party,
        // routing id or party id.
        if (receivedMessage.getSenderParty() == null
            && receivedMessage.getSenderRoutingId() == null
            && receivedMessage.getSenderPartyId() == null)
        {
            if (receivedMessage.getCurrentPackagingState().isSigned())
            {

                // Only a single signer is handled; the first party associated
                // with the signer's certificate becomes the sender.
                PGPCertificatePartyQuery certificatePartyQuery = 
                    new PGPCertificatePartyQuery(signersCertificateId.toString());

                Collection associatedParties = 
                    certificatePartyQuery.getPartiesAssociatedWithCertificate();

                // With several parties linked to the certificate, the first one returned becomes
                // the sender. With none, the sender is left unset.
                if ((associatedParties != null) && (associatedParties.size() != 0))
                {
                    Party sender = (Party) associatedParties.iterator().next();
                    receivedMessage.setSenderPartyId(sender.getId());
                }
            }
        }
    }
    
    /**
     * Gets the local party that should be receiving this message.
     * 
     * @param receivedMessage The message that the local party is receiving.
     * 
     * @return Returns the local party that should receive the message.
     * 
     * @throws UnpackagingException Thrown if no local receiver is found for
     * the message.
     * @throws PartyManagerException Thrown if the party lookup fails.
     */
    private LocalParty getReceiver(Message receivedMessage) 
            throws UnpackagingException, PartyManagerException 
    {

        // Attempt to determine the receiver by matching receiver party of the
        // message with a known party.
        PartyId partyId = receivedMessage.getReceiverPartyId();
        // The receiver is looked up in order: the receiver party id first, then the receiver
        // routing id, then the consumption exchange point.
        if (partyId != null) 
        {
            LocalParty receiver = (LocalParty)
                PartyManagerFactory.getPartyManager().getPartyById(partyId);
            if (receiver != null) 
            {
                return receiver;
            }
        }

        // Attempt to determine the receiver by matching routing id of the
        // message with a known party.
        RoutingId id = receivedMessage.getReceiverRoutingId();
        if (id != null) 
        {
            LocalParty receiver = (LocalParty)
                PartyManagerFactory.getPartyManager().getPartyByRoutingId(id);
            if (receiver != null) 
            {
                return receiver;
            }
        }

        // Otherwise just get the local party from the exchange point.
        LocalParty receiver = (LocalParty)Party.getInstance(
                receivedMessage.getConsumptionExchangePoint());

        // All three lookups failed. receive() turns this into a rejection of the message.
        if (receiver == null) 
        {

            throw new UnpackagingException("Unable to determine the recipient");
        }
        return receiver;

    }
    /**
     * This method builds the Unpackaging State for recording in a TE Message. It records
     * the messaging protocol and the signer, encryption and compression details.
     *
     * @return An Unpackaged state.
     */
    protected UnpackagedMessageState buildUnpackagedState()
    {
        UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);

        // The protocol is always recorded. Encryption and signature details are added only when
        // their certificate ids are known.
        state.setMessagingProtocol("PGP", "1.0");

        // Get encryption info
        if (recipientCertificateId != null)
        {
            state.setEncryptionInfo(recipientCertificateId.toString(), getEncryptionAlg(), 0);
        }

        // Get signature info
        if (signersCertificateId != null)
        {
            state.setSignatureInfo(signersCertificateId.toString(), getDigestAlg());
        }

        // Compression is recorded even when no compressed packet was seen.
        state.setCompressionType(getCompressionType());

        return state;
    }

    /**
     * This method returns the digest algorithm used to sign the contents.
     *
     * @return The digest algorithm
     */
    protected String getDigestAlg()
    {
        // From org.bouncycastle.bcpg.HashAlgorithmTags
        // MD5            = 1;
        // RIPEMD160      = 3;
        // SHA256         = 8;
        // SHA384         = 9;
        // SHA512         = 10;
        // SHA1           = 2;

        if (1 == digestAlgorithm)
        {
            return AlgorithmIdentifier.md5.toString();
        }
        else if (3 == digestAlgorithm)
        {
            return AlgorithmIdentifier.ripemd160.toString();
        }
        else if (8 == digestAlgorithm)
        {
            return AlgorithmIdentifier.sha256.toString();
        }
        else if (9 == digestAlgorithm)
        {
            return AlgorithmIdentifier.sha384.toString();
        }
        else if (10 == digestAlgorithm)
        {
            return AlgorithmIdentifier.sha512.toString();
        }

        // SHA-1 is the default.
        return AlgorithmIdentifier.sha1.toString();
    }

    /**
     * This method returns the encryption algorithm used to encrypt the contents.
     *
     * @return The encryption algorithm
     */
    protected String getEncryptionAlg()
    {
        // The tag from getSymmetricAlgorithm is mapped to the identifier recorded in the
        // unpackaged state. This method is only called when a recipient certificate id is set.
        if (2 == encryptionAlgorithm)
        {
            return AlgorithmIdentifier.des_EDE3_CBC.toString();
        }
        if (7 == encryptionAlgorithm)
        {
            return AlgorithmIdentifier.aes128_CBC.toString();
        }
        if (8 == encryptionAlgorithm)
        {
            return AlgorithmIdentifier.aes192_CBC.toString();
        }
        if (9 == encryptionAlgorithm)
        {
            return AlgorithmIdentifier.aes256_CBC.toString();
        }
        if (3 == encryptionAlgorithm)
        {
            return AlgorithmIdentifier.cast5CBC.toString();
        }
        if (4 == encryptionAlgorithm)
        {
            return AlgorithmIdentifier.blowfish.toString();
        }

        // Triple DES is the default.
        return AlgorithmIdentifier.des_EDE3_CBC.toString();
    }

	protected CompressionType getCompressionType() {
		
		// The stored compression tag is mapped to a CompressionType for the unpackaged state.
		return PGPCompressionType.mapCompressionAlgorithm(compressionAlgorithm);
	}    

}

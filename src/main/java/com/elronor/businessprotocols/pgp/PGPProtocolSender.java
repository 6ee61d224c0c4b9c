/*
 * Packages an outgoing business message as OpenPGP data built with the Bouncy Castle library. The
 * send entry point validates the message and hands it to packageMessage. That method reads the
 * message's PGP protocol settings and security settings and picks one path: sign and encrypt, sign
 * only, encrypt only, compress only, or leave the payload unchanged. It then stores the output and
 * a PackagedMessageState that records the protocol, message id, compression type and any signing
 * or encryption details. Each packaging path writes a fresh in-memory VirtualData through a chain
 * of nested packet generators, which must be closed innermost first.
 */
package com.elronor.businessprotocols.pgp;

import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.PGPCompressionType;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.genericdocument.GenericMetadataProtocolSender;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.crossworks.pgp.ManagedPGPPublicKey;
import com.elronor.crossworks.pgp.PGPCertificateId;
import com.elronor.crossworks.pgp.PGPKeyringId;
import com.elronor.tradingengine.messaging.handler.PackagingException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;

/**
 * Keeps no per-message state, so one instance can package many messages in turn; the random source
 * is the only instance field.
 */
public class PGPProtocolSender extends GenericMetadataProtocolSender {
   private static final Logger logger;
   /**
    * Size in bytes of the copy buffer in writeToLiteralData and of the partial-packet buffer in
    * encryptAndSign; encryptMessage uses its own 65536-byte buffer.
    */
   private static final int DEFAULT_BUFFER_SIZE = 16384;
   private static final String PROVIDER = "BC";
   /**
    * Shared randomness handed to each PGPEncryptedDataGenerator, which uses it to make the
    * per-message session key.
    */
   private SecureRandom rand = new SecureRandom();

   static {
      logger = Logger.getLogger("com.elronor.businessprotocols.pgp.PGPProtocolSender");
   }

   @Override
   public void send(Message message) {
      if (message == null) {
         throw new IllegalArgumentException("mesage cannot be null");
      } else if (message.getBinaryCollaboration() == null) {
         throw new IllegalArgumentException("Message's binary collaboration cannot be null");
      } else if (!message.hasContent()) {
         throw new IllegalArgumentException("Message " + message.getCoreId() + " has no content");
      } else {
         // Any ProtocolHandlerException from either step is not rethrown; the message is rejected
         // with the exception's event type and extended content, so callers see a rejected message
         // rather than an exception.
         try {
            this.setAggregateState(message);
            this.packageMessage(message);
         } catch (ProtocolHandlerException e) {
            logger.error("Error packaging Message", e);
            message.reject(e.getEventType(), e.getExtendedEventContent());
         }

      }
   }

   /**
    * Packaging failures from keys, algorithms, streams or the PGP library are all wrapped in one
    * PackagingException, so the caller handles a single exception type.
    */
   protected void packageMessage(Message message) throws ProtocolHandlerException {
      try {
         logger.debug("Beginning of packaging message with PGP ");
         PackagedMessageState packagedState = buildPackagedMessageState(message);
         VirtualData payload = this.getContent(message);
         VirtualData packagedContent = payload;
         // The business protocol is cast to PGP, so this sender expects a collaboration configured
         // with a PGP protocol.
         PGP pgp = (PGP) message.getBinaryCollaboration().getBusinessProtocol();
         MessageSecurity messageSecurity = message.getBinaryCollaboration().getBusinessProtocol()
               .getMessageSecurity();
         logger.debug("Ready with payload to package PGP message");
         // The mapped compression type is recorded on every path, even when nothing is compressed.
         packagedState.setCompressionType(getMappedCompressionType(pgp.getCompressionType()));
         // Signing and encryption take precedence over plain compression; the compress flag is
         // also passed into the crypto paths, which add their own compressed layer inside. With
         // neither sign nor encrypt set and compression off, packagedContent stays the unmodified
         // payload.
         if (messageSecurity.isSignMessage() && messageSecurity.isEncryptMessage()) {
            packagedContent = this.encryptAndSign(payload, messageSecurity, pgp.isAsciiArmor(), pgp.isCompressed(),
                  pgp.getCompressionType());
            packagedState.setSignatureInfo(messageSecurity.getSigningCertificateId().toString(),
                  messageSecurity.getDigestAlgorithm().toString());
            packagedState.setEncryptionInfo(messageSecurity.getEncryptionCertificateId().toString(),
                  messageSecurity.getEncryptionAlgorithm().toString(), messageSecurity.getEncryptionStrength());
         } else if (messageSecurity.isSignMessage()) {
            packagedContent = this.signMessage(payload, messageSecurity, pgp.isAsciiArmor(), pgp.isCompressed(),
                  pgp.getCompressionType());
            packagedState.setSignatureInfo(messageSecurity.getSigningCertificateId().toString(),
                  messageSecurity.getDigestAlgorithm().toString());
         } else if (messageSecurity.isEncryptMessage()) {
            packagedContent = this.encryptMessage(payload, messageSecurity, pgp.isAsciiArmor(), pgp.isCompressed(),
                  pgp.getCompressionType());
            packagedState.setEncryptionInfo(messageSecurity.getEncryptionCertificateId().toString(),
                  messageSecurity.getEncryptionAlgorithm().toString(), messageSecurity.getEncryptionStrength());
         } else if (pgp.isCompressed()) {
            packagedContent = this.compressMessage(payload, this.getCompressionAlg(pgp.getCompressionType()));
         }

         // The packaged state and its content are stored together, and only after one packaging
         // path has fully finished.
         message.setPackagedState(packagedState, packagedContent);
         logger.debug("Set the packaged state of PGP message");
      } catch (IOException | NoSuchAlgorithmException | CertificateManagementException | SignatureException | PGPException
            | NoSuchProviderException e) {
         logger.error("Packaging Exception", e);
         throw new PackagingException("Unable to package PGP message", e);
      }
   }

   private PackagedMessageState buildPackagedMessageState(Message message) {
      // Starts a state of the receipt or non-receipt kind to match the message, tagged as protocol
      // PGP version 1.0.
      PackagedMessageState packagedState = PackagedMessageState.createInstance(message.isReceipt());
      packagedState.setMessagingProtocol("PGP", "1.0");
      // Uses the current message id when one is set and falls back to the core id otherwise, so
      // the packaged state always has an id.
      if (message.getCurrentMessageId() != null) {
         packagedState.setMessageId(message.getCurrentMessageId());
      } else {
         packagedState.setMessageId(message.getCoreId());
      }

      return packagedState;
   }

   /**
    * Returns an empty VirtualData when a metadata-type message has no children, so packaging then
    * runs on zero bytes instead of failing here.
    */
   protected VirtualData getContent(Message message) {
      VirtualData content = new VirtualData();
      // Only the generic metadata MIME type and "xml/mmd-ebxml" take the child path; any other
      // type is packaged as its own content.
      if (!message.getContentMimeType().equals((new GenericMetadataDocumentRecognizer()).getMimeType())
            && !message.getContentMimeType().equals("xml/mmd-ebxml")) {
         content = message.getContent();
      } else {
         // Metadata messages carry the actual document as their first child
         ParentMessageState parentState = (ParentMessageState) message.getState("Parent");
         if (parentState.getChildren().size() > 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("Constructing document packagedContent for message, from Metadata");
            }

            Message child = parentState.getChildren().get(0);
            // The child's production filename is copied onto the parent so the output keeps the
            // real document's filename.
            message.setProductionFilename(child.getProductionFilename());
            content = child.getContent();
         }
      }

      return content;
   }

   /**
    * Loads the private key and secret key for the signing certificate from the keyring named by
    * the security PSE id. It rejects keys that are not signing-capable and runs the public-key
    * validation before the private key is returned.
    */
   protected PGPPrivateKey getValidatedSigningKey(MessageSecurity messageSecurity)
         throws CertificateManagementException {
      ManagedPGPKeyring keyring = ManagedPGPKeyring.getInstance((PGPKeyringId) messageSecurity.getPSEId());
      PGPCertificateId id = (PGPCertificateId) messageSecurity.getSigningCertificateId();
      PGPPrivateKey signingKey = keyring.getPrivateKey(id);
      PGPSecretKey secretKey = keyring.getSecretKey(id);
      if (!secretKey.isSigningKey()) {
         throw new CertificateManagementException("Not a signing key");
      } else {
         ManagedPGPPublicKey.validate(secretKey.getPublicKey());
         return signingKey;
      }
   }

   /**
    * Builds a compressed packet that holds a single literal data packet. The literal packet is
    * marked binary ('b'), has an empty filename, the payload length and the current time.
    */
   protected VirtualData compressMessage(VirtualData data, int compressionAlgorithm) throws IOException {
      VirtualData dataOut = new VirtualData();
      OutputStream out = new VirtualDataOutputStream(dataOut);
      PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(compressionAlgorithm);
      OutputStream compressedOut = compressedDataGenerator.open(out);
      PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
      OutputStream literalDataOutStream = literalDataGenerator.open(compressedOut, 'b', "", data.length(),
            new Date());
      data.writeTo(literalDataOutStream);
      // The literal generator closes before the compressed one so the inner packet is finished
      // before the outer stream is finalized; reversing this would truncate the output.
      literalDataGenerator.close();
      literalDataOutStream.close();
      compressedDataGenerator.close();
      out.flush();
      out.close();
      return dataOut;
   }

   /**
    * Produces a one-pass signed message: an optional armor wrapper, an optional compressed packet,
    * then the one-pass signature packet, the literal data and the final signature packet.
    */
   protected VirtualData signMessage(VirtualData data, MessageSecurity messageSecurity, boolean armor,
         boolean compress, PGPCompressionType compressType) throws CertificateManagementException, PGPException,
         IOException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException {
      ManagedPGPKeyring keyring = ManagedPGPKeyring.getInstance((PGPKeyringId) messageSecurity.getPSEId());
      PGPCertificateId id = (PGPCertificateId) messageSecurity.getSigningCertificateId();
      PGPPrivateKey signingKey = this.getValidatedSigningKey(messageSecurity);
      ManagedPGPCertificate cert = ManagedPGPCertificate.getInstance(id);
      String signingKeyUserID = cert.getUserId();
      int hashAlgorithm = this.getDigestAlg(messageSecurity.getDigestAlgorithm());
      int compressionAlgorithm = this.getCompressionAlg(compressType);
      // The public-key algorithm of the signing secret key is read so the signature generator
      // matches the key type.
      int signingKeyAlgorithm = keyring.getSecretKey(id).getPublicKey().getAlgorithm();
      logger.debug("Beginning of signed message setup with PGP using <" + id + "> from keyring " + keyring.getId());
      VirtualData dataOut = new VirtualData();
      OutputStream out = new VirtualDataOutputStream(dataOut);
      Object encodedOut = null;
      PGPCompressedDataGenerator compressedDataGenerator = null;

      try {
         // The ASCII armor wrapper is outermost, so it encodes every packet written after it.
         if (armor) {
            encodedOut = new ArmoredOutputStream(out);
         } else {
            encodedOut = out;
         }

         PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(signingKeyAlgorithm, hashAlgorithm,
               "BC");
         // Signature type 0 is the OpenPGP binary document signature, which hashes the payload
         // bytes as they are.
         signatureGenerator.initSign(0, signingKey);
         PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
         // The signer's user id goes into the hashed subpackets as non-critical, so it is covered
         // by the signature.
         subpacketGenerator.setSignerUserID(false, signingKeyUserID);
         signatureGenerator.setHashedSubpackets(subpacketGenerator.generate());
         // The one-pass packet must be written before the literal data so a reader can hash while
         // it streams; writeToLiteralData then appends the matching signature packet.
         PGPOnePassSignature onePassSignature = signatureGenerator.generateOnePassVersion(false);
         if (compress) {
            logger.debug("Beginning of compression for signed and encrypted message");
            compressedDataGenerator = new PGPCompressedDataGenerator(compressionAlgorithm);
            OutputStream compressedOut = compressedDataGenerator.open((OutputStream) encodedOut);
            onePassSignature.encode(compressedOut);
            logger.debug("Signature encoding with compression for signed and encrypted message");
            this.writeToLiteralData(compressedOut, data, signatureGenerator);
         } else {
            onePassSignature.encode((OutputStream) encodedOut);
            logger.debug("Signature encoding for signed and encrypted message");
            this.writeToLiteralData((OutputStream) encodedOut, data, signatureGenerator);
         }
      } finally {
         // The finally block closes the compressed layer, then the armor stream, which writes the
         // armor trailer, then the base stream. It runs even after a failure, but the partially
         // written dataOut is not returned then.
         if (compressedDataGenerator != null) {
            compressedDataGenerator.close();
         }

         if (encodedOut != null) {
            ((OutputStream) encodedOut).flush();
            ((OutputStream) encodedOut).close();
         }

         out.flush();
         out.close();
      }

      return dataOut;
   }

   /**
    * Layers, from outside in, an optional armor, a public-key encrypted packet with an integrity
    * check, an optional compressed packet, and a binary literal packet.
    */
   protected VirtualData encryptMessage(VirtualData data, MessageSecurity messageSecurity, boolean armor,
         boolean compress, PGPCompressionType compressType) throws CertificateManagementException, PGPException,
         IOException, NoSuchProviderException {
      PGPCompressedDataGenerator compressedDataGenerator = null;
      // Unset or unknown enum values fall back inside the mapping helpers, to 0 for compression
      // and 2 for encryption.
      int compression = this.getCompressionAlg(compressType);
      int encryptionAlgorithm = this.getEncryptionAlg(messageSecurity.getEncryptionAlgorithm());
      ManagedPGPCertificate cert = ManagedPGPCertificate
            .getInstance((PGPCertificateId) messageSecurity.getEncryptionCertificateId());
      // Picks the certificate's valid encryption key; any error from this lookup ends packaging
      // before output is written.
      ManagedPGPPublicKey encryptingKey = cert.getValidEncryptionKey();
      // The payload's read position marker is set to 0 before its bytes are written out.
      data.setReadPosMarker(0L);
      VirtualData dataOut = new VirtualData();
      Object encodedOut = new VirtualDataOutputStream(dataOut);

      try {
         if (armor) {
            encodedOut = new ArmoredOutputStream((OutputStream) encodedOut);
         }

         // The true argument asks Bouncy Castle to add an integrity protection packet; the
         // provider name "BC" selects Bouncy Castle.
         PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(encryptionAlgorithm, true,
               this.rand, "BC");
         encryptedDataGenerator.addMethod(encryptingKey.getPGPPublicKey());
         // Opening with a buffer makes the generator write partial-length packets, so the total
         // size need not be known ahead of time.
         OutputStream cipherOut = encryptedDataGenerator.open((OutputStream) encodedOut,
               new byte[65536]);
         OutputStream compressedOutstream = cipherOut;
         if (compress) {
            compressedDataGenerator = new PGPCompressedDataGenerator(compression);
            compressedOutstream = compressedDataGenerator.open(cipherOut);
         }

         PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
         OutputStream literalDataOutStream = literalDataGenerator.open(compressedOutstream, 'b', "", data.length(),
               new Date());
         data.writeTo(literalDataOutStream);
         // Streams close innermost first: literal, compressed, then cipher, each finishing its
         // packet before the enclosing one.
         literalDataGenerator.close();
         literalDataOutStream.close();
         if (compressedDataGenerator != null) {
            compressedDataGenerator.close();
         }

         cipherOut.close();
         logger.debug("Encrypted message with PGP for <" + encryptingKey.getId() + ">");
      } finally {
         ((OutputStream) encodedOut).flush();
         ((OutputStream) encodedOut).close();
      }

      return dataOut;
   }

   /**
    * Like signMessage, but the whole one-pass signed sequence is written inside an encrypted
    * packet. The order is armor, then encryption, then optional compression, then one-pass
    * signature, literal data and signature.
    */
   public VirtualData encryptAndSign(VirtualData data, MessageSecurity messageSecurity, boolean armor,
         boolean compress, PGPCompressionType compressType) throws NoSuchAlgorithmException, NoSuchProviderException,
         PGPException, IOException, SignatureException, CertificateManagementException {
      ManagedPGPCertificate cert = ManagedPGPCertificate
            .getInstance(PGPCertificateId.getInstance(messageSecurity.getEncryptionCertificateId().toString()));
      ManagedPGPPublicKey encryptingKey = cert.getValidEncryptionKey();
      PGPCertificateId id = (PGPCertificateId) messageSecurity.getSigningCertificateId();
      ManagedPGPKeyring keyring = ManagedPGPKeyring.getInstance((PGPKeyringId) messageSecurity.getPSEId());
      PGPPrivateKey signingKey = this.getValidatedSigningKey(messageSecurity);
      String signingKeyUserID = ManagedPGPCertificate.getInstance(id).getUserId();
      int encryptionAlgorithm = this.getEncryptionAlg(messageSecurity.getEncryptionAlgorithm());
      int signingKeyAlgorithm = keyring.getSecretKey(id).getPublicKey().getAlgorithm();
      int hashAlgorithm = this.getDigestAlg(messageSecurity.getDigestAlgorithm());
      int compressionAlgorithm = this.getCompressionAlg(compressType);
      VirtualData dataOut = new VirtualData();
      OutputStream out = new VirtualDataOutputStream(dataOut);
      Object encodedOut = null;
      PGPEncryptedDataGenerator encryptedDataGenerator = null;
      PGPCompressedDataGenerator compressedDataGenerator = null;

      try {
         // Encryption setup runs before the armor stream is chosen, so a bad key is reported
         // before output starts.
         encryptedDataGenerator = new PGPEncryptedDataGenerator(encryptionAlgorithm, true, this.rand, "BC");
         encryptedDataGenerator.addMethod(encryptingKey.getPGPPublicKey());
         if (armor) {
            encodedOut = new ArmoredOutputStream(out);
         } else {
            encodedOut = out;
         }

         OutputStream encOut = encryptedDataGenerator.open((OutputStream) encodedOut,
               new byte[DEFAULT_BUFFER_SIZE]);
         PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(signingKeyAlgorithm, hashAlgorithm,
               "BC");
         signatureGenerator.initSign(0, signingKey);
         PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
         subpacketGenerator.setSignerUserID(false, signingKeyUserID);
         signatureGenerator.setHashedSubpackets(subpacketGenerator.generate());
         PGPOnePassSignature onePassSignature = signatureGenerator.generateOnePassVersion(false);
         if (compress) {
            logger.debug("Beginning of compression for signed and encrypted message");
            compressedDataGenerator = new PGPCompressedDataGenerator(compressionAlgorithm);
            OutputStream compressedOut = compressedDataGenerator.open(encOut);
            onePassSignature.encode(compressedOut);
            logger.debug("Signature encoding with compression for signed and encrypted message");
            this.writeToLiteralData(compressedOut, data, signatureGenerator);
         } else {
            onePassSignature.encode(encOut);
            logger.debug("Signature encoding for signed and encrypted message");
            this.writeToLiteralData(encOut, data, signatureGenerator);
         }
      } finally {
         // Closing order matters: compressed, then encrypted, then armor, then base stream;
         // closing the encrypted generator finishes the ciphertext and its integrity packet.
         if (compressedDataGenerator != null) {
            compressedDataGenerator.close();
         }

         if (encryptedDataGenerator != null) {
            encryptedDataGenerator.close();
         }

         if (encodedOut != null) {
            ((OutputStream) encodedOut).flush();
            ((OutputStream) encodedOut).close();
         }

         out.flush();
         out.close();
      }

      return dataOut;
   }

   /**
    * The caller passes either the compressed or the encrypted stream, and this method writes the
    * literal packet and then the signature packet into that same stream.
    */
   public void writeToLiteralData(OutputStream out, VirtualData input, PGPSignatureGenerator signatureGenerator)
         throws IOException, SignatureException, PGPException {
      InputStream in = null;

      try {
         Date now = new Date();
         PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
         OutputStream literalOut = literalDataGenerator.open(out, 'b', "", input.length(), now);
         logger.debug("Starting to stream literal data");
         in = new VirtualDataInputStream(input);
         byte[] buf = new byte[DEFAULT_BUFFER_SIZE];

         int len;
         // Each chunk goes to both the literal packet and the signature hash, so the signed bytes
         // are exactly the bytes sent; read returns -1 at end of data.
         while ((len = in.read(buf)) >= 0) {
            literalOut.write(buf, 0, len);
            signatureGenerator.update(buf, 0, len);
         }

         logger.debug("Streamed literal data");
         // The literal generator closes before the signature is encoded; otherwise the signature
         // bytes would land inside the literal packet.
         literalDataGenerator.close();
         logger.debug("Generated signed message");
         signatureGenerator.generate().encode(out);
         logger.debug("Generating signed message");
      } finally {
         if (in != null) {
            in.close();
         }

      }

   }

   /**
    * Maps to OpenPGP compression ids: ZIP 1, ZLIB 2, BZIP2 3; any other value, null included,
    * gives 0, meaning uncompressed.
    */
   protected int getCompressionAlg(PGPCompressionType compressType) {
      if (compressType == PGPCompressionType.ZIP) {
         return 1;
      } else if (compressType == PGPCompressionType.ZLIB) {
         return 2;
      } else {
         return compressType == PGPCompressionType.BZIP2 ? 3 : 0;
      }
   }

   /**
    * Turns the PGP-specific setting into the general compression type stored on the packaged
    * state.
    */
   public CompressionType getMappedCompressionType(PGPCompressionType compressType) {
      return PGPCompressionType.mapCompressionType(compressType);
   }

   /**
    * Maps to OpenPGP hash ids: MD5 1, RIPEMD-160 3, SHA-256 8, SHA-384 9, SHA-512 10. Anything
    * else, null included, gives 2, which is SHA-1.
    */
   protected int getDigestAlg(AlgorithmIdentifier digest) {
      if (AlgorithmIdentifier.md5.equals(digest)) {
         return 1;
      } else if (AlgorithmIdentifier.ripemd160.equals(digest)) {
         return 3;
      } else if (AlgorithmIdentifier.sha256.equals(digest)) {
         return 8;
      } else if (AlgorithmIdentifier.sha384.equals(digest)) {
         return 9;
      } else {
         return AlgorithmIdentifier.sha512.equals(digest) ? 10 : 2;
      }
   }

   /**
    * Maps to OpenPGP symmetric ids: TripleDES 2, CAST5 3, Blowfish 4, AES-128 7, AES-192 8,
    * AES-256 9. An unknown or null value falls back to 2, so it encrypts with TripleDES instead of
    * failing.
    */
   protected int getEncryptionAlg(AlgorithmIdentifier encrypt) {
      logger.debug("Encryption algorithm: " + encrypt);
      if (AlgorithmIdentifier.des_EDE3_CBC.equals(encrypt)) {
         return 2;
      } else if (AlgorithmIdentifier.aes128_CBC.equals(encrypt)) {
         return 7;
      } else if (AlgorithmIdentifier.aes192_CBC.equals(encrypt)) {
         return 8;
      } else if (AlgorithmIdentifier.aes256_CBC.equals(encrypt)) {
         return 9;
      } else if (AlgorithmIdentifier.cast5CBC.equals(encrypt)) {
         return 3;
      } else {
         return AlgorithmIdentifier.blowfish.equals(encrypt) ? 4 : 2;
      }
   }
}

/*
 * Builds and reads CMS EnvelopedData messages. For writing, the caller supplies a data stream, a
 * content algorithm and key length (or gets the DES-EDE3-CBC, 168-bit default), and recipients (or
 * falls back to the default certificate). preWriteTo then builds EnvelopedData from them,
 * initializes its cipher and attaches it to contentInfo. For reading, the stream constructor takes
 * EnvelopedData from contentInfo, records its algorithm and key length, and copies its recipient
 * infos into recipients. getDataStream() then searches the certificate store and PSEs for a
 * recipient it holds a private key for, and decrypts with it.
 */
package com.elronor.crossworks.message;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.cms.Data;
import com.elronor.crossworks.cms.EnvelopedData;
import com.elronor.crossworks.cms.KeyTransRecipientInfo;
import com.elronor.crossworks.cms.RecipientInfo;
import com.elronor.crossworks.cms.X509CertificateIdentifierChoice;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class EnvelopedMessage
      extends AbstractMessage
   {
      private static final Logger logger = Logger.getLogger(EnvelopedMessage.class.getName());

      // Protected Members
      protected Vector<RecipientInfo>   recipients;
      /**
       * Created in preWriteTo when writing; taken from contentInfo by the stream constructor when
       * reading.
       */
      protected EnvelopedData    envelopedData;
      /**
       * Plaintext to encrypt, used only on the writing path; decrypted content is returned by
       * getDataStream and is never stored here.
       */
      protected InputStream      dataStream;
      /**
       * A null algorithm means none has been chosen yet, and the getters then fall back to the
       * default.
       */
      protected AlgorithmIdentifier   contentEncryptionAlgorithm;
      /**
       * Key length in bits; 0 until set explicitly, by setContentEncryptionInfo, or by the
       * default.
       */
      protected int contentEncryptionKeyLength;
      /**
       * Set only by getDataStream() to the certificate whose private key decrypted the message;
       * null before that.
       */
      protected X509Certificate  encryptionCert;



      // Constructor
      public EnvelopedMessage()
      {
      }

      /**
       *   Create an enveloped message suitable for encryption.
       *   @param   contentEncryptionAlgorithm  Identifies the algorithm used to encrypt the content
       *   @param   contentEncryptionKeyLength  Identifies the size of the contentEncryptionAlgorithm key in bits
       */
      public EnvelopedMessage(AlgorithmIdentifier contentEncryptionAlgorithm, int contentEncryptionKeyLength)
      {
         this();
         setContentEncryptionAlgorithm(contentEncryptionAlgorithm, contentEncryptionKeyLength);
      }

      /**
       *   Create an enveloped message suitable for encryption.
       *   @param   contentEncryptionAlgorithm  Identifies the algorithm used to encrypt the content
       *   @param   contentEncryptionKeyLength  Identifies the size of the contentEncryptionAlgorithm key in bits
       *   @param   defaultEncryptionEntry    Used to encrypt the generated symmetric key that will ultimately
       *            encrypt the content.
       */
      public EnvelopedMessage(AlgorithmIdentifier contentEncryptionAlgorithm, int contentEncryptionKeyLength, PersonalX509Certificate defaultEncryptionEntry)
      {
         this(defaultEncryptionEntry);
         setContentEncryptionAlgorithm(contentEncryptionAlgorithm, contentEncryptionKeyLength);
      }

      /**
       *   Create an enveloped message suitable for encryption.
       *   @param   defaultEncryptionEntry    Used to encrypt the generated symmetric key that will ultimately
       *            encrypt the content.
       */
      public EnvelopedMessage(PersonalX509Certificate defaultEncryptionEntry)
      {
         super(defaultEncryptionEntry);
      }



      // ------------------------------- Reading/Decoding --------------------------------
      /**
       *   Create an enveloped message suitable for decryption.
       *   @param   encodedMessage    Contains the EnvelopedMessage.
       */
      public EnvelopedMessage(InputStream encodedMessage)
        throws CodingException, IOException, CrossworksMessageException
      {
         super(encodedMessage);
         envelopedData = (EnvelopedData) contentInfo.getContent();
         // Records the algorithm and key length of the decoded encrypted content so that the
         // getters report them instead of the default.
         setContentEncryptionInfo();
         // Appends the decoded recipient infos to recipients in their encoded order;
         // findPersonalCertificate and getRecipientInfoIDs read this list.
         loadRecipients();

      }

      public EnvelopedMessage(InputStream encodedMessage, PersonalX509Certificate personalCertificate)
        throws CodingException, IOException, CrossworksMessageException
      {
          this(encodedMessage);
          // The personal certificate is set after decoding, so the recipient list is already
          // loaded when it is applied.
          setPersonalCertificate(personalCertificate);
      }

      public void setPSE(PSE pse)
            throws CertificateManagementException
      {
            super.setPSE(pse);
            // The PSE's policy may name a preferred encryption certificate; if it does, that
            // certificate replaces the personal certificate, and otherwise the personal
            // certificate is left unchanged.
            CertificateId cId = pse.getPolicy().getPreferredEncryptionCertificateId();
            if (cId != null)
            {
               PersonalX509Certificate cert = pse.getPersonalCertificate(cId);
               setPersonalCertificate(cert);
            }
      }

      /**
       *   Add the default certificate to recipients as one that will receive
       *    the encrypted message.
       */
      protected void  addDefaultRecipient()
          throws KeyStoreException, CrossworksMessageException, CertificateValidationException, CertificateManagementException
      {
         if (getCertificate() == null)
         {
            throw new CrossworksMessageException("No encryption certificate specified");
         }

         // The default recipient always uses RSA key transport with the default certificate.
         addRecipient(getCertificate(), AlgorithmIdentifier.rsaEncryption);
      }

      /**
       *    @param   certificate         Used to encrypt the generated symmetric key that will ultimately
       *               encrypt the content.
       *    @param   keyEncryptionAlgorithm   Identifies the algorithm used to encrypt the symmetric key
       */
      public void addRecipient(X509Certificate  certificate,
                               AlgorithmIdentifier    keyEncryptionAlgorithm)
          throws CertificateValidationException
      {
         if (certificate == null)
            throw new IllegalArgumentException("certificate is null");

         if (keyEncryptionAlgorithm == null)
            throw new IllegalArgumentException("keyEncryptionAlgorithm is null");

         // Validation comes first, so a certificate that fails validation is never added; adding
         // the same certificate twice adds two entries.
         validateCertificate(certificate);
         recipients.addElement(new KeyTransRecipientInfo(certificate, keyEncryptionAlgorithm));
      }

      /**
       *    @param   certificateId         Used to encrypt the generated symmetric key that will ultimately
       *               encrypt the content.
       *    @param   keyEncryptionAlgorithm   Identifies the algorithm used to encrypt the symmetric key
       */
      public void addRecipient(CertificateId certificateId,
                               AlgorithmIdentifier    keyEncryptionAlgorithm)
          throws CertificateValidationException, CertificateManagementException
      {
         if (certificateId == null)
            throw new IllegalArgumentException("certificate is null");

         if (keyEncryptionAlgorithm == null)
            throw new IllegalArgumentException("keyEncryptionAlgorithm is null");

         // Resolves the id to a managed certificate and uses its X.509 certificate as the
         // recipient.
         ManagedX509Certificate mCert = ManagedX509Certificate.getInstance(certificateId);
         X509Certificate certificate = mCert.getCertificate();
         validateCertificate(certificate);
         recipients.addElement(new KeyTransRecipientInfo(certificate, keyEncryptionAlgorithm));
      }

      /**  Returns the default X.509 certificate used to encrypt the enveloped message
      **/
      public X509Certificate  defaultEncryptionCertificate()
          throws CrossworksMessageException, CertificateManagementException
      {
         if (getCertificate() == null)
            throw new CrossworksMessageException("No default encryption certificate specified");

         return getCertificate();
      }

      /**  Returns the default PrivateKey used to encrypt the enveloped message
      **/
      public PrivateKey  defaultEncryptionKey()
          throws CrossworksMessageException, CertificateManagementException
      {
         if (getPrivateKey() == null)
            throw new CrossworksMessageException("No default encryption key specified");

         return getPrivateKey();
      }

      /**
       *    Returns the index of the certificate to use by default.
       */
      protected int defaultRecipientIndex()
      {
         return 0;
      }

      // Returns the OID that canonically identifies the outer ContentInfo contentType
      protected ObjectID expectedContentType()
      {
         return ObjectID.pkcs7_envelopedData;
      }

      public AlgorithmIdentifier     getContentEncryptionAlgorithm()
      {
         if (contentEncryptionAlgorithm == null)
         {
            // Lazily applies the default, which also overwrites any key length already set; for
            // example, (null, 128) becomes DES-EDE3-CBC with 168 bits.
            setDefaultContentEncryptionAlgorithm();
         }
         return contentEncryptionAlgorithm;
      }

      public int getContentEncryptionKeyLength()
      {
         // The default applies only when both values are unset. With an algorithm set and a length
         // of 0, for example (aes128_CBC, 0), this returns 0.
         if (contentEncryptionKeyLength == 0 && contentEncryptionAlgorithm == null)
         {
            setDefaultContentEncryptionAlgorithm();
         }

         return contentEncryptionKeyLength;
      }

      protected Data  getData() throws CrossworksMessageException
      {
         if (dataStream == null)
            throw new CrossworksMessageException("No data stream specified in EnvelopedMessage");

         // The plaintext stream is wrapped as CMS Data, the inner content type to be encrypted.
         return new Data(dataStream);
      }

      /**  Get the decoded unsigned data.
      **/
      public InputStream  getDataStream() throws GeneralSecurityException
      {
         // Returns null when no recipient matches a certificate held in a PSE, and the message
         // then lists every recipient identifier.
         PersonalX509Certificate myCert = findPersonalCertificate();
         if (myCert == null)
         {
            throw new CrossworksMessageException("Unable to decrypt message: unable to find personal certificate for any of the intended recipients: "+getRecipientInfoIDs());
         }

         encryptionCert = myCert.getCertificate();
         // The decryption key comes from the PSE that owns the matched certificate, looked up by
         // that certificate's id.
         PrivateKey decryptionKey = myCert.getPSE().getPrivateKey(myCert.getCertificateId());
         // Decryption picks the recipient by certificate rather than by index; compare
         // getDataStream(int, PrivateKey).
         Data data = (Data) envelopedData.decrypt(encryptionCert, decryptionKey);
         return   data.getContentStream();
      }

      public X509Certificate  getEncryptionCertificate()
      {
         return encryptionCert;
      }

      protected PersonalX509Certificate findPersonalCertificate()
         throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
                CertStoreException, CertificateManagementException
      {
         ManagedX509Certificate managedCert = null;
         PersonalX509Certificate pCert = null;

         // Recipients are tried in list order, and the loop stops at the first one that yields a
         // personal certificate. Recipients with no managed certificate in the store are skipped.
         Iterator i = recipients.iterator();
         while (i.hasNext() && (pCert == null))
         {
            RecipientInfo rI = (RecipientInfo) i.next();
            managedCert = getManagedCertificate(rI.getRecipientIdentifier());
            if (managedCert != null)
               pCert = getPersonalCertificate(managedCert);
         }

         return pCert;
      }

      protected ManagedX509Certificate getManagedCertificate(X509CertificateIdentifierChoice certId)
         throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertStoreException
      {
         ManagedX509Certificate managedCert = null;
         // only issuerAndSerialNumber identifiers are looked up
         if (!certId.isIssuerAndSerialNumber())
         {
            return null;
         } else
         {
            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            // The selector matches on both serial number and issuer, as issuerAndSerialNumber
            // identifies one certificate.
            selector.setSerialNumber(certId.getIssuerAndSerialNumber().getSerialNumber());
            selector.setIssuer(certId.getIssuerAndSerialNumber().getIssuer());

            CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
            Collection certs = certStore.getCertificates(selector);
           // assume only one cert will match
           if (!certs.isEmpty())
           {
              // If several certificates match, the first returned by the collection's iterator is
              // used.
              managedCert = (ManagedX509Certificate)certs.iterator().next();
           }
         }
          return managedCert;
       }



       protected PersonalX509Certificate
       getPersonalCertificate(ManagedX509Certificate  managedCert)
            throws CertStoreException, CertificateManagementException
       {

          PersonalX509Certificate pCert = null;
          // A null result from getTrustAnchors accepts any PSE holding the certificate; otherwise
          // only a PSE equal to it is considered.
          PSE myPse = getTrustAnchors();
          Collection pses = managedCert.getPersonalPSEs();
          Iterator pseIterator = pses.iterator();
          while (pseIterator.hasNext())
          {
             PSE pse = (PSE) pseIterator.next();

             if (myPse == null || myPse.equals(pse))
             {
                try
                {
                   // The returned key is discarded; the call only checks that this PSE holds a
                   // private key for the certificate, and if it does not, it throws and the next
                   // PSE is tried.
                   pse.getPrivateKey(managedCert.getId());
                   pCert = pse.getPersonalCertificate(managedCert.getId());
                   break;
                }
                catch (CertificateManagementException certificateManagementException)
                {
                    // A nested CertificateManagementException cause is skipped quietly; any other
                    // failure is logged as a warning. In both cases the loop moves on to the next
                    // PSE.
                    if (certificateManagementException.getCause() instanceof CertificateManagementException)
                    {
                        // expected when the PSE holds no private key for this certificate; try the next PSE
                    }
                    else
                    {
                        logger.warn("Error in finding personal certificate", certificateManagementException);
                    }
                }
             }
          }

          // Null if no qualifying PSE yielded both a private key and a personal certificate.
          return  pCert;
       }

       /**
        *   Get the decoded unsigned data decrypted using the specified PrivateKey.
        */
       public InputStream  getDataStream(int recipientIndex, PrivateKey encryptionKey)
          throws GeneralSecurityException
       {
          // The index refers to envelopedData's recipient order. When reading, this matches the
          // order of getRecipientInfoIDs(), because loadRecipients copies them in that order; no
          // certificate store lookup is done here.
          Data data = (Data) envelopedData.decrypt(recipientIndex, encryptionKey);
          return   data.getContentStream();
       }

      /**  Get the recipients for this message
      **/
      protected RecipientInfo[]  getRecipients()
      {
         // Returns a fresh array, so the caller's changes to it do not alter recipients.
         return recipients.toArray(new RecipientInfo[recipients.size()]);
      }

      public List<X509CertificateIdentifierChoice> getRecipientInfoIDs()
      {
          // Returns one identifier per recipient, in the same order as recipients.
          Vector<X509CertificateIdentifierChoice> ids = new Vector<X509CertificateIdentifierChoice>(recipients.size());
          for(RecipientInfo recipientInfo:recipients)
              ids.add(recipientInfo.getRecipientIdentifier());

          return ids;
      }

      protected void initialize()
      {
         super.initialize();
         // recipients must exist before loadRecipients or addRecipient runs, since both add to it.
         recipients = new Vector<RecipientInfo>();
      }


      /**
       *   Loads the recipients
       */
      protected void  loadRecipients()
      {
         RecipientInfo[]   recipientInfos = envelopedData.getRecipients();
         // Appends rather than replaces, so calling this twice duplicates every recipient.
         recipients.addAll(Arrays.asList(recipientInfos));
      }

      /**
       * Set local contentEncryptionAlgorithm, contentEncryptionKeyLength to those of the
       *    EnvelopedData encrypted content.
       */
      protected void  setContentEncryptionInfo()
      {
         // Maps the content algorithm to a key length in bits, for example aes192_CBC to 192.
         // rc2_CBC and rc4 are given 1. An algorithm not listed leaves contentEncryptionKeyLength
         // unchanged.
         contentEncryptionAlgorithm = envelopedData.getEncryptedContent().getContentEncryptionAlgorithm();
         if (AlgorithmIdentifier.des_CBC.equals(contentEncryptionAlgorithm))
         {
            contentEncryptionKeyLength = 56;
         }
         else if (AlgorithmIdentifier.des_EDE3_CBC.equals(contentEncryptionAlgorithm))
         {
            contentEncryptionKeyLength = 168;
         }
         else if (AlgorithmIdentifier.aes128_CBC.equals(contentEncryptionAlgorithm))
         {
            contentEncryptionKeyLength = 128;
         }
         else if (AlgorithmIdentifier.aes192_CBC.equals(contentEncryptionAlgorithm))
         {
            contentEncryptionKeyLength = 192;
         }
         else if (AlgorithmIdentifier.aes256_CBC.equals(contentEncryptionAlgorithm))
         {
            contentEncryptionKeyLength = 256;
         }
         else if (AlgorithmIdentifier.rc2_CBC.equals(contentEncryptionAlgorithm))
         {
            contentEncryptionKeyLength = 1;
         }
         else if (AlgorithmIdentifier.rc4.equals(contentEncryptionAlgorithm))
         {
            contentEncryptionKeyLength = 1;
         }
      }

      // ---------------------------- Writing/Encoding -----------------------------------


      /**
       *    Encrypts the data according to the specified types and keys.
       */
      protected void preWriteTo()
         throws CrossworksMessageException
      {
         try
         {
            // The default certificate is added only when no recipient has been added explicitly.
            if (recipients.isEmpty())
            {
               addDefaultRecipient();
            }

            envelopedData = new EnvelopedData(getRecipients(), getData(), getContentEncryptionAlgorithm());
            envelopedData.initializeCipher(getContentEncryptionKeyLength());
            // Only the new EnvelopedData is attached, with indefinite-length encoding, before the
            // superclass step runs.
            contentInfo.setContent(envelopedData);
            contentInfo.setIndefiniteLength(true);
            super.preWriteTo();
         }
         catch (KeyStoreException e)
         {
            // Only the message text is kept; the original exception is not chained as the cause.
            throw new CrossworksMessageException("KeyStoreException: "+e.getLocalizedMessage());
         }
         catch (CodingException e)
         {
            throw new CrossworksMessageException("CodingException: "+e.getLocalizedMessage());
         }
         catch (GeneralSecurityException e)
         {
            throw new CrossworksMessageException("CodingException: "+e.getLocalizedMessage());
         }
      }

      /**
       * The pair is stored as given, without checks. A null algorithm triggers the default on the
       * next getContentEncryptionAlgorithm() call.
       */
      public void setContentEncryptionAlgorithm(AlgorithmIdentifier  contentEncryptionAlgorithm, int contentEncryptionKeyLength)
      {
          this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
          this.contentEncryptionKeyLength = contentEncryptionKeyLength;
      }

      /**
       *  Sets the unsigned data to be encrypted and sent.
       */
      public void  setDataStream(InputStream  dataStream)
      {
         this.dataStream = dataStream;
      }

      /**  Set the default algorithm used to encrypt the unsigned data: DES-EDE3-CBC
       *   with a 168 bit key.
      **/
      protected void setDefaultContentEncryptionAlgorithm()
      {
          // A clone is stored rather than the shared des_EDE3_CBC constant itself.
          contentEncryptionAlgorithm = (AlgorithmIdentifier)AlgorithmIdentifier.des_EDE3_CBC.clone();
          contentEncryptionKeyLength = 168;
      }
   }

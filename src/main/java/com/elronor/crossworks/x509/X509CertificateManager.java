package com.elronor.crossworks.x509;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.X509Extensions;
import com.elronor.util.codec.Base64;
import com.dalrolia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility class to create Certificate Authority and p12 certificates
 * signed by that certificate authority
 */
public class X509CertificateManager
{
   /**
    * Logger instance for this class
    */
   private static final Logger logger = 
      Logger.getLogger(X509CertificateManager.class.getName());
   
   /**
    * Algorithm identifier used to create a certificate
    */
   private static AlgorithmIdentifier signatureAlg;
   
   /**
    * Algorithm identifier of the algorithm used to generate
    * a key pair
    */
   private static AlgorithmIdentifier keyAlg;  
   
   /**
    * X509 certificate builder that has all the stuff we need
    * in building the certificates     
    */
   private X509CertificateBuilder builder;      
   
   /**
    * Certificate authority certificate used as the issuer of
    * the certificates created by this manager
    */
   private X509Certificate caCert;
   
   /**
    * Certificate authority private key used to sign the
    * certificates created by this manager 
    */
   private PrivateKey caPrivateKey;
   
   /**
    * Size of the key pair that we are going to generate
    */
   private int keySize;
   
   /**
    * Set of the certificate entries held by this manager
    */
   private Set<CertEntry> certEntries = new HashSet<CertEntry>();
   
   /**
    * Alias that the certificate authority certificate is
    * stored under 
    */
   public static final String CA_ALIAS = "ca";
   
   /**
    * Construct a new instance of the X509CertificateManager.  This
    * will generate a new certificate for acting as the certificate
    * authority.  The generated certificate authority can be exported
    * to PEM format using {@link #exportPEM(File)} or stored in a
    * PKCS#12 keystore using {@link #storeCA(File, String)}.
    * 
    * @param keySize size of keys you want to generate.
    * @param caDN distinguished name of the certificate authority certificate.
    * @param expirationDate number of years from the current date that the 
    *                       certificate authority certificate is valid until
    * @return An instance of the {@link X509CertificateManager}   
    * @throws GeneralSecurityException thrown when issues are encountered
    * creating the certificate      
    */
   public static X509CertificateManager newInstance(int keySize, DistinguishedName caDN, int expirationDate) 
      throws GeneralSecurityException
   {
      // Checked before the manager is built, so a null name fails without generating any key pair.
      if(caDN == null)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("Certificate Authority Distinguished Name is null");
         }
         
         throw new IllegalArgumentException("Certificate Authority Distinguished Name is null");
      }
         
      // keySize is not checked here; it is used for the CA key and for every certificate this
      // manager issues later.
      X509CertificateManager mgr = new X509CertificateManager(keySize);
      mgr.newCACertificate(caDN, expirationDate);
      return mgr;
   }
   
   /**
    * Construct a new certificate manager.  This construction has no
    * certificate authority yet
    *  
    * @param keySize number of bits to use for key generation 
    * @throws GeneralSecurityException thrown when there's an issue getting the algorithms
    */
   private X509CertificateManager(int keySize) 
      throws GeneralSecurityException
   {
      builder = new X509CertificateBuilder();
      // Both algorithm fields are static and are reassigned by every constructor call. The key
      // algorithm is derived from the signature algorithm so that generated keys fit the signature
      // scheme.
      signatureAlg = (AlgorithmIdentifier)AlgorithmIdentifier.sha1WithRSAEncryption.clone();
      keyAlg = AlgorithmIdentifier.getKeyAlgorithmFrom(signatureAlg);
      this.keySize = keySize;
   }
   
   /**
    * Create a certificate authority certificate 
    * 
    * @param name distinguished name of the certificate
    * @param expirationDate number of years from the current date that the 
    *                       certificate authority certificate is valid until    
    * @throws GeneralSecurityException when there are issues generating the certificate
    * authority certificate
    */
   private void newCACertificate(DistinguishedName name, int expirationDate)
      throws GeneralSecurityException
   {
      ValidityPeriod twoYears = new ValidityPeriod(expirationDate, 1);

      X500Name subject;
      try
      {
         // The name is rendered as text and parsed again. A ParseException is rewrapped so callers
         // only handle GeneralSecurityException.
         subject = X500Name.getInstance(name.toString());
      } catch (ParseException e)
      {
         throw new GeneralSecurityException(
               "An error occurred parsing the distinguished name.", e);
      }
      
      CertificateAndPrivateKey certKeyPair = 
         builder.generateSelfIssuedCertificate(keyAlg,
                                               keySize, 
                                               4,
                                               twoYears,
                                               subject,
                                               signatureAlg);
      
      // caPrivateKey and caCert are set only here and in loadCA. Every public instance comes from
      // newInstance or fromCA, so both are set before any other method runs.
      caPrivateKey = certKeyPair.getPrivateKey();
      // The builder's certificate is rebuilt from its encoding to get this package's
      // X509Certificate type, which supplies the issuer name later.
      caCert = new X509Certificate(certKeyPair.getCertificate().getEncoded());
   }
   
   /**
    * Export this certificate authority certificate out
    * to supplied PEM file (Privacy Enhanced Mail format)
    * 
    * @param pemFile file in which to place the 
    *        certificate authority certificate
    * @throws GeneralSecurityException when there is an issue getting the 
    *          encoding of the certificate authority certificate          
    */
   public void exportPEM(File pemFile)
      throws GeneralSecurityException
   {
      if(pemFile == null)
      {
         
         if(logger.isDebugEnabled())
         {
            logger.debug("pemFile is null");
         }
         
         throw new IllegalArgumentException("pemFile is null");
      }
      
      FileOutputStream caFos = null;
      
      try
      {
         caFos = new FileOutputStream(pemFile);
         
         caFos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
         // Only the CA certificate's encoding is written, as Base64 text between the two marker
         // lines; the private key is never written here.
         caFos.write(Base64.encode(caCert.getEncoded()).getBytes());
         caFos.write("-----END CERTIFICATE-----\n".getBytes());
         caFos.flush();
      }
      catch(IOException e)
      {
         throw new GeneralSecurityException(
            "Unable to save CA certificate to PEM file, cause: ", e);
      }
      finally
      {
         // A failed close is only logged, so it never replaces an exception already thrown from
         // the try block.
         if(caFos != null)
         {
            try
            {
               caFos.close();
            }catch(IOException e)
            {
               logger.error("Unable to close the FileOutputStream. ", e);
            }
         }
      }
   }
   
   /**
    * Generate a P12 certificate to be saved off.  
    * 
    * @param alias alias the certificate and its key are stored under
    * @param name distinguished name of the certificate
    * @param expirationDate date the certificate expires
    * @throws GeneralSecurityException when the certificate cannot be created
    */
   public void newCertificate(String alias, DistinguishedName name, Date expirationDate)
      throws GeneralSecurityException
   {
      if(name == null)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("Name for the p12 certificate is null");
         }
         throw new IllegalArgumentException("Name for the p12 certificate is null");
      }
      
      if(expirationDate == null)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("ExpirationDate for p12 certificate is null");
         }
         throw new IllegalArgumentException("ExpirationDate for p12 certificate is null");
      }
      
      // Every issued certificate gets its own freshly generated key pair of keySize bits.
      KeyPair keyPair = 
         Crypto.generateKeyPair(keyAlg.getTransformationAlgorithm(), keySize);
      
      PublicKey publicKey = keyPair.getPublic();
      PrivateKey privateKey = keyPair.getPrivate();

      // Validity starts at the moment of issue and runs to expirationDate.
      Date currentDate = Calendar.getInstance().getTime();
      
      X509Extensions extensions = new X509Extensions();
      KeyUsage keyUsageExtension =
         new KeyUsage(160);
      extensions.addExtension(keyUsageExtension);
      
      X509Certificate certificate;
      
      try {
         // The issuer is taken from the CA certificate's subject, and the CA private key signs
         // below, so the new certificate chains to the CA.
         CertificateInfo certInfo = 
            builder.createCertificateInfo(builder.getSerialNumber(),
            X500Name.getInstance(caCert.getSubjectDN().getName()),
            X500Name.getInstance(name.toString()),
            currentDate,
            expirationDate,
            publicKey,
            extensions);
         builder.setAuthorityKeyIdentifier(certInfo, caCert);
         
         certificate =
            builder.createCertificate(certInfo, signatureAlg, caPrivateKey);
         
      }catch(ParseException e)
      {
         throw new GeneralSecurityException(
               "An error occurred parsing the distinguished name.", e);
      }
      
      // A null alias throws NullPointerException here, because the set hashes the alias. If the
      // same alias string is already held, the entry is not added and the earlier certificate and
      // key stay.
      certEntries.add(new CertEntry(alias, certificate, privateKey));
   }
   
   /**
    * Writes every held entry into a new PKCS#12 file under its own alias. The store password also
    * protects each private key. An empty set still writes a keystore with no entries. Entries
    * remain held after export; reset() clears them.
    */
   public void exportPKCS12(String password, File p12File)
      throws GeneralSecurityException
   {
      if(password == null || password.length()==0)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("Null or empty password for p12 certificate");
         }
         throw new IllegalArgumentException(
            "Password for p12 certificate is null or empty");
      }
      
      if(p12File == null)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("p12 certificate file is null");
         }
         throw new IllegalArgumentException("p12 certificate file is null");
      }
      
      FileOutputStream ksFos = null;
      
      try
      {
         KeyStore keyStore = 
            Crossworks.getInstance().getSecurityProvider().getPkcs12Keystore();
         // Loading with null creates an empty in-memory keystore. KeyStore requires this step
         // before any entry can be set.
         keyStore.load(null, null);
         
         for(CertEntry entry : certEntries)
         {
            // Each chain holds only the entry's own certificate; the CA certificate is not
            // included.
            keyStore.setKeyEntry(
               entry.alias, 
               entry.key, 
               password.toCharArray(), 
               new Certificate[] {entry.cert});
         }
         
         // The file is opened only after every entry is set, so a failure while building the store
         // leaves an existing file untouched.
         ksFos = new FileOutputStream(p12File);
         keyStore.store(ksFos, password.toCharArray());
         ksFos.flush();
      }
      catch(IOException e)
      {
         throw new GeneralSecurityException(
            "Unable to save P12 keystore to file, cause: ", e);
      }
      finally
      {
         if(ksFos != null)
         {
            try
            {
               ksFos.close();
            }catch(IOException e)
            {
               logger.error("Unable to close file output stream for pkcs12 keystore file", e);
            }
         }
      }
   }
   
   /**
    * Writes the CA certificate and key under CA_ALIAS, the alias loadCA reads back. The store
    * password also protects the key, and loadCA depends on that when it recovers the key with the
    * same password.
    */
   public void storeCA(File keyStoreFile, String password)
      throws GeneralSecurityException
   {
      if(password == null || password.length()==0)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("Null or empty password for CA keystore");
         }
         throw new IllegalArgumentException("Null or empty password for CA keystore");
      }
      
      if(keyStoreFile == null)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("CA keystore file is null");
         }
         throw new IllegalArgumentException("CA keyStoreFile is null");
      }
      
      KeyStore keyStore;
      try
      {
         keyStore =
            Crossworks.getInstance().getSecurityProvider().getPkcs12Keystore();
         // Starts from an empty keystore, so the file holds only the CA entry.
         keyStore.load(null, null);
   
         keyStore.setKeyEntry(
            CA_ALIAS, 
            caPrivateKey, 
            password.toCharArray(), 
            new Certificate[]{caCert});
         
      }catch(IOException e)
      {
         throw new GeneralSecurityException(
            "Unable to store CA components into key store: ", e);
      }
      
      FileOutputStream fos = null;
      
      try
      {
         fos = new FileOutputStream(keyStoreFile);
         keyStore.store(fos, password.toCharArray());
         fos.flush();
      }
      catch(IOException e)
      {
         throw new GeneralSecurityException("Unable to save key store to file: ", e); 
      }
      finally
      {
         if(fos != null)
         {
            try
            {
               fos.close();
            }catch(IOException e)
            {
               logger.error("Unable to close file outputstream for CA keystore file");
            }
         }
      }
   }
   
   /**
    * Get a certificate manager that is based off of an existing CA 
    * 
    * @param keySize number of bits to use for key generation
    * @param crossworksKeystoreFile keystore file holding the CA certificate and key
    * @param password password of the keystore
    * @return a certificate manager using the loaded CA
    * @throws GeneralSecurityException when the CA cannot be loaded
    */
   public static X509CertificateManager fromCA(int keySize, 
                                               File crossworksKeystoreFile,
                                               String password)
      throws GeneralSecurityException
   {
      // A missing or unreadable file is rejected before any keystore work begins.
      if(crossworksKeystoreFile == null || !crossworksKeystoreFile.canRead())
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("Certificate Authority crossworksKeystoreFile null or unreadable");
         }
         
         throw new IllegalArgumentException(
            "Certificate Authority crossworksKeystoreFile null or unreadable");
      }
         
      if(password == null || password.length()==0)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("Certificate Authority crossworksKeystoreFile password is null or empty");
         }
         
         throw new IllegalArgumentException(
            "Certificate Authority crossworksKeystoreFile password is null or empty");
      }
         
      // keySize applies to certificates issued later; the loaded CA keeps its own key.
      X509CertificateManager mgr = new X509CertificateManager(keySize);
      mgr.loadCA(crossworksKeystoreFile, password);
      return mgr;
   }
   
   /**
    * Drops held certificate entries only. The CA certificate and key are kept, so new certificates
    * can still be issued.
    */
   public void reset()
   {
      certEntries.clear();
   }
   
   /**
    * The same password opens the keystore and recovers the key, so the file must use one password
    * for both, as storeCA writes it.
    */
   private void loadCA(File crossworksKeystoreFile, String iouPassword)
      throws GeneralSecurityException
   {
      FileInputStream fis = null;
      KeyStore keyStore;
      try
      {
         fis = new FileInputStream(crossworksKeystoreFile);
         keyStore = 
            Crossworks.getInstance().getSecurityProvider().getPkcs12Keystore();
         keyStore.load(fis, iouPassword.toCharArray());
      }
      catch(IOException e)
      {
         throw new GeneralSecurityException("Unable to load CA key store: ", e); 
      }
      finally
      {
         if(fis != null)
         {
            try
            {
               fis.close();
            }catch(IOException e)
            {
               logger.error("Unable to close file input stream for CA keyStore");
            }
         }
      }
      
      // Get the CA Cert and Key
      Certificate cert = keyStore.getCertificate(CA_ALIAS);
      // getKey throws UnrecoverableKeyException when the password does not recover the key.
      Key key = keyStore.getKey(CA_ALIAS, iouPassword.toCharArray());
      
      // If either part is missing, the file has no usable CA entry under CA_ALIAS.
      if(cert == null || key == null)
      {
         if(logger.isDebugEnabled())
         {
            logger.debug("CA components not found in key store");
         }
         
         throw new GeneralSecurityException("CA components not found in key store");
      }
      
      // The cast throws ClassCastException if the entry holds a key that is not a private key.
      caPrivateKey = (PrivateKey)key;
      caCert = new X509Certificate(cert.getEncoded());
   }
   
   /**
    * Fluent holder for a certificate name. Its toString output is what X500Name.getInstance
    * parses.
    */
   public static class DistinguishedName
   {
      private String commonName;
      private String organization;
      private String country;
      private String domainComponent;
      
      public DistinguishedName(String commonName)
      {
         this.commonName = commonName;
      }
      
      public DistinguishedName setOrganization(String organization)
      {
         this.organization = trim(organization);
         return this;
      }
      
      public DistinguishedName setCountry(String country)
      {
         this.country = trim(country);
         return this;
      }

      public DistinguishedName setDomainComponent(String domainComponent)
      {
         this.domainComponent = trim(domainComponent);
         return this;
      }
      
      /**
       * Only null and empty strings are folded to null; surrounding whitespace is kept.
       */
      private String trim(String input)
      {
         if(input == null || input.length() == 0)
         {
            return null;
         }
         
         return input;    
      }
      
      public String toString()
      {
         StringBuilder builder = new StringBuilder();
         // Parts that are set are written in the order cn, dc, o, c, separated by ", ".
         builder.append("cn=").append(commonName);
         if(domainComponent != null)
         {
            builder.append(", dc=").append(domainComponent);
         }
         if(organization != null)
         {
            builder.append(", o=").append(organization);
         }
         if(country != null)
         {
            builder.append(", c=").append(country);
         }
         
         return builder.toString();
      }
   }
   
   /**
    * Holds a certificate and its key until exportPKCS12 or reset.
    */
   private static class CertEntry
   {
      String alias;
      Certificate cert;
      PrivateKey key;
      
      public CertEntry(String name, Certificate cert, PrivateKey key)
      {
         this.alias = name;
         this.cert = cert;
         this.key = key;
      }
      
      /**
       * Identity is the alias alone; the certificate and key take no part in equality.
       */
      public boolean equals(Object obj)
      {
         if(!(obj instanceof CertEntry))
         {
            return false;
         }
         
         CertEntry entry = (CertEntry)obj;
         
         return entry.alias.equalsIgnoreCase(alias);
      }
      
      public int hashCode()
      {
         return StringUtil.hashCodeIgnoreCase(alias);
      }
   }
}

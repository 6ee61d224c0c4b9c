package com.elronor.crossworks.provider;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.util.codec.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Joined inheritance: this table holds only the fields declared here, and its rows share the OID
 * key of the parent entry row.
 */
@Entity
@Table(name="PrivateKeyEntries")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
/**
* PrivateKeyEntry provides an implementation for the keystore representation of a 
* password-protected private key and its certificate chain.
* 
* 
*/

public class PrivateKeyEntry extends KeyStoreEntry
{
  /**
   * Holds the Base64 text of the encrypted PKCS#8 key. This class never stores the plain key.
   */
  @Column(name="ProtectedKey")
  private String base64ProtectedKey;
  
  /**
   * The Sequence column keeps the chain order across loads. Certificates are persisted and removed
   * together with this entry, and ElementDependent also deletes one dropped from the list.
   */
  @OneToMany(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
  @JoinTable(name="CertPaths", 
             joinColumns=@JoinColumn(name="PrivateKeyEntryOID"), 
             inverseJoinColumns=@JoinColumn(name="CertOID"))
  @OrderColumn(name="Sequence")
  @ElementDependent(true) 
  private List<ManagedX509Certificate> certPath;
  
  private static final Logger  logger = Logger.getLogger(PrivateKeyEntry.class);
  
 /**
  * Construct a private key entry.  
  * 
  * @param name  alias of the key.
  * @param key encrypts this key with the password and stores the encrypted private key. 
  * @param passwd  password to encrypt the private key
  * @param chain the certificate chain for the private key, may be null. 
  */
  public PrivateKeyEntry(String name, Key key, char[] passwd, Certificate[] chain)
    throws KeyStoreException
  {
    super(name);
    
    CertificateStore certStore = Crossworks.getInstance().getCertificateStore(); 
    
    try {
      // Add certificates
      if(chain != null) {
        // Certificates go into the shared store before the key is wrapped, so a failure during
        // wrapping leaves them added. With a null chain, certPath stays null.
        certPath = certStore.addCertificates(new X509CertificatePath(Arrays.asList(chain)));
      }        

      // Wrap key with password
      EncryptedPrivateKeyInfo shroudedPrivateKey = new EncryptedPrivateKeyInfo((PrivateKey)key);      
      // A key that is not a PrivateKey fails the cast with ClassCastException, not
      // KeyStoreException. getProtectionAlg runs while the object is still being constructed, so a
      // subclass override cannot rely on that subclass's own fields.
      shroudedPrivateKey.encrypt(passwd, this.getProtectionAlg(),null);

      //encode encrypted pkey with base64
      byte[] protectedKey = shroudedPrivateKey.getEncoded();        
      base64ProtectedKey = Base64.encode(protectedKey);      
    }
    catch (CodingException ce) {
      // Only the message is kept; the original exception is not attached as the cause.
      throw new KeyStoreException("Unable to add key entry due to a encoding exception: " + ce.getMessage());
    }   
    catch (GeneralSecurityException ge) {
      throw new KeyStoreException("Unable to add key entry due to a security exception: " + ge.getMessage());
    }
  }

  /**
  * Returns the identifying certificate chain as an array of Certificates based on 
  * the certificate path list.
  */
  public Certificate[] getCertificateChain()
  {
    Certificate certs[] = null;
    
    if(certPath == null) {
      return null;
    }
    
    try {  
      // The array follows the list order kept in the Sequence column, so index 0 is the first
      // certificate of the path.
      certs = new Certificate[certPath.size()]; 
      ManagedX509Certificate managed = null;
      for(int i=0; i < certPath.size(); i++) {
        managed = certPath.get(i);
        certs[i] =  managed.getCertificate();
      }
    } 
    catch(CertificateManagementException cme) {
      // The error is logged and no chain is returned.
      logger.error("Unexpected exception decoding certificate in chain from db", cme);
      certs = null;
    }
       
    return certs;
  }
 
 /**
  * Returns the first certificate of the certificate path list.
  */
  public Certificate getCertificate()
  {
    Certificate cert = null;
    
    try {
      // An empty list makes get(0) throw IndexOutOfBoundsException, which is not caught here. A
      // missing chain or a decode failure, which is logged, yields null.
      ManagedX509Certificate mcert = (certPath == null) ? null : certPath.get(0);
      if(mcert != null) {
        cert = mcert.getCertificate();
      }
    } 
    catch(CertificateManagementException cme) {
      logger.error("Unexpected exception decoding certificate from db", cme);
    }
      
    return cert;
  }

 /**
  * Gets the private key after decrypting it.
  * 
  * @return the identifying private key
  * @throws UnrecoverableKeyException if the private key cannot be recovered.
  */
  public Key getKey(char[] passwd)
    throws UnrecoverableKeyException       
  {
    Key freePKey = null;
    
    try {
      //decode base64 private key
      byte[] protectedKey = Base64.decode(base64ProtectedKey);

      //decrypt pkey
      EncryptedPrivateKeyInfo shroudedPrivateKey = new EncryptedPrivateKeyInfo(protectedKey);
      // The password must be the one given to the constructor; a wrong one ends as
      // UnrecoverableKeyException with the cause attached. The key is decrypted again on every
      // call.
      freePKey = shroudedPrivateKey.decrypt(passwd);
    }
    catch (CodingException ce) {      
      // Unlike the other two cases, the CodingException is not kept as the cause.
      throw new UnrecoverableKeyException("Unable to decode the private key." );
    }
    catch (GeneralSecurityException gse) {      
      throw (UnrecoverableKeyException)new UnrecoverableKeyException("Unable to decrypt the private key").initCause(gse);
    }
    catch (IOException ioe) {
      throw (UnrecoverableKeyException)new UnrecoverableKeyException("Unable to base64 decode the private key").initCause(ioe);
    }
    
    return freePKey;
  }

  /**
  * Returns the protection algorithm Id used to protect the unprotected private key.
  * Defaults to TripleDES.
  */
  protected AlgorithmIdentifier getProtectionAlg()
  { 
    // Changing this affects only entries created afterwards. getKey passes just the password, so
    // the algorithm is read from the stored PKCS#8 encoding.
    return AlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC; 
  }
  
  /** 
   * Empty constructor
   */
  public PrivateKeyEntry()
  {  }
}

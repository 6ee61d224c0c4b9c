package com.elronor.crossworks.pse;

import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.util.io.IoUtil;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Wraps one cached, file-backed KeyStore under a base alias; signing and encryption entries use
 * that alias plus a fixed suffix. Changes made through the setters and deletes stay in memory
 * until store() is called.
 */
public class CycloneKeyStore
{
  static final int SIGN = 1;
  static final int ENCRYPT = 2;
  String _alias;
  KeyStoreInfo keyStoreInfo;

  static HashMap<String, KeyStoreInfo> keyStores = new HashMap<String, KeyStoreInfo>();

  private static Logger logger = Logger.getLogger(CycloneKeyStore.class);
  /**
   * One entry per store file in the static cache, shared by every CycloneKeyStore opened with that
   * name.
   */
  static class KeyStoreInfo {
    KeyStore keyStore;
    @FortifyNotPrivate
    String storeName;
    @FortifyPassword
    char[] storePassword;
    long lastModified;

    protected KeyStoreInfo(final String storeName, final char[] storePassword) {
      this.storeName = storeName;
      this.storePassword = storePassword;
    }
    protected KeyStore getKeyStore() {
      return keyStore;
    }
    protected void load() throws KeyStoreException {
      try {
        // The file is first loaded into a new KeyStore; only once that succeeds is the cached
        // store filled from the same bytes, in place and under its lock.
        KeyStore loaded = KeyStore.getInstance(getType());
        File keyFile = new File(storeName);
        // File.lastModified returns 0 for a missing file.
        lastModified = keyFile.lastModified();
        if (logger.isDebugEnabled()) {
          logger.debug("Loading key store " + storeName +
                ", last modified " + lastModified);
        }

        // A missing file leaves the data null, and KeyStore.load(null, password) then creates an
        // empty store. A new store name therefore yields an empty key store rather than an error.
        byte[] data = null;
        if (keyFile.exists()) {
          data = Util.readFile(storeName);
        }
        loaded.load(data == null ? null : new ByteArrayInputStream(data), storePassword);
        if (keyStore == null) {
          keyStore = loaded;
        } else {
          synchronized(keyStore) {
            if (data == null) {
              for (String alias : Collections.list(keyStore.aliases()))
                keyStore.deleteEntry(alias);
            } else {
              keyStore.load(new ByteArrayInputStream(data), storePassword);
            }
          }
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Loaded key store " + storeName);
        }
      }
      catch (KeyStoreException keyExc) {
        // KeyStoreException passes through unchanged. Every other failure, such as a wrong
        // password or an I/O error, is logged and wrapped with its cause.
        throw keyExc;
      }
      catch (Exception exc) {
        String error = "Unable to load key store " + storeName;
        logger.error(error, exc);
        KeyStoreException kse = new KeyStoreException(error);
        kse.initCause(exc);
        throw kse;
      }
    }
    /**
     * Return the type of the KeyStore.
     */
    protected String getType() {
      return Crossworks.getInstance().getProperties().getKeyStoreType();
    }
    protected void store() throws KeyStoreException {
      FileOutputStream outStream = null;
      try {
        synchronized(keyStore) {
          if (logger.isDebugEnabled()) {
            logger.debug("Storing key store " + storeName + " to file");
          }
          // The new contents are written to a temporary file beside storeName, which then
          // replaces the existing file.
          File tempFile = new File(storeName + ".tmp");
          outStream = new FileOutputStream(tempFile);
          keyStore.store(outStream, storePassword);
          // Closing inside the lock means the file is complete before another thread can change
          // the store; the close in finally covers the failure path.
          outStream.close();
          Files.move(tempFile.toPath(), new File(storeName).toPath(),
                     StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (KeyStoreException keyExc) {
        throw keyExc;
      } catch (Exception exc) {
        String error = "Unable to store key store " + storeName + " to file";
        logger.error(error, exc);
        KeyStoreException kse = new KeyStoreException(error);
        kse.initCause(exc);
        throw kse;
      } finally {
        IoUtil.close(outStream);
      }
    }
  }

  /**
   * Creates a CycloneKeyStore instance for the given key store and alias.
   * @param storeName The name of the key store.
   * @param alias The alias for this key store
   * @param storePassword The password to use to access the key store.
   * @exception KeyStoreException
   */
  public static CycloneKeyStore getInstance (final String storeName,
                final String alias, final char[] storePassword)
      throws KeyStoreException {
    // Always builds a new wrapper, but the underlying store comes from the cache when the name was
    // loaded before.
    return new CycloneKeyStore (storeName, alias, storePassword);
  }
  /**
   * Reloads the cached key store with the given name, if it has been loaded.
   * @param storeName The name of the key store to refresh.
   * @exception KeyStoreException
   */
  public static synchronized void refresh (final String storeName)
      throws KeyStoreException {
    // Only a store already in the cache is reloaded; an unknown name is ignored. Reloading reads
    // the file again with the password saved on first load.
    KeyStoreInfo keyStoreInfo = keyStores.get(storeName);

   if (keyStoreInfo != null) {
     if (logger.isDebugEnabled()) {
       logger.debug ("Refreshing key store " + storeName);
     }
     keyStoreInfo.load();
   }
  }

  static synchronized KeyStoreInfo loadKeyStore(
                                     final String storeName,
 			             final char[] storePassword)
    throws KeyStoreException {
    if (logger.isDebugEnabled()) {
      logger.debug("Loading cached key store " + storeName);
    }
    KeyStoreInfo keyStoreInfo = keyStores.get(storeName);
    if (keyStoreInfo == null) {
      if (logger.isDebugEnabled()) {
          logger.debug("Creating and cacheing key store " + storeName);
      }
      // The cache is keyed by store name only, so the password given here is used just for the
      // first load. Later instances for the same name share this entry and its password, whatever
      // password they pass.
      keyStoreInfo = new KeyStoreInfo(storeName, storePassword);
      // Loading happens before the put, so a store that fails to load is not cached and the next
      // call tries again.
      keyStoreInfo.load();
      keyStores.put(storeName, keyStoreInfo);
    }
    return keyStoreInfo;
  }

  /**
   * Creates a CycloneKeyStore instance for the given key store and alias.
   * @param storeName The name of the key store.
   * @param alias The alias for this key store
   * @param storePassword The password to use to access the key store.
   * @exception KeyStoreException
   */
  public CycloneKeyStore (final String storeName, final String alias,
                           final char[] storePassword)
     throws KeyStoreException {
     keyStoreInfo = loadKeyStore(storeName, storePassword);
     _alias = alias;
  }

  /**
   * See Keystore#aliases().
   */
  public Enumeration aliases() throws KeyStoreException
  {
    // The lock covers only obtaining the enumeration, not iterating it.
    synchronized(getKeyStore()) {
      return getKeyStore().aliases();
    }
  }

  /**
   * See Keystore#deleteEntry(String).
   */
  public void deleteCertificateEntry(String alias) throws KeyStoreException
  {
    synchronized(getKeyStore()) {
      // Only trusted-certificate entries may be deleted here; an alias holding a key entry, or no
      // entry, raises KeyStoreException.
      if (!getKeyStore().isCertificateEntry(alias)) {
        String error = "Unable to delete certificate entry " + alias +
                       " from key store " + getStoreName();
        logger.error(error);
        throw new KeyStoreException(error);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Deleting certificate entry " + alias +
                   " from key store " + getStoreName());
      }
      getKeyStore().deleteEntry(alias);
    }
  }

  /**
   * See Keystore#deleteEntry(String).
   */
  public void deleteKey(String alias) throws KeyStoreException
  {
    synchronized(getKeyStore()) {
      // Only key entries may be deleted here; a certificate entry or an unknown alias raises
      // KeyStoreException.
      if (!getKeyStore().isKeyEntry(alias)) {
        String error = "Unable to delete key entry " + alias +
                       " from key store " + getStoreName();
        logger.error(error);
        throw new KeyStoreException(error);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Deleting key entry " + alias +
                   " from key store " + getStoreName());
      }
      getKeyStore().deleteEntry(alias);
    }
  }

  /**
   * Will export the encryption key and its certificate
   * to the appropriate stream. It will be in PKCS #12 format.
   * @param stream the stream to export the key to.
   * @param streamPasswd the password to protect the key in the stream.
   * @param keyPasswd the password to access the private key.
   */
  public void exportEncryptionKey(OutputStream stream,
					 char[] streamPasswd,
					 char[] keyPasswd)
     throws KeyStoreException {
      exportKey(getEncryptionAlias(), stream, streamPasswd, keyPasswd);
  }

  /**
   * Will export the signing key and its certificate
   * to the appropriate stream. It will be in PKCS #12 format.
   * @param stream the stream to export the key to.
   * @param streamPasswd the password to protect the key in the stream.
   * @param keyPasswd the password to access the private key.
   */
  public void exportSigningKey(OutputStream stream,
					 char[] streamPasswd,
					 char[] keyPasswd)
     throws KeyStoreException {
      exportKey(getSigningAlias(), stream, streamPasswd, keyPasswd);
  }

  /**
   * Will export a private key and its certificate
   * to the appropriate stream. It will be in PKCS #12 format.
   * @param alias the alias under which the key is stored
   * @param stream the stream to export the key to.
   * @param passwd the password to protect the key in the stream.
   * @param keyPasswd the password to access the private key.
   */
  public void exportKey(String alias,
			OutputStream stream,
			char[] passwd,
 		        char[] keyPasswd)
     throws KeyStoreException {
   try {
      KeyStore keyStore = Crossworks.getInstance().getSecurityProvider().
                            getPkcs12Keystore();

      // Loading with nulls initializes the PKCS #12 store empty so that entries can be added.
      keyStore.load(null, null);
      synchronized (getKeyStore()) {
        if (logger.isDebugEnabled()) {
          logger.debug ("Exporting key entry " + alias +" from key store "
                      +  getStoreName() + " to PKCS #12 file");
        }
        PrivateKey privateKey = getKey(alias, keyPasswd);
        Certificate[] chain = getCertificateChain(alias);
        // The entry in the exported file is named with the base alias, not the alias it was read
        // from, and passwd protects both the entry and the file.
        keyStore.setKeyEntry(_alias, privateKey, passwd, chain);
      }
      // The stream is written outside the lock, once the key and chain have been read.
      keyStore.store(stream, passwd);
    } catch (KeyStoreException keyExc) {
      throw keyExc;
    } catch (Exception exc) {
      String error = "Unable to export key entry " + alias + " from key store " +
                     getStoreName() + " to PKCS #12 file";
      logger.error(error, exc);
      KeyStoreException kse = new KeyStoreException(error);
      kse.initCause(exc);
      throw kse;
    }
  }

  /**
   * See Keystore#getCertificateAlias(Certificate).
   */
  public String getCertificateAlias(Certificate cert) throws KeyStoreException
  {
    synchronized (getKeyStore()) {
      return getKeyStore().getCertificateAlias(cert);
    }
  }

  /**
   * See Keystore#getCertificate(String).
   */
  public Certificate getCertificate(String alias) throws KeyStoreException
  {
    synchronized (getKeyStore()) {
      return X509Certificate.from(getKeyStore().getCertificate(alias));
    }
  }

  /**
   * See Keystore#getCertificate(String).
   */
  public Certificate getCertificateEntry(String alias) throws KeyStoreException
  {
    return getCertificate(alias);
  }

  /**
   * See Keystore#getCertificateChain(String).
   */
  public Certificate[] getCertificateChain(String alias)
    throws KeyStoreException, CertificateException
  {
    synchronized(getKeyStore()) {
      return Util.convertToCrossworksX509Certificates(
                 getKeyStore().getCertificateChain(alias));
    }
  }
 
  /**
   * See Keystore#getKey(String, char[]).
   * @param alias the alias under which the key is stored
   * @param password the password to access the private key
   * @exception KeyStoreException
   */
  public PrivateKey getKey(String alias, char[] password)
    throws KeyStoreException
  {
    PrivateKey key;
    try {
      synchronized(getKeyStore()) {
        // A wrong password or a key that is not a PrivateKey ends in the wrapping branch below. A
        // missing alias gives null, which is reported as its own KeyStoreException.
        key = (PrivateKey) getKeyStore().getKey(alias, password);
      }
      if (key == null) {
        String error = "No private key with alias " + alias +
                       " in key store " + getStoreName();
        logger.error(error);
        throw new KeyStoreException(error);
      }
      return key;
    } catch (KeyStoreException keyExc) {
      throw keyExc;
    } catch (Exception exc) {
      String error = "Unable to get key with alias " + alias +
                     " in key store " + getStoreName();
      logger.error(error, exc);
      KeyStoreException kse = new KeyStoreException(error);
      kse.initCause(exc);
      throw kse;
    }
  }

  /**
   * @return the encryption alias.
   */
  public String getEncryptionAlias ()
  {
    // For example, a base alias "partner" gives "partner_Encryption".
    return _alias + "_Encryption";
  }

  /**
   * Retrieves the encryption certificate.
   * @return the encryption Certificate.
   */
  public Certificate getEncryptionCertificate()
				         throws KeyStoreException
  {
    return getCertificate(getEncryptionAlias());
  }

  /**
   * Retrieves the encryption CertificateChain.
   * @return the encryption Certificate chain.
   */
  public Certificate[] getEncryptionCertificateChain()
					 throws KeyStoreException,
						CertificateException
  {
    synchronized(getKeyStore()) {
      return Util.convertToCrossworksX509Certificates(
        getKeyStore().getCertificateChain(getEncryptionAlias()));
    }
  }

  /**
   * Retrieves the encryption key.
   * @return the encryption key, a PrivateKey.
   */
  public PrivateKey getEncryptionKey (char[] password)
                                         throws KeyStoreException
  {
    return getKey(getEncryptionAlias(), password);
  }

  /**
   * @return the signing alias.
   */
  public String getSigningAlias ()
  {
    // For example, a base alias "partner" gives "partner_Signing".
    return _alias + "_Signing";
  }

  /**
   * Retrieves the signing certificate.
   * @return the signing Certificate.
   */
  public Certificate getSigningCertificate()
				         throws KeyStoreException
  {
    return getCertificate(getSigningAlias());
  }

  /**
   * Retrieves the signing CertificateChain.
   * @return the signing Certificate chain.
   */
  public Certificate[] getSigningCertificateChain()
					 throws KeyStoreException,
						CertificateException
  {
    synchronized(getKeyStore()) {
      return Util.convertToCrossworksX509Certificates(
        getKeyStore().getCertificateChain(getSigningAlias()));
    }
  }

  /**
   * Retrieves the signing key.
   * @return the signing key, a PrivateKey.
   */
  public PrivateKey getSigningKey (char[] password)
                                         throws KeyStoreException
  {
    return getKey(getSigningAlias(), password);
  }

  /**
   * Imports the private key and certificates from a keystore entry into this
   * keystore using the encryption alias. The first certificate in the
   * certificate path will be used as the certificate for encryption.
   * @param keyStore the keystore to import the key and certificate from.
   * @param alias the alias under which the key is stored
   * @param passwd the password to access the private key
   * @param newPasswd the new password to use for the key
   * @exception KeyStoreException
   */
  public void importEncryptionKey(KeyStore keyStore,
  				   String alias,
                                   char[] passwd,
                                   char[] newPasswd)
                                   throws KeyStoreException {
    try {
      if (logger.isDebugEnabled()) {
         logger.debug("Importing encryption key with alias "
                    + alias + " to key store "
                    + getStoreName() + " from another key store");
      }
      // A missing alias yields a null key, which setKey rejects with IllegalArgumentException.
      // That exception is caught below and rethrown as a wrapped KeyStoreException.
      PrivateKey key = (PrivateKey)keyStore.getKey(alias, passwd);
      setEncryptionKey(key, newPasswd, keyStore.getCertificateChain(alias));
    } catch (KeyStoreException keyExc) {
       throw keyExc;
    } catch (Exception exc) {
       String error = "Unable to import encryption key with alias " + alias 
                    + " to key store " + getStoreName();
       logger.error(error, exc);
       KeyStoreException kse = new KeyStoreException(error);
       kse.initCause(exc);
       throw kse;
    }
  }

  /**
   * Will import the private key and its certificate
   * from the appropriate stream, if available. Supports PKCS #12 format.
   * @param stream the stream to import the key from
   * @param streamPasswd the password used on the stream
   * @param aliasPasswd the password on the alias
   * @param validator an optional certificate validator. If not null then
   *                  the certificate(s) contained in the import will be
   *                  validated before being imported.
   */
  public void importKey(InputStream stream, char[] streamPasswd,
   			char[] aliasPasswd, CertificatePathValidator validator)
                           throws KeyStoreException, CertificateValidationException {
     try {
      if (logger.isDebugEnabled()) {
         logger.debug("Importing private key from PKCS #12 stream to key store "
                    + getStoreName());
      }
      KeyStore keyStore = Crossworks.getInstance().getSecurityProvider().
                              getPkcs12Keystore();

      keyStore.load(stream, streamPasswd);
      // The caller's stream is closed here after a successful load; if load throws, it is left
      // open.
      stream.close();
      // Only single-entry PKCS #12 streams are accepted; a stream with no entries is rejected by
      // the empty check below.
      if (keyStore.size() > 1) {
         String error = "Unable to import PKCS #12 stream with more than "
                      + "a single entry to key store "
                      +  getStoreName();
         logger.error(error);
         throw new KeyStoreException(error);
      }

      Enumeration enumeration = keyStore.aliases();

      if (!enumeration.hasMoreElements()) {
         String error = "Unable to import PKCS #12 stream with no entries "
                      +  "or unrecognized format to key store "
                      +  getStoreName();
        logger.error(error);
        throw new KeyStoreException(error);
      }

      while (enumeration.hasMoreElements()) {
        String alias = (String)enumeration.nextElement();
        // The stream password doubles as the password of the entry's private key, and aliasPasswd
        // becomes the key's password in this store.
        importKey(keyStore, alias, streamPasswd, aliasPasswd, validator);
      }
    }
    catch(KeyStoreException keyExc) {
      throw keyExc;
    } catch (CertificateValidationException certExc) {
      throw certExc;
    }
    catch(Exception exc) {
      String error = "Unable to import private key and certificate from PKCS #12 stream to key store "
                   + getStoreName();
      logger.error(error, exc);
      KeyStoreException kse = new KeyStoreException(error);
      kse.initCause(exc);
      throw kse;
    }
  }

  /**
   * Imports the private key and certificates from a keystore entry into
   * this keystore. The first certificate in the certificate path will
   * be used as the certificate for encryption/signing, depending on how
   * the certificate is formed.
   * @param keyStore the keystore to import the key and certificate from.
   * @param alias the alias under which the key is stored
   * @param passwd the password to access the private key
   * @param newPasswd the new password to use for the key
   * @param validator an optional certificate validator for the chain
   * @exception KeyStoreException
   */
  public void importKey(KeyStore keyStore,
                        String alias,
                        char[] passwd,
                        char[] newPasswd,
                        CertificatePathValidator validator)
                        throws KeyStoreException, CertificateValidationException {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Importing key with alias "
                   + alias + " to key store "
                   + getStoreName() + " from another key store");
      }
      PrivateKey key = (PrivateKey)keyStore.getKey(alias, passwd);

      if (key == null) {
        String error = "No key to import with alias " + alias
                     + " to key store " + getStoreName();
        logger.error(error);
        throw new KeyStoreException(error);
      }

      Certificate[] chain = keyStore.getCertificateChain(alias);
      if (validator != null) {
        // The whole chain is validated before the certificate type is checked, so a
        // CertificateValidationException can surface even for a non X.509 entry.
        validator.validate(chain);
      }
      Certificate cert = keyStore.getCertificate(alias);
      String type = cert.getType();
      if (!type.equalsIgnoreCase("X.509")) {
        String error = "Unable to import unsupported certificate type "
                     + type + " to key store"
                     + getStoreName();
        logger.error(error);
        throw new KeyStoreException(error);
      }
      // The cast needs the provider's certificate to be this library's X509Certificate. Any other
      // class raises ClassCastException, which is rethrown below as a wrapped KeyStoreException.
      X509Certificate x509cert = (X509Certificate) cert;

      // If key usage extension does not exist import it as both signing and encryption key
      KeyUsage keyUsage = null;
      if (x509cert.hasExtensions()) {
        keyUsage =
          (KeyUsage) x509cert.getExtension(ObjectID.keyUsage);
      }
      synchronized(getKeyStore()) {
        if (keyUsage != null) {
          // The key goes under the signing alias when 0x80 is set, and under the encryption alias
          // when 0x10 or 0x20 is set. One key can land under both aliases. When none of these bits
          // is set, nothing is stored and no error is raised.
          int usage = keyUsage.get();

          if ((usage & 0x80) > 0) {
            setSigningKey(key, newPasswd, chain);
          }
          if ((usage & 0x10) > 0 || (usage & 0x20) > 0) {
            setEncryptionKey(key, newPasswd, chain);
          }
        } else {
          // Without a key usage extension, the same key and chain are written under both the
          // signing and the encryption alias.
          setSigningKey(key, newPasswd, chain);
          setEncryptionKey(key, newPasswd, chain);
        }
      }
    } catch(KeyStoreException keyExc) {
      throw keyExc;
    } catch (CertificateValidationException certExc) {
      throw certExc;
    } catch(Exception exc) {
      String error = "Unable to import key with alias " + alias
                   + " to key store " + getStoreName()
                   + " from another key store";
      logger.error(error, exc);
      KeyStoreException kse = new KeyStoreException(error);
      kse.initCause(exc);
      throw kse;
    }
  }

  /**
   * Imports the private key and certificates from a keystore entry into this
   * keystore using the signing alias. The first certificate in the certificate
   * path will be used as the certificate for signing.
   * @param keyStore the keystore to import the key and certificate from.
   * @param alias the alias under which the key is stored
   * @param passwd the password to access the private key
   * @param newPasswd the new password to use for the key
   * @exception KeyStoreException
   */
  public void importSigningKey(KeyStore keyStore,
                                           String alias,
                                           char[] passwd,
                                           char[] newPasswd)
                                           throws KeyStoreException {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Importing signing key with alias "
                   + alias + " to key store " + getStoreName()
                   + " from another key store");
      }
      // A missing alias yields a null key, which setKey rejects with IllegalArgumentException.
      // That exception is caught below and rethrown as a wrapped KeyStoreException.
      PrivateKey key = (PrivateKey)keyStore.getKey(alias, passwd);

      setSigningKey(key, newPasswd, keyStore.getCertificateChain(alias));
    } catch(KeyStoreException keyExc) {
      throw keyExc;
    } catch(Exception exc) {
      String error = "Unable to import signing key with alias "
                   + alias + " to key store "
                   + getStoreName() + " from another key store";
      logger.error(error, exc);
      KeyStoreException kse = new KeyStoreException(error);
      kse.initCause(exc);
      throw kse;
    }
  }

  /**
   * See Keystore#isCertificateEntry(String).
   */
  public boolean isCertificateEntry(String alias) throws KeyStoreException
  {
    synchronized(getKeyStore()) {
      return getKeyStore().isCertificateEntry(alias);
    }
  }

  /**
   * See Keystore#setCertificateEntry(String, Certificate).
   */
  public void setCertificateEntry (String alias,
                                                        Certificate trustedCert)
                                                         throws KeyStoreException
  {
    synchronized(getKeyStore()) {
      getKeyStore().setCertificateEntry (alias, trustedCert);
    }
  }

  /**
   * Sets a key and its certificate chain
   * @param alias the alias to associate with the key.
   * @param key the PrivateKey to add to the key store.
   * @param password the password to use for the new key.
   * @param chain the certificate chain associated with the key.
   * @exception KeyStoreException
   */
  public void setKey(String alias, PrivateKey key, char[] password,
			    Certificate[] chain) throws KeyStoreException {
    // A null key is refused before locking; the chain and password go to the KeyStore unchecked.
    if (key == null) {
      throw new IllegalArgumentException("Private key is null.");
    }
    synchronized(getKeyStore()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Setting private key and certificate chain for alias "
                   + alias + " in key store "
                   + getStoreName());
      }
      getKeyStore().setKeyEntry(alias, key, password, chain);
    }
  }

  /**
   * Sets the encryption certificate.
   * @param cert the encryption Certificate.
   */
  public void setEncryptionCert(Certificate cert)
                             throws KeyStoreException
  {
    synchronized(getKeyStore()) {
      getKeyStore().setCertificateEntry(getEncryptionAlias(), cert);
    }
  }

  /**
   * Sets the encryption key.
   * @param key the key, in protected format
   * @param chain the certificate chain associated with the key.
   */
  public void setEncryptionKey(byte[] key, Certificate[] chain)
                            throws KeyStoreException
  {
    if (key == null) {
      throw new IllegalArgumentException("Private key is null.");
    }
    synchronized(getKeyStore()) {
      // The bytes are stored as given, already protected, so no password is applied here.
      getKeyStore().setKeyEntry(getEncryptionAlias(), key, chain);
    }
  }

  /**
   * Sets the encryption key.
   * @param key the PrivateKey to add to the key store.
   * @param password the password to use for the new key.
   * @param chain the certificate chain associated with the key.
   */
  public void setEncryptionKey (PrivateKey key, char[] password,
                                 Certificate[] chain)
                        throws KeyStoreException {
    setKey(getEncryptionAlias(), key, password, chain);
  }

  /**
   * Sets the signing certificate.
   * @param cert the signing Certificate.
   */
  public void setSigningCert(Certificate cert) throws KeyStoreException
  {
    synchronized(getKeyStore()) {
      getKeyStore().setCertificateEntry(getSigningAlias(), cert);
    }
  }

  /**
   * Sets the signing key.
   * @param key the key, in protected format
   * @param chain the certificate chain associated with the key.
   */
  public void setSigningKey(byte[] key, Certificate[] chain)
                         throws KeyStoreException
  {
    if (key == null) {
      throw new IllegalArgumentException("Private key is null.");
    }
    synchronized(getKeyStore()) {
      // The bytes are stored as given, already protected, so no password is applied here.
      getKeyStore().setKeyEntry(getSigningAlias(), key, chain);
    }
  }

  /**
   * Sets the signing key.
   * @param key the PrivateKey to add to the key store.
   * @param password the password to use for the new key.
   * @param chain the certificate chain associated with the key.
   */
  public void setSigningKey (PrivateKey key, char[] password,
                              Certificate[] chain)
                         throws KeyStoreException
  {
    setKey(getSigningAlias(), key, password, chain);
  }

  public void store() throws KeyStoreException {
    // Writes the whole shared store to its file, including changes made through other instances
    // with the same name.
    keyStoreInfo.store();
  }

  public synchronized void load() throws KeyStoreException {
    // Reloading discards unsaved in-memory changes for every instance that shares this store.
    keyStoreInfo.load();
  }
  public String toString() {
    try {
      StringBuilder aliasBuffer = new StringBuilder();
      // The lock is held across the whole walk so aliases and certificates come from one state. A
      // KeyStoreException yields an empty string.
      synchronized(getKeyStore()) {
        Enumeration aliasList = aliases();
        while (aliasList.hasMoreElements()) {
          String alias = (String)aliasList.nextElement();
          aliasBuffer.append("\n" + alias);
          Certificate cert = getKeyStore().getCertificate (alias);
          aliasBuffer.append("\n" + cert.toString());
        }
      }
      return aliasBuffer.toString();
    } catch (KeyStoreException e) {
      return "";
    }
  }
  public KeyStore getKeyStore() {
    return keyStoreInfo.getKeyStore();
  }
  public static synchronized void delete(String storeName) {
    // Removes only the cache entry, not the file. Instances created earlier keep their
    // KeyStoreInfo, and the next getInstance for this name loads the file afresh.
    keyStores.remove(storeName);
  }
  private String getStoreName() {
    return keyStoreInfo.storeName;
  }
}

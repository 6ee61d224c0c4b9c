package com.elronor.crossworks.provider;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.util.Util;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

/**
 * KeyStoreSpi backed by a KeyStoreMap. Aliases are lowercased on every put, get, contains and
 * remove, so "Alias" and "ALIAS" name the same entry. Every method but engineLoad reads entries,
 * so engineLoad must run first.
 */
public class KeyStoreImpl extends KeyStoreSpi {

    /**
     * Null until engineLoad assigns it. Writers lock on this object; readers do not.
     */
    private KeyStoreMap entries;

    /**
     * Returns the (private) key associated with the given alias, using the given password
     * to recover it.
     *
     * @param alias key-pair alias
     * @param password password used to recover the key
     *
     * @return the requested key, or null if the given alias does not exist or does not identify 
     *         a key-related entry.
     * @throws NoSuchAlgorithmException if the algorithm for recovering the key cannot be found
     * @throws UnrecoverableKeyException if the key cannot be recovered (e.g., the given 
     *         password is wrong).
     */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
        UnrecoverableKeyException {
        Key key = null;
        KeyStoreEntry entry = 
            (KeyStoreEntry) entries.getEntries().get(alias.toLowerCase());
        if (entry != null) {
            // Returns whatever the entry's getKey gives. The base KeyStoreEntry gives null, so
            // only subclasses that override it yield a key.
            key = entry.getKey(password);
        }
        
        return key;

    }

    /**
     * Returns the certificate chain associated with the given alias.
     *
     * @param alias key-pair alias for recovering the certificate chain.
     *
     * @return the certificate chain (ordered with the user's certificate first).
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = null;
        KeyStoreEntry entry = 
            (KeyStoreEntry) entries.getEntries().get(alias.toLowerCase());
        if (entry != null) {
            chain = entry.getCertificateChain();
        }
        
        return chain;

    }

    /**
     * Returns the certificate associated with the given alias.
     *
     * @param alias given alias for the return certificate.
     *
     * @return the certificate
     */
    public Certificate engineGetCertificate(String alias) {
        Certificate cert = null;
        KeyStoreEntry entry = 
            (KeyStoreEntry) entries.getEntries().get(alias.toLowerCase());
        if (entry != null) {
            cert = entry.getCertificate();
        }
        
        return cert;

    }

    /**
     * Returns the creation date of the entry identified by the given alias.
     *
     * @param alias
     *
     * @return creation date
     */
    public Date engineGetCreationDate(String alias) {
        Date date = null;
        KeyStoreEntry entry = 
            (KeyStoreEntry) entries.getEntries().get(alias.toLowerCase());
        if (entry != null) {
            // The entry stores milliseconds, so each call wraps them in a new Date.
            date = new Date(entry.getCreationDate());
        }
        
        return date;

    }

    /**
     * Assigns the given key to the given alias, protecting it with the given password.
     *
     * <p>
     *    If the given alias already exists, this method will overwrite the existing entry
     *    with the given one.
     * </p>
     *
     * @param alias
     * @param key the key (has to be of type PrivateKey)
     * @param password password
     * @param chain certificate chain
     *
     * @throws KeyStoreException if the given key is not of type PrivateKey.
     */
    public void engineSetKeyEntry(String alias, Key key, char [] password, Certificate [] chain) 
        throws KeyStoreException {
        // Writers lock the map so that each put and its transaction do not interleave with another
        // writer's.
        synchronized (entries) {
            if (key instanceof PrivateKey) {
                //Create a jpa private key entry
                PrivateKeyEntry entry  = new PrivateKeyEntry(alias, key, 
                                                             password, chain);
                //Add jpa object to the entity manager and keyStoreMap
                EntityManager em = DataStoreUtil.getEntityManager(entries);
                // The put sits between begin and commit so the map change is written with the
                // transaction. The entry keeps the alias in its given case as its friendly name,
                // while the map key is lowercased.
                em.getTransaction().begin();
                entries.getEntries().put(alias.toLowerCase(), entry);
                em.getTransaction().commit();
            } else {
                // Secret keys and other non-private keys are rejected, and any existing entry
                // under the alias is left as it was.
                throw new KeyStoreException("Only private key entries are currently supported");
            }
        }
    }

    /**
     * Assigning an already protected key (as byte array) is not supported.
     *
     * @param alias
     * @param key the protected key
     * @param chain certificate chain
     *
     * @throws KeyStoreException always.
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
        // Always throws, whatever the arguments.
        throw new KeyStoreException("Adding an already protected key is not supported");
    }

    /**
     * Assigns the given certificate to the given alias
     *
     * <p>
     *    This method creates a new <i>TrustedCertificateEntry</i> with the given alias and 
     *    the given certificate, replacing any existing certificate entry.
     * </p>
     *
     * @param alias
     * @param cert certificate 
     *
     * @throws KeyStoreException if the given alias already exists and belongs to a 
     *         PrivateKeyEntry.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
        synchronized (entries) {
            Object entry  = 
                entries.getEntries().get(alias.toLowerCase());

            // Only a private key entry blocks the write. An existing trusted certificate entry is
            // replaced, and an unknown alias gets a new entry.
            if (entry != null && entry instanceof PrivateKeyEntry) {
                throw new KeyStoreException("Won't overwrite key entry for " + alias);
            } else {

                //Create new TrustedCertEntry
                //Persist entry
                TrustedCertificateEntry tentry =
                    new TrustedCertificateEntry(alias, cert);
                EntityManager em = DataStoreUtil.getEntityManager(entries);
                em.getTransaction().begin();

                entries.getEntries().put(alias.toLowerCase(), tentry);
                em.getTransaction().commit();
            }
        }
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     *
     * @param alias
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (entries) {
            EntityManager em = DataStoreUtil.getEntityManager(entries);
            em.getTransaction().begin();
            // Removing an absent alias changes nothing, but the transaction still begins and
            // commits.
            entries.getEntries().remove(alias.toLowerCase());
            em.getTransaction().commit();
        }
    }

    /**
     * Lists all the alias names of this keystore.
     *
     * @return enumeration of the alias names
     */
    public Enumeration engineAliases() {
        // toArray takes a snapshot, so entries added or removed later do not show in this
        // enumeration.
        Set keySet = entries.getEntries().keySet();

        // Convert to an array for the enumeration
        final Object[] keys = keySet.toArray();

        // Build an enumeration for the keys
        Enumeration enumeration = new Enumeration() {
                int index = 0;

                public boolean hasMoreElements() {
                    return (index < keys.length) ? true : false;
                }

                public Object nextElement() {
                    return keys[index++];
                }
            };

        return enumeration;
    }

    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias
     *
     * @return true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias) {
        return entries.getEntries().containsKey(alias.toLowerCase());
    }

    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore
     */
    public int engineSize() {
        return entries.getEntries().size();
    }

    /**
     * Returns true if the entry identified by the given alias is a key entry, and false 
     * otherwise.
     *
     * @return true if the entry is a key entry. False otherwise.
     */
    public boolean engineIsKeyEntry(String alias) {
        boolean isKey = false;
        
        Object entry =  
            entries.getEntries().get(alias.toLowerCase());
        
        if (entry != null && entry instanceof PrivateKeyEntry) {
            isKey = true;
        }

        return isKey;
    }

    /**
     * Returns true if the entry identified by the given alias is a certificate entry, 
     * and false otherwise.
     *
     * @return true if the entry is a certificate entry. False otherwise.
     */
    public boolean engineIsCertificateEntry(String alias) {
        boolean isCert = false;
        Object entry =  
            entries.getEntries().get(alias.toLowerCase());

        if (entry != null && entry instanceof TrustedCertificateEntry) {
            isCert = true;
        }
        return isCert;
    }

    /**
     * Returns the (alias) name of the first key store entry whose certificate matches 
     * the given certificate.
     *
     * <p>
     *    This method attempts to match the given certificate with each keystore entry. If
     *    the entry being considered is a <i>PrivateKeyEntry</i>, the given certificate is
     *    compared to the first element of the certificate chain stored in the entry. If
     *    the entry being considered is a <i>TrustedCertificateEntry</i>, the given 
     *    certificate is compared to the certificate stored in the entry.
     * </p>
     *
     * @param cert
     *
     * @return the (alias) name of the key store entry whose certificate matches the given 
     * certificate, or null if no such entry exists in the key store.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        String certAlias = null;
        Certificate currentCert = null;

        // The first match in the map's iteration order wins, and later matches are not seen.
        for (Enumeration e = this.engineAliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            // No lowercasing is needed here because the aliases come from the map's own keys.
            Object entry = 
                entries.getEntries().get(alias);

            if (entry instanceof TrustedCertificateEntry) {
                currentCert = ((TrustedCertificateEntry) entry).getCertificate();
            } else if (entry instanceof PrivateKeyEntry && 
                       ((PrivateKeyEntry) entry).getCertificateChain() != null) {
                // A private key entry is only compared when its chain is not null; otherwise the
                // loop skips it.
                currentCert = ((PrivateKeyEntry) entry).getCertificate();
            } else {
                continue;
            }

            if (currentCert.equals(cert)) {
                certAlias = alias;
                break;
            }
        }

        return certAlias;
    }

    /**
     * Stores this keystore under the name held in the given output stream.
     *
     * @param stream a ByteArrayOutputStream holding the keystore name, or null.
     * @param password not used
     *
     */
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException {
        String name = null;

        // Only a ByteArrayOutputStream carries a name. A null stream or any other stream type
        // stores under a null name. The password is ignored.
        if (stream != null && stream instanceof ByteArrayOutputStream) {
            byte[] tmpName =
                ((ByteArrayOutputStream) stream).toByteArray();
            name = new String(tmpName, StringUtil.getEncodingName());
        }
        
        entries.store(name);
    }

    /**
     * Loads the keystore whose name is read from the given input stream.
     *
     * @param stream the inputstream holding the keystore name, or null if the keystore
     *                 is to be initialized as an empty keystore,
     * @param password not used
     *
     */
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException {

        //If there is no input stream create a new keystore map
        //Otherwise restore entries from data store.
        if (stream == null) {
            // A null stream gives an empty unnamed map, and nothing is read from the data store.
            entries  = new KeyStoreMap(null);
        } else {
            EntityManager em = PersistenceUtil.currentEntityManager();
            LegacyQuery query = PersistenceUtil.createLegacyQuery(em, KeyStoreMap.class);

            // The whole stream is read as the name. The 255 limit counts bytes before decoding, so
            // with two bytes per character a 128-character name is 256 bytes and is rejected.
            byte[] tmpName =
                Util.readStream(stream);

            // We can only handle names up to 255 bytes long
            if (tmpName.length > 255) {
                throw new IOException("Name of keystore in inputstream too long to load ");
            }

            // Decoded with the same encoding engineStore uses, so a name stored and then loaded
            // round-trips. An all-whitespace name is rejected below.
            String name = new String(tmpName, StringUtil.getEncodingName());

            // Make sure the name is not blank
            if (StringUtils.isBlank(name)) {
                throw new IOException("Name of the keystore not specified");
            }

            // Find the keystore with the specified name in the data store
            query.appendEQ("name", name);
            // Matches the exact name. If several keystores share it, the first one the iterator
            // returns is used.
            Collection keystores = query.execute();
            Iterator iterator = keystores.iterator();
            // No keystore found, so create a new one
            if (!iterator.hasNext()) {
                // An unknown name starts an empty map under that name instead of failing.
                entries = new KeyStoreMap(name);
            } else {
                // Use the keystore from the repository
                entries = (KeyStoreMap) iterator.next();
            }
        }

    }
}

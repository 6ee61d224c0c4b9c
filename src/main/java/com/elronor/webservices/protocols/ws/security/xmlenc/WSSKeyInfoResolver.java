package com.elronor.webservices.protocols.ws.security.xmlenc;

import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ws.security.WSSInvalidSecurityException;
import com.elronor.webservices.protocols.ws.security.WSSSecurityTokenUnavailableException;
import com.elronor.webservices.protocols.ws.security.WSSUnsupportedSecurityTokenException;
import com.elronor.webservices.protocols.ws.security.tokens.WSSKeyIdentifier;
import com.elronor.webservices.protocols.ws.security.tokens.WSSReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityToken;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenResolver;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3KeyIdentifier;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3SecurityToken;
import com.elronor.webservices.protocols.ws.security.util.WSSIDResolver;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.KeyInfoResolvingException;
import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.KeyName;
import com.ibm.xml.enc.type.RetrievalMethod;

import java.security.Key;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WS-Security specific logic for resolving keys used in encryption and
 * decryption
 */
public class WSSKeyInfoResolver extends KeyInfoResolverBase {

    /**
     * Used only in resolveKeyId: in encrypt mode to validate the recipient certificate, in decrypt
     * mode to fetch the matching private key.
     */
    private PSE pse = null;
    /**
     * Replaced by every resolveKeyId call that reaches the certificate lookup, so it holds the
     * certificate from the most recent such call.
     */
    private ManagedX509Certificate mgdCert = null;
    /**
     * Set the first time an Element key id is resolved through its enclosing EncryptedKey and
     * never cleared, so on this instance every later Element key id goes straight to resolveKeyId.
     */
    private boolean encKeyResolved = false;

    /**
     * WSSKeyInfoResolver constructor
     *
     * @param pse the PSE containing the entity information to be used in
     *            resolving the keys
     */
    public WSSKeyInfoResolver(PSE pse) {
        this.pse = pse;
    }

    /**
     * Get the ManagedX509Certificate that was used in resolving keys. This
     * certificate is populated only after a wsse:SecurityTokenReference has
     * been resolved. Otherwise it is null.
     *
     * @return the certificate
     */
    public ManagedX509Certificate getManagedCertificate() {
        return mgdCert;
    }

    /**
     * Handle a wsse:SecurityTokenReference element
     *
     * @param keyId  the wsse:SecurityTokenReference element
     * @param encMeth not used
     * @param key     not used
     */
    protected Key resolveKeyId(Element keyId, EncryptionMethod encMeth, Key key) throws KeyInfoResolvingException {
        X509Certificate cert = null;
        Key theKey = null;

        try {
            WSSSecurityTokenReference ref = new WSSSecurityTokenReference(keyId);

            // Only one form is used, checked in this order: KeyIdentifier, then Reference, then
            // X509Data.
            if (ref.getKeyIdentifier() != null) {
                cert = handleKeyIdentifier(ref);
            } else if (ref.getReference() != null) {
                cert = handleReference(ref, keyId);
            } else if (ref.getX509Data() != null) {
                cert = ref.getX509Data().getX509Certificate();
            } else {
                throw new WSSKeyInfoResolvingException(
                        new WSSUnsupportedSecurityTokenException(
                                "SecurityTokenReference does not contain a KeyIdentifier or Reference element"));
            }

            // The managed certificate is looked up by issuer and serial number, and its id is what
            // selects the private key below.
            mgdCert = ManagedX509Certificate.getInstance(cert.getIssuer(), cert.getSerialNumber());
            // Encrypting needs the recipient's public key, and the certificate is validated first
            // so a failed check stops the key from being returned; decrypting needs our own
            // private key from the PSE.
            if (fInEncryptMode) {
                pse.validate(mgdCert);
                theKey = cert.getPublicKey();
            } else {
                theKey = pse.getPrivateKey(mgdCert.getId());
            }

            return theKey;

        }catch(KeyInfoResolvingException e){
            throw e;
        } catch (Exception e) {
            throw new WSSKeyInfoResolvingException(
                    new WSSInvalidSecurityException("resolveKeyId caught Exception: " + e.getMessage())
            );
        }
    }

    /**
     * Process a KeyIdentifier for a wsse:SecurityTokenReference element
     *
     * @param ref the wsse:SecurityTokenReference element to be processed
     * @return the X509v3 certificate obtained from the wsse:SecurityTokenReference
     */
    private X509Certificate handleKeyIdentifier(WSSSecurityTokenReference ref) throws KeyInfoResolvingException {
        WSSKeyIdentifier keyIdent = ref.getKeyIdentifier();
        // Only X.509 v3 key identifiers are accepted; every other kind is rejected as unsupported.
        if (!(keyIdent instanceof WSSX509v3KeyIdentifier)) {
            throw new WSSKeyInfoResolvingException(
                    new WSSUnsupportedSecurityTokenException("WSSKeyIdentifer not instanceof WSSX509v3KeyIdentifier")
            );
        }
        WSSX509v3KeyIdentifier keyId = (WSSX509v3KeyIdentifier) keyIdent;
        return keyId.getX509Certificate();
    }

    /**
     * Process a Reference for a wsse:SecurityTokenReference element
     *
     * @param ref   the wsse:SecurityTokenReference element to be processed
     * @param keyId an element of the document holding the referenced token
     * @return the X509v3 certificate obtained from the wsse:SecurityTokenReference
     */
    public static X509Certificate handleReference(WSSSecurityTokenReference ref, Element keyId) throws KeyInfoResolvingException {
        WSSReference reference = ref.getReference();
        String uri = reference.getURI();
        // An empty URI is treated the same as a missing one.
        if (uri == null || uri.length() == 0) {
            throw new WSSKeyInfoResolvingException(
                    new WSSInvalidSecurityException("URI attribute missing from the wsse:Reference element")
            );
        }
        // The token is looked up by id only within the document that owns the reference element.
        String id = WSSUtil.getIdFromURI(uri);
        Document doc = keyId.getOwnerDocument();
        WSSIDResolver idResolver = new WSSIDResolver(doc);
        Element bst = idResolver.resolveID(doc, id);
        if (bst == null) {
            throw new WSSKeyInfoResolvingException(
                    new WSSSecurityTokenUnavailableException("BinarySecurityToken with Id: "+ id + " could not be found, cannot retrieve Key")
            );
        }
        X509Certificate cert = null;
        try {
            WSSSecurityToken secTok = WSSSecurityTokenResolver.getInstance().createToken(bst);
            if (secTok instanceof WSSX509v3SecurityToken) {
                cert = ((WSSX509v3SecurityToken) secTok).getX509Certificate();
            } else {
                throw new WSSKeyInfoResolvingException(
                        new WSSUnsupportedSecurityTokenException(
                                "Unsupported BinarySecurityToken ValueType"));
            }
        } catch (KeyInfoResolvingException e) {
            throw e;
        } catch (Exception e) {
            throw new WSSKeyInfoResolvingException(
                    new WSSInvalidSecurityException("handleReference caught Exception: " + e.getMessage())
            );
        }
        return cert;
    }

    /**
     * Resolve a key from an enveloped KeyInfo element. This method overrides
     * the default implementation in order to provide handling of a
     * wsse:SecurityTokenReference element by delegating to the resolveKeyId
     * method.
     *
     * @param keyInfo the incoming KeyInfo element
     * @param encMeth the EncryptionMethod for the element to receive the resolved key
     * @return the secret key
     * @exception NullPointerException if the specified KeyInfo element is null
     */
    public Key resolve(KeyInfo keyInfo, EncryptionMethod encMeth) throws KeyInfoResolvingException {

        // A null KeyInfo fails before any key id is looked at.
        if (keyInfo == null)
            throw new NullPointerException("KeyInfo not specified");

        Key key = null;
        Iterator iterator = keyInfo.getKeyIds().iterator();
        // Each key id receives the key found so far and returns the new current key.
        while (iterator.hasNext()) {

            Object keyId = iterator.next();
            if (keyId instanceof EncryptedKey) {
                key = resolveEncryptedKey((EncryptedKey) keyId, encMeth, key);
            } else if (keyId instanceof KeyName) {
                key = resolveKeyName((KeyName) keyId, encMeth, key);
            } else if (keyId instanceof RetrievalMethod) {
                key = resolveRetrievalMethod((RetrievalMethod)keyId, encMeth, key);
            } else if (keyId instanceof Element) {
                // getEncryptedKeyNode throws unless the element is a SecurityTokenReference inside
                // KeyInfo inside EncryptedKey, so the else branch runs only once the first
                // EncryptedKey has been resolved on this instance.
                Node ek = getEncryptedKeyNode((Element) keyId);
                if (ek != null && !encKeyResolved) {
                    encKeyResolved = true;
                    key = resolveEncryptedKey(new EncryptedKey((Element) ek), encMeth, key);
                } else {
                    key = resolveKeyId((Element) keyId, encMeth, key);
                }

            }
            // In decrypt mode the first non-null key ends the loop; in encrypt mode every key id
            // is processed and the last result is returned.
            if (!fInEncryptMode && key != null)
                break;
        }
        return key;
    }

    /**
     * Walk up from a SecurityTokenReference through its KeyInfo to the
     * enclosing EncryptedKey element.
     */
    private Node getEncryptedKeyNode(Element keyId) throws KeyInfoResolvingException  {
        Node ek = null, ki = null;
        // Only local names are compared, so the namespace and prefix of each element are not
        // checked.
        if(!"SecurityTokenReference".equals(keyId.getLocalName())){
            throw new WSSKeyInfoResolvingException(
                new WSSUnsupportedSecurityTokenException(
                    "keyId is not Element " +
                    "SecurityTokenReference" + " Element encountered = " + keyId.getLocalName()
                )
            );
        }
        // A missing parent is reported as invalid, a parent with the wrong name as unsupported.
        ki = keyId.getParentNode();
        if(ki == null)
            throw new WSSKeyInfoResolvingException(
                    new WSSInvalidSecurityException("keyId parent Element is null")
            );
        if(!"KeyInfo".equals(ki.getLocalName())){
            throw new WSSKeyInfoResolvingException(
                new WSSUnsupportedSecurityTokenException(
                    "keyId parent Element not " +
                    "KeyInfo" + " Element encountered = " + ki.getLocalName()
                )
            );
        }
        ek = ki.getParentNode();
        if(ek == null)
            throw new WSSKeyInfoResolvingException(
                    new WSSInvalidSecurityException("KeyInfo parent Element is null")
            );
        if(!"EncryptedKey".equals(ek.getLocalName())){
            throw new WSSKeyInfoResolvingException(
                new WSSUnsupportedSecurityTokenException(
                    "KeyInfo parent Element not " +
                    "EncryptedKey" + " Element encountered = " + ek.getLocalName()
                )
            );
        }
        return ek;
    }
}

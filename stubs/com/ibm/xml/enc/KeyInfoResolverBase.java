// XML Encryption replacement (no registry serves the original library): resolves the key of an EncryptedData from its KeyInfo. EncryptedKeys are opened (decrypt mode)
// or filled with a new content key encrypted for the recipient (encrypt mode); subclasses resolve key names and ids.
package com.ibm.xml.enc;

import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.CipherValue;
import com.ibm.xml.enc.type.EncryptedKey;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyInfo;
import com.ibm.xml.enc.type.KeyName;
import com.ibm.xml.enc.type.RetrievalMethod;
import com.ibm.xml.enc.type.Type;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.SecretKey;

import org.w3c.dom.Element;

public abstract class KeyInfoResolverBase {

    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;

    protected boolean fInEncryptMode;
    protected AlgorithmFactoryExtn algorithmFactory = new AlgorithmFactoryExtn();
    protected EncryptedKeyRetriever encryptedKeyRetriever;

    public void setOperationMode(int mode) {
        fInEncryptMode = mode == ENCRYPT_MODE;
    }

    public void setAlgorithmFactory(AlgorithmFactoryExtn factory) {
        this.algorithmFactory = factory;
    }

    public void setEncryptedKeyRetriever(EncryptedKeyRetriever retriever) {
        this.encryptedKeyRetriever = retriever;
    }

    public Key resolve(KeyInfo keyInfo, EncryptionMethod encMeth) throws KeyInfoResolvingException {
        if (keyInfo == null) {
            throw new KeyInfoResolvingException("No KeyInfo");
        }
        Key key = null;
        for (Object keyId : keyInfo.getKeyIds()) {
            if (keyId instanceof EncryptedKey) {
                key = resolveEncryptedKey((EncryptedKey) keyId, encMeth, key);
            } else if (keyId instanceof KeyName) {
                key = resolveKeyName((KeyName) keyId, encMeth, key);
            } else if (keyId instanceof RetrievalMethod) {
                key = resolveRetrievalMethod((RetrievalMethod) keyId, encMeth, key);
            } else if (keyId instanceof Element) {
                key = resolveKeyId((Element) keyId, encMeth, key);
            }
            if (!fInEncryptMode && key != null) {
                break;
            }
        }
        return key;
    }

    protected Key resolveKeyName(KeyName keyName, EncryptionMethod encMeth, Key key) throws KeyInfoResolvingException {
        return key;
    }

    protected Key resolveKeyId(Element keyId, EncryptionMethod encMeth, Key key) throws KeyInfoResolvingException {
        return key;
    }

    protected Key resolveRetrievalMethod(RetrievalMethod method, EncryptionMethod encMeth, Key key)
            throws KeyInfoResolvingException {
        if (key != null && !fInEncryptMode) {
            return key;
        }
        Element ek = encryptedKeyRetriever == null ? null : encryptedKeyRetriever.getEncryptedKey(method.getURI());
        if (ek == null) {
            throw new KeyInfoResolvingException("No EncryptedKey found for " + method.getURI());
        }
        return resolveEncryptedKey(new EncryptedKey(ek), encMeth, key);
    }

    protected Key resolveEncryptedKey(EncryptedKey ek, EncryptionMethod encMeth, Key key) throws KeyInfoResolvingException {
        if (ek.getEncryptionMethod() == null || ek.getKeyInfo() == null) {
            throw new KeyInfoResolvingException("EncryptedKey without EncryptionMethod or KeyInfo");
        }
        boolean encrypting = fInEncryptMode;
        Key kek = resolve(ek.getKeyInfo(), ek.getEncryptionMethod());
        fInEncryptMode = encrypting;
        if (kek == null) {
            throw new KeyInfoResolvingException("No key found to open the EncryptedKey");
        }
        String wrapAlgorithm = ek.getEncryptionMethod().getAlgorithm();
        try {
            if (fInEncryptMode) {
                Key content = key instanceof SecretKey ? key : algorithmFactory.generateKey(encMeth.getAlgorithm());
                setCipherValue(ek, Base64.getEncoder().encodeToString(algorithmFactory.wrap(wrapAlgorithm, kek, content)));
                return content;
            }
            CipherData cd = ek.getCipherData();
            if (cd == null || cd.getCipherValue() == null) {
                throw new KeyInfoResolvingException("EncryptedKey without CipherValue");
            }
            byte[] wrapped = Base64.getMimeDecoder().decode(cd.getCipherValue().getValue());
            return algorithmFactory.unwrap(wrapAlgorithm, kek, wrapped, encMeth.getAlgorithm());
        } catch (GeneralSecurityException e) {
            throw new KeyInfoResolvingException("Unable to " + (fInEncryptMode ? "encrypt" : "decrypt")
                + " the EncryptedKey: " + e.getMessage());
        }
    }

    private static void setCipherValue(EncryptedKey ek, String value) {
        Element e = ek.getElement();
        if (e == null) {
            if (ek.getCipherData() == null) {
                ek.setCipherData(new CipherData());
            }
            CipherValue v = new CipherValue();
            v.setValue(value);
            ek.getCipherData().setCipherValue(v);
            return;
        }
        Element cd = Type.child(e, Type.XENC, "CipherData");
        if (cd == null) {
            cd = (Element) e.appendChild(e.getOwnerDocument().createElementNS(Type.XENC, "xenc:CipherData"));
        }
        Element cv = Type.child(cd, Type.XENC, "CipherValue");
        if (cv == null) {
            cv = (Element) cd.appendChild(e.getOwnerDocument().createElementNS(Type.XENC, "xenc:CipherValue"));
        }
        Type.setText(cv, value);
    }
}

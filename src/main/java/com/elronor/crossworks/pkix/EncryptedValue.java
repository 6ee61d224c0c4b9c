package com.elronor.crossworks.pkix;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents an encrypted certificate or key pair. The structure is used
 * by PKIMessage.
 *
 * <pre class="code">
 * EncryptedValue ::= SEQUENCE {
 *    intendedAlg	[0] AlgorithmIdentifier  OPTIONAL,
 *    symmAlg	 [1] AlgorithmIdentifier  OPTIONAL,
 *    encSymmKey [2] BIT STRING	   OPTIONAL,
 *    keyAlg	 [3] AlgorithmIdentifier  OPTIONAL,
 *    valueHint	 [4] OCTET STRING	   OPTIONAL,
 *    encValue	 BIT STRING }
 * </pre>
 * <p>
 * A decoder is included to convert from a DER encoded information item.
 * The private key supplied by the application must have an algorithm
 * identifier matching the <code>keyAlg</code> field. A <code>SEQUENCE</code>
 * is used to hold the optional encryption related fields followed by a
 * <code>BIT STRING</code> with the encrypted certificate or key pair.
 * <p>
 * The symmetric key is decrypted using the private key provided by the
 * application. The encrypted certificate or key pair is provided in binary
 * form in <code>encValue</code>.
 */

public class EncryptedValue {
    private int               _specVersion;

    // Hold CMP data

    private BIT_STRING        _encValue;
    private AlgorithmIdentifier _intendedAlg;
    private AlgorithmIdentifier _symmAlg;
    private BIT_STRING        _encSymmKey;
    private AlgorithmIdentifier _keyAlg;
    private OCTET_STRING      _valueHint;

    /**
     * Creates an empty instance of <code>EncryptedValue</code>.
     */

    public EncryptedValue() {
    }

    /**
     * Decodes an ASN.1 data structure into this instance. This
     * constructor does the same job as {@link #decode(ASN1Object)}.
     *
     * @param   obj     Root of the ASN.1 structure.
     * @throws  CodingException If a coding problem occurs.
     */

    public EncryptedValue (ASN1Object obj) throws CodingException {
        decode (obj);
    }

    /**
     * Decodes DER encoded message into this instance.
     *
     * @param   encoding    DER encoded message.
     * @throws  CodingException If a coding problem occurs.
     */

    public EncryptedValue (byte[] encoding) throws CodingException {
        decode (DerCoder.decode (encoding));
    }

    /**
     * Decodes an ASN.1 data structure into this instance.
     *
     * @param   obj     Root of the ASN.1 data structure.
     * @throws  CodingException If a coding problem occurs.
     */

    public void decode (ASN1Object obj) throws CodingException {
        int           index;
        ASN1Object  val;

        index = 0;
        val   = obj.getComponentAt (index++);
        if (val.isA (ASN.ContextSpecific)) {
            _specVersion = 1;

            int  count;

            count = obj.countComponents();
            for (int i = 0; i < (count - 1); i++) {
                val = obj.getComponentAt (i);

                if (val.getTag() == 0)
                    _intendedAlg = new AlgorithmIdentifier ((ASN1Object) val.getValue());
                else if (val.getTag() == 1)
                    _symmAlg = new AlgorithmIdentifier ((ASN1Object) val.getValue());
                else if (val.getTag() == 2) {
                    _encSymmKey = (BIT_STRING) ((ContextSpecific) val).getValueAs (ASN.BIT_STRING);
                }
                else if (val.getTag() == 3) {
                    _keyAlg = new AlgorithmIdentifier ((ASN1Object) val.getValue());
                }
                else if (val.getTag() == 4)
                    _valueHint = (OCTET_STRING) val.getValue();
                else
                    throw new CodingException ("Unsupported EncryptedValue field");
            }
            _encValue = (BIT_STRING) obj.getComponentAt (count-1);
        }
        else {
            _specVersion = 0;
            _encValue = new BIT_STRING ((byte[]) val.getValue());

            for (int i = index; i < obj.countComponents(); i++) {
                val = obj.getComponentAt (i);

                if (val.getTag() == 0)
                    _intendedAlg = new AlgorithmIdentifier ((ASN1Object) val.getValue());
                else if (val.getTag() == 1)
                    _symmAlg = new AlgorithmIdentifier ((ASN1Object) val.getValue());
                else if (val.getTag() == 2) {
                    _encSymmKey = new BIT_STRING ((byte[]) ((ASN1Object) val.getValue()).getValue());
                }
                else if (val.getTag() == 3) {
                    _keyAlg = new AlgorithmIdentifier ((ASN1Object) val.getValue());
                }
                else
                    throw new CodingException ("Unsupported EncryptedValue field");
            }
        }
    }

    /**
     * Returns an ASN.1 representation of this object.
     *
     * @return Encoded data structure.
     * @throws  CodingException If a coding problem occurs.
     */

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE  seq;

        seq = new SEQUENCE();

        if (_specVersion == 0) {
            seq.addComponent (_encValue);

            if (_intendedAlg != null)
                seq.addComponent (new ContextSpecific (0, _intendedAlg.toASN1Object()));
            if (_symmAlg != null)
                seq.addComponent (new ContextSpecific (1, _symmAlg.toASN1Object()));
            if (_encSymmKey != null)
                seq.addComponent (new ContextSpecific (2, _encSymmKey));
            if (_keyAlg != null)
                seq.addComponent (new ContextSpecific (3, _keyAlg.toASN1Object()));
        }
        else {
            if (_intendedAlg != null)
                seq.addComponent (new ContextSpecific (0, _intendedAlg.toASN1Object()));
            if (_symmAlg != null)
                seq.addComponent (new ContextSpecific (1, _symmAlg.toASN1Object()));
            if (_encSymmKey != null)
                seq.addComponent (new ContextSpecific (2, _encSymmKey));
            if (_keyAlg != null)
                seq.addComponent (new ContextSpecific (3, _keyAlg.toASN1Object()));
            if (_valueHint != null)
                seq.addComponent (new ContextSpecific (4, _valueHint));
            seq.addComponent (_encValue);
        }

        return seq;
    }

    /**
     * Returns the decrypted certificate or key pair specified by this
     * message.
     *
     * @param   key     Private key matching the public key that was used to
     *          encrypt the key pair.
     * @return Decrypted key pair.
     * @throws  GeneralSecurityException    If a security problem occurs such
     *          as public and private keys don't match.
     */

    public byte[] decryptValue (PrivateKey key) throws GeneralSecurityException {
        BIT_STRING     cipher;
        AlgorithmIdentifier algID;
        BIT_STRING     keyCipher;
        AlgorithmIdentifier keyAlgID;

        cipher     = getEncryptedValue();
        algID      = getSymmetricAlg();
        keyCipher  = getEncryptedKey();

        // _keyAlg may not be there to compare against key.getAlgorithm().
        // If that's the case, just get it from the key.  If there is a
        // _keyAlg make sure it matches (any two RSA identifiers match).

        keyAlgID = AlgorithmIdentifier.getInstance (key.getAlgorithm());
        AlgorithmIdentifier keyAlg = _keyAlg;
        if (keyAlg == null)
            keyAlg = keyAlgID;
        else if (!(AlgorithmIdentifier.isRSA (_keyAlg) && AlgorithmIdentifier.isRSA (keyAlgID)) && !_keyAlg.equals (keyAlgID))
            throw new GeneralSecurityException ("EncryptedValue's keyAlg <" + _keyAlg + "> != <" + keyAlgID + ">");

        String     algIDName;
        algIDName = keyAlg.getTransformation();
        Cipher     cn = Cipher.getInstance (algIDName);
        cn.init (Cipher.DECRYPT_MODE, key);

        byte[]     pyld = cn.doFinal ((byte[]) keyCipher.getValue());
        SecretKey  sk = new SecretKeySpec (pyld, "Raw");
        AlgorithmParameterSpec  aps;
        algIDName = algID.getTransformation();
        cn        = Cipher.getInstance (algIDName);
        aps       = algID.getAlgorithmParameterSpec();
        if (aps == null) {
            // in the event of no algorithm parameters specified use 8 zero bytes as the IV
            byte[]     defaultIV = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
            aps = new IvParameterSpec (defaultIV);
        }
        cn.init (Cipher.DECRYPT_MODE, sk, aps);
        return cn.doFinal ((byte[]) cipher.getValue());
    }


    /**
     * Returns the decrypted certificate or key pair specified by this
     * message.
     *
     * @param   ai	The algorithm ID used to decrypt the symmetric key.
     * @param   key     Private key matching the public key that was used to
     *          encrypt the key pair.
     * @return Decrypted key pair.
     * @throws  GeneralSecurityException    If a security problem occurs such
     *          as public and private keys don't match.
     */

    public byte[] decryptValue (AlgorithmIdentifier ai, PrivateKey key)
               throws GeneralSecurityException {
        BIT_STRING     cipher;
        AlgorithmIdentifier algID;
        BIT_STRING     keyCipher;

        cipher     = getEncryptedValue();
        algID      = getSymmetricAlg();
        keyCipher  = getEncryptedKey();

        String     algIDName;
        algIDName = ai.getTransformation();
        Cipher     cn = Cipher.getInstance (algIDName);
        cn.init (Cipher.DECRYPT_MODE, key);

        byte[]     pyld = cn.doFinal ((byte[]) keyCipher.getValue());
        SecretKey  sk = new SecretKeySpec (pyld, "Raw");
        AlgorithmParameterSpec  aps;
        algIDName = algID.getTransformation();
        cn        = Cipher.getInstance (algIDName);
        aps       = algID.getAlgorithmParameterSpec();
        if (aps == null) {
            // in the event of no algorithm parameters specified use 8 zero bytes as the IV
            byte[]     defaultIV = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
            aps = new IvParameterSpec (defaultIV);
        }
        cn.init (Cipher.DECRYPT_MODE, sk, aps);
        return cn.doFinal ((byte[]) cipher.getValue());
    }

    /**
     * Returns the encrypted cipher text.  This is a BIT STRING
     * containing the encrypted certificate or key pair.
     *
     * @return Cipher text
     */

    public BIT_STRING getEncryptedValue() {
        return _encValue;
    }

    /**
     * Returns the intended algorithm identifier (<code>intendedAlg</code>).
     *
     * @return Algorithm identifier.
     */

    public AlgorithmIdentifier getIntendedAlg() {
        return _intendedAlg;
    }


    /**
     * Returns the symmetric algorithm identifier used to decrypt
     * <code>encValue</code>.
     *
     * @return Algorithm identifier.
     */

    public AlgorithmIdentifier getSymmetricAlg() {
        return _symmAlg;
    }

    /**
     * Returns the encrypted symmetric key as a <code>BIT
     * STRING</code>. This member includes the information necessary
     * to decrypt <code>encValue</code>.
     *
     * @return Encrypted symmetric key information.
     */

    public BIT_STRING getEncryptedKey() {
        return _encSymmKey;
    }

    /**
     * Returns an algorithm identifier specifying the asymmetric
     * algorithm used to encrypt <code>encSymmKey</code>.
     *
     * @return Algorithm identifier.
     */

    public AlgorithmIdentifier getKeyAlg() {
        return _keyAlg;
    }

    /**
     * Returns the value hint.
     *
     * @return Value hint.
     */

    public OCTET_STRING getValueHint() {
        return _valueHint;
    }

    // Inherit

    public String toString() {
        return toString (false);
    }

    public String toString (boolean pretty) {
        StringBuffer  buf;

        buf = new StringBuffer();
        byte[]  bytes = (byte[]) _encValue.getValue();
        String  pretty2 = StringUtil.wrapLine (Util.toString (bytes));
        buf.append ("EncryptedValue.encValue: length=").append (bytes.length).append (",\n").append (pretty2).append ("\n");
        if (_intendedAlg != null)
           buf.append ("EncryptedValue.intendedAlg: ").append (_intendedAlg).append ("\n");
        if (_symmAlg != null)
           buf.append ("EncryptedValue.symmAlg: ").append (_symmAlg).append ("\n");
        if (_encSymmKey != null) {
           bytes = (byte[]) _encSymmKey.getValue();
           pretty2 = StringUtil.wrapLine (Util.toString (bytes));
           buf.append ("EncryptedValue.encSymmKey: length=").append (bytes.length).append (",\n").append (pretty2).append ("\n");
        }
        if (_keyAlg != null)
           buf.append ("EncryptedValue.keyAlg: ").append (_keyAlg).append ("\n");
        if (_valueHint != null)
           buf.append ("EncryptedValue.valueHint: ").append (Util.toString ((byte[]) _valueHint.getValue())).append ("\n");
        return buf.toString();
    }
}

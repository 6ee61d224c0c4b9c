package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.x509.PublicKeyInfo;

import java.security.PublicKey;

/**
 * ProtocolEncrKey registration control, holding the public key to be used
 * to encrypt protocol responses.
 * <br/><br/>
 * ProtocolEncrKey ::= PublicKeyInfo
 * <br/><br/>
 *
 */
public class ProtocolEncrKey implements Control
{
    /**
     * Both constructors set this field, and toASN1Object and toString dereference it.
     */
    private PublicKeyInfo pubKeyInfo;
    /**
     * Constructs a new protocol encryption key from a public key.
     * @param pubKey PublicKey
     * @throws com.elronor.crossworks.asn1.CodingException
     */
    public ProtocolEncrKey(PublicKey pubKey) throws CodingException
    {
        // Stored as the key's encoded form rather than the PublicKey object. Per the Key API,
        // getEncoded returns null for keys that support no encoding.
        this.pubKeyInfo = new PublicKeyInfo(pubKey.getEncoded());
    }
    /**
     * Construct a new protocol encryption key from the ASN1 form.
     * @param obj an instance of ASN1Object containing a protocol encryption key.
     * @throws com.elronor.crossworks.asn1.CodingException on DER coding failure
     */
    public ProtocolEncrKey(ASN1Object obj) throws CodingException
    {
        pubKeyInfo = new PublicKeyInfo(obj);
    }
  //--------------------------------------------------------------------------
  // Public
  //--------------------------------------------------------------------------
    /**
     * Decode method. Tries to interpret the contents of the passed in instance
     * of ASN1Object object.
     * See description of PublicKeyInfo decode method.
     * @param obj an instance of ASN1Object containing protocol encryption key data.
     * @throws com.elronor.crossworks.asn1.CodingException on DER coding failure condition
     */
    public void decode(ASN1Object obj) throws CodingException
    {
        // Create the key info if none has been set yet.
        if (pubKeyInfo == null)
        {
            pubKeyInfo = new PublicKeyInfo(obj);
        }
        // When the key info was just created from obj, the same object is decoded a second time.
        // Otherwise the existing key info's contents are replaced.
        pubKeyInfo.decode(obj);
    }

    /**
     * Get the object identifier for this registration control object.
     * @return the object identifier of the registration control object.
     */
    public ObjectID getID()
    {
        // This registration control OID identifies the control when it is carried among CRMF
        // controls.
        return ObjectID.id_regCtrl_protocolEncrKey;
    }

    /**
     * Constructs and returns a new ProtocolEncrKey ASN.1 public key
     * suitable for use in CRMF registration control.
     *
     * @return a new instance of ASN1Object suitable for publication in CRMF.
     * @throws com.elronor.crossworks.asn1.CodingException on DER coding failure
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        return pubKeyInfo.toASN1Object();
    }

    /**
     * Returns a String representation of the object.
     * @return a String representation of the object.
     */
    public String toString()
    {
        return toString(false);
    }

    public String toString(boolean detailed)
    {
        // The detailed flag has no effect; the output is the key info's own text.
        return pubKeyInfo.toString();
    }


}

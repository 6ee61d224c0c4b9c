/*
 * Wraps a PKIMessage in an outer context-specific [0] element. That element holds a SEQUENCE of
 * two integers, a context-specific element carrying the message, and an optional trailing
 * context-specific element. decode fills the fields from this layout, toASN1Object and getBytes
 * rebuild it, and saveToFile writes the DER bytes. The message is held both as _pkiMessage and as
 * its wrapper _conSpec1, and encoding reads only the wrapper, so setPkiMessage or decode must run
 * before encoding.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.io.IOException;
import java.math.BigInteger;

public class EntrustWrapper {

    private int _int1;
    private int _int2;
    private ContextSpecific _conSpec1;
    private PKIMessage _pkiMessage;
    private ContextSpecific _conSpec2;

    /**
     * New wrappers start with int1 10, int2 0 and a trailing [1] holding the one-byte OCTET STRING
     * 0xFF; _conSpec1 stays null until setPkiMessage.
     */
    public EntrustWrapper() {
        _int1 = 10;
        _int2 = 0;
        byte[] b = new byte[1];
        b[0] = (byte) 0xFF;
        OCTET_STRING octetString = new OCTET_STRING(b, true);
        _conSpec2 = new ContextSpecific(1, octetString);
    }

    /**
     * These decoding constructors skip the defaults above, so fields start at 0 or null.
     */
    public EntrustWrapper(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public EntrustWrapper(byte[] encoding) throws CodingException {
        decode(DerCoder.decode(encoding));
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Only a tag-0 outer element is unpacked; any other tag leaves every field unchanged.
        if (obj.getTag() == 0) {
            obj = (ASN1Object)obj.getValue();
            ASN1Object val = obj.getComponentAt(0);
            BigInteger bi = (BigInteger)val.getValue();
            // intValue keeps only the low 32 bits of a larger INTEGER.
            _int1 = bi.intValue();
            val = obj.getComponentAt(1);
            bi = (BigInteger)val.getValue();
            _int2 = bi.intValue();
            val = obj.getComponentAt(2);
            _conSpec1 = (ContextSpecific)val;
            _pkiMessage = new PKIMessage((ASN1Object)_conSpec1.getValue());
            // When no fourth component is present, _conSpec2 becomes null and toASN1Object writes
            // three components.
            _conSpec2 = obj.countComponents() > 3 ? (ContextSpecific)obj.getComponentAt(3) : null;

        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE obj = new SEQUENCE();
        obj.addComponent(new INTEGER(_int1));
        obj.addComponent(new INTEGER(_int2));
        obj.addComponent(_conSpec1);

       if (_conSpec2 != null) {
          obj.addComponent(_conSpec2);
       }
        return new ContextSpecific(0, obj, true);
    }

    public byte[] getBytes() throws CodingException {
        return DerCoder.encode(toASN1Object());
    }

    public void saveToFile(String fileName) throws IOException, CodingException {
        Util.saveToFile(getBytes(), fileName);
    }

    // Getters & setters

    public int getInt1() {
        return _int1;
    }

    public void setInt1(int int1) {
        _int1 = int1;
    }

    public int getInt2() {
        return _int2;
    }

    public void setInt2(int int2) {
        _int2 = int2;
    }

    public PKIMessage getPkiMessage() {
        return _pkiMessage;
    }

    public void setPkiMessage(PKIMessage pkiMessage) throws CodingException {
        _pkiMessage = pkiMessage;
        // Rebuilds the [0] wrapper that toASN1Object encodes.
        _conSpec1 = new ContextSpecific(0, _pkiMessage.toASN1Object());
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("\nint1: " + _int1);
        buf.append("\nint2: " + _int2);
        buf.append("\nPKIMessage: \n" + _pkiMessage);
        return buf.toString();
    }

    public ContextSpecific getConSpec1() {
        return _conSpec1;
    }

    public void setConSpec1(ContextSpecific conSpec1) {
        // Replaces only the wrapper; _pkiMessage, and so toString, keep the earlier message.
        this._conSpec1 = conSpec1;
    }

}

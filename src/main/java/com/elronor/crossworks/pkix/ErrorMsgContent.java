package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * Encapsulates the <code>ErrorMsgContent</code> data structure. It is the
 * representation type for the body element of a <code>PKIMessage</code>
 * data structure.
 *
 * ErrorMsgContent ::= SEQUENCE {
 *    pKIStatusInfo          PKIStatusInfo,
 *    errorCode              INTEGER           OPTIONAL,
 *    -- implementation-specific error codes
 *    errorDetails           PKIFreeText       OPTIONAL }
 *
 * pKIStatusInfo - This field contains details about an error.
 *
 * errorCode - Integer value meaningful to the error message's creator.
 *
 * errorDetails - Human-readable free text for display to operator
 */

public class ErrorMsgContent implements PKIBody {

    private int            _specVersion;
    private PKIStatusInfo  _pkiStatusInfo;
    private int            _errorCode;
    private PKIFreeText    _errorDetails;

    /**
     * Creates an empty instance of <code>ErrorMsgContent</code>.
     */

    public ErrorMsgContent() {
        _errorCode = -1;
        _specVersion = 0;
    }

    /**
     * Creates a <code>ErrorMsgContent</code> from a PKIStatusInfo object
     */
    public ErrorMsgContent(PKIStatusInfo pkiStatusInfo, int errorCode, String errorDetails) {
		_pkiStatusInfo	= pkiStatusInfo;
		_errorCode		= errorCode;
		_specVersion	= 0;
		_errorDetails	= new PKIFreeText(_specVersion, errorDetails);
    }

    /**
     * Decodes an ASN.1 data structure into this instance. This
     * constructor does the same job as {@link #decode(ASN1Object)}.
     *
     * @param   obj     Root of the ASN.1 structure.
     * @throws  CodingException If a coding problem occurs.
     */

    public ErrorMsgContent (ASN1Object obj) throws CodingException {
		this();
		decode(obj);
    }

    /**
     * Decodes an ASN.1 data structure into this instance.
     *
     * @param   obj     Root of the ASN.1 data structure.
     * @throws  CodingException If a coding problem occurs.
     */

    public void decode (ASN1Object obj) throws CodingException {
		ASN1Object  val;
		int		index	= 0;
		val = obj.getComponentAt (index++);
		_pkiStatusInfo = new PKIStatusInfo (val);
		for (int i = index; i < obj.countComponents(); i++) {
			val = obj.getComponentAt(i);
			if (val.isA(ASN.INTEGER)) {
				BigInteger bi = (BigInteger)val.getValue();
				_errorCode = bi.intValue();
			} else {
				_errorDetails = new PKIFreeText (val);
			}
		}
    }

    // Javadoc inherited

    public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE  ci;

		ci = new SEQUENCE();
		ci.addComponent (_pkiStatusInfo);
		if (_errorCode != -1)
			ci.addComponent (new INTEGER (_errorCode));
		if (_errorDetails != null)
			ci.addComponent (_errorDetails.toASN1Object());
		return ci;
    }

	/**
	 * Returns a user-oriented, human readable description of the error.
	 */
	public String getDescription() {
		StringBuffer errorMessage = new StringBuffer();
		errorMessage.append("\n");
		errorMessage.append("Status: ");
			errorMessage.append(_pkiStatusInfo.toString());
		if (_errorCode != -1) {
			errorMessage.append("\n");
			errorMessage.append("Error Code: ");
			errorMessage.append(getErrorCode());
}
		if (_errorDetails != null) {
			errorMessage.append("\n");
			errorMessage.append("Error Details: ");
			errorMessage.append(getErrorDetails());
		}
		return errorMessage.toString();
	} 
	
	/**
	 * Returns the error code from the response, or -1 if none was given.
	 */
	public int getErrorCode() {
			return _errorCode;
	}
	
	/** 
	 * Returns the PKIFreeText object from the wire
	 */
	 public PKIFreeText getErrorDetails() {
	 	return _errorDetails;
	 }

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("ErrorMsgContent:\n");
		buf.append(getDescription());
		return buf.toString();
	}
	
}

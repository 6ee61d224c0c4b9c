package com.elronor.crossworks.pki;

import com.elronor.crossworks.pkix.CertReqMessages;
import com.elronor.crossworks.pkix.CertReqMsg;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIFreeText;

import java.security.GeneralSecurityException;
import java.util.Vector;

/**
 * Client message used request and handling response for CMP v2 "dual certificate" protocol. The dual certificate
 * protocol requires two certificates, one certificate used for verification and the second certificate used for
 * encryption.
 *
 */
public class DualCertificateCMPRegisterMessage extends DualCertificateRegisterMessage {
	
	/**
	 * Create a new <code>DualCertificateCMPRegisterMessage</code> using the
	 * protocol.
	 * .
	 * @param protocol Protocol to handle the request.
	 */
	public DualCertificateCMPRegisterMessage(CMPProtocol protocol) {
		super(protocol);
	}

	@Override
    protected PKIBody buildPKIBody() throws GeneralSecurityException {

		// Order matters: verification first, encryption second. handleResponse expects certReqID 0
		// for the first response and 1 for the second.
		CertReqMsg verifCertReqMsg = buildCertReqMsgForVerificationCert();
		CertReqMsg encrCertReqMsg = buildCertReqMsgForEncryptionCert();
		                                                                                                                                                    
		// Both requests go in one body, so the CA answers them in a single response.
		CertReqMessages certReqMessages = new CertReqMessages();
		certReqMessages.addCertReqMsg(verifCertReqMsg);
		certReqMessages.addCertReqMsg(encrCertReqMsg);
		 
		return certReqMessages;
	}
	
	/**
	 * Return the free text to add to the PKI header
	 * 
	 * @return the free text to add to the PKI header
	 */ 
	@Override
    protected PKIFreeText getFreeText() {
		  Vector text = new Vector();
		  text.add("Entrust Version 5.0");
		  text.add("Entrust User 5.0");
		  // buildRequest places this text in the PKI header before the message is protected.
		  return new PKIFreeText( 1, text);
	}

}

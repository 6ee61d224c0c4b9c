/*
 * Writes an EDIINT CEM request and response with the product's own classes and reads each back
 * with EdiintCemDocument.getInstance. The request must come back as a request document whose trust
 * request keeps its serial number. The response must come back as a response document.
 */
package com.elronor.ediintmsg.cem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.EnumSet;

import org.junit.Test;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.elronor.test.InstallConf;

/**
 * A CEM request and response as the product writes them are read back, validated
 * against the install's ediint-cem schema, as an inbound CEM message is read.
 */
public class EdiintCemDocumentTest {

	@Test
	public void writtenRequestAndResponseReadBackValidated() throws Exception {
		// Loads the install configuration, where the ediint-cem schema used for validation is
		// found.
		InstallConf.conf();
		EdiintCemRequest request = new EdiintCemRequest();
		request.setRequestId("req-1");
		request.setMessageOriginated(Calendar.getInstance());
		request.setTradingPartnerName("AS2-A");
		request.setTradingPartnerNameQualifier("AS2");
		EdiintCemTrustRequest trustRequest = new EdiintCemTrustRequest();
		trustRequest.setCertificateIssuerName("CN=Test CA,O=Acme");
		trustRequest.setCertificateSerialNumber(BigInteger.valueOf(4242));
		trustRequest.setCertificateContentID("<cert1@example.com>");
		trustRequest.setResponseURL("http://localhost/cem");
		// The certificate usage is given as a set, here with a single member.
		trustRequest.setCertificateUsage(EnumSet.of(CertExchangeCertificateUsage.KEY_ENCIPHERMENT));
		trustRequest.setRespondByDate(Calendar.getInstance());
		request.addTrustRequest(trustRequest);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.writeTo(out);

		// getInstance reads the bytes and returns the document type that matches what was read.
		EdiintCemDocument read = EdiintCemDocument.getInstance(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(read instanceof EdiintCemRequestDoc);
		// The read document is wrapped in an EdiintCemRequest to reach its trust requests, and the
		// one added above is the first.
		EdiintCemTrustRequest readTrustRequest = new EdiintCemRequest((EdiintCemRequestDoc) read).getTrustRequests().iterator().next();
		assertEquals(BigInteger.valueOf(4242), readTrustRequest.getCertificateSerialNumber());

		EdiintCemResponse response = new EdiintCemResponse();
		response.setRequestId("req-1");
		response.setMessageOriginated(Calendar.getInstance());
		response.setTradingPartnerName("AS2-B");
		EdiintCemTrustResponse trustResponse = new EdiintCemTrustResponse();
		trustResponse.setCertificateIssuerName("CN=Test CA,O=Acme");
		trustResponse.setCertificateSerialNumber(BigInteger.valueOf(4242));
		trustResponse.setCertificateStatus(CertExchangeCertificateStatus.ACCEPTED);
		response.addTrustResponse(trustResponse);
		// reset empties the buffer, so the response bytes are not appended after the request.
		out.reset();
		response.writeTo(out);
		assertTrue(EdiintCemDocument.getInstance(new ByteArrayInputStream(out.toByteArray())) instanceof EdiintCemResponseDoc);
	}
}

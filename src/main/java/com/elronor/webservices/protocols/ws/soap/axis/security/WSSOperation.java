package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.ibm.dom.util.XPathCanonicalizer;

import java.security.cert.X509Certificate;

import javax.xml.transform.stream.StreamSource;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.SOAPPart;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.security.WSSOperation.
 * 
 */
public abstract class WSSOperation
{
	protected static final Log logger = LogFactory.getLog(WSSOperation.class.getName());
	
	protected WSSSecurity	security;

	protected WSSTimestamp	timestamp;

	protected Message	message;

	protected SOAPPart	soapPart;

	protected PSE	pse;

	protected CertificateId	signingCertId;

	protected CertificateId	encryptionCertId;

	private AlgorithmIdentifier	digestAlgorithm;

	private AlgorithmIdentifier	encryptionAlgorithm;

	private AlgorithmIdentifier  keyEncryptionAlgorithm;

	/**
	 * Stays 0 until setEncryptionKeyLength is called.
	 */
	private int encryptionKeyLength;

	/**
	 * Did the document this operation was ran on contain a signature.
	 */
	private boolean wasSigned = false;
	
	/**
	 * Did the document this operation was ran on contain encrypted data.
	 */
	private boolean wasEncrypted = false;
	

	/**
	 * Constructor for WSSOperation.
	 * 
	 * @param message
	 * @param pse
	 * @throws AxisFault
	 */
	public WSSOperation(Message message, PSE pse) throws AxisFault
	{
		// message must be non-null, because initialzeMessage dereferences it during construction.
		this.message = message;
		this.pse = pse;
		// This is an overridable call inside the constructor: a subclass override runs before the
		// subclass's own field initializers.
		this.initialzeMessage();
	}


	/**
	 * Method invoke.
	 * 
	 * @return Message
	 * @throws AxisFault
	 */
	public abstract Message invoke() throws AxisFault;


	/**
	 * Method getWSSSecurity.
	 * 
	 * @return WSSSecurity
	 */
	public WSSSecurity getWSSSecurity()
	{
		return security;
	}


	/**
	 * Method setWSSSecurity.
	 * 
	 * @param security
	 */
	public void setWSSSecurity(WSSSecurity security)
	{
		this.security = security;
	}


	/**
	 * Method setTimestamp.
	 * 
	 * @param timestamp
	 */
	public void setTimestamp(WSSTimestamp timestamp)
	{
		this.timestamp = timestamp;
	}


	/**
	 * Method getTimestamp.
	 * 
	 * @return WSSTimestamp
	 */
	public WSSTimestamp getTimestamp()
	{
		return timestamp;
	}


	/**
	 * Method getMessage.
	 * 
	 * @return Message
	 */
	public Message getMessage()
	{
		return message;
	}


	/**
	 * Method getSOAPPart.
	 * 
	 * @return SOAPPart
	 */
	public SOAPPart getSOAPPart()
	{
		return soapPart;
	}


	/**
	 * Method getSOAPDocument.
	 * 
	 * @return Document
	 * @throws AxisFault
	 */
	public Document getSOAPDocument() throws AxisFault
	{
		try
		{
			// The envelope is rendered as a DOM Document, and any failure is turned into an
			// AxisFault.
			return this.getSOAPEnvelope().getAsDocument();
		}
		catch (Exception e)
		{
			throw AxisFault.makeFault(e);
		}
	}


	/**
	 * Method getSOAPEnvelope.
	 * 
	 * @return SOAPEnvelope
	 * @throws AxisFault
	 */
	public SOAPEnvelope getSOAPEnvelope() throws AxisFault
	{
		// soapPart is set in the constructor from the message, so it reflects the message given
		// then.
		return soapPart.getAsSOAPEnvelope();
	}


	/**
	 * Method getPSE.
	 * 
	 * @return PSE
	 */
	public PSE getPSE()
	{
		return pse;
	}


	/**
	 * Method setPSE.
	 * 
	 * @param pse
	 */
	public void setPSE(PSE pse)
	{
		this.pse = pse;
	}


	/**
	 * Method getSigningCertificateId.
	 * 
	 * @return CertificateId
	 */
	public CertificateId getSigningCertificateId()
	{
		return signingCertId;
	}


	/**
	 * Method setSigningCertificateId.
	 * 
	 * @param signingCertId
	 */
	public void setSigningCertificateId(CertificateId signingCertId)
	{
		this.signingCertId = signingCertId;
	}


	/**
	 * Method getEncryptionCertificateId.
	 * 
	 * @return CertificateId
	 */
	public CertificateId getEncryptionCertificateId()
	{
		return encryptionCertId;
	}


	/**
	 * Method setEncryptionCertId.
	 * 
	 * @param encryptionCertId
	 */
	public void setEncryptionCertId(CertificateId encryptionCertId)
	{
		this.encryptionCertId = encryptionCertId;
	}


	/**
	 * Method getEncryptionAlgorithm.
	 * 
	 * @return AlgorithmIdentifier
	 */
	public AlgorithmIdentifier getEncryptionAlgorithm()
	{
		return this.encryptionAlgorithm;
	}


	/**
	 * Method setEncryptionAlgorithm.
	 * 
	 * @param alg
	 */
	public void setEncryptionAlgorithm(AlgorithmIdentifier alg)
	{
		// The algorithm fields have no default and are null until set.
		this.encryptionAlgorithm = alg;
	}


	/**
	 * Method getEncryptionKeyLength.
	 * 
	 * @return int
	 */
	public int getEncryptionKeyLength()
	{
		return encryptionKeyLength;
	}


	/**
	 * Method setEncryptionKeyLength.
	 * 
	 * @param length
	 */
	public void setEncryptionKeyLength(int length)
	{
		this.encryptionKeyLength = length;
	}


	/**
	 * Method getKeyEncryptionAlgorithm.
	 * 
	 * @return AlgorithmIdentifier
	 */
	public AlgorithmIdentifier getKeyEncryptionAlgorithm()
	{
		return keyEncryptionAlgorithm;
	}


	/**
	 * Method setKeyEncryptionAlgorithm.
	 * 
	 * @param algorithm
	 */
	public void setKeyEncryptionAlgorithm(AlgorithmIdentifier algorithm)
	{
		this.keyEncryptionAlgorithm = algorithm;
	}


	/**
	 * Method getDigestAlgorithm.
	 * 
	 * @return AlgorithmIdentifier
	 */
	public AlgorithmIdentifier getDigestAlgorithm()
	{
		return this.digestAlgorithm;
	}


	/**
	 * Method setDigestAlgorithm.
	 * 
	 * @param digestAlgorithm
	 */
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
	{
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * Specifies whether the document being acted on had an encrypted data element.
	 * @param value
	 */
	public void setWasEncrypted(boolean value)
	{
		// Both flags start false and change only through these setters.
		this.wasEncrypted = value;
		logger.debug("Set setWasEncrypted: " + value);
	}

	/**
	 * Indicates whether the document had an Encrypted data element.
	 * @return true if the document contained encrypted data
	 */
	public boolean wasEncrypted() 
	{
		return this.wasEncrypted;
	}

	/**
	 * Specifies whether the document being acted on had a signature.
	 * @param value
	 */
	public void setWasSigned(boolean value)
	{
		this.wasSigned = value;
		logger.debug("Set setWasSigned: " + value);
	}
	
	/**
	 * Indicates whether the document had a signature.
	 * @return true if the document contained a signature
	 */
	public boolean wasSigned() 
	{
		return this.wasSigned;
	}

	/**
	 * Method updateMessage.
	 */
	protected void updateMessage() throws AxisFault
	{
		// Exceptions from getUpdatedDocument are raised outside the try, so they are not turned
		// into an AxisFault.
		Document secureDoc = getUpdatedDocument();
		try
		{
			// The updated document is serialized with XPathCanonicalizer and buffered. That buffer
			// then replaces the SOAP part's content.
			VirtualData vd = new VirtualData(XPathCanonicalizer.serializeAll(
					secureDoc, true));
			soapPart.setContent(new StreamSource(
					new VirtualDataInputStreamFreeing(vd)));
		}
		catch (Exception e)
		{
			throw AxisFault.makeFault(e);
		}
	}


	/**
	 * Method getUpdatedDocument.
	 * 
	 * @return Document
	 */
	protected abstract Document getUpdatedDocument();


	/**
	 * Method initialzeMessage.
	 * 
	 * @throws AxisFault
	 */
	protected void initialzeMessage() throws AxisFault
	{
		// The cast requires the message's SOAP part to be an Axis SOAPPart.
		soapPart = (SOAPPart) message.getSOAPPart();
	}


	/**
	 * Method validateCertificate.
	 * 
	 * @param cert
	 * @return String
	 * @throws CertificateValidationException
	 */
	protected String validateCertificate(X509Certificate cert)
			throws CertificateValidationException
	{
		try
		{
			StringBuffer buf = new StringBuffer();

			// Validation runs before any report text is built. A certificate that fails throws
			// here, and no report is produced.
			CertificatePathValidator validator = defaultCertPathValidator();
			validator.validate(cert);

			buf.append("\tCertificate Information:\n");
			buf.append("\t\tVersion: ");
			buf.append(cert.getVersion());
			buf.append("\n");
			// Fixed at "OK" because reaching this line means validate did not throw.
			String validity = "OK";
			buf.append("\t\tValidity: ");
			buf.append(validity);
			buf.append("\n");
			buf.append("\t\tSubjectDN: ");
			buf.append(cert.getSubjectDN());
			buf.append("\n");
			buf.append("\t\tIssuerDN: ");
			buf.append(cert.getIssuerDN());
			buf.append("\n");
			buf.append("\t\tSerial#: ");
			buf.append(cert.getSerialNumber());
			buf.append("\n");

			// The report is both logged at debug level and returned to the caller.
			String results = buf.toString();
			logger.debug(results);
			return results;
		}
		catch (CertificateValidationException e)
		{
			// Validation failures pass through unchanged. Other failures, such as a missing PSE,
			// are wrapped with their message and cause.
			throw e;
		}
		catch (Exception e)
		{
			throw new CertificateValidationException("validateCertificate caught Exception: "
					+ e.getMessage(), e);
		}
	}


	/**
	 * @return the default CertificatePathValidator stored within the PSE.
	 * @exception CrossworksMessageException if no PSE is set.
	 */
	public CertificatePathValidator defaultCertPathValidator()
			throws CrossworksMessageException, CertificateManagementException
	{
		// The validator comes from the PSE, so validation cannot run without one.
		if ( pse == null )
		{
			throw new CrossworksMessageException("No PSEId specified to set trusted "
					+ "certificates in default certificate path validator");
		}

		return pse.getCertificatePathValidator();
	}


	/**
	 * @return the CertificateStore from the default Crossworks instance.
	 */
	public CertificateStore getCertificateStore()
	{
		// This store comes from the process-wide Crossworks instance, not from this operation's
		// PSE.
		return Crossworks.getInstance().getCertificateStore();
	}


	/**
	 * @param certId the CertificateId of the Certificate to retrieve.
	 * @return validated X509Certificate.
	 */
	public X509Certificate getValidCertificate(CertificateId certId)
			throws CertificateManagementException, CertificateValidationException
	{
		// Let the factory build the managed certificate for this id.
		ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(certId);

		X509Certificate cert = managedCert.getCertificate();
		// The report is discarded here. The certificate is returned only if validation did not
		// throw.
		this.validateCertificate(cert);

		return cert;
	}
}

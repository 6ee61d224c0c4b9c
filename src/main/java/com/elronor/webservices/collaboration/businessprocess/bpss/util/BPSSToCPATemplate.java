/*
 * Builds the parts of an ebXML collaboration protocol agreement for a local party from fixed
 * template values. The constructor looks the party up by name, parses the BPSS file and records
 * whether the party is the initiator. That flag chooses requester or responder identifiers
 * throughout. transformBPSSInstance creates the agreement with a fixed id, version, proposed
 * status, a one-year validity window and conversation limits. The private helpers assemble party
 * info with certificates and security details, delivery channel bindings with non-repudiation and
 * digital envelope settings, and reliable messaging values.
 */
package com.elronor.webservices.collaboration.businessprocess.bpss.util;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.webservices.collaboration.businessprocess.bpss.v105.BPSSParser;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractEbxmlBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ConversationConstraints;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyId;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReliableMessaging;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessageOrderSemanticsType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.StatusValueType;
import com.elronor.xml.util.datatype.Duration;
import com.ibm.xml.dsig.KeyInfo;

import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class BPSSToCPATemplate {
	private final static Logger logger = Logger.getLogger("com.elronor.webservices.collaboration.businessprocess.bpss.util.BPSSToCPATemplate");
	/**
	 * Set by setLocalParty, and null when no party has the given name; the helpers that read party
	 * details dereference it.
	 */
	Party localParty;
	/**
	 * True selects the requester-side ids such as requesterPartyId and requestorSigningCertId;
	 * false selects the responder-side ones.
	 */
	boolean isLocalPartyInitiator;
	
	// This constructor parses the BPSS file
	public BPSSToCPATemplate(String localPartyName, boolean isInitiator, String bpssFileName) throws BPSSToCPATemplateException {
		// The party is looked up before the BPSS file is parsed, so a party that is not local
		// fails before any parsing. The initiator flag is stored only after both steps succeed.
		setLocalParty(localPartyName);
		setBPSSProcessSpecification(bpssFileName);
		isLocalPartyInitiator = isInitiator;
	}
	
	// look up the local party by name; an existing non-local party is rejected
	protected void setLocalParty(String name) throws BPSSToCPATemplateException {
		try {
			localParty = PartyManagerFactory.getPartyManager().getPartyByName(name);
			
			// A party found under the name must be local; a null result passes this check
			// unchanged.
			if (localParty != null && !localParty.isLocal()) {
				throw new BPSSToCPATemplateException("Party "+localParty.getPartyName()+" already exists but is not a LocalParty");
			}
		} catch(PartyManagerException e) {
			throw new BPSSToCPATemplateException("BPSSToCPATemplate caught PartyManagerException: "+e.getMessage(),e);
		} 
	}
	
	// parse the BPSS process specification
	protected void setBPSSProcessSpecification(String bspssFilename) throws BPSSToCPATemplateException {
		try {
			// The parser instance is not kept: it is built only to parse the file, and any
			// exception it throws is wrapped.
			new BPSSParser(bspssFilename);
		} catch(Exception e) {
			throw new BPSSToCPATemplateException("setBPSSProcessSpecification caught Exception: "+e.getMessage(),e);
		}
	}
	
	/**
	 * The returned agreement holds the header values set here plus the start and end dates and
	 * conversation constraints set by the two helpers called below.
	 */
	public CollaborationProtocolAgreement transformBPSSInstance(String partnerName, String certPath) throws BPSSToCPATemplateException {
		CollaborationProtocolAgreement cpa = new CollaborationProtocolAgreement();
		cpa.setCpaId("urn:requester_responder_cpa");
		cpa.setVersion("2_1a");
		cpa.setStatus(StatusValueType.STATUS_PROPOSED);
		setStartAndEnd(cpa);
		setConversationConstraints(cpa);
		return cpa;
	}
	
	/**
	 * Fills a PartyInfo with one party id, a role-based party ref, any default signing and
	 * encryption certificates, and security details that reference those certificates.
	 */
	private void createLocalPartyInfo(CollaborationProtocolAgreement cpa) throws BPSSToCPATemplateException {
		PartyInfo pi = new PartyInfo();
		pi.setPartyName(localParty.getPartyName());
		Collection rids = localParty.getRoutingIds();
		if (rids.size() > 0) {
			// The loop adds only the first routing id and stops, so with ids A and B only A
			// becomes a PartyId. With no ids, a role placeholder of type string is used instead.
			for(Iterator it = rids.iterator(); it.hasNext();) {
				RoutingId rid = (RoutingId)it.next();
				pi.addPartyId(new PartyId(rid.getId(), rid.getType()));
				break;
			}
		} else {
			pi.addPartyId(new PartyId(isLocalPartyInitiator ?
										"requesterPartyId" : "responderPartyId", "string"));
		}
		pi.addPartyRef(new PartyRef(isLocalPartyInitiator ?
									"urn:requesterPartyRef" : "urn:responderPartyRef"));
		// Either certificate may be null when the party has no default of that kind;
		// setLocalPartySecurityDetails accepts nulls.
		Certificate signCerts = setLocalPartySigningCertificate(pi);
		Certificate encCerts = setLocalPartyEncryptionCertificate(pi);
		setLocalPartySecurityDetails(pi,  signCerts, encCerts);
	}
	
	/**
	 * Adds a signing certificate entry only when the party has a default signing cert; otherwise
	 * it adds nothing and returns null.
	 */
	private Certificate setLocalPartySigningCertificate(PartyInfo pi) throws BPSSToCPATemplateException {
		CertificateId signingCertId = localParty.getDefaultSigningCert();
		Certificate signCert = null;
		if (signingCertId != null) {
		  signCert = new Certificate();
		  signCert.setCertId(isLocalPartyInitiator ?
				  				 "requestorSigningCertId" : "responderSigningCertId");
		  signCert.setKeyInfo(buildKeyInfo(signingCertId));
		  pi.addCertificate(signCert);
		}
		return signCert;
	}
	
	/**
	 * Follows the same pattern as the signing certificate, using the default encryption cert and
	 * an encryption cert id.
	 */
	private Certificate setLocalPartyEncryptionCertificate(PartyInfo pi) throws BPSSToCPATemplateException {
		CertificateId encCertId = localParty.getDefaultEncryptionCert();
		Certificate encCert = null;
		
		if (encCertId != null) {
		  encCert = new Certificate();
		  encCert.setCertId(isLocalPartyInitiator ?
				  				"requestorEncryptionCertId" : "responderEncryptionCertId");
		  encCert.setKeyInfo(buildKeyInfo(encCertId));
		  pi.addCertificate(encCert);
		}
		return encCert;
	}
	
	private SecurityDetails setLocalPartySecurityDetails(PartyInfo pi, Certificate signCert, Certificate encCert) {
		SecurityDetails secDetails = null;
		
		// Security details are created only when at least one certificate exists. Trust anchor
		// refs follow the order signing then encryption, so an initiator with both certificates
		// gets requestorSigningCertId, then requestorEncryptionCertId.
		if (signCert != null || encCert != null) {
		  secDetails = new SecurityDetails();
		  secDetails.setSecurityId(isLocalPartyInitiator ? 
				  					"requestorSecurityDetails" : "responderSecurityDetails");
		  if (signCert != null) {
		    secDetails.addTrustAnchorCertificateRef(signCert.getCertId());
		  }
		  if (encCert != null) {
		    secDetails.addTrustAnchorCertificateRef(encCert.getCertId());
		  }
		  pi.addSecurityDetails(secDetails);
		}
		
		return secDetails;
	}
	
	// Build KeyInfo from the managed certificate referenced by the CertificateId
	private KeyInfo buildKeyInfo(CertificateId certId) throws BPSSToCPATemplateException {
		if (certId == null)
			throw new BPSSToCPATemplateException("certId is null");
		// This method's own exception is rethrown as is, so its message is not wrapped a second
		// time. Any other failure from the certificate lookup or KeyInfo building is wrapped.
		try {
			ManagedX509Certificate mcert = ManagedX509Certificate.getInstance(certId);
			
			if (mcert == null)
				throw new BPSSToCPATemplateException("No ManagedX509Certificate found for CertificateId "+certId.toString());
			X509Certificate cert = mcert.getCertificate();
			
			// The KeyInfo carries both the X.509 data for the certificate and the certificate's
			// public key value.
			KeyInfo keyInfo = new KeyInfo();
			KeyInfo.X509Data x5data = new KeyInfo.X509Data();
			x5data.setCertificate(cert);
			x5data.setParameters (cert, true, true, true);
			keyInfo.setX509Data(new KeyInfo.X509Data[] {x5data});
			keyInfo.setKeyValue(cert.getPublicKey());
			
			return keyInfo;
		} catch (BPSSToCPATemplateException e) {
			throw e;
		} catch (Exception e) {
			throw new BPSSToCPATemplateException("buildKeyInfo caught Exception: "+e.getMessage(),e);
		}
	}
	
	/**
	 * Both cert and secDetails are dereferenced, so neither may be null. The receiver side
	 * references the security details id for non-repudiation and the certificate id for
	 * encryption. The sender side swaps them, referencing the certificate for signing and the
	 * security details for encryption.
	 */
	private DeliveryChannel createDefaultMshDeliveryChannel(PartyInfo pi, Certificate cert, SecurityDetails secDetails) {
		DeliveryChannel channel = new DeliveryChannel();
	    channel.setChannelId("channel_HTTP_Async_Dsig_RmAck");
	    
	    DocExchange docExchange = new DocExchange();
	    docExchange.setDocExchangeId("docExchangeDsigWithRm");
	    EbXMLReceiverBinding recBinding = new EbXMLReceiverBinding();
	    recBinding.setVersion("2.0");
	    setReceiverNonRepudiation(recBinding, secDetails.getSecurityId());
	    setReceiverDigitalEnvelope(recBinding, cert.getCertId());
	    docExchange.setReceiverBinding(recBinding);
	    
	    EbXMLSenderBinding sendBinding = new EbXMLSenderBinding();
	    sendBinding.setVersion("2.0");
        setSenderNonRepudiation(sendBinding, cert.getCertId());
        setSenderDigitalEnvelope(sendBinding, secDetails.getSecurityId());
	    docExchange.setSenderBinding(sendBinding);
	    
		return channel;
	}
	
	/**
	 * Sets message order as not guaranteed, one retry and a 20-second retry interval; parsing the
	 * PT20S duration literal is what can raise ParseException.
	 */
	private void setReliableMessaing(AbstractEbxmlBinding binding) throws ParseException {
        ReliableMessaging rm = new ReliableMessaging();
        rm.setMessageOrderSemantics(MessageOrderSemanticsType.MESSAGE_ORDER_NOT_GUARANTEED);
        rm.setRetries(1);
        rm.setRetryInterval(new Duration("PT20S"));
	}
	
	/**
	 * Receiver non-repudiation uses SHA-1 hashing with DSA-SHA1 signatures and refers to the
	 * signing security details by id.
	 */
	private void setReceiverNonRepudiation(EbXMLReceiverBinding recBinding, String securityId) {
		ReceiverNonRepudiation nonRep = new ReceiverNonRepudiation();
		nonRep.setHashFunction("http://www.w3.org/2000/09/xmldsig#sha1");
		nonRep.setProtocol("http://www.w3.org/2000/09/xmldsig#");
		SignatureAlgorithm sigAlg = new SignatureAlgorithm();
		sigAlg.setAlgorithm("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
		nonRep.addSignatureAlgorithm(sigAlg);
		nonRep.setSigningSecurityDetailsRef(securityId);
		recBinding.setNonRepudiation(nonRep);
	}
	
	/**
	 * The receiver envelope declares XML encryption 1.0 with triple DES at a minimum strength of
	 * 168 bits and refers to the encryption certificate by id.
	 */
	private void setReceiverDigitalEnvelope(EbXMLReceiverBinding recBinding, String certId) {
		ReceiverDigitalEnvelope recDigEnv = new ReceiverDigitalEnvelope();
		recDigEnv.setProtocol("XMLENC");
		recDigEnv.setProtocolVersion("1.0");
		EncryptionAlgorithm encAlg = new EncryptionAlgorithm();
		encAlg.setAlgorithm("DES-EDE3-CBC");
		encAlg.setEnumerationType("encenum");
		encAlg.setMinimumStrength(168);
		encAlg.setOid("1.2.840.113549.3.7");
		encAlg.setW3c("http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
		recDigEnv.addEncryptionAlgorithm(encAlg);
		recDigEnv.setEncryptionCertificateRef(certId);
		recBinding.setDigitalEnvelope(recDigEnv);
	}
	
	/**
	 * Mirrors the receiver settings, except that the signing reference is a certificate id rather
	 * than a security details id.
	 */
	private void setSenderNonRepudiation(EbXMLSenderBinding sendBinding, String certId) {
		SenderNonRepudiation nonRep = new SenderNonRepudiation();
		nonRep.setHashFunction("http://www.w3.org/2000/09/xmldsig#sha1");
		nonRep.setProtocol("http://www.w3.org/2000/09/xmldsig#");
		SignatureAlgorithm sigAlg = new SignatureAlgorithm();
		sigAlg.setAlgorithm("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
		nonRep.addSignatureAlgorithm(sigAlg);
		nonRep.setSigningCertificateRef(certId);
		sendBinding.setNonRepudiation(nonRep);
	}
	
	/**
	 * Mirrors the receiver envelope, except that the encryption reference is a security details id
	 * rather than a certificate id.
	 */
	private void setSenderDigitalEnvelope(EbXMLSenderBinding sendBinding, String securityId) {
		SenderDigitalEnvelope sendDigEnv = new SenderDigitalEnvelope();
	    sendDigEnv.setProtocol("XMLENC");
	    sendDigEnv.setProtocolVersion("1.0");
	    EncryptionAlgorithm encAlg = new EncryptionAlgorithm();
	    encAlg.setAlgorithm("DES-EDE3-CBC");
	    encAlg.setEnumerationType("encenum");
	    encAlg.setMinimumStrength(168);
	    encAlg.setOid("1.2.840.113549.3.7");
	    encAlg.setW3c("http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
	    sendDigEnv.addEncryptionAlgorithm(encAlg);
	    sendDigEnv.setEncryptionSecurityDetailsRef(securityId);
	    sendBinding.setDigitalEnvelope(sendDigEnv);
	}
	
	private void setStartAndEnd(CollaborationProtocolAgreement cpa) {
		// Start and end read the clock separately, so the end may fall a few milliseconds after
		// exactly one year past the start.
		cpa.setStart(new Date());
		Calendar c = Calendar.getInstance();
		// Calendar is lenient by default, so a start on 29 February rolls to 1 March of the
		// following year.
		c.set(Calendar.YEAR, c.get(Calendar.YEAR)+1); // add one year
		cpa.setEnd(c.getTime());
	}

	private void setConversationConstraints(CollaborationProtocolAgreement cpa) {
		ConversationConstraints cc = new ConversationConstraints();
		// Both limits are fixed at 1000 whatever the BPSS content.
		cc.setConcurrentConversations(1000);
		cc.setInvocationLimit(1000);
		cpa.setConversationConstraints(cc);
	}

}

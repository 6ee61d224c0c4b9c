/*
 * Creates a self-signed certificate for an existing local party and makes it that party's default
 * encryption and signing certificate. harvestParameters supplies defaults and validates the key
 * length and the validity time before execute uses them. execute skips when the party already has
 * a default encryption certificate. Otherwise it builds the certificate parameters from the fields
 * and from the party's contact name and party name, and asks the party's PSE to create the
 * certificate. It then records the certificate's id on the party in a transaction, and any
 * exception becomes an ErrorStatus after an open transaction is rolled back.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.certmgmt.SelfIssuedCertificateParameters;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A chore that creates a single key self signed certificate.  Note that it requires the local party
 * to exist.
 */
public class CreateSelfSignedSingleKeyCertificateChore extends AbstractChore {
	
	private final static Logger logger = Logger.getLogger(CreateSelfSignedSingleKeyCertificateChore.class);
		
	/**
	 * Used as the friendly-name prefix; the stored name gets a "_0" suffix.
	 */
	String certName;
	/**
	 * Always 1024 or 2048 after a successful harvest.
	 */
	int keyLength;
	/**
	 * A positive count of validPeriod units, for example 2 with Years.
	 */
	int validTime;
	/**
	 * Passed through getPeriod, which matches only "Days" and "Months", case-sensitively.
	 */
	String validPeriod;
	String localPartyName;

	/* (non-Javadoc)
	 * @see com.elronor.jobengine.AbstractChore#execute()
	 */
	public FinalStatus execute() {
		FinalStatus status = harvestParameters();
		if(status.isError()) {
			logger.error("Unable to get required/valid parameters to create Self Signed Cert: " + status.getMessage());
			return status;
		}

		// get the local party and set the encryption and signing certificates
		
		try {
			LocalParty localParty = (LocalParty)PartyManagerFactory.getPartyManager().getPartyByName(localPartyName);
			
			// check for existence of an encryption cert
			if(localParty.getDefaultEncryptionCert() != null) {
				// Only the default encryption certificate is checked. The signing certificate is
				// not consulted.
				logger.info("certificate already exists....skipping this chore");
				return status;
			}
			
			// create parameters for signing cert
			SelfIssuedCertificateParameters params = new SelfIssuedCertificateParameters(
					keyLength,
					CertificateUsage.ANY,
					new ValidityPeriod(validTime, getPeriod(validPeriod)),
					createX500Name(localParty));
			
			// The certificate is created before the transaction begins. Only the friendly name and
			// the party updates below run inside the transaction.
			PSE pse = PSE.getInstance(localParty.getPseId());
			Collection certs = pse.createPersonalCertificate("SelfIssued", params);

			PersistenceUtil.currentEntityManager().getTransaction().begin();
			
			// Only the first certificate in the returned collection is used. An empty collection
			// makes next throw NoSuchElementException, which the catch reports.
			PersonalX509Certificate cert = (PersonalX509Certificate)certs.iterator().next();
			cert.getManagedCertificate().setFriendlyName(certName + "_0"); // set initial version to 0
			localParty.addCertificateId(cert.getManagedCertificate().getId());
			// The same certificate id serves as both the default encryption certificate and the
			// default signing certificate.
			localParty.setDefaultEncryptionCert(cert.getManagedCertificate().getId());
			localParty.setDefaultSigningCert(cert.getManagedCertificate().getId());
			
			PersistenceUtil.currentEntityManager().getTransaction().commit();
						
		} catch(Exception e) {
			if(PersistenceUtil.currentEntityManager().getTransaction().isActive())
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			return new ErrorStatus("Error in creating Certificate: " + e.getMessage());
		}
		
		return new SuccessStatus();
	}
	
	/**
	 * Maps the period name to the int that the ValidityPeriod constructor takes. "Days" gives 5,
	 * "Months" gives 2, and any other text, including the default "Years" or a lowercase "days",
	 * gives 1.
	 */
	private int getPeriod(String validityPeriod) {
		int period = 1;
		if(validityPeriod.equals("Days")) {
			period = 5;
		} else if(validityPeriod.equals("Months")) {
			period = 2;
		}
		
		return period;
	}
	
	private X500Name createX500Name(Party party) throws ParseException {				
		// The DN puts the contact's name as cn and the party name as O, each in double quotes. For
		// example, contact Ops Desk and party North give cn="Ops Desk", O="North".
		return X500Name.getInstance("cn=\"" + party.getContact().getName() + "\", O=\"" + party.getPartyName() + "\"");
	}
	
	/**
	 * Only the community name is required. The certificate name defaults to the community name,
	 * key length to 2048, valid time to 2 and period to "Years".
	 */
	private FinalStatus harvestParameters() {
		// Reads all five values first. Each default applied below is logged at warn level, so a
		// run without these parameters shows which values were assumed.
		String certName = getValueFromParametersOrContext("Certificate_Name");
		String keyLength = getValueFromParametersOrContext("Certificate_KeyLength");
		String validTime = getValueFromParametersOrContext("Certificate_Valid_Time");
		String validPeriod = getValueFromParametersOrContext("Certificate_Valid_Period");
		String localPartyName = getValueFromParametersOrContext("LocalParty_Name");
	
		if(StringUtil.isNullEmptyOrBlank(localPartyName)) 
			return new ErrorStatus("Community Name is required");	
		
		if(StringUtil.isNullEmptyOrBlank(certName)) {
			certName = localPartyName;
			logger.warn("Certificate friendly name not specified; defaulting to community name \"" + certName + '"');
		}
		// set reasonable defaults if parameters not specified
		if(StringUtil.isNullEmptyOrBlank(keyLength)) {
			keyLength = "2048";
			logger.warn("Certificate Key Length not specified; defaulting to " + keyLength);
		}
		if(StringUtil.isNullEmptyOrBlank(validTime)) {
			validTime = "2";
			logger.warn("Valid Time is not specified; defaulting to " + validTime);
		}
		if(StringUtil.isNullEmptyOrBlank(validPeriod)) {
			validPeriod = "Years";
			logger.warn("Valid Period is not specified; defaulting to " + validPeriod);
		}
		
		int nKeyLength;
		int nValidTime;
		// sanity check key length
		try {
			// The default "2048" always passes. An explicit value such as "4096" or "abc" gets the
			// same error message.
			nKeyLength = Integer.parseInt(keyLength);
			// Only 1024 or 2048 is accepted.
			if(nKeyLength != 1024 && nKeyLength != 2048)
				return new ErrorStatus("Invalid Certificate KeyLength");
		} catch(NumberFormatException nfe) {
			return new ErrorStatus("Invalid Certificate KeyLength");
		}

		try {
			// Zero and negative values are rejected; for example, "0" fails while "1" passes.
			nValidTime = Integer.parseInt(validTime);
			if(nValidTime <= 0)
				return new ErrorStatus("Invalid Certificate Valid Time");
		} catch(NumberFormatException nfe) {
			return new ErrorStatus("Invalid Certificate Valid Time");
		}

		// The fields are set only after both numbers pass, so a failed harvest leaves them
		// unchanged.
		this.certName = certName;
		this.keyLength = nKeyLength;
		this.validPeriod = validPeriod;
		this.validTime = nValidTime;
		this.localPartyName = localPartyName;
		
		return new SuccessStatus();
	}
}

/*
 * Adds a signed-token check to the anonymous login. The client is first logged in as the fixed web
 * service user, then a TOKEN entry, if present, is parsed as a CMS signed message. Every signer
 * must verify and map to a managed certificate that some Party references. The signed content is
 * then split into key=value pairs, a numeric TIMESTAMP is required, and the pairs are copied into
 * the session.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.cms.ContentInfo;
import com.elronor.crossworks.cms.SignedData;
import com.elronor.crossworks.cms.SignerInfo;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This authenticator checks a "signed" token whose signer certificate must
 * belong to a known party.
 * 
 */
public class TokenAuthenticator
    extends AnonymousAuthenticator {

    //----------------------------------------------------------
    // Package level constants.
    //----------------------------------------------------------
    private static final Logger logger = Logger.getLogger(TokenAuthenticator.class.getName());

    //----------------------------------------------------------
    // Constructor.
    //----------------------------------------------------------

    public TokenAuthenticator(Element root)
        throws AuthenticationException {
        // The parent constructor gets the user authority, creates the web service user when needed
        // and reads the allowed Method names.
        super(root);
    } // Constructor

    //----------------------------------------------------------
    // Implementation methods.
    //----------------------------------------------------------

    /**
     * @see Authenticator#authenticateClient(Map, ServerSession)
     */
    public void authenticateClient(Map authData, ServerSession session)
        throws AuthenticationException {
    	
        // The anonymous login runs first and sets the cookie and session values. A login failure
        // stops here, before any token is examined.
        super.authenticateClient(authData, session);

        // Replaces the parent's Anonymous type so that validateSessionCall finds this
        // authenticator. It must match the name this authenticator is registered under.
        session.put("authenticatorType", "TokenAuthenticator");
        
    	Set<Map.Entry> set = authData.entrySet();
    	Iterator<Map.Entry> it = set.iterator();
    	for (;it.hasNext();) {
    		Map.Entry entry = it.next();
    		String key = (String)entry.getKey();
    		// Only the TOKEN entry is examined, and its value must be a byte array. Without it,
    		// the session stays as the anonymous login left it.
    		if ("TOKEN".equals(key)) {
    			parseSignedToken((byte[])entry.getValue(), session);
    		}
    	}
    }
    
	public void parseSignedToken(byte[]signedToken, ServerSession session) throws AuthenticationException {
		// evaluates the inbound signed token against a valid certificate
		// within the participant store.
		
    	  ByteArrayOutputStream clearStream = new ByteArrayOutputStream(1024);
    	  // parse signature data
    	  ContentInfo cms = null;
    	  try {
    		  cms = new ContentInfo(signedToken);  
    	  } catch (CodingException ce) {
    		  String msg = "Unable to decode signed message.";
    	  		logger.error(msg, ce);
    	  		throw new AuthenticationException("103", msg, ce);
    	  }
    
    	  // The content is cast to SignedData. When there is no encapsulated content the clear
    	  // text stays empty, so the TIMESTAMP check below fails with 105.
    	  SignedData signedData = (SignedData)cms.getContent();
    	  InputStream dataStream = signedData.getEncapsulatedContentStream();
    	  byte[] buf = null;
    	  if (dataStream != null) {
    	      try {
    			  buf = Util.readStream(dataStream);
    			  clearStream.write(buf);
    	      } catch (IOException ioe) {
    	  		String msg = "Unable to decode signed message.";
    	  		logger.error(msg, ioe);
    	  		throw new AuthenticationException("103", msg, ioe);
    	      }
    	  }
    	  // now verify the signature
   	  
    	  SignerInfo[] signerInfos = signedData.getSignerInfos();
    	  if (signerInfos.length == 0) {
    		  throw new AuthenticationException("107");
    	  }
    	  // Each signer is checked in turn and the first failure ends authentication: 107 when a
    	  // signature does not verify, 106 when the certificate found by issuer and serial is
    	  // unknown or no Party references it.
    	  for (int i=0; i<signerInfos.length; i++) {
    		  logger.debug("=======================================");
        	  X509Certificate x509certificate = null;
    		  
    		  try {
    			  x509certificate = signedData.verify(i);
    		  } catch (GeneralSecurityException e) {
    			  String msg = "Unable to verify signed message.";
    			  logger.error(msg, e);
    			  throw new AuthenticationException("107", msg, e);
    		  }
    		  // look up the signer certificate by issuer and serial number
    		  X500Name issuer = x509certificate.getIssuer(); 
    		  BigInteger serial = x509certificate.getSerialNumber(); 
    		  try {
				ManagedX509Certificate mangedCert = ManagedX509Certificate.getInstance(issuer, serial);
				
				Party party = getPartyFromCert(mangedCert.getId());
				if (party == null) {
					throw new AuthenticationException("106");
				}
    		  } catch (CertificateManagementException e) {
    			  String msg = "Unable to verify signed message, unexpected CertificateManagementException.";
    			  logger.error(msg, e);
    			  throw new AuthenticationException("106", msg, e);
    		  }
   	  		logger.debug("Signature OK for SignerInfo[" + i +"]: " + signerInfos[i]);
    	  		logger.debug("=======================================");
    	  }
    	  
		HashMap<String,Object>authMap = new HashMap<String,Object>();
		
		String clearToken = clearStream.toString();
		logger.debug("clearToken: " + clearToken + ".");
		// Pairs are separated by commas, tabs and line breaks but not by spaces. Keys are trimmed;
		// values are not. For example, 'TIMESTAMP=12345, ORG=acme' gives TIMESTAMP -> 12345 and
		// ORG -> acme, while 'TIMESTAMP= 12345' keeps the space and fails the number check.
		StringTokenizer st = new StringTokenizer(clearToken, ",\t\n\r\f");
		while (st.hasMoreTokens()){
			String keyValue = st.nextToken();
			logger.debug("keyValue: " + keyValue + ".");
			int idx = keyValue.indexOf('=');
			// idx > 0 skips pieces without '=' or with an empty key. Only the first '=' splits, so
			// 'A=b=c' gives A -> b=c, and a repeated key keeps its last value.
			if (idx > 0) {
				String key = keyValue.substring(0,idx);
				String value = keyValue.substring(idx+1);
				authMap.put(key.trim(), value);	
			}
		}
		
		String timeStamp = (String)authMap.get("TIMESTAMP");
		if (StringUtil.isNullEmptyOrBlank(timeStamp)) {
			throw new AuthenticationException("105");
		} else {
	  		try {
				// The value only has to parse as a long and is not compared with any clock. A
				// missing, blank or non-numeric value fails with 105.
				Long.parseLong(timeStamp);
				authMap.put("TIMESTAMP", timeStamp);
			} catch (NumberFormatException nfe) {
				throw new AuthenticationException("105"); 
			}
		}
		
		// the authenticator type and administrator are established by
		// authenticateClient and are not taken from the token
		authMap.remove("authenticatorType");
		// Removing these keys stops token text from replacing the type and administrator set by
		// authenticateClient.
		authMap.remove("administratorName");

		// copy the parsed token values into the session
		session.putAll(authMap);
	  		
	}

	//----------------------------------------------------------
	// Class methods.
	//----------------------------------------------------------
	protected Party getPartyFromCert(CertificateId certId) {
		// Finds the first Party whose certificateRefs collection contains the certificate id's
		// string form, using the current entity manager. The query is closed in finally even when
		// the lookup throws.
		EntityManager dsm = null;
		LegacyQuery query = null;
		try {
			dsm = PersistenceUtil.currentEntityManager();
			query = PersistenceUtil.createLegacyQuery(dsm,
					Party.class);

			query.appendCollectionContains("certificateRefs", certId
					.toString());
			return (Party) query.findFirst();

		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

} // class

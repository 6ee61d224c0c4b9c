package com.elronor.tradingengine.profile.cpaapi.webservice;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException;
import com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA.ImportCPAResponse_t;
import com.elronor.tradingengine.profile.cpaapi.webservice.types.importCPA.ImportCPA_t;
import com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA.RemoveCPAResponse_t;
import com.elronor.tradingengine.profile.cpaapi.webservice.types.removeCPA.RemoveCPA_t;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporter;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporterException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.EntityManager;
import javax.xml.namespace.QName;

import org.apache.axis.encoding.Base64;
import org.apache.log4j.Logger;

/**
 * This implements the CPA API Service interface
 */
public class CPAAPIBindingImpl implements CPAAPIPortType
{
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.profile.cpaapi.webserivce.CPAAPIBindingImpl");

	
	/**
	 * Import the CPA into the system. The CPA must contain only a single party that is local to the Trading Engine.
	 * The parties that have configured each other for communication using the uploaded CPA are authorized to exchange
	 * messages between each other.
	 * 
	 * @param parameters The ImportCPA_t object from where the parameters for the activity are obtained from.
	 * 
	 * @return ImportCPAResponse_t
	 * @throws RemoteException
	 * @throws CPAApiInvocationException
	 */
	@Override
	public ImportCPAResponse_t importCPA(ImportCPA_t parameters) throws RemoteException, CPAApiInvocationException
	{
		// Authentication runs first, so a rejected caller gets fault 100 before any CPA work.
		// Parsing and local-party matching both finish before importCPA opens the transaction.
		logger.info("CPA API WebService Invocation: ImportCPA");
		
		//authenticate the user
		doAuthentication(parameters.getUsername(), parameters.getPassword());

		//parse the base64 string of the cpa and get the cpa importer
		CPPAImporter importer = parseCPA(parameters.getCpa_stream());

		//from the cpa importer, get the local party and return it
		LocalParty theLocalParty = findMatchingLocalParty(importer.getPartyNames());

		//import the cpa into system
		importCPA(importer, theLocalParty);
		
		logger.info("Successfully installed new CPA");
		return new ImportCPAResponse_t();
	}

	
	/**
	 * Removes the CPA specified by the id from the system.
	 * 
	 * @param parameters The RemoveCPA_t object from where the parameters for the activity are obtained from.
	 * 
	 * @return RemoveCPAResponse_t
	 * @throws RemoteException
	 * @throws CPAApiInvocationException
	 */
	@Override
	public RemoveCPAResponse_t removeCPA(RemoveCPA_t parameters) throws RemoteException, CPAApiInvocationException
	{
		// The CPA id is logged before authentication, so it appears even for callers that then
		// fail.
		logger.info("CPA API WebService Invocation: RemoveCPA with ID: " + parameters.getCpa_id());
		
		//authenticate the user
		doAuthentication(parameters.getUsername(), parameters.getPassword());

		// Fails with fault 200 if no CPA has this id.
		removeCpaById(parameters.getCpa_id());		
		logger.info("Successfully removed the CPA with ID: " + parameters.getCpa_id());
		
		return new RemoveCPAResponse_t();
	}


	/**
	 * Turns a failed login into fault 100. Errors from the authority itself surface as fault 601
	 * from isAuthenticated.
	 */
	private void doAuthentication(String username, String password) throws CPAApiInvocationException
	{
		//authenticate the user
		if(!isAuthenticated(username, password))
		{
			logger.error("User authentication failed.");
			throw getException("Authentication failed.", "100");
		}
	}
	
	
	private boolean isAuthenticated(String username, String password) throws CPAApiInvocationException
	{
		try
		{
			UserAuthority userAuthority = ProviderRegistry.getUserAuthority();
			// A null login result counts as rejected credentials, not as an error.
			return (userAuthority.login(username, password) != null);
		}
		catch(AuthenticationException e)
		{
			logger.error("Authentication Exception");
			throw getException("Other System Error.", "601", "Authentication Exception.", e);
		}		
	}
	
	
	/**
	 * This will return the CPPAImporter after it is able to decode and parse the given CPA. 
	 */
	private CPPAImporter parseCPA(byte[] cpa64BaseEncoded) throws CPAApiInvocationException
	{
		//base64 decode the string and get the byte[] 
		String cpaDecodedString = new String(Base64.decode(new String(cpa64BaseEncoded)));
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(cpaDecodedString.getBytes());

		try
		{
			// Parser errors become fault 200; other importer errors become fault 600.
			return new CPPAImporter(inputStream);
		}
		catch(CPPAImporterException e)
		{
			logger.error("Received CPPAImportedException");
			throw getException("Other CPA Import Error.", "600", "CPPAImporter Exception.", e);
		}
		catch(CPPAParserException e)
		{
			logger.error("Received CPPAParserException");			
			throw getException("CPA Validation Error.", "200","Received CPPAParserException." , e);
		}
	}
	

	/**
	 * The array must hold at least two names. Local parties are checked in collection order, and
	 * the first whose name equals either CPA party wins. Fault 300 if none matches.
	 */
	private LocalParty findMatchingLocalParty(String[] twoPartiesFromCPA) throws CPAApiInvocationException 
	{
		//get all the existing local parties in the system
		Collection localParties;
		
		try
		{
			// Party manager errors become fault 601.
			localParties = PartyManagerFactory.getPartyManager().getLocalParties();
		}
		catch (PartyManagerException e)
		{
			logger.error("Received PartyManagerException");
			throw getException("Other System Error.", "601", "Received PartyManagerException.", e);
		}
		
		//compare these local parties with the parties fetched from the CPA
		Iterator localPartiesIterator = localParties.iterator();			
		// found is true exactly when theLocalParty is set.
		boolean found = false;	
		LocalParty theLocalParty = null;
		while(localPartiesIterator.hasNext())
		{
			LocalParty localParty = (LocalParty)localPartiesIterator.next();
			String localPartyName = localParty.getPartyName();
			// For each local party, index 0 is tested before index 1. If both CPA parties are
			// local, collection order decides which one is returned.
			if(localPartyName.equals(twoPartiesFromCPA[0]))
			{
				found = true;
				theLocalParty = localParty;
				break;
			}
			if(localPartyName.equals(twoPartiesFromCPA[1]))
			{
				found = true;
				theLocalParty = localParty;
				break;
			}
		}

		//if no local party matches, throw soap fault, else return local party
		if(!found)
		{
			logger.error("No local party could be found of this CPA.");
			throw getException("No matching local party found.", "300", "There must be one local party in the CPA. Check your community.");
		}
		return theLocalParty;
	}

	
	/**
	 * Runs the import and the authorization in one transaction on the current entity manager. An
	 * importer failure rolls back and becomes fault 600.
	 */
	private void importCPA(CPPAImporter importer, LocalParty theLocalParty) throws CPAApiInvocationException
	{
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		entityManager.getTransaction().begin();

		//import the CPA for the matching local party
		try
		{
			// The import is keyed by the matched local party's name.
			importer.importCPA(theLocalParty.getPartyName());
			
			//now set the authorization
			((LocalParty)importer.getLocalParty()).addAuthorizedParty(
					importer.getRemoteParty());
		}
		catch(CPPAImporterException e)
		{
			logger.error("Received CPPAImporterException");
			entityManager.getTransaction().rollback();
			//throw soap fault
			throw getException("Other CPA Import Error.", "600", "Received CPPAImporterException.", e);
		}
		catch(RuntimeException e)
		{
			if(entityManager.getTransaction().isActive())
			{
				entityManager.getTransaction().rollback();
			}
			throw e;
		}
		
		// The commit comes after the authorization, so the imported CPA and the new authorized
		// party are stored together.
		entityManager.getTransaction().commit();
	}
	
	
	/**
	 * Lookup and removal share one transaction. A missing id rolls back and gives fault 200; a
	 * CpaException rolls back and gives fault 600.
	 */
	private void removeCpaById(String cpaId) throws CPAApiInvocationException
	{
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		entityManager.getTransaction().begin();
		
		try
		{
			Cpa persistableCpa = Cpa.getCpa(cpaId);
			if (persistableCpa == null)
			{
				logger.error("CPA with given ID not found.");
			    // Rollback must happen before the throw; this path does not rely on the catch
			    // below.
			    entityManager.getTransaction().rollback();
				//throw soap fault
				throw getException("CPA to be removed not present in system.", "200");
			}
			
			Cpa.removeCpa(cpaId, true);
		}
		catch(CpaException e)
		{
			logger.error("Received CPAException.");
			entityManager.getTransaction().rollback();
			//throw soap fault
			throw getException("Other CPA Removal Error.", "600", "Received CPAException", e);
		}
		catch(RuntimeException e)
		{
			if(entityManager.getTransaction().isActive())
			{
				entityManager.getTransaction().rollback();
			}
			throw e;
		}
		
		// Reached only when the CPA existed and was removed.
		entityManager.getTransaction().commit();
	}

	
	/**
	 * Simple method to create a exception object for the given parameters.
	 */
	private CPAApiInvocationException getException(String faultString, String faultCode)
	{
		// Delegates with no reason detail and no cause, so no fault detail is added and nothing
		// extra is logged.
		String reason = null;
		Exception exception = null;
		return getException(faultString, faultCode, reason, exception);
	}
	
	
	/**
	 * Simple method to create a exception object for the given parameters.
	 */
	private CPAApiInvocationException getException(String faultString, String faultCode, String faultReason)
	{
		Exception exception = null;
		return getException(faultString, faultCode, faultReason, exception);
	}

	
	/**
	 * Simple method to create a exception object for the given parameters.
	 */
	private CPAApiInvocationException getException(String faultString, String faultCode, String faultReason, Exception e)
	{
		// Fault codes are qualified with this namespace. The reason detail uses the same namespace
		// with the prefix cyclone.
		String cycloneNamespace = "http://elronor.com/tradingengine/profile/cpaapi/webservice";
		
		CPAApiInvocationException exception = new CPAApiInvocationException();
		exception.setFaultString(faultString);
		exception.setFaultCode(new QName(cycloneNamespace, faultCode));
		
		// A null or empty reason adds no fault detail.
		if(!StringUtil.isNullOrEmpty(faultReason))
		{
			QName reason = new QName(cycloneNamespace, "reason", "cyclone");
			exception.addFaultDetail(reason, faultReason);
		}

		// The cause is only logged here; it is not attached to the returned exception.
		if(e != null)
		{
			//record the stack trace in the server log
			logger.error(faultString, e);
		}
		
		return exception;
	}
}

package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * The ApplicationConnectionHelper class represents objects that are helpful in
 * the ApplicationConnection-managing process.
 */
public class ApplicationConnectionHelper
{
	/**
	 * String representing a JDBC application connection.
	 */
	public static final String	TYPE_JDBC			=	"JDBC Connection";

	/**
	 * String representing a Test application connection.
	 */
	public static final String	TYPE_TEST			=	"Test Connection";

	/**
	 * String representing an Oracle SP application connection.
	 */
	public static final String	TYPE_ORACLE_SP		=	"Oracle SP Connection";

	/**
	 * String representing a Web Services application connection
	 */
	public static final String	TYPE_WEB_SERVICES	=	"Web Services Connection";

	/**
	 * String representing a SAP application connection.
	 */
	public static final String	TYPE_SAP			=	"SAP Connection";

	/**
	 * Private Constructor
	 */
	private ApplicationConnectionHelper()
	{
	}

	/**
	 * Returns a collection of all <code>ApplicationConnection</code> objects
	 * with the subtype of the given type.
	 *
	 * @param    applConnType   a <code>String</code> representing the application connection type to fetch
	 * @return   a <code>Collection</code> of the application connections of that type, or null for an unknown type
	 */
	public static Collection<ApplicationConnection> getApplicationConnectionsBySubType(String applConnType)
	{
		// Matching is exact and case-sensitive against the TYPE constants. A null or unrecognised
		// type returns null, not an empty collection.
		if (TYPE_JDBC.equals(applConnType))
		{
			return getAllJdbcApplicationConnections();
		}
		else if (TYPE_TEST.equals(applConnType))
		{
			return getAllTestApplicationConnections();
		}
		else if (TYPE_ORACLE_SP.equals(applConnType))
		{
			return getAllOracleApplicationConnections();
		}
		else if (TYPE_WEB_SERVICES.equals(applConnType))
		{
			return getAllWebServicesApplicationConnections();
		}
		else if(TYPE_SAP.equals(applConnType))
		{
			return getAllSapApplicationConnections();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns a <code>Collection</code> of all JDBC application connections,
	 * sorted by name.
	 *
	 * @return   a <code>Collection</code> of JDBC application connections
	 */
	public static Collection<ApplicationConnection> getAllJdbcApplicationConnections()
	{
		// Each single-type getter delegates with a one-element type list and sorts by the "name"
		// property.
		return ApplicationConnectionManager.getApplicationConnectionsOfTypesSortedBy(Arrays.asList(new String[]{TYPE_JDBC}), "name");
	}

	/**
	 * Returns a <code>Collection</code> of all Test application connections,
	 * sorted by name.
	 *
	 * @return   a <code>Collection</code> of Test application connections
	 */
	public static Collection<ApplicationConnection> getAllTestApplicationConnections()
	{
		return ApplicationConnectionManager.getApplicationConnectionsOfTypesSortedBy(Arrays.asList(new String[]{TYPE_TEST}), "name");
	}

	/**
	 * Returns a <code>Collection</code> of all Oracle SP application connections,
	 * sorted by name.
	 *
	 * @return   a <code>Collection</code> of Oracle SP application connections
	 */
	public static Collection<ApplicationConnection> getAllOracleApplicationConnections()
	{
		return ApplicationConnectionManager.getApplicationConnectionsOfTypesSortedBy(Arrays.asList(new String[]{TYPE_ORACLE_SP}), "name");
	}

	/**
	 * Returns a <code>Collection</code> of all Web Services application connections,
	 * sorted by name.
	 *
	 * @return   a <code>Collection</code> of Web Services application connections
	 */
	public static Collection<ApplicationConnection> getAllWebServicesApplicationConnections()
	{
		return ApplicationConnectionManager.getApplicationConnectionsOfTypesSortedBy(Arrays.asList(new String[]{TYPE_WEB_SERVICES}), "name");
	}


	/**
	 * Returns a <code>Collection</code> of all SAP application connections,
	 * sorted by name.
	 *
	 * @return   a <code>Collection</code> of SAP application connections
	 */
	public static Collection<ApplicationConnection> getAllSapApplicationConnections()
	{
		return ApplicationConnectionManager.getApplicationConnectionsOfTypesSortedBy(Arrays.asList(new String[]{TYPE_SAP}), "name");
	}

	/**
	 * Returns a <code>Collection</code> of all <code>ApplicationConnection</code>
	 * objects.
	 *
	 * @return   a <code>Collection</code> of <code>ApplicationConnections</code>
	 */
	public static Collection<ApplicationConnection> getAllApplicationConnections()
	{
		return ApplicationConnectionManager.getAllApplicationConnections();
	}

	/**
	 * Returns a Collection of <code>ProcessingStep</code> objects which are currently
	 * linked to the given Application Connection.
	 *
	 * @param   applConnName The name of the ApplicationConnection to get the ProcessingSteps for.
	 * @return  a Collection of <code>ProcessingStep</code>.
	 */
	public static Collection<ProcessingStep> getProcessingStepsUsingApplicationConnection(String applConnName)
	{
		return ApplicationConnectionManager.getProcessingStepByComponentOid(applConnName);
	}

	/**
	 * Returns a boolean (true) if the new application connection name is valid
	 *
	 * @param   newName The prospective name of the application connection
	 * @param   oldName The current name of the application connection
	 * @return  a boolean (true) if the new application connection name is valid
	 */
	public static boolean isNewApplicationConnectionNameValid(String newName, String oldName)
	{
		boolean result = false;

		// A null, empty or whitespace-only name is never valid.
		if (StringUtil.isNullEmptyOrBlank(newName))
		{
			result = false;
		}
		else
		{
			//	VALIDATE NEW NAME
			boolean nameExists = false;
			// Keeping the current name is accepted without any lookup, so an existing connection
			// never collides with itself.
			if (newName.equals(oldName))
			{
				//	EXISTING COMPONENT - UNCHANGED NAME IS VALID
				nameExists = false;
			}
			else
			{
				//	NEW COMPONENT - POSSIBLE NAME CONFLICT
				Collection<ApplicationConnection> existingApplConns = ApplicationConnectionManager.getAllApplicationConnections();
				Iterator<ApplicationConnection> itr = null;

				// Checks every existing connection, comparing case-sensitively, and stops at the
				// first match. If no connections exist, any non-blank name is available.
				itr = existingApplConns.iterator();
				while(itr.hasNext())
				{
					ApplicationConnection ac = itr.next();
					if (newName.equals(ac.getName()))
					{
						nameExists = true;
						break;
					}
				}
			}
			// The result is true only when the name is non-blank and either unchanged or not
			// already in use.
			if (nameExists)
			{
				result = false;
			}
			else
			{
				//	NAME IS VALID AND AVAILABLE
				result = true;
			}
		}

		return result;
	}
}

package com.elronor.collaboration.profile.webservice.framework.legacy4x;

import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.SessionCache;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.SessionHandler;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi.CommunityManagementHandler;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ProfileManagementHandler;
import com.elronor.collaboration.profile.webservice.framework.profile.HandlerFactory;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers.ElementSerializerFactory;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.QueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.ser.ElementDeserializerFactory;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.w3c.dom.Element;

/**
 * Implements the IDK web services.
 * Delegates the actual XML processing to handlers.
 */
public class IDKService 
{
    // logger
    private static final Logger logger = Logger.getLogger(IDKService.class);

    /**
     * Simple test - Throws authentication exception.
     * @throws AuthenticationException
     */
    public void throwAuthenticationExceptionTest() throws AuthenticationException
    {
        // Always throws. Each of these test operations lets a client see how one fault type
        // reaches it. This one also passes a code string ahead of the message.
        throw new AuthenticationException("103", "This is a test");
    }


    /**
     * Simple test - Throws server exception.
     * @throws ServerException
     */
    public void throwServerExceptionTest() throws ServerException
    {
        throw new ServerException("This is a test");
    }


    /**
     * Simple test - Throws query exception.
     * @throws InvalidQueryException
     */
    public void throwInvalidQueryExceptionTest() throws InvalidQueryException
    {
        throw new InvalidQueryException("This is a test");
    }


    /**
     * Simple test - Throws format exception.
     * @throws InvalidFormatException
     */
    public void throwInvalidFormatExceptionTest() throws InvalidFormatException
    {
        throw new InvalidFormatException("This is a test");
    }


    /**
     * Test serialization of a disposition.
     * @return dom element
     */
    public Element serializeDispositionTest()
    {
        // def operation
        initLegacyOperation();

        // create some objects
        OrganizationDataOutputList odol = new OrganizationDataOutputList();
        // This builds a one-entry output list whose disposition has an id, a title and three
        // detail messages, and returns it as a DOM element. initLegacyOperation runs first so the
        // returned element goes out through the literal XML mapping.
        OrganizationDataOutput odo = new OrganizationDataOutput();
        Disposition disp = new Disposition();

        // set fields
        disp.setId("1");
        disp.setTitle("This is a test");
        odo.setDisposition(disp);
        odol.setOrganizationDataOutput(new OrganizationDataOutput[]{odo});

        // add some additional msgs
        org.dom4j.Element detailsElem = DocumentHelper.createElement("Details");
        detailsElem.addElement("Message").setText("Message 1");
        detailsElem.addElement("Message").setText("Message 2");
        detailsElem.addElement("Message").setText("Message 3");
        // The details are built with dom4j and converted to a DOM element before being set on the
        // disposition.
        disp.setMessageDetails(ElementUtil.toDomElement(detailsElem));

        return ElementUtil.toDomElement(odol.toElement());
    }


	/**
	 * No session cookie is read or validated here, because the session does not exist yet. A
	 * failure to look up the handler is reported as an AuthenticationException, so this operation
	 * declares only that one fault type.
	 */
	public ClientSession createSession(String authenicationType, Map authenticationData, String serverUrl) 
		throws AuthenticationException  
	{
		SessionHandler sessionHandler;
		
		try
		{
			sessionHandler = getSessionHandler();
		}
		catch(ServerException e)
		{
			throw new AuthenticationException("Unable to create session handler.", e);
		}
		
		// Exceptions from the handler's createSession are not caught. They propagate exactly as
		// thrown.
		ClientSession clientSession = sessionHandler.createSession(authenicationType, authenticationData, serverUrl);
		
		// The cookie is read on every call but used only in the debug line below.
		String cookie = clientSession.getSessionCookie();
		
		if (logger.isDebugEnabled())
			logger.debug("IDKService.createSession() " + cookie);
			
		return clientSession;
	}

    /**
     * Closes session.
     * @throws AuthenticationException
     */
    public void closeSession() throws AuthenticationException
    {
        // An AuthenticationException passes through unchanged. Every other failure becomes an
        // AuthenticationException with code "102", including a ServerException from handler lookup
        // and runtime exceptions. The original cause is then only visible in the debug log.
        try
        {
            // get session handler
            SessionHandler sessionHandler = getSessionHandler();

            // forward call
            sessionHandler.closeSession(getCurrentCookie());
        }
        catch (AuthenticationException e)
        {
            if (logger.isDebugEnabled())
            {
                // getCookieForLog reads the header again. If the missing cookie caused the
                // failure, this shows "<Expired>".
                String msg = "SessionCookie:" + getCookieForLog() + ", " + "closeSession().";
                logger.debug( msg, e);
            }
            throw e;
        }
        catch (Throwable t)
        {
            debugLog("closeSession()", t);
            throw new AuthenticationException("102");
        }
    }


    /**
     * Finds communities.
     * @param communityQuery
     * @return element
     * @throws AuthenticationException, InvalidQueryException, ServerException
     */
    public Element findCommunities(Element communityQuery) 
        throws AuthenticationException, InvalidQueryException, ServerException
    {
        // log
        String methodName = "findCommunities";
        // debugLog is overloaded. A DOM Element picks the DOM serializer overload, and the beans
        // of the Ex operations pick the reflective Object overload. Caught exceptions pick the
        // private Throwable overload, because Throwable is more specific than Object. The request
        // is logged before the try, so it appears even when validation then fails.
        debugLog(methodName + "request:", communityQuery);

		// Every operation follows this order. First the cookie is validated against this
		// operation's name. Then, for Element-based operations only, initLegacyOperation runs.
		// Finally the call goes to the handler with the session found in the cache for that
		// cookie. initLegacyOperation sets the current Axis MessageContext to the literal XML
		// encoding style. It also registers the DOM Element serializer and deserializer under both
		// an empty QName and the xml-soap "Element" QName, so DOM elements are written as raw XML
		// under either name. The MessageContext belongs to the current request, so this is redone
		// on every call.
		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// def operation
			initLegacyOperation();

			// get community management handler
			CommunityManagementHandler handler = getCommunityManagementHandler();
	
			// forward call
			Element response = handler.findCommunities(getCurrentSession(), communityQuery);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			// The declared fault types are logged and rethrown unchanged, so the client gets the
			// original fault and code.
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidQueryException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			// Anything else, including runtime exceptions from the handler or the session lookup,
			// is wrapped in a ServerException. Only the declared fault types ever leave the
			// operation.
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }

    /**
     * Finds communities.
     * @param communityQuery
     * @return community list
     * @throws AuthenticationException, InvalidQueryException, ServerException
     */
    public CommunityList findCommunitiesEx(CommunityQuery communityQuery) 
        throws AuthenticationException, InvalidQueryException, ServerException
    {
        // log
        String methodName = "findCommunitiesEx";
        // The request bean is logged through its own toElement method via reflection. See the
        // Object overload of debugLog.
        debugLog(methodName + "request:", communityQuery);

		// There is no initLegacyOperation here. This operation takes and returns beans, so the
		// context keeps its default type mappings.
		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// get community management handler
			CommunityManagementHandler handler = getCommunityManagementHandler();
	
			// forward call
			CommunityList response = handler.findCommunitiesEx(getCurrentSession(), communityQuery);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidQueryException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }

    
    /**
     * Finds subscriptions.
     * @param subscriptionQuery
     * @return element
     * @throws AuthenticationException, InvalidQueryException, ServerException
     */
    public Element findSubscriptions(Element subscriptionQuery)
        throws AuthenticationException, InvalidQueryException, ServerException
    {
        // log
        String methodName = "findSubscriptions";
        debugLog(methodName + "request:", subscriptionQuery);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// def operation
			initLegacyOperation();

			// get community management handler
			CommunityManagementHandler handler = getCommunityManagementHandler();
	
			// forward call
			Element response = handler.findSubscriptions(getCurrentSession(), subscriptionQuery);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidQueryException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }

    /**
     * Finds subscriptions.
     * @param subscriptionQuery
     * @return subscription query result
     * @throws AuthenticationException, InvalidQueryException, ServerException
     */
	public SubscriptionQueryResult findSubscriptionsEx(SubscriptionQuery subscriptionQuery)
	    throws AuthenticationException, InvalidQueryException, ServerException
	{
        // log
        String methodName = "findSubscriptionsEx";
        debugLog(methodName + "request:", subscriptionQuery);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// get community management handler
			CommunityManagementHandler handler = getCommunityManagementHandler();
	
			// forward call
			SubscriptionQueryResult response = handler.findSubscriptionsEx(getCurrentSession(), subscriptionQuery);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidQueryException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
	}
	
    /**
     * Sets subscriptions.
     * @param subscriptionList
     * @return element
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
	public Element setSubscriptions(Element subscriptionList)
	    throws AuthenticationException, InvalidFormatException, ServerException
	{
        // log
        String methodName = "setSubscriptions";
        debugLog(methodName + "request:", subscriptionList);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// def operation
			initLegacyOperation();

			// get community management handler
			CommunityManagementHandler handler = getCommunityManagementHandler();
	
			// forward call
			Element response = handler.setSubscriptions(getCurrentSession(), subscriptionList);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
	}


	/**
     * Sets subscriptions.
     * @param subscriptionList
     * @return subscription output list
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
	public SubscriptionOutputList setSubscriptionsEx(SubscriptionList subscriptionList)
	    throws AuthenticationException, InvalidFormatException, ServerException
	{
        // log
        String methodName = "setSubscriptionsEx";
        debugLog(methodName + "request:", subscriptionList);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// get community management handler
			CommunityManagementHandler handler = getCommunityManagementHandler();
	
			// forward call
			SubscriptionOutputList response = handler.setSubscriptionsEx(getCurrentSession(), subscriptionList);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
	}


    /**
     * Find organizations.
     * @param organizationQuery
     * @return element
     * @throws AuthenticationException, InvalidQueryException, ServerException
     */
    public Element findOrganizations(Element organizationQuery)
        throws AuthenticationException, InvalidQueryException, ServerException
    {
        // log
        String methodName = "findOrganizations";
        debugLog(methodName + "request:", organizationQuery);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// def operation
			initLegacyOperation();

			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			Element response = handler.findOrganizations(getCurrentSession(), organizationQuery);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidQueryException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }

    /**
     * Find organizations.
     * @param organizationQuery
     * @return query result
     * @throws AuthenticationException, InvalidQueryException, ServerException
     */
    public QueryResult findOrganizationsEx(OrganizationQuery organizationQuery)
        throws AuthenticationException, InvalidQueryException, ServerException
    {
        // log
        String methodName = "findOrganizationsEx";
        debugLog(methodName + "request:", organizationQuery);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			QueryResult response = handler.findOrganizationsEx(getCurrentSession(), organizationQuery);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidQueryException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }
    
    /**
     * Gets organization data.
     * @param organizationIdList
     * @param formatName
     * @return element
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
    public Element getOrganizationData(Element organizationIdList, String formatName)
        throws AuthenticationException, InvalidFormatException, ServerException
    {
        // log
        String methodName = "getOrganizationData";
        // formatName is passed to the handler as given. Only the id list is written to the debug
        // log.
        debugLog(methodName + "request:", organizationIdList);

		try
		{	
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// def operation
			initLegacyOperation();

			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			Element response = handler.getOrganizationData(getCurrentSession(), organizationIdList, formatName);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }


    /**
     * Gets organization data.
     * @param organizationIdList
     * @param formatName
     * @return organization data output list
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
    public OrganizationDataOutputList getOrganizationDataEx(OrganizationIdList organizationIdList, String formatName)
        throws AuthenticationException, InvalidFormatException, ServerException
    {
        // log
        String methodName = "getOrganizationDataEx";
        debugLog(methodName + "request:", organizationIdList);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
	
			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			OrganizationDataOutputList response = handler.getOrganizationDataEx(getCurrentSession(), organizationIdList, formatName);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }


    /**
     * Gets organization data.
     * @param organizationInputList
     * @param formatName
     * @return organization data output list
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
    public OrganizationDataOutputList getOrganizationDataEx2(OrganizationDataInputList organizationInputList, String formatName)
        throws AuthenticationException, InvalidFormatException, ServerException
    {
        // log
        String methodName = "getOrganizationDataEx2";
        debugLog(methodName + "request:", organizationInputList);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
	
			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			OrganizationDataOutputList response = handler.getOrganizationDataEx2(getCurrentSession(), organizationInputList, formatName);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }


    /**
     * Sets organization data.
     * @param organizationData
     * @return element
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
    public Element setOrganizationData(Element organizationData)
        throws AuthenticationException, InvalidFormatException, ServerException
    {
        // log
        String methodName = "setOrganizationData";
        debugLog(methodName + "request:", organizationData);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// def operation
			initLegacyOperation();

			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			Element response = handler.setOrganizationData(getCurrentSession(), organizationData);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }


    /**
     * Sets organization data.
     * @param organizationDataInputList
     * @return organization data output list
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
    public OrganizationDataOutputList setOrganizationDataEx(OrganizationDataInputList organizationDataInputList)
        throws AuthenticationException, InvalidFormatException, ServerException
    {
        // log
        String methodName = "setOrganizationDataEx";
        debugLog(methodName + "request:", organizationDataInputList);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
	
			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			OrganizationDataOutputList response = handler.setOrganizationDataEx(getCurrentSession(), organizationDataInputList);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }


    /** 
     * Removes organization data.
     * @param organizationIdList
     * @return element
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
    public Element removeOrganization(Element organizationIdList)
        throws AuthenticationException, InvalidFormatException, ServerException
    {
        // log
        String methodName = "removeOrganization";
        debugLog(methodName + "request:", organizationIdList);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
			
			// def operation
			initLegacyOperation();

			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			Element response = handler.removeOrganization(getCurrentSession(), organizationIdList);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }


    /** 
     * Removes organization data.
     * @param organizationIdList
     * @return organization data output list
     * @throws AuthenticationException, InvalidFormatException, ServerException
     */
    public OrganizationDataOutputList removeOrganizationEx(OrganizationIdList organizationIdList)
        throws AuthenticationException, InvalidFormatException, ServerException
    {
        // log
        String methodName = "removeOrganizationEx";
        debugLog(methodName + "request:", organizationIdList);

		try
		{
			// validate call
			getSessionHandler().validateSessionCall(getCurrentCookie(), methodName);
	
			// get profile management handler
			ProfileManagementHandler handler = getProfileManagementHandler();
	
			// forward call
			OrganizationDataOutputList response = handler.removeOrganizationEx(getCurrentSession(), organizationIdList);
	
			// log
			debugLog(methodName + "response:", response);
	
			// return
			return response;
		}
		catch(AuthenticationException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(InvalidFormatException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(ServerException e)
		{
			debugLog(methodName, e);
			throw e;
		}
		catch(Throwable t)
		{
			debugLog(methodName, t);
			throw new ServerException(t);
		}
    }


	/**
	 * Gets community management handler from the handler factory.
	 * @return communitymanagementhandler
	 * @throws ServerException
	 */
	protected CommunityManagementHandler getCommunityManagementHandler() throws ServerException
	{
		// The type string is the key the handler is registered under in HandlerFactory. A null
		// result and a handler of the wrong class both become a ServerException. The cast sits
		// inside the try so that a mismatched registration is caught here, not at the call site.
		// The ClassCastException is not attached as the cause.
		String type = "CMAPI_LEGACY";
		HandlerFactory factory = HandlerFactory.getInstance();
		
		try
		{
			CommunityManagementHandler cm = (CommunityManagementHandler)factory.getHandlerByType(type);		
			if ( cm == null )
				throw new ServerException("Unable to locate CommunityManagementHandler, type: " + type + ".");
			
			return cm;
		}
		catch(ClassCastException e)
		{
			throw new ServerException(
				"handler for type '" + type + "' " +
				"does not implement the CommunityManagementHandler interface.");
		}
	}
	
	
	/**
	 * Gets session handler from the handler factory.
	 * @return sessionHandler
	 * @throws ServerException
	 */
	protected SessionHandler getSessionHandler() throws ServerException
	{
		// Every operation depends on this lookup for validation, including createSession and
		// closeSession. A failure here stops the call before any handler work.
		String type = "BAPI_LEGACY";
		HandlerFactory factory = HandlerFactory.getInstance();
		
		try
		{
			SessionHandler sh = (SessionHandler)factory.getHandlerByType(type);
			if ( sh == null )
				throw new ServerException("Unable to locate SessionHandler, type: " + type + ".");
			
			return sh;
		}
		catch(ClassCastException e)
		{
			throw new ServerException(
				"handler for type '" + type + "' " +
				"does not implement the SessionHandler interface.");
		}
	}
	

	/**
	 * Gets profile management handler from the handler factory.
	 * @return pmhandler
	 * @throws ServerException
	 */
	protected ProfileManagementHandler getProfileManagementHandler() throws ServerException
	{
		// Same lookup and failure rules as the community management handler, under its own type
		// key.
		String type = "PMAPI_LEGACY";
		HandlerFactory factory = HandlerFactory.getInstance();
		
		try
		{
			ProfileManagementHandler pm = (ProfileManagementHandler)factory.getHandlerByType(type);
			if ( pm == null )
				throw new ServerException("Unable to locate ProfileManagementHandler, type: " + type + ".");
		
			return pm;
		}
		catch(ClassCastException e)
		{
			throw new ServerException(
				"handler for type '" + type + "' " +
				"does not implement the ProfileManagementHandler interface.");
		}
	}


	/**
	 * Initializes handling of legacy operations.
	 */
	protected void initLegacyOperation()
	{
		// get the message context
		MessageContext context = MessageContext.getCurrentContext();
		
		// def raw data encoding
		context.setEncodingStyle("http://xml.apache.org/xml-soap/literalxml");

		// register dom element type		
		context.getTypeMapping().register( 
			Element.class, 
			new QName(""),
			new ElementSerializerFactory(), 
			new ElementDeserializerFactory());

		// register dom element type
		context.getTypeMapping().register( 
			Element.class, 
			new QName("http://xml.apache.org/xml-soap", "Element"),
			new ElementSerializerFactory(), 
			new ElementDeserializerFactory());
	}


	/**
	 * Gets the current session cookie from the axis message context.
	 * @return cookie
	 * @throws AuthenticationException
	 */
	protected String getCurrentCookie() throws AuthenticationException
	{
		// The cookie is the text of the first child node of the SOAP header with an empty
		// namespace and local name "IDKSessionCookie". It is read again on every call, and one
		// request calls this several times: for validation, for session lookup and once per debug
		// line.
		try
		{
			// get the message context
			MessageContext context = MessageContext.getCurrentContext();
			Message message = context.getRequestMessage();
		
			// get the soap envelope
			SOAPEnvelope envelope = message.getSOAPEnvelope();
		
			// get the soap header
			SOAPHeaderElement header = envelope.getHeaderByName("", "IDKSessionCookie");
		
			// throw exception if not found
			if (header == null)
				throw new AuthenticationException("Missing session cookie element.");
			
			// get cookie value and check
			String cookie = header.getFirstChild() == null ? null : header.getFirstChild().getNodeValue();
			// An empty value is rejected exactly like an absent one. So "" never reaches
			// validation or the session cache.
			if (cookie == null || cookie.length() == 0)
				throw new AuthenticationException("Missing session cookie value.");

			// log
			if (logger.isDebugEnabled())
				logger.debug("Getting session with cookie: " + cookie + ".");

			// return the cookie
			return cookie;
		}
		catch(AxisFault axisFault)
		{
			// A fault while parsing the request envelope is logged at error level. The caller sees
			// it as an authentication failure carrying only the fault's message.
			logger.error("Unexpected axis fault while looking for session cookie.", axisFault);
			throw new AuthenticationException(axisFault.getMessage());
		}
	}

	
	/**
	 * Gets the current session form the session cache.
	 * @return session
	 * @throws AuthenticationException
	 */
	protected ServerSession getCurrentSession() throws AuthenticationException
	{
		// get the session cookie
		String cookie = getCurrentCookie();

		// find the session
		return SessionCache.getInstance().getSession(cookie);
	}
	
	
	/**
	 * Debugging.
	 * @param prefix
	 * @param element
	 */
	protected void debugLog(String prefix, Element element)
	{
		// return if disabled
		if(logger.isDebugEnabled() == false)
			return;
		
		// allocate
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		
		// If serialization fails, this log line is silently dropped. Closing a
		// ByteArrayOutputStream has no effect, so skipping the close on that path releases
		// nothing. The buffer starts at 1024 bytes and grows as needed. toString decodes it with
		// the platform default charset.
		try
		{
			// serialize
			ElementUtil.write(element, baos);
			
			// prepend prefix
			String msg = "SessionCookie:" + getCookieForLog() + ", " + prefix + "\n";

			// append
			msg += baos.toString();
			
			// log it
			logger.debug(msg);
			
			// cleanup
			baos.close();
		}
		catch(IOException e)
		{
			return;
		}
	}
	
	
	/**
	 * Debugging.
	 * @param prefix
	 * @param element
	 */
	protected void debugLog(String prefix, org.dom4j.Element element)
	{
		// return if disabled
		if(logger.isDebugEnabled() == false)
			return;

		// allocate
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		
		// Same as the DOM overload, for dom4j elements. The Object overload also ends up here
		// after calling toElement.
		try
		{
			// serialize
			ElementUtil.write(element, baos);
			
			// prepend prefix
			String msg = "SessionCookie:" + getCookieForLog() + ", " + prefix + "\n";

			// append
			msg += baos.toString();
			
			// log it
			logger.debug(msg);
			
			// cleanup
			baos.close();
		}
		catch(IOException e)
		{
			return;
		}
	}
	
	
	/**
	 * Debugging.
	 * @param prefix
	 * @param bean
	 */
	@SuppressWarnings("unchecked")
	protected void debugLog(String prefix, Object bean)
	{
		// return if disabled
		if(logger.isDebugEnabled() == false)
			return;

		if(bean == null)
		{
			logger.debug("SessionCookie:" + getCookieForLog() + ", " + prefix + "\nnull");
			return;
		}

		// get class
		Class cls = bean.getClass();
		
		// getDeclaredMethod only finds a no-argument toElement declared on the bean's own runtime
		// class, not one it inherits. Every failure lands in the catch below and gets the same
		// warning. That includes a missing method, a non-public method, an exception thrown inside
		// toElement, or a return value that is not a dom4j Element.
		try
		{
			// get toElement() method
			Method method = cls.getDeclaredMethod("toElement", (Class[])null);
			
			// call method on the object
			org.dom4j.Element element = (org.dom4j.Element)method.invoke(bean, (Object[])null);
		
			// log
			debugLog(prefix, element);
		}
		catch(Exception e)
		{
			// This warning is only ever written while debug logging is on, because of the early
			// return above. The message names a missing method even when the actual cause was
			// something else.
			logger.warn("Object of type: " + cls.getName() + " does not have a \"toElement()\" method.", e);
		}
	}

	/**
	 * Debugging.
	 * @param prefix
	 * @param t
	 */
	private void debugLog(String prefix, Throwable t)
	{
		// return if disabled
		if(logger.isDebugEnabled() == false)
			return;

		// prepend prefix
		String msg = "SessionCookie:" + getCookieForLog() + ", " + prefix + "\n";

		// log it
		logger.debug(msg, t);
	}
	
	/**
	 * Get a string of the current cookie value.
	 * 
	 *  This method will return "<Expired>" if it is unable to get the cookie.
	 *  
	 * @return The current session cookie.
	 */
	
	protected String getCookieForLog()
	{
		// Returns "<Expired>" whenever getCurrentCookie fails: a missing header, an empty value,
		// or an Axis fault while reading the envelope. It does not only mean an expired session.
		// Each call re-reads the header, and getCurrentCookie writes its own debug line first.
		String rtn = null;
		try
		{
			rtn = getCurrentCookie();
		}
		catch(AuthenticationException e)
		{
			rtn = "<Expired>";
		}
		
		return(rtn);
	}
}

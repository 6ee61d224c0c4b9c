/*
 * Client stub for the community management SOAP service. Each public method passes its argument
 * and the session given at construction to one static OperationDesc through executeWithResponse,
 * then casts the reply to that operation's return class. A static initializer, run once when the
 * class loads, fills the ten bean classes returned by getBeanClasses and the six operation
 * descriptions, and all stub instances share them. The methods without the Ex suffix send and
 * receive raw DOM elements, while their Ex counterparts use typed beans. Each method's index into
 * operations must match the slot where initOperationDesc stores its description.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.cmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientStub;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Community;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Subscription;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.FaultDesc;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.w3c.dom.Element;

public class CommunityManagementApiStub extends ClientStub {
    /**
     * Passed with every call. It is set once in the constructor and never replaced, so each stub
     * serves exactly one session.
     */
    private ClientSession session;

    /**
     * Builds a stub based on an established session.
     *
     * @param session - the session
     */
    public CommunityManagementApiStub(ClientSession session) {
        this.session = session;
    }

    /**
     * Returns a list of organizations that match the XML query or that the caller is subscribed to, or both.
     *
     * @param element - the element representing the query in DOM format.
     * @return - the resulting list of organizations
     * {@link ServerException}
     * {@link AuthenticationException}
     * {@link InvalidQueryException}
     *
     * @throws RemoteException
     */
    public Element findCommunities(Element element) throws RemoteException, ServerException, AuthenticationException,
            InvalidQueryException {
        // Slot 0 holds findCommunities: one DOM Element parameter and an Element return, both
        // typed as the Element type of the xml-soap namespace.
        return (Element) executeWithResponse(operations[0], element);
    }

    /**
     * Returns a list of organizations that match the XML query or that the caller is subscribed to, or both.
     *
     * @param communityQuery - the query object
     * @return - the resulting list of organizations
     * {@link ServerException}
     * {@link AuthenticationException}
     * {@link InvalidQueryException}
     *
     * @throws RemoteException
     */
    public CommunityList findCommunitiesEx(CommunityQuery communityQuery) throws RemoteException, ServerException,
            AuthenticationException, InvalidQueryException {
        // Slot 1 returns a CommunityList. If the reply deserializes to any other type, the cast
        // throws ClassCastException.
        return (CommunityList) executeWithResponse(operations[1], communityQuery);
    }

    /**
     * Returns a list of subscriptions based on the XML query
     *
     * @param element - the element representing the query in DOM format
     * @return - the resulting list of subscriptions
     * {@link ServerException}
     * {@link AuthenticationException}
     * {@link InvalidQueryException}
     *
     * @throws RemoteException
     */
    public Element findSubscriptions(Element element) throws RemoteException, ServerException, AuthenticationException,
            InvalidQueryException {
        // Slot 2 is described like slot 0 except for its operation name and return element name.
        return (Element) executeWithResponse(operations[2], element);
    }

    /**
     * Returns a list of subscriptions based on the XML query
     *
     * @param subscriptionQuery
     * @return
     * {@link ServerException}
     * {@link AuthenticationException}
     * {@link InvalidQueryException}
     *
     * @throws RemoteException
     */
    public SubscriptionQueryResult findSubscriptionsEx(SubscriptionQuery subscriptionQuery) throws RemoteException {
        // Slot 3 registers no fault descriptions, and this method declares only RemoteException.
        return (SubscriptionQueryResult) executeWithResponse(operations[3], subscriptionQuery);
    }

    /**
     * Subscribes the caller to organizations or unsubscribes the caller from organizations
     *
     * @param element
     * @return
     * {@link ServerException}
     * {@link InvalidFormatException}
     * {@link AuthenticationException}
     *
     * @throws RemoteException
     */
    public Element setSubscriptions(Element element) throws RemoteException, ServerException, InvalidFormatException,
            AuthenticationException {
        // Slot 4 takes and returns a DOM Element like slots 0 and 2, but its faults are
        // ServerException, InvalidFormatException and AuthenticationException.
        return (Element) executeWithResponse(operations[4], element);
    }

    /**
     * Subscribes the caller to programs or unsubscribes the caller from programs
     *
     * @param subscriptionList
     * @return
     * {@link ServerException}
     * {@link InvalidFormatException}
     * {@link AuthenticationException}
     *
     * @throws RemoteException
     */
    public SubscriptionOutputList setSubscriptionsEx(SubscriptionList subscriptionList) throws RemoteException,
            ServerException, InvalidFormatException, AuthenticationException {
        // Slot 5 pairs a SubscriptionList argument with a SubscriptionOutputList reply.
        return (SubscriptionOutputList) executeWithResponse(operations[5], subscriptionList);
    }

    /**
     * Executes the operation using this stub's session.
     *
     * @param operation - the operation to perform
     * @param param - the parameter
     * @return the response
     * @throws RemoteException
     */
    protected Object executeWithResponse(OperationDesc operation, Object param) throws RemoteException {
        // Supplies this stub's session to the superclass call, so callers of this class never pass
        // a session themselves.
        return super.executeWithResponse(session, operation, param);
    }

    /**
     * Returns the bean classes used by this stub
     *
     * @return the bean classes used by this stub
     */
    @Override
    protected Class[] getBeanClasses() {
        // Returns the shared static array itself, not a copy, so writing into it changes it for
        // every stub.
        return beanClasses;
    }

    /**
     * Package-private and static, so every instance and every class in this package sees the same
     * array.
     */
    static Class[] beanClasses;
    /**
     * Indexed 0 to 5 in this order: findCommunities, findCommunitiesEx, findSubscriptions,
     * findSubscriptionsEx, setSubscriptions, setSubscriptionsEx.
     */
    static OperationDesc[] operations;

    static {
        // Runs once at class load, before any instance exists, so both arrays are filled before
        // the first call.
        beanClasses = new Class[10];
        // Cursor and Disposition are the shared bapi beans. The other eight are the community
        // management beans carried by the Ex operations.
        beanClasses[0] = Cursor.class;
        beanClasses[1] = Disposition.class;
        beanClasses[2] = Community.class;
        beanClasses[3] = CommunityList.class;
        beanClasses[4] = CommunityQuery.class;
        beanClasses[5] = Subscription.class;
        beanClasses[6] = SubscriptionList.class;
        beanClasses[7] = SubscriptionOutputList.class;
        beanClasses[8] = SubscriptionQuery.class;
        beanClasses[9] = SubscriptionQueryResult.class;
        // The array must be allocated before initOperationDesc runs, because that method writes
        // into it by index and would otherwise throw NullPointerException.
        operations = new OperationDesc[6];
        initOperationDesc();
    }

    /**
     * Builds each description in the same steps: name, one IN parameter, return type, return class
     * and return element name, RPC style with encoded use, and then the declared faults.
     */
    private static void initOperationDesc() {
        OperationDesc oper;
        ParameterDesc param;

        oper = new OperationDesc();
        oper.setName("findCommunities");
        // The two false flags mean the parameter travels in neither the request header nor the
        // response header.
        param = new ParameterDesc(new QName("", "element"), ParameterDesc.IN, new QName("http://xml.apache.org/xml-soap", "Element"), Element.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new QName("http://xml.apache.org/xml-soap", "Element"));
        oper.setReturnClass(Element.class);
        // The reply value is read from an unqualified element named findCommunitiesReturn.
        oper.setReturnQName(new QName("", "findCommunitiesReturn"));
        // RPC style wraps the call in an element named after the operation, and encoded use
        // carries type information with each value.
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
        // Each FaultDesc links the shared fault element name to a Java class name and a type in
        // the faults namespace. The final true marks that type as complex.
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "ServerException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "AuthenticationException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "InvalidQueryException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidQueryException"), true));
        // Stored in the slot that findCommunities reads. Moving it would send calls to the wrong
        // operation.
        operations[0] = oper;

        oper = new OperationDesc();
        oper.setName("findCommunitiesEx");
        // Typed operations use bean types qualified by the community management namespace instead
        // of the generic Element type.
        param = new ParameterDesc(new QName("", "communityQuery"), ParameterDesc.IN, new QName("http://www.elronor.com/CommunityManagementAPI", "CommunityQuery"), CommunityQuery.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new QName("http://www.elronor.com/CommunityManagementAPI", "CommunityList"));
        oper.setReturnClass(CommunityList.class);
        oper.setReturnQName(new QName("", "findCommunitiesExReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "ServerException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "AuthenticationException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "InvalidQueryException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidQueryException"), true));
        operations[1] = oper;

        oper = new OperationDesc();
        oper.setName("findSubscriptions");
        param = new ParameterDesc(new QName("", "element"), ParameterDesc.IN, new QName("http://xml.apache.org/xml-soap", "Element"), Element.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new QName("http://xml.apache.org/xml-soap", "Element"));
        oper.setReturnClass(Element.class);
        oper.setReturnQName(new QName("", "findSubscriptionsReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "ServerException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "AuthenticationException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "InvalidQueryException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidQueryException"), true));
        operations[2] = oper;

        oper = new OperationDesc();
        oper.setName("findSubscriptionsEx");
        // The query goes in as a SubscriptionQuery bean and the answer comes back as a
        // SubscriptionQueryResult.
        param = new ParameterDesc(new QName("", "subscriptionQuery"), ParameterDesc.IN, new QName("http://www.elronor.com/CommunityManagementAPI", "SubscriptionQuery"), SubscriptionQuery.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new QName("http://www.elronor.com/CommunityManagementAPI", "SubscriptionQueryResult"));
        oper.setReturnClass(SubscriptionQueryResult.class);
        oper.setReturnQName(new QName("", "findSubscriptionsExReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
        // No faults are added for this operation, unlike the other five.
        operations[3] = oper;

        oper = new OperationDesc();
        oper.setName("setSubscriptions");
        param = new ParameterDesc(new QName("", "element"), ParameterDesc.IN, new QName("http://xml.apache.org/xml-soap", "Element"), Element.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new QName("http://xml.apache.org/xml-soap", "Element"));
        oper.setReturnClass(Element.class);
        oper.setReturnQName(new QName("", "setSubscriptionsReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "ServerException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"), true));
        // The operations that change subscriptions declare InvalidFormatException in place of
        // InvalidQueryException, matching the throws clauses of setSubscriptions and
        // setSubscriptionsEx.
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "com.elronor.pmapi.client.InvalidFormatException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "AuthenticationException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"), true));
        operations[4] = oper;

        oper = new OperationDesc();
        oper.setName("setSubscriptionsEx");
        param = new ParameterDesc(new QName("", "subscriptionList"), ParameterDesc.IN, new QName("http://www.elronor.com/CommunityManagementAPI", "SubscriptionList"), SubscriptionList.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new QName("http://www.elronor.com/CommunityManagementAPI", "SubscriptionOutputList"));
        oper.setReturnClass(SubscriptionOutputList.class);
        oper.setReturnQName(new QName("", "setSubscriptionsExReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "ServerException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "com.elronor.pmapi.client.InvalidFormatException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"), true));
        oper.addFault(new FaultDesc(new QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"), "AuthenticationException", new QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"), true));
        // This is the last of the six slots. Adding an operation requires enlarging the array
        // allocated in the static block.
        operations[5] = oper;

    }
    
}

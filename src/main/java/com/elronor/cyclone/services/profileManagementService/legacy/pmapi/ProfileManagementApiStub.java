/*
 * Proxy for a remote SOAP service that finds, reads, writes and removes organization records,
 * built on Apache Axis operation descriptors. Each public call picks a fixed entry from the static
 * operations table, hands its arguments and the instance's session to the inherited
 * executeWithResponse, and casts the reply to its declared return type. Static initializers fill
 * the bean class list and all nine descriptors once, when the class loads, so every instance
 * shares them while holding its own session. A method's hardcoded index must stay in step with the
 * slot its descriptor is stored in by initOperationDesc.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientStub;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.QueryResult;

import java.rmi.RemoteException;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.FaultDesc;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;

/**
 * Plain DOM methods exchange raw org.w3c.dom.Element trees, while the Ex variants exchange the
 * typed beans listed in beanClasses; both kinds go through the same two executeWithResponse
 * overloads.
 */
public class ProfileManagementApiStub extends ClientStub {

    /**
     * Sent with every call this instance makes; it is set only by the constructor and never
     * replaced, so one stub is bound to one session for its whole life.
     */
    private ClientSession session;

    /**
     * The session is stored as given, with no null check, so a null session only shows up when the
     * first call reaches the superclass.
     */
    public ProfileManagementApiStub(ClientSession session) {
        this.session = session;
    }

    /**
     * Uses descriptor 0 and passes the element as a single argument, so the Object overload is
     * chosen; the cast fails with ClassCastException if the reply is not an Element.
     */
    public org.w3c.dom.Element findOrganizations(org.w3c.dom.Element element) 
            throws RemoteException, AuthenticationException, InvalidQueryException, ServerException {
        return (org.w3c.dom.Element) executeWithResponse(operations[0], element);
    }

    /**
     * Uses descriptor 1, whose return class is QueryResult, so the cast matches what that
     * descriptor declares.
     */
    public QueryResult findOrganizationsEx(OrganizationQuery organizationQuery) 
            throws RemoteException, AuthenticationException, InvalidQueryException, ServerException {
        return (QueryResult) executeWithResponse(operations[1], organizationQuery);
    }

    /**
     * Two arguments are packed into an Object[] in the same order as the descriptor's parameters,
     * element first, then formatName; swapping them would send each value under the other
     * parameter's name and type.
     */
    public org.w3c.dom.Element getOrganizationData(org.w3c.dom.Element element, java.lang.String formatName) 
            throws RemoteException, AuthenticationException, InvalidFormatException, ServerException {
        return (org.w3c.dom.Element) executeWithResponse(operations[2], new Object[] { element, formatName });
    }

    /**
     * Descriptor 3 expects the id list first and the format name second, matching the array built
     * here.
     */
    public OrganizationDataOutputList getOrganizationDataEx(OrganizationIdList organizationIdList, java.lang.String formatName) 
            throws RemoteException, AuthenticationException, InvalidFormatException, ServerException {
        return (OrganizationDataOutputList) executeWithResponse(operations[3], new Object[] { organizationIdList, formatName });
    }

    /**
     * Descriptor 4 takes a data input list instead of an id list but returns the same output list
     * type as getOrganizationDataEx.
     */
    public OrganizationDataOutputList getOrganizationDataEx2(OrganizationDataInputList organizationInputList, java.lang.String formatName) 
            throws RemoteException, AuthenticationException, InvalidFormatException, ServerException {
        return (OrganizationDataOutputList) executeWithResponse(operations[4], new Object[] { organizationInputList, formatName });
    }

    /**
     * Single-argument call on descriptor 5; like the other DOM methods it returns the reply
     * element without inspecting it.
     */
    public org.w3c.dom.Element setOrganizationData(org.w3c.dom.Element element) 
            throws RemoteException, AuthenticationException, InvalidFormatException, ServerException {
        return (org.w3c.dom.Element) executeWithResponse(operations[5], element);
    }

    /**
     * Descriptor 6 declares one parameter, so the bean is passed alone rather than wrapped in an
     * array.
     */
    public OrganizationDataOutputList setOrganizationDataEx(OrganizationDataInputList organizationDataInputList) 
            throws RemoteException, AuthenticationException, InvalidFormatException, ServerException {
        return (OrganizationDataOutputList) executeWithResponse(operations[6], organizationDataInputList);
    }

    /**
     * Descriptor 7, same shape as setOrganizationData: one element in, one element out.
     */
    public org.w3c.dom.Element removeOrganization(org.w3c.dom.Element element) 
            throws RemoteException, AuthenticationException, InvalidFormatException, ServerException {
        return (org.w3c.dom.Element) executeWithResponse(operations[7], element);
    }

    /**
     * Descriptor 8 returns an output list rather than an element, although its input is the same
     * id list type used by getOrganizationDataEx.
     */
    public OrganizationDataOutputList removeOrganizationEx(OrganizationIdList organizationIdList) 
            throws RemoteException, AuthenticationException, InvalidFormatException, ServerException {
        return (OrganizationDataOutputList) executeWithResponse(operations[8], organizationIdList);
    }

    /**
     * Java overload resolution picks this version when the argument's static type is a single
     * object, and the Object[] version below when an array expression is passed, because Object[]
     * is the more specific match.
     */
    protected Object executeWithResponse(OperationDesc operation, Object param)
            throws RemoteException {
        // The stored session is added as the first argument, so public methods never handle the
        // session themselves.
        return super.executeWithResponse(session, operation, param);
    }

    protected Object executeWithResponse(OperationDesc operation, Object[] params)
            throws RemoteException {
        // The array's length and order must match the parameters added to the descriptor being
        // executed.
        return super.executeWithResponse(session, operation, params);
    }


    /**
     * Returns the shared static array itself, not a copy, so any change a caller makes to it is
     * seen by every instance.
     */
    protected Class[] getBeanClasses() {
        return beanClasses;
    }
    
    /**
     * Exactly twelve slots, each filled by the block below; adding a bean type means raising this
     * size, or the new assignment throws ArrayIndexOutOfBoundsException.
     */
    static Class[] beanClasses = new Class[12];

    static {
        // Bean types from both the bapi and pmapi bean packages are listed, covering the query,
        // result, id list and data input and output types that the Ex descriptors name as
        // parameter or return classes.
        beanClasses[0] = com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor.class;
        beanClasses[1] = com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition.class;
        beanClasses[2] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.SearchBy.class;
        beanClasses[3] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.SortBy.class;
        beanClasses[4] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationState.class;
        beanClasses[5] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery.class;
        beanClasses[6] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.QueryResult.class;
        beanClasses[7] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList.class;
        beanClasses[8] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput.class;
        beanClasses[9] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList.class;
        beanClasses[10] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput.class;
        beanClasses[11] = com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList.class;
    }

    /**
     * Nine slots, indices 0 to 8, one per public operation; the public methods read these by fixed
     * index and would get null if a slot were left unset.
     */
    static OperationDesc[] operations = new OperationDesc[9];

    static {
        // Static initializers run in textual order, so beanClasses is already filled when the
        // descriptors are built, and all of this finishes before any constructor can run.
        initOperationDesc();
    }

    /**
     * Builds each descriptor with the same steps: name, parameters in wire order, return type and
     * class, return element name, RPC style with encoded use, then three fault mappings, and
     * finally stores it in its slot.
     */
    private static void initOperationDesc() {
        // One local is reused for every descriptor; each block starts with a fresh OperationDesc,
        // so nothing carries over between operations.
        OperationDesc oper = null;
        // parameters below use mode (byte) 1, i.e. input parameters
        ParameterDesc param = null;
        
        // findOrganizations
        oper = new OperationDesc();
        // The name becomes the operation element in the RPC request, so it has to match the
        // operation name the remote service exposes.
        oper.setName("findOrganizations");
        // Arguments are the parameter element name with an empty namespace, the mode, the XML type
        // in the Apache SOAP namespace for DOM elements, the Java class, and two false flags that
        // keep the value out of the request and response headers.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "element"), (byte) 1, new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"), org.w3c.dom.Element.class, false, false);
        oper.addParameter(param);
        // The XML type, Java class and return element name together tell Axis how to find and
        // deserialize the reply value into the class the public method casts to.
        oper.setReturnType(new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"));
        oper.setReturnClass(org.w3c.dom.Element.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "findOrganizationsReturn"));
        // RPC style wraps the parameters in an element named after the operation, and encoded use
        // writes type information alongside each value, so the server must accept that same style
        // and use.
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);

        // Each fault mapping gives the fault element name, the Java exception class name as a
        // string, the XML type of the fault detail, and true to mark that detail as a complex
        // type.
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidQueryException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidQueryException"),
                true
        ));
        
        // Slot 0 is the index findOrganizations reads.
        operations[0] = oper;

        // findOrganizationsEx
        oper = new OperationDesc();
        oper.setName("findOrganizationsEx");
        // The typed variant takes the OrganizationQuery bean under the API's own namespace instead
        // of a raw DOM element.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "organizationQuery"), (byte) 1, new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationQuery"), com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery.class, false, false);
        oper.addParameter(param);
        // Returns QueryResult, one of the classes listed in beanClasses.
        oper.setReturnType(new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "QueryResult"));
        oper.setReturnClass(com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.QueryResult.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "findOrganizationsExReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
 
        // The two find operations are the only ones mapped to InvalidQueryException; the remaining
        // seven map InvalidFormatException in its place.
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidQueryException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidQueryException"),
                true
        ));
        
        // Slot 1 is the index findOrganizationsEx reads.
        operations[1] = oper;

        // getOrganizationData
        oper = new OperationDesc();
        oper.setName("getOrganizationData");
        // The first parameter added is the first one sent, which is why getOrganizationData puts
        // the element at array index 0.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "element"), (byte) 1, new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"), org.w3c.dom.Element.class, false, false);
        oper.addParameter(param);
        // The format name travels as a SOAP-encoded string; because it is added second it must be
        // the second entry in the caller's Object[].
        param = new ParameterDesc(new javax.xml.namespace.QName("", "formatName"), (byte) 1, new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"));
        oper.setReturnClass(org.w3c.dom.Element.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getOrganizationDataReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);

        // This mapping set swaps InvalidQueryException for InvalidFormatException, matching the
        // throws clause of the get, set and remove methods.
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidFormatException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        // Slot 2 is the index getOrganizationData reads.
        operations[2] = oper;

        // getOrganizationDataEx
        oper = new OperationDesc();
        oper.setName("getOrganizationDataEx");
        // The id list bean goes first, so getOrganizationDataEx must place it at array index 0.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "organizationIdList"), (byte) 1, new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationIdList"), com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList.class, false, false);
        oper.addParameter(param);
        // Same formatName parameter as the DOM variant, again in the second position.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "formatName"), (byte) 1, new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        // Typed reply: an OrganizationDataOutputList, the same return class used by the other Ex
        // operations except findOrganizationsEx.
        oper.setReturnType(new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationDataOutputList"));
        oper.setReturnClass(com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getOrganizationDataExReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);

        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidFormatException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        // Slot 3 is the index getOrganizationDataEx reads.
        operations[3] = oper;

        // getOrganizationDataEx2
        oper = new OperationDesc();
        oper.setName("getOrganizationDataEx2");
        // The wire name is organizationInputList, which differs from the organizationDataInputList
        // name used by setOrganizationDataEx, even though both carry the same bean type.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "organizationInputList"), (byte) 1, new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationDataInputList"), com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList.class, false, false);
        oper.addParameter(param);
        // The format name is again the second parameter, matching the two-element array built by
        // getOrganizationDataEx2.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "formatName"), (byte) 1, new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationDataOutputList"));
        oper.setReturnClass(com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList.class);
        // The return element name is formed from the operation name plus Return, the same pattern
        // every descriptor here follows.
        oper.setReturnQName(new javax.xml.namespace.QName("", "getOrganizationDataEx2Return"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
 
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidFormatException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        // Slot 4 is the index getOrganizationDataEx2 reads.
        operations[4] = oper;

        // setOrganizationData
        oper = new OperationDesc();
        // Writes organization data using a DOM element; unlike the get operations there is no
        // format name, so only one parameter is declared.
        oper.setName("setOrganizationData");
        param = new ParameterDesc(new javax.xml.namespace.QName("", "element"), (byte) 1, new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"), org.w3c.dom.Element.class, false, false);
        oper.addParameter(param);
        // The reply is also a raw element, returned to the caller as received.
        oper.setReturnType(new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"));
        oper.setReturnClass(org.w3c.dom.Element.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "setOrganizationDataReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);

        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidFormatException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        // Slot 5 is the index setOrganizationData reads.
        operations[5] = oper;

        // setOrganizationDataEx
        oper = new OperationDesc();
        oper.setName("setOrganizationDataEx");
        // Declares a single parameter, which is why setOrganizationDataEx passes its bean directly
        // instead of inside an array.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "organizationDataInputList"), (byte) 1, new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationDataInputList"), com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInputList.class, false, false);
        oper.addParameter(param);
        // The typed write returns an output list, the same type the typed read operations return.
        oper.setReturnType(new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationDataOutputList"));
        oper.setReturnClass(com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "setOrganizationDataExReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
  
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidFormatException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        // Slot 6 is the index setOrganizationDataEx reads.
        operations[6] = oper;

        // removeOrganization
        oper = new OperationDesc();
        // Removal by DOM element, one parameter in and one element back, with the same fault set
        // as the write operations.
        oper.setName("removeOrganization");
        param = new ParameterDesc(new javax.xml.namespace.QName("", "element"), (byte) 1, new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"), org.w3c.dom.Element.class, false, false);
        oper.addParameter(param);
        // Removal replies with an element in the same DOM form as the request.
        oper.setReturnType(new javax.xml.namespace.QName("http://xml.apache.org/xml-soap", "Element"));
        oper.setReturnClass(org.w3c.dom.Element.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "removeOrganizationReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);

        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidFormatException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        // Slot 7 is the index removeOrganization reads.
        operations[7] = oper;

        // removeOrganizationEx
        oper = new OperationDesc();
        oper.setName("removeOrganizationEx");
        // Typed removal takes the id list bean alone, unlike getOrganizationDataEx, which pairs it
        // with a format name.
        param = new ParameterDesc(new javax.xml.namespace.QName("", "organizationIdList"), (byte) 1, new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationIdList"), com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationIdList.class, false, false);
        oper.addParameter(param);
        // Removal by id list still returns an OrganizationDataOutputList, so callers receive one
        // typed output list for every typed write or removal.
        oper.setReturnType(new javax.xml.namespace.QName("http://www.elronor.com/ProfileManagementAPI", "OrganizationDataOutputList"));
        oper.setReturnClass(com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutputList.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "removeOrganizationExReturn"));
        oper.setStyle(Style.RPC);
        oper.setUse(Use.ENCODED);
 
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.ServerException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "ServerException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.InvalidFormatException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "InvalidFormatException"),
                true
        ));
        
        oper.addFault(new FaultDesc(
                new javax.xml.namespace.QName("http://localhost:6080/cyclone/services/legacy/idk", "fault"),
                "com.elronor.pmapi.client.AuthenticationException",
                new javax.xml.namespace.QName("http://faults.legacy.profileManagementService.idk.elronor.com", "AuthenticationException"),
                true
        ));
        
        // Slot 8 is the last index; together with slots 0 to 7 it fills the whole nine-entry table
        // the public methods depend on.
        operations[8] = oper;
    }
}

/*
 * Builds client proxies for the message update port on top of the Axis client Service. Each
 * getMessageUpdateService or getPort call creates a new MessageUpdateServiceSoapBindingStub tied
 * to this locator, reading the endpoint address and WSDD port name fields at that moment, so the
 * setters only affect stubs created afterwards. getPort finds stubs by interface or by QName, and
 * setEndpointAddress accepts only the MessageUpdateService port name.
 */
package com.elronor.collaboration.webservice;

public class MessageUpdateServiceServiceLocator extends org.apache.axis.client.Service implements com.elronor.collaboration.webservice.MessageUpdateServiceService {

    public MessageUpdateServiceServiceLocator() {
    }


    public MessageUpdateServiceServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public MessageUpdateServiceServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for MessageUpdateService
    private java.lang.String MessageUpdateService_address = "http://localhost:6080/cyclone/services/MessageUpdateService";

    public java.lang.String getMessageUpdateServiceAddress() {
        return MessageUpdateService_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String MessageUpdateServiceWSDDServiceName = "MessageUpdateService";

    public java.lang.String getMessageUpdateServiceWSDDServiceName() {
        return MessageUpdateServiceWSDDServiceName;
    }

    public void setMessageUpdateServiceWSDDServiceName(java.lang.String name) {
        MessageUpdateServiceWSDDServiceName = name;
    }

    /**
     * A malformed address surfaces as ServiceException only when a stub is requested, not when the
     * address is set.
     */
    public com.elronor.collaboration.webservice.MessageUpdateService_PortType getMessageUpdateService() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(MessageUpdateService_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getMessageUpdateService(endpoint);
    }

    /**
     * An AxisFault from stub construction is rewrapped as ServiceException; the stub keeps this
     * locator as its service.
     */
    public com.elronor.collaboration.webservice.MessageUpdateService_PortType getMessageUpdateService(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.elronor.collaboration.webservice.MessageUpdateServiceSoapBindingStub _stub = new com.elronor.collaboration.webservice.MessageUpdateServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getMessageUpdateServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
    }

    public void setMessageUpdateServiceEndpointAddress(java.lang.String address) {
        MessageUpdateService_address = address;
    }


    // 
    // @param serviceEndpointInterface portType you want a stub implementation for
    // 
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Accepts the port type interface or a subtype of it; any failure in this block,
            // including a null interface or a malformed address, becomes ServiceException, and any
            // other interface falls through to the error below.
            if (com.elronor.collaboration.webservice.MessageUpdateService_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                com.elronor.collaboration.webservice.MessageUpdateServiceSoapBindingStub _stub = new com.elronor.collaboration.webservice.MessageUpdateServiceSoapBindingStub(new java.net.URL(MessageUpdateService_address), this);
                _stub.setPortName(getMessageUpdateServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    // 
    // @param portName QName or local name of the port you want a stub implementation for
    // @param serviceEndpointInterface portType you want a stub implementation for
    // 
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to lookup by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared: a matching name gets a stub with the default WSDD port
        // name, while any other name gets the interface-based stub renamed to the given QName.
        if ("MessageUpdateService".equals(inputPortName)) {
            return getMessageUpdateService();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("urn:com.elronor.collaboration.webservice", "MessageUpdateServiceService");
    }

    /**
     * Created on the first getPorts call and holds the single port QName.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("urn:com.elronor.collaboration.webservice", "MessageUpdateService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Port names are matched exactly, and any other name throws instead of being ignored.
if ("MessageUpdateService".equals(portName)) {
            setMessageUpdateServiceEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // The QName's namespace is ignored; only its local part selects the port.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}

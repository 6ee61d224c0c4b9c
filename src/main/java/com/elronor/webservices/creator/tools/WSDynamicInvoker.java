/*
 * Reads a WSDL once at construction and invokes one of its operations by name through an Axis
 * dynamic call. invokeMethod looks for the first port whose port type has the operation, then
 * invoke builds a call from the same WSDL URL, applies the optional endpoint, timeout and
 * credentials, and gathers the return value and output parameters into a map of strings. The
 * setters only store fields, so they must be called before invokeMethod to affect it.
 */
package com.elronor.webservices.creator.tools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.log4j.Logger;

/**
 * Calls an operation of a web service described by a WSDL, with string arguments, through a
 * dynamic Axis call built from that WSDL. The first service and port of the WSDL that offer the
 * operation are used; a target URL, when given, replaces the port's address.
 */
public class WSDynamicInvoker {

    private static final Logger logger = Logger.getLogger(WSDynamicInvoker.class);

    private final String wsdlUrl;

    private final String targetUrl;

    private final Definition definition;

    /**
     * Null sets no timeout on the call, leaving the Axis default.
     */
    private Integer timeoutSecs;

    private String username;

    private String password;

    public WSDynamicInvoker(String wsdlUrl, String targetUrl) throws WSDynamicInvokerException {
        this.wsdlUrl = wsdlUrl;
        this.targetUrl = targetUrl;
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            // Keeps the WSDL reader from printing progress messages while it parses.
            reader.setFeature("javax.wsdl.verbose", false);
            this.definition = reader.readWSDL(wsdlUrl);
        } catch (Exception e) {
            // Any failure, whether in the factory, the feature or the read, is wrapped with the
            // WSDL URL so the caller sees which document failed.
            throw new WSDynamicInvokerException("Unable to read WSDL " + wsdlUrl + ": " + e.getMessage(), e);
        }
    }

    /**
     * The call timeout in seconds; null keeps the Axis default.
     */
    public void setTimeout(Integer timeoutSecs) {
        this.timeoutSecs = timeoutSecs;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Invokes the operation and returns its results by name: the return value under "return"
     * and any output parameters under their own names, each as a string.
     */
    public Map<String, String> invokeMethod(String operationName, String[] args) throws WSDynamicInvokerException {
        // Services and ports are taken in the definition's map order; the first match returns at
        // once, so an operation offered by several ports always goes through the first one found.
        for (Iterator services = definition.getServices().values().iterator(); services.hasNext();) {
            Service service = (Service) services.next();
            for (Iterator ports = service.getPorts().values().iterator(); ports.hasNext();) {
                Port port = (Port) ports.next();
                // Passing null input and output names matches the operation by name alone; the
                // null checks skip ports with no binding or port type.
                if (port.getBinding() != null && port.getBinding().getPortType() != null
                        && port.getBinding().getPortType().getOperation(operationName, null, null) != null) {
                    // The port QName borrows the service's namespace, since a WSDL port has only a
                    // local name.
                    return invoke(service.getQName(), new QName(service.getQName().getNamespaceURI(), port.getName()),
                            operationName, args);
                }
            }
        }
        // Reached when no port offers the operation, including a WSDL with no services.
        throw new WSDynamicInvokerException("Operation " + operationName + " not found in WSDL " + wsdlUrl);
    }

    private Map<String, String> invoke(QName serviceName, QName portName, String operationName, String[] args)
            throws WSDynamicInvokerException {
        try {
            // Axis builds its own service from the WSDL URL on each invocation, separately from
            // the definition parsed in the constructor.
            org.apache.axis.client.Service service = new org.apache.axis.client.Service(wsdlUrl, serviceName);
            Call call = (Call) service.createCall(portName, operationName);
            // An empty target URL counts as none, so the address from the WSDL port stays.
            if (targetUrl != null && targetUrl.length() > 0) {
                call.setTargetEndpointAddress(targetUrl);
            }
            if (timeoutSecs != null) {
                // Axis takes milliseconds: a timeout of 30 becomes 30000.
                call.setTimeout(Integer.valueOf(timeoutSecs.intValue() * 1000));
            }
            if (username != null) {
                call.setUsername(username);
            }
            if (password != null) {
                call.setPassword(password);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Invoking " + operationName + " at " + call.getTargetEndpointAddress());
            }
            // The string arguments are passed positionally as the call's Object array.
            Object ret = call.invoke((Object[]) args);
            Map<String, String> results = new LinkedHashMap<String, String>();
            // A void operation or null result adds no "return" entry, so callers must check for
            // it.
            if (ret != null) {
                results.put("return", ret.toString());
            }
            Map outputs = call.getOutputParams();
            if (outputs != null) {
                for (Iterator it = outputs.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    Object key = entry.getKey();
                    // QName keys keep only their local part, so outputs in different namespaces
                    // with the same local name overwrite each other, as would one named "return";
                    // a null value becomes the string "null".
                    String name = key instanceof QName ? ((QName) key).getLocalPart() : String.valueOf(key);
                    results.put(name, String.valueOf(entry.getValue()));
                }
            }
            return results;
        } catch (Exception e) {
            // Any failure, including a SOAP fault or a connection error, is wrapped with the
            // operation name.
            throw new WSDynamicInvokerException("Invocation of " + operationName + " failed: " + e.getMessage(), e);
        }
    }
}

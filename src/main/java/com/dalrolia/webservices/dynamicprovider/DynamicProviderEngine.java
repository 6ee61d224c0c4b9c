/*
 * Builds a document/literal WSDL 1.1 for a DynamicProviderService as a DOM tree and writes it to
 * disk. packageService makes a unique directory, then calls createWSDL, which fills the shared doc
 * and definitions fields in document order: types importing each distinct schema file, one message
 * per input, output and fault, the port type, one SOAP binding per distinct binding, and a service
 * with one port per binding. The helpers addMessage, qualify, wsdl and child all write into that
 * current document, so they rely on createWSDL having set it first.
 */
package com.dalrolia.webservices.dynamicprovider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the document/literal WSDL 1.1 of a dynamic provider service. The service is packaged
 * into a new directory as {@code <serviceName>/META-INF/<serviceName>.wsdl}; the WSDL imports each
 * operation's schema from its file.
 */
public class DynamicProviderEngine
{
    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String SOAP12_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";
    private static final String HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";

    /**
     * The document being built; replaced on each createWSDL call and read by every helper method.
     */
    private Document doc;
    private Element definitions;
    /**
     * Maps each schema target namespace to its generated prefix; the map's size gives the number
     * of the next prefix.
     */
    private final Map<String, String> prefixes = new LinkedHashMap<String, String>();

    /**
     * Writes the service's WSDL under a new directory inside the given directory and returns that
     * new directory's path.
     */
    public String packageService(DynamicProviderService service, String directory) throws Exception
    {
        // createTempFile reserves a unique name by creating an empty file in the given directory;
        // deleting it and creating a directory of the same name turns that name into the package
        // directory, and either step failing aborts with an IOException.
        File packageDir = File.createTempFile("wsdl", "", new File(directory));
        if (!packageDir.delete() || !packageDir.mkdirs())
        {
            throw new IOException("Unable to create directory " + packageDir.getAbsolutePath());
        }
        // mkdirs also creates the service-name level, so the layout is
        // packageDir/serviceName/META-INF; a false result means the directories were not made and
        // is treated as failure.
        File metaInf = new File(new File(packageDir, service.getServiceName()), "META-INF");
        if (!metaInf.mkdirs())
        {
            throw new IOException("Unable to create directory " + metaInf.getAbsolutePath());
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(createWSDL(service)),
                new StreamResult(new File(metaInf, service.getServiceName() + ".wsdl")));
        // The returned path is the unique package directory, not the service or META-INF directory
        // beneath it.
        return packageDir.getAbsolutePath();
    }

    private Document createWSDL(DynamicProviderService service) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        doc = factory.newDocumentBuilder().newDocument();
        // Cleared so prefix numbering restarts at ns0 when the same engine builds another WSDL.
        prefixes.clear();
        String tns = service.getTargetNamespace();

        definitions = doc.createElementNS(WSDL_NS, "wsdl:definitions");
        doc.appendChild(definitions);
        definitions.setAttribute("name", service.getServiceName());
        definitions.setAttribute("targetNamespace", tns);
        // Declarations go through the xmlns namespace so the namespace-aware serializer writes
        // them as prefix declarations; tns lets the message, portType and binding references below
        // resolve to the service's own target namespace.
        definitions.setAttributeNS(XMLNS_NS, "xmlns:wsdl", WSDL_NS);
        definitions.setAttributeNS(XMLNS_NS, "xmlns:xsd", XSD_NS);
        definitions.setAttributeNS(XMLNS_NS, "xmlns:tns", tns);

        // types: one schema importing every schema the messages use
        Element types = wsdl(definitions, "types");
        Element schema = doc.createElementNS(XSD_NS, "xsd:schema");
        schema.setAttribute("targetNamespace", tns);
        types.appendChild(schema);
        // Imports are deduplicated by file path string: a later schema with the same file adds no
        // import, so the namespace of the first schema seen with that file is the one used.
        List<String> imported = new ArrayList<String>();
        for (DynamicProviderOperation operation : service.getOperationList())
        {
            for (DynamicProviderSchema messageSchema : getSchemas(operation))
            {
                if (!imported.contains(messageSchema.getXsdFile()))
                {
                    imported.add(messageSchema.getXsdFile());
                    Element xsdImport = doc.createElementNS(XSD_NS, "xsd:import");
                    if (messageSchema.getXsdTargetNamespace() != null)
                    {
                        xsdImport.setAttribute("namespace", messageSchema.getXsdTargetNamespace());
                    }
                    // File.toURI makes the path absolute and file-based, so a relative xsdFile
                    // resolves against the process's working directory, not against the WSDL's
                    // location.
                    xsdImport.setAttribute("schemaLocation", new File(messageSchema.getXsdFile()).toURI().toString());
                    schema.appendChild(xsdImport);
                }
            }
        }

        // messages and port type
        Element portType = doc.createElementNS(WSDL_NS, "wsdl:portType");
        // The port type is built detached and appended only after the loop, so every wsdl:message
        // added to definitions inside the loop comes before it in the document.
        portType.setAttribute("name", service.getServiceName() + "_portType");
        for (DynamicProviderOperation operation : service.getOperationList())
        {
            String name = operation.getOperationName();
            Element portOperation = wsdl(portType, "operation");
            portOperation.setAttribute("name", name);
            // The input always becomes a message; the output only when the operation has one, so
            // an operation without an output schema comes out one-way.
            addMessage(name + "_input", operation.getSchemaInput());
            wsdl(portOperation, "input").setAttribute("message", "tns:" + name + "_input");
            if (operation.getSchemaOutput() != null)
            {
                addMessage(name + "_output", operation.getSchemaOutput());
                wsdl(portOperation, "output").setAttribute("message", "tns:" + name + "_output");
            }
            for (int i = 0; i < operation.getSchemaFaultList().size(); i++)
            {
                // Faults are numbered from one in list order: an operation getQuote with two fault
                // schemas yields getQuote_fault1 and getQuote_fault2, names the binding section
                // recomputes so they match.
                String faultName = name + "_fault" + (i + 1);
                addMessage(faultName, operation.getSchemaFaultList().get(i));
                Element fault = wsdl(portOperation, "fault");
                fault.setAttribute("name", faultName);
                fault.setAttribute("message", "tns:" + faultName);
            }
        }
        definitions.appendChild(portType);

        // bindings, each listed once, and the service with one port per binding
        List<DynamicProviderBinding> bindings = new ArrayList<DynamicProviderBinding>();
        for (DynamicProviderBinding binding : service.getBindingList())
        {
            // contains uses equals, which DynamicProviderBinding does not override, so only the
            // same object listed twice is dropped; two distinct bindings with equal names both
            // stay.
            if (!bindings.contains(binding))
            {
                bindings.add(binding);
            }
        }
        // Built detached and appended after the loop so the service element follows every binding.
        Element wsdlService = doc.createElementNS(WSDL_NS, "wsdl:service");
        wsdlService.setAttribute("name", service.getServiceName());
        for (DynamicProviderBinding binding : bindings)
        {
            // For example a version of "1.2" gives prefix soap12 with SOAP12_NS, while null or
            // "1.1" gives prefix soap with SOAP11_NS.
            String soapNs = isSoap12(binding.getSoapVersion()) ? SOAP12_NS : SOAP11_NS;
            String soap = isSoap12(binding.getSoapVersion()) ? "soap12" : "soap";
            // Declared on the root for each binding; declaring the same prefix again overwrites
            // it, and mixed versions leave both soap and soap12 declared.
            definitions.setAttributeNS(XMLNS_NS, "xmlns:" + soap, soapNs);
            Element wsdlBinding = wsdl(definitions, "binding");
            wsdlBinding.setAttribute("name", binding.getBindingName());
            // Every binding points at the one shared port type, so all bindings expose the same
            // operations and messages.
            wsdlBinding.setAttribute("type", "tns:" + service.getServiceName() + "_portType");
            Element soapBinding = child(wsdlBinding, soapNs, soap + ":binding");
            soapBinding.setAttribute("style", "document");
            soapBinding.setAttribute("transport", HTTP_TRANSPORT);
            for (DynamicProviderBindingOperation bindingOperation : binding.getBindingOperationList())
            {
                // Input, output and faults here come from the referenced operation object, not
                // from the service's operation list.
                DynamicProviderOperation operation = bindingOperation.getOperationReference();
                Element wsdlOperation = wsdl(wsdlBinding, "operation");
                wsdlOperation.setAttribute("name", operation.getOperationName());
                child(wsdlOperation, soapNs, soap + ":operation").setAttribute("soapAction", bindingOperation.getSoapAction());
                child(wsdl(wsdlOperation, "input"), soapNs, soap + ":body").setAttribute("use", "literal");
                if (operation.getSchemaOutput() != null)
                {
                    child(wsdl(wsdlOperation, "output"), soapNs, soap + ":body").setAttribute("use", "literal");
                }
                for (int i = 0; i < operation.getSchemaFaultList().size(); i++)
                {
                    String faultName = operation.getOperationName() + "_fault" + (i + 1);
                    Element fault = wsdl(wsdlOperation, "fault");
                    fault.setAttribute("name", faultName);
                    Element soapFault = child(fault, soapNs, soap + ":fault");
                    soapFault.setAttribute("name", faultName);
                    soapFault.setAttribute("use", "literal");
                }
            }
            Element port = wsdl(wsdlService, "port");
            port.setAttribute("name", binding.getBindingName() + "_port");
            port.setAttribute("binding", "tns:" + binding.getBindingName());
            // Every port gets the same fixed localhost address ending in /services/ and the
            // service name.
            child(port, soapNs, soap + ":address").setAttribute("location", "http://localhost/services/" + service.getServiceName());
        }
        definitions.appendChild(wsdlService);
        return doc;
    }

    private static List<DynamicProviderSchema> getSchemas(DynamicProviderOperation operation)
    {
        List<DynamicProviderSchema> schemas = new ArrayList<DynamicProviderSchema>();
        // Order is input, then output if present, then every fault in list order; imports are
        // added in this order.
        schemas.add(operation.getSchemaInput());
        if (operation.getSchemaOutput() != null)
        {
            schemas.add(operation.getSchemaOutput());
        }
        schemas.addAll(operation.getSchemaFaultList());
        return schemas;
    }

    /**
     * A message with one part holding the schema's element.
     */
    private void addMessage(String name, DynamicProviderSchema messageSchema)
    {
        Element message = wsdl(definitions, "message");
        message.setAttribute("name", name);
        Element part = wsdl(message, "part");
        part.setAttribute("name", "parameters");
        part.setAttribute("element", qualify(messageSchema));
    }

    /**
     * The element's name with the prefix declared for its namespace; unqualified when it has
     * none.
     */
    private String qualify(DynamicProviderSchema messageSchema)
    {
        String namespace = messageSchema.getXsdTargetNamespace();
        // A schema with no target namespace yields the bare element name and declares no prefix.
        if (namespace == null)
        {
            return messageSchema.getXsdElement();
        }
        String prefix = prefixes.get(namespace);
        if (prefix == null)
        {
            // The first distinct namespace gets ns0, the second ns1, and a repeat reuses its
            // prefix; the declaration is added to the root only once, when the prefix is created.
            prefix = "ns" + prefixes.size();
            prefixes.put(namespace, prefix);
            definitions.setAttributeNS(XMLNS_NS, "xmlns:" + prefix, namespace);
        }
        return prefix + ":" + messageSchema.getXsdElement();
    }

    private static boolean isSoap12(String soapVersion)
    {
        // Both tests are needed because "1.2" contains a dot and "12" does not: "SOAP 1.2" and
        // "soap12" both match, "1.1" does not, and null counts as SOAP 1.1.
        return soapVersion != null && (soapVersion.contains("1.2") || soapVersion.contains("12"));
    }

    private Element wsdl(Element parent, String localName)
    {
        return child(parent, WSDL_NS, "wsdl:" + localName);
    }

    private Element child(Element parent, String namespace, String qualifiedName)
    {
        // The element is appended at the end of the parent, so the order of calls sets the order
        // in the written document.
        Element element = doc.createElementNS(namespace, qualifiedName);
        parent.appendChild(element);
        return element;
    }
}

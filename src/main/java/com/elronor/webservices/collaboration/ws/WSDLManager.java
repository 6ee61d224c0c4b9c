package com.elronor.webservices.collaboration.ws;

import com.dalrolia.util.StringUtil;
import com.dalrolia.webservices.dynamicprovider.DynamicProviderBinding;
import com.dalrolia.webservices.dynamicprovider.DynamicProviderBindingOperation;
import com.dalrolia.webservices.dynamicprovider.DynamicProviderEngine;
import com.dalrolia.webservices.dynamicprovider.DynamicProviderOperation;
import com.dalrolia.webservices.dynamicprovider.DynamicProviderOperationImplementation;
import com.dalrolia.webservices.dynamicprovider.DynamicProviderSchema;
import com.dalrolia.webservices.dynamicprovider.DynamicProviderService;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.elronor.util.file.TempDirectory;
import com.sun.org.apache.xerces.internal.impl.xs.XSLoaderImpl;
import com.sun.org.apache.xerces.internal.xs.StringList;
import com.sun.org.apache.xerces.internal.xs.XSElementDeclaration;
import com.sun.org.apache.xerces.internal.xs.XSImplementation;
import com.sun.org.apache.xerces.internal.xs.XSLoader;
import com.sun.org.apache.xerces.internal.xs.XSModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;

/**
 * Utility class which will help with generating a final WSDL file.
 * 
 */
public class WSDLManager
{
    private static final Logger logger = Logger
            .getLogger("com.elronor.webservices.collaboration.ws.WSDLManager");

    /**
     * Parameters for one operation to be generated in the WSDL
     * 
     */
    public static class WebServiceOperation
    {
        String operationName       = null;
        String inputSchemaFileName = null;
        String inputElement        = null;

        String           outputSchemaFileName = null;
        String           outputElement        = null;
        List<Fault> faults               = null;

        public WebServiceOperation(String name, String inputFile, String inputElement,
                String outputFile, String outputElement, List<Fault> faults)
        {
            this.operationName = name;
            this.inputSchemaFileName = inputFile;
            this.inputElement = inputElement;
            this.outputSchemaFileName = outputFile;
            this.outputElement = outputElement;
            this.faults = faults;
        }

        public String getOperationName()
        {
            return operationName;
        }

        public String getInputSchemaFileName()
        {
            return inputSchemaFileName;
        }

        public String getInputElement()
        {
            return inputElement;
        }

        public String getOutputSchemaFileName()
        {
            return outputSchemaFileName;
        }

        public String getOutputElement()
        {
            return outputElement;
        }

        public List<Fault> getFaults()
        {
            return faults;
        }
    }

    public static class Fault
    {
        String faultSchemaFileName = null;
        String faultElement        = null;

        public Fault(String faultFile, String faultElement)
        {
            this.faultSchemaFileName = faultFile;
            this.faultElement = faultElement;
        }

        public String getFaultSchemaFileName()
        {
            return faultSchemaFileName;
        }

        public String getFaultElement()
        {
            return faultElement;
        }
    }

    /**
     * Generates a WSDL from a set of compiled schemas.
     * 
     * @param serviceName Name of the service.
     * @param targetNamespace Target namespace for the service.
     * @param soapVersion SOAP version to be used.
     * @param operations Information about every operation being generated within the WSDL.
     * @return The directory where the generated WSDL is.
     * @throws Exception If anything goes wrong.
     */
    public static String generateWSDLFromSchema(String serviceName, String targetNamespace,
            String soapVersion, List<WebServiceOperation> operations) throws Exception
    {
        // create service
        DynamicProviderService dynamicProviderService = new DynamicProviderService();
        dynamicProviderService.setServiceName(serviceName);
        dynamicProviderService.setTargetNamespace(targetNamespace);

        // create binding
        DynamicProviderBinding dynamicProviderBinding = new DynamicProviderBinding();
        // e.g. service "Orders" gives binding "Orders_binding".
        dynamicProviderBinding.setBindingName(serviceName + "_binding");
        dynamicProviderBinding.setSoapVersion(soapVersion);

        for (WebServiceOperation operation : operations)
        {
            // create operation
            DynamicProviderOperation dynamicProviderOperation = new DynamicProviderOperation();
            dynamicProviderOperation.setOperationName(operation.getOperationName());

            // create schema for the input
            if (StringUtil.isNullEmptyOrBlank(operation.getInputSchemaFileName()))
            {
                // Raised when the input schema file name is blank, aborting generation for all
                // operations.
                throw new Exception("Input element cannot be null");
            }
            else
            {
                dynamicProviderOperation.setSchemaInput(generateProviderSchema(operation
                        .getInputSchemaFileName(), operation.getInputElement()));
            }

            // create schema for the output
            if (!StringUtil.isNullEmptyOrBlank(operation.getOutputSchemaFileName()))
            {
                dynamicProviderOperation.setSchemaOutput(generateProviderSchema(operation
                        .getOutputSchemaFileName(), operation.getOutputElement()));
            }

            // add operation to the service
            dynamicProviderService.getOperationList().add(dynamicProviderOperation);

            // create binding operation
            DynamicProviderBindingOperation dynamicProviderBindingOperation = new DynamicProviderBindingOperation();
            dynamicProviderBindingOperation.setOperationReference(dynamicProviderOperation);
            // Each operation's SOAP action is its operation name.
            dynamicProviderBindingOperation.setSoapAction(operation.getOperationName());

            // specify implementation class
            DynamicProviderOperationImplementation dynamicProviderOperationImplementation = new DynamicProviderOperationImplementation();
            dynamicProviderOperationImplementation
                    .setClassName("com.dalrolia.webservices.sample.dynamicserver.Foo");
            dynamicProviderOperation.setImplementation(dynamicProviderOperationImplementation);

            // add operation to the binding
            dynamicProviderBinding.getBindingOperationList().add(dynamicProviderBindingOperation);

            // Add the possible faults to the operation's specification
            if (operation.getFaults() != null)
            {
                for (Fault fault : operation.getFaults())
                {
                    dynamicProviderOperation.getSchemaFaultList().add(
                            generateProviderSchema(fault.getFaultSchemaFileName(), fault
                                    .getFaultElement()));
                }
            }

        }

        // add binding to the service, once, when it has operations
        if (!operations.isEmpty())
        {
            dynamicProviderService.getBindingList().add(dynamicProviderBinding);
        }

        // generate code
        DynamicProviderEngine dynamicProviderEngine = new DynamicProviderEngine();
        String wsdlDirName = dynamicProviderEngine.packageService(dynamicProviderService,
                TempDirectory.getInstance().getTempDirectory().getAbsolutePath());

        moveWSDLFileToConf(wsdlDirName, serviceName);

        return wsdlDirName;

    }

    public static boolean removeWSDLFile(String aWSDLName)
    {
        File wsdlDir = FileRegistryHelper.getInstance().getWsdlDir(false);
        File wsdl = new File(wsdlDir, aWSDLName);
        // False both when the file is missing and when deletion fails.
        if (wsdl.exists() && wsdl.delete())
        {
            return true;
        }
        return false;
    }

    private static void moveWSDLFileToConf(String aWSDLFileName, String aServiceName)
            throws IOException
    {
        // WSDL file exists in a temporary location
        File wsdlTempFile = new File(aWSDLFileName + "/" + aServiceName + "/META-INF/"
                + aServiceName + ".wsdl");

        // Create the conf directory which will hold the WSDLs
        File wsdlDir = FileRegistryHelper.getInstance().getWsdlDir(true);
        // The conf file is named after the last segment of the generated directory, not the
        // service, e.g. ".../tmp/abc" becomes "abc.wsdl". With no separator the whole string is
        // used.
        File wsdlFile = new File(wsdlDir, aWSDLFileName.substring(aWSDLFileName
                .lastIndexOf(File.separatorChar) + 1, aWSDLFileName.length())
                + ".wsdl");

        // copy WSDL file from temporary location to conf directory
        FileUtil.copy(wsdlTempFile, wsdlFile);

        // Remove the temporary WSDL file
        try
        {
            // A failed copy throws IOException before this point; a failed delete of the temporary
            // file is only logged.
            FileUtil.delete(wsdlTempFile);
        }
        catch (Exception e)
        {
            logger.warn(e);
        }
    }

    private static DynamicProviderSchema generateProviderSchema(String aSchemeFullFileName,
            String aSchemaEntryPoint) throws Exception
    {
        // Check parameters
        if (StringUtil.isNullEmptyOrBlank(aSchemeFullFileName))
        {
            throw new IllegalArgumentException("Null or empty not allowed " + "for xsdFile");
        }

        if (StringUtil.isNullEmptyOrBlank(aSchemaEntryPoint))
        {
            throw new IllegalArgumentException("Null or empty not allowed " + "for elementName");
        }

        // force jdk parser in org.w3c.dom.bootstrap.DOMImplementationRegistry
        // and force xerces impl in com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl
        String domImplReg = System.getProperty("org.w3c.dom.DOMImplementationSourceList");
        // DOMImplementationRegistry.newInstance reads this system property, so it must be set
        // before the registry lookup below. The setting is JVM-wide and stays in place after this
        // call.
        if (domImplReg == null
                || !domImplReg
                        .equals("com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl"))
        {
            System
                    .setProperty(
                            "org.w3c.dom.DOMImplementationSourceList",
                            "com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl");
        }

        DynamicProviderSchema providerSchema = new DynamicProviderSchema();

        // The XSD name is the file name without path and extension
        int nameStart = Math.max(aSchemeFullFileName.lastIndexOf('/'),
                aSchemeFullFileName.lastIndexOf('\\')) + 1;
        int nameEnd = aSchemeFullFileName.lastIndexOf('.');
        providerSchema.setXsdName(aSchemeFullFileName.substring(nameStart,
                nameEnd > nameStart ? nameEnd : aSchemeFullFileName.length()));
        providerSchema.setXsdFile(aSchemeFullFileName);
        providerSchema.setXsdElement(aSchemaEntryPoint);

        // Parse XSD, find all namespaces defined in all chunks of XSD (entry-
        // point XSD and all imported/included XSDs).
        File file = new File(aSchemeFullFileName);

        if (!file.exists())
        {
            throw new FileNotFoundException("Unable to find file: " + file.getName());
        }

        // Get DOM Implementation using DOM Registry
        DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
        XSImplementation impl = (XSImplementation) registry.getDOMImplementation("XS-Loader");
        // The cast in the next call assumes the loader is the JDK's internal Xerces
        // implementation, which the property forced above selects.
        XSLoader schemaLoader = impl.createXSLoader(null);

        // Apply the JDK security managers to the loader where available.
        setXSLoaderParams((XSLoaderImpl) schemaLoader);

        XSModel model = schemaLoader.loadURI(file.toURI().toString());
        if (model == null)
        {
            throw new Exception("Unable to load schema: " + file.getName());
        }

        // Find the correct targetNamespace to use
        StringList lista = model.getNamespaces();
        // The first non-null namespace that declares the entry element wins. An element declared
        // only in no namespace leaves the target namespace unset.
        for (int i = 0; i < lista.getLength(); i++)
        {
            String namespace = lista.item(i);
            if (namespace != null)
            {
                XSElementDeclaration declaration = model.getElementDeclaration(aSchemaEntryPoint,
                        namespace);
                if (declaration != null)
                {
                    // Set the targetNamespace, we have found it
                    providerSchema.setXsdTargetNamespace(namespace);
                    return providerSchema;
                }
            }
        }

        // No namespace declares the element; return the schema without a targetNamespace
        return providerSchema;
    }

    // Sets the JDK's XML security property manager and security manager on the loader, if present.
    private static void setXSLoaderParams(XSLoaderImpl schemaLoader) throws Exception
    {
        // Looking for the XMLSecurityPropertyManager class at runtime because it may not be
        // available in every JVM.
        Object securityPropertyManager = null;
        try
        {
            securityPropertyManager = Class.forName(
                    "com.sun.org.apache.xerces.internal.utils.XMLSecurityPropertyManager")
                    .newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // Ignore the error if the class is not found.
        }
        if (securityPropertyManager != null)
        {
            schemaLoader
                    .setParameter(
                            "http://www.oracle.com/xml/jaxp/properties/xmlSecurityPropertyManager",
                            securityPropertyManager);
        }

        // Add the security manager as well if the class is available.
        Object securityManager = null;
        try
        {
            securityManager = Class.forName(
                    "com.sun.org.apache.xerces.internal.utils.XMLSecurityManager").newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // Ignore the error if the class is not found.
        }
        if (securityManager != null)
        {
            schemaLoader.setParameter("http://apache.org/xml/properties/security-manager",
                    securityManager);
        }
    }
}

/*
 * Builds the business document list of an unpacked map container being deployed.
 * ObjectDependencies.xml, which must exist, lists RootObject elements whose fileName names a
 * business document file in the container, and each such file supplies name, schema path and
 * schema root element. The optional WSProviderConfig.xml supplies each document's direction from
 * the WsdlType whose id matches the root object's id. Every exception is wrapped in
 * BusinessDocumentBuilderException, so one bad entry fails the whole load.
 */
package com.dalrolia.b2bi.mapproxy.container.xsd;

import com.dalrolia.b2bi.mapproxy.container.Util;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MapContainerBusinessDocumentLoader implements IBusinessDocumentLoader
{
    /**
     * Both file names are resolved against containerDirectory.
     */
    public static final String FILE_OBJECT_DEPENDENCIES = "ObjectDependencies.xml";
    public static final String FILE_WS_PROVIDER_CONFIG = "WSProviderConfig.xml";
    File containerDirectory = null;

    public MapContainerBusinessDocumentLoader(File containerDirectory)
    {
        this.containerDirectory = containerDirectory;
    }
    
    @Override
    public List<BusinessDocument> loadBusinessDocuments() throws BusinessDocumentBuilderException
    {
        List<BusinessDocument> businessDocuments = new ArrayList<BusinessDocument>();
        
        try
        {
            File containerDir = containerDirectory;
            File objDependencies = new File(containerDir, FILE_OBJECT_DEPENDENCIES);
            
            if (!objDependencies.isFile())
            {
                // Like every other exception here, this reaches the caller wrapped by the catch
                // below.
                throw new FileNotFoundException("Object dependency xml file not found");
            }
            
            // Load WSProviderConfig.xml file
            Document wsConfigDoc = null;
            File wsProviderConfig = new File(containerDir, FILE_WS_PROVIDER_CONFIG);
            if (wsProviderConfig.isFile())
            {
                BufferedInputStream configIn = new BufferedInputStream(new FileInputStream(wsProviderConfig));
                try
                {
                    wsConfigDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(configIn);
                }
                finally
                {
                    configIn.close();
                }
            }
            
            // Parse ObjectDependencies.xml. For each root object, read its business document file
            // and add the business document to the list
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(objDependencies));
            Document objDependecyDoc;
            try
            {
                objDependecyDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(in);
            }
            finally
            {
                in.close();
            }
            
            // Only direct RootObject children of the root element are considered.
            List<Element> rootObjects = Util.getChildElements(objDependecyDoc.getDocumentElement(), "RootObject");
            
            for (Element rootObject : rootObjects)
            {
                String id = rootObject.getAttribute("id");
                String fileName = rootObject.getAttribute("fileName");
                File businessDocumentFile = new File(containerDir, fileName);
              
                // Entries whose file is missing, not a regular file or outside the container
                // folder are skipped without error and are absent from the result.
                if (businessDocumentFile.isFile() && isWithin(containerDir, businessDocumentFile))
                {
                    BusinessDocument bDoc = readBusinessDocument(businessDocumentFile);
                    
                    Element configElement = Util.getElementByXPath(wsConfigDoc, "/Wsdl/WsdlType[@id='" + id + "']");
                    
                    // A matching WsdlType gives its type attribute, which must be an exact
                    // constant name such as "INPUT"; an empty attribute keeps UNDEFINED, and no
                    // match sets UNDEFINED explicitly.
                    bDoc.setType(configElement!=null?configElement.getAttribute("type"):BusinessDocument.DOC_TYPE.UNDEFINED.toString());

                    businessDocuments.add(bDoc);
                }
            }
        }
        catch(Exception e)
        {
            throw new BusinessDocumentBuilderException(e);
        }
        
        return businessDocuments;
    }
    
    /**
     * Same canonical-path prefix test as in LocalXSDContainerManager; the separator keeps
     * "/c2/f.xml" from counting as inside "/c".
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
    
    /**
     * Closes the stream before inspecting the DOM. The schemaPath value is kept as written,
     * relative to Resources/Schema/XSD, because deployXSDContainer moves those folders and
     * getXSDPath resolves the path against the deployed container; absent properties leave their
     * fields null.
     */
    private BusinessDocument readBusinessDocument(File businessDocumentFile) throws Exception
    {
        Element bDoc;
        Element schemaPathElement;
        Element schemaRootElementEl;
        
        BusinessDocument businessDocument = new BusinessDocument();
        
        BufferedInputStream bDocIn = new BufferedInputStream(new FileInputStream(businessDocumentFile));
        Document document;
        try
        {
            document = XMLDomDocumentFactory.getInstance().getXmlDocument(bDocIn);
        }
        finally
        {
            bDocIn.close();
        }

        
        bDoc = Util.getRequiredElement(document.getDocumentElement(), "BusinessDocument");
        businessDocument.setName(bDoc.getAttribute("name"));
        
        schemaPathElement = Util.getElementByXPath(document, "/BusinessDocuments/BusinessDocument/Properties/Property[@name='schemaPath']");
        
        if (schemaPathElement != null)
        {
            businessDocument.setSchemaPath(schemaPathElement.getAttribute("value"));
        }
        
        schemaRootElementEl = Util.getElementByXPath(document, "/BusinessDocuments/BusinessDocument/Properties/Property[@name='schemaRootElement']");
        
        if (schemaRootElementEl != null)
        {
            businessDocument.setSchemaRootElement(schemaRootElementEl.getAttribute("value"));
        }
        
        return businessDocument;
    }
}

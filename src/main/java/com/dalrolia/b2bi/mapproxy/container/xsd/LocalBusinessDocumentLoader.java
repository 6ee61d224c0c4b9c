/*
 * Reads the BusinessDocuments.xml index of one deployed XSD container folder and turns each
 * BusinessDocument element into a BusinessDocument through BusinessDocument.build. The folder and
 * index file are checked first; every exception inside the parse, including an unknown type value,
 * reaches the caller wrapped in BusinessDocumentBuilderException.
 */
package com.dalrolia.b2bi.mapproxy.container.xsd;

import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocalBusinessDocumentLoader implements IBusinessDocumentLoader
{
    private File containerFolder = null;

    public LocalBusinessDocumentLoader(File containerFolder)
    {
        this.containerFolder = containerFolder;
    }
    
    @Override
    public List<BusinessDocument> loadBusinessDocuments() throws BusinessDocumentBuilderException
    {
        // These checks throw outside the try block, so their messages reach the caller directly
        // rather than being wrapped again.
        if (!containerFolder.exists() || !containerFolder.isDirectory())
        {
            throw new BusinessDocumentBuilderException("container folder does not exist or is not a folder");
        }
        
        List<BusinessDocument> businessDocuments = new ArrayList<BusinessDocument>();
        
        File bDocConfFile = new File(containerFolder, "BusinessDocuments.xml");
        
        if (!bDocConfFile.isFile())
        {
            throw new BusinessDocumentBuilderException("Cannot find BusinessDocuments.xml in the container folder");            
        }
        
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(bDocConfFile)))
        {   
            Document objDependencyDoc = XMLDomDocumentFactory.getInstance().getXmlDocument(in);
            
            // getElementsByTagName matches at any depth in document order, so the list follows the
            // file's order; an index with no such elements gives an empty list.
            NodeList bDocNodes = objDependencyDoc.getElementsByTagName("BusinessDocument");
            
            for (int i = 0; i < bDocNodes.getLength(); i++)
            {
                Element element = (Element)bDocNodes.item(i);
                BusinessDocument businessDocument = BusinessDocument.build(element);
                
                businessDocuments.add(businessDocument);
            }
            
            return businessDocuments;
        }
        catch (Exception e)
        {
            throw new BusinessDocumentBuilderException(e);
        }
    }
}

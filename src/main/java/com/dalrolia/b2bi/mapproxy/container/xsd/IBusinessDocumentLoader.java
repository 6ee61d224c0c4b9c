/*
 * Common contract for reading a container's business documents into a list.
 */
package com.dalrolia.b2bi.mapproxy.container.xsd;

import java.util.List;

public interface IBusinessDocumentLoader
{
    List<BusinessDocument> loadBusinessDocuments() throws BusinessDocumentBuilderException;    
}

package com.elronor.clustercontroller;

import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * An XML document of user-defined services to 
 * start using the ClusterController service.
 * @see Service
 */
public class UserDefinedServicesDocument
    extends AbstractDocument
{
  /**
   * Child elements of the root that group services per node type.
   */
  private static final String CN_ELEM = "CN";
  private static final String TE_ELEM = "TE";
  private static final String TX_ELEM = "TX";
  private static final String SERVICE_ELEM = "Service";
  private static final String CLASS_ATTR = "class";
  private static final String PARAM_ATTR = "param";

  public UserDefinedServicesDocument(InputStream inputStream)
    throws AbstractDocumentException
  {
    super(inputStream);
  }

  /**
   * Uses only the first element named nodeElementName and returns an empty list if there is none,
   * so a node type without a section starts no user-defined services. Every
   * Service is built with isFailureFatal false. Each one is loaded and initialized here, so one
   * failing class aborts the whole list with an exception.
   */
  public List<Service> getNodeServices(String nodeElementName)
      throws Exception
  {
    List nodeElements = getRootElement().elements(nodeElementName);
    if (nodeElements == null || nodeElements.size() == 0)
      return Collections.emptyList();
    Element nodeElement = (Element) nodeElements.get(0);

    List elements = nodeElement.elements(SERVICE_ELEM);
    if (nodeElements == null || nodeElements.size() == 0)
      return null;
    Service[] services = new Service[elements.size()];
    /* service attributes */
    String className = null;
    String param = null;
    for (int i = 0; i < elements.size(); i++)
    {
      // A missing class attribute gives null, which Class.forName rejects. A missing param
      // attribute is passed to init as null.
      className = ((Element) elements.get(i)).attributeValue(CLASS_ATTR);
      param = ((Element) elements.get(i)).attributeValue(PARAM_ATTR);
      services[i] = new Service(className, param, false);
    }
    // The list is fixed-size; add and remove are not supported.
    return Arrays.asList(services);
  }

  public List<Service> getControlNodeServices() throws Exception
  {
    return getNodeServices(CN_ELEM);
  }

  public List<Service> getTradingEngineNodeServices() throws Exception
  {
    return getNodeServices(TE_ELEM);
  }

  public List<Service> getTransactionDirectorNodeServices()
      throws Exception
  {
    return getNodeServices(TX_ELEM);
  }

  /**
   * Any document structure is accepted. Problems only surface when services are read.
   */
  protected void validate()
    throws InvalidDocumentException
  {
    // no document validation
  }

  public String getSchemaLocation()
  {
    return null;
  }
  
  public Namespace getNamespace()
  {
      return Namespace.NO_NAMESPACE;
  }
  
  private Element getRootElement() {
	  return  ((Document) getDocument()).getRootElement();
  }
}

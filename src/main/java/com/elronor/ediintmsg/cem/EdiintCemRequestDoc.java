/*
 * A persisted CEM request document that keeps an ordered list of trust request documents alongside
 * its XML. The list is built lazily from the TrustRequest children of the parsed XML, or filled
 * through addTrustRequest for a new request. populateFields, event content and element creation
 * all walk that same list in order. createRootElement writes it back out as an
 * EDIINTCertificateExchangeRequest root.
 */
package com.elronor.ediintmsg.cem;

import com.elronor.events2.event.ExtendedEventContent;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.ElementDependent;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class EdiintCemRequestDoc extends EdiintCemDocument
{
  private static final Logger logger =
                          Logger.getLogger("com.elronor.ediintmsg.cem.EdiintCemRequest");

  // List of EdiintCemTrustRequests
  @JoinColumn(name="RequestOID", nullable=false)
  @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
  @OrderColumn(name="Sequence")
  @ElementDependent(true)
  private List<EdiintCemTrustRequestDoc> trustRequests;


  /** 
    * Constructor for making a new EdiintCemRequest.
    */
  public EdiintCemRequestDoc()
  {
    super();
  }


  /**
    * Constructor for rebuilding an EdiintCemRequest from an XML document.
    */
  public EdiintCemRequestDoc(Document doc)
  {
    super(doc);
  }


  /**
   * The superclass fills its own fields first. The loop then goes through getTrustRequests, so the
   * list is built from the XML on first use before each trust request fills its fields.
   */
  public void populateFields()
  {
    super.populateFields();

    for (EdiintCemTrustRequestDoc trustRequest : getTrustRequests())
      trustRequest.populateFields();
  }


  public List<EdiintCemTrustRequestDoc> getTrustRequests()
  {
    // A null field means the list has not been built yet, so the XML is read only once. Later
    // changes to the XML are not picked up. With no document, the result stays an empty list.
    if (trustRequests == null)
    {
      trustRequests = new LinkedList<EdiintCemTrustRequestDoc>();
      if (getDocument() != null)
      {
        List nodes = getDocument().selectNodes(getTrustRequestXPath());
        for (Object node : nodes)
        {
          EdiintCemTrustRequestDoc tr =
                                  new EdiintCemTrustRequestDoc(this, (Element) node);
          trustRequests.add(tr);
        }
        if (logger.isDebugEnabled())
          logger.debug("Build trustRequests from XML elements");
      }
    }

    return trustRequests;
  }


  public void addTrustRequest(EdiintCemTrustRequestDoc trustRequest)
  {
    // This goes through the getter so that any trust requests already in the XML are loaded before
    // the new one is appended after them. Without that, they would be lost.
    getTrustRequests().add(trustRequest);
    setDirty(true);
  }


  public ExtendedEventContent getExtendedEventContent()
  {
    return populateExtendedEventContent(new ExtendedEventContent("EdiintCemRequest"));
  }


  /**
   * The superclass entries come first. After them comes one "TrustRequests" group holding each
   * trust request's content in list order.
   */
  protected ExtendedEventContent populateExtendedEventContent(ExtendedEventContent content)
  {
    super.populateExtendedEventContent(content);

    ExtendedEventContent requestContent = new ExtendedEventContent("TrustRequests");
    for (EdiintCemTrustRequestDoc trustRequest : getTrustRequests())
      requestContent.add(trustRequest.getExtendedEventContent());

    content.add(requestContent);

    return content;
  }


  protected String getTrustRequestXPath()
  {
    return "/*/" + getEdiintCemNamespacePrefix() + ":" + "TrustRequest";
  }


  protected Element createRootElement() throws DocumentException
  {
    Element root = getDocumentFactory().createElement("EDIINTCertificateExchangeRequest");

    addRequestIdAttribute(root);

    root.add(createTradingPartnerInfoElement());

    // The field is read directly here rather than through the getter. A root with no trust
    // requests is rejected with a DocumentException, after the request id attribute and the
    // trading partner info have been added.
    if ((trustRequests == null) || trustRequests.isEmpty())
      throw new DocumentException("Can not create EDIINTCertificateExchangeRequest" +
                                  " with no TrustRequest elements");
    for (EdiintCemTrustRequestDoc trustRequest : trustRequests)
      root.add(trustRequest.createElement(getDocumentFactory()));

    return root;
  }
}

/*
 * Holds a transport security protocol name, an optional version and a list of EncryptionAlgorithm
 * objects, filled either through the setters or by parsing a CPPA element in the constructor.
 * Parsing reads the protocol first and then collects the algorithms, failing fast when the
 * protocol is absent or blank. The two protected append methods write the same data back as child
 * elements of a given transport security element.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract base class for transport security elements.
 */
public abstract class AbstractTransportSecurity extends AbstractCpaElement
{
   private String       transportSecProtocol;
   private String       transportSecProtocolVersion;
   private List         encryptionAlgorithms = new LinkedList();

   public AbstractTransportSecurity()
   {
   }

   /**
    * The superclass handles the element first, and a missing or blank TransportSecurityProtocol
    * makes this constructor throw CPPAParserException.
    */
   public AbstractTransportSecurity(Element security) throws CPPAParserException
   {
      super(security);
      parseTransportSecurity(security);
   }

   public String getTransportSecurityProtocol()
   {
      return transportSecProtocol;
   }

   public void setTransportSecurityProtocol(String protocol)
   {
      transportSecProtocol = protocol;
   }

   public String getTransportSecurityProtocolVersion()
   {
      return transportSecProtocolVersion;
   }

   public void setTransportSecurityProtocolVersion(String protocolVersion)
   {
      transportSecProtocolVersion = protocolVersion;
   }

   public Collection getEncryptionAlgorithms()
   {
      // Callers get a read-only view, so the list changes only through addEncryptionAlgorithm and
      // removeAllEncryptionAlgorithms.
      return Collections.unmodifiableCollection(encryptionAlgorithms);
   }

   public void addEncryptionAlgorithm(EncryptionAlgorithm alg)
   {
      encryptionAlgorithms.add(alg);
   }

   public void removeAllEncryptionAlgorithms()
   {
      encryptionAlgorithms.clear();
   }

   private void parseTransportSecurity(Element security)
         throws CPPAParserException
   {
      parseTransportSecurityProtocol(security);
      parseEncryptionAlgorithms(security);
   }

   private void parseTransportSecurityProtocol(Element security)
         throws CPPAParserException
   {
      // Only the first matching direct child is read, and any further TransportSecurityProtocol
      // children are ignored.
      Element tsp = XMLUtil.getFirstChildElementNS(security,
            "TransportSecurityProtocol", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

      if (tsp == null)
         throw new CPPAParserException("TransportSecurityProtocol element is missing");

      transportSecProtocol = XMLUtil.getChildCharacterData(tsp);

      if (StringUtil.isNullEmptyOrBlank(transportSecProtocol))
         throw new CPPAParserException("TransportSecurityProtocol element is empty");

      // DOM returns an empty string rather than null when the attribute is absent, so the version
      // may be empty, which appendTransportSecurityProtocol treats as no version.
      transportSecProtocolVersion = tsp.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            "version");
   }

   private void parseEncryptionAlgorithms(Element security)
         throws CPPAParserException
   {
      // getElementsByTagNameNS searches all descendants in document order, not only direct
      // children, so nested EncryptionAlgorithm elements are collected too.
      NodeList nodeList = security.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            "EncryptionAlgorithm");

      EncryptionAlgorithm alg = null;

      for (int i = 0; i < nodeList.getLength(); i++)
      {
         alg = new EncryptionAlgorithm((Element) nodeList.item(i));
         encryptionAlgorithms.add(alg);
      }
   }

   protected void appendTransportSecurityProtocol(Element transportSecurity)
   {
      NodeName protocolName = new NodeName("TransportSecurityProtocol", CPPAConstants.CPPA_NAMESPACE);

      Element protocol = transportSecurity.getOwnerDocument().createElementNS(protocolName.getURI(),
            protocolName.getQualifiedName());

      XMLUtil.setText(protocol, getTransportSecurityProtocol());
      
      // A null, empty or blank version is skipped, so no empty version attribute is written.
      if (!StringUtil.isNullEmptyOrBlank(getTransportSecurityProtocolVersion()))
      {
         NodeName protocolVerName = new NodeName("version", CPPAConstants.CPPA_NAMESPACE);
	      protocol.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", protocolVerName.getQualifiedName(), getTransportSecurityProtocolVersion());
      }
      
      transportSecurity.appendChild(protocol);
   }

   protected void appendEncryptionAlgorithms(Element transportSecurity, Document parentDoc) throws CPPAException
   {
      // With no algorithms nothing is appended; otherwise elements follow the list's insertion
      // order.
      if (getEncryptionAlgorithms().size() > 0)
      {
         Iterator it = getEncryptionAlgorithms().iterator();
         EncryptionAlgorithm encAlg = null;
         while(it.hasNext())
         {
            encAlg = (EncryptionAlgorithm)it.next();
            // DOM appendChild requires the new node to belong to the same document as
            // transportSecurity, so parentDoc must be that document.
            transportSecurity.appendChild(encAlg.populateElement(parentDoc));
         }
      }
   }
}

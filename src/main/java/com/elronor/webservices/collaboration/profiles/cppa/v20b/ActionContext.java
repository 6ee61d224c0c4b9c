package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class used to represent the ActionContext element.
 */
public class ActionContext extends AbstractCpaElement
{
   private String               binaryCollaboration;
   private String               businessTransactionActivity;
   private String               requestOrResponseAction;
   private CollaborationActivity collabActivity;

   /**
    * All fields start null. populateElement throws until the three required attributes are set.
    */
   public ActionContext() {}

   /**
    * Fails with CPPAParserException if binaryCollaboration, businessTransactionActivity or
    * requestOrResponseAction is absent or blank.
    */
   public ActionContext(Element actionContext) throws CPPAParserException
   {
      super(actionContext);
      parseActionContext(actionContext);
   }

   public String getBinaryCollaboration()
   {
      return binaryCollaboration;
   }

   public void setBinaryCollaboration(String binaryCollaboration)
   {
      this.binaryCollaboration = binaryCollaboration;
   }

   public String getBusinessTransactionActivity()
   {
      return businessTransactionActivity;
   }

   public void setBusinessTransactionActivity(String businessTransactionActivity)
   {
      this.businessTransactionActivity = businessTransactionActivity;
   }

   public String getRequestOrResponseAction()
   {
      return requestOrResponseAction;
   }

   /**
    * Sets the request or response action.
    * 
    * @param requestOrResponseAction The request or response action.
    */
   public void setRequestOrResponseAction(String requestOrResponseAction)
   {
      this.requestOrResponseAction = requestOrResponseAction;
   }

   /**
    * Gets the collaboration activity.
    * 
    * @return the collaboration activity
    */
   public CollaborationActivity getCollaborationActivity()
   {
      return collabActivity;
   }

   /**
    * Sets the collaboration activity.
    * 
    * @param collabAct The collaboration activity.
    */
   public void setCollaborationActivity(CollaborationActivity collabAct)
   {
      collabActivity = collabAct;
   }

   /**
    * Parses the ActionContext element and all its children building the data
    * structure.
    * 
    * @param actionContext The ActionContext XML element.
    */
   private void parseActionContext(Element actionContext)
         throws CPPAParserException
   {
      // The three required attributes are checked before the nested CollaborationActivity is
      // parsed. A missing attribute fails before any child element is processed.
      parseBinaryCollaboration(actionContext);
      parseBusinessTransactionActivity(actionContext);
      parseRequestOrResponseAction(actionContext);
      parseCollabActivityName(actionContext);
   }

   /**
    * Parses the binary collaboration.
    * 
    * @param actionContext The ActionContext XML element.
    */
   private void parseBinaryCollaboration(Element actionContext)
         throws CPPAParserException
   {
      // Read by namespace. An unprefixed attribute belongs to no namespace in DOM, so it is not
      // found here and parsing fails.
      binaryCollaboration = actionContext.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            "binaryCollaboration");

      if (StringUtil.isNullEmptyOrBlank(binaryCollaboration))
         throw new CPPAParserException("binaryCollaboration attribute is not present or empty");
   }

   /**
    * Parses the business transaction activity.
    * 
    * @param actionContext The ActionContext XML element.
    */
   private void parseBusinessTransactionActivity(Element actionContext)
         throws CPPAParserException
   {
      businessTransactionActivity = actionContext.getAttributeNS(
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "businessTransactionActivity");

      if (StringUtil.isNullEmptyOrBlank(businessTransactionActivity))
         throw new CPPAParserException("businessTransactionActivity attribute is not present or empty");
   }

   /**
    * Parses the request or response action.
    * 
    * @param actionContext The ActionContext XML element.
    */
   private void parseRequestOrResponseAction(Element actionContext)
         throws CPPAParserException
   {
      requestOrResponseAction = actionContext.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd",
            "requestOrResponseAction");

      if (StringUtil.isNullEmptyOrBlank(requestOrResponseAction))
         throw new CPPAParserException("requestOrResponseAction attribute is not present or empty");
   }

   /**
    * Parses the collaboration activity structure.
    * 
    * @param actionContext The ActionContext XML element.
    */
   private void parseCollabActivityName(Element actionContext)
         throws CPPAParserException
   {
      // CollaborationActivity is optional and stays null when absent. Only the first matching
      // child is used.
      Element ca = XMLUtil.getFirstChildElementNS(actionContext,
            "CollaborationActivity", "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd");

      if (ca != null)
         collabActivity = new CollaborationActivity(ca);
   }

   /**
    * Determines if the given element should be parsed by this object.
    * 
    * @param element The element to compare with the current object.
    */
   @Override
   protected boolean isCorrectType(Element element)
   {
      // Matches on namespace URI and local name, so any prefix bound to the CPPA namespace is
      // accepted.
      return element != null
            && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI())
            && "ActionContext".equals(element.getLocalName());
   }

   /**
    * Method used by aggregating classes to populate this CPPAElement
    * 
    * @return the root element of this object
    * @throws CPPAException
    */
   @Override
   protected Element populateElement(Document parentDoc) throws CPPAException
   {
      // Setters accept any value, so the parse-time rules are enforced again here. The message
      // shows the rejected value, either null or the blank text.
      if (StringUtil.isNullEmptyOrBlank(binaryCollaboration))
         throw new CPPAException("binaryCollaboration attribute value cannot be " + binaryCollaboration);

      if (StringUtil.isNullEmptyOrBlank(businessTransactionActivity))
         throw new CPPAException("businessTransactionActivity attribute value cannot be " + businessTransactionActivity);

      if (StringUtil.isNullEmptyOrBlank(requestOrResponseAction))
         throw new CPPAException("requestOrResponseAction attribute value cannot be " + requestOrResponseAction);

      Element actionContext = createElement(parentDoc);

      NodeName binaryCollabName = new NodeName("binaryCollaboration", CPPAConstants.CPPA_NAMESPACE);
      // Written with the namespace and the prefixed name from NodeName, so the attribute can be
      // read back by parseBinaryCollaboration.
      actionContext.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", binaryCollabName.getQualifiedName(), binaryCollaboration);

      NodeName bizTransName = new NodeName("businessTransactionActivity", CPPAConstants.CPPA_NAMESPACE);
      actionContext.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", bizTransName.getQualifiedName(), businessTransactionActivity);

      NodeName reqName = new NodeName("requestOrResponseAction", CPPAConstants.CPPA_NAMESPACE);
      actionContext.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", reqName.getQualifiedName(), requestOrResponseAction);
      
      // Omitted entirely when null, matching the optional parse.
      if (collabActivity != null)
         actionContext.appendChild(collabActivity.populateElement(parentDoc));
      
      return actionContext;
   }

   /**
    * Returns the root node name for this element that can be passed in the
    * createElement method to construct a new Element object.
    * 
    * @return the name for the root element of this CPPAElement
    */
   @Override
   protected NodeName getNodeName()
   {
      return new NodeName("ActionContext", CPPAConstants.CPPA_NAMESPACE);
   }
}

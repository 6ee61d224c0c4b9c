/*
 * Reads and writes the XML used to import and export profiles, using dom4j elements. On import,
 * the get helpers pull text, numbers, flags and passwords out of elements and fall back to a
 * caller default when a value is absent or malformed. Problems are reported through the shared
 * ImportExportDetails and, when the console flag is set, also printed to standard output. On
 * export, the create helpers build namespaced elements, and passwords are encrypted with the same
 * key later used to decrypt them. setPickupParsingRules rewrites the sender and receiver parse
 * actions of one exchange point in the shared action tree, and the attribute helpers turn
 * property-template values into XML and back.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.IAttributesHolder;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.PropertyTemplate;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.util.Encryption;
import com.elronor.util.Pair;
import com.elronor.util.StringConstant;
import com.elronor.util.UnitOfTime;
import com.elronor.xml.Dom4jUtil;
import com.fortify.annotations.FortifyPrivate;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class ProfileIoUtil
{
    /**
     * Carries debug detail only; user-facing warnings go through warn and info, which write to
     * details.
     */
    private static final Logger logger = Logger.getLogger(ProfileIoUtil.class);
    /**
     * Collects every warning and info message; getImportExportDetails hands the same object to
     * callers.
     */
    private ImportExportDetails details;
    /**
     * When true, warn and info also echo their message to standard output through con.
     */
    private boolean useConsole;

    public ProfileIoUtil(ImportExportDetails details, boolean useConsole)
    {
        this.details = details;
        this.useConsole = useConsole;
    }


    public String getPassword(Element parentElement)
    {
      // Reads a child element named Password.
      return getPassword(parentElement, "Password");
    }

    public String getPassword(Element parentElement, String passwdElementName)
    {
      // A missing element gives an empty string, not null, so callers can compare or trim without
      // a null check.
      Element passwordElement = parentElement.element(passwdElementName);
      if (passwordElement == null) {
        if (logger.isDebugEnabled()) {
          logger.debug(passwdElementName + " element not found under: " + parentElement.getName());
        }
        return "";
      }

      String password = passwordElement.getText();
      // Only the exact attribute text true triggers decryption; an absent attribute counts as an
      // empty string and leaves the text as stored.
      if (passwordElement.attributeValue("encrypted", "").equals("true")) {
        // Encrypted but blank text makes decryptPassword return null, so this method can return
        // null as well as an empty string.
        password = decryptPassword(password);
      }
      return password;
    }

    /**
     * One shared key serves both encryptPassword and decryptPassword, so a password exported here
     * can only be read back by code using the same key.
     */
    @FortifyPrivate
    protected static final String PASSWORD_KEY = "<PASSWORD_KEY>";

    public String decryptPassword(String encrypted)
    {
      // Blank input returns null instead of reaching the decryptor.
      if (StringUtil.isNullEmptyOrBlank(encrypted)) {
        return null;
      }
      return Encryption.getInstance().decrypt(PASSWORD_KEY, encrypted);
    }

    public String encryptPassword(String password)
    {
      // Null or empty input is returned unchanged, so an empty password stays empty in the export.
      return (StringUtil.isNullOrEmpty(password)) ? password : Encryption.getInstance().encrypt(PASSWORD_KEY, password);
    }

    public String getElementTextTrim(Element element)
    {
      if (element == null) {
        return null;
      }
      // Surrounding whitespace is stripped, for example text with spaces and newlines around abc
      // gives abc.
      return element.getText().trim();
    }

    /**
     * The required flag only chooses between a user-facing warning and a debug log; both cases
     * return an empty string.
     */
    public String getChildElementText(Element parentElement, ProfileConstant childElementName, boolean required)
    {
      Element childElement = parentElement.element(childElementName.getValue());
      if (childElement == null) {
        if (required)
          warn("Required element missing: " + childElementName.getValue());
        else if (logger.isDebugEnabled()) {
          logger.debug("Element not present: " + childElementName.getValue());
        }
        return "";
      }
      return childElement.getText();
    }

    public String getChildElementTextTrim(Element parentElement, ProfileConstant childElementName, boolean required)
    {
      // Safe to trim because getChildElementText returns an empty string instead of null when the
      // child is missing.
      return getChildElementText(parentElement, childElementName, required).trim();
    }

    /**
     * Gathers all same-named children and orders their trimmed text by an integer ordinal
     * attribute.
     */
    public List<String> getChildElementsListTextTrim(Element parentElement, ProfileConstant childElementName, ProfileConstant ordinalAttributeName, boolean required)
    {
      List<Element> elements = parentElement.elements(childElementName.getValue());
      if (elements.size() == 0) {
        if (required)
          warn("Required element missing: " + childElementName.getValue());
        else if (logger.isDebugEnabled()) {
          logger.debug("Element not present: " + childElementName.getValue());
        }
        // Returns an immutable empty list, so callers must not add to the result.
        return Collections.emptyList();
      }

      List<Pair<Integer, String>> intermediate = new ArrayList<Pair<Integer, String>>(elements.size());
      for (Element element : elements) {
        // A missing or non-numeric ordinal counts as 0, so such entries sort before entries
        // numbered 1 and up.
        int ordinal = getAttributeIntValue(element, ordinalAttributeName, 0);
        String value = element.getText().trim();
        intermediate.add(Pair.<Integer, String>create(Integer.valueOf(ordinal), value));
      }

      // Collections.sort is stable, so children with equal ordinals keep document order; ordinals
      // 2, none and 1 give the values in the order none, 1, 2.
      Collections.sort(intermediate, new Comparator<Pair<Integer, String>>() {
        public int compare(Pair<Integer, String> o1, Pair<Integer, String> o2) {
          return o1.getLeft().compareTo(o2.getLeft());
        }
      });
      List<String> result = new ArrayList<>(intermediate.size());
      for (Pair<Integer, String> pair : intermediate) {
        result.add(pair.getRight());
      }
      return result;
    }

    public boolean getChildElementBoolValue(Element parentElement, ProfileConstant childElementName, boolean defaultValue) {
      // Passed as not required, so an absent child never raises a user warning, only a debug
      // message.
      String value = getChildElementTextTrim(parentElement, childElementName, false);
      if (StringUtil.isNullEmptyOrBlank(value)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Child element '" + childElementName.getValue() + "' missing from '" + 
            parentElement.getName() + "' element; using default value: " + defaultValue);
        }
        return defaultValue;
      }

      // Matching is exact and case-sensitive: TRUE or yes fall through to the default.
      if ("true".equals(value))
        return true;
      if ("false".equals(value))
      {
        return false;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Child element '" + childElementName.getValue() + "' under element '" + 
          parentElement.getName() + "' contained '" + value + "' instead of 'true' or 'false'; using default value: " + 
          defaultValue);
      }
      return defaultValue;
    }

    public int getChildElementIntValue(Element parentElement, ProfileConstant childElementName, int defaultValue)
    {
      // Read as required, so a missing child produces two warnings, one for the missing element
      // and one for the default used.
      String s = getChildElementTextTrim(parentElement, childElementName, true);
      if (s.isEmpty()) {
        warn("Using default value for " + childElementName + "; " + defaultValue);
        return defaultValue;
      }
      try {
        // Unlike the attribute parsers, a bad number here is reported as a user warning with the
        // exception attached.
        return Integer.parseInt(s);
      } catch (NumberFormatException e) {
        warn("Unable to parse integer value for element " + childElementName.getValue() + "; Using default value " + defaultValue, e);
      }return defaultValue;
    }

    public long getAttributeLongValue(Element element, ProfileConstant attributeName, long defaultValue)
    {
      String value = element.attributeValue(attributeName.getValue());
      // A missing or blank attribute falls back to the default; parse failures below are logged
      // only at debug level and never reach details.
      if (StringUtil.isNullEmptyOrBlank(value)) {
        if (logger.isDebugEnabled())
        {
          logger.debug("Attribute '" + attributeName.getValue() + "' missing from '" + 
            element.getName() + "' element; using default value: " + defaultValue);
        }
        return defaultValue;
      }
      try
      {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + element.getName() + "' contained '" + 
            value + "' instead of a long integer; using default value: " + defaultValue);
        }
      }
      return defaultValue;
    }

    public float getAttributeFloatValue(Element element, ProfileConstant attributeName, float defaultValue)
    {
      String value = element.attributeValue(attributeName.getValue());
      if (StringUtil.isNullEmptyOrBlank(value)) {
        if (logger.isDebugEnabled())
        {
          logger.debug("Attribute '" + attributeName.getValue() + "' missing from '" + element.getName() + "' element; using default value: " + defaultValue);
        }

        return defaultValue;
      }
      try
      {
        // Float.parseFloat accepts forms such as 1e3 or a trailing f, so those parse as numbers
        // instead of falling back.
        return Float.parseFloat(value);
      } catch (NumberFormatException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + element.getName() + "' contained '" + 
            value + "' instead of a float; using default value: " + defaultValue);
        }
      }
      return defaultValue;
    }

    public boolean getAttributeBoolValue(Element element, ProfileConstant attributeName, boolean defaultValue)
    {
      String value = element.attributeValue(attributeName.getValue());
      if (StringUtil.isNullEmptyOrBlank(value)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' missing from '" + 
            element.getName() + "' element; using default value: " + defaultValue);
        }
        return defaultValue;
      }

      // Same exact, case-sensitive matching as getChildElementBoolValue.
      if ("true".equals(value))
        return true;
      if ("false".equals(value))
      {
        return false;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + 
          element.getName() + "' contained '" + value + "' instead of 'true' or 'false'; using default value: " + defaultValue);
      }

      return defaultValue;
    }

    public String getAttributeStringValue(Element element, ProfileConstant attributeName, String defaultValue)
    {
      String value = element.attributeValue(attributeName.getValue());
      // Only a missing attribute gives the default; an attribute present with empty text returns
      // the empty string.
      if (value == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' missing from '" + element.getName() + "' element; using default value: " + defaultValue);
        }
        return defaultValue;
      }
      return value;
    }

    public int getAttributeIntValue(Element element, ProfileConstant attributeName, int defaultValue) {
      String value = element.attributeValue(attributeName.getValue());
      // Returns the default silently, with no debug log, when the attribute is missing or blank.
      if (StringUtil.isNullEmptyOrBlank(value)) {
        return defaultValue;
      }
      try
      {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + element.getName() + "' contained '" + 
            value + "' instead of an integer; using default value: " + defaultValue);
        }
      }
      return defaultValue;
    }

    /**
     * The default is narrowed to int seconds before use. An absent attribute with a two-minute
     * default gives 120 seconds, "90" gives 90 seconds, and "30.0", as the export writes seconds,
     * gives 30 seconds.
     */
    public UnitOfTime getAttributeSecsValue(Element element, ProfileConstant attributeName, UnitOfTime defaultValue)
    {
      try {
        // A missing attribute makes Float.parseFloat throw NullPointerException and bad text
        // throws NumberFormatException; both land in the catch below.
        return UnitOfTime.createSeconds(Float.parseFloat(element.attributeValue(attributeName.getValue())));
      } catch (RuntimeException e) {
        // Any fractional part of the default's seconds is dropped by the int cast, for example 2.5
        // seconds becomes 2.
        return UnitOfTime.createSeconds((int)defaultValue.toSeconds());
      }
    }

    public String getLastPieceFromUrlPath(URL url)
    {
      // URL.getPath excludes the query and fragment, so a URL ending in /in/orders.xml?x=1 yields
      // orders.xml.
      String urlPath = url.getPath();
      File pathFile = new File(urlPath);
      return pathFile.getName();
    }

    public void setPickupParsingRules(ExchangePoint exchangePoint, String parseType, Element xmlRoutings)
    {
      // A null parse type leaves the action tree untouched.
      if (parseType == null) {
        return;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Setting pickup parsing rules");
      }
      // The tree is taken for update and must end in either updateActionTree or releaseActionTree;
      // each path below does one of them.
      ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
      try
      {
        ActionNode addressNode = (ActionNode)tree.findFirstNode("SenderReceiver");
        // Transport nodes are keyed by the exchange point id as text, so calling again for the
        // same exchange point reuses its node.
        ActionNode transportNode = (ActionNode)addressNode.findFirstNode(exchangePoint.getIdAsString());
        if (transportNode == null)
        {
          transportNode = new ActionNode(exchangePoint.getIdAsString());
          addressNode.addChildNode(transportNode);
          // A new node only applies to messages whose ConsumptionExchangePointId metadata equals
          // this exchange point's id.
          transportNode.setSelectionCriteria(new CompareOperator(Operation.EQUALS, new MetadataOperand("ConsumptionExchangePointId"), new ValueOperand(exchangePoint.getIdAsString())));
        }

        // Case-insensitive: edi or EDI select EDI parsing; any other non-null type is treated as
        // XML.
        boolean isEdi = "edi".equalsIgnoreCase(parseType);
        // The sender branch is rebuilt first, then the receiver branch.
        modifyParseAction(true, isEdi, transportNode, xmlRoutings);

        modifyParseAction(false, isEdi, transportNode, xmlRoutings);

        ActionManager.getInstance().updateActionTree(tree);
      } catch (Exception e) {
        // If any step throws, the edits are discarded by releasing the tree instead of saving it.
        logger.warn("Exception thrown in set pickup parsing rules ", e);
        ActionManager.getInstance().releaseActionTree(tree);
      }
    }

    private void modifyParseAction(boolean isSender, boolean isEdi, ActionNode transportNode, Element xmlRoutings)
    {
      // The child node name sender or receiver selects which routing id this branch extracts.
      String senderOrReceiver = isSender ? "sender" : "receiver";
      ActionNode actionNode = (ActionNode)transportNode.findFirstNode(senderOrReceiver);
      if (actionNode == null)
      {
        actionNode = new ActionNode(senderOrReceiver);
        transportNode.addChildNode(actionNode);
      }
      // Clearing criteria and actions makes each call replace the branch's previous rules instead
      // of adding to them.
      actionNode.setSelectionCriteria(null);
      actionNode.removeAllActions();
      if (isEdi) {
        ParseEdiAction ediAction = new ParseEdiAction();
        // Each EDI action parses only its own side's routing id, so the sender node never sets the
        // receiver id and the other way round.
        if (isSender) {
          ediAction.enableSenderRoutingIdParsing();
          ediAction.disableReceiverRoutingIdParsing();
        }
        else {
          ediAction.enableReceiverRoutingIdParsing();
          ediAction.disableSenderRoutingIdParsing();
        }
        actionNode.addAction(ediAction);
      } else {
        // For XML, the branch ends up with one parse action per accepted routing, or none when
        // xmlRoutings is null or all are skipped.
        addParseXmlAction(xmlRoutings, actionNode, isSender);
      }
    }

    /**
     * Serves two roles: with a node it adds one ParseXMLAction per routing, and with a null node
     * it only reports whether any routing would be used.
     */
    private boolean addParseXmlAction(Element xmlRoutings, ActionNode actionNode, boolean isSender) {
      if (xmlRoutings == null) {
        return false;
      }

      boolean foundAny = false;
      for (Iterator it = xmlRoutings.elementIterator("XMLRouting"); it.hasNext(); ) {
        Element xmlRouting = (Element)it.next();
        String name = xmlRouting.attributeValue("name");
        // The check is case-sensitive, so a name containing Rosettanet with a lowercase n is not
        // skipped.
        if ((name != null) && (name.contains("RosettaNet")))
        {
          // The warning is also emitted when only checking, so hasAnyValidXmlRoutings reports
          // skipped routings too.
          warn("Ignoring RosettaNet XML routing: " + name + "; Please check your Rosettanet configuration after the import is complete.");
        }
        else
        {
          ProfileConstant childElementName = isSender ? ProfileConstant.SENDER : ProfileConstant.RECEIVER;
          // A routing without the Sender or Receiver child still counts: a warning is raised and
          // an empty XPath is used.
          String xpath = getChildElementTextTrim(xmlRouting, childElementName, true);
          if (actionNode != null) {
            String metadataName = isSender ? "SenderRoutingId" : "ReceiverRoutingId";
            ParseXMLAction action = new ParseXMLAction(metadataName, xpath);
            actionNode.addAction(action);
          }
          // Set for every routing not skipped, even when no node was given, which is what makes
          // the check mode work.
          foundAny = true;
        }
      }
      return foundAny;
    }

    public boolean hasAnyValidXmlRoutings(Element xmlRoutings)
    {
      // Checks the Sender child of each routing, so routings missing it add warnings during the
      // check.
      return addParseXmlAction(xmlRoutings, null, true);
    }

    public void warn(String msg) {
      details.warn(msg);
      if (this.useConsole) {
        con(msg);
      }
    }

    /**
     * The throwable goes only to details; the console copy shows just the message.
     */
    public void warn(String msg, Throwable t)
    {
      details.warn(msg, t);
      if (this.useConsole) {
        con(msg);
      }
    }

    public void info(String msg) {
      details.info(msg);
      if (this.useConsole) {
        con(msg);
      }
    }

    protected static void con(String msg)
    {
      System.out.println(msg);
    }

    protected void addUsernamePasswordElements(Element element, UsernamePasswordCredentials upc)
    {
      // A null credentials object adds nothing to the element.
      if (upc == null) {
        return;
      }
      // Blank parts are left out, so an element may end up with only a username, only a password,
      // or neither.
      if (!StringUtil.isNullEmptyOrBlank(upc.getUsername())) {
        element.add(createCommunityProfileElement(ProfileConstant.USERNAME, upc.getUsername()));
      }
      if (!StringUtil.isNullEmptyOrBlank(upc.getPassword())) {
        // The password is written encrypted and flagged with the ENCRYPTED attribute so a reader
        // can tell it must be decrypted.
        String encryptedPasswd = encryptPassword(upc.getPassword());
        Element passwdElement = createCommunityProfileElement(ProfileConstant.PASSWORD, encryptedPasswd);
        passwdElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
        element.add(passwdElement);
      }
    }

    protected Element createRootElement(StringConstant name, Namespace namespace) {
      // Passing null adds no text node, giving an empty container element ready for children.
      return createElement(name, null, namespace);
    }

    protected Element createCommunityProfileElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_ICP);
    }

    protected Element createCommunityProfileElement(StringConstant name, Object value) {
      // Namespace-specific factories come in pairs: the value form always adds text, for example
      // the number 5 becomes 5 and null becomes an empty string, while the nameless form adds
      // none.
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_ICP);
    }

    protected Element createIppElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_IPP);
    }

    protected Element createIppElement(StringConstant name) {
      return createElement(name, null, ProfileConstant.NS_IPP);
    }

    public Element createCopElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_COP);
    }

    protected Element createCopElement(String name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_COP);
    }

    public Element createCopElement(StringConstant name) {
      return createElement(name, null, ProfileConstant.NS_COP);
    }

    protected Element createCopElement(String name) {
      return createElement(name, null, ProfileConstant.NS_COP);
    }

    protected Element createCRElement(StringConstant name) {
      return createElement(name, null, ProfileConstant.NS_CR);
    }

    protected Element createCRElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_CR);
    }

    public Element createMATElement(StringConstant name) {
      return createElement(name, null, ProfileConstant.NS_MAT);
    }

    public Element createMATElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_MAT);
    }

    public Element createAttributeElement(StringConstant name)
    {
      return createElement(name, null, ProfileConstant.NS_ATTRIBUTE);
    }

    public Element createAttributeElement(StringConstant name, Object value)
    {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_ATTRIBUTE);
    }

    public Element createB2BiElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_B2Bi);
    }

    public Element createDocumentServiceElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_DocService);
    }

    public Element createDocumentServiceElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_DocService);
    }

    public Element createProcessingStepElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_PsProfile);
    }

    public Element createMetadataProfileElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_MDProfile);
    }

    public Element createMetadataProfileElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_MDProfile);
    }

    public Element createIpWhitelistElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_IpW);
    }

    public Element createIpWhitelistElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_IpW);
    }

    public Element createEmbeddedServersElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_ES);
    }

    public Element createEmbeddedServersElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_ES);
    }

    public Element createDmzElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_DMZ);
    }

    public Element createDmzElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_DMZ);
    }

    public Element createAgreementsElement(StringConstant name) {
      return createRootElement(name, ProfileConstant.NS_Agreements);
    }

    public Element createAgreementsElement(StringConstant name, Object value) {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_Agreements);
    }

    protected Element createUserAdminElement(StringConstant name, Object value)
    {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_SYS);
    }

    public Element createUserAdminElement(StringConstant name)
    {
      return createElement(name, null, ProfileConstant.NS_SYS);
    }

    public Element createTxElement(StringConstant name)
    {
      return createElement(name, null, ProfileConstant.NS_TX);
    }

    public Element createTxElement(String name)
    {
      return createElement(name, null, ProfileConstant.NS_TX);
    }

    public Element createTxElement(StringConstant name, Object value)
    {
      return createElement(name, convertObjectToString(value), ProfileConstant.NS_TX);
    }

    public Element createTe2TxElement(StringConstant name) {
      return createElement(name, null, ProfileConstant.NS_TE2TX);
    }

    protected Element createElement(StringConstant name, String value, Namespace nameSpace)
    {
      Element element = Dom4jUtil.createElement(name, nameSpace);
      // A null value means no text node at all, which differs from the empty text added when a
      // value variant receives null.
      if (value != null) {
        element.addText(value);
      }
      return element;
    }

    protected Element createElement(String name, String value, Namespace nameSpace) {
      Element element = Dom4jUtil.createElement(name, nameSpace);
      if (value != null) {
        element.addText(value);
      }
      return element;
    }

    private String convertObjectToString(Object value) {
      // String.valueOf renders numbers and booleans as their usual text, for example true or 42.
      return value != null ? String.valueOf(value) : "";
    }

    public ImportExportDetails getImportExportDetails()
    {
      return this.details;
    }

    /**
     * Builds PropertyTemplate, then Name and Fields, then one Field per valued field holding Name
     * and a Values list, in the layout getAttributesValueList reads back.
     */
    public Element createAttributesValueElement(String templateName, IAttributesHolder objectContainingAttributes)
    {
      Element templateElement = createAttributeElement(ProfileConstant.PROPERTY_TEMPLATE);
      PropertyTemplate template = PropertyTemplateManager.getInstance().getPropertyTemplateByName(templateName);
      // An unknown template name yields an empty PropertyTemplate element, which import later
      // treats as having no attributes.
      if (template != null) {
        templateElement.add(createAttributeElement(ProfileConstant.PROPERTY_TEMPLATE_NAME, template.getName()));
        Element fieldsElement = createAttributeElement(ProfileConstant.PROPERTY_FIELDS);
        for (PropertyField field : template.getFields()) {
          PropertyFieldValue propertyFieldValue = objectContainingAttributes.getAttributeValueObject(field);
          // Fields with no value object are left out of the export altogether.
          if (propertyFieldValue == null)
          {
            continue;
          }
          Element fieldElement = createAttributeElement(ProfileConstant.PROPERTY_FIELD);
          fieldElement.add(createAttributeElement(ProfileConstant.PROPERTY_FIELD_NAME, field.getName()));
          // A field whose value list is empty is still written, with just its Name, so import
          // restores it with an empty list.
          if (!CollectionUtil.isNullOrEmpty(propertyFieldValue.getValues()))
          {
            Element valueParentElement = createAttributeElement(ProfileConstant.VALUES_ELEMENT);
            for (String value : propertyFieldValue.getValues()) {
              Dom4jUtil.addChild(valueParentElement, ProfileConstant.VALUE_ELEMENT, value);
            }
            fieldElement.add(valueParentElement);
          }
          fieldsElement.add(fieldElement);
        }
        templateElement.add(fieldsElement);
      }
      return templateElement;
    }

    /**
     * Returns fields in document order thanks to the LinkedHashMap; any structural problem before
     * the field loop returns an empty map after a warning.
     */
    public Map<PropertyField, List<String>> getAttributesValueList(Element root) {
      LinkedHashMap<PropertyField, List<String>> valuesMap = new LinkedHashMap<>();
      if (root == null) {
        return valuesMap;
      }
      Element templateElement = root.element(ProfileConstant.PROPERTY_TEMPLATE.getValue());
      if (templateElement == null) {
        return valuesMap;
      }
      Element templateNameElement = templateElement.element(ProfileConstant.PROPERTY_TEMPLATE_NAME.getValue());
      if (templateNameElement == null) {
        warn("No Name element found in PropertyTemplate element");
        return valuesMap;
      }
      // The template is looked up by trimmed name, so padding around the name in the XML does not
      // matter.
      String templateName = templateNameElement.getText().trim();
      PropertyTemplate template = PropertyTemplateManager.getInstance().getPropertyTemplateByName(templateName);
      if (template == null) {
        warn("No template '" + templateName + "' defined.");
        return valuesMap;
      }
      Element fieldsElement = templateElement.element(ProfileConstant.PROPERTY_FIELDS.getValue());
      if (fieldsElement == null) {
        warn("No Fields element found in PropertyTemplate element");
        return valuesMap;
      }
      for (Element fieldElement : (java.util.List<Element>) fieldsElement.elements(ProfileConstant.PROPERTY_FIELD.getValue())) {
        Element fieldNameElement = fieldElement.element(ProfileConstant.PROPERTY_FIELD_NAME.getValue());
        if (fieldNameElement == null) {
          warn("No Name element found in Field element");
          continue;
        }
        String name = fieldNameElement.getText().trim();
        // Unknown field names are skipped with a warning instead of aborting the whole import.
        PropertyField field = template.getFieldByName(name);
        if (field == null) {
          warn("No field '" + name + "' defined in the template '" + templateName + "'.");
          continue;
        }
        Element fieldValuesElement = fieldElement.element(ProfileConstant.VALUES_ELEMENT.getValue());
        if (fieldValuesElement != null) {
          List<Element> valueElements = fieldValuesElement.elements(ProfileConstant.VALUE_ELEMENT.getValue());
          for (Element valueElement : valueElements) {
            String value = valueElement.getText().trim();
            // For enumerated fields, values outside the allowed set are dropped; if all are
            // dropped the field is absent from the map, while a field with no Values element maps
            // to an empty list.
            if ((field.isEnumerated()) && (!field.getValues().contains(value))) {
              warn("No value '" + value + "' defined in the enumeration of the field '" + name + "' for the template '" + templateName + "'.");
            }
            else {
              addAttributeValues(value, field, valuesMap);
            }
          }
        }
        else {
          // A null value registers the field with an empty list so it still appears in the result.
          addAttributeValues(null, field, valuesMap);
        }
      }
      return valuesMap;
    }

    /**
     * Appends to the field's existing list, so two Field elements with the same name merge; values
     * a then b give the list a, b.
     */
    private void addAttributeValues(String value, PropertyField field, Map<PropertyField, List<String>> map) {
      List<String> valuesList = map.get(field);
      if (valuesList == null) {
        valuesList = new ArrayList<>();
      }
      if (value != null) {
        valuesList.add(value);
      }
      // Putting back an existing key keeps its original position in the LinkedHashMap.
      map.put(field, valuesList);
    }

    public String getJavaIoTempDir() {
      // Reads the standard JVM system property, which can be overridden on the command line.
      return System.getProperty("java.io.tmpdir");
    }
}

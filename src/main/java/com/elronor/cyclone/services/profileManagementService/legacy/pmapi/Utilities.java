/*
 * Static helpers for a command-line profile export/import tool: they read XML files with dom4j,
 * find profile sections, write profiles to disk, open a client session and check that data sent to
 * the host with Set commands matches what the host returns for Get commands. Imported and exported
 * profile documents are kept in four static maps keyed by organization name, and command documents
 * in two static lists, until the validate methods consume them. Every comparison goes through
 * importReturnValues and exportReturnValues: a caller empties one side with clearResults, fills it
 * with a get*Values or store*Results method and then calls checkIfElementValuesMatch, which
 * compares the two lists position by position. All of this state is static, so every caller in the
 * process shares it, and messages are both printed to standard output and logged through log4j.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Community;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.AuthenticationException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.QueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.SearchBy;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NodeList;

public final class Utilities
{
   private static final Logger logger = Logger.getLogger (Utilities.class);

   // place to store a collection of Documents of the imported community. Later used for Validation.
   private static Map<String, Document> importedCommunityProfiles = new HashMap<String, Document> ();
   // place to store a collection of Documents of the exported community. Later used for Validation.
   private static Map<String, Document> exportedCommunityProfiles =
      new HashMap<String, Document> ();
   // place to store a collection of Document partners of the imported community. Later
   // used for Validation of the partners of the imported community
   private static Map<String, Document> importedPartnerProfiles =
      new HashMap<String, Document> ();
   // place to store a collection of Document partners of the exported community. Later
   // used for Validation of the partners of the exported community
   private static Map<String, Document> exportedPartnerProfiles =
      new HashMap<String, Document> ();

   // documents from Set commands (ex: SetProcessingStep) that will be used later for
   // validation
   private static List<CommandAndDocument> setProcessingStep =
      new ArrayList<CommandAndDocument> ();

   // documents from Get commands (ex: GetProcessingStep) that will be used later for
   // validation
   private static List<CommandAndDocument> getProcessingStep =
      new ArrayList<CommandAndDocument> ();

   /**
    * Flattened name and value strings gathered from the user's Set or import side;
    * checkIfElementValuesMatch compares it index by index against exportReturnValues, so the order
    * of the strings matters as much as their content.
    */
   private static List<String> importReturnValues = new ArrayList<String> ();
   /**
    * Flattened name and value strings gathered from the host's Get or export side, filled in the
    * same order as importReturnValues so that equal data lines up at equal indexes.
    */
   private static List<String> exportReturnValues = new ArrayList<String> ();

   /**
    * The class holds only static members, and the private constructor prevents instances from
    * being created.
    */
   private Utilities()
   {
   }

   /**
    * Accepts the document only when its root is named InterchangeCommunityProfile, compared
    * without case, so a root of "interchangecommunityprofile" also passes. A null document returns
    * null with no message. Any other root prints an error that includes the file name when one is
    * given, and returns null. Callers that pass null for fileName get a message with no file part.
    */
   protected static Element getInterChangeCommunityProfileRootElement (Document doc,
                                                                       String fileName)
   {
      if (doc == null)
      {
         return null;
      }

      String rootName = doc.getRootElement ().getName ();
      if (rootName != null
         && rootName.equalsIgnoreCase ("InterchangeCommunityProfile"))
      {
         return doc.getRootElement ();
      }

      displayAndLogMessage ("Error: Invalid XML Document" + ((fileName != null) ? " in file "
         + fileName : "") + ". Expecting " + "InterchangeCommunityProfile",
         true);
      return null;
   }

   /**
    * Partner counterpart of getInterChangeCommunityProfileRootElement: the root must be
    * OrganizationProfile, compared without case, or an error is printed and null is returned. A
    * null document returns null with no message.
    */
   protected static Element getInterChangePartnerProfileRootElement (Document doc,
                                                                     String fileName)
   {
      if (doc == null)
      {
         return null;
      }

      String rootName = doc.getRootElement ().getName ();
      if (rootName != null
         && rootName.equalsIgnoreCase ("OrganizationProfile"))
      {
         return doc.getRootElement ();
      }

      displayAndLogMessage ("Error: Invalid XML Document" + ((fileName != null) ? " in file "
         + fileName : "") + ". Expecting " + "OrganizationProfile",
         true);
      return null;
   }

   /**
    * Finds one of the four profile sections (AdministrativeInfo, RoutingIds, Transports,
    * BusinessProtocols) under a profile root. Under an OrganizationProfile root the direct
    * children are checked. Under an InterchangeCommunityProfile root the search goes one level
    * deeper, through the children of each child. A root with any other name leaves aRootElement
    * null, so nothing matches and null is returned.
    */
   protected static Element getElement (Element rootElement, String elementName)
   {
      if (rootElement == null || elementName == null)
      {
         return null;
      }

      String aRootElement = null;
      Element aElement = null;
      List elements = rootElement.elements ();
      if (rootElement.getName ().equalsIgnoreCase ("InterchangeCommunityProfile"))
      {
         aRootElement = "InterchangeCommunityProfile";
      }
      else if (rootElement.getName ().equalsIgnoreCase ("OrganizationProfile"))
      {
         aRootElement = "OrganizationProfile";
      }

      for (Object element : elements)
      {
         aElement = (Element) element;
         if ("InterchangeCommunityProfile".equalsIgnoreCase (aRootElement))
         {
            List<Element> orgProfileElements = aElement.elements ();
            for (Element orgProfileElement : orgProfileElements)
            {
               // ASSUMPTION: There could be more than one OrganizationProfile element in
               // an InterchangeCommunityProfile; only the first one is used
               Element found = getOrganizationalProfileElement (orgProfileElement, elementName);
               if (found != null)
               {
                  return found;
               }
            }
            // The first child of the community root that has children of its own decides the
            // result: if none of its children match, null is returned without checking later
            // siblings, so only that one embedded profile is searched. Children with no children
            // are skipped.
            if (!orgProfileElements.isEmpty ())
            {
               return null;
            }
         }
         else if ("OrganizationProfile".equalsIgnoreCase (aRootElement))
         {
            Element found = getOrganizationalProfileElement (aElement, elementName);
            if (found != null)
            {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * Returns aElement only when both its name and the requested name are the same one of the four
    * section names, compared without case; for example, a Transports element asked for
    * "transports" is returned. Any other pairing, including a section asked for under another
    * section's name, gives null.
    */
   protected static Element getOrganizationalProfileElement (Element aElement,
                                                             String elementName)
   {
      Element returnElement = null;

      if (aElement.getName ().equalsIgnoreCase ("AdministrativeInfo")
         && elementName.equalsIgnoreCase ("AdministrativeInfo"))
      {
         returnElement = aElement;
      }
      else if (aElement.getName ().equalsIgnoreCase ("RoutingIds")
         && elementName.equalsIgnoreCase ("RoutingIds"))
      {
         returnElement = aElement;
      }
      else if (aElement.getName ().equalsIgnoreCase ("Transports")
         && elementName.equalsIgnoreCase ("Transports"))
      {
         returnElement = aElement;
      }
      else if (aElement.getName ().equalsIgnoreCase ("BusinessProtocols")
         && elementName.equalsIgnoreCase ("BusinessProtocols"))
      {
         returnElement = aElement;
      }
      return returnElement;
   }

   /**
    * Returns the text of the first OrganizationName child of an AdministrativeInfo element. The
    * result is null when either argument is null, when the element is not AdministrativeInfo, when
    * elementName is not "OrganizationName", or when no such child exists. getStringValue joins the
    * text of all descendants.
    */
   protected static String getOrganizationName (Element adminInfoElement, String elementName)
   {
      String organizationName = null;
      if (adminInfoElement == null || elementName == null)
      {
         return null;
      }

      if (!adminInfoElement.getName ().equalsIgnoreCase ("AdministrativeInfo"))
      {
         return null;
      }

      List elements = adminInfoElement.elements ();
      String aName = null;
      Element element = null;
      for (Object element1 : elements)
      {
         element = (Element) element1;
         aName = element.getName ();
         // schema requires alphabetically ordered elements of
         // Administrative Info, here we simply find the orgName element
         if ("OrganizationName".equalsIgnoreCase (aName)
            && elementName.equalsIgnoreCase ("OrganizationName"))
         {
            organizationName = element.getStringValue ();
            break;
         }
      }
      return organizationName;
   }

   /**
    * Reports whether an AdministrativeInfo element has a child named by elementName, but only for
    * the four optional names CountryCode, CountryCodeName, PostalAddress and Notes. Any other name
    * returns false even when such a child exists.
    */
   protected static boolean checkForOptionalAdminInfoElement (Element adminInfoElement,
                                                              String elementName)
   {
      Element element = null;

      List elements = adminInfoElement.elements ();

      boolean returnValue = false;

      for (Object element1 : elements)
      {
         element = (Element) element1;

         if (element.getName ().equalsIgnoreCase ("CountryCode")
            && elementName.equalsIgnoreCase ("CountryCode"))
         {
            return true;
         }
         else if (element.getName ().equalsIgnoreCase ("CountryCodeName") &&
            elementName.equalsIgnoreCase ("CountryCodeName"))
         {
            return true;
         }
         else if (element.getName ().equalsIgnoreCase ("PostalAddress") &&
            elementName.equalsIgnoreCase ("PostalAddress"))
         {
            return true;
         }
         else
            if (element.getName ().equalsIgnoreCase ("Notes") &&
               elementName.equalsIgnoreCase ("Notes"))
         {
            return true;
         }
      }
      return returnValue;
   }

   /**
    * Treats a section as present only when it has at least one child element, so an element
    * holding only text or attributes counts as absent. The Transports and BusinessProtocols checks
    * rely on this to decide whether they compare a section at all.
    */
   protected static boolean checkForOptionalElement (Element element)
   {
      if (element == null)
      {
         return false;
      }
      List elements = element.elements ();
      return elements != null && elements.size () > 0;
   }

   /**
    * The direction argument is the label "Import" or "Export" that picks the list to fill. Callers
    * pass the return of clearResults, so that list is emptied before it is filled. If the element
    * is missing or has a different name, nothing is added and the list stays empty.
    */
   protected static void getAdminInfoValues (Element element, String elementName, String direction)
   {
      if (!parametersOK (element, elementName, direction))
      {
         return;
      }
      storeResults (element, elementName, direction);
   }

   /**
    * Same guard and dispatch as getAdminInfoValues, applied to a RoutingIds element; storeResults
    * routes it to storeRoutingIdResults.
    */
   protected static void getRoutingIDValues (Element element, String elementName, String direction)
   {
      if (!parametersOK (element, elementName, direction))
      {
         return;
      }
      storeResults (element, elementName, direction);
   }

   /**
    * Same guard and dispatch as getAdminInfoValues, applied to a Transports element; storeResults
    * routes it to storeTransportResults.
    */
   protected static void getTransportValues (Element element, String elementName, String direction)
   {
      if (!parametersOK (element, elementName, direction))
      {
         return;
      }
      storeResults (element, elementName, direction);
   }

   /**
    * Only the BusinessProtocols wrapper is checked against elementName. Each child is then passed
    * to storeResults under the name "BusinessProtocols", so storeBusinessProtocolsResults runs
    * once per child and all children append to the same list in document order.
    */
   protected static void getBusinessProtocolValues (Element element, String elementName,
                                                    String direction)
   {
      if (!parametersOK (element, elementName, direction))
      {
         return;
      }

      // iterate through "BusinessProtocol" wrapping elements
      List elements = element.elements ();
      for (Object element1 : elements)
      {
         Element businessProtocolsElement = (Element) element1;
         storeResults (businessProtocolsElement, elementName, direction);
      }
   }

   /**
    * The name test is case-insensitive. A null element, meaning the section was not found, fails
    * here, so the get*Values methods leave the list empty rather than throwing.
    */
   protected static boolean parametersOK (Element element, String elementName, String direction)
   {
      if (element == null || elementName == null || direction == null)
      {
         return false;
      }
      return element.getName ().equalsIgnoreCase (elementName);
   }

   /**
    * Returns the command attribute of a PluggableCommand root, or null after printing why. Checks
    * run in order: null document, missing root or root name, wrong root name, missing attribute.
    * In the last case the message is printed and the null attribute value is returned.
    */
   protected static String getPluggableCommand (Document doc, String fileName)
   {
      if (doc == null)
      {
         displayAndLogMessage ("Error: null XML Document " + fileName,
            true);
         return null;
      }

      if ((doc.getRootElement () == null) || (doc.getRootElement ().getName () == null))
      {
         displayAndLogMessage ("Error: No root element or root element name found in XML file " + fileName,
            true);
         return null;
      }

      String rootName = doc.getRootElement ().getName ();
      if (!rootName.equalsIgnoreCase ("PluggableCommand"))
      {
         displayAndLogMessage ("Error: File " + fileName + " does not contain " +
            "PluggableCommand" + " element",
            true);
         return null;
      }
      String commandAttr =
         doc.getRootElement ().attributeValue ("command");

      if (commandAttr == null)
      {
         displayAndLogMessage ("Error: File " + fileName + " does not contain a " +
            "command" + " in the " +
            "PluggableCommand" + " element", true);
      }
      return commandAttr;
   }

   /**
    * Scans only the direct children of the root and returns the "name" attribute of the first
    * child whose name is one of the seven listed artifact names, compared without case. The result
    * is null when no child qualifies or when that child has no name attribute.
    */
   protected static String findArtifactNameInGetXML (Document doc)
   {
      List dataElements = doc.getRootElement ().elements ();
      for (Object dataElement : dataElements)
      {
         Element aElement = (Element) dataElement;
         String elementName = aElement.getName ();
         if (elementName.equalsIgnoreCase ("DocumentServiceName")
            || elementName.equalsIgnoreCase ("MetadataProfileName")
            || elementName.equalsIgnoreCase ("ApplicationExtensionProfileName")
            || elementName.equalsIgnoreCase ("ProcessingStepName")
            || elementName.equalsIgnoreCase ("MetadataTemplateName")
            || elementName.equalsIgnoreCase ("PropertyTemplate")
            || elementName.equalsIgnoreCase ("MessageAttributeName"))
         {
            return aElement.attributeValue ("name");
         }
      }
      return null;
   }

   /**
    * For each direct child of the root, looks for one named grandchild in a fixed priority:
    * DocumentService (text of its "name" child), MetadataProfile ("Name" attribute),
    * eInvoiceServiceParameters ("partyName"), ProcessingStep ("name"), then ApplicationExtension
    * ("name"). The first child that holds any of these ends the search, even if the value found is
    * null. Element and attribute names are looked up exactly as written here.
    */
   protected static String findArtifactNameInSetXML (Document doc)
   {
      List dataElements = doc.getRootElement ().elements ();
      String name = null;

      for (Object dataElement : dataElements)
      {
         Element aElement = (Element) dataElement;
         Element docService =
            aElement.element ("DocumentService");
         if (docService != null)
         {
            Element docServiceName = docService.element ("name");
            if (docServiceName != null && docServiceName.getName () != null)
            {
               name = docServiceName.getStringValue ();
            }
            break;
         }
         Element metadataProfile =
            aElement.element ("MetadataProfile");
         if (metadataProfile != null)
         {
            name =
               metadataProfile.attributeValue ("Name");
            break;
         }

         Element eInvoiceSvcParameters =
            aElement.element ("eInvoiceServiceParameters");
         if (eInvoiceSvcParameters != null)
         {
            name =
               eInvoiceSvcParameters.attributeValue ("partyName");
            break;
         }

         Element processingStep =
            aElement.element ("ProcessingStep");
         if (processingStep != null)
         {
            name = processingStep.attributeValue ("name");
            break;
         }
         Element applicationExtension =
            aElement.element ("ApplicationExtension");
         if (applicationExtension != null)
         {
            name =
               applicationExtension.attributeValue ("name");
            break;
         }
      }
      return name;
   }

   /**
    * Parses userFile with a new SAXReader. fileName is used only in messages. A missing file or a
    * parse failure prints or logs the error and returns null, so callers must check for null. The
    * reader is closed in the finally block on every path, and errors from closing it are ignored.
    */
   public static Document readFile (File userFile, String fileName)
   {
      FileReader br = null;
      Document doc = null;
      SAXReader saxReader = new SAXReader ();

      try
      {
         br = new FileReader (userFile);
         doc = saxReader.read (br);
      }
      catch (FileNotFoundException e)
      {
         displayAndLogMessage ("Error: FileRead threw FileNotFoundException for file: " + fileName,
            true);
         return null;
      }
      catch (DocumentException e)
      {
         displayAndLogError ("Error: Unable to read file " + fileName +
            ".  DocumentException from SAXReader.", e);
         return null;
      }
      finally
      {
         try
         {
            if (br != null)
            {
               br.close ();
            }
         }
         catch (IOException e)
         {
         }
      }
      return doc;
   }

   /**
    * args must hold at least two entries, because the properties path is read from index 1. The
    * method returns false after printing a message when the path does not exist or is a directory,
    * and true otherwise; it does not check whether the file can be read.
    */
   public static boolean verifyPropertiesFile (String[] args)
   {
      String fileName = args[1]; // 0 contains the property value

      File userFile = new File (fileName);

      if (!userFile.exists ())
      {
         return displayAndLogMessageWithReturn ("Error: Properties File does not exist: " +
            fileName, true, false);
      }

      if (userFile.isDirectory ())
      {
         return displayAndLogMessageWithReturn ("Error: Properties File cannot be a directory: " +
            fileName, true, false);
      }

      return true;
   }

   /**
    * Matches keys by substring, not equality. For example, "community" would match both
    * "import.community.1" and "export.community", so both values are returned. Values come back in
    * the iteration order of the map that PropertiesFile supplies, and an empty list means no key
    * matched.
    */
   public static List<String> getProperty (String propertyKey)
   {
      String keyValue = null;

      Map<String, String> values = PropertiesFile.getInstance ().getExportImportValues ();

      List<String> aList = new ArrayList<String> ();

      for (Map.Entry entry : values.entrySet ())
      {
         String key = (String) (entry.getKey ());
         if (key.contains (propertyKey))
         {
            keyValue = (String) (entry.getValue ());
            aList.add (keyValue);
         }
      }
      return aList; // The collection of values whose keys contain propertyKey
   }

   /**
    * Returns the File only when the path exists; it may be a directory. A missing path prints an
    * error and returns null, and a null name prints an error and also returns null because xmlFile
    * is still unassigned.
    */
   public static File verifyXMLFile (String fileName)
   {
      File xmlFile = null;
      if (fileName != null)
      {
         xmlFile = new File (fileName);
         if (!xmlFile.exists ())
         {
            displayAndLogMessage ("Error: File " + fileName + " does not exist",
               true);
            return null;
         }
      }
      else
      {
         displayAndLogMessage ("Error: fileName is null",
            true);
      }
      return xmlFile;
   }

   // determines whether all organizations from Properties file exist in full
   // community list
   public static String extractMissingCommunities (String[] allCommunities,
                                                   List<Community> communities)
   {
      // Builds a comma-separated list of the requested names that the host list lacks, compared
      // without case. For example, requested {"A","B","C"} against host communities named "b"
      // gives "A, C". The result is an empty string when every name is present or allCommunities
      // is empty.
      StringBuilder bld = new StringBuilder ();
      for (String communityName : allCommunities)
      {
         if (!communityNameExistsInHost (communityName, communities))
         {
            if (bld.length () > 0)
            {
               bld.append (", ");
            }
            bld.append (communityName);
         }
      }
      return bld.toString ();
   }

   /**
    * Linear, case-insensitive search over the host's community list; the caller runs it once per
    * requested name.
    */
   private static boolean communityNameExistsInHost (String communityName,
                                                     List<Community> communities)
   {
      for (Community foundCommunity : communities)
      {
         if (communityName.equalsIgnoreCase (foundCommunity.getCommunityName ()))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * isCommunity chooses between the community map and the partner map. Keys are exact-case
    * organization names, so putting the same name twice replaces the earlier document, while names
    * that differ only in case are kept as separate entries.
    */
   public static void putImportedOrganization (String organizationName, Document doc,
                                               boolean isCommunity)
   {
      if (isCommunity)
      {
         importedCommunityProfiles.put (organizationName, doc);
      }
      else
      {
         importedPartnerProfiles.put (organizationName, doc);
      }
   }

   /**
    * Returns null when no document was stored under that exact name in the chosen map;
    * validateProfiles treats a missing export this way as "not found" rather than as a failure.
    */
   public static Document getImportedOrganizations (String organizationName, boolean isCommunity)
   {
      if (isCommunity)
      {
         return importedCommunityProfiles.get (organizationName);
      }
      else
      {
         return importedPartnerProfiles.get (organizationName);
      }
   }

   public static void removeImportedOrganizations (String organizationName, boolean isCommunity)
   {
      if (isCommunity)
      {
         importedCommunityProfiles.remove (organizationName);
      }
      else
      {
         importedPartnerProfiles.remove (organizationName);
      }
   }
   /**
    * Export-side counterpart of putImportedOrganization. validateProfiles later looks up each
    * imported name here, so the export must be stored under the same organization name as the
    * import.
    */
   public static void putExportedOrganizations (String organizationName, Document doc,
                                                boolean isCommunity)
   {
      if (isCommunity)
      {
         exportedCommunityProfiles.put (organizationName, doc);
      }
      else
      {
         exportedPartnerProfiles.put (organizationName, doc);
      }
   }

   public static Document getExportedOrganizations (String organizationName, boolean isCommunity)
   {
      if (isCommunity)
      {
         return exportedCommunityProfiles.get (organizationName);
      }
      else
      {
         return exportedPartnerProfiles.get (organizationName);
      }
   }

   public static void removeExportedOrganizations (String organizationName, boolean isCommunity)
   {
      if (isCommunity)
      {
         exportedCommunityProfiles.remove (organizationName);
      }
      else
      {
         exportedPartnerProfiles.remove (organizationName);
      }
   }

   /**
    * Set and Get command documents build up in call order until cleared; validateCommands pairs
    * every SetProcessingStep entry with every GetProcessingStep entry.
    */
   public static void addSetCommandDocument (CommandAndDocument doc)
   {
      setProcessingStep.add (doc);
   }

   public static void clearSetCommandDocuments ()
   {
      setProcessingStep.clear ();
   }

   public static void addGetCommandDocument (CommandAndDocument doc)
   {
      getProcessingStep.add (doc);
   }

   public static void clearGetCommandDocuments ()
   {
      getProcessingStep.clear ();
   }

   /**
    * Returns the live shared list rather than a copy, so changes a caller makes affect the next
    * comparison.
    */
   public static List<String> getImportReturnValues ()
   {
      return importReturnValues;
   }

   public static List<String> getExportReturnValues ()
   {
      return exportReturnValues;
   }

   /**
    * Skips validation and returns true when either list is empty. Otherwise each SetProcessingStep
    * entry is checked against every GetProcessingStep entry, and the first failing pair ends the
    * run with false. validationResult starts false and is set true only after a successful pair,
    * so if sets hold [SetProcessingStep] and gets hold only [GetMetadataProfile], no pair is
    * checked and false is returned. The same result follows when no Set entry is a
    * SetProcessingStep.
    */
   public static boolean validateCommands ()
   {
      boolean validationResult = false;

      if (getProcessingStep.size () == 0)
      {
         displayAndLogMessage ("Validation: No Exported documents from Get Commands found.  Validation not performed",
            false);
         return true;
      }

      if (setProcessingStep.size () == 0)
      {
         displayAndLogMessage ("Validation: No Imported documents from Set Commands found.  Validation not performed",
            false);
         return true;
      }

      for (CommandAndDocument setDoc : setProcessingStep)
      {
         if ("SetProcessingStep".equalsIgnoreCase (setDoc.getCommand ()))
         {
            for (CommandAndDocument getDoc : getProcessingStep)
            {
               if ("GetProcessingStep".equalsIgnoreCase (getDoc.getCommand ()))
               {
                  if (!validateProcessingSteps (setDoc, getDoc))
                  {
                     // No need to validate anymore
                     validationResult = false;
                     break;
                  }
                  validationResult = true;
               }
            }
            if (!validationResult)
            {
               return validationResult;
            }
         }
      }

      return validationResult;
   }

   /**
    * The user steps are the children of the ProcessingSteps element under the Set document's root,
    * while the host steps are the children of the Get document's root itself. When no step name is
    * shared, a message is printed and true is returned, so an unmatched pair counts as "not
    * validated" rather than as a failure.
    */
   private static boolean validateProcessingSteps (CommandAndDocument setDoc,
                                                   CommandAndDocument getDoc)
   {
      if (setDoc == null || getDoc == null)
      {
         return false;
      }

      // find within the imported document <ProcessingSteps> element. At this level,
      // dataElements would be a list of <ProcessingStep> element's
      Element userProcessingStepsElement =
         setDoc.getUserDoc ().getRootElement ().element ("ProcessingSteps");
      List<Element> allUserProcessingSteps = extractProcessingSteps (userProcessingStepsElement);

      // at this level, the exported document matching ProcessSteps
      Element hostProcessingStepsElement = getDoc.getHostReturnedDoc ().getRootElement ();
      List<Element> allHostProcessingSteps = extractProcessingSteps (hostProcessingStepsElement);

      if (!matching_processingSteps (allUserProcessingSteps, allHostProcessingSteps))
      {
         StringBuilder bld = new StringBuilder ();
         bld.append ("Validation not performed for ").append (getDoc.getCommand ()).append (" ");
         if (getDoc.getArtifactName () != null)
         {
            bld.append (getDoc.getArtifactName ());
         }
         bld.append (" because no matching processing steps could be found.");
         displayAndLogMessage (bld.toString (),
            false);
         return true;
      }

      return validateProcessingStep (allUserProcessingSteps, allHostProcessingSteps);
   }

   /**
    * Copies every direct child, whatever its name, into a new list. A null input gives null, which
    * matching_processingSteps treats as "no match".
    */
   private static List<Element> extractProcessingSteps (Element processingSteps)
   {
      if (processingSteps == null)
      {
         return null;
      }
      List<Element> allProcessingSteps = new ArrayList<Element> ();
      List steps = processingSteps.elements ();

      for (Object step1 : steps)
      {
         Element step = (Element) step1;
         allProcessingSteps.add (step);
      }
      return allProcessingSteps;
   }

   /**
    * True when at least one host step name also appears among the user step names. List.contains
    * uses equals, so this test is case-sensitive: user {"a","b"} against host {"B","c"} gives
    * false. Null or empty lists also give false.
    */
   private static boolean matching_processingSteps (List<Element> userProcessingSteps,
                                                    List<Element> hostProcessingSteps)
   {
      boolean match = false;
      if (userProcessingSteps == null || hostProcessingSteps == null
         || userProcessingSteps.size () == 0 || hostProcessingSteps.size () == 0)
      {
         return false;
      }

      String[] userProcessingStepNames = new String[userProcessingSteps.size ()];

      String[] hostProcessingStepNames = new String[hostProcessingSteps.size ()];
      int x = 0;
      for (x = 0; x < userProcessingSteps.size (); x++)
      {
         Element userProcessingStep = userProcessingSteps.get (x);
         userProcessingStepNames[x] =
            userProcessingStep.attributeValue ("name");
      }
      for (x = 0; x < hostProcessingSteps.size (); x++)
      {
         Element hostProcessingStep = hostProcessingSteps.get (x);
         hostProcessingStepNames[x] =
            hostProcessingStep.attributeValue ("name");
      }

      List<String> aList = Arrays.asList (userProcessingStepNames);
      for (String hostProcessingStepName : hostProcessingStepNames)
      {
         if (aList.contains (hostProcessingStepName))
         {
            match = true;
         }
      }

      return match;
   }

   /**
    * Each user step is compared with every host step of the same name, ignoring case. The type
    * attributes must match, ignoring case, and then validateProcessingStepComponent must pass. The
    * first failure returns false. User steps with no same-named host step are passed over without
    * error.
    */
   private static boolean validateProcessingStep (List<Element> userProcessingSteps,
                                                  List<Element> hostProcessingSteps)
   {
      boolean validationResult = true;
      for (Element userProcessingStep : userProcessingSteps)
      {
         for (Element hostProcessingStep : hostProcessingSteps)
         {
            String hostPSName = hostProcessingStep.attributeValue ("name");
            String userPSName = userProcessingStep.attributeValue ("name");
            if (userPSName.equalsIgnoreCase (hostPSName))
            {
               displayAndLogMessage ("Validating Processing Step " + userPSName,
                  false);
               String hostPSType = hostProcessingStep.attributeValue ("type");
               String userPSType = userProcessingStep.attributeValue ("type");
               if (!userPSType.equalsIgnoreCase (hostPSType))
               {
                  displayAndLogMessage ("Validation: Processing Step type not equal. " +
                     "User type: " + userPSType + " Host type: " + hostPSType,
                     true);
                  validationResult = false;
                  break;
               }
               else
               {
                  if (!validateProcessingStepComponent (userProcessingStep, hostProcessingStep))
                  {
                     validationResult = false;
                     break;
                  }
               }
            }
         }
         if (!validationResult)
         {
            return validationResult;
         }
      }
      return validationResult;
   }

   /**
    * Steps are compared through their first child. The size check with zeroOrOneAllowed admits
    * zero on both sides or exactly one on each side, and the lines after it read element 0 from
    * each list. Only attribute values, not names, are queued, in the order attributes() lists
    * them.
    */
   private static boolean validateProcessingStepComponent (Element userProcessingStep,
                                                           Element hostProcessingStep)
   {
      List<Element> userPSComponents = userProcessingStep.elements ();
      List<Element> hostPSComponents = hostProcessingStep.elements ();

      if (!validateElementSize (userPSComponents, hostPSComponents, "ProcessingStepComponent",
         true))
      {
         return false;
      }

      Element userProcessStepComponent = userPSComponents.get (0);
      Element hostProcessStepComponent = hostPSComponents.get (0);

      List<Attribute> userAttributes = userProcessStepComponent.attributes ();
      List<Attribute> hostAttributes = hostProcessStepComponent.attributes ();

      // The shared lists may still hold values from an earlier comparison, so both are emptied
      // before this component's attributes are added.
      Utilities.clearResults ("Export");
      Utilities.clearResults ("Import");

      for (Attribute aUserAttribute : userAttributes)
      {
         Utilities.importReturnValues.add (aUserAttribute.getStringValue ());
      }

      for (Attribute aHostAttribute : hostAttributes)
      {
         Utilities.exportReturnValues.add (aHostAttribute.getStringValue ());
      }
      // Non-search mode: the first value that differs prints a full report of both lists before
      // false is returned.
      if (!checkIfElementValuesMatch (false, // required
         false, // search mode
         " ProcessingStepComponent "))
      {
         return false;
      }

      Utilities.clearResults ("Export");
      Utilities.clearResults ("Import");

      // Only steps whose type is exactly "Detector" (case-sensitive here, unlike the type check in
      // the caller) go on to compare the component's children.
      if ("Detector".equals (userProcessingStep.attributeValue ("type")))
      {
         // Since there can be more than one ComponentParameterSet in the
         // ProcessingStepComponent
         return validateComponentParameterSets (userProcessStepComponent.elements (),
            hostProcessStepComponent.elements ());
      }
      return true;
   }

   // A ComponentParameterSets element has one element: ComponentParameterSet
   private static boolean validateComponentParameterSets (List<Element> userComponentParamSets,
                                                          List<Element> hostComponentParamSets)
   {
      // zeroOrOneAllowed is true, so only 0/0 or 1/1 pass; 0/0 ends at the next check with true,
      // and 1/1 descends into the children of that single element on each side.
      if (!validateElementSize (userComponentParamSets, hostComponentParamSets, "ComponentParameterSets",
         true))
      {
         return false;
      }
      if (userComponentParamSets.size () == 0)
      {
         return true;
      }
      // Since maxOccurs is 1, get immediately the element we're interested in:
      // ComponentParameterSet
      Element userComponentParameterSet = userComponentParamSets.get (0);
      Element hostComponentParameterSet = hostComponentParamSets.get (0);

      return validateComponentParameterStep (userComponentParameterSet.elements (),
         hostComponentParameterSet.elements ());
   }

   // A ComponentParameterSet element has 0 to unbounded ComponentParameterStep
   // element.
   private static boolean validateComponentParameterStep (List<Element> userComponentParameterSteps,
                                                          List<Element> hostComponentParameterSteps)
   {
      // Since minOccurs is 0, if there are elements, there should be at least two to
      // compare against
      if (!validateElementSize (userComponentParameterSteps, hostComponentParameterSteps, "ComponentParameterStep",
         false))
      {
         return false;
      }

      // The size check above passes whenever both sides are empty or both are non-empty, so the
      // counts may differ. Each user step is then tried against every host step: the attribute
      // values of both are queued and compared in search mode, which returns false quietly on a
      // mismatch. On a match, the children must pass validateParameterSetArguments. Matching is
      // not one-to-one, so one host step can satisfy several user steps. For example, user
      // attributes [x, 1] against host steps [[y, 2], [x, 1]] fail silently on the first try and
      // match on the second.
      for (Element userComponentParameterStep : userComponentParameterSteps)
      {
         List<Attribute> userAttributes = userComponentParameterStep.attributes ();
         boolean attributesValidated = false;
         for (Element hostComponentParameterStep : hostComponentParameterSteps)
         {
            List<Attribute> hostAttributes = hostComponentParameterStep.attributes ();
            for (Attribute aUserAttribute : userAttributes)
            {
               Utilities.importReturnValues.add (aUserAttribute.getStringValue ());
            }

            for (Attribute aHostAttribute : hostAttributes)
            {
               Utilities.exportReturnValues.add (aHostAttribute.getStringValue ());
            }
            if (checkIfElementValuesMatch (false, // required
               true, // search mode
               " ComponentParameterStep "))
            {
               // Since there can be more than one ParameterSetArguments in a
               // ComponentParameterStep
               if (!validateParameterSetArguments (userComponentParameterStep.elements (),
                  hostComponentParameterStep.elements ()))
               {
                  return false;
               }
               attributesValidated = true;
            }
            // Both lists are emptied after each try, so every attempt compares exactly one user
            // step with one host step.
            Utilities.clearResults ("Export");
            Utilities.clearResults ("Import");
         }
         // This error is printed only when no host step matched; a failure deeper down returns
         // earlier without reaching it.
         if (!attributesValidated)
         {
            return displayAndLogMessageWithReturn ("Attributes do not match for "
               + "ComponentParameterStep" + " element", true,
               false);
         }
      }
      return true;
   }

   // A ParameterSetArguments element has 0 to unbounded ParameterSetArgument element
   // within it
   private static boolean validateParameterSetArguments (List<Element> userParameterSetArguments,
                                                         List<Element> hostParameterSetArguments)
   {
      // The size check uses zeroOrOneAllowed, so each side holds at most one ParameterSetArguments
      // child; empty on both sides skips the loop and returns true.
      boolean attributesValidated = false;
      if (!validateElementSize (userParameterSetArguments, hostParameterSetArguments, "ParameterSetArguments",
         true))
      {
         return false;
      }
      // The caller has queued its own ComponentParameterStep attribute values before calling here,
      // so without this clear they would be compared along with the ones added below.
      Utilities.clearResults ("Export");
      Utilities.clearResults ("Import");

      List<Attribute> userAttributes;
      List<Attribute> hostAttributes;

      for (Element userParameterSetArgument : userParameterSetArguments)
      {
         userAttributes = userParameterSetArgument.attributes ();

         for (Element hostParameterSetArgument : hostParameterSetArguments)
         {
            hostAttributes = hostParameterSetArgument.attributes ();
            for (Attribute aUserAttribute : userAttributes)
            {
               Utilities.importReturnValues.add (aUserAttribute.getStringValue ());
            }

            for (Attribute aHostAttribute : hostAttributes)
            {
               Utilities.exportReturnValues.add (aHostAttribute.getStringValue ());
            }
            // Search mode again: a mismatch moves on to the next host element without a message,
            // and only a match leads into validateParameterSetArgument for the children.
            if (checkIfElementValuesMatch (false, // required
               true, // search mode
               " ComponentParameterStep "))
            {
               // Since there can be more than one ParameterSetArgument in a
               // ParameterSetArguments
               if (!validateParameterSetArgument (userParameterSetArgument.elements (),
                  hostParameterSetArgument.elements ()))
               {
                  return false;
               }
               attributesValidated = true;
            }
            Utilities.clearResults ("Export");
            Utilities.clearResults ("Import");
         }
         if (!attributesValidated)
         {
            return displayAndLogMessageWithReturn ("Attributes do not match for "
               + "ComponentParameterStep" + " element", true,
               false);
         }
      }
      return true;
   }

   private static boolean validateParameterSetArgument (List<Element> userListOfParameterSetArguments,
                                                        List<Element> hostListOfParameterSetArguments)
   {
      if (!validateElementSize (userListOfParameterSetArguments, hostListOfParameterSetArguments, "ParameterSetArgument",
         false))
      {
         return false;
      }

      // Children are paired by position up to the shorter list, so with 3 user and 2 host elements
      // only indexes 0 and 1 are compared. The size check before the loop fails only when exactly
      // one side is empty.
      for (int x = 0; x < userListOfParameterSetArguments.size ()
         && x < hostListOfParameterSetArguments.size (); x++)
      {
         if (!validateParameterSetArgumentPossibleValues (userListOfParameterSetArguments.get (x).elements (),
            hostListOfParameterSetArguments.get (x).elements ()))
         {
            return false;
         }
      }
      return true;
   }

   private static boolean validateParameterSetArgumentPossibleValues (List<Element> userParameterSetArgumentPossibleValues,
                                                                      List<Element> hostParameterSetArgumentPossibleValues)
   {
      if (!validateElementSize (userParameterSetArgumentPossibleValues, hostParameterSetArgumentPossibleValues, "ParameterSetArgumentPossibleValues",
         true))
      {
         return false;
      }

      List<Element> aUserListOfParameterSetArgumentPossibleValue = new ArrayList<Element> ();
      List<Element> aHostListOfParameterSetArgumentPossibleValue = new ArrayList<Element> ();

      for (Element aUserParameterSetArgumentPossibleValue : userParameterSetArgumentPossibleValues)
      {
         // Each pass overwrites the list, so what remains is the children of the last element on
         // each side; with at most one element allowed, that is the only one.
         aUserListOfParameterSetArgumentPossibleValue =
            aUserParameterSetArgumentPossibleValue.elements ();
      }
      for (Element aHostParameterSetArgumentPossibleValue : hostParameterSetArgumentPossibleValues)
      {
         aHostListOfParameterSetArgumentPossibleValue =
            aHostParameterSetArgumentPossibleValue.elements ();
      }

      // The possible-value children are checked only for presence on both sides; their count and
      // content are not compared. For example, 2 user values against 5 host values passes.
      return (validateElementSize (aUserListOfParameterSetArgumentPossibleValue,
         aHostListOfParameterSetArgumentPossibleValue, "ParameterSetArgumentPossibleValue",
         false));
   }

   /**
    * A list that is empty on one side but not the other always fails, with a message saying which
    * side is missing. With zeroOrOneAllowed, 0/0 is logged and passes, and any other pair except
    * 1/1 fails, so 2 against 2 gives "More than one". Without it, 0/0 is only logged and any two
    * non-empty counts pass, so 3 against 5 is accepted.
    */
   private static boolean validateElementSize (List<Element> userXML, List<Element> hostXML,
                                               String message, boolean zeroOrOneAllowed)
   {
      // if one list is missing information, the other list should not have information
      // ex: when a ComponentParameterSets is not present in an import xml then a
      // ComponentParameterSets from export xml should not be present.
      if (userXML.size () == 0 && hostXML.size () > 0)
      {
         return displayAndLogMessageWithReturn ("Validation Error: " + "Missing " + message +
            " in user Set xml", true, false);
      }
      // if one list is missing information, the other list should not have information
      if (hostXML.size () == 0 && userXML.size () > 0)
      {
         return displayAndLogMessageWithReturn ("Validation Error: " + "Missing " + message +
            " in host returned Get xml", true, false);
      }

      if (zeroOrOneAllowed)
      {
         if (userXML.size () == 0 && hostXML.size () == 0)
         {
            // if both lists are 0, this is allowed, since zeroOrOne is allowed
            logMessage ("No " + message + " found is allowed per schema.", false);
         }
         else if (!(userXML.size () == 1 && hostXML.size () == 1))
         {
            return displayAndLogMessageWithReturn ("Validation Error: " + "More than one " +
               message + " found. Schema allows only one.", true, false);
         }
      }
      else
      {
         if (userXML.size () == 0 && hostXML.size () == 0)
         {
            logMessage ("No " + message + " found.", false);
         }
      }
      return true;
   }

   // compare imported organizations with exported organizations.
   // if you find a match then remove the organization from the collection.
   // if there are collections left in the Imported Collection. This means that there
   // were profiles that were not verified for validation. They were not exported. This
   // is important to know for your test to ensure that this was a complete test
   // Assumption: The profile name has not been changed in the collaboration server.
   public static boolean validateProfiles (boolean isCommunity)
   {
      // Returns true when there are no imports at all, and otherwise only when at least one
      // profile validated and none failed. Imports whose name has no export are reported and
      // skipped, so if every import lacks an export the result is false. For example, imports
      // {A,B,C} and exports {A,B} where A passes and B fails: A is removed from both maps, C is
      // reported as not found, and false is returned.
      List<String> validateProfiles = new ArrayList<String> ();

      Map<String, Document> importedProfiles =
         isCommunity ? importedCommunityProfiles : importedPartnerProfiles;
      Map<String, Document> exportedProfiles =
         isCommunity ? exportedCommunityProfiles : exportedPartnerProfiles;

      Set<String> importKeys = importedProfiles.keySet ();

      if (importKeys.isEmpty ())
      {
         displayAndLogMessage ("Validation: No Imported Profiles found.  Validation not performed",
            false);
         return true;
      }

      Iterator importIterator = importKeys.iterator ();

      boolean validateResult = false;
      boolean validateFailed = false;
      Document exportDoc;
      Document importDoc;
      String importKey;

      while (importIterator.hasNext ())
      {
         importKey = (String) importIterator.next ();
         // get the export document based on the imported Organization
         exportDoc = exportedProfiles.get (importKey);
         if (exportDoc == null)
         {
            displayAndLogMessage ("Validation: Exported Organization not found for " +
               importKey + ". ",
               false);
            continue;
         }

         importDoc = importedProfiles.get (importKey);

         // Each organization's comparison starts from its own cleared lists inside the section
         // checks, so one profile's results do not leak into the next.
         if (validateProfiles_ElementsAndAttributes (importDoc, exportDoc, isCommunity))
         {
            displayAndLogMessage ("Validation successful for organization: " + importKey,
               false);
            validateResult = true;
            validateProfiles.add (importKey);
         }
         else
         {
            displayAndLogMessage ("Validation unsuccessful",
               true);
            validateFailed = true;
         }
      }
      // eliminate successfully validated profiles from the list (both import and export
      // maps)
      removeOrganizations (validateProfiles, isCommunity);

      // Validated keys are removed only after the loop, because removing them from the map during
      // iteration would break the key-set iterator. Failed and unexported profiles stay in the
      // maps.
      return validateResult && !validateFailed;
   }

   /**
    * Only the import root is checked for its expected name, chosen by isCommunity; the export root
    * is handed on as is and getElement searches it by whatever its name is. The sections are
    * compared in a fixed order, and the first failure stops the rest.
    */
   private static boolean validateProfiles_ElementsAndAttributes (Document importDoc,
                                                                  Document exportDoc,
                                                                  boolean isCommunity)
   {
      Element rootElement =
         isCommunity ? getInterChangeCommunityProfileRootElement (importDoc, null)
                    : getInterChangePartnerProfileRootElement (importDoc, null);

      if (!validateProfiles_AdminInfoElement (rootElement, exportDoc))
      {
         return false;
      }

      if (!validateProfiles_RoutingIds (rootElement, exportDoc))
      {
         return false;
      }

      if (!validateProfiles_Transports (rootElement, exportDoc))
      {
         return false;
      }

      return validateProfiles_BusinessProtocols (rootElement, exportDoc);
   }

   protected static boolean validateProfiles_AdminInfoElement (Element rootElement,
                                                               Document exportDoc)
   {
      Element importAdminInfoElement =
         getElement (rootElement, "AdministrativeInfo");

      Element exportAdminInfoElement =
         getElement (exportDoc.getRootElement (), "AdministrativeInfo");

      // clearResults returns the direction it was given, so one argument both empties the list and
      // labels it. If either AdministrativeInfo is missing, its list stays empty and the
      // comparison reports a size mismatch; when both are missing it passes, because required is
      // false.
      getAdminInfoValues (importAdminInfoElement, "AdministrativeInfo",
         clearResults ("Import"));
      getAdminInfoValues (exportAdminInfoElement, "AdministrativeInfo",
         clearResults ("Export"));

      return checkIfElementValuesMatch (false, // required
         false, // search mode
         " AdminInfo Elements ");
   }

   protected static boolean validateProfiles_RoutingIds (Element rootElement, Document exportDoc)
   {
      Element importRoutingIDsElement =
         getElement (rootElement, "RoutingIds");
      // Same clear-fill-compare sequence as the AdministrativeInfo check, using
      // storeRoutingIdResults through getRoutingIDValues.
      getRoutingIDValues (importRoutingIDsElement, "RoutingIds",
         clearResults ("Import"));

      Element exportRoutingIDsElement =
         getElement (exportDoc.getRootElement (), "RoutingIds");
      getRoutingIDValues (exportRoutingIDsElement, "RoutingIds",
         clearResults ("Export"));
      return checkIfElementValuesMatch (false, // required
         false, // search mode
         " Routing ID's ");
   }

   protected static boolean validateProfiles_Transports (Element rootElement, Document exportDoc)
   {
      Element importTransportsElement =
         getElement (rootElement, "Transports");

      Element exportTransportsElement =
         getElement (exportDoc.getRootElement (), "Transports");

      // optional (not every organization contains transport definitions)
      if (checkForOptionalElement (importTransportsElement))
      {
         // transport definition exists
         getTransportValues (importTransportsElement, "Transports",
            clearResults ("Import"));
         getTransportValues (exportTransportsElement, "Transports",
            clearResults ("Export"));
         if (!checkIfElementValuesMatch (false, // required
            false, // search mode
            " Transport definitions "))
         {
            return false;
         }
      }
      else
      {
         // no transport definition. Check export profile
         if (checkForOptionalElement (exportTransportsElement))
         {
            return displayAndLogMessageWithReturn ("Validation error:  " +
               "Transports" +
               " Element found in export profile and not import profile.", true,
               false);
         }
      }
      return true;
   }

   protected static boolean validateProfiles_BusinessProtocols (Element rootElement,
                                                                Document exportDoc)
   {
      Element importBusinessProtocolsElement =
         getElement (rootElement, "BusinessProtocols");

      Element exportBusinessProtocolsElement =
         getElement (exportDoc.getRootElement (), "BusinessProtocols");

      // Same rule as Transports: children on the import side trigger a per-protocol comparison,
      // and their absence requires the export side to have no children too.
      if (checkForOptionalElement (importBusinessProtocolsElement))
      {
         // Business Protocol exists
         getBusinessProtocolValues (importBusinessProtocolsElement,
            "BusinessProtocols", clearResults ("Import"));
         getBusinessProtocolValues (exportBusinessProtocolsElement,
            "BusinessProtocols", clearResults ("Export"));
         if (!checkIfElementValuesMatch (false, // required
            false, // search mode
            "BusinessProtocols"))
         {
            return false;
         }
      }
      else
      {
         if (checkForOptionalElement (exportBusinessProtocolsElement))
         {
            return displayAndLogMessageWithReturn ("Validation error:  " +
               "Business Protocols" +
               " Element found in export profile and not import profile.", true,
               false);
         }
      }
      return true;
   }

   /**
    * Removes each validated name from both the export and import maps of the chosen kind, so later
    * runs see only what is still unresolved.
    */
   protected static void removeOrganizations (List<String> validatedKeys, boolean isCommunity)
   {
      for (String importKey : validatedKeys)
      {
         removeExportedOrganizations (importKey, isCommunity);
         removeImportedOrganizations (importKey, isCommunity);
      }
   }

   /**
    * logError chooses the log4j level: error when true, info otherwise.
    */
   public static void logMessage (String message, boolean logError)
   {
      if (logError)
      {
         logger.error (message);
      }
      else
      {
         logger.info (message);
      }
   }

   /**
    * Every user-facing message goes both to standard output and to the log at the chosen level.
    */
   public static void displayAndLogMessage (String message, boolean logError)
   {
      System.out.println (message);
      logMessage (message, logError);
   }

   /**
    * Returns the value it is given, so a caller can print, log and return in one statement, as the
    * validators do with false.
    */
   public static boolean displayAndLogMessageWithReturn (String message, boolean logError,
                                                         boolean returnValue)
   {
      displayAndLogMessage (message, logError);
      return returnValue;
   }

   /**
    * Writes the message to standard output, the stack trace to standard error, and the message
    * with its exception to the error log.
    */
   public static void displayAndLogError (String message, Exception e)
   {
      System.out.println (message);
      e.printStackTrace ();
      logger.error (message, e);
   }

   public static boolean displayAndLogErrorWithReturn (String message, Exception e,
                                                       boolean returnValue)
   {
      displayAndLogError (message, e);
      return returnValue;
   }

   /**
    * The lists are compared position by position and without case, so the same values in a
    * different order fail. Both empty passes unless schemaRequired is set, and any size difference
    * fails with both lists printed. For example, import [OrganizationName, Acme, CountryCode, US]
    * against export [OrganizationName, ACME, CountryCode, DE] passes index 1 and fails at index 3.
    */
   private static boolean checkIfElementValuesMatch (boolean schemaRequired,
                                                     boolean isSearchingEnabled,
                                                     String errorMsg)
   {
      // assume values are returned
      boolean compareValue = true;
      int sizeOfImportValues = importReturnValues.size ();
      int sizeOfExportValues = exportReturnValues.size ();

      if (sizeOfImportValues == 0 && sizeOfExportValues == 0)
      {
         if (schemaRequired)
         {
            return displayAndLogMessageWithReturn ("Validation error: " + errorMsg +
               " are both null and are required elements. ", true, false);
         }
         else
         {
            return true;
         }
      }
      if ((sizeOfImportValues == 0 && sizeOfExportValues > 0) ||
         (sizeOfImportValues > 0 && sizeOfExportValues == 0) ||
         (sizeOfImportValues != sizeOfExportValues))
      {
         return displayAndLogMessageWithReturn ("Validation error: " + errorMsg +
            " unequal number of elements/attributes detected. Exported Values: " +
            Utilities.exportReturnValues + "\n" + " Imported Values: " +
            Utilities.importReturnValues, true, false);
      }
      else
      {
         // compare the values...They are equal in size
         for (int x = 0; x < sizeOfImportValues; x++)
         {
            String importValue = importReturnValues.get (x);
            String exportValue = exportReturnValues.get (x);
            if (!importValue.equalsIgnoreCase (exportValue))
            {
               // In search mode the caller is trying candidates, so a mismatch returns false
               // without a message; the caller prints its own error if no candidate fits.
               if (isSearchingEnabled)
               {
                  return false;
               }
               return displayAndLogMessageWithReturn ("Validation error: " + errorMsg +
                  "do not match." + " A Imported Value of " + importValue +
                  " does not match with a Exported Value of: " + exportValue + "\n" +
                  " Imported Values: " + importReturnValues + "\n" + " Exported Values: " +
                  exportReturnValues, true, false);
            }
         }
      }
      return compareValue;
   }

   /**
    * Dispatches on the section name, ignoring case; any other name stores nothing.
    */
   private static void storeResults (Element element, String elementName, String direction)
   {
      // <AdministrativeInfo>...
      if ("AdministrativeInfo".equalsIgnoreCase (elementName))
      {
         storeAdminInfoResults (element, direction);
      }
      // <RoutingIds>...
      else if ("RoutingIds".equalsIgnoreCase (elementName))
      {
         storeRoutingIdResults (element, direction);
      }
      else if ("Transports".equalsIgnoreCase (elementName))
      {
         storeTransportResults (element, direction);
      }
      else if ("BusinessProtocols".equalsIgnoreCase (elementName))
      {
         storeBusinessProtocolsResults (element, direction);
      }
   }

   /**
    * For OrganizationName, CountryCode and CountryCodeName it appends the element name and then
    * its text. For PostalAddress it does the same for each child, and for Contacts for each child
    * of every Contact. Other children, such as Notes, are not recorded. A direction other than
    * "Export" fills the import list.
    */
   protected static void storeAdminInfoResults (Element element, String direction)
   {
      Element innerElement = null;
      Element postalAddressElement = null;
      Element contactElement = null;
      String innerElementName = null;

      for (Object element1 : element.elements ())
      {
         innerElement = (Element) element1;
         innerElementName = innerElement.getName ();
         if ("OrganizationName".equalsIgnoreCase (innerElementName) ||
            "CountryCode".equalsIgnoreCase (innerElementName) ||
            "CountryCodeName".equalsIgnoreCase (innerElementName))
         {
            if (direction.equalsIgnoreCase ("Export"))
            {
               exportReturnValues.add (innerElementName);
               exportReturnValues.add (innerElement.getStringValue ());
            }
            else
            {
               importReturnValues.add (innerElementName);
               importReturnValues.add (innerElement.getStringValue ());
            }
            continue;
         }
         else if ("PostalAddress".equalsIgnoreCase (innerElementName))
         {
            for (Object element2 : innerElement.elements ())
            {
               postalAddressElement = (Element) element2;
               String postalAddressName = postalAddressElement.getName ();
               if (direction.equalsIgnoreCase ("Export"))
               {
                  exportReturnValues.add (postalAddressName);
                  exportReturnValues.add (postalAddressElement.getStringValue ());
               }
               else
               {
                  importReturnValues.add (postalAddressName);
                  importReturnValues.add (postalAddressElement.getStringValue ());
               }
            }
            continue;
         }
         else if ("Contacts".equalsIgnoreCase (innerElementName))
         {
            for (Object element2 : innerElement.elements ())
            {
               // if there are Contact elements
               Element contact = (Element) element2;
               if (contact.getName ().equalsIgnoreCase ("Contact"))
               {
                  for (Object element3 : contact.elements ())
                  {
                     contactElement = (Element) element3;
                     String contactElementName = contactElement.getName ();
                     if (direction.equalsIgnoreCase ("Export"))
                     {
                        exportReturnValues.add (contactElementName);
                        exportReturnValues.add (contactElement.getStringValue ());
                     }
                     else
                     {
                        importReturnValues.add (contactElementName);
                        importReturnValues.add (contactElement.getStringValue ());
                     }
                     // if there are "Email" elements
                     if ("Email".equalsIgnoreCase (contactElementName))
                     {
                        // An Email's type attribute is appended after its name and text, but only
                        // when present. So `<Email type="work">x</Email>` adds "Email", "x",
                        // "work", and a type on one side but not the other makes the two lists
                        // differ in size.
                        String attribute = contactElement.attributeValue ("type");
                        if (direction.equalsIgnoreCase ("Export") && attribute != null)
                        {
                           exportReturnValues.add (attribute);
                        }
                        else if (direction.equalsIgnoreCase ("Import") && attribute != null)
                        {
                           importReturnValues.add (attribute);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   protected static void storeRoutingIdResults (Element element, String direction)
   {
      Element routingIDElement = null;
      List<Element> elements = element.elements ();

      for (Object element1 : elements)
      {
         routingIDElement = (Element) element1;
         // Only RoutingId children are recorded, each as name, text and, when present, its type
         // attribute; a type on only one side therefore causes a size mismatch.
         if (routingIDElement.getName ().equalsIgnoreCase ("RoutingId"))
         {
            // ok. Found routingID element. Get value and attribute of routingIDElement.
            String attribute =
               routingIDElement.attributeValue ("type");
            if (direction.equalsIgnoreCase ("Export"))
            {
               exportReturnValues.add (routingIDElement.getName ());
               exportReturnValues.add (routingIDElement.getStringValue ());
               if (attribute != null)
               {
                  exportReturnValues.add (attribute);
               }
            }
            else
            {
               importReturnValues.add (routingIDElement.getName ());
               importReturnValues.add (routingIDElement.getStringValue ());
               if (attribute != null)
               {
                  importReturnValues.add (attribute);
               }
            }
         }
      }
   }

   protected static void storeTransportResults (Element element, String direction)
   {
      Element transportChild = null;
      List transportElements = null;
      Iterator attributes = null;
      Element transportElement = null;
      Attribute attribute = null;

      String preferred =
         element.attributeValue ("preferredTransportRef");
      // The preferredTransportRef value is recorded on its own, without its attribute name, and
      // before any transport entries.
      if (preferred != null)
      {
         if (direction.equalsIgnoreCase ("Export"))
         {
            exportReturnValues.add (preferred);
         }
         else
         {
            importReturnValues.add (preferred);
         }
      }

      transportElements = element.elements ();
      for (Object transportElement1 : transportElements)
      {
         // Each transport child adds its name, then each attribute as a name/value pair in the
         // order attributeIterator yields them, then each direct child as a name/text pair. Deeper
         // levels are not walked separately; their text is included only through getStringValue.
         transportElement = (Element) transportElement1;
         if (direction.equalsIgnoreCase ("Export"))
         {
            exportReturnValues.add (transportElement.getName ());
         }
         else
         {
            importReturnValues.add (transportElement.getName ());
         }

         attributes = transportElement.attributeIterator ();
         while (attributes.hasNext ())
         {
            attribute = (Attribute) attributes.next ();
            if (direction.equalsIgnoreCase ("Export"))
            {
               exportReturnValues.add (attribute.getName ());
               exportReturnValues.add (attribute.getStringValue ());
            }
            else
            {
               importReturnValues.add (attribute.getName ());
               importReturnValues.add (attribute.getStringValue ());
            }
         }

         for (Object child : transportElement.elements ())
         {
            transportChild = (Element) child;
            if (direction.equalsIgnoreCase ("Export"))
            {
               exportReturnValues.add (transportChild.getName ());
               exportReturnValues.add (transportChild.getStringValue ());
            }
            else
            {
               importReturnValues.add (transportChild.getName ());
               importReturnValues.add (transportChild.getStringValue ());
            }
         }
      }
   }

   protected static void storeBusinessProtocolsResults (Element element, String direction)
   {
      Element transportChild = null;
      Iterator attributes = null;
      Attribute attribute = null;

      // Called once per BusinessProtocol child, so each protocol adds its own name, then its
      // attributes as name/value pairs, then its direct children as name/text pairs.
      if (direction.equalsIgnoreCase ("Export"))
      {
         exportReturnValues.add (element.getName ());
      }
      else
      {
         importReturnValues.add (element.getName ());
      }

      attributes = element.attributeIterator ();
      while (attributes.hasNext ())
      {
         attribute = (Attribute) attributes.next ();
         if (direction.equalsIgnoreCase ("Export"))
         {
            exportReturnValues.add (attribute.getName ());
            exportReturnValues.add (attribute.getStringValue ());
         }
         else
         {
            importReturnValues.add (attribute.getName ());
            importReturnValues.add (attribute.getStringValue ());
         }
      }

      for (Object element1 : element.elements ())
      {
         transportChild = (Element) element1;
         if (direction.equalsIgnoreCase ("Export"))
         {
            exportReturnValues.add (transportChild.getName ());
            exportReturnValues.add (transportChild.getStringValue ());
         }
         else
         {
            importReturnValues.add (transportChild.getName ());
            importReturnValues.add (transportChild.getStringValue ());
         }
      }
   }

   /**
    * Case-insensitive. A direction that is neither "Export" nor "Import" clears nothing. The
    * argument is returned unchanged so the call can be used inline as the direction label.
    */
   protected static String clearResults (String direction)
   {
      if ("Export".equalsIgnoreCase (direction))
      {
         exportReturnValues.clear ();
      }
      else if ("Import".equalsIgnoreCase (direction))
      {
         importReturnValues.clear ();
      }
      return direction;
   }

   public static ClientSession createSession (String userId, String password, String aURL)
      throws AuthenticationException
   {
      // The organization is fixed as "Service Provider", and the caller's userId and password fill
      // the administrator and password entries.
      Map<String, String> authData = new HashMap<String, String> ();
      authData.put ("organization", "Service Provider");
      authData.put ("administrator", userId);
      authData.put ("password", password);

      URL url;
      try
      {
         // A malformed URL is logged and turned into a null return rather than an exception, so
         // callers must check for null as well as catching AuthenticationException.
         url = new URL (aURL);
      }
      catch (MalformedURLException e)
      {
         displayAndLogError ("Could not create URL for spec: " + aURL + "." + e.getMessage (), e);
         return null;
      }
      // A fixed mode string is passed along with the credentials map and the parsed URL.
      return ClientSession.createSession ("OrgAdminPassword", authData, url);
   }

   public static String writeProfile (File directory, org.w3c.dom.Element orgProfileElem, String command) throws IOException, TransformerException
   {
   	String orgName;
   	// Looks for OrganizationName in any namespace and uses the first one only when its parent's
   	// node name equals ProfileConstant.ADMINISTRATIVE_INFO and its text is not blank. The name is
   	// prefixed with the command and "_" when a command is given; otherwise a command or "Unknown_"
   	// is followed by the current time in milliseconds.
   	NodeList nl = orgProfileElem.getElementsByTagNameNS ("*", "OrganizationName");
   	if (nl.getLength () > 0 && ProfileConstant.ADMINISTRATIVE_INFO.getValue ().equals (nl.item (0).getParentNode ().getNodeName ()) && !StringUtils.isBlank (nl.item (0).getTextContent ()))
   	{
   		if (command != null)
   			orgName = command + "_" + nl.item (0).getTextContent ();
   		else
   			orgName = nl.item (0).getTextContent ();
   	}
   	else if (command != null)
   		orgName = command + System.currentTimeMillis ();
   	else
   		orgName = "Unknown_" + System.currentTimeMillis ();

   	// Spaces become underscores and the result is URL-encoded as UTF-8, so characters such as '/'
   	// become escape sequences and cannot split the name into directories. For example, command
   	// "Get" and organization "Acme Corp" give Get_Acme_Corp.xml.
   	String encodedName = orgName.replace (' ', '_');
   	encodedName = URLEncoder.encode (encodedName, "UTF-8");

   	String fileName = encodedName + ".xml";
   	File file = new File (directory, fileName);

   	// The W3C element is converted to dom4j so that XMLWriter can write it with newlines and tab
   	// indentation. An existing file of the same name is overwritten.
   	Element dom4jElement = XMLUtil.convertW3cToDom4j (orgProfileElem);
   	OutputFormat outputFormat = new OutputFormat ();
   	outputFormat.setNewlines (true);
   	outputFormat.setIndent ("\t");
   	FileOutputStream fileOutputStream = null;
   	XMLWriter xmlWriter = null;
   	try
   	{
   		fileOutputStream = new FileOutputStream (file);
   		xmlWriter = new XMLWriter (fileOutputStream, outputFormat);
   		xmlWriter.write (dom4jElement);
   		xmlWriter.flush ();
   	}
   	finally
   	{
   		// The writer is closed first, and the stream is closed in every case through IoUtil, so a
   		// failed write does not leave the file handle open.
   		if (xmlWriter != null)
   			xmlWriter.close ();
   		IoUtil.close (fileOutputStream);
   	}

   	// The canonical path is returned so the caller can report exactly where the profile was
   	// written.
   	return file.getCanonicalFile ().toString ();
   }

   /* Returns the organizationId for the given Organization name */
   public static String getOrganizationId (ProfileManagementApiStub service, String orgName) throws RemoteException
   {
      // Searches the host by organization name alone. A null result prints an error and returns
      // null, and an empty or missing id array returns null with no message.
      OrganizationQuery orgQuery = new OrganizationQuery ();
      SearchBy searchBy = new SearchBy ();
      searchBy.setOrganizationName (orgName);
      orgQuery.setSearchBy (searchBy);

      QueryResult result = service.findOrganizationsEx (orgQuery);

      if (result == null)
      {
         displayAndLogMessage ("QueryResult was not returned as expected.",
         true);
      }
      else
      {
         String[] orgIds = result.getOrganizationIds ();
         if (orgIds != null && orgIds.length > 0)
         {
            displayAndLogMessage ("Number of organizationIDs returned: " + orgIds.length +
               " for organization: " + orgName, false);
            // When several organizations match, their count is printed and only the first id is
            // returned.
            return orgIds[0];
         }
      }
      return null;
   }
   /**
    * The flag picks which root name is required, InterchangeCommunityProfile for a community and
    * OrganizationProfile for a partner, and the file name is passed along for error messages.
    */
   public static Element getProfileRootElement (Document doc,
                                             String xmlFileName,
                                             boolean isCommunityProfile)
   {
      if (isCommunityProfile)
      {
         return Utilities.getInterChangeCommunityProfileRootElement (doc, xmlFileName);
      }
      return  Utilities.getInterChangePartnerProfileRootElement (doc, xmlFileName);
   }
}

/*
 * Loads pluggable transport definitions from an XML file found through FileRegistry and serves
 * them as a lazily built, reloading singleton. getInstance resolves the file once. It then builds
 * a new instance when none exists, when the file is missing, or when the file's modification time
 * is newer than the recorded one. The constructor calls readTransportsFile, which parses the file
 * with dom4j and fills one PluggableTransportDefinition per TransportDefinition element through
 * getTransportInfo, getUsages, getSettingsDefinitions and getConstantSettings. Any validation
 * failure throws PluggableTransportException out of the constructor, so a partly read file never
 * becomes the instance.
 */
package com.elronor.collaboration.transport.pluggable;

import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class PluggableTransportDefinitions
{
   public static final String PLUGGABLE_TRANSPORTS_FILENAME = "pluggabletransports.xml";
   
   private static final Logger logger =
      Logger.getLogger(PluggableTransportDefinitions.class);
   
   private static final String ROOT_ELEMENT_NAME = "TransportDefinitions";
   
   /**
    * Replaced rather than modified on reload, so a caller still holding an older instance keeps a
    * consistent view.
    */
   private static PluggableTransportDefinitions instance;

   /**
    * Null until the first getInstance call or after resetInstance. getInstance(File) overwrites it
    * directly.
    */
   private static File transportsFile;
   /**
    * Zero means nothing has been read yet. File.lastModified also returns 0 for a missing file.
    */
   private static long transportsFileLastModified = 0;
   
   /**
    * The map gives lookup by name and the list keeps document order; readTransportsFile fills both
    * together.
    */
   private Map<String, PluggableTransportDefinition> transportDefinitions;
   private List<PluggableTransportDefinition> transportDefinitionsOrdered;
   
   /**
    * Any failure other than PluggableTransportException, such as a DocumentException, an
    * IOException or a runtime error, is wrapped in one, so callers handle a single checked type.
    */
   private PluggableTransportDefinitions() throws PluggableTransportException
   {
      try
      {
         transportDefinitions = new HashMap<String, PluggableTransportDefinition>();
         transportDefinitionsOrdered = new LinkedList<PluggableTransportDefinition>();
      
         readTransportsFile();
      }
      catch (PluggableTransportException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new PluggableTransportException(e);
      }
   }
   
   /**
    * Example: a file read at time 1000 is cached, and later calls return the same instance until
    * an edit moves its time to 2000, which triggers a fresh parse. While the file is absent, every
    * call builds a new, empty instance. If the registry lookup throws, transportsFile stays null,
    * so the next call tries the lookup again.
    */
   public static synchronized PluggableTransportDefinitions getInstance()
      throws PluggableTransportException
   {
      // Only do once unless file has been modified
      if (transportsFile == null)
      {
         transportsFile = getTransportsFile();
      }
      
      if (instance == null || !transportsFile.exists() ||
         transportsFile.lastModified() > transportsFileLastModified)
      {
         // The time is stored before parsing. If parsing throws, the previous instance stays and
         // the same file is not retried until it changes again; with no instance yet, the file is
         // read again on the next call.
         transportsFileLastModified = transportsFile.lastModified();
         instance = new PluggableTransportDefinitions();  
      }
      return instance;
   }
   
   /**
    * This should be used only for unit testing.
    * 
    * @throws PluggableTransportException
    */
   public static synchronized PluggableTransportDefinitions getInstance(File testTransportsFile)
      throws PluggableTransportException
   {
      // Only the file is swapped; the cached instance and recorded time are kept. A new parse
      // therefore happens only if no instance exists, the file is missing, or its time is newer
      // than the recorded one. Calling resetInstance first forces a read.
      transportsFile = testTransportsFile;
      return getInstance();
   }
   
   /**
    * Resets the instance of PluggableTransportDefinitions.
    * Should be called whenever the properties contained in 
    * the {@link #PLUGGABLE_TRANSPORTS_FILENAME} may have been modified.
    */
   public static synchronized void resetInstance()
   {
      // Clearing the file as well means the next getInstance looks it up in the registry again
      // instead of reusing the old path.
      transportsFile = null;
      transportsFileLastModified = 0;
      instance = null;
   }

   /**
    * HashMap iteration order is unspecified; getTransportDefinitionsOrdered keeps file order.
    */
   public PluggableTransportDefinition[] getTransportDefinitions()
   {
      Collection<PluggableTransportDefinition> c = transportDefinitions.values();
      return c.toArray(new PluggableTransportDefinition[c.size()]);
   }
   
   public PluggableTransportDefinition[] getTransportDefinitionsOrdered()
   {
      return transportDefinitionsOrdered.toArray(
               new PluggableTransportDefinition[transportDefinitionsOrdered.size()]);
   }

   /**
    * Returns null for a name that was not read, including a null name.
    */
   public PluggableTransportDefinition getTransportDefinition(String name)
   {
      return transportDefinitions.get(name);
   }

   /**
    * Only direct TransportDefinition children of the root are read, and other elements are
    * ignored. Names are trimmed, so a blank name counts as missing. A duplicate is rejected before
    * any parsing of that element. A definition enters the map and list only after all four parsers
    * succeed.
    */
   private void readTransportsFile()
      throws DocumentException, IOException, PluggableTransportException
   {
      // Validate root name and extract root element
      Element rootElement = loadXmlDocument();
      // A missing file leaves both collections empty instead of causing an error.
      if (rootElement == null)
      {
         // File does not exist
         return;
      }
      
      Element transportDefinitionElement;
      for (Iterator i = rootElement.elementIterator("TransportDefinition"); i.hasNext();)
      {
         transportDefinitionElement = (Element)i.next();
         
         // Get transport name
         String name = XmlUtil.getAttributeValue(transportDefinitionElement, "name", "");
         if (name.equals(""))
         {
            throw new PluggableTransportException(
               "A TransportDefinition was found with no name attribute in " +
                  transportsFile.getAbsolutePath());
         }

         // Check for duplicate name
         if (transportDefinitions.containsKey(name))
         {
            throw new PluggableTransportException("Pluggable transport " + name +
               " defined more than once in " + transportsFile.getAbsolutePath());
         }
         if (logger.isInfoEnabled())
         {
            logger.info("Reading pluggable transport definition: " + name);
         }
         
         // Create a new PluggableTransportDefinition for this TransportDefinition element
         PluggableTransportDefinition transportDefinition =
            new PluggableTransportDefinition(name);

         // Extract info from the TransportDefinition element
         getTransportInfo(transportDefinitionElement, transportDefinition);
         getUsages(transportDefinitionElement, transportDefinition);
         getSettingsDefinitions(transportDefinitionElement, transportDefinition);
         getConstantSettings(transportDefinitionElement, transportDefinition);
         
         // Add the new PluggableTransportDefinition to the set of definitions
         transportDefinitions.put(name, transportDefinition);
         transportDefinitionsOrdered.add(transportDefinition);
      }
   }
   
   /**
    * Returns null only when the file does not exist. Otherwise it returns a root element already
    * checked to be TransportDefinitions, or it throws.
    */
   private Element loadXmlDocument()
      throws DocumentException, IOException
   {
      if (!transportsFile.exists())
      {
         // No transports defined
         if (logger.isDebugEnabled())
         {
            logger.debug(
               "No pluggable transports will be made available since no " +
               "configuration file exists: " + transportsFile.getAbsolutePath());
         }
         return null;
      }
      
      if (logger.isDebugEnabled())
      {
         logger.debug("Reading pluggable transports file: " +
                      transportsFile.getAbsolutePath());
      }
      // The stream is closed in the finally block below even when parsing or root validation
      // throws.
      InputStream inputStream = new FileInputStream(transportsFile);
      try
      {
         SAXReader reader = new SAXReader();
         // Do not resolve external entities
         try
         {
            // These SAX features stop external entity references in the file from being resolved.
            // A parser that rejects them only logs a warning, and parsing goes on.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         }
         catch (SAXException e)
         {
            logger.warn("Unable to disable external entities for the XML parser", e);
         }
         
         Document doc = reader.read(inputStream);
         Element rootElement = doc.getRootElement();
         if (rootElement == null)
         {
            throw new DocumentException("Unable to find XML root element in " +
               "pluggable transports file: " + transportsFile.getAbsolutePath());
         }
         String rootName = rootElement.getName();
         // The comparison is exact and case-sensitive, so a root named transportdefinitions is
         // rejected.
         if (!ROOT_ELEMENT_NAME.equals(rootName))
         {
            throw new DocumentException("Expected root element \"" + ROOT_ELEMENT_NAME +
               "\" but found \"" + rootName +
               "\" in pluggable transport definitions file: " +
               transportsFile.getAbsolutePath());
         }
         return rootElement;
      }
      finally
      {
         inputStream.close();
      }
   }
   
   /**
    * The description defaults to an empty string and available defaults to true. available is
    * parsed with Boolean.valueOf, so available="yes" gives false. The Class child element's
    * trimmed text is mandatory: a missing or blank Class element aborts the whole load.
    */
   private void getTransportInfo(Element transportDefinitionElement,
                                 PluggableTransportDefinition transportDefinition)
      throws PluggableTransportException
   {
      // Get description
      String description = XmlUtil.getAttributeValue(transportDefinitionElement, "description", "");
      if (logger.isDebugEnabled())
      {
         logger.debug("Description: " + description);
      }
      transportDefinition.setDescription(description);

      // Get available flag
      boolean available = XmlUtil.getBooleanAttributeValue(transportDefinitionElement, "available", true);
      // default value is true
      if (logger.isDebugEnabled())
      {
         logger.debug("Available: " + available);
      }
      transportDefinition.setAvailable(available);
      
      // Get implementation class name
      String className = XmlUtil.getChildElementTextTrim(transportDefinitionElement, "Class", "");
      // default value is nothing
      if (className.equals(""))
      {
         throw new PluggableTransportException("TransportDefinition " +
            transportDefinition.getName() + " must specify an implementation " +
            "class in " + transportsFile.getAbsolutePath());
      }
      if (logger.isDebugEnabled())
      {
         logger.debug("Implementation class: " + className);
      }
      transportDefinition.setClassName(className);
   }
   
   /**
    * A Usages element is required. Produce and Consume are each optional, but together they must
    * name at least one usage. For example, <Usages><Produce/></Usages> makes both helper calls
    * return false, so the load fails.
    */
   private void getUsages(Element transportDefinitionElement,
                          PluggableTransportDefinition transportDefinition)
      throws PluggableTransportException
   {
      Element usagesElement = transportDefinitionElement.element("Usages");
      if (usagesElement == null)
      {
         throw new PluggableTransportException(
            "TransportDefinition " + transportDefinition.getName() +
            " must have a Usages subelement in " + transportsFile.getAbsolutePath());
      }
      
      boolean foundAnyProduceUsages = getUsages(usagesElement, transportDefinition, "Produce");
      boolean foundAnyConsumeUsages = getUsages(usagesElement, transportDefinition, "Consume");
      if (!foundAnyProduceUsages && !foundAnyConsumeUsages)
      {
         throw new PluggableTransportException("TransportDefinition/Usages for " +
            transportDefinition.getName() + " must have a Produce and/or " +
            "Consume element, and at least one usage must be specified within " +
            "Produce or Consume in " + transportsFile.getAbsolutePath());
      }
   }
   
   /**
    * Reads only the first Produce or Consume child. Each of its child elements contributes its tag
    * name as a usage, and the element's content is ignored. Returns whether any usage was found.
    * The same usage name may appear under both Produce and Consume because they are separate sets.
    */
   private boolean getUsages(Element usagesElement,
                             PluggableTransportDefinition transportDefinition,
                             String produceOrConsume)
      throws PluggableTransportException
   {
      boolean foundAnyUsages = false;
      Element produceOrConsumeElement = usagesElement.element(produceOrConsume);
      if (produceOrConsumeElement != null)
      {
         Element usageElement;
         String usageName;
         for (Iterator j = produceOrConsumeElement.elementIterator(); j.hasNext();)
         {
            usageElement = (Element)j.next();
            usageName = usageElement.getName();
            if (logger.isDebugEnabled())
            {
               logger.debug("Adding " + produceOrConsume + " usage: " + usageName);
            }
            // Any value other than "Produce" is treated as Consume; the only callers pass those
            // two literals.
            if (produceOrConsume.equals("Produce"))
            {
               if (!transportDefinition.addProduceUsage(usageName))
               {
                  throw new PluggableTransportException("Produce usage " + usageName + 
                     " defined more than once for pluggable transport " +
                     transportDefinition.getName() + " in " + transportsFile.getAbsolutePath());
               }
            }
            else
            {
               if (!transportDefinition.addConsumeUsage(usageName))
               {
                  throw new PluggableTransportException("Consume usage " + usageName + 
                     " defined more than once for pluggable transport " +
                     transportDefinition.getName() + " in " + transportsFile.getAbsolutePath());
               }
            }
            foundAnyUsages = true;
         }
      }
      return foundAnyUsages;
   }
   
   /**
    * The SettingDefinitions element is optional. Defaults are type "string", min Long.MIN_VALUE,
    * max Long.MAX_VALUE, defaultValue "", required true, encrypt false and mask false. min and max
    * are not compared with each other or with the type here. A non-numeric min or max aborts the
    * load through XmlUtil.
    */
   private void getSettingsDefinitions(Element transportDefinitionElement,
                                       PluggableTransportDefinition transportDefinition)
      throws PluggableTransportException
   {
      Element settingDefinitionsElement = transportDefinitionElement.element("SettingDefinitions");
      if (settingDefinitionsElement == null)
      {
         // No setting definitions are required: there may not be any settings for this transport
         return;
      }

      // Read SettingDefinition elements
      Element settingDefinitionElement;
      PluggableTransportSettingDefinition settingDefinition;
      for (Iterator j = settingDefinitionsElement.elementIterator("SettingDefinition");
         j.hasNext();)
      {
         settingDefinitionElement = (Element)j.next();
         
         // Get setting name
         String name = XmlUtil.getAttributeValue(settingDefinitionElement, "name", "");
         if (name.equals(""))
         {
            throw new PluggableTransportException("TransportDefinition " +
               transportDefinition.getName() + " contains a SettingDefinition " +
               "with no name attribute in " + transportsFile.getAbsolutePath());
         }
         if (logger.isDebugEnabled())
         {
            logger.debug("Reading SettingDefinition: " + name);
         }
         
         // Create a new PluggableTransportSettingDefinition
         settingDefinition = new PluggableTransportSettingDefinition(name);
         
         // Get description
         String description = XmlUtil.getAttributeValue(settingDefinitionElement, "description", "");
         if (logger.isDebugEnabled())
         {
            logger.debug("Description: " + description);
         }
         settingDefinition.setDescription(description);

         // Get entry type, which determines what type of check is
         // performed on the field.
         String type = XmlUtil.getAttributeValue(settingDefinitionElement, "type", "string");
         // string is the default
         if (logger.isDebugEnabled())
         {
            logger.debug("Entry type: " + type);
         }
         // The type is stored as written, with no check against known types; PluggableClobUtil
         // later compares it exactly with "CLOB".
         settingDefinition.setType(type);

         // Get min for ranges
         long min = XmlUtil.getAttributeValueLong(
                       settingDefinitionElement, "min", Long.MIN_VALUE);
         if (logger.isDebugEnabled())
         {
            logger.debug("Min: " + min);
         }
         settingDefinition.setMin(min);

         // Get max for ranges
         long max = XmlUtil.getAttributeValueLong(
                       settingDefinitionElement, "max", Long.MAX_VALUE);
         if (logger.isDebugEnabled())
         {
            logger.debug("Max: " + max);
         }
         settingDefinition.setMax(max);

         // Get default value, if any
         String defaultValue = XmlUtil.getAttributeValue(settingDefinitionElement, "defaultValue", "");
         if (logger.isDebugEnabled())
         {
            logger.debug("Default value: " + defaultValue);
         }
         settingDefinition.setDefaultValue(defaultValue);
   
         // Get required flag
         boolean required = XmlUtil.getBooleanAttributeValue(settingDefinitionElement, "required", true);
         if (logger.isDebugEnabled())
         {
            logger.debug("Required: " + required);
         }
         settingDefinition.setRequired(required);
         
         // Get encrypt flag
         boolean encrypt = XmlUtil.getBooleanAttributeValue(settingDefinitionElement, "encrypt", false);
         if (logger.isDebugEnabled())
         {
            logger.debug("Encrypt: " + encrypt);
         }
         settingDefinition.setEncrypt(encrypt);

         // Get mask flag
         boolean mask = XmlUtil.getBooleanAttributeValue(settingDefinitionElement, "mask", false);
         if (logger.isDebugEnabled())
         {
            logger.debug("Mask: " + mask);
         }
         settingDefinition.setMask(mask);

         // Get selection list subelement
         getSelectionList(settingDefinitionElement, settingDefinition);
   
         // All info is read from the SettingDefinition: add it to the TransportDefinition
         if (!transportDefinition.addSettingDefinition(settingDefinition))
         {
            throw new PluggableTransportException("Setting " +
                  settingDefinition.getName() + " defined more than once for " +
                  "pluggable transport " + transportDefinition.getName() + " in " +
                  transportsFile.getAbsolutePath());
         }
      }
   }
   
   /**
    * The SelectionList element is optional. Each SelectionItem's text is trimmed before being
    * added, so " a " and "a" count as the same item and the second one causes an error.
    */
   private void getSelectionList(Element settingDefinitionElement,
                                 PluggableTransportSettingDefinition settingDefinition)
      throws PluggableTransportException
   {
      Element selectionListElement = settingDefinitionElement.element("SelectionList");
      if (selectionListElement == null)
      {
         return;
      }
      
      // Read SelectionItem elements
      Element selectionItemElement;
      String selectionItem;
      for (Iterator k = selectionListElement.elementIterator("SelectionItem");
         k.hasNext();)
      {
         selectionItemElement = (Element)k.next();
         selectionItem = selectionItemElement.getText().trim();
         if (logger.isDebugEnabled())
         {
            logger.debug("Read selection item: " + selectionItem);
         }
         if (!settingDefinition.addSelectionItem(selectionItem))
         {
            throw new PluggableTransportException("SelectionItem \"" +
               selectionItem + "\" in SelectionList for setting " +
               settingDefinition.getName() + " already exists in " +
               transportsFile.getAbsolutePath());
         }
      }
   }
   
   /**
    * The ConstantSettings element is optional. A constant's value defaults to an empty string and
    * visible defaults to true.
    */
   private void getConstantSettings(Element transportDefinitionElement,
                                    PluggableTransportDefinition transportDefinition)
      throws PluggableTransportException
   {
      Element constantsElement = transportDefinitionElement.element("ConstantSettings");
      if (constantsElement == null)
      {
         // No setting constants are required: there may not be any constant settings
         // for this transport
         return;
      }

      // Read ConstantSetting elements
      Element constantSettingElement;
      PluggableTransportConstantSetting constantSetting;
      for (Iterator j = constantsElement.elementIterator("ConstantSetting");
         j.hasNext();)
      {
         constantSettingElement = (Element)j.next();
         
         // Get constant setting name
         String name = XmlUtil.getAttributeValue(constantSettingElement, "name", "");
         if (name.equals(""))
         {
            throw new PluggableTransportException("TransportDefinition " +
               transportDefinition.getName() + " contains a ConstantSetting " +
               "with no name attribute in " + transportsFile.getAbsolutePath());
         }
         if (logger.isDebugEnabled())
         {
            logger.debug("Reading ConstantSetting: " + name);
         }
         
         // Create a new PluggableTransportConstantSetting
         constantSetting = new PluggableTransportConstantSetting(name);
         
         // Get description
         String description = XmlUtil.getAttributeValue(constantSettingElement, "description", "");
         if (logger.isDebugEnabled())
         {
            logger.debug("Description: " + description);
         }
         constantSetting.setDescription(description);

         // Get the value
         String value = XmlUtil.getAttributeValue(constantSettingElement, "value", "");
         if (logger.isDebugEnabled())
         {
            logger.debug("Value: " + value);
         }
         constantSetting.setValue(value);
   
         // Get visible flag
         boolean visible = XmlUtil.getBooleanAttributeValue(constantSettingElement, "visible", true);
         if (logger.isDebugEnabled())
         {
            logger.debug("Visible: " + visible);
         }
         constantSetting.setVisible(visible);
         
         // All info is read from the ConstantSetting: add it to the TransportDefinition
         if (!transportDefinition.addConstantSetting(constantSetting))
         {
            throw new PluggableTransportException("ConstantSetting " +
                  constantSetting.getName() + " defined more than once for " +
                  "pluggable transport " + transportDefinition.getName() + " in " +
                  transportsFile.getAbsolutePath());
         }
      }
   }
   
   /**
    * Returns the file containing the definitions of pluggable transports.
    */
   private static File getTransportsFile()
      throws PluggableTransportException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Locating pluggable transports file in file registry: " +
                      PLUGGABLE_TRANSPORTS_FILENAME);
      }
      File pluggableTransportsFile =
         FileRegistry.getInstance().getFile(PLUGGABLE_TRANSPORTS_FILENAME);
      if (pluggableTransportsFile == null)
      {
         throw new PluggableTransportException("Unable to find pluggable " +
            "transports file in file registry: " + PLUGGABLE_TRANSPORTS_FILENAME);
      }
      if (logger.isDebugEnabled())
      {
         logger.debug("Found pluggable transports file: " +
                      pluggableTransportsFile.getAbsolutePath());
      }
      return pluggableTransportsFile;
   }

   public static void main(String[] args)
      throws Exception
   {
      // The registry is initialized only when its default file exists. Otherwise getTransportsFile
      // may find no entry and the program ends with a PluggableTransportException.
      if (FileRegistry.DEFAULT_FILE_REGISTRY.exists()) FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
      PluggableTransportDefinitions pluggableTransportDefinitions =
         PluggableTransportDefinitions.getInstance();
      // Lists the definitions from the hash map, so they print in no particular order.
      PluggableTransportDefinition[] definitions =
         pluggableTransportDefinitions.getTransportDefinitions();
      System.out.println("Found " + definitions.length +
         " pluggable transport definitions in " + PLUGGABLE_TRANSPORTS_FILENAME + ':');
      String info;
      for (PluggableTransportDefinition def : definitions)
      {
         info = def.getName() +
            ": class=" + def.getClassName() +
            ", description=" + def.getDescription();
         System.out.println(info);
      }
   }
}

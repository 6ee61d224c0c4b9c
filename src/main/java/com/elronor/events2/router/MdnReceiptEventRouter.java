package com.elronor.events2.router;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MetadataMap;
import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.events2.event.Event;
import com.elronor.events2.metadata.MdnReceiptMetadataProcessor;
import com.elronor.events2.util.XmlUtil;
import com.elronor.util.GUIDGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Writes each AS2 MDN to its own new file under filePath, either as plain "name: value" lines or
 * as an MDN XML document. It then logs the message metadata at debug level.
 */
public class MdnReceiptEventRouter extends OutboundEventRouter
{

   private Logger logger = Logger.getLogger(MdnReceiptEventRouter.class);
   private String filePath;
   private String type;
   private boolean xml;
   
   /** Constructs an event router for MDN Receipts */
   public MdnReceiptEventRouter()
   {
      logger.debug("Constructed");
   }

   /**
    * Starts this router.
    *
    * @return true if the Router is active, false otherwise.
    */
   protected synchronized boolean onStart()
   {
      logger.debug("onStart");
      return isActive();
   }
   
   /**
    * Stops this router.
    * @return always true.
    */
   protected synchronized boolean onStop()
   {
      logger.debug("onStop");
      return true;
   }
   
   /**
    * Sets any parameters for this router. Parameters in this implementation include
    * filePath.
    *
    * @param parameters An object containing the parameters for this router.
    *
    */
   protected synchronized void onSetConfiguration(Element parameters)
   {
      logger.debug("onSetConfiguration");
      // filePath has no default; generated names are appended to it with "/".
      filePath = XmlUtil.getAttribute(parameters, "filePath");
      // xml defaults to false, which selects the flat file format.
      xml = XmlUtil.getBooleanAttribute(parameters, "xml", false);
   }
   
   /**
    * Logs event. Writes the details of an AS2 MDN to a flat or XML file
    * and logs the message metadata.
    *
    * @param event The event to log.
    */
   public void onEvent(Event event)
   {
      try
      {
         logger.debug("Received event: " + event.getEventType().getName());
         
         // The event must carry an MdnReceiptMetadataProcessor. Any other type fails the cast and
         // ends in the catch below.
         MdnReceiptMetadataProcessor metadataProcessor = (MdnReceiptMetadataProcessor) getMetadataProcessor(event);
         MessageSnapshot snapshot = metadataProcessor.getMessageSnapshot();
         // Skip non-AS2
         if (!"AS2".equals(snapshot.getBusinessProtocolType()))
         {
            // "AS2".equals also treats a null protocol type as non-AS2.
            return;
         }
         
         // Check to make sure we have an message snapshot with a coyclone coreId
         String coreid = snapshot.getCoreId();
         if (StringUtil.isNullOrEmpty(coreid))
         {
            logger.warn("Message snapshot does not have a coreID");
            return;
         }
         
         //Ignore non-MDNs (message type 2).
         if (snapshot.getMessageType() != 2) {
            logger.debug("The message with CoreId = " + coreid + " is not an MDN.");
            return;
         }
         
         //Retrieve the Message object from Cyclone so we can get MetaData.
         Message message = Message.getInstanceCoreId(coreid);
         if (message == null)
         {
            logger.debug("Could not find the message with CoreId = " + coreid + ".");
            return;
         }
         
         // The write holds the router's lock, the same one onSetConfiguration takes, so xml and
         // filePath cannot change mid-write.
         synchronized (this)
         {
            this.type = getType(snapshot);
            if (this.xml)
            {
               writeMDNDetailsToXmlFile(message, snapshot);
            }
            else
            {
               writeMDNDetailsToFlatFile(message, snapshot);
            }
         }
         
         //Log the contents of the MetaData to the logFile.
         MetadataMap metaDataMap = message.getMetadataMap();
         // Both write methods catch their own failures, so the metadata is still listed when
         // writing fails.
         listMessageMetadata(metaDataMap);
      }
      catch (Exception e)
      {
         // Any failure is logged and swallowed; the event is not retried.
         logger.fatal(e);
      }
   }

   
   /**
    * Get the type: MDNReceived or MDNSent
    *
    * @param snapshot
    * @return the type
    */
   private String getType(MessageSnapshot snapshot)
   {
      // A null direction gives "<unknown>". Only "inbound", in any case, counts as received; every
      // other value counts as sent.
      if (snapshot.getDirection() == null)
      {
         return "<unknown>";
      }
      else if (snapshot.getDirection().equalsIgnoreCase("inbound"))
      {
         return "MDNReceived";
      }
      else
      {
         return "MDNSent";
      }
   }

   /**
    * Writes the MDN details to a flat file
    *
    * @param message
    * @param snapshot
    */
   private void writeMDNDetailsToFlatFile(Message message, MessageSnapshot snapshot)
   {
      try
      {
         // Get all MDN details
         String mdnMessageId = snapshot.getMessageId() != null ? snapshot.getMessageId() : "";
         // A missing custom attribute comes back null and is written as "null".
         String mdnDate = snapshot.getCustomAttributes().get("messageDate");
         String creationDate = getGMTDateTime(message.getOriginationTime());
         String reasonCode = snapshot.getCustomAttributes().get("error");
         String as2To = snapshot.getReceiverRoutingId();
         String as2From = snapshot.getSenderRoutingId();
         String originalReceiptAddress = snapshot.getCustomAttributes().get("originalReceiptAddress");
         // generate filename and get the file
         String fullFilePath = getFilename(this.type);
         File file = new File(fullFilePath);
         // Write MDN details to the flat file
         BufferedWriter writer = new BufferedWriter(new FileWriter(file));
         try
         {
            writer.write("MDN Message Id: " + mdnMessageId);
            writer.newLine();
            writer.write("MDN Date: " + mdnDate);
            writer.newLine();
            writer.write("Type: " + type);
            writer.newLine();
            writer.write("MDN Creation Date: " + creationDate);
            writer.newLine();
            writer.write("Reason Code: " + reasonCode);
            writer.newLine();
            writer.write("To: " + as2To);
            writer.newLine();
            writer.write("From: " + as2From);
            writer.newLine();
            writer.write("Original Recipient: " + originalReceiptAddress);
            writer.newLine();
         }
         finally
         {
            //close the writer
            writer.close();
         }
         logger.info("MDN message was written to flat file: " + file.getName());
      }
      catch (Exception e)
      {
         logger.info("Exception when trying to write MDN details into flat file: " + e.getMessage());
         logger.fatal(e);
      }
   }

   /**
    * Writes the MDN details to XML file
    *
    * @param message
    * @param snapshot
    */
   private void writeMDNDetailsToXmlFile(Message message, MessageSnapshot snapshot)
   {
      // Get all MDN details
      String ls_messageId = snapshot.getMessageId() != null ? snapshot.getMessageId() : "";
      // These reads are outside the try, so a failure here goes to onEvent's handler instead.
      String ls_messageDate = snapshot.getCustomAttributes().get("messageDate");
      String ls_error = snapshot.getCustomAttributes().get("error");
      String ls_as2To = snapshot.getReceiverRoutingId();
      String ls_as2From = snapshot.getSenderRoutingId();
      String ls_originalReceiptAddress = snapshot.getCustomAttributes().get("originalReceiptAddress");
      try
      {
         Document mdnDoc = DocumentFactory.getInstance().createDocument();
         Element root = DocumentHelper.createElement("MDN");
         mdnDoc.add(root);
         // Write MDN details to XML document
         addElement(root, "Message-ID", ls_messageId);
         addElement(root, "Date", ls_messageDate);
         addElement(root, "Type", this.type);
         addElement(root, "CreationDate", getGMTDateTime(message.getOriginationTime()).trim());
         addElement(root, "ReasonCode", ls_error);
         addElement(root, "AS2-To", ls_as2To);
         addElement(root, "AS2-From", ls_as2From);
         addElement(root, "Original-Recipient", ls_originalReceiptAddress);

         // generate filename and get the file
         String fullFilePath = getFilename(this.type);
         File file = new File(fullFilePath);
         
         //Write the XML doc to the file
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
         try
         {
            writer.write(mdnDoc.asXML());
         }
         finally
         {
            writer.close();
         }
         logger.info("MDN message was written to XML file: " + file.getName());
      }
      catch (Exception e)
      {
         logger.info("Exception when trying to write MDN details into xml file: " + e.getMessage());
         logger.fatal(e);
      }
   }

   /**
    * Generates the filename. Using cyclone guid gem
    *
    * @param prefix
    * @return String filename
    */
   private String getFilename(String prefix)
   {
      // Generate a unique filename for output
      String fileName = GUIDGenerator.getInstance().getGUID(prefix);
      return this.filePath + "/" + fileName;
   }

   /**
    * adds a node element. to a parent element
    *
    * @param parent
    * @param elementName
    * @param elementValue
    */
   private void addElement(Element parent, String elementName, String elementValue)
   {
      try
      {
         Element element = DocumentHelper.createElement(elementName);
         element.setText(elementValue);
         parent.add(element);
      }
      catch (Exception e)
      {
         // A failing element is logged and left out; the rest of the document is still built.
         logger.fatal(e);
      }
   }
   
   /**
    * Prints message metadata.
    * @param metadata The metadata entries to print.
    */
   private void listMessageMetadata(MetadataMap metadata)
   {
      Map metadataMap = metadata.toMap();
      Iterator it = metadataMap.entrySet().iterator();
      while (it.hasNext())
      {
         Map.Entry entry = (Map.Entry) it.next();
         String key = (String) entry.getKey();
         String val = (String) entry.getValue();
         // Null values show as "<unknown>".
         logger.debug(key + " = " + nullToUnknown(val));
      }
   }

   /**
    * Converts a null value to the string &lt;unknown&gt;
    * @param s The string
    * @return s, or &lt;unknown&gt; if s is null
    */
   private String nullToUnknown(String s)
   {
      if (s == null)
      {
         return "<unknown>";
      }
      return s;
   }
   
   /**
    * Convenience method to return a date in format EEE, dd MMM yyyy HH:mm:ss z
    * @param date The date of the system in millis since 1970.
    * @return The formated date in string format.
    */
   private String getGMTDateTime(long date)
   {      
      // A new format is made per call, since SimpleDateFormat is not thread-safe. The pattern's z
      // prints the zone as GMT.
      DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      return dateFormat.format(new Date(date));
   }
}

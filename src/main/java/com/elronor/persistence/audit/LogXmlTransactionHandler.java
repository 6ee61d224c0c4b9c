/*
 * Turns each committed audited transaction into one pretty-printed XML document and writes it as a
 * single info entry to the application log. handle builds an AuditedTransaction root carrying the
 * transaction id, formatted timestamp and user id. It then adds one AuditedObject child per object
 * in list order through addAuditedObject, which delegates to addAdditionalAttributes and
 * addAuditedFields. These are protected, so subclasses can reshape individual parts. init ignores
 * its configuration element.
 */
package com.elronor.persistence.audit;

import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Implements <code>AuditedTransactionHandler</code> interface and writes an audited transaction to the application log file. 
 * <p>
 * The application log file is specified by the logging configuration.
 * <p>
 * This handler expects the following configuration:
 * 
 * <pre>
 * &lt;log-xml-handler&gt;com.elronor.persistence.audit.LogXmlTransactionHandler&lt;/log-xml-handler&gt;
 * </pre>
 * 
 */
public class LogXmlTransactionHandler implements AuditedTransactionHandler
{
  private static final Logger logger = Logger.getLogger(LogXmlTransactionHandler.class);
  
  public LogXmlTransactionHandler()
  {
    super();
  }

  @Override
  public void init(Element transactionHandlerElement)
  {
  }

  @Override
  public void handle(AuditedTransaction auditedTransaction)
  {
    Document document = DocumentHelper.createDocument();
    Element root = DocumentHelper.createElement("AuditedTransaction");
    
    document.setRootElement(root);
    root.addAttribute("id", auditedTransaction.getTransactionId().toString());
    root.addAttribute("timestamp", auditedTransaction.getTimestampFormatted());
    root.addAttribute("user-id", auditedTransaction.getUserId());

    // Objects appear as child elements in the same order as the transaction's list.
    for (AuditedObject auditedObject : auditedTransaction.getAuditedObjects())
      addAuditedObject(root, auditedObject);
    
    OutputFormat format = OutputFormat.createPrettyPrint();
    StringWriter sw = new StringWriter(512);
    XMLWriter writer = new XMLWriter(sw, format);
    
    try
    {
      // Serialises into the in-memory StringWriter first, so the whole transaction reaches the log
      // as one message or not at all.
      writer.write(document);
      
      logger.info(sw.toString());
    }
    catch (IOException e)
    {
      // On an IOException only this error entry is logged; the transaction itself gets no info
      // entry.
      logger.error("Unable to create XML log entry, cause: " + e, e);
    }
    finally
    {
      IoUtil.close(sw);
    }
  }
  
  protected void addAuditedObject(Element root, AuditedObject auditedObject)
  {
    Element element = root.addElement("AuditedObject");
    element.addAttribute("id", auditedObject.getOid());
    element.addAttribute("type", auditedObject.getType());
    
    // Omitted rather than written as an empty attribute when the object has no version.
    if (auditedObject.getVersion() != null)
      element.addAttribute("version", auditedObject.getVersion());
    
    element.addAttribute("action", auditedObject.getAction().toString());
    
    addAdditionalAttributes(element, auditedObject.getAdditionalAttributes());
    addAuditedFields(element, auditedObject.getAuditedFields());
  }
  
  protected void addAdditionalAttributes(Element root, AuditAttributeMap auditAttributeMap)
  {
    // A null or empty map adds no AdditionalAttributes element at all.
    if (auditAttributeMap == null || auditAttributeMap.isEmpty())
      return;
    
    Element element = root.addElement("AdditionalAttributes");
    
    for (Map.Entry<String, Object> entry : auditAttributeMap.entrySet())
    { 
      // Nested attribute maps are flattened into the same element.
      if (entry.getValue() instanceof AuditAttributeMap) { 
        // The recursive call adds its own AdditionalAttributes element inside this one, and the
        // entry's key is not written. An empty nested map adds nothing.
        addAdditionalAttributes(element, (AuditAttributeMap)entry.getValue());
    	continue;
      }
        
      // String.valueOf writes a null value as the text "null".
      element.addElement("AdditionalAttribute").addAttribute("key", entry.getKey()).addAttribute("value", String.valueOf(entry.getValue()));
    }
  }
  
  protected void addAuditedFields(Element root, Collection<AuditedField> auditedFields)
  {
    // A null or empty collection adds no AuditedFields element.
    if (auditedFields == null || auditedFields.isEmpty())
      return;
    
    Element element = root.addElement("AuditedFields");
    
    for (AuditedField auditedField : auditedFields)
    {
      Element auditedFieldElement = element.addElement("AuditedField").addAttribute("name", auditedField.getName());
      
      // String.valueOf writes a null original or new value as the text "null".
      auditedFieldElement.addElement("OriginalValue").setText(String.valueOf(auditedField.getOriginalValue()));
      auditedFieldElement.addElement("NewValue").setText(String.valueOf(auditedField.getNewValue()));
    }
  }
}

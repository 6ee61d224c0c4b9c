/*
 * Data content handler for application/xml that reads a DataSource's stream into an XmlContent and
 * writes an XmlContent, or a String wrapped in one, to a stream. Its single flavor, myDF, pairs
 * the XmlContent class with the application/xml type, and getTransferData returns content only for
 * that flavor, null for any other.
 */
package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class ApplicationXmlDch implements DataContentHandler {
  private static ActivationDataFlavor myDF = new ActivationDataFlavor(XmlContent.class, "application/xml", "XML Data");

  
  public Object getContent(DataSource ds) throws IOException {
    try {
      return new XmlContent(ds.getInputStream());
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      IOException ioe = new IOException("Unable to get application/xml data content");
      ioe.initCause(e);
      throw ioe;
    }
  }

  
  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    return myDF.equals(df) ? getContent(ds) : null;
  }

  
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { myDF };
  }

  
  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    XmlContent content = null;
    // A String is accepted besides XmlContent and is wrapped in a new XmlContent before writing;
    // any other type falls through to the else branch.
    if(obj instanceof String) {
      content = new XmlContent((String)obj);
    } else if(obj instanceof XmlContent) {
      content = (XmlContent)obj;
    } else {
      throw new IOException("\"application/xml\" DataContentHandler requires XmlContent or String object, was given object of type " + obj.getClass().toString());
    }
    
    try {
      content.writeTo(os);
    } catch(IOException e) {
      throw e;
    } catch(Exception e) {
      IOException ioe = new IOException("Unable to write application/xml data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
}

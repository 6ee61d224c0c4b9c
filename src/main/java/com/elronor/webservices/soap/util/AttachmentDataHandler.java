package com.elronor.webservices.soap.util;

import com.dalrolia.util.StringUtil;
import com.elronor.packager.mime.content.AlreadyGzippedDch;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.XmlContent;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.activation.CommandInfo;
import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.UnsupportedDataTypeException;

import org.apache.log4j.Logger;

/**
 * DataHandler that keeps its own copies of the source, object and MIME type, and resolves its own
 * DataContentHandler and CommandMap instead of using the superclass state.
 */
public class AttachmentDataHandler extends DataHandler
{
  protected DataSource attachmentDataSource;  

  private static final Logger logger = Logger.getLogger(AttachmentDataHandler.class.getName());

  protected static final DataFlavor[] emptyDataFlavors = new DataFlavor[0];

  protected Object attachmentObject;

  protected String attachmentMimeType;

  /**
   * The shared empty array marks "flavors not yet fetched". getTransferDataFlavors compares
   * against it by identity.
   */
  protected DataFlavor[] transferFlavorsRef = AttachmentDataHandler.emptyDataFlavors;

  protected CommandMap commandMap;

  protected String baseMimeType;

  
  protected DataContentHandler attachmentDch;
  
  /**
   * No data source is kept, so streams and writes come from the object through a
   * DataContentHandler.
   */
  public AttachmentDataHandler(Object value, String mimeType)
  {
    super(value, mimeType);
    attachmentObject = value;
    attachmentMimeType = mimeType;
  }
  
  public AttachmentDataHandler(URL val)
  {
    super(val);
    // For a URL, the DataHandler superclass supplies the wrapping DataSource.
    attachmentDataSource = super.getDataSource();
    setMimeType(attachmentDataSource);
  }
  
  public AttachmentDataHandler(DataSource val)
  {
    super(val);
    attachmentDataSource = super.getDataSource();
    setMimeType(val);
  }

  
  /**
   * Keeps only the base type, so "text/xml; charset=UTF-8" becomes "text/xml". A blank type gives
   * null. A parse failure is logged and leaves the field as it was.
   */
  private void setMimeType(DataSource val)
  {
    try
    {
      String contentType = val.getContentType();
      
      if ( StringUtil.isNullEmptyOrBlank(contentType) )
        attachmentMimeType = null;
      else
        attachmentMimeType = new MimeType(contentType).getBaseType();
      
    } catch (Exception exception)
    {
      logger.error("Error parsing Content-Type: " + exception.getMessage());
    }
    
  }
  
  /** 
   * Return the DataSource for this DataHandler. If the object used to create this object
   * was a DataSource, that DataSource is returned, otherwise a DataSource wrapping this handler.
   * 
   */
  public DataSource getDataSource()
  {
    if (attachmentDataSource == null)
    {
      return new DataHandlerDataSource(this);
    }

    return attachmentDataSource;
  }

  /** 
   * Return an InputStream.  
   * 
   * <p> This method first tries to get an inputstream directly from the attachment 
   * datasource.  Without a datasource, the inputstream comes from the DocumentContent
   * if the attachment object is one, otherwise from the DataContentHandler.
  */
  public InputStream getInputStream() throws IOException
  {
    InputStream inputStream = null;

    if (attachmentDataSource != null)
    {
      inputStream = attachmentDataSource.getInputStream();
    }else
    {
      inputStream = getDocumentContentInputStream();
      if ( inputStream == null )
        inputStream = getDataContentHandlerInputStream();
    }
    
    // Rewinds the stream where it supports reset(). Other streams are returned unchanged.
    return resetStream(inputStream);
  }

  protected InputStream getDataContentHandlerInputStream() throws IOException
  {
    VirtualData virtualData = new VirtualData();

    DataContentHandler ourDataContentHandler = getDataContentHandler();

    if ( ourDataContentHandler == null )
      throw new UnsupportedDataTypeException("no DCH for MIME type " + getBaseType());

    // createDataContentHandler always wraps, so a MIME type with no registered handler shows up as
    // a wrapper whose inner DCH is null.
    if ( ourDataContentHandler instanceof ObjectDataContentHandler && ((ObjectDataContentHandler)ourDataContentHandler).getDCH() == null )
      throw new UnsupportedDataTypeException("no object DCH for MIME type "  + getBaseType());

    VirtualDataOutputStream virtualDataOutputStream = new VirtualDataOutputStream(virtualData);

    // The whole object is written into a VirtualData before the first byte can be read back.
    ourDataContentHandler.writeTo(attachmentObject, attachmentMimeType, virtualDataOutputStream);

    return new VirtualDataInputStream(virtualData);
  }

  protected InputStream getDocumentContentInputStream() throws IOException
  {
    InputStream inputStream = null;
    
    if ( attachmentObject instanceof DocumentContent )
    {
      VirtualData virtualData = new VirtualData();
      inputStream = ((DocumentContent)attachmentObject).getInputStream();
      // A stream that is already a VirtualDataInputStream is passed through. Any other stream is
      // read fully into a VirtualData first.
      if ( ! ( inputStream instanceof VirtualDataInputStream ))
      {
        virtualData.readFrom(inputStream);
        inputStream = new VirtualDataInputStream(virtualData);
      }
    }    
    
    return inputStream;
  }
  
  /**
   * Reset an InputStream via InputStream.reset().
   * 
   * @param inputStream
   * @return inputStream.
   */
  protected InputStream resetStream(InputStream inputStream)
  {
    try
    {
      // A null stream or one without mark support throws here. That is only logged at debug level,
      // and the stream is returned as is.
      inputStream.reset();
    } catch (Exception exception)
    {
      if (logger.isDebugEnabled())
        logger.debug("InputStream " + (inputStream != null?inputStream:null) + " does not support reset()");
    }
    
    return inputStream;
  }

  
  
  /**
   * Return all the CommandInfo objects.  
   */
  public CommandInfo[] getAllCommands()
  {
    return getCommandMap().getAllCommands(getBaseType());
  }

  /**
   * Instantiate a bean using the specified CommandInfo.
   */
  public Object getBean(CommandInfo cmdinfo)
  {
    try
    {
      // The command bean is loaded with this class's class loader. Failures are logged and give
      // null.
      return cmdinfo.getCommandObject(this, getClass().getClassLoader());
    } 
    catch (IOException exception)
    {
      logger.error("getBean caught IOException: " + exception.getMessage());
    }
    catch (ClassNotFoundException exception)
    {
      logger.error("getBean caught ClassNotFoundException: " + exception.getMessage());
    }
    
    return null;
  }

  
  /**
   * Get a CommandInfo for a specific action. 
   * Note that the command will be based on the MIME type of the data we are wrapping.
   *  Also note that the command returned may not necessarily be the "preferred" one.
   */
  public CommandInfo getCommand(String cmdString)
  {
    return getCommandMap().getCommand(getBaseType(), cmdString);
  }

  /**
   *  Return the Data as an object. Uses getDataContentHandler to retrieve the
   *  an object that implements the DataContentHandler for the comandMap associated with this DataHandler.
   */
  public Object getContent() throws IOException
  {
    return getDataContentHandler().getContent(getDataSource());
  }

  /**
   * Get the ContentType of the data we are managing. 
   */
  public String getContentType()
  {
    // With a data source this is its full Content-Type. Otherwise it is the MIME type given to the
    // constructor, unparsed.
    if (attachmentDataSource != null)
      return attachmentDataSource.getContentType();
    else
      return attachmentMimeType;
  }

  /**
   * Return the DataContentHandler associated with this DataHandler. 
   * 
   * @return DataContentHandler 
   */
  protected synchronized DataContentHandler getDataContentHandler()
  {
    // The handler is built once and cached until setCommandMap clears it.
    if (attachmentDch != null)
    {
      return attachmentDch;
    }else
    {
      return createDataContentHandler();
    }
  }
  
  
  /**
   * Return the DataContentHandler that can process the Content Type in this object. 
   * 
   * @return DataContentHandler 
   */
  protected DataContentHandler createDataContentHandler()
  {
    String mimeType = getBaseType();

    // A gzip attachment backed by a data source bypasses the command map and is passed through as
    // already compressed.
    if ( "application/gzip".equalsIgnoreCase(mimeType) && attachmentDataSource != null)
    {
      attachmentDch = new DataSourceDataContentHandler(new AlreadyGzippedDch(), attachmentDataSource);
    }else
    {
      if (attachmentDch == null)
        attachmentDch = getCommandMap().createDataContentHandler(mimeType);
        
      // The inner handler comes from the command map and is null for unregistered types. It is
      // bound to the data source or to the object.
      if (attachmentDataSource != null)
        attachmentDch = new DataSourceDataContentHandler(attachmentDch, attachmentDataSource);
      else
        attachmentDch = new ObjectDataContentHandler(attachmentDch, attachmentObject, attachmentMimeType);
    }
    
    return attachmentDch;
  }
  
  
  /**
   * Get the name of the data object being wrapped
   */
  public String getName()
  {
	  if (attachmentDataSource != null)
		  return attachmentDataSource.getName();
	  else
		  return null;
  }

  /**
   * Return an OutputStream that can be used to write data to the original location
   */
  public OutputStream getOutputStream() throws IOException
  {
	if (attachmentDataSource != null)
      return attachmentDataSource.getOutputStream();
    else
      return null;
  }

  /**
   * Return an array of CommandInfo objects that are pre-ordered as most specific ones at the front of the list.
   */
  public CommandInfo[] getPreferredCommands()
  {
    return getCommandMap().getPreferredCommands(getBaseType());
  }

  /** 
   * Assign this DataHander a specific CommandMap
   */
  public synchronized void setCommandMap(CommandMap commandmap)
  {
    // Setting the same non-null map does nothing. Null always clears the caches and falls back to
    // the default map. The base type is kept because it does not depend on the map.
    if (commandmap != commandMap || commandmap == null)
    {
      transferFlavorsRef =  emptyDataFlavors;
      attachmentDch = null;
      commandMap = commandmap;
    }
  }

  /**  Return the data in the requested format.  The format must be one of the flavors supported by the DataConentHander for this MIME type */ 
  public Object getTransferData(DataFlavor dataflavor) throws UnsupportedFlavorException, IOException
  {
    // For object-built handlers the data source argument is null.
    return getDataContentHandler().getTransferData(dataflavor, attachmentDataSource);
  }

  /** Return a list of the formats in which the data is available. */
  public synchronized DataFlavor[] getTransferDataFlavors()
  {
    if (transferFlavorsRef == emptyDataFlavors)
    {
      // The array is cached and returned itself, so callers share it.
      transferFlavorsRef = getDataContentHandler().getTransferDataFlavors();
    }

    return transferFlavorsRef;
  }

  /**  Is the data in a specific flavor */
  public boolean isDataFlavorSupported(DataFlavor dataflavor)
  {
    DataFlavor adataflavor[] = getTransferDataFlavors();
    for (int i = 0; i < adataflavor.length; i++)
    {
      if (adataflavor[i].equals(dataflavor))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Write the data available this DataHandler to the specified stream.
   * With a datasource, the DCH gets the content from it and writes it;
   * otherwise the DCH writes the attachment object.
   * XmlContent is marked as canonicalized before writing.
   */
  public void writeTo(OutputStream outputStream) throws IOException
  {
    if (attachmentDataSource != null)
    {
      // Reset the stream...
      resetStream(attachmentDataSource.getInputStream());

      DataContentHandler dch = getDataContentHandler();

      Object cont = dch.getContent(attachmentDataSource);
      
      // XmlContent is flagged canonicalized before writing, in both branches.
      if(cont instanceof XmlContent)
        ((XmlContent) cont).setIsCanonicalized(true);
      
      dch.writeTo(cont, attachmentMimeType, outputStream);
    } else
    {
    	// Only XML content is marked as canonicalized.
    	if(attachmentObject instanceof XmlContent)
    	{
    		((XmlContent) attachmentObject).setIsCanonicalized(true);    		
    	}
    	
      	DataContentHandler dch = getDataContentHandler();
      	dch.writeTo(attachmentObject, attachmentMimeType, outputStream);
  	}
  }

  protected void finalize() 
  { 
    try 
    {
      // Closes a stream taken from the source. Any error is ignored.
      if ( attachmentDataSource != null )
        attachmentDataSource.getInputStream().close();
    } 
    catch ( Exception exception )
    {
    }
  }


  /**
   * Copies in 8 KB chunks until end of stream. Neither stream is closed.
   */
  protected void copyStream(InputStream is, OutputStream os) throws IOException
  {
    int cnt;
    byte[] buffer = new byte[8192];
    
    while ((cnt = is.read(buffer)) != -1)
      os.write(buffer, 0, cnt);
  }
  

  protected synchronized String getBaseType()
  {
    // The base type is parsed once and cached. An unparsable type is kept whole.
    if (baseMimeType == null)
    {
      String mimeType = getContentType();
      try
      {
        MimeType mt = new MimeType(mimeType);
        baseMimeType = mt.getBaseType();
      } catch (MimeTypeParseException exception)
      {
        baseMimeType = mimeType;
      }
    }
    
    return baseMimeType;
  }

  protected synchronized CommandMap getCommandMap()
  {
    // Falls back to the JavaBeans Activation Framework default map when none is set or after
    // setCommandMap(null).
    if (commandMap != null)
      return commandMap;
    else
      return CommandMap.getDefaultCommandMap();
  }

}

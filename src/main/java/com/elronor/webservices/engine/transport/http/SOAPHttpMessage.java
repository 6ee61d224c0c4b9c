package com.elronor.webservices.engine.transport.http;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.http.HttpMessage;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * <p>Object to house a SOAPMessage and HttpMessage.</p>
 */
public class SOAPHttpMessage extends HttpMessage {
    //==============================================================================================
    // Logging info
    //
    protected static final Logger logger =
    			Logger.getLogger("com.elronor.webservices.engine.transport.http.SoapHttpMessage");
    
    /**
     * This is null when the object is built with the default constructor; writeTo and getData then
     * use only the stored data.
     */
    private SOAPMessage message;
    //==============================================================================================
    // Construction
    //    
    /**
     * Default constructor for SOAP Message
     */
    public SOAPHttpMessage() {
    }

    /**
     * Constructor for SOAP Message which takes the message
     * @param message as a SOAPMessage object
     */
    public SOAPHttpMessage(SOAPMessage message) {
	this.message = message;
    }


    //==============================================================================================
    public VirtualData getData() {
	// Returns stored data if there is any. Otherwise it serializes the SOAP message once and keeps
	// the result. It returns null when neither exists or when serialization fails, after logging
	// the error.
	try
	{
	  VirtualData data = super.getData();
	  if(data != null) return data;
	  if(message == null) return null;
	  data = new VirtualData();
	  message.writeTo(new VirtualDataOutputStream(data));
	  // The data is stored so later calls return it through super.getData() instead of serializing
	  // again.
	  setData(data);
	  return data;
	}
	catch(javax.xml.soap.SOAPException se)
	{
	    logger.error("Unexpected error",se);}
	  catch(java.io.IOException ioe)
	  {
		  logger.error("Unexpected error",ioe);
	  }
	return null;
      }

    //==============================================================================================
    /**
     * Writes the HttpMessage contents out to an OutputStream object
     * @param out Object in which request is to be written to.
     * @throws TransportException.
     */
    public void writeTo(OutputStream out) throws TransportException, IOException {
	// When a SOAP message is present it is written directly and takes precedence over any stored
	// data.
	if (message == null) {
	    if (getData() == null) throw new TransportException("Cannot write to specified OutputStream, data is null");
	    getData().writeTo(out);
	} else {
	    try {
		message.writeTo(out);
	    } catch (SOAPException se) {
		throw new TransportException("writeTo caught Exception", se);
	    }
	}
    }

    //==============================================================================================
    public boolean canWrite() {
	// Calling getData() here may serialize the message as a side effect of this check.
	return ((getData() != null || message != null));
    }

}

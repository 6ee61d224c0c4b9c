/*
 * XML MIME content for EDIINT certificate exchange messages, reporting ediint-cert-exchange+xml as
 * its subtype. Most constructors hand their source straight to XmlContent. The request and
 * response constructors unwrap their document and pass it to the EdiintCemDocument constructor,
 * which serializes the document into a VirtualData buffer and adopts that buffer as the content.
 */
package com.elronor.ediintmsg.cem.content;

import com.elronor.ediintmsg.cem.EdiintCemDocument;
import com.elronor.ediintmsg.cem.EdiintCemRequest;
import com.elronor.ediintmsg.cem.EdiintCemResponse;
import com.elronor.packager.content.RawContent;
import com.elronor.packager.mime.content.XmlContent;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;

public class EdiintCemContent extends XmlContent {

	private static final Logger logger = Logger.getLogger(EdiintCemContent.class.getName());

    public EdiintCemContent() {
        super();
    }

    public EdiintCemContent(byte[] content) {
        super(content);
    }

    public EdiintCemContent(RawContent content) {
        super(content);
    }

    public EdiintCemContent(VirtualData content) {
        super(content);
    }

    public EdiintCemContent(File content) {
        super(content);
    }

    public EdiintCemContent(InputStream content) throws IOException {
        super(content);
    }

    public EdiintCemContent(String content) {
        super(content);
    }
    
    /**
     * Convenience method for constructing from an {@link EdiintCemRequest}
     * @param cemRequest
     * @throws IOException
     */
    public EdiintCemContent(EdiintCemRequest cemRequest) throws IOException {
    	this(cemRequest.getDocument());
    }

    /**
     * Convenience method for constructing from an {@link EdiintCemResponse}
     * @param cemResponse
     * @throws IOException
     */
    public EdiintCemContent(EdiintCemResponse cemResponse) throws IOException {
    	this(cemResponse.getDocument());
    }
    
    /**
     * Convenience method for constructing from an already instantiated CEM Request or Response 
     * @param cemDocument
     * @throws IOException
     */
    public EdiintCemContent(EdiintCemDocument cemDocument) throws IOException {
    	// The content starts empty, and setContent is called only after writeTo has succeeded.
    	super();
	    VirtualData cemData = new VirtualData();
	    OutputStream outputStream = null;
	    try {
	    	outputStream = new VirtualDataOutputStream(cemData);
	    	// A DocumentException raised while writing is wrapped in an IOException that keeps it
	    	// as the cause, so callers only ever see IOException.
	    	cemDocument.writeTo(outputStream);
	    	setContent(cemData);
	    } catch (DocumentException de) {
	    	String errorMsg = "Unable to create EdiintCemContent from EdiintCemDocument";
	    	logger.error(errorMsg, de);
	    	IOException ioe = new IOException(errorMsg);
	    	ioe.initCause(de);
	    	throw ioe;
	    } finally {
	        // Closed in finally on both success and failure; the stream is still null here if its
	        // constructor failed.
	        IoUtil.close(outputStream);
	    }
    }

    /*
     * @see com.elronor.packager.mime.content.XmlContent#getSubType()
     */
    public String getSubType() {
        // Kept in step with the MIME type of the data flavor declared in EdiintCemContentDch.
        return "ediint-cert-exchange+xml";
    }
}

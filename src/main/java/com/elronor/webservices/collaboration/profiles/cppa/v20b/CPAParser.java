package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.util.ExceptionUtil;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses a CPA document into a CollaborationProtocolAgreement as part of construction. With this
 * parseCPA, a parser that constructs without throwing has its agreement set.
 */
public class CPAParser {

    private static final Logger logger = Logger.getLogger(CPAParser.class.getName());

    private CollaborationProtocolAgreement cpa;

    /**
     * Creates a CPAParser that will parse a CPA found at the given
     * location (file path or URL). 
     */
    public CPAParser(String cpaPath) throws CPPAParserException {
    	this(cpaPath, false);
    }
    
    /**
     * Creates a CPAParser that will parse a CPA found at the given
     * location (file path or URL) and will parse it as a template
     * if parseAsTemplate is true. 
     */
    public CPAParser(String cpaPath, boolean parseAsTemplate) 
    		throws CPPAParserException {
    	// A null or blank path is rejected before any stream is opened.
    	if(StringUtil.isNullEmptyOrBlank(cpaPath)) {
    		throw new CPPAParserException("cpaPath is null");
    	}
        // Every failure is wrapped again here, including a CPPAParserException from parseCPA. Such
        // an error is logged twice and gets a second message prefix.
        try (InputStream stream = getInputStream(cpaPath)) {
            parseCPA(stream, parseAsTemplate);
        }
        catch(Exception e) {
            String message = "CPAParser caught Exception: "  + e.getMessage();
            logger.error(message, e);
            throw new CPPAParserException(message, e);
        }    	
    }

    /**
     * Creates a CPAParser that will parse a CPA found at the given location, which
     * is represented as a URL. 
     */
    public CPAParser(URL url) throws CPPAParserException {
    	this(url, false);
    }

    /**
     * Creates a CPAParser that will parse a CPA found at the given location, which
     * is represented as a URL.  If parseAsTemplate is <true>true</true> then it
     * will be parsed as a template. 
     */
    public CPAParser(URL url, boolean parseAsTemplate) throws CPPAParserException {
        // Only an IOException from opening or closing the URL stream is wrapped here. Parse
        // failures arrive already as CPPAParserException from parseCPA.
        try (InputStream stream = url.openStream()) {
            parseCPA(stream, parseAsTemplate);
        }
        catch(IOException ioe) {
            throw new CPPAParserException(ioe);
        }
    }

    /**
     * Creates a CPAParser that will parse a CPA found in the given input stream.
     */
    public CPAParser(InputStream cpa) throws CPPAParserException {
    	this(cpa, false);
    }

    /**
     * Creates a CPAParser that will parse a CPA found in the given input stream.
     * If parseAsTemplate is <true>true</true> then it will be parsed as a template.
     */
    public CPAParser(InputStream cpa, boolean parseAsTemplate)
    throws CPPAParserException {
		parseCPA(cpa, parseAsTemplate);
	}

    /**
     * The text is tried as a URL first. For example, "cpa.xml" has no protocol, so the URL
     * constructor throws MalformedURLException and the text is opened as a file path.
     */
    private InputStream getInputStream(String cpaPath)
        throws IOException, FileNotFoundException {
        InputStream stream = null;
        try {
            URL url = new URL(cpaPath);
            stream = url.openStream();
        }
        catch(MalformedURLException mue) {
            stream = new FileInputStream(new File(cpaPath));
        }
        return stream;
    }

    protected void parseCPA(InputStream stream, boolean parseAsTemplate) 
    		throws CPPAParserException {
        try {
        	// Templates are never validated. Otherwise the cppa.validate system property decides.
        	boolean validate = false;
        	if(!parseAsTemplate) {
        		String val = System.getProperty("cppa.validate");
        		validate = MessageUtil.parseBoolean(val);
        	}
        	Document template = XMLDomDocumentFactory.getInstance().getXmlDocument(stream, true, validate);
        	Element cpa = template.getDocumentElement();
        	this.cpa = new CollaborationProtocolAgreement(cpa, parseAsTemplate);
        }
    	catch(CPPAParserException e) {
    		logger.error("CPPAParserException caught", e);
    		throw e;
    	}
        catch(Exception e) {
        	String message = 
        		"parseCPA caught Exception: " 
        			+ ExceptionUtil.getRecursiveMessage(e, true);
            logger.error(message, e);
            throw new CPPAParserException(message, e);
        }
    }

    public CollaborationProtocolAgreement getCPA() {
        return cpa;
    }

}

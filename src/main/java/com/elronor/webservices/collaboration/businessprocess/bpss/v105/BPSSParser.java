package com.elronor.webservices.collaboration.businessprocess.bpss.v105;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a ProcessSpecification from a BPSS document given as a path, a URL or a stream. The
 * result is read back with getPrcessSpecification.
 */
public class BPSSParser {
	ProcessSpecification processSpec;

	/**
	 * A convenience constructor that will attempt to get an input stream for bpssPath and parse it. 
	 * It will attempt to resolve bpssPath first as an URL and if that attempt fails, 
	 * it will use it as a file.
	 * 
	 * @param     bpssPath String containing file path or URL to the bpss document.
	 * @throws    BPSSParserException if bpssPath is null, empty or blank, or if any exception occurs while attempting to open the 
	 * stream or if any exception occurs while parsing the bpss document.
	 */
	public BPSSParser(String bpssPath) throws BPSSParserException {
		if (StringUtil.isNullEmptyOrBlank(bpssPath)) {
			throw new BPSSParserException("bpssPath is null");
		}
		// Every failure is wrapped here once more with a prefixed message, even a
		// BPSSParserException already raised by parseBPSS.
		try (InputStream stream = getInputStream(bpssPath)) {
			parseBPSS(stream);
		} catch (Exception e) {
			throw new BPSSParserException("BPSSParser caught Exception: " + e.getMessage(), e);
		}
		return;
	}
	
	/**
	 * Only MalformedURLException falls back to a file, so a well-formed URL that cannot be opened
	 * fails instead of being tried as a path. A bare path such as "/data/p.xml" has no scheme, so
	 * it takes the file branch.
	 */
	private InputStream getInputStream(String bpssPath) throws IOException, FileNotFoundException {
		InputStream stream = null;
		try {
			URL url = new URL(bpssPath);
			stream = url.openStream();
		} catch (MalformedURLException e) {
			stream = new FileInputStream(new File(bpssPath));
		}
		return stream;
	}

	/**
	 * A convenience constructor that will attempt to open a stream into the url and parse the bpss document.
	 * 
	 * @param     url URL to the bpss document.
	 * @throws    BPSSParserException if any exception occurs while opening the stream or while parsing the bpss document
	 */
	public BPSSParser(URL url) throws BPSSParserException {
		// Only IOException is wrapped, so a null url fails with NullPointerException rather than
		// BPSSParserException.
		try (InputStream stream = url.openStream()) {
			parseBPSS(stream);
		} catch (IOException e) {
			throw new BPSSParserException(e);
		}
		return;
	}

	/**
	 * Constructor
	 * 
	 * @param     bpss InputStream containing the bpss file.
	 * @throws    BPSSParserException if bpss is null, or if any exception occurs while parsing the bpss
	 * document.
	 */
	public BPSSParser(InputStream bpss) throws BPSSParserException {
		parseBPSS(bpss);
	}

	/** 
	 * This method will use XMLDomDocumentFactory to get an org.w3c.dom.Document for bpss and build the 
	 * ProcessSpecification from its document element.
	 * 
	 * @param     bpss InputStream containing the bpss document.
	 * @throws    BPSSParserException if any exception occurs while parsing the bpss document.
	 */
	protected void parseBPSS(InputStream bpss) throws BPSSParserException {
		try {
			// Validation is switched by the system property bpss.validate, which is read again on
			// every parse.
			String val = System.getProperty("bpss.validate");
			boolean validate = MessageUtil.parseBoolean(val);
			XMLDomDocumentFactory factory = XMLDomDocumentFactory.getInstance();
			Document template = factory.getXmlDocument(bpss, true, validate);
			Element procSep = template.getDocumentElement();

			processSpec = new ProcessSpecification(procSep);

		} catch (BPSSParserException bp) {
			throw bp;
		} catch (Exception e) {
			throw new BPSSParserException("parseBPSS caught Exception: " + ExceptionUtil.getRecursiveMessage(e, true), e);
		}
	}
	
	/**
	 * Return the ProcessSpecification in this BPSSParser.
	 * 
	 * @return    ProcessSpecification
	 */
	public ProcessSpecification getPrcessSpecification() {
		return processSpec;
	}
}

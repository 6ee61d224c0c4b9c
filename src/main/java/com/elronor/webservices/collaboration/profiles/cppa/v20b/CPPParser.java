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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads a CPP document once, at construction, and holds the resulting
 * CollaborationProtocolProfile. getCPP does no further parsing.
 */
public class CPPParser
{

	private CollaborationProtocolProfile cpp;

	/**
	 * Constructor that takes in the path to the CPP document.  The path
	 * can be either the full path to a file on the current filesystem, or
	 * a URI location to retrieve the document from.
	 * @param cppPath - String
	 * @throws CPPAParserException
	 */
	public CPPParser(String cppPath) throws CPPAParserException
	{
		// Rejects null, empty and whitespace-only paths before any I/O is attempted.
		if (StringUtil.isNullEmptyOrBlank(cppPath))
		{
			throw new CPPAParserException("cppPath is null");
		}
		try (InputStream stream = getInputStream(cppPath))
		{
			parseCPP(stream);
		}
		catch (Exception e)
		{
			// Every failure is wrapped again, including a CPPAParserException from parseCPP, so
			// the cause chain holds the original error.
			throw new CPPAParserException("CPAParser caught Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Opens the given path as a URL, falling back to a file on the local
	 * filesystem when the path is not a valid URL.
	 * @param cppPath the URL or file path of the CPP document
	 * @return the opened InputStream
	 * @throws IOException if the URL cannot be read
	 * @throws FileNotFoundException if the file cannot be found
	 */
	private InputStream getInputStream(String cppPath) throws IOException, FileNotFoundException
	{
		InputStream stream = null;
		// try URI
		try
		{
			// Any string that parses as a URL is opened as one. An I/O failure here propagates and
			// does not fall back to a file.
			URL url = new URL(cppPath);
			stream = url.openStream();
		}
		catch (MalformedURLException e)
		{
			// Only a malformed URL falls back to the local filesystem, so plain paths work without
			// a file: prefix.
			stream = new FileInputStream(new File(cppPath));
		}
		return stream;
	}

	/**
	 * Constructor that takes in a URL pointing to the address of the CPP document
	 * @param url - URL
	 * @throws CPPAParserException
	 */
	public CPPParser(URL url) throws CPPAParserException
	{
		try (InputStream stream = url.openStream()) {
			parseCPP(stream);
		} catch (IOException e) {
			throw new CPPAParserException(e);
		}
	}
	
	/**
	 * Constructor that takes in an InputStream containing the CPP document
	 * @param cpp - InputStream
	 * @throws CPPAParserException
	 */
	public CPPParser(InputStream cpp) throws CPPAParserException
	{
		parseCPP(cpp);
	}
	
	/**
	 * Parses a CPP document from a given InputStream
	 * @param stream - the InputStream to parse the CPP from 
	 * @throws CPPAParserException
	 */
	protected void parseCPP(InputStream stream) throws CPPAParserException
	{
		try
		{
			// allow controlling cpp validation via system property
			String val = System.getProperty("cppa.validate");
			// The cppa.validate system property is read on every parse, so changing it affects
			// parsers created later.
			boolean validate = MessageUtil.parseBoolean(val);
			Document template = XMLDomDocumentFactory.getInstance().getXmlDocument(stream, true, validate);
			Element cpp = template.getDocumentElement();
			// create the CPP object
			this.cpp = new CollaborationProtocolProfile(cpp);
		}
		catch (CPPAParserException e)
		{
			// Rethrown as is, so errors raised while building the profile are not wrapped twice
			// here.
			throw e;
		}
		catch (Exception e)
		{
			// The recursive message puts nested cause messages into the text.
			throw new CPPAParserException("parseCPP caught Exception: " + ExceptionUtil.getRecursiveMessage(e, true), e);
		}

	}
	
	/**
	 * Returns the parsed CollaborationProtocolProfile
	 * @return CollaborationProtocolProfile
	 */
	public CollaborationProtocolProfile getCPP()
	{
		return cpp;
	}

}

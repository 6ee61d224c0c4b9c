package com.elronor.xml.tree;

import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.io.DOMWriter;
import com.elronor.xml.io.XMLWriter;
import com.elronor.xml.sax.Log4jErrorHandler;
import com.elronor.xml.util.transform.CycloneTemplateTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.TransformerException;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Wraps a dom4j Document held in _document. Every constructor sets it, but the Document
 * constructor stores whatever it is given, null included.
 */
public abstract class AbstractDocument extends AbstractNode implements IDocument
{
	protected Document _document;

	///// Constructors /////

	/**
	 * Abstract constructor for a new <code>AbstractDocument</code>.
	 *
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	public AbstractDocument() throws AbstractDocumentException
	{
		try
		{
			// Instanciate an empty document
			_document = DocumentFactory.getInstance().createDocument();
		}
		catch (Exception e)
		{
			// Any failure from the factory is wrapped, so callers only need to handle
			// AbstractDocumentException.
			throw new AbstractDocumentException("document creation failed", e);
		}
	}

	/**
	 * Abstract constructor for an existing <code>AbstractDocument</code>.
	 * This constructor will not validate by default.
	 *
	 * @param doc The input stream representing the document.
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	public AbstractDocument(InputStream doc) throws AbstractDocumentException
	{
		// Parses without validation.
		this(doc, false);
	}

	/**
	 * Abstract constructor for an existing <code>AbstractDocument</code>.
	 *
	 * @param doc The input stream representing the document.
	 * @param validate Whether the document should be validated on construction.
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	public AbstractDocument(InputStream doc, boolean validate) throws AbstractDocumentException
	{
		// Parse the incoming document
		parse(new InputSource(doc), validate);
	}

	/**
	 * Abstract constructor for an existing <code>AbstractDocument</code>.
	 * This constructor will not validate by default.
	 *
	 * @param node The XML <code>Node</code> representing the document.
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	public AbstractDocument(Node node) throws AbstractDocumentException
	{
		try
		{
			// Parse the incoming XML <code>Node</code>
			DOMReader reader = new DOMReader(DocumentFactory.getInstance());
			// The node must be a DOM Document. Any other node type fails this cast, and the
			// failure is reported as AbstractDocumentException.
			_document = reader.read((org.w3c.dom.Document)node);

		}
		catch (Exception e)
		{
			throw new AbstractDocumentException("document creation failed", e);
		}
	}

	/**
	 * Abstract constructor for an existing <code>AbstractDocument</code>.
	 * This constructor will not validate by default.
	 *
	 * @param document The <code>Document</code> representing the document.
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	public AbstractDocument(Document document) throws AbstractDocumentException
	{
		try
		{
			// Set the incoming Document instance
			_document = document;
		}
		catch (Exception e)
		{
			throw new AbstractDocumentException("document creation failed", e);
		}
	}

	/**
	 * Abstract constructor for a new <code>AbstractDocument</code> from a file.
	 * This constructor will not validate by default.
	 *
	 * @param doc The file containing the XML document.
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	public AbstractDocument(File doc) throws AbstractDocumentException
	{
		this(doc, false);
	}

	/**
	 * Abstract constructor for a new <code>AbstractDocument</code> from a file.
	 *
	 * @param doc The file containing the XML document.
	 * @param validate Whether the document should be validated on construction.
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	public AbstractDocument(File doc, boolean validate) throws AbstractDocumentException
	{
		InputStream inStream = null;
		try
		{
			// Open the file
			inStream = new FileInputStream(doc);

			// Parse the incoming document
			parse(new InputSource(inStream), validate);

		}catch (FileNotFoundException e)
		{
			// Reached when the file is missing or cannot be opened for reading. Parse failures
			// arrive from parse() already wrapped.
			throw new AbstractDocumentException("Could not find file: \""+ doc +"\"", e);
		}
		finally
		{
			IoUtil.close(inStream);
		}
	}

	/**
	 * Parse an XML document and create an internal representation of it.
	 *
	 * @param doc InputSource representing the XML document to be parsed.
	 * @param validate Whether the document should be validated on construction.
	 * @throws AbstractDocumentException Thrown if there is an error creating this document.
	 */
	protected void parse(InputSource doc, boolean validate) throws AbstractDocumentException
	{
		try
		{
			// The flag turns on validation. Validity errors then reach Log4jErrorHandler, which
			// rethrows them and so ends the parse.
			SAXReader reader = new SAXReader(validate);
			// Do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// With both features off, entity declarations that point to outside files or URLs are
			// neither read nor expanded.
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Errors and fatal errors are logged and rethrown, so a malformed document ends in the
			// catch below rather than producing a partial tree.
			reader.setErrorHandler(new Log4jErrorHandler());
			// This is the same factory the no-argument constructor uses, so parsed and newly
			// created documents are built from the same factory.
			reader.setDocumentFactory(DocumentFactory.getInstance());
			// _document is assigned only after the read succeeds. On failure it keeps its previous
			// value, which is null when called from a constructor.
			_document = reader.read(doc);
		}
		catch(Exception e)
		{
			throw new AbstractDocumentException("document creation failed", e);
		}
	}

	/**
	 * Validation method
	 *
	 * @throws InvalidDocumentException Thrown if there is a error in this document.
	 */
	protected abstract void validate() throws InvalidDocumentException;

	/**
	 * Apply a transformation to this document and return it as an
	 * InputStream
	 *
	 * @param stylesheet Style sheet to be applied to this document.
	 * @param params List of parameters that can be used by the stylesheet.
	 * @throws TransformerException Thrown if there is a error in transforming the document.
	 */
	public InputStream transform(InputStream stylesheet, Hashtable params)
		throws TransformerException
	{
		try
		{
			CycloneTemplateTransformer transformer =
				new CycloneTemplateTransformer(stylesheet);
			// Gets the virtual data from the document and closes it stream
			VirtualDataOutputStream vdos = new VirtualDataOutputStream();
			// The document is first serialised into an in-memory buffer, which is then read back
			// as the stylesheet's input.
			this.writeTo(vdos);
			// Closed before reading so that the buffered data is complete.
			vdos.close();
			// Uses virtual data freeing stream to free buffers as data is read from it
			return transformer.transform(new VirtualDataInputStreamFreeing(vdos.getVirtualData()), params);
		}
		catch(Exception ex)
		{
			// Every failure, serialisation errors included, is reported as a TransformerException
			// that carries only the message text.
			throw new TransformerException(ex.getMessage());
		}
	}

	/**
	 * Apply a transform to this document and write the output to
	 * the given OutputStream
	 *
	 * @param stylesheet Style sheet to be applied to this document.
	 * @param params List of parameters that can be used by the stylesheet.
	 * @param output OutputStream to capture the output of the stylesheet.
	 * @throws TransformerException Thrown if there is a error in transforming the document.
	 */
	public void transform(InputStream stylesheet, Hashtable params, OutputStream output)
		throws TransformerException
	{
		try
		{
			CycloneTemplateTransformer transformer =
				new CycloneTemplateTransformer(stylesheet);
			// Gets the virtual data from the document and closes it stream
			VirtualDataOutputStream vdos = new VirtualDataOutputStream();
			this.writeTo(vdos);
			vdos.close();
			// Uses virtual data freeing stream to free buffers as data is read from it
			transformer.transform(new VirtualDataInputStreamFreeing(vdos.getVirtualData()), params, output);
		}
		catch(Exception ex)
		{
			throw new TransformerException(ex.getMessage());
		}
	}

	/**
	 * This method returns the underlying <code>Document</code>.
	 *
	 * @return Object representing the underlying Document.
	 */
	public Object getDocument()
	{
		// Returned as Object to fit IDocument. The value is the dom4j Document itself, so changes
		// made through it change this document.
		return _document;
	}

	/**
	 * This method returns an XML String of this document.
	 *
	 * @return XML representation of the document.
	 * @throws AbstractDocumentException Thrown if there is an error creating the XML String.
	 */
	public String toXMLString() throws AbstractDocumentException
	{
		return toXMLString(false);
	}

	/**
	 * This method returns an XML String of this document.
	 *
	 * @param newline If this is TRUE, there will be a newline after every element.
	 * @return XML representation of the document.
	 * @throws AbstractDocumentException Thrown if there is an error creating the XML String.
	 */
	public String toXMLString(boolean newline) throws AbstractDocumentException
	{
		try
		{
			// Indents by three spaces, and the newline flag adds a line break after elements.
			OutputFormat format = new OutputFormat("   ", newline);
			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw, format);
			writer.write(_document);
			return sw.toString();
		}
		catch (Exception e)
		{
			throw new AbstractDocumentException("toXMLString caught Exception", e);
		}
	}

	/**
	 * This method writes this document as XML using the supplied OutputStream
	 *
	 * @param out The OutputStream to write this document to.
	 * @throws AbstractDocumentException Thrown if there is an error creating the XML String.
	 * @throws IOException Thrown if there is an error in writting to the OutputStream.
	 */
	public void writeTo(OutputStream out) throws AbstractDocumentException, IOException
	{
		writeTo(out, false);
	}

	/**
	 * This method writes this document as XML using the supplied OutputStream
	 *
	 * @param out The OutputStream to write this document to.
	 * @param newline If this is true, there will be a newline after every element.
	 * @throws AbstractDocumentException Thrown if there is an error creating the XML String.
	 * @throws IOException Thrown if there is an error in writting to the OutputStream.
	 */
	public void writeTo(OutputStream out, boolean newline) throws AbstractDocumentException, IOException
	{
		try
		{
			OutputFormat format = new OutputFormat("   ", newline);
			// A null stream falls back to standard output.
			if (out == null)
			{
				// Default to system output
				out = System.out;
			}
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(_document);
		}
		catch (Exception e)
		{
			throw new AbstractDocumentException("writeTo caught Exception", e);
		}
		finally
		{
			// The stream is always flushed here, and closed unless it is standard output, even on
			// failure, so the caller cannot write to it afterwards.
			if (out != null)
			{
				out.flush();
				if (out != System.out)
				{
					out.close();
				}
			}
		}
	}

	/**
	 * Returns a reference to this document's contents represented as a
	 * org.w3c.dom.Node.
	 *
	 * @return org.w3c.dom.Node instance which represents this document but uses
	 * 	       referenced (not copied) contents of this document.
	 * @throws AbstractElementException Thrown if there is an error creating the XML Node.
	 */
	public Node asDOMNode() throws AbstractElementException
	{
		try
		{
			// Convert the underlying document to a DOM node
			DOMWriter domWriter = new DOMWriter();
			return domWriter.write(_document);
		}
		catch(Exception e)
		{
			throw new AbstractElementException("asDOMNode caught Exception", e);
		}
	}
}

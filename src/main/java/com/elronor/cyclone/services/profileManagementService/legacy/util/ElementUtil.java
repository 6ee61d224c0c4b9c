package com.elronor.cyclone.services.profileManagementService.legacy.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Node;

/**
 * Utilities for converting and writing XML elements.
 */
public class ElementUtil
{
    private static final Logger logger = Logger.getLogger(ElementUtil.class);

    /**
     * A Transformer Factory.
     */
    private static TransformerFactory tFactory = TransformerFactory.newInstance();

    /**
     * A ThreadLocal in which to cache Transformer objects that are used in
     * various transformations. Note: Only one transformer at a time will ever
     * be picked up.
     */
    private static final ThreadLocal<Transformer> transformers = new ThreadLocal<Transformer>();


    /**
     * Converts a DOM Element to a DOM4J Element.
     *
     * @param domElement a DOM element.
     * @return a DOM4J element corresponding to the DOM element.
     */
    public static Element toDom4JElement(org.w3c.dom.Element domElement)
    {
        // Builds a new dom4j document from the DOM subtree and returns its root element.
        DOMElementReader reader = new DOMElementReader();
        return reader.read(domElement);
    }

    /**
     * Converts a DOM4J Element to a DOM Element.
     *
     * @param elem a DOM4J element.
     * @return a DOM element corresponding to the DOM4J element.
     */
    public static org.w3c.dom.Element toDomElement(Element elem)
    {
        try
        {
            DOMWriter domWriter = new DOMWriter();
            // A copy is used so the caller's element keeps its parent, because an element already
            // attached elsewhere cannot become another document's root.
            Document doc = DocumentHelper.createDocument(elem.createCopy());
            return domWriter.write(doc).getDocumentElement();
        }
        catch(Exception e)
        {
            // Any conversion failure surfaces unchecked, so callers need no throws clause.
            throw new RuntimeException("asDOMNode caught Exception", e);
        }
    }

    /**
     * Writes a dom4j element, with all namespaces, to the given stream.
     *
     * @param elem the Element to be written
     * @param out the object to which the Element is written
     */
    public static void write(Element elem, OutputStream out) throws IOException
    {
        // Pretty-printed with no XML declaration, matching the output settings of the DOM writers'
        // transformer.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setSuppressDeclaration(true);
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(elem);
        writer.flush();
    }

    /**
     * Writes a dom4j element, with all namespaces, to the given writer.
     *
     * @param elem the Element to be written
     * @param writer the object to which the Element is written.
     */
    public static void write(Element elem, Writer writer)
        throws IOException
    {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setSuppressDeclaration(true);
        XMLWriter xmlWriter = new XMLWriter(writer, format);
        xmlWriter.write(elem);
    }

    /**
     * Writes a DOM element, with all namespaces, to the given stream.
     *
     * @param elem the Element to be written
     * @param out the object to which the Element is written
     */
    public static void write(org.w3c.dom.Element elem, OutputStream out)
        throws IOException
    {
        DOMSource source = new DOMSource(elem);
        StreamResult result = new StreamResult(out);
        try
        {
            // Uses this thread's cached transformer. A TransformerException is logged and rethrown
            // as IOException, so both DOM overloads fail the same way.
            getTransformer().transform(source, result);
        }
        catch (TransformerException e)
        {
            String msg = "Unable to write element to output stream, cause: " + e;
            logger.warn(msg, e);
            throw new IOException(msg, e);
        }
    }

    /**
     * Writes a DOM element, with all namespaces, to the given writer.
     *
     * @param elem the Element to be written
     * @param writer the object to which the Element is written.
     */
    public static void write(org.w3c.dom.Element elem, Writer writer)
        throws IOException
    {
        DOMSource source = new DOMSource(elem);
        StreamResult result = new StreamResult(writer);
        try
        {
            // Same transformer and same failure handling as the OutputStream overload.
            getTransformer().transform(source, result);
        }
        catch (TransformerException e)
        {
            String msg = "Unable to write element to output stream, cause: " + e;
            logger.warn(msg, e);
            throw new IOException(msg, e);
        }
    }

    /**
     * Moves root, and every descendant that shares root's previous namespace, into ns. Children in
     * any other namespace, along with their whole subtrees, keep their namespaces.
     */
    public static void setNamespace(Element root, Namespace ns)
    {
        Namespace currentNs = root.getNamespace();
        if (currentNs != null)
        {
            root.remove(currentNs);
        }
        root.add(ns);
        root.setQName(DocumentHelper.createQName(root.getName(), ns));

        Iterator it = root.elementIterator();
        while (it.hasNext())
        {
            Element element = (Element) it.next();
            // Namespaces are compared by identity, so only a child holding the very same Namespace
            // instance is recursed into.
            if (element.getNamespace() == currentNs)
            {
                setNamespace(element, ns);
            }
        }
    }

    /**
     * Creates an object from the <class> element.
     *
     * <p>If no arguments are passed, the default constructor will be
     * called. If a single element is passed, a constructor which takes
     * an <code>Element</code> will be called.</p>
     *
     * <p>This method returns a <code>null</code> if the class could not be
     * found or instantiated. An error will be logged.</p>
     *
     * @param elem the Element describing the class
     * @return the created object
     */
    public static Object createFromElement(Element elem)
    {
        // Returns null when the class attribute is missing or blank.
        String clsName = elem.attributeValue("class");
        if (clsName == null || clsName.trim().length() == 0)
        {
            return null;  // Class attribute not found
        }
        try
        {
            Class cls = Class.forName(clsName);
            List children = elem.elements();
            if (children.isEmpty())
            {
                return cls.newInstance();
            }
            else
            {
                // Only the first child element is passed to the constructor, and any further
                // children are ignored.
                Element paramElem = (Element) children.get(0);
                Class[] params = new Class[] { Element.class };
                try
                {
                    Constructor c = cls.getDeclaredConstructor(params);
                    return c.newInstance(paramElem);
                }
                catch(NoSuchMethodException e)
                {
                    // If there is no constructor of the mentioned params,
                    // instantiate with default constructor.
                }
                // Reached only when the class declares no constructor taking a dom4j Element.
                return cls.newInstance();
            }
        }
        catch (ClassNotFoundException e)
        {
            logger.error("Class: \'" + clsName + "\' not found.", e);
            return null;
        }
        catch (Exception e)
        {
            // Any other failure, including a constructor that throws, is logged and yields null,
            // so callers must check for null.
            logger.error("Could not instantiate class: \'" + clsName + "\'.", e);
            return null;
        }
    }

    /**
     * A private utility class that will read DOM <code>Element</code> objects
     * into DOM4J trees.
     */
    private static class DOMElementReader extends DOMReader
    {
        public DOMElementReader()
        {
            super();
        }

        public Element read(Node domNode)
        {
            if (domNode instanceof Element)
            {
                return (Element) domNode;
            }
            // Namespace state left by an earlier read on this reader is cleared before the new
            // tree is built.
            Document document = createDocument();
            clearNamespaceStack();
            readTree( domNode, document);
            return document.getRootElement();
        }
    }

    /**
     * Returns a thread local Transformer that is set up to write data to an
     * output stream.
     */
    private static Transformer getTransformer()
    {
        // Get a transformer for this thread
        Transformer transformer = transformers.get();
        // Transformer instances are not thread-safe, so each thread builds its own once and reuses
        // it. These output properties apply to every DOM write on that thread.
        if (transformer == null)
        {
            try
            {
                transformer = tFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                // The declaration is omitted, like in the dom4j write methods, which suppress it
                // too.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformers.set(transformer);
            }
            catch (TransformerConfigurationException e)
            {
                String msg = "Unable to create a transformer to output XML data, cause: " + e;
                logger.error(msg, e);
                // Nothing is cached on failure, so the next call on this thread tries again.
                throw new RuntimeException(msg, e);
            }
        }
        return transformer;
    }

    /**
     * Constructor.
     */
    private ElementUtil()
    {
        // Static utility class with no instances.
        super();
    }
}

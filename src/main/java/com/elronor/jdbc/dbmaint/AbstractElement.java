/*
 * Base for objects backed by a dom4j element. They read and write typed attributes, serialize to
 * pretty-printed XML and load from a stream. A subclass provides validateElement, which checks an
 * element before it is adopted through the element constructor or load. The name constructor
 * builds a fresh root without validation. Typed getters fall back to a default only when the
 * attribute is absent, and the setters turn numbers and booleans into strings. Child elements are
 * added as copies.
 */
package com.elronor.jdbc.dbmaint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public abstract class AbstractElement {
    /**
     * The wrapped element. load replaces it, so callers should not keep a reference to an older
     * one.
     */
    private Element element;

    /**
     * Constructs an AbstractElement with the given name.
     * 
     * @param name
     */
    protected AbstractElement(String name) {
        // Puts the new element in its own document as the root, so it serializes as a standalone
        // XML tree.
        DocumentFactory factory = DocumentFactory.getInstance();
        Document document = factory.createDocument();
        element = document.addElement(name);
    }

    public AbstractElement(Element element) {
        // Runs before the subclass constructor body, so subclass fields are not yet set when
        // validateElement is called.
        validateElement(element);
        this.element = element;
    }

    /**
     * The element returned belongs to no document until it is added somewhere.
     */
    public static Element createElement(String name) {
        return DocumentFactory.getInstance().createElement(name);
    }

    public Element getElement() {
        return element;
    }

    public void setAttribute(String name, String value) {
        // A null value removes the attribute instead of storing it; otherwise the existing value
        // is replaced.
        if (value == null) {
            Attribute att = getElement().attribute(name);
            if (att != null) {
                getElement().remove(att);
            }
        } else {
            getElement().addAttribute(name, value);
        }
    }

    public void setAttribute(String name, int value) {
        setAttribute(name, String.valueOf(value));
    }

    public void setAttribute(String name, long value) {
        setAttribute(name, String.valueOf(value));
    }

    public void setAttribute(String name, boolean value) {
        setAttribute(name, String.valueOf(value));
    }

    public String getAttribute(String name) {
        return getAttribute(name, null);
    }

    public String getAttribute(String name, String defaultValue) {
        String value = getElement().attributeValue(name);
        // Only a missing attribute gets the default; an empty value is returned as an empty
        // string.
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public int getIntAttribute(String name) {
        return getIntAttribute(name, 0);
    }

    public int getIntAttribute(String name, int defaultValue) {
        String value = getElement().attributeValue(name);
        if (value == null) {
            return defaultValue;
        } else {
            // A present, non-numeric value such as "abc" or "" throws NumberFormatException
            // instead of returning the default.
            return Integer.parseInt(value);
        }
    }

    public long getLongAttribute(String name) {
        return getLongAttribute(name, 0l);
    }

    public long getLongAttribute(String name, long defaultValue) {
        String value = getElement().attributeValue(name);
        if (value == null) {
            return defaultValue;
        } else {
            return Long.parseLong(value);
        }
    }

    public boolean getBooleanAttribute(String name) {
        return getBooleanAttribute(name, false);
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        String value = getElement().attributeValue(name);
        if (value == null) {
            return defaultValue;
        } else {
            // Boolean.valueOf is true only for "true" in any case. A present value such as "yes"
            // or "1" gives false, not the default.
            return Boolean.valueOf(value).booleanValue();
        }
    }

    public String toXmlString() {
        try {
            StringWriter writer = new StringWriter(10240);
            write(writer);
            return writer.toString();
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked one, so this method can be called
            // without a throws clause.
            throw new RuntimeException(e);
        }
    }

    public void write(Writer writer) throws IOException {
        OutputFormat format = getOutputFormat();
        // The caller owns the writer and must flush or close it.
        new XMLWriter(writer, format).write(getElement());
    }

    public void write(OutputStream out) throws IOException {
        OutputFormat format = getOutputFormat();
        XMLWriter xmlWriter = new XMLWriter(out, format);
        xmlWriter.write(getElement());
        // Flushes the XMLWriter's buffered output into the stream but leaves the stream open for
        // the caller.
        xmlWriter.flush();
    }

    protected void load(InputStream stream) throws IOException, DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // Do not resolve external entities while reading
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        Document document = reader.read(stream);
        Element element = document.getRootElement();
        // Validates before assigning, so a rejected document leaves the current element in place.
        validateElement(element);
        this.element = element;
    }

    protected OutputFormat getOutputFormat() {
        // Subclasses override this to change the indentation or encoding used by both write
        // methods.
        return OutputFormat.createPrettyPrint();
    }

    protected void addChild(AbstractElement child) {
        addChild(child.getElement());
    }

    protected void addChild(Element childElem) {
        // Adds a deep copy. Later edits to the passed element do not reach this tree, and
        // removeChild with the original will not find the copy.
        getElement().add(childElem.createCopy());
    }

    protected void removeChild(Element childElem) {
        // dom4j removes only this exact node instance when it is a direct child.
        getElement().remove(childElem);
    }

    /**
     * validateElement
     * 
     * @param element
     * @throws IllegalArgumentException
     */
    protected abstract void validateElement(Element element) throws IllegalArgumentException;
}

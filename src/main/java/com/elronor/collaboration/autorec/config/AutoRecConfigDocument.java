package com.elronor.collaboration.autorec.config;

import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Manages an AutoRec configuration file.
 */
public class AutoRecConfigDocument extends AbstractDocument
{
    private static final String RECOGNIZER_ELEM = "Recognizer";
    private static final String CLASS_ATTR = "class";

    /**
     * Constructor takes the data to be parsed.
     * @param inputStream the stream to parse.
     * @throws AbstractDocumentException thrown if a parsing error occurs.
     */
    public AutoRecConfigDocument(InputStream inputStream) throws AbstractDocumentException
    {
        super(inputStream);
    }

    /**
     * Returns an array of class names for the recognizers configured.
     *
     * @return an array containing class names for each recognizer configured.
     */
    public String[] getRecognizerClassNames()
    {
        // Only direct children of the root named "Recognizer" are collected, in document order. No
        // such children gives an empty array. A Recognizer without a class attribute leaves a null
        // entry.
        List elements = getRootElement().elements(RECOGNIZER_ELEM);
        String [] classNames = new String[elements.size()];
        for (int i = 0; i < elements.size(); i++)
        {
            Element elem = (Element)elements.get(i);
            classNames[i] = elem.attributeValue(CLASS_ATTR);
        }
        return classNames;
    }

    /* (non-Javadoc)
     * @see com.elronor.xml.tree.AbstractDocument#validate()
     */
    @Override
    protected void validate() throws InvalidDocumentException
    { }

    /* (non-Javadoc)
     * @see com.elronor.xml.tree.AbstractDocument#getSchemaLocation()
     */
    @Override
    public String getSchemaLocation()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.elronor.xml.tree.AbstractDocument#getNamespace()
     */
    @Override
    public Namespace getNamespace()
    {
        // Element names in this document are matched without a namespace.
        return Namespace.NO_NAMESPACE;
    }

    private Element getRootElement()
    {
        // The cast assumes the parsed tree is a dom4j Document.
        Document doc = (Document)getDocument();
        return doc.getRootElement();
    }
}

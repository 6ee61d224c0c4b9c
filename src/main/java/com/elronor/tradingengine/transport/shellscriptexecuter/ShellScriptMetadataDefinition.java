package com.elronor.tradingengine.transport.shellscriptexecuter;

import com.elronor.xml.tree.AbstractDocument;
import com.elronor.xml.tree.AbstractDocumentException;
import com.elronor.xml.tree.InvalidDocumentException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * This class parses and validates a shell script metadata xml file
 *
 */
public class ShellScriptMetadataDefinition extends AbstractDocument
{
    private final static Logger logger = Logger.getLogger(ShellScriptMetadataDefinition.class.getName());
    /**
     * One definition a file, each loaded once until resetInstance is called.
     */
    private static final Map<File, ShellScriptMetadataDefinition> instances = new HashMap<File, ShellScriptMetadataDefinition>();

	private MetadataItem [] items;

    /**
     * getInstance
     * @param doc File
     * @return ShellScriptMetadataDefinition
     * @throws AbstractDocumentException
     *
     */
    public static synchronized ShellScriptMetadataDefinition getInstance(File doc) throws AbstractDocumentException
    {
        ShellScriptMetadataDefinition instance = instances.get(doc);
        if (instance == null)
        {
            instance = new ShellScriptMetadataDefinition(doc);
            instances.put(doc, instance);
        }
        return instance;
    }

    /**
     * resetInstance
     */
    public static synchronized void resetInstance()
    {
        // The next getInstance of each file parses it again; an existing ShellScriptExecuter keeps
        // the items it was made with.
        instances.clear();
    }

    /**
     * ShellScriptMetadataDefinition
     * @param doc File
     * @throws AbstractDocumentException
     *
     */
    private ShellScriptMetadataDefinition(File doc) throws AbstractDocumentException
    {
        super(doc);
        logger.debug("Loading " + doc);
        // Items keep document order, and that order becomes the script's argument order.
        items = loadMetadataStrings("/MetadataItems/Item");
    }

    /**
     * @see com.elronor.xml.tree.AbstractDocument#getNamespace()
     */
    @Override
    public Namespace getNamespace()
    {
        return Namespace.NO_NAMESPACE;
    }


    /**
     * This method returns the schema location; there is none for this document.
     *
     * @return String
     */
    @Override
    public String getSchemaLocation()
    {
        return null;
    }
    /**
     * Nothing is checked here. The only structural rule is the required Item element in
     * loadMetadataStrings.
     */
    @Override
    protected void validate() throws InvalidDocumentException {}

    public MetadataItem [] getItems()
    {
    	return items;
    }

    /**
     * loadMetadataStrings
     * @param xPath String
     * @return MetadataItem[]
     * @throws AbstractDocumentException
     *
     */
    @SuppressWarnings("unchecked")
    protected MetadataItem [] loadMetadataStrings(String xPath) throws AbstractDocumentException
    {
        // At least one Item element is required, so an empty definition fails construction.
        validateRequiredElement(xPath); //This will throw AbstractDocumentException if there is no Item element
        //This returns an array of the MetadataItem objects
        ArrayList<MetadataItem> metadataItems = new ArrayList<MetadataItem>();
        XPath xpathSelector = DocumentHelper.createXPath(xPath);
        List<Node> elements = xpathSelector.selectNodes(getDocument());
        Iterator<Node> iter = elements.iterator();
        while( iter.hasNext() )
        {
        	Node node = iter.next();
        	// A missing name attribute gives an empty string, and a missing maxlength means
        	// unbounded. A non-numeric maxlength throws NumberFormatException.
        	metadataItems.add(new MetadataItem(node.valueOf("@name"),node.valueOf("@maxlength")));
        }

        return metadataItems.toArray(new MetadataItem[0]);
    }

    /**
     * Validates that <code>xPath</code> exists
     * @param xPath String
     * @throws AbstractDocumentException
     *
     */
    @SuppressWarnings("unchecked")
    private void validateRequiredElement(String xPath) throws AbstractDocumentException
    {
        XPath xpathSelector = DocumentHelper.createXPath(xPath);
        List<Node> elements = xpathSelector.selectNodes(getDocument());
        if (elements != null && elements.size() != 0)
        {
            return;
        }
        throw new AbstractDocumentException ("Missing required element: " + xPath);
    }



}

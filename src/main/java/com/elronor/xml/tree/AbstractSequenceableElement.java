package com.elronor.xml.tree;

import com.elronor.util.StringConstant;
import com.elronor.xml.Dom4jUtil;
import com.elronor.xml.io.XMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.w3c.dom.Node;

/**
 * An element whose children are kept in a declared order. Subclasses register child names with
 * addSequence in the order they must appear. setChild and addChild then insert each child before
 * the first sibling that ranks later.
 */
public abstract class AbstractSequenceableElement extends AbstractElement
{
	private SequenceMap _sequenceMap = null;

    private static final Logger logger = Logger.getLogger(AbstractSequenceableElement.class);

	/**
	 * Create a new Abstract Sequencable XML Element and underlying
	 * DOM4J Element.
	 *
	 * @param name Name of this element.
	 * @param ns Namespace to be used for this element.
	 */
	public AbstractSequenceableElement(StringConstant name, Namespace ns)
	{
		// The implicit super() leaves _element null, so the element is created here.
		init();
		_element = Dom4jUtil.createElement(name, ns);
	}

	/**
	 * Create an Abstract Sequencable XML Element based on
	 * the given DOM4J Element.
	 *
	 * @param elem DOM4J Element for this object.
	 */
	public AbstractSequenceableElement(Element elem)
	{
		super(elem);
		// init() runs from every constructor, so an override of it runs before the subclass's own
		// field initialisers.
		init();
	}

	/**
	 * Create an Abstract Sequencable XML Element using an
	 * XML Node.
	 *
	 * @param node XML Node for this object.
	 */
	public AbstractSequenceableElement(Node node)
		throws InvalidElementException
	{
		super(node);
		init();
	}

	/**
	 * This returns the <code>Namespace</code> that should be used
	 * for when this element is written.
	 *
	 * @return the <code>Namespace</code> that should be used for when
	 * this element is written.
	 */
	public Namespace getNamespace()
	{
		return _element.getNamespace();
	}

	/**
	 * Writes this element as XML using the given OutputStream.
	 *
	 * @param out OutputStream used to write this element.
	 * @param newline If this is true it will cause a newline after every element.
	 * @param noNamespace Whether namespace declarations should be omitted from the XML.
	 * @throws AbstractElementException Thrown if there is a error writing this element as XML.
	 * @throws IOException Thrown if there is a error in the I/O processing.
	 */
	public void writeTo(OutputStream out, boolean newline, boolean noNamespace)
		throws AbstractElementException, IOException
	{
		try
		{
			OutputFormat format =
				new OutputFormat("   ", newline);
			if (out == null)
			{
				out = System.out;
			}
			XMLWriter writer = new XMLWriter(out, format);
			// Unlike AbstractElement.writeTo, this version neither flushes nor closes the stream,
			// so the caller keeps ownership of it.
			writer.write(_element, noNamespace);
		}
		catch (Exception e)
		{
			throw new AbstractElementException("writeTo caught Exception", e);
		}
	}

	protected void init()
	{
		// Each instance gets a fresh, empty map. Until names are registered, children are appended
		// in call order.
		_sequenceMap = new SequenceMap();
	}

	/**
	 * This method add a sequence item to this element.
	 *
	 * @param elementName Element qualifier.
	 */
	protected void addSequence(StringConstant elementName)
	{
		_sequenceMap.addSequence(elementName);
	}

	/**
	 * This method add a sequence item to this element.
	 *
	 * @param elementName Element qualifier.
	 */
	protected void addSequence(String elementName)
	{
		_sequenceMap.addSequence(elementName);
	}

	/**
	 * This method sets the child element.
	 *
	 * @param name Name of the child element.
	 * @param childElement Child element to be set.
	 */
	protected void setChild(StringConstant name, AbstractElement childElement)
	{
		Element elem = null;
		if (childElement != null)
		{
			// A null child makes the call below remove any existing child of that name and add
			// nothing.
			elem = (Element) childElement.getElement();
		}
		setChild(name, elem);
	}

	/**
	 * This method sets the text of the child element, creating it if needed.
	 *
	 * @param name Name of the child element.
	 * @param value Text of the child element.
	 */
	protected void setChild(StringConstant name, String value)
	{
		Element elem =
			Dom4jUtil.getChild(_element, name);
		if (elem == null)
		{
			// A missing child is created in this element's namespace and inserted at its sequence
			// position before the text is set.
			elem = Dom4jUtil.createElement(name, _element.getNamespace());
			setChild(name, elem);
		}
		// A null value still leaves the child in place, with its existing text unchanged.
		if (value != null)
		{
			elem.setText(value);
		}
	}

	/**
	 * This method sets the text of the child element, creating it if needed.
	 *
	 * @param name Name of the child element.
	 * @param value Value of the child element.
	 */
	protected void setChild(StringConstant name, Integer value)
	{
		// value must not be null, or toString() throws NullPointerException.
		setChild(name, value.toString());
	}

	/**
	 * This method sets the text of the child element, creating it if needed.
	 *
	 * @param name Name of the child element.
	 * @param value Value of the child element.
	 */
	protected void setChild(StringConstant name, int value)
	{
		setChild(name, String.valueOf(value));
	}

	/**
	 * This method sets the text of the child element, creating it if needed.
	 *
	 * @param name Name of the child element.
	 * @param value Value of the child element.
	 */
	protected void setChild(StringConstant name, Boolean value)
	{
		// value must not be null, or toString() throws NullPointerException.
		setChild(name, value.toString());
	}

	/**
	 * This method sets the text of the child element, creating it if needed.
	 *
	 * @param name Name of the child element.
	 * @param value Value of the child element.
	 */
	protected void setChild(StringConstant name, boolean value)
	{
		setChild(name, String.valueOf(value));
	}

	/**
	 * This method sets the child element.
	 *
	 * @param name Name of the child element.
	 * @param childElement Child element to be set.
	 */
	protected void setChild(StringConstant name, Element childElement)
	{
		// If there's already an existing child, remove it
		Element elem =
			Dom4jUtil.getChild(_element, name);
		// The child found by Dom4jUtil.getChild is removed, so at most one child of this name is
		// replaced.
		if (elem != null)
		{
			_element.remove(elem);
		}

		// If a child is being added, add it to right place
		if (childElement != null)
		{
			// No sequence or no sequence for this element yet?
			if (_sequenceMap == null || _sequenceMap.size() == 0)
			{
				// With no registered names, the child goes to the end.
				_element.add(childElement);
			}
			else
			{
				// Names missing from the map get -1, so an unregistered child goes before the
				// first registered sibling.
				int mySequence =
					_sequenceMap.getSequence(childElement.getName());
				boolean added = false;
				int pos = -1;
				// dom4j's elements() is a live list, so inserting into it inserts into _element.
				List children = _element.elements();
				for (Object obj : children)
				{
					pos++;
					String siblingName = ((Element) obj).getName();
					int siblingSeq = _sequenceMap.getSequence(siblingName);
					// Strictly greater keeps equal ranks in arrival order, so a repeated name goes
					// after its twins. Example: with A=0, B=1, C=2 and children A, C, adding B
					// stops at C (2 > 1) and inserts at index 1, giving A, B, C.
					if (siblingSeq > mySequence)
					{
						children.add(pos, childElement);
						added = true;
						// Stopping right after the insert keeps the iterator from stepping over a
						// list that has just changed, which it would reject.
						break;
					}
				}
				// No sibling ranks later, so the child goes last.
				if (!added)
				{
					_element.add(childElement);
				}
			}
		}
	}

	/**
	 * This method returns the child value of this element as a string.
	 *
	 * @param name Name of the child element.
	 * @return Value of the requested child element as a <code>String</code>.
	 */
	protected String getChildText(StringConstant name)
	{
		return getChildText(name.getValue());
	}

	/**
	 * This method returns the child value of this element as a string.
	 *
	 * @param indexName Name of the child element.
	 * @return Value of the requested child element as a <code>String</code>.
	 */
	protected String getChildText(String indexName)
	{
		Element child = _element.element(indexName);
		if (child != null)
		{
			// An existing but empty child yields an empty string, not null.
			return child.getText();
		}
		else
		{
			return null;
		}
	}

	/**
	 * This method returns the child value of this element as an integer.
	 *
	 * @param name Name of the child element.
	 * @return Value of the requested child element as a <code>Integer</code>.
	 */
	protected Integer getChildInteger(StringConstant name)
	{
		return getChildInteger(name.getValue());
	}

	/**
	 * This method returns the child value of this element as an integer.
	 *
	 * @param indexName Name of the child element.
	 * @return Value of the requested child element as a <code>Integer</code>.
	 */
	protected Integer getChildInteger(String indexName)
	{
		Integer result = null;
		Element child = _element.element(indexName);
		if (child != null)
		{
			// The text must be a plain decimal integer. Blank text, non-numeric text or text with
			// surrounding whitespace throws NumberFormatException.
			result = new Integer(child.getText());
		}
		return result;
	}

	/**
	 * This method returns the child value of this element as a boolean.
	 *
	 * @param name Name of the child element.
	 * @return Value of the requested child element as a <code>Boolean</code>.
	 */
	protected Boolean getChildBoolean(StringConstant name)
	{
		return getChildBoolean(name.getValue());
	}

	/**
	 * This method returns the child value of this element as a boolean.
	 *
	 * @param indexName Name of the child element.
	 * @return Value of the requested child element as a <code>Boolean</code>.
	 */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "a null is returned if the child element does not exist.", value = "NP_BOOLEAN_RETURN_NULL")
    protected Boolean getChildBoolean(String indexName)
	{
        Boolean result = null;
		Element child = _element.element(indexName);
		if (child != null)
		{
			// Only "true", in any letter case, gives TRUE. Text such as "yes", "1" or " true"
			// gives FALSE.
			result = Boolean.valueOf(child.getText());
		}
		return result;
	}

	/**
	 * This method returns the child value of this element as a string.
	 *
	 * @param indexName Name of the child element.
	 * @param defaultValue Value to be returned if no such child exists.
	 * @return Value of the requested child element as a <code>String</code>.
	 */
	protected String getChildValue(String indexName, String defaultValue)
	{
		String value = getChildText(indexName);
		if (value != null)
		{
			return value;
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * This method returns the child value of this element as a string.
	 *
	 * @param name Name of the child element.
	 * @param defaultValue Value to be returned if no such child exists.
	 * @return Value of the requested child element as a <code>String</code>.
	 */
	protected String getChildValue(StringConstant name, String defaultValue)
	{
		return getChildValue(name.getValue(), defaultValue);
	}

	/**
	 * This method returns the child value of this element as an integer.
	 *
	 * @param indexName Name of the child element.
	 * @param defaultValue Value to be returned if no such child exists.
	 * @return Value of the requested child element as a <code>int</code>.
	 */
	protected int getChildValue(String indexName, int defaultValue)
	{
		// The default applies only when the child is missing. A child with non-numeric text still
		// throws NumberFormatException.
		Integer value = getChildInteger(indexName);
		if (value != null)
		{
			return value.intValue();
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * This method returns the child value of this element as an integer.
	 *
	 * @param name Name of the child element.
	 * @param defaultValue Value to be returned if no such child exists.
	 * @return Value of the requested child element as a <code>int</code>.
	 */
	protected int getChildValue(StringConstant name, int defaultValue)
	{
		return getChildValue(name.getValue(), defaultValue);
	}

	/**
	 * This method returns the child value of this element as an boolean.
	 *
	 * @param indexName Name of the child element.
	 * @param defaultValue Value to be returned if no such child exists.
	 * @return Value of the requested child element as a <code>boolean</code>.
	 */
	protected boolean getChildValue(String indexName, boolean defaultValue)
	{
		// A child that is present but has unrecognised text yields false, not the default.
		Boolean value = getChildBoolean(indexName);
		if (value != null)
		{
			return value.booleanValue();
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * This method returns the child value of this element as an boolean.
	 *
	 * @param name Name of the child element.
	 * @param defaultValue Value to be returned if no such child exists.
	 * @return Value of the requested child element as a <code>boolean</code>.
	 */
	protected boolean getChildValue(StringConstant name, boolean defaultValue)
	{
		return getChildValue(name.getValue(), defaultValue);
	}

	/**
	 * This method gets the child element.
	 *
	 * @param name Name of the requested child element.
	 * @param elementClass The expected child element <code>Class</code>.
	 * @return Object reperesting the child element.
	 */
	protected AbstractElement getChild(StringConstant name, Class elementClass)
	{
		// Returns null both when the child is missing and when construction fails. Failures are
		// logged, not thrown.
		Element child =
			Dom4jUtil.getChild(_element, name);
		if (child != null)
		{
            try
            {
                return constructChild(elementClass, child);
			}
            catch (Exception e)
            {
                logger.error("Error constructing a " + elementClass.getName() +
                        " from child Element named " + name, e);
            }
        }

        return null;
	}

	protected boolean addChild(AbstractElement child)
	{
		if (child != null)
		{
			return addChild((Element) child.getElement());
		}
		return false;
	}

	/**
	 * Unlike setChild, this never removes an existing child of the same name, so repeated children
	 * accumulate in sequence order. Returns false only for a null element.
	 */
	protected boolean addChild(Element childElement)
	{
		// If a child is being added, add it to right place
		if (childElement != null)
		{
			// No sequence yet for this element?
			if (_sequenceMap == null)
			{
				// Reached only when _sequenceMap is null. An empty map falls through to the loop,
				// where every child ranks -1 and is appended.
				_element.add(childElement);
			}
			else
			{
				int mySequence =
					_sequenceMap.getSequence(childElement.getName());
				boolean added = false;
				int pos = -1;
				List children = _element.elements();
				for (Object obj : children)
				{
					pos++;
					String siblingName = ((Element) obj).getName();
					int siblingSeq = _sequenceMap.getSequence(siblingName);
					if (siblingSeq > mySequence)
					{
						children.add(pos, childElement);
						added = true;
						break;
					}
				}
				if (!added)
				{
					_element.add(childElement);
				}
			}
			return true;
		}
		return false;
	}

	protected boolean removeChild(AbstractElement child)
    {
        if (child != null)
        {
            return removeChild((Element) child.getElement());
        }
        return false;
    }

    protected boolean removeChild(Element childElement)
    {
        if (childElement != null)
        {
            // Removes only a direct child of this element. The result is false when the element
            // was not a child here.
            return _element.remove(childElement);
        }
        return false;
    }



    private AbstractElement constructChild(Class elementClass, Element child)
             throws NoSuchMethodException, InstantiationException, IllegalAccessException,
             InvocationTargetException
     {
         Class[] parms = new Class[1];
         parms[0] = Element.class;
         // elementClass needs a public constructor that takes one dom4j Element, because
         // getConstructor ignores non-public ones.
         Constructor constructor = elementClass.getConstructor(parms);
         // Exceptions thrown inside that constructor arrive wrapped in InvocationTargetException.
         // A class that is not an AbstractElement fails the cast, which getChild also logs and
         // turns into null.
         return (AbstractElement) constructor.newInstance(child);
     }
}

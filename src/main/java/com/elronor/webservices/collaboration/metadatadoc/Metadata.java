package com.elronor.webservices.collaboration.metadatadoc;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Java object representation of the metadata portion of a generic document.
 */
public class Metadata
{

	private String name;

	private String type;

	private String value;

	/**
	 * Construct Metadata with the data elements.
	 * 
	 * @param name
	 * @param type
	 * @param value
	 * @throws IllegalArgumentException thrown when name is null or empty.
	 */
	public Metadata(String name, String type, String value) 
		throws IllegalArgumentException
	{
		// Only the name is required. Type and value may be null here, unlike parsed elements.
		if(StringUtil.isNullEmptyOrBlank(name))
		{
			throw new IllegalArgumentException("name is null or empty");
		}
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * Construct Metadata with the data elements.
	 * 
	 * @param metadata <code>Element</code> with metadata data.
	 * @throws MessageMetadataDocumentException thrown with incomplete data.
	 */
	public Metadata(Element metadata) 
		throws MessageMetadataDocumentException
	{
		parseMetadata(metadata);
	}

	/**
	 * @return the name attribute value.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the type attribute value.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @return the element's text value.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Parses the <code>Metadata</code> data from the specified
	 * <code>metadata Element</code> element.
	 * 
	 * @param metadata the Metadata element
	 * @throws MessageMetadataDocumentException thrown with incomplete data.
	 */
	private void parseMetadata(Element metadata) 
		throws MessageMetadataDocumentException
	{
		// The DOM returns "" for a missing attribute, so a missing name attribute is caught by the
		// blank check.
		name = metadata.getAttribute("name");
		if (StringUtil.isNullEmptyOrBlank(name))
		{
			throw new MessageMetadataDocumentException("name attribute is missing or empty");
		}

		// A missing type attribute becomes "", and createElement then leaves it out.
		type = metadata.getAttribute("type");

		value = XMLUtil.getChildCharacterData(metadata);

		// Parsed elements must carry non-blank text, though the three-argument constructor accepts
		// a null value.
		if (StringUtil.isNullEmptyOrBlank(value))
		{
			throw new MessageMetadataDocumentException("Metadata element must contain a non-empty-string");
		}
	}

	/**
	 * Builds a <code>org.w3c.dom.Element</code> representation of the
	 * <code>Metadata</code> object.
	 * 
	 * @param parent The parent document object for this element.
	 * @return An XML Element representation of the object.
	 */
	protected Element createElement(Document parent)
	{
		Element metadata = parent.createElement("Metadata");
		metadata.setAttribute("name", name);
		if (!StringUtil.isNullEmptyOrBlank(type))
		{
			metadata.setAttribute("type", type);
		}
		// A null value produces an element with no text. An empty string is still written.
		if (value != null)
		{
			XMLUtil.setText(metadata, value);
		}

		return metadata;
	}
}

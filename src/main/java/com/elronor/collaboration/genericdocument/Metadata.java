package com.elronor.collaboration.genericdocument;

import com.dalrolia.util.StringUtil;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.XMLStreamWriter2;

/**
 * Metadata aggregates all information about generic metadata
 * in a Message Metadata document.
 */
public class Metadata
{
	//	Name Attribute for the Metadata element.
	private String name;
	// Type Attribute for the Metadata element.
	private String type;
	// Value of the Metadata element.
	private String value;

	/**
	 * Creates a Metadata XML element
	 * @param name name attribute for XML element
	 * @param type type attribute for XML element
	 * @param value value for XML element
	 * @throws IllegalArgumentException if name is null or empty
	 */
	public Metadata( String name, String type, String value )
		throws IllegalArgumentException
	{
		// Only the name is checked here. The type and the value may be null, whereas the parsing
		// constructor also rejects a blank value.
		if( StringUtil.isNullEmptyOrBlank( name ))
		{
			throw new IllegalArgumentException( "name is null or empty" );
		}
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * Constructor that parses a metadata element from a message metadata
	 * document.
	 *
	 * @param  metadataStreamReader  Cursor at a metadata element of a message
	 *                               metadata document.
	 * @throws MessageMetadataDocumentException  If there are problems parsing
	 *                                           the metadata.
	 */
	public Metadata( XMLStreamReader2 metadataStreamReader )
		throws MessageMetadataDocumentException
	{
		parseMetadata( metadataStreamReader );
	}

	/**
	 * Getter for Metadata element's Name
	 * @return Metadata element's Name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Getter for Metadata element's Type
	 * @return Metadata element's type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Getter for Metadata element's Value
	 * @return Metadata element's Value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Parse a Metadata element of a message metadata document XML
	 * using Streaming API for XML(StAX).
	 * @param metadataStreamReader    Stream reader positioned at the beginning of
	 *                                StartElement of a <Metadata> element.
	 * @throws MessageMetadataDocumentException
	 */
	private void parseMetadata(
		XMLStreamReader2 metadataStreamReader )
		throws MessageMetadataDocumentException
	{
        // Attributes are read with no namespace.
        name = metadataStreamReader.getAttributeValue( null , "name" );
        if( StringUtil.isNullEmptyOrBlank( name ))
        {
            throw new MessageMetadataDocumentException(
                "name attribute is missing or empty");
        }

        type = metadataStreamReader.getAttributeValue( null , "type" );
        try
        {
            // getElementText reads up to this element's end tag, leaving the reader on its
            // END_ELEMENT. It throws if the element contains child elements.
            value = metadataStreamReader.getElementText();
            if( StringUtil.isNullEmptyOrBlank( value ))
            {
                throw new MessageMetadataDocumentException(
                    "Metadata element must contain a non-empty-string" );
            }
        }
        catch( XMLStreamException e )
        {
            throw new MessageMetadataDocumentException( e );
        }
	}

	/**
	 * Create Metadata XML element for the Message Metadata Document
	 * using Streaming API for XML (StAX).
	 *
	 * @param  metadataStreamWriter  Stream writer to use to write the
	 *                               Metadata XML element.
	 * @throws MessageMetadataDocumentException
	 */
	public void createElement( XMLStreamWriter2 metadataStreamWriter )
		throws MessageMetadataDocumentException
	{
		try
		{
			metadataStreamWriter.writeStartElement( "Metadata" );
			metadataStreamWriter.writeAttribute( "name", name );
			// The name is non-blank from either constructor. A blank type is left out entirely.
			if( !StringUtil.isNullEmptyOrBlank( type ))
			{
				metadataStreamWriter.writeAttribute( "type", type );
			}
			// A null value writes an empty element, and reading that back with the parsing
			// constructor fails.
			if( value != null )
			{
				metadataStreamWriter.writeCharacters( value );
			}
			metadataStreamWriter.writeEndElement();
		}
		catch( XMLStreamException e )
		{
			throw new MessageMetadataDocumentException( e );
		}
	}
}

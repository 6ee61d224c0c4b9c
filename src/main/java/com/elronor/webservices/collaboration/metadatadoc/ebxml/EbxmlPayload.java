/*
 * Extends the base payload with three optional ebXML child lists: schemas, descriptions and part
 * properties. They are filled either while an XML payload is read, through parsePayloadChildren,
 * or through the add methods, and writePayloadChildren writes them back out as XML. Each list
 * stays null until its first add or set. The getters then return a new empty list that is not
 * stored, so adding to that returned list changes nothing on the payload.
 */
package com.elronor.webservices.collaboration.metadatadoc.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;

import java.util.LinkedList;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.XMLStreamWriter2;

/**
 * ebXML extension of the MetadataDocument{@link Payload}.
 */
public class EbxmlPayload
    extends Payload
{
    /** The schemas of this payload */
    private LinkedList<Schema> schemas;

    /** The descriptions */
    private LinkedList<Description> descriptions;

    /** The part properties */
    private LinkedList<Property> partProperties;

    /** 
     * default constructor
     */
    public EbxmlPayload()
    {
    }

    /**
     * Constructor with id passed as parameter.  
     * @param id - payload id
     */
    public EbxmlPayload(String id)
    {
        super(id);
    }

    /**
     * Constructor with streamReader passed as parameter.
     * @param streamReader
     * @throws MessageMetadataDocumentException
     */
    public EbxmlPayload(XMLStreamReader2 streamReader)
        throws MessageMetadataDocumentException
    {
        // The list fields have no initializers. If the base constructor reads children through the
        // overridden parsePayloadChildren, the lists it fills are therefore not reset when this
        // constructor finishes.
        super(streamReader);
    }

    /**
     * Handles elements that are specific to ebXML payload
     * 
     */
    @Override
    protected void parsePayloadChildren(XMLStreamReader2 ebXmlPayloadStreamReader, String payloadChildElementName)
        throws MessageMetadataDocumentException
    {
        // Check if the start tag is a payload element
        if ("Schema".equals(payloadChildElementName)) {
            // A child name that matches none of the three is skipped.
            parseSchema(ebXmlPayloadStreamReader);
        } else if ("Description".equals(payloadChildElementName)) {
            parseDescriptions(ebXmlPayloadStreamReader);
        } else if ("PartProperty".equals(payloadChildElementName)) {
            parsePartProperties(ebXmlPayloadStreamReader);
        } else {
            // Consumes the whole unknown element, including any nested content, so the reader does
            // not treat its children as payload children.
            skipElement(ebXmlPayloadStreamReader);
        }
    }

    /**
     * Handles elements that are specific to ebXML payload
     */
    private void parseSchema(XMLStreamReader2 ebXmlPayloadStreamReader)
        throws MessageMetadataDocumentException
    {
        // Attributes can only be read while the reader is on the start tag, so they are taken
        // before skipElement moves the reader on. For example, <Schema location="a.xsd"/> becomes
        // Schema("a.xsd", null, null).
        String schemaLocation = ebXmlPayloadStreamReader.getAttributeValue(null, "location");
        // A missing or blank location fails the whole payload parse. Namespace and version are
        // optional and may stay null.
        if (StringUtil.isNullEmptyOrBlank(schemaLocation)) {
            throw new MessageMetadataDocumentException(
                "If the Schema is present then Schema must contain a non-empty-string");
        }
        String schemaNamespace = ebXmlPayloadStreamReader.getAttributeValue(null, "namespace");
        String schemaVersion = ebXmlPayloadStreamReader.getAttributeValue(null, "version");
        this.addSchema(new Schema(schemaLocation, schemaNamespace, schemaVersion));
        // Schema carries its data only in attributes, so any content inside the element is
        // consumed and ignored.
        skipElement(ebXmlPayloadStreamReader);
    }

    /**
     * Handles elements that are specific to ebXML payload
     */
    private void parseDescriptions(XMLStreamReader2 streamReader)
        throws MessageMetadataDocumentException
    {
        // The language must be read before getElementText, which leaves the reader on the end tag,
        // where attributes are no longer available.
        String descriptionLanguage = streamReader.getAttributeValue(null, "language");
        try {
            // getElementText returns the concatenated text and throws XMLStreamException if the
            // element holds a child element. That exception is wrapped below.
            String descriptionText = streamReader.getElementText();
            // Both checks run after the text is read, so a rejected Description has already been
            // consumed. For example, <Description language="en">Invoice</Description> gives
            // Description("Invoice", "en"), while a missing language or whitespace-only text
            // throws.
            if (StringUtil.isNullEmptyOrBlank(descriptionLanguage)) {
                throw new MessageMetadataDocumentException(
                    "If the Description is present then language must contain a non-empty-string");
            }
            if (StringUtil.isNullEmptyOrBlank(descriptionText)) {
                throw new MessageMetadataDocumentException(
                    "If the Description is present then Description must contain a non-empty-string");
            }
            this.addDescription(new Description(descriptionText, descriptionLanguage));
        } catch (XMLStreamException e) {
            throw new MessageMetadataDocumentException(e);
        }
    }

    /**
     * Handles elements that are specific to ebXML payload
     */
    private void parsePartProperties(XMLStreamReader2 streamReader)
        throws MessageMetadataDocumentException
    {
        // Same ordering as descriptions: the name attribute is taken from the start tag before the
        // text read moves past it.
        String partPropertyName = streamReader.getAttributeValue(null, "name");

        try {
            String partPropertyValue = streamReader.getElementText();

            if (StringUtil.isNullEmptyOrBlank(partPropertyName)) {
                throw new MessageMetadataDocumentException(
                    "If the PartProperty is present then name must contain a non-empty-string");
            }
            // An empty value is rejected, so <PartProperty name="x"/> fails even though its name
            // is valid.
            if (StringUtil.isNullEmptyOrBlank(partPropertyValue)) {
                throw new MessageMetadataDocumentException(
                    "If the PartProperty is present then PartProperty must contain a non-empty-string");
            }
            this.addPartProperty(new Property(partPropertyName, partPropertyValue));
        } catch (XMLStreamException e) {
            throw new MessageMetadataDocumentException(e);
        }
    }

    /**
     * Writes the Schema, Description and Paty Property elements
     */
    @Override
    protected void writePayloadChildren(XMLStreamWriter2 payloadStreamWriter)
        throws MessageMetadataDocumentException
    {
        // The output order is always Schema, then Description, then PartProperty, whatever order
        // the elements had when parsed.
        createSchemaElements(payloadStreamWriter);
        createDescriptionElements(payloadStreamWriter);
        createPartPropertyElements(payloadStreamWriter);
    }

    /**
     * Create the decription elements
     * @param payloadStreamWriter
     * @throws MessageMetadataDocumentException
     */
    private void createDescriptionElements(XMLStreamWriter2 payloadStreamWriter)
        throws MessageMetadataDocumentException
    {
        // A null list means nothing was added or the list was set to null, so no Description
        // element is written. An empty list also writes nothing.
        if (descriptions == null) {
            return;
        }
        try {
            for (Description description : descriptions) {
                payloadStreamWriter.writeStartElement("Description");
                payloadStreamWriter.writeAttribute("language", description.getLanguage());
                payloadStreamWriter.writeCharacters(description.getDescription());
                payloadStreamWriter.writeEndElement();
            }
        } catch (XMLStreamException e) {
            throw new MessageMetadataDocumentException(e);
        }
    }

    /**
     * Create the schema elements
     * @param payloadStreamWriter
     * @throws MessageMetadataDocumentException
     */
    private void createSchemaElements(XMLStreamWriter2 payloadStreamWriter)
        throws MessageMetadataDocumentException
    {
        if (schemas == null) {
            return;
        }
        try {
            for (Schema schema : schemas) {
                payloadStreamWriter.writeStartElement("Schema");
                // The location is always written. Namespace and version are left out when null or
                // blank, so a schema parsed without them is written back without empty attributes.
                payloadStreamWriter.writeAttribute("location", schema.getLocation());
                if (!StringUtil.isNullEmptyOrBlank(schema.getNamespace())) {
                    payloadStreamWriter.writeAttribute("namespace", schema.getNamespace());
                }
                if (!StringUtil.isNullEmptyOrBlank(schema.getVersion())) {
                    payloadStreamWriter.writeAttribute("version", schema.getVersion());
                }
                payloadStreamWriter.writeEndElement();
            }
        } catch (XMLStreamException e) {
            throw new MessageMetadataDocumentException(e);
        }
    }

    /**
     * Create the part property elements
     * @param payloadStreamWriter
     * @throws MessageMetadataDocumentException
     */
    private void createPartPropertyElements(XMLStreamWriter2 payloadStreamWriter)
        throws MessageMetadataDocumentException
    {
        if (partProperties == null) {
            return;
        }
        try {
            for (Property partProperty : partProperties) {
                payloadStreamWriter.writeStartElement("PartProperty");
                payloadStreamWriter.writeAttribute("name", partProperty.getName());
                // The value is written as element text, matching how parsePartProperties reads it
                // back with getElementText.
                payloadStreamWriter.writeCharacters(partProperty.getValue());
                payloadStreamWriter.writeEndElement();
            }
        } catch (XMLStreamException e) {
            throw new MessageMetadataDocumentException(e);
        }
    }

    /**
     * Returns the schemas.
     * @return LinkedList
     */
    public LinkedList<Schema> getSchemas()
    {
        // When the list exists, the live list is returned, so a caller's changes alter what
        // writePayloadChildren emits.
        return schemas == null ? new LinkedList<Schema>() : schemas;
    }

    /**
     * Sets the schemas.
     * @param schemas
     */
    public void setSchemas(LinkedList<Schema> schemas)
    {
        // Stores the given reference itself, so later changes by the caller show up in this
        // payload. Passing null clears all schemas.
        this.schemas = schemas;
    }

    /**
     * Adds schema.
     * @param schema
     */
    public void addSchema(Schema schema)
    {
        // Created on first add, so a payload that never gets a schema keeps a null list and writes
        // no Schema element.
        if (schemas == null) {
            schemas = new LinkedList<Schema>();
        }
        schemas.add(schema);
    }

    /**
     * Returns the descriptions.
     * @return LinkedList
     */
    public LinkedList<Description> getDescriptions()
    {
        // Same rule as getSchemas: a live list when present, otherwise a new unattached empty one.
        return descriptions == null ? new LinkedList<Description>() : descriptions;
    }

    /**
     * Sets the descriptions.
     * @param descriptions
     */
    public void setDescriptions(LinkedList<Description> descriptions)
    {
        // Stores the caller's list reference. Null removes all descriptions from the output.
        this.descriptions = descriptions;
    }

    /**
     * Adds decription.
     * @param description
     */
    public void addDescription(Description description)
    {
        // Lazy creation keeps the list null until the first Description is added, either from
        // parsing or from the builder.
        if (descriptions == null) {
            descriptions = new LinkedList<Description>();
        }
        descriptions.add(description);
    }

    /**
     * Returns the partProperties.
     * @return LinkedList
     */
    public LinkedList<Property> getPartProperties()
    {
        // A live list when present, otherwise a new unattached empty one, so adding to the result
        // only sticks once a list exists.
        return partProperties == null ? new LinkedList<Property>() : partProperties;
    }

    /**
     * Sets the partProperties.
     * @param partProperties
     */
    public void setPartProperties(LinkedList<Property> partProperties)
    {
        // Stores the caller's list reference as is. Null means no PartProperty elements are
        // written.
        this.partProperties = partProperties;
    }

    /**
     * Adds partProperty
     * @param partProperty
     */
    public void addPartProperty(Property partProperty)
    {
        // Lazy creation matches the other two lists. Duplicate names are kept as separate entries
        // and written in insertion order.
        if (partProperties == null) {
            partProperties = new LinkedList<Property>();
        }
        partProperties.add(partProperty);
    }

}

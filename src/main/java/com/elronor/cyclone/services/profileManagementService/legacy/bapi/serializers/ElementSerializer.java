package com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Writes a DOM element as literal XML inside the accessor element, for the legacy literal XML
 * encoding of the profile management API.
 */
public class ElementSerializer implements Serializer {

    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
        if (!(value instanceof Element)) {
            throw new IOException("Can't serialize a " + value.getClass().getName() + " with an ElementSerializer.");
        }
        context.startElement(name, attributes);
        context.writeDOMElement((Element) value);
        context.endElement();
    }

    public String getMechanismType() {
        return Constants.AXIS_SAX;
    }

    /**
     * Any element can be written, so no schema type is described.
     */
    public Element writeSchema(Class javaType, Types types) throws Exception {
        return null;
    }
}

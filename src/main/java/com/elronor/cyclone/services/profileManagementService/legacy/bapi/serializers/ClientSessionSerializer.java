/*
 * Axis serializer that writes a ClientSession as an element holding a SessionCookie child and then
 * a ServerURL child, both strings. writeSchema describes the same shape as an XML schema complex
 * type. The wrapper goes out through startElement and endElement, and the children are written as
 * raw markup with the tag names that ClientSessionDeserializer looks up. The mechanism type
 * matches the one that ClientSessionSerializerFactory advertises.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Custom SOAP Serializer used to convert a {@link ClientSession} to its serialized XML form.
 *
 * @see org.apache.axis.encoding.ser.BeanSerializer
 */
public class ClientSessionSerializer implements Serializer {

    public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
        // A non-null value of any other type is rejected with an IOException that names its class.
        if (!(value instanceof ClientSession)) {
            throw new IOException("Can't serialize a " + value.getClass().getName() + " with a DataSerializer.");
        }
        ClientSession cs = (ClientSession) value;
        context.startElement(name, attributes);
        // The child tags are written as literal text, so their xsi:type attributes depend on the
        // xsi and xsd prefixes already being declared in the surrounding output.
        context.writeString("<SessionCookie xsi:type=\"xsd:string\">");
        // writeSafeString escapes XML markup characters in the value, so a cookie or URL that
        // contains them cannot break the element.
        context.writeSafeString(cs.getSessionCookie());
        context.writeString("</SessionCookie>");
        context.writeString("<ServerURL xsi:type=\"xsd:string\">");
        context.writeSafeString(cs.getServerURL());
        context.writeString("</ServerURL>");
        context.endElement();
    }

    public String getMechanismType() {
        return Constants.AXIS_SAX;
    }


    public Element writeSchema(Class javaType, Types types) throws Exception {
        Element complexType = types.createElement("complexType");
        complexType.setAttribute("name", "ClientSession");

        Element complexContent = types.createElement("complexContent");
        complexType.appendChild(complexContent);

        Element restriction = types.createElement("restriction");
        restriction.setAttribute("base", "xsd:anyType");
        complexContent.appendChild(restriction);

        // The sequence lists SessionCookie before ServerURL, the same order in which serialize
        // writes them, and both are declared non-nillable.
        Element sequence = types.createElement("sequence");
        restriction.appendChild(sequence);

        Element sessionCookie = types.createElement("element");
        sessionCookie.setAttribute("name", "SessionCookie");
        sessionCookie.setAttribute("type", "xsd:string");
        sessionCookie.setAttribute("nillable", "false");
        sequence.appendChild(sessionCookie);

        Element serverUrl = types.createElement("element");
        serverUrl.setAttribute("name", "ServerURL");
        serverUrl.setAttribute("type", "xsd:string");
        serverUrl.setAttribute("nillable", "false");
        sequence.appendChild(serverUrl);

        return complexType;
    }
}

package com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.rpc.encoding.Serializer;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializerFactory;

/**
 * Custom Factory Class for the ClientSession return object.
 *
 * @see org.apache.axis.encoding.ser.BeanSerializerFactory
 */
public class ClientSessionSerializerFactory implements SerializerFactory {

    private Vector mechanisms;

    /**
     *
     * @param mechanismType The mechanism type supported
     * @return The serializer for the mechanism specified
     */
    public Serializer getSerializerAs(String mechanismType) {
        // mechanismType is ignored, and every call returns a new serializer.
        return new ClientSessionSerializer();
    }

    /**
     * @return An Iterator to the list of mechanism types supported.
     */
    public Iterator getSupportedMechanismTypes() {
        // Built once and reused. It holds only the Axis SAX mechanism, which matches
        // ClientSessionSerializer.getMechanismType.
        if (mechanisms == null) {
            mechanisms = new Vector();
            mechanisms.add(Constants.AXIS_SAX);
        }
        return mechanisms.iterator();
    }
}

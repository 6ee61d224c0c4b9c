package com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializerFactory;

/**
 * @see org.apache.axis.encoding.ser.BeanDeserializerFactory
 * 
 */
public class ClientSessionDeserializerFactory implements DeserializerFactory {

    private Vector mechanisms;

    /**
     * Sole constructor.
     */
    public ClientSessionDeserializerFactory() {
    }

    /**
     *
     * @param mechanismType The mechanism type supported.
     *
     * @return The deserializer for the mechanism specified.
     */
    public Deserializer getDeserializerAs(String mechanismType) {
        // mechanismType is ignored. Each call returns a fresh deserializer, so no parse state is
        // shared between messages.
        return new ClientSessionDeserializer();
    }

    /**
     * @return An Iterator to the list of mechanism types supported.
     */
    public Iterator getSupportedMechanismTypes() {
        // Built on the first call and reused afterwards. The only supported mechanism is Axis SAX.
        if (mechanisms == null) {
            mechanisms = new Vector();
            mechanisms.add(Constants.AXIS_SAX);
        }
        return mechanisms.iterator();
    }
}

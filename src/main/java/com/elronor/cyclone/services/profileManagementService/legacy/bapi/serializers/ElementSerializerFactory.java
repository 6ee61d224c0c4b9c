/*
 * Supplies serializers of the ElementSerializer class by handing that class to the Axis
 * BaseSerializerFactory.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.bapi.serializers;

import org.apache.axis.encoding.ser.BaseSerializerFactory;

/**
 * A SerializerFactory class for {@link org.w3c.dom.Element}.
 *
 */
public class ElementSerializerFactory extends BaseSerializerFactory {
    public ElementSerializerFactory() {
        super(ElementSerializer.class);
    }
}

/*
 * Parses one Arg element from router metadata into a type, plus either a literal value or a
 * mapping with its mapping type. The constructor runs parseArg, which reads the type attribute and
 * then calls parseValue and parseMapping. Each of those rejects an Arg that holds both a Value and
 * a Mapping child, so at most one of value and mapping is set. When neither child is present both
 * stay null, and mappingType is set only alongside mapping.
 */
package com.elronor.webservices.events.router;

import com.elronor.xml.util.XMLUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Arg
{
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.events.router.Arg");

    // Arg attributes
    public static final String ARG_ELEM = "Arg";
    private static final String VALUE_ELEM = "Value";
    private static final String MAPPING_ELEM = "Mapping";
    private static final String TYPE_ATTR = "type";

    private String type;
    private String value;
    private String mapping;
    /**
     * Null unless a Mapping child exists; an absent or unknown type attribute on Mapping still
     * yields METADATA_TYPE.
     */
    private MappingType mappingType;


    //--------------------------------------------------------------------------
    public Arg(Element metadata) throws WSInvocationRouterException
    {
        parseArg(metadata);
    }

    //--------------------------------------------------------------------------
    public String getType()
    {
        return type;
    }

    //--------------------------------------------------------------------------
    public String getValue()
    {
        return value;
    }

    //--------------------------------------------------------------------------
    public String getMapping()
    {
        return mapping;
    }

    //--------------------------------------------------------------------------
    public MappingType getMappingType()
    {
        return mappingType;
    }

    //--------------------------------------------------------------------------
    private void parseArg(Element arg) throws WSInvocationRouterException
    {
        // Under the DOM API a missing attribute gives an empty string rather than null.
        type = arg.getAttribute(TYPE_ATTR);
        // parseValue runs first, so an Arg with both children fails there and parseMapping is
        // never reached.
        parseValue(arg);
        parseMapping(arg);
    }

    //--------------------------------------------------------------------------
    private void parseValue(Element arg) throws WSInvocationRouterException
    {
        Element value = XMLUtil.getFirstChildElement(arg, VALUE_ELEM);
        if (value != null)
        {
            // Cannot have a Value element and a Mapping element
            if (XMLUtil.getFirstChildElement(arg, MAPPING_ELEM) != null)
                throw new WSInvocationRouterException("Value and Mapping elements are mutually exclusive");

            this.value = XMLUtil.getChildCharacterData(value);
        }
    }

    //--------------------------------------------------------------------------
    private void parseMapping(Element arg) throws WSInvocationRouterException
    {
        Element mapping = XMLUtil.getFirstChildElement(arg, MAPPING_ELEM);
        if (mapping != null)
        {
            // Cannot have a Value element and a Mapping element
            if (XMLUtil.getFirstChildElement(arg, VALUE_ELEM) != null)
                throw new WSInvocationRouterException("Value and Mapping elements are mutually exclusive");

            this.mapping = XMLUtil.getChildCharacterData(mapping);
            // For example type="Accessor" gives ACCESSOR_TYPE, while a missing type gives
            // METADATA_TYPE.
            this.mappingType = MappingType.getMappingType(mapping.getAttribute(TYPE_ATTR));
        }
    }

}

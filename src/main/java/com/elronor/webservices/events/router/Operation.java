/*
 * Parses an Operation element into its required name and the list of Arg objects found beneath it,
 * in document order. The constructor allocates the list before parsing so parseArgs can append to
 * it, and getArgs returns a read-only view. Any Arg that fails to parse aborts the whole Operation
 * with a WSInvocationRouterException.
 */
package com.elronor.webservices.events.router;

import com.dalrolia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Operation
{
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.events.router.Operation");

    // Operation attributes
    public static final String OPERATION_ELEM = "Operation";
    private static final String NAME_ATTR = "name";

    private String name;
    private List args; // list of Arg objects


    //--------------------------------------------------------------------------
    public Operation(Element metadata) throws WSInvocationRouterException
    {
        args = new ArrayList();
        parseOperation(metadata);
    }

    //--------------------------------------------------------------------------
    public String getName()
    {
        return name;
    }

    //--------------------------------------------------------------------------
    public List getArgs()
    {
        return Collections.unmodifiableList( args );
    }

    //--------------------------------------------------------------------------
    private void parseOperation(Element invocation) throws WSInvocationRouterException
    {
        name = invocation.getAttribute(NAME_ATTR);
        // A blank name is rejected because Invocation keys its operation map by this name.
        if (StringUtil.isNullEmptyOrBlank(name))
            throw new WSInvocationRouterException("name attribute is missing or empty");

        parseArgs(invocation);
    }

    //--------------------------------------------------------------------------
    private void parseArgs(Element invocation) throws WSInvocationRouterException
    {
        // This matches all descendant Arg elements, including any nested deeper than a direct
        // child; their order becomes the order of the positional arguments passed to the
        // webservice.
        NodeList args = invocation.getElementsByTagName(Arg.ARG_ELEM);
        for (int i=0; i<args.getLength(); i++)
        {
            this.args.add(new Arg((Element)args.item(i)));
        }
    }

}

/*
 * Parses an Invocation element into a required id, an optional timeout in seconds and the
 * Operation elements beneath it, keyed by operation name. The constructor creates the map before
 * parsing because parseOperations fills it, and getOperations hands out a read-only view.
 */
package com.elronor.webservices.events.router;

import com.dalrolia.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Invocation
{
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.events.router.Invocation");

    // Invocation attributes
    public static final String INVOCATION_ELEM = "Invocation";
    private static final String ID_ATTR = "id";
    private static final String TIMEOUT_ATTR = "timeout";

    private String id;
    private Integer timeoutSecs;
    /**
     * Built as a LinkedHashMap, so iteration follows document order; the router relies on this
     * when it takes the first operation.
     */
    private HashMap operations; // key=operation name, value=Operation object


    //--------------------------------------------------------------------------
    public Invocation(Element metadata) throws WSInvocationRouterException
    {
        operations = new LinkedHashMap();
        parseInvocation(metadata);
    }

    //--------------------------------------------------------------------------
    public String getId()
    {
        return id;
    }

    //--------------------------------------------------------------------------
    public Integer getTimeoutSecs()
    {
        return timeoutSecs;
    }

    //--------------------------------------------------------------------------
    public Map getOperations()
    {
        return Collections.unmodifiableMap( operations );
    }

    //--------------------------------------------------------------------------
    private void parseInvocation(Element invocation) throws WSInvocationRouterException
    {
        id = invocation.getAttribute(ID_ATTR);
        if (StringUtil.isNullEmptyOrBlank(id))
            throw new WSInvocationRouterException("id attribute is missing or empty");

        String timeout = invocation.getAttribute(TIMEOUT_ATTR);
        // A non-numeric timeout such as "ten" makes new Integer throw NumberFormatException, which
        // is not caught here; if no timeout is given, timeoutSecs stays null.
        if (!StringUtil.isNullEmptyOrBlank(timeout)) timeoutSecs = new Integer(timeout);

        parseOperations(invocation);
    }

    //--------------------------------------------------------------------------
    private void parseOperations(Element invocation) throws WSInvocationRouterException
    {
        // getElementsByTagName returns every descendant Operation in document order, not only
        // direct children.
        NodeList ops = invocation.getElementsByTagName(Operation.OPERATION_ELEM);
        Operation op = null;
        for (int i=0; i<ops.getLength(); i++)
        {
            op = new Operation((Element)ops.item(i));
            // A repeated name replaces the earlier Operation but keeps its original position in
            // the map.
            operations.put(op.getName(), op);
        }
    }

}

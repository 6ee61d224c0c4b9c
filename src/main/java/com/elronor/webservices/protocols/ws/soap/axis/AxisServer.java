package com.elronor.webservices.protocols.ws.soap.axis;

import org.apache.axis.AxisEngine;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.MessageContext;

/**
 * Extends org.apache.axis.server.AxisServer so that the current
 * message context can be set from outside the Axis engine.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class AxisServer extends org.apache.axis.server.AxisServer
{
    /**
     * Construct a new AxisServer.
     */
    public AxisServer()
    {
        super();
    }


    /**
     * Construct a new AxisServer with the given configuration.
     *
     * @param config an EngineConfiguration
     */
    public AxisServer(EngineConfiguration config)
    {
        super(config);
    }

    /**
     * Set the current message context.
     * @param msgContext The current message context
     */
    public void setCurrentMsgContext(MessageContext msgContext)
    {
        // AxisEngine.setCurrentMessageContext is protected, so this public method is how code
        // outside the engine makes msgContext the current message context.
        AxisEngine.setCurrentMessageContext(msgContext);
    }
}

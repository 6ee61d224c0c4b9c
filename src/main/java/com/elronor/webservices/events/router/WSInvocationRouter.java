/*
 * Routes messaging events to a webservice call described by a WSInvocationRouterConfig.
 * onSetConfiguration loads the config file, the community and the integrationOnly flag under the
 * instance lock. onEvent filters for Message events, resolves the Message from the event's
 * metadata and, if allowed, calls invokeWebservice. That path snapshots the config, builds a
 * WSDynamicInvoker, picks the first Invocation and its first Operation, turns the Args into
 * strings via processArgs and logs each returned name=value pair. Failures along the way surface
 * as WSInvocationRouterException and are logged in onEvent rather than rethrown.
 */
package com.elronor.webservices.events.router;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.collaboration.events.MessagingMetadataProcessor;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.router.OutboundEventRouter;
import com.elronor.events2.util.XmlUtil;
import com.elronor.webservices.creator.tools.WSDynamicInvoker;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class WSInvocationRouter extends OutboundEventRouter
{
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.events.router.WSInvocationRouter");

    protected static final String CONFIG_FILE = "configFile";
    protected static final String COMMUNITY = "community";
    protected static final String INTEGRATION_ONLY = "integrationOnly";

    /**
     * Replaced only by onSetConfiguration; this field, community and integrationOnly are read and
     * written under the lock on this.
     */
    private WSInvocationRouterConfig config;
    private String community;
    /**
     * Defaults to true, so until configuration says otherwise only messages whose receiver party
     * name matches community trigger a call.
     */
    private boolean integrationOnly = true; // limit invocation to messages received by the community


    //--------------------------------------------------------------------------
    /**
     * Inherited onEvent method
     */
    public void onEvent(Event event)
    {
        if (logger.isDebugEnabled()) logger.debug("received "+event.getEventType().getName()+" event");

        try
        {
            // We are only interested in Message events
            if (!event.getEventType().isOneOf(EventType.Messaging_Message)) return;

            // The cast assumes Message events carry a MessagingMetadataProcessor; a
            // ClassCastException would land in the catch below.
            MessagingMetadataProcessor processor = (MessagingMetadataProcessor)getMetadataProcessor(event);

            if (processor != null)
            {
                // Get the Message object from the coreId
                Message message = Message.getInstanceCoreId(((MessageSnapshot)processor.getMetadata()).getCoreId());

                if (isIntegrationOnly())
                {
                    // Only handle messages received by the configured community
                    if (isIntegrationEvent(message)) invokeWebservice(message, event);
                }
                else
                {
                    // Handle all messages regardless of receiver
                    invokeWebservice(message, event);
                }
            }
            else
            {
                logger.info("WSInvocationRouter cannot continue, no MessageMetadataProcessor for Event: "+event.getName());
            }

        }
        catch (Exception e)
        {
            // Log the exception and continue
            logger.error("WSInvocationRouter onEvent failed: "+e.getMessage());
        }
    }

    //--------------------------------------------------------------------------
    private synchronized boolean isIntegrationOnly()
    {
        return integrationOnly;
    }

    //--------------------------------------------------------------------------
    protected void invokeWebservice(Message message, Event event) throws WSInvocationRouterException
    {
        try
        {
            WSInvocationRouterConfig config;
            // Copying the reference under the lock gives this call one consistent config even if
            // onSetConfiguration replaces it meanwhile.
            synchronized (this) { config = this.config; }

            WSDynamicInvoker invoker = new WSDynamicInvoker(config.getWSDLUrl(), config.getTargetUrl());

            Map invocations = config.getInvocations();
            if (invocations.size() == 0)
            {
                logger.info("No Invocation elements defined in WSInvocationRouterConfig, WSInvocationRouter finished");
                return;
            }

            // Use the first Invocation element
            Invocation invocation = (Invocation)invocations.values().iterator().next();

            // Set the timeout if defined
            invoker.setTimeout(invocation.getTimeoutSecs());

            // Set user identification if defined
            if (!StringUtil.isNullEmptyOrBlank(config.getUsername())) invoker.setUsername(config.getUsername());
            if (!StringUtil.isNullEmptyOrBlank(config.getPassword())) invoker.setPassword(config.getPassword());

            // Invoke the webservice operations
            invokeWebservice(invoker, invocation, message);
        }
        catch (Exception e)
        {
            // Every failure, including a WSInvocationRouterException from deeper calls, is
            // rewrapped with this message prefix.
            throw new WSInvocationRouterException("invokeWebservice caught Exception: "+e.getMessage(), e);
        }
    }

    //--------------------------------------------------------------------------
    protected void invokeWebservice(WSDynamicInvoker invoker, Invocation invocation, Message message) throws WSInvocationRouterException
    {
        Map ops = invocation.getOperations();
        if (ops.size() == 0)
        {
            logger.info("No Operation elements defined in WSInvocationRouterConfig, WSInvocationRouter finished");
            return;
        }

        // Use the first Operation element
        invokeOperation(invoker, (Operation)ops.values().iterator().next(), message);
    }

    //--------------------------------------------------------------------------
    protected void invokeOperation(WSDynamicInvoker invoker, Operation operation, Message message) throws WSInvocationRouterException
    {
        try
        {
        	// Return results is a name=value object representation
            String[] args = processArgs(operation.getArgs(), message);
            // Arguments are passed positionally, in the order the Arg elements appeared.
            Map results = invoker.invokeMethod( operation.getName(), args );
            logInvocationResults(results, operation, args);
        }
        catch (Exception e)
        {
            throw new WSInvocationRouterException("invokeOperation caught Exception: "+e.getMessage(), e);
        }
    }

    //--------------------------------------------------------------------------
    private void logInvocationResults(Map<String,String> results, Operation operation, String[] args)
    {
    	// One log line per returned entry, each repeating the operation name and the joined
    	// arguments; an empty result map logs nothing.
    	for ( Map.Entry<String,String> entry : results.entrySet() )
    	{
    		String name = entry.getKey();
            logger.info("Webservice operation "+operation.getName()+
            		" with arguments "+createSingleString(args)+
            		" return result "+name+"="+entry.getValue());
    	}
    }    
    
    /**
     * Joins the arguments with ", "; for example {"A1", null, "7"} gives "A1, null, 7" and an
     * empty array gives "".
     */
    private String createSingleString(String[] args)
    {
        StringBuilder buf = new StringBuilder();
        for (int i=0; i < args.length; i++) 
        {
        	buf.append(args[i]);
        	if(i != args.length - 1) buf.append(", ");
        }
        return buf.toString();
    }
    
    //--------------------------------------------------------------------------
    protected String[] processArgs(List<Arg> args, Message message)
    {
        int size = args.size();
        String[] newArgs = new String[size];

        for (int i=0; i<size; i++)
        {
            Arg arg = args.get(i);

            // A literal Value takes precedence; an Arg with neither Value nor Mapping leaves its
            // slot null.
            if (arg.getValue() != null)
            {
                newArgs[i] = arg.getValue();
            }
            else if (arg.getMapping() != null)
            {
                // Only Metadata mappings are resolved; an Accessor mapping throws, and
                // invokeOperation wraps that into a WSInvocationRouterException.
                if (!arg.getMappingType().equals(MappingType.METADATA_TYPE))
                {
                    throw new UnsupportedOperationException("MappingType "+arg.getMappingType().getValue()+" is not supported");
                }

                String metadata = message.getMetadata(arg.getMapping());
                // Missing metadata is sent as an empty string, so a mapping named "orderId" with
                // no such metadata key yields "" rather than null.
                if (metadata == null) metadata = "";
                newArgs[i] = metadata;
            }
        }

        return newArgs;
    }

    //--------------------------------------------------------------------------
    private boolean isIntegrationEvent(Message message)
    {
        String community;
        synchronized (this) { community = this.community; }

        // A blank community means no message counts as an integration event, so with
        // integrationOnly on, nothing is invoked.
        if (message != null && !StringUtil.isNullEmptyOrBlank(community))
        {
            Party receiver = message.getReceiverParty();
            return community.equals(receiver.getPartyName());
        }
        return false;
    }

    //--------------------------------------------------------------------------
    /**
     * Inherited onSetConfiguration method
     */
    protected synchronized void onSetConfiguration(Element parameters)
    {
        try
        {
            String config = XmlUtil.getAttribute(parameters, CONFIG_FILE);
            if (!StringUtil.isNullEmptyOrBlank(config))
            {
                // If loading the config throws, the catch below skips the remaining steps, so the
                // previous config, community and integrationOnly are all kept.
                this.config = new WSInvocationRouterConfig(config);

                if (logger.isDebugEnabled())
                {
                    logger.debug("wsdlUrl: "+this.config.getWSDLUrl());
                    logger.debug("invocationTargetUrl: "+this.config.getTargetUrl());
                }
            }

            // Unlike config, community is assigned whatever the attribute lookup returns on every
            // call, even when the parameter is absent.
            community = XmlUtil.getAttribute(parameters, COMMUNITY);

            String integration = XmlUtil.getAttribute(parameters, INTEGRATION_ONLY);
            // Boolean.valueOf is case-insensitive for "true"; any other non-blank text, such as
            // "yes", sets the flag to false.
            if (!StringUtil.isNullEmptyOrBlank(integration)) integrationOnly = Boolean.valueOf(integration);
        }
        catch (Exception e)
        {
            // Log the exception and continue
            logger.error(null, e);
        }
    }

    //--------------------------------------------------------------------------
    protected String getMetadataContentString(Event event)
    {
        // Assumes the event's processor is a TextMetadataProcessor; any other kind throws
        // ClassCastException.
        return ((TextMetadataProcessor)getMetadataProcessor(event)).getText();
    }

}

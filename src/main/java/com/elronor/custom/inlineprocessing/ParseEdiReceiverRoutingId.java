package com.elronor.custom.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.parsers.UnableToParseException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parse an EDI message and sets the Reveiver RoutingId that is prefixed with some user provided
 * string.
 */
public class ParseEdiReceiverRoutingId extends ParseEdi {
    
    /**
     * Log4j Logger
     */
    private static Logger logger = Logger.getLogger("com.elronor.api.inlineprocessing.ParseEdiReceiverRoutingId");    
    
    /**
     * The configured Routing Id prefix used to create the <code>ReceiverRoutingId</code>
     * metadata value.  <code>null</code> if setParameters has not been called with
     * a non-blank value.
     */
    private String routingIdPrefix;
    
    /**
     * {@inheritDoc}.
     * @param parameters used to set the Routing Id prefix.
     */
    @Override
    public void setParameters(String parameters) {
        // Null, empty or blank parameters leave any earlier prefix in place; a later blank call
        // does not remove it.
        if (!StringUtil.isNullEmptyOrBlank(parameters)) {
            routingIdPrefix = parameters;
        }
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public void process(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("Message parameter cannot be null");
        }
        try {
            // Unlike ParseEdi, only the receiver metadata is rewritten. Sender metadata stays as
            // the message arrived.
            setReceiverRoutingId(message, createReceiverRoutingId(parse(message)));
        } catch (UnableToParseException utpe) {
            // unable to parse but so what
            // this may be OK since the implementation allows chaining
            // of processors and it might not be a failure if EDI parsing fails
            logger.debug("Failed to parse the message as EDI.  This can be OK if the "
                    + "configuration attempts multiple parsers.", utpe);
        }   
    }

    /**
     * Prefix the standard RoutingId with the user provided prefix.
     * @param metaData
     * @return <code>null</code> if metaData is <code>null</code>, otherwise the
     * <code>RoutingId</code> built from the metaData.
     */
    @Override
    protected RoutingId createReceiverRoutingId(Map metaData) {
            // The prefix goes before the qualifier and code. For example, prefix "EDI-", type "01"
            // and ID "123456789" give "EDI-01123456789". With no prefix the result equals the
            // parent's.
            return metaData == null ? null
                    : new RoutingId(null , StringUtil.emptyIfNull(routingIdPrefix)
                    		+ StringUtil.emptyIfNull((String) metaData.get("ReceiverRoutingIdType")) 
                            + (String) metaData.get("ReceiverRoutingId"));
    }
}

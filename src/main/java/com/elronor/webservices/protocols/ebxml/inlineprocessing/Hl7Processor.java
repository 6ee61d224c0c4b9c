package com.elronor.webservices.protocols.ebxml.inlineprocessing;

import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;

/**
 * The HL7 processor.
 */
public class Hl7Processor implements MessageProcessor
{
    /**
     * Nothing to do here.
     */
    public void setParameters(String parameters)
    {
        // nothing to do
    }
    
    /** 
     * Parses the HL7 payload.
     *
     * @param message
     *        the message to parse
     */
    public void process(Message message)
    {
        if(message == null) throw new IllegalArgumentException("Cannot process a null message");

        // delegate actual processing to the appropriate strategy 
        MessageProcessor impl = Hl7ProcessorFactory.getInstance(message.getMetadata("ContentMimeType"));
        
        // A missing or unregistered ContentMimeType yields no processor, and the message then
        // passes on untouched. Each call gets a fresh processor with no parameters set.
        if (impl != null) impl.process(message);
    }
}

/*
 * Makes sure the message in a MessageContext has a production filename, then optionally rewrites
 * it from a user-defined pattern. doAction first fills a blank production filename from the
 * consumption filename, then from the InboundFileName metadata, and finally from a generated name.
 * If a pattern is set, UserDefStringParser expands it, starting from that filename. The pattern is
 * the only field of this class, and copy and copyInto carry it across.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.collaboration.util.UserDefStringParserSettings;
import com.elronor.tradingengine.transport.TransportClientUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AssignProductionFilenameAction extends Action
{
	private static final Logger logger = Logger.getLogger(AssignProductionFilenameAction.class);

	/**
	 * Sequence counter name handed to the parser, so patterns that use a sequence draw from this
	 * named counter.
	 */
	private static final String COUNTER_NAME = "ProdSeq";
	
	@Column(name="UserDefProductionFilename")
	private String userDefProductionFilename;
	
    public AssignProductionFilenameAction()
    {
    	
    }
    
    public AssignProductionFilenameAction(String userDefinedProductionFilenamePattern) {
    	userDefProductionFilename = userDefinedProductionFilenamePattern;
    }
    
    public void setUserDefProductionFilename(String userDefProductionFilename) {
		this.userDefProductionFilename = userDefProductionFilename;
	}

	public String getUserDefProductionFilename() {
		return userDefProductionFilename;
	}

    protected MessageContext[] doAction(MessageContext msgContext) throws ActionException
    {       
        MessageContext ret[] = new MessageContext[1];
        ret[0] = msgContext;

        // These checks must precede any use of the message. The returned array is built first but
        // is only reached once both checks pass.
        if (msgContext == null)
        	throw new IllegalArgumentException("MessageContext cannot be null!");
        
        if (msgContext.getMessage() == null)
        	throw new IllegalArgumentException("Message object within the MessageContext parameter cannot be null!");
        
        Message msg = msgContext.getMessage();
        
        // A production filename that is already non-blank is kept here, but the pattern step below
        // still runs and may replace it.
        if (StringUtil.isNullEmptyOrBlank(msg.getProductionFilename()))
        {
        	String prodFilename = null;
        	
        	
        	prodFilename = msg.getConsumptionFilename(); 
        	if (!StringUtil.isNullEmptyOrBlank(prodFilename))
        	{
        		msg.setProductionFilename(prodFilename);
        	} else {
            
        		prodFilename = msg.getMetadata("InboundFileName");
            	// The extension is appended only when a base name exists. For example, "orders"
            	// with extension "csv" gives "orders.csv", while an extension without a base name
            	// is dropped.
            	if (prodFilename != null && msg.getMetadata("InboundFileNameExtension") != null)
            		prodFilename = prodFilename + "." + msg.getMetadata("InboundFileNameExtension");
            
            	if (prodFilename == null)
            	{
            		// Reached only when the InboundFileName metadata is absent.
            		prodFilename = TransportClientUtil.getOutputFilename(null);

            		if (logger.isDebugEnabled()) 
            		{
            			logger.debug("Generated production file name: " + prodFilename + " for message with core id: " + msg.getCoreId());
            		}
            	}
            	msg.setProductionFilename(prodFilename);
        	}
        }
        
       
        if (!StringUtil.isNullEmptyOrBlank(this.getUserDefProductionFilename()))
        {
        	UserDefStringParserSettings stringParserSettings = new UserDefStringParserSettings();
        	stringParserSettings.setPattern(userDefProductionFilename);
        	stringParserSettings.setCheckForIllegalChar(true);
        	stringParserSettings.setSequenceCounterName(COUNTER_NAME);
        	stringParserSettings.setCoreId(msg.getCoreId());
        	stringParserSettings.setMetadata(msg.getMetadataMap().toMap());
        	// The starting name is the production filename settled above, so the pattern expansion
        	// can build on it.
        	stringParserSettings.setStartingFileName(msg.getProductionFilename());
        	
			String resultProductionFilename = UserDefStringParser.extractPattern(stringParserSettings);
        
			// A blank parser result falls back to the current filename, so the message never loses
			// the name it already had.
			if (StringUtil.isNullEmptyOrBlank(resultProductionFilename)) {
				resultProductionFilename = msg.getProductionFilename();
				logger.warn("No values found for the customized parameters of the production file name. CoreId: " 
						+ msg.getCoreId());
			}
			msg.setProductionFilename(resultProductionFilename);
        }
        
        return ret;
    }
    
    
    /**
     * @see com.elronor.collaboration.rules.actions.Action#copyInto(java.lang.Object)
     */
    public void copyInto(Object obj)
    {
        if (obj == null)      
            return;

        // The cast throws ClassCastException if obj is not an AssignProductionFilenameAction.
        AssignProductionFilenameAction cpy = (AssignProductionFilenameAction)obj;
        cpy.setUserDefProductionFilename(this.getUserDefProductionFilename());
        
        super.copyInto(obj);
    }

    /**
     * @see com.elronor.collaboration.rules.actions.Action#copy()
     */
    public Object copy()
    {
        // Uses the no-argument constructor, then copyInto, which copies the pattern and, through
        // super.copyInto, the base class state.
        AssignProductionFilenameAction rtn = new AssignProductionFilenameAction();
        copyInto(rtn);
        return rtn;
    }
    
	public String toString() {
        StringBuilder s = new StringBuilder(super.toString());

        // The pattern is left out of the string when it is null.
        if (this.userDefProductionFilename != null) {
            s.append(", userDefProductionFileName=").append(this.userDefProductionFilename);
        }
        
        return s.toString(); 
    }
}

package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.rules.MessageContext;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * This action adds a user defined piece of metadata to the Message held in the MessageContext.
 * 
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AssignMetadataAction extends Action
{

    @Column(name="MetadataName")
    private String metadataName = null;

    
    @Column(name="MetadataValue")
    private String metadataValue = null;

    /**
     * Default constructor for the AssignMetadataAction action class.
     */
    public AssignMetadataAction()
    {
    }

    /**
     * Constructor for the AssignMetadataAction action class with parameters.
     * @param name The desired metadata name.
     * @param value The desired metadata value.
     */
    public AssignMetadataAction(String name, String value)
    {
        metadataName = name;
        metadataValue = value;
    }

    /**
     * Gets the metadata name value of the AssignMetadataAction instance.
     * @return The metadata name value.
     */
    public String getMetadataName()
    {
        return metadataName;
    }

    /**
     * Sets the metadata name value of the current AssignMetadataAction instance.
     * 
     * @param name The desired metadata name.
     */
    public void setMetadataName(String name)
    {
        metadataName = name;
    }

    /**
     * Gets the metadata value value of the AssignMetadataAction instance.
     * @return The metadata value.
     */
    public Object getMetadataValue()
    {
        return metadataValue;
    }

    /**
     * Sets the metadata value of the current AssignMetadataAction instance.
     * @param value The desired metadata value.
     */
    public void setMetadataValue(String value)
    {
        metadataValue = value;
    }

    /**
     * Sets the configured metadata name and value on the message of the given context.
     *
     * @param msgContext The context of the Message to be processed by this action.
     * @return An array holding the given MessageContext.
     * @throws ActionException Thrown if an unrecoverable error occurs while processing the message.
     */
    protected MessageContext[] doAction(MessageContext msgContext) throws ActionException
    {
    	// Always returns a one-element array holding the given context. The message is changed in
    	// place.
    	MessageContext[] ret = {msgContext};
    	setMetadata(msgContext.getMessage(), metadataName, metadataValue);
    	return ret;
    }


    @Override
    public boolean acceptParameters(Map<String, Object> parameters) {
    	// A null map is rejected without touching the current name or value.
    	if (parameters == null){
    		return false;
    	}
    	// Both fields are overwritten even when a key is absent, so a missing key resets that
    	// field to null. A non-String value throws ClassCastException.
    	metadataName = (String) parameters.get("metadataName");
    	metadataValue = (String) parameters.get("metadataValue");
    	// Acceptance depends on the name alone. A null or blank value is still accepted.
    	return !StringUtil.isNullEmptyOrBlank(metadataName);
    }
    
	public String toString() {
        StringBuilder s = new StringBuilder(super.toString());

        // Null fields are left out of the text rather than printed as "null".
        if (this.metadataName != null) {
            s.append(", metadataName=").append(this.metadataName);
        }
        
        if (this.metadataValue != null) {
            s.append(", metadataValue=").append(this.metadataValue);
        }
                       
        return s.toString();
    }
    
    /**
     * @see com.elronor.collaboration.rules.actions.Action#copyInto(java.lang.Object)
     */
    public void copyInto(Object obj)
    {
        if (obj == null)      
            return;
        
        // Assumes obj is an AssignMetadataAction; any other type throws ClassCastException. The
        // fields of this class are copied before the base class state.
        AssignMetadataAction cpy = (AssignMetadataAction) obj;
        cpy.metadataName = metadataName;        
        cpy.metadataValue = metadataValue;
        super.copyInto(obj);
    }

    /**
     * @see com.elronor.collaboration.rules.actions.Action#copy()
     */
    public Object copy()
    {
        // The constructor already sets both fields. copyInto sets them again and adds the base
        // class state.
        AssignMetadataAction cpy = new AssignMetadataAction(this.metadataName, this.metadataValue);
        copyInto(cpy);
        return cpy;
    }

}

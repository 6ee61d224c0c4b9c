package com.elronor.webservices.protocols.ebxml.validators;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

/**
 * Thread-safe instance of a <code>CpaMessageValidatorFactory</code> used
 * to instantiate a CPA messageValidator implementation.
 */
public final class CpaMessageValidatorFactory
{
    private static final Logger logger = Logger.getLogger(CpaMessageValidatorFactory.class);
    /**
     * Created lazily by getInstance and cleared by resetInstance, both synchronized on the class.
     */
    private static CpaMessageValidatorFactory factory;
    /**
     * Read once in the constructor, so a later change to ebxml.require.cpa is seen only after
     * resetInstance.
     */
    private boolean requireCpa = true;
    
    /**
     * Constructs a CpaMessageValidatorFactory.
     */
    private CpaMessageValidatorFactory()
    {    
        // Determine if CPA is to be required. Default is 'true'
        String reqCpa = System.getProperty("ebxml.require.cpa");
        // A null, empty or blank property keeps the default of true.
        if (!StringUtil.isNullEmptyOrBlank(reqCpa))
        {
            requireCpa = MessageUtil.parseBoolean(reqCpa);
        }
    }

    /**
     * Returns a CpaMessageValidatorFactory instance.
     * @return a CpaMessageValidatorFactory instance
     */
    synchronized static public CpaMessageValidatorFactory getInstance()
    {
        // Synchronization makes this check-and-create run once, so callers never get two
        // instances.
        if (factory == null)
        {
            factory = new CpaMessageValidatorFactory();
        }
        return factory;
    }

    
    /**
     * Returns value of 'requireCpa' variable. Default is 'true'.
     * @return boolean
     */
    public boolean isCPARequired()
    {
        return requireCpa;
    }
    
    /**
     * Creates a new validator, using the class name based on the value
     * of the system property:
     *  <ol>
     *  <li>{@code ebxml.cpa.messageValidator} </ol>
     */
    public CpaMessageValidator getCpaMessageValidator() throws CpaMessageValidatorFactoryException
    {
        CpaMessageValidator validator = null;
        
        // Read on every call, unlike ebxml.require.cpa, and each call returns a new validator.
        String valClass = System.getProperty("ebxml.cpa.messageValidator");
        try
        {
            if (!StringUtil.isNullEmptyOrBlank(valClass))
            {
                // A class that does not implement CpaMessageValidator fails this cast with an
                // unchecked ClassCastException, which is not caught below.
                validator = (CpaMessageValidator) 
                    Class.forName(valClass).newInstance();
            }
            else
            {
                validator = new Cpa2MessageValidator();
            }            

            if (logger.isDebugEnabled())
            {
                logger.debug("System property ebxml.cpa.messageValidator = "
                        + valClass);
                logger.debug("Returning CpaMessageValidator implementation: "
                        + validator.getClass().getName());     
            }
            return validator;
        }
        catch (ClassNotFoundException | IllegalAccessException
                | InstantiationException ex)
        {
            // Only the reflective branch throws these, so valClass is never blank here.
            throw new CpaMessageValidatorFactoryException("Class " + valClass +
                " could not be loaded", ex);
        }
    }

    
    /**
     * Reset the reference to the singleton instance.
     */
    synchronized static public void resetInstance()
    {
        if (factory != null)
        {
            factory.aboutToReset();
            // The next getInstance builds a new factory and re-reads ebxml.require.cpa.
            factory = null;
        }
    }
    
    /**
     * Hook invoked before the singleton instance is discarded.
     */
    private void aboutToReset()
    {
    }
}

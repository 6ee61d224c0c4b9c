package com.elronor.crossworks.util;

import com.elronor.util.StringConstant;

/**
 * Core Valence (formerly PassPort) string constant.
 */
public class CrossworksStringConstant extends StringConstant
{
    /**
     * Constructor.
     * 
     * @param constantValue String representing the constant value.  
     */
    protected CrossworksStringConstant(String constantValue)
    {
        super(constantValue);
    }
    
    /**
     * Return the string representation of the constant without the self
     * description text (constant class name and original string representation).
     * 
     * @return string text for constant value
     */
    @Override
    public String toString()
    {
        return toString(false);
    }

    /**
     * Return the string representation of the constant.
     * 
     * @param selfDescribing
     *        Set to <code>true</code> to return the constant class name and 
     *        original string representation
     *        Set to <code>false</code> to return only the original string 
     *        representation (like the typical encoded string constant)
     * 
     * @return If <code>selfDescribing</code> is <code>true</code>, returns 
     *         a complete self descripton text.  If <code>selfDescribing</code>
     *         is <code>false</code>, returns the string representation of the 
     *         constant. 
     */
    public String toString(boolean selfDescribing)
    {
        if (selfDescribing)
        {
            return super.toString();
        }
        
        return getValue();
    }
}

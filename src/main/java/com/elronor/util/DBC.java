package com.elronor.util;

import java.lang.reflect.InvocationTargetException;

/**
 * DBC - A utility class to check pre-conditions of methods. It throws an exception when a pre-condition is not satisfied.
 */
public class DBC
{
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DBC.class.getName());

    /**
     * Validates the supplied condition and throws an exception if the condition is false.
     * If the exception cannot be created, the failure is logged instead.
     *
     * @param  condition A boolean condition to validate.
     * @param  message An error message to associated with the validation result.
     * @param  exceptionClass The exception class to throw if the condition is false. It must have a constructor taking a <code>String</code> message.
     * @throws T If the condition is false.
     * @param <T> The registered exception class.
     */
    public static <T extends Exception> void require(boolean condition, String message, Class<T> exceptionClass)
        throws T
    {
        try
        {
            // The exception class needs a public constructor taking a single String. The new
            // exception is thrown as T.
            if (!condition)
                throw exceptionClass.getConstructor(String.class).newInstance(message);
        }
        catch (InstantiationException e)
        {
            // If the exception cannot be built, the failure is only logged and require returns
            // normally, so the caller continues as if the condition held.
            logger.error(null, e);
        }
        catch (IllegalAccessException e)
        {
            logger.error(null, e);
        }
        catch (InvocationTargetException e)
        {
            logger.error(null, e);
        }
        catch (NoSuchMethodException e)
        {
            logger.error(null, e);
        }
    }

    /**
     * Validates the supplied condition and writes to the log upon failure.
     *
     * @param  condition A boolean condition to validate.
     * @param  message An error message to associated with the validation result.
     */
    public static void check(boolean condition, String message)
    {
    	// check never throws. The IllegalArgumentException serves only to put a stack trace in the
    	// log.
    	if (!condition)
    		logger.error(message, new IllegalArgumentException(message));
    }
}

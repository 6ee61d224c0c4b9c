/*
 * Binds a command to the names of two public no-argument methods, one to run it and one to print
 * its usage, and resolves both by reflection on the target object at each call.
 */
package com.elronor.crossworks.tools;

import com.elronor.util.ExceptionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Command
{
    String executeMethod;
    String usageMethod;

    
    Command(String executeMethod, String usageMethod)
    {
        this.executeMethod = executeMethod;
        this.usageMethod = usageMethod;
    }

    /**
     * Reflection wraps the invoked method's exceptions. An IllegalArgumentException from the
     * method is treated as bad input and answered with its message and usage text. Any other cause
     * is rethrown unwrapped, and lookup failures propagate as is.
     */
    public void execute(Object target) throws Throwable
    {
        try
        {
            Method method = target.getClass().getMethod(executeMethod);
            method.invoke(target);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (!(cause instanceof IllegalArgumentException)) throw cause;

            System.out.println();
            System.out.println("Error: " + cause.getMessage());
            System.out.println("Usage:");
            printUsage(target);
        }
    }

    public void printUsage(Object target)
    {
        try
        {
            Method method = target.getClass().getMethod(usageMethod);
            method.invoke(target);
        }
        catch (Exception e)
        {
            System.err.println("Unable to execute " + usageMethod + ": " + ExceptionUtil.getRecursiveMessage(e, true));
        }
    }

}

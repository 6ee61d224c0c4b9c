/*
 * Builds FTP command objects by reflection from a class name and a kind, which is either "control"
 * or "data". construct picks a constructor signature by kind. Control commands take the settings,
 * command state and control connection. Data commands take those plus an AbstractDataConnection.
 * Any reflective failure reaches the caller as a TransportException. The class name and kind are
 * checked once in the constructor, and equals and hashCode compare the same two fields.
 */
package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.commands.AbstractFtpCommand;
import com.elronor.tradingengine.transport.ftp.commands.CommandState;
import com.elronor.tradingengine.transport.ftp.commands.FtpCommand;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class FtpCommandConstructor
{
    private static Logger logger =
        Logger.getLogger ("com.elronor.tradingengine.transport.ftp.FtpCommandConstructor");

    private static final String DATA = "data";
    private static final String CONTROL = "control";
    
    private String className;
    private String type;
    
    /**
     * Both setters throw IllegalArgumentException, so no instance exists with a blank class name
     * or an unknown type.
     */
    public FtpCommandConstructor (
        String className, String type)
    {
        this.setClassName(className);
        this.setType(type);

        if (logger.isDebugEnabled())
            logger.debug("Creating " + this.toString());
    }
    
    public AbstractFtpCommand construct (
        FtpClientSettings settings, CommandState commandState,
        ControlConnection controlConnection, AbstractDataConnection dataConnection)
    throws TransportException
    {
        try
        {
            // setType allows only DATA or CONTROL, so every other value here means DATA.
            if (type.equals(CONTROL))
            {
                return constructFtpCommand (settings, commandState, controlConnection);
            }
            else // DATA
            {
                return constructFtpDataCommand (settings, commandState, controlConnection, dataConnection);
            }
        }
        catch (Exception e)
        {
            // Wraps everything thrown while loading and building the command, including a
            // ClassCastException when the class is not of the expected command type, as well as
            // exceptions thrown by the command's own constructor.
            throw new TransportException("Failure constructing FtpCommandClass", e);
        }
    }

    protected FtpCommand constructFtpCommand (
        FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection)
    throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
        IllegalAccessException, InvocationTargetException
    {
        logger.debug ("Constructing FtpCommandClass: " + className);
        
        // Loaded through this class's own loader, so the command class must be visible to it. The
        // loaded class is not cached, so each call repeats the lookup.
        Class ftpCommandClass = getClass().getClassLoader().loadClass(className);
        // getConstructor finds only a public constructor whose parameter types match exactly;
        // otherwise it throws NoSuchMethodException.
        Constructor constructor = ftpCommandClass.getConstructor(new Class[] {
            FtpClientSettings.class,
            CommandState.class,
            ControlConnection.class
        });
        
        return (FtpCommand)constructor.newInstance (new Object[] {
            settings,  commandState, controlConnection
        });
    }
    
    protected AbstractFtpCommand constructFtpDataCommand (
        FtpClientSettings settings, CommandState commandState,
        ControlConnection controlConnection, AbstractDataConnection dataConnection)
    throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
        IllegalAccessException, InvocationTargetException
    {
        logger.debug ("Constructing FtpDataCommandClass: " + className);
            
        Class ftpCommandClass = getClass().getClassLoader().loadClass (className);
        Constructor constructor = ftpCommandClass.getConstructor (new Class[] {
            FtpClientSettings.class,
            CommandState.class,
            ControlConnection.class,
            AbstractDataConnection.class
        });
        
        // Data commands are cast to AbstractFtpCommand, while control commands only need to be
        // FtpCommand.
        return (AbstractFtpCommand)constructor.newInstance (new Object[] {
            settings, commandState, controlConnection, dataConnection
        });
    }
    
    protected void setClassName (String className)
    {
        if (StringUtil.isNullEmptyOrBlank (className))
            throw new IllegalArgumentException ("FtpCommandConstructor illegal className: null/empty/blank");
        
        this.className = className;
    }
    public String getClassName() { return className; }
    
    
    protected void setType (String type)
    {
        // The comparison is exact and case-sensitive, so "Data" or null is rejected.
        if (!(DATA.equals(type) || CONTROL.equals(type)))
            throw new IllegalArgumentException ("FtpCommandConstructor illegal type: " + type);
        
        this.type = type;        
    }
    protected String getType() { return type; }
    
    
    public String toString ()
    {
        return ("FtpCommandConstructor " + "(" + type + ") " + className);
    }
    
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals (Object o)
    {
        if (!(o instanceof FtpCommandConstructor))
            return false;
        
        // Uses the same two fields that hashCode combines (31 * class-name hash + type hash),
        // which keeps equal constructors in the same hash bucket.
        return 
            (((FtpCommandConstructor)o).getClassName().equals(this.getClassName())) &&
            (((FtpCommandConstructor)o).getType().equals(this.getType()));
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() { return 31 * String.valueOf(getClassName()).hashCode() + String.valueOf(getType()).hashCode(); }
}

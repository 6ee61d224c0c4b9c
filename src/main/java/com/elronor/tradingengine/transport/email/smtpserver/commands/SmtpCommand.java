package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.email.smtpserver.state.ServerState;
import com.elronor.tradingengine.transport.email.smtpserver.state.SmtpServerStateException;

import java.io.IOException;

/**
 * The <code>SmtpCommand</code> class provides common behavior for all
 * classes which implement SMTP commands.
 *
 */
public abstract class SmtpCommand
{
    private String commandLine;
    private String argument;


    /**
     * <code>SmtpCommand</code> constructor comment.
     */
    public SmtpCommand()
    {
        super();
    }

    /**
     * <code>SmtpCommand</code> constructor comment. The command line <b>*must*</b>
     * be derived subclass specific.
     *
     * @param commandLine the command to configure this command object to
     * @exception com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException
     * @exception SmtpCommandSyntaxException
     */
    public SmtpCommand(String commandLine)
        throws com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException,
               SmtpCommandSyntaxException
    {
        if (!isType(commandLine))
        {
            throw new com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException("Constructing command object with invalid command line.");
        }

        this.commandLine = commandLine;
        this.argument = parseArgument(commandLine);
    }

    /**
     * Returns the command line used to create this command object.
     *
     * @return the command line used to create this command object
     */
    public String getCommandLine()
    {
        return this.commandLine;
    }

    /**
     * Parses out the argument provided to the SMTP command.
     *
     */
    protected String parseArgument(String commandLine)
        throws SmtpCommandSyntaxException
    {
        return commandLine.substring(getCommand().length()).trim();
    }

    /**
     * Gets the argument for the SMTP command.  Returns <code>null</code>
     * if not applicable.
     *
     * @return the argument for the SMTP command.
     */
    public String getArgument()
    {
        return this.argument;
    }

    /**
     * Gets the command name.
     *
     * @return the SMTP command name.
     */
    abstract public String getCommand();

    /**
     * Creates a new instance of this <code>SmtpCommand</code> subclass.
     *
     * @param commandLine the command to configure this command object to
     * @return SmtpCommand
     * @exception com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException
     * @exception SmtpCommandSyntaxException
     */
    public abstract SmtpCommand newInstance(String commandLine)
        throws com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException,
               SmtpCommandSyntaxException;

    /**
     * Checks if the command line is of the this subclass's type.
     *
     * @param commandLine the command to configure this command object to
     * @return <code>boolean</code>
     */
    public boolean isType(String commandLine)
    {
        return StringUtil.startsWithIgnoreCase(commandLine, getCommand());
    }

    /**
     * Executes the SMTP command.
     *
     * @param serverState the server state
     * @exception IOException
     * @exception SmtpServerStateException
     */
    abstract public void invoke(ServerState serverState)
        throws IOException, SmtpServerStateException;

    /**
     * Compares two <code>SmtpCommand</code> subclass objects for equality.
     *
     * @param obj an <code>SmtpCommand</code> subclass object
     * @return <code>boolean</code>
     */
    public boolean equals(final Object obj)
    {
        return ((obj instanceof SmtpCommand)
            && (getCommand().equals(((SmtpCommand)obj).getCommand())));
    }

    /**
     * Computes a hash code for this <code>SmtpCommand</code> subclass object.
     *
     * @return an <code>integer</code> hash code for this <code>SmtpCommand</code> subclass object
     */
    public int hashCode()
    {
        int result;
        result = (getCommand() != null ? getCommand().hashCode() : 0);
        return result;
    }
}

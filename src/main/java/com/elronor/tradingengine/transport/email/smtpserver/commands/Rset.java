package com.elronor.tradingengine.transport.email.smtpserver.commands;

import com.elronor.tradingengine.transport.email.smtpserver.state.ServerState;
import com.elronor.tradingengine.transport.email.smtpserver.state.SmtpServerStateException;

import java.io.IOException;

/**
 * The <code>Rset</code> class implements the SMTP Rset command.
 *
 */
public class Rset extends SmtpCommand {

    /**
     * <code>Rset</code> constructor comment.
     */
    public Rset()
    {
        super();
    }

    /**
     * <code>Rset</code> constructor comment.
     *
     */
    public Rset(String commandLine)
        throws com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException,
               SmtpCommandSyntaxException
    {
        super(commandLine);
    }

    /**
     * Creates a new instance of this <code>SmtpCommand</code> subclass.
     *
     * @param commandLine the command to configure this command object to
     * @return SmtpCommand
     * @exception com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException
     * @exception SmtpCommandSyntaxException
     */
    public SmtpCommand newInstance(String commandLine)
        throws com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException,
               SmtpCommandSyntaxException
    {
        return new Rset(commandLine);
    }

    /**
     * Gets the command name.
     *
     * @return the SMTP command name.
     */
    public String getCommand()
    {
        return "RSET";
    }

    /**
     * Executes the command to process it.
     *
     * @param serverState the server state
     * @exception IOException
     */
    public void invoke(ServerState serverState)
        throws IOException, SmtpServerStateException
    {
        serverState.rset();
    }
}

package com.elronor.tradingengine.transport.email.smtpserver.commands;

/**
 * The <code>SmtpCommandFactory</code> class provides
 * a central repository for creating Smtp command objects.
 *
 */
public class SmtpCommandFactory
{
    private static SmtpCommand[] smtpCommands = new SmtpCommand[]
    {
        new AuthLogin(),
        new AuthPlain(),
        new Data(),
        new Ehlo(),
        new Helo(),
        new MailFrom(),
        new Quit(),
        new RecipientTo(),
        new Noop(),
        new Rset()
    };

    /**
     * <code>SmtpCommandFactory</code> constructor comment.
     */
    public SmtpCommandFactory(){
    }

    /**
     * Converts the SMTP command line to an instance of <code>SmtpCommand</code>
     * subclass.
     *
     * @param commandLine the SMTP command
     * @return SmtpCommand
     * @exception com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException
     * @exception SmtpCommandSyntaxException
     * @exception UnsupportedSmtpCommandException
     */
    public SmtpCommand getCommand(String commandLine)
        throws com.elronor.tradingengine.transport.email.smtp.commands.SmtpCommandException,
               SmtpCommandSyntaxException,
               UnsupportedSmtpCommandException
    {
        // Each prototype creates a fresh command object for the first
        // matching command line.
        for (int i = 0; i < smtpCommands.length; i++)
        {
            if (smtpCommands[i].isType(commandLine))
            {
                return smtpCommands[i].newInstance(commandLine);
            }
        }

        throw new UnsupportedSmtpCommandException("Unsupported command: " + commandLine);
    }
}

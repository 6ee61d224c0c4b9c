package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.elronor.collaboration.transport.security.AuthenticationType;
import com.elronor.tradingengine.transport.email.smtp.SmtpReply;
import com.elronor.tradingengine.transport.email.smtp.SmtpReplyCode;
import com.elronor.tradingengine.transport.email.smtpserver.commands.Ehlo;
import com.elronor.tradingengine.transport.email.smtpserver.commands.Helo;
import com.elronor.tradingengine.transport.email.smtpserver.commands.MailFrom;
import com.elronor.tradingengine.transport.email.smtpserver.commands.RecipientTo;

import java.io.IOException;

/**
 * The <code>ServerState</code> class is an abstract base class of
 * the various server state subclasses. The <code>ServerState</code>
 * class and subclasses help servers manage the state of their
 * communication with a client.
 *
 */
public abstract class ServerState
{
	private SmtpServerCommandProcessor owner;

	/**
	 * ServerState constructor comment.
	 */
	public ServerState (SmtpServerCommandProcessor owner)
    {
		this.owner = owner;
	}

	/**
	 * Gets the server protocol engine supporting the transport event handler.
	 *
	 * @return the server protocol engine
	 */
	public SmtpServerCommandProcessor getOwner() {
		return this.owner;
	}

    /**
     * Handles the AUTH LOGIN command.
     *
     * @exception IOException
     * @exception SmtpServerStateException
     */
    public void authLogin()
        throws IOException, SmtpServerStateException
    {
        sendReply(SmtpReply.BAD_COMMAND_SEQUENCE);
        throw new SmtpServerStateException("AUTH LOGIN command not valid.");
    }

    /**
     * Handles the AUTH PLAIN command.
     *
     * @exception IOException
     * @exception SmtpServerStateException
     */
    public void authPlain()
        throws IOException, SmtpServerStateException
    {
        sendReply(SmtpReply.BAD_COMMAND_SEQUENCE);
        throw new SmtpServerStateException("AUTH PLAIN command not valid.");
    }

    /**
     * Handles the DATA command.
     *
     * @exception IOException
     * @exception SmtpServerStateException
     */
    public void data()
        throws IOException, SmtpServerStateException
    {
        sendReply(SmtpReply.BAD_COMMAND_SEQUENCE);
        throw new SmtpServerStateException("DATA command not valid.");
    }

    /**
     * Handles the EHLO command.
     *
     * @param command an Ehlo object
     * @exception IOException
     * @exception SmtpServerStateException
     */
    public void ehlo(Ehlo command)
        throws IOException, SmtpServerStateException
    {
        helo(new Helo());
    }

	/**
	 * Handles the HELO command.
     *
	 * @param command Helo object
	 * @exception IOException
	 */
	public void helo(Helo command)
        throws IOException, SmtpServerStateException
    {
		reset();
		sendReply(new SmtpReply(SmtpReplyCode.COMMAND_COMPLETED, getOwner().getDomain()));

        // If already authenticated or no authentication is required, advance to the Authenticated State
        if (getOwner().isAuthenticated() || getOwner().isAuthenticationTypeEnabled(
            AuthenticationType.NONE))
        {
            setNextServerState(new Authenticated(getOwner()));
        }
        else
        {
            setNextServerState(new Helloed(getOwner()));
        }
	}

	/**
	 * Handles the NOOP command.
	 * @exception IOException
	 */
	public void noop()
        throws IOException, SmtpServerStateException
    {
		sendReply(SmtpReply.COMMAND_COMPLETED);
		setNextServerState(this);
	}

	/**
	 * Handles the MAIL command. MAIL command is used to initiation a mail message.
	 *
	 * @param command MailFrom object
	 * @exception IOException
	 */
	public void mailFrom(MailFrom command)
        throws IOException, SmtpServerStateException
    {
		sendReply(SmtpReply.BAD_COMMAND_SEQUENCE);
		setNextServerState(this);
        throw new SmtpServerStateException("MAIL FROM command not valid.");
	}

    /**
     * Handles the QUIT command.
     *
     * @exception IOException
     */
    public void quit()
        throws IOException, SmtpServerStateException
    {
        sendReply(SmtpReply.CLOSING);
        getOwner().stop();
    }

	/**
	 * Handles the RCPT command.
	 *
	 * @param command RecipientTo object
	 * @exception IOException
	 */
	public void recipientTo(RecipientTo command)
        throws IOException, SmtpServerStateException
    {
		sendReply(SmtpReply.BAD_COMMAND_SEQUENCE);
		setNextServerState(this);
        throw new SmtpServerStateException("RCPT TO not valid.");
	}

	/**
	 * Handles the RSET command. RSET command is used to reset the
	 * SMTP session.
     *
	 * @exception IOException
	 */
	public void rset()
        throws IOException, SmtpServerStateException
    {
		reset();
		sendReply(SmtpReply.COMMAND_COMPLETED);
		setNextServerState(new Authenticated(getOwner()));
	}

	/**
	 * Sends a reply to the client.
	 *
	 * @param reply the response to send to client
	 * @exception IOException
	 */
	protected void sendReply(SmtpReply reply)
        throws IOException
    {
		owner.sendReply(reply);
	}

    /**
     * Resets all transient state -- mailFrom, recipientTo, data
     *
     */
    protected void reset()
    {
        owner.setMailFrom(null);
        owner.setRecipientTo(null);
        owner.setMailData(null);
    }

	/**
	 * Sets the state of the server to the specified
	 * <code>ServerState</code> subclass state.
	 *
	 * @param nextState the next server state
	 */
	protected void setNextServerState(ServerState nextState) {
		getOwner().setServerState(nextState);
	}
}

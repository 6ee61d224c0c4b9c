package com.elronor.tradingengine.transport.email.smtpserver.state;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.security.AuthenticationType;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.email.smtp.SmtpReply;
import com.elronor.util.LineInputStream;
import com.elronor.util.codec.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The <code>Helloed</code> class represents the helloed state
 * of the SMTP server.
 *
 */
public class Helloed
        extends ServerState
{
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.email.smtpserver.Helloed");

    // ----- Meta data -----
    private LineInputStream inputStream;

    private String username;
    private String password;
    private boolean authenticated = false;

    /**
     * Helloed constructor comment.
     */
    public Helloed(SmtpServerCommandProcessor owner)
    {
        super(owner);
        inputStream = getOwner().getLineInputStream();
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
        if (getOwner().isAuthenticationTypeEnabled(AuthenticationType.LOGIN))
        {
            getAuthLoginCredentials();
            if (username != null)
            {
                authenticate();
                sendReply();
                setNextServerState();
            }
        }
        else
        {
            logger.error("Authentication failure: AUTH LOGIN not enabled.");
            sendReply(SmtpReply.AUTH_NOT_SUPPORTED);
            setNextServerState(this);
        }
    }

    /**
     * Prompts the client for the username and password used to
     * authenticate.
     *
     * @exception IOException
     */
    protected void getAuthLoginCredentials()
        throws IOException
    {
        username = null;
        password = null;

        sendReply(SmtpReply.READY_RESPONSE);
        username = readLineAndDecode(inputStream);

        if (StringUtil.isNullEmptyOrBlank(username))
        {
            logger.error("Authentication failure: No username provided.");
            username = null;
            sendReply(SmtpReply.AUTH_FAILURE);
            setNextServerState(this);
        }
        else
        {
            sendReply(SmtpReply.READY_RESPONSE);
            password = readLineAndDecode(inputStream);
        }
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
        if (getOwner().isAuthenticationTypeEnabled(AuthenticationType.PLAIN))
        {
            getAuthPlainCredentials();
            if (username != null)
            {
                authenticate();
                sendReply();
                setNextServerState();
            }
        }
        else
        {
            logger.error("Authentication failure: AUTH LOGIN not enabled.");
            sendReply(SmtpReply.AUTH_NOT_SUPPORTED);
            setNextServerState(this);
        }
    }

    /**
     * Gets the username and password used to authenticate the user.
     *
     * @exception IOException
     */
    protected void getAuthPlainCredentials()
        throws IOException
    {
        username = null;
        password = null;

        sendReply(SmtpReply.READY_RESPONSE);
        String line = readLineAndDecode(inputStream);
        if (StringUtil.isNullEmptyOrBlank(line))
        {
            logger.error("Authentication failure: No username/password provided.");
            sendReply(SmtpReply.AUTH_FAILURE);
            setNextServerState(this);
        }
        else
        {
            // AUTH PLAIN fields are separated by NUL characters
            StringTokenizer tokens = new StringTokenizer(line, "\0");
            if (tokens.countTokens() > 2)
            {
                logger.error("Authentication failure: Invalid username/password format.");
                sendReply(SmtpReply.AUTH_FAILURE);
                setNextServerState(this);
            }
            else
            {
                username = tokens.nextToken();
                if (tokens.hasMoreTokens())
                {
                    password = tokens.nextToken();
                }
            }
        }
    }

    /**
     * Authenticates the user with the supplied credentials.
     */
    protected void authenticate()
    {
        try
        {
            Credentials credentials = new Credentials();
            credentials.setUsernamePasswordCredentials(new UsernamePasswordCredentials(username, password));
            getOwner().authenticate(credentials);
            authenticated = true;
        }
        catch (UnableToAuthenticateException e)
        {
            authenticated = false;
        }
    }

    /**
     * Sends the approriate reply given the value of <code>authenticated</code>
     *
     * @exception IOException
     */
    protected void sendReply()
            throws IOException
    {
        if (authenticated)
        {
            sendReply(SmtpReply.AUTH_SUCCESSFUL);
        }
        else
        {
            sendReply(SmtpReply.AUTH_FAILURE);
        }
    }

    /**
     * Sets the approriate state given the value of <code>authenticated</code>
     */
    protected void setNextServerState()
    {
        if (authenticated)
        {
            setNextServerState(new Authenticated(getOwner()));
        }
        else
        {
            setNextServerState(this);
        }
    }

    /**
     * Handles the RSET command.
     *
     * @exception IOException
     */
    public void rset()
        throws IOException, SmtpServerStateException
    {
        reset();
        sendReply(SmtpReply.COMMAND_COMPLETED);
        setNextServerState(this);
    }


    /**
     * Reads a <code>String</code> line from a <code>LineInputStream</code>
     * and decodes it. This returns a <code>null</code> <code>String</code> if
     * no data was read or the data is empty or blank.
     *
     * @param inputStream a <code>LineInputStream</code> opened previously
     * @return a <code>String</code> representing text read from the
     * <code>LineInputStream</code>
     * @exception IOException
     */
    protected String readLineAndDecode(LineInputStream inputStream)
        throws IOException
    {
        String line = inputStream.readLine();

        logger.debug("AUTH LOGIN Encoded line received.");
        if (StringUtil.isNullEmptyOrBlank(line))
        {
            return null;
        }
        byte[] decodedLine = Base64.decode(new ByteArrayInputStream(line.getBytes(StringUtil.getEncodingName())));
        return new String(decodedLine, StringUtil.getEncodingName());
    }
}

/*
 * Talks POP3 to one server over a socket. The socket is opened directly or through a DMZ node
 * proxy, chosen per host. Each protocol step runs as a command object on the socket's shared input
 * and output streams. connect must come first: it sets up the socket and streams and keeps the
 * greeting timestamp for APOP. Every IO or transport failure closes the streams and the socket, so
 * a failed client has to connect again. retrieve and delete both act on messages 1 through
 * min(server count, maxMessages).
 */
package com.elronor.tradingengine.transport.email.pop;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.email.EmailMessage;
import com.elronor.tradingengine.transport.email.pop.commands.Apop;
import com.elronor.tradingengine.transport.email.pop.commands.Connect;
import com.elronor.tradingengine.transport.email.pop.commands.Dele;
import com.elronor.tradingengine.transport.email.pop.commands.Pass;
import com.elronor.tradingengine.transport.email.pop.commands.Quit;
import com.elronor.tradingengine.transport.email.pop.commands.Retr;
import com.elronor.tradingengine.transport.email.pop.commands.Stat;
import com.elronor.tradingengine.transport.email.pop.commands.User;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.MillisFormat;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class PopClientImpl
  extends PopClient
{
  private static Logger logger = Logger.getLogger(PopClientImpl.class);
  private InputStream inputStream;
  private OutputStream outputStream;
  private Socket socket;
  /**
   * Taken from the server greeting in connect. A blank value means the greeting offered nothing to
   * build an APOP digest from.
   */
  private String bannerTimestamp;
  
  public PopClientImpl(PopClientSettings settings)
  {
    super(settings);
    if (logger.isDebugEnabled()) {
      logger.debug("Creating PopClientImpl for - " + settings.getHost());
    }
  }
  
  public void connect()
    throws UnableToConnectException
  {
    try
    {
      // The proxy decision depends on whether the settings are for integration and on the host.
      if (DmzConfig.getInstance().useOutProxy(getSettings().isIntegration(), getSettings().getHost())) {
        connectViaDmzProxy();
      } else {
        createSocket();
      }
      // Streams must be taken from the socket before the Connect command, which reads the greeting
      // through them.
      initStreams();
      
      Connect connect = new Connect(this.outputStream, this.inputStream);
      connect.execute();
      // The greeting timestamp is needed later for APOP authentication
      this.bannerTimestamp = connect.getTimestamp();
    }
    catch (IOException e)
    {
      closeStreams();
      throw new UnableToConnectException(e);
    }
    catch (TransportException e)
    {
      closeStreams();
      throw new UnableToConnectException(e);
    }
    catch (Exception e)
    {
      // Errors other than IO and transport errors, such as those from the proxy agent, get a
      // message with the host, port, proxy use and connect timeout.
      closeStreams();
      String msg = "Error connecting to POP server " + getSettings().getHost() + ":" + getSettings().getPort();
      if (DmzConfig.getInstance().useOutProxy(getSettings().isIntegration(), getSettings().getHost())) {
        msg = msg + " via DMZ node proxy";
      }
      throw new UnableToConnectException(msg + ", timeout=" + new MillisFormat().format2(getSettings().getConnectTimeoutMs()) + ", " + e, e);
    }
  }
  
  public void authenticate()
    throws UnableToAuthenticateException
  {
    try
    {
      // USER_PASS sends USER and then PASS. Every other authorization type uses APOP, with the
      // greeting timestamp.
      if (getSettings().getAuthorizationType() == PopClientSettings.AuthorizationType.USER_PASS)
      {
        new User(this.outputStream, this.inputStream, getSettings().getAccount().getUsername()).execute();
        new Pass(this.outputStream, this.inputStream, getSettings().getAccount().getPassword()).execute();
      }
      else
      {
        if (StringUtil.isNullEmptyOrBlank(this.bannerTimestamp))
        {
          logger.error(getSettings().getHost() + " does not support APOP authentication");
          throw new UnableToAuthenticateException(getSettings().getHost() + " does not support APOP authentication");
        }
        new Apop(this.outputStream, this.inputStream, getSettings().getAccount().getUsername(), getSettings().getAccount().getPassword(), this.bannerTimestamp).execute();
      }
    }
    catch (IOException e)
    {
      closeStreams();
      throw new UnableToAuthenticateException(e);
    }
    catch (TransportException e)
    {
      closeStreams();
      throw new UnableToAuthenticateException(e);
    }
  }
  
  protected void createSocket()
    throws IOException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Connecting to: " + getSettings().getHost() + " " + getSettings().getPort() + " " + "Connection timeout: " + getSettings().getConnectTimeoutMs() + "ms" + " " + "Read timeout: " + getSettings().getReadTimeoutMs() + "ms");
    }
    this.socket = new Socket();
    // Disabling Nagle's algorithm sends each short command line at once instead of holding it back
    // for more data.
    this.socket.setTcpNoDelay(true);
    this.socket.connect(new InetSocketAddress(getSettings().getHost(), getSettings().getPort()), getSettings().getConnectTimeoutMs());
    // The read timeout bounds each blocking read, so a silent server surfaces as a
    // SocketTimeoutException, which is an IOException, and not as a hang.
    this.socket.setSoTimeout(getSettings().getReadTimeoutMs());
  }
  
  protected void connectViaDmzProxy()
    throws DmzException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Making connection to POP server " + getSettings().getHost() + " via DMZ node proxy");
    }
    PopClientSettings settings = getSettings();
    // The target address is left unresolved, so the host name is passed to the DMZ agent as given
    // and is not looked up locally.
    this.socket = DmzAgentFactory.getInstance().getAgent().requestOutForwardingSocket(InetSocketAddress.createUnresolved(settings.getHost(), settings.getPort()), settings.getConnectTimeoutMs(), new ForwardingOptions(settings.getDmzZone()));
  }
  
  protected void initStreams()
    throws IOException
  {
    this.inputStream = this.socket.getInputStream();
    this.outputStream = this.socket.getOutputStream();
  }
  
  public int getNumberOfMessages()
    throws TransportException
  {
    try
    {
      Stat stat = new Stat(this.outputStream, this.inputStream);
      stat.execute();
      return stat.getNumberOfMessages();
    }
    catch (IOException e)
    {
      closeStreams();
      throw new TransportException(e);
    }
    catch (TransportException e)
    {
      closeStreams();
      // TransportException is rethrown as is, after the connection is closed.
      throw e;
    }
  }
  
  /**
   * Creates and records the collaboration message before fetching anything. Its direction is
   * "Outbound" for integration settings and "Inbound" otherwise. It then assigns sequence metadata
   * when needed and fetches the message with RETR.
   */
  public EmailMessage retrieveSingleMessage(int idx)
    throws UnableToConsumeException
  {
    EmailMessage message = null;
    try
    {
      message = new EmailMessage();
      
      TransportMessageManager.createCollaborationMessage(message, getSettings().isIntegration() ? "Outbound" : "Inbound");
      if (getSettings().isSequenced())
      {
        Message msg = message.getMessageRef().find(PersistenceUtil.currentEntityManager());
        // A sequence number is assigned only if the message has none, so repeated handling does
        // not take a second number.
        if (!MessageHelper.hasMessageSequenceNumber(msg))
        {
          // The sequence id joins the settings URL and oid with "-", so each configured source has
          // its own sequence.
          String seqId = getSettings().getUrl() + "-" + getSettings().getOid();
          long seqNum = SequenceCoordinator.getInstance().getNextSequenceNumber(seqId, msg.getIdentity().getObjectId());
          PersistenceUtil.currentEntityManager().getTransaction().begin();
          msg.setMetadata("SequenceId", seqId);
          msg.setMetadata("SequenceNumber", Long.toString(seqNum));
          // The timeout is stored in whole seconds, cut down to an int.
          msg.setMetadata("SequenceTimeout", Integer.toString((int)getSettings().getSequenceTimeout().toSeconds()));
          PersistenceUtil.currentEntityManager().getTransaction().commit();
        }
      }
      Retr retr = new Retr(this.outputStream, this.inputStream, idx);
      retr.execute();
      message.setData(retr.getMessage());
      // The read position is set back to 0 so that setCollaborationMessageData reads the retrieved
      // data from its start.
      retr.getMessage().setReadPosMarker(0L);
      
      TransportMessageManager.setCollaborationMessageData(message, retr.getMessage());
      
      return message;
    }
    catch (IOException e)
    {
      closeStreams();
      // The collaboration message created above is marked rejected with the error text, so no
      // record is left looking unfinished.
      TransportMessageManager.rejectCollaborationMessage(message, e.getMessage());
      throw new UnableToConsumeException(e);
    }
    catch (TransportException e)
    {
      closeStreams();
      TransportMessageManager.rejectCollaborationMessage(message, e.getMessage());
      throw new UnableToConsumeException(e);
    }
  }
  
  public EmailMessage[] retrieve()
    throws UnableToConsumeException
  {
    try
    {
      Stat stat = new Stat(this.outputStream, this.inputStream);
      stat.execute();
      // For example, 12 messages on the server with maxMessages 5 gives messages 1 to 5. A failure
      // on any one aborts the whole batch, and no array is returned.
      int numToRetrieve = Math.min(stat.getNumberOfMessages(), getSettings().getMaxMessages());
      if (logger.isDebugEnabled()) {
        logger.debug("Messages to retrieve: " + numToRetrieve);
      }
      EmailMessage[] messages = new EmailMessage[numToRetrieve];
      // POP message numbers start at 1, hence i + 1.
      for (int i = 0; i < messages.length; i++)
      {
        EmailMessage message = retrieveSingleMessage(i + 1);
        messages[i] = message;
      }
      return messages;
    }
    catch (IOException e)
    {
      closeStreams();
      throw new UnableToConsumeException(e);
    }
    catch (TransportException e)
    {
      closeStreams();
      throw new UnableToConsumeException(e);
    }
  }
  
  public void deleteSingleMessage(int idx)
    throws UnableToDeleteException
  {
    try
    {
      new Dele(this.outputStream, this.inputStream, idx).execute();
    }
    catch (IOException e)
    {
      closeStreams();
      throw new UnableToDeleteException(e);
    }
    catch (TransportException e)
    {
      closeStreams();
      throw new UnableToDeleteException(e);
    }
  }
  
  public void delete()
    throws UnableToDeleteException
  {
    try
    {
      Stat stat = new Stat(this.outputStream, this.inputStream);
      stat.execute();
      // This uses the same count rule as retrieve. POP3 keeps message numbers fixed within a
      // session after DELE, so in one session numbers 1 to N match the messages that retrieve
      // fetched.
      int numToRetrieve = Math.min(stat.getNumberOfMessages(), getSettings().getMaxMessages());
      if (logger.isDebugEnabled()) {
        logger.debug("Messages to delete: " + numToRetrieve);
      }
      for (int i = 0; i < numToRetrieve; i++)
      {
        int messageNumber = i + 1;
        deleteSingleMessage(messageNumber);
      }
    }
    catch (IOException e)
    {
      closeStreams();
      throw new UnableToDeleteException(e);
    }
    catch (TransportException e)
    {
      closeStreams();
      throw new UnableToDeleteException(e);
    }
  }
  
  /**
   * QUIT is sent only when both streams exist. Its failure is only logged, and the socket is
   * closed either way. In POP3 the server removes messages marked by DELE only after a QUIT.
   */
  public void disconnect()
    throws UnableToDisconnectException
  {
    if ((this.outputStream != null) && (this.inputStream != null)) {
      try
      {
        new Quit(this.outputStream, this.inputStream).execute();
      }
      catch (Exception e)
      {
        logger.warn("Error sending QUIT to POP Server, closing connection.", e);
      }
    }
    closeStreams();
  }
  
  /**
   * Called on every failure path, and by disconnect, to close the input stream, the output stream
   * and the socket.
   */
  protected void closeStreams()
  {
    IoUtil.close(this.inputStream);
    IoUtil.close(this.outputStream);
    IoUtil.close(this.socket);
  }
}

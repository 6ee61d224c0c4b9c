/*
 * Runs an interactive console session that reads one-letter commands and hands each one to a
 * helper driving a JmsClient. The helpers build a client from prompted settings, connect and
 * disconnect it, send files, retrieve a message into a file, and acknowledge. One
 * JmsClientSettings object lasts for the whole session, so answers given while creating one client
 * become the bracketed defaults for the next. Every helper that uses the client reports an error
 * and does nothing while no client has been created, so the expected order is n, then c, then s,
 * x, r or a.
 */
package com.elronor.tradingengine.transport.jms;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A command-line program to test JMS communication.
 **/
public class JmsTester
{
    /**
     * Used only to warn about unrecognised commands.
     */
    private static Logger logger = Logger.getLogger(JmsTester.class);
    
    /**
     * Enter an endless loop waiting for user commands.
     */
    public void doTest()
    {
        // Console IOExceptions and client-creation failures are caught outside the loop, so they
        // print an error and end the session. Failures inside single commands are caught and
        // reported by the helpers, and the loop goes on.
        try
        {
            // Stays null until the first 'n'; each later 'n' replaces the reference.
            JmsClient client = null;
            // Created once and reused, so values typed for one client stay as defaults for later
            // 'n' commands.
            JmsClientSettings clientSettings = new JmsClientSettings();
            while (true)
            {
                String input =
                    prompt("(n)ew client, (c)onnect, (d)isconnect, " +
                           "(s)end, (r)etrieve, (a)cknowledge, (q)uit");
                if (StringUtil.isNullEmptyOrBlank(input))
                    continue;
                // Only the first character counts, folded to lower case, so "Send", "S" and "s"
                // all select send.
                char command = Character.toLowerCase(input.charAt(0));
                switch (command)
                {
                    case 'n':
                        client = this.doNewClient(clientSettings);
                        break;
                    case 'c':
                        this.doConnect(client);
                        break;
                    case 'd':
                        this.doDisconnect(client);
                        break;
                    case 's':
                        input = prompt("Name of file to send");
                        // A blank file name goes straight back to the menu without sending.
                        if (StringUtil.isNullEmptyOrBlank(input))
                            continue;
                        this.doSend(client, new File(input), true);
                        break;
                    case 'x':  // Sends every file in a directory, without prompting for properties.
                        input = prompt("Name of directory with files");
                        File fileDir = new File(input);
                        // list() yields null when the path is not a readable directory, and then
                        // the command quietly returns to the menu; an empty directory sends
                        // nothing.
                        String[] files = fileDir.list();
                        if (files == null)
                            continue;
                        for (String file : files)
                        {
                            // Each entry is sent separately with prompt=false. doSend reports its
                            // own read or send failure, so the loop still moves on to the next
                            // entry.
                            this.doSend(client, new File(input + File.separator + file), false);
                        }
                        break;
                    case 'r':
                        input = prompt("Name of file to write message content into");
                        if (StringUtil.isNullEmptyOrBlank(input))
                            continue;
                        this.doRetrieve(client, new File(input));
                        break;
                    case 'a':
                        this.doAcknowledge(client);
                        break;
                    case 'q':
                        // Leaves doTest and so ends main; the client is not disconnected here.
                        return;
                    default:
                        logger.warn("Unknown command: " + command);
                        break;
                }
            }
        }
        catch (IOException ex)
        {
            writeError(ex.toString());
        }
        catch (JmsClientFactoryException ex)
        {
            writeError(ex.toString());
        }
    }

    /**
     * Displays a list of JNDI settings with a <code>JMS Client</code> settings
     * and creates a new client with those specified values;
     * 
     * @param clientSettings JMS Client Settings
     * @return <code>JmsClient</code>
     * 
     * @throws IOException
     * @throws JmsClientFactoryException
     */
    private JmsClient doNewClient(final JmsClientSettings clientSettings)
        throws IOException, JmsClientFactoryException
    {
        // The JNDI branch treats the queue util settings as four positional strings: URL, factory,
        // username, password. The other branch replaces them with a free-length list of
        // parameters.
        final boolean useJndi = promptYesNo("Use JNDI", "yes");
        String value;

        if(useJndi)
        {
            // A missing list, or one of another size (for example two parameters left by an
            // earlier non-JNDI client), is replaced by four blanks. This lets the set(0..3) calls
            // below stay in range, though the earlier entries are lost.
            if(clientSettings.getQueueUtilSettings() == null ||
                clientSettings.getQueueUtilSettings().size() != 4)
            {
                final LinkedList<String> utilSettings = new LinkedList<String>();
                utilSettings.add(""); // jndi url
                utilSettings.add(""); // jndi factory
                utilSettings.add(""); // jndi username
                utilSettings.add(""); // jndi password

                clientSettings.setQueueUtilSettings(utilSettings);
            }
            /*
             * JNDI
             */

            value = prompt("JNDI URL (" + getJndiUrl(clientSettings) + ")");
            // An empty answer keeps the current value shown in brackets; only a typed value
            // overwrites its slot.
            if (!StringUtil.isNullEmptyOrBlank(value))
                clientSettings.getQueueUtilSettings().set(0, value);

            value = prompt("JNDI Factory (" + getJndiFactory(clientSettings) + ")");
            if (!StringUtil.isNullEmptyOrBlank(value))
                clientSettings.getQueueUtilSettings().set(1, value);

            value = prompt("JNDI Username (" + getJndiUsername(clientSettings) + ")");
            if (!StringUtil.isNullOrEmpty(value))
                clientSettings.getQueueUtilSettings().set(2, value);

            value = prompt("JNDI Password (" + getJndiPassword(clientSettings) + ")");
            if (!StringUtil.isNullOrEmpty(value))
                clientSettings.getQueueUtilSettings().set(3, value);

            value = prompt("JMS Queue Connection Factory(" +
                clientSettings.getJmsQueueConnectionFactory() + ")"
            );
            if (!StringUtil.isNullEmptyOrBlank(value))
                clientSettings.setJmsQueueConnectionFactory(value);
        }
        else
        {
            // A blank answer keeps the previous class name. The parameter list is still reset to
            // empty, discarding any earlier entries, and each "yes" below adds one non-blank
            // parameter.
            value = prompt("JMS Queue Util Class: ");
            if(!StringUtil.isNullEmptyOrBlank(value))
                clientSettings.setQueueUtilClassName(value);

            // Set the settings
            clientSettings.setQueueUtilSettings(new LinkedList<String>());

            while(promptYesNo("Specify JMS Queue Util Parameter", "no"))
            {
                value = prompt("Queue util parameter");
                if(!StringUtil.isNullEmptyOrBlank(value))
                    clientSettings.getQueueUtilSettings().add(value);
            }
        }

        // As with the JNDI values, an empty answer leaves the queue, username and password as they
        // were.
        value = prompt("JMS Queue (" + clientSettings.getJmsQueue() + ")");
        if(!StringUtil.isNullEmptyOrBlank(value))
            clientSettings.setJmsQueue(value);

        value = prompt("JMS Username (" + clientSettings.getJmsUsername() + ")");
        if (!StringUtil.isNullOrEmpty(value))
            clientSettings.setJmsUsername(value);

        value = prompt("JMS Password (" + clientSettings.getJmsPassword() + ")");
        if (!StringUtil.isNullOrEmpty(value))
            clientSettings.setJmsPassword(value);

        // Transactional options
        clientSettings.setUseTransactedQueue(
            promptYesNo("Use Transacted Queue", "no")
        );

        // Any non-empty answer other than "text" (any case) selects "bytes", so typing "stream"
        // gives bytes. An empty answer keeps the current type.
        value =
            prompt("Send using Bytes or Text Message type: (" +
                clientSettings.getJmsMessageType() + ")");
        if (!StringUtil.isNullOrEmpty(value))
        {
            if("text".equalsIgnoreCase(value))
            {
                clientSettings.setJmsMessageType("text");
            }
            else
            {
                clientSettings.setJmsMessageType("bytes");
            }
        }

        // Retrieve the client factory
        final JmsClientFactory clientFactory = JmsClientFactory.getInstance();

        // Create the client
        return clientFactory.createClient(clientSettings);
    }

    /**
     * Each of these getters reads one positional slot and returns "" when the list is too short,
     * so the prompt shows a blank default instead of throwing.
     */
    private String getJndiUrl(final JmsClientSettings settings)
    {
        // Cannot be null
        if(settings.getQueueUtilSettings().size() > 0)
            return settings.getQueueUtilSettings().get(0);
        else
            return "";
    }

    private String getJndiFactory(final JmsClientSettings settings)
    {
        // Cannot be null
        if(settings.getQueueUtilSettings().size() > 1)
            return settings.getQueueUtilSettings().get(1);
        else
            return "";
    }

    private String getJndiUsername(final JmsClientSettings settings)
    {
        if(settings.getQueueUtilSettings().size() > 2)
            return settings.getQueueUtilSettings().get(2);
        else
            return "";
    }

    private String getJndiPassword(final JmsClientSettings settings)
    {
        if(settings.getQueueUtilSettings().size() > 3)
            return settings.getQueueUtilSettings().get(3);
        else
            return "";
    }

    /**
     * Connection failures are printed, not propagated, so the menu loop keeps running.
     */
    private void doConnect(final JmsClient client)
    {
        if (client == null)
        {
            writeError("No client created");
            return;
        }
        try
        {
            client.connect();
        }
        catch (UnableToConnectException ex)
        {
            writeError("Connection failed:" + ex.toString());
        }
    }

    /**
     * Mirrors doConnect: disconnect failures are reported and the session continues.
     */
    private void doDisconnect(final JmsClient client)
    {
        if (client == null)
        {
            writeError("No client created");
            return;
        }
        try
        {
            client.disconnect();
        }
        catch (UnableToDisconnectException ex)
        {
            writeError("Disconnect failed:" + ex.toString());
        }
    }

    /**
     * Loads the whole file into VirtualData and wraps it in a JmsMessage. When prompt is true it
     * collects message properties before sending.
     */
    private void doSend(final JmsClient client, final File file, final boolean prompt)
    {
        if (client == null)
        {
            writeError("No client created");
            return;
        }
        VirtualData data = new VirtualData();
        try
        {
            // If reading fails, the IOException branch reports the file name and nothing is sent.
            data.readFrom(file);
            JmsMessage msg = new JmsMessage();
            msg.setData(data);
            if (prompt)
            {
                // Repeats until the user answers no. A property is stored only when both name and
                // value are non-blank; a blank value drops that pair.
                while (promptYesNo("Specify JMS Message Property", "no"))
                {
                    String name = prompt("Property name");
                    if (!StringUtil.isNullEmptyOrBlank(name))
                    {
                        String value = prompt("Property value");
                        if (!StringUtil.isNullEmptyOrBlank(value))
                            msg.setMetadata(name, value);
                    }
                }
            }
            client.send(msg);
        }
        catch (UnableToProduceException ex)
        {
            writeError("Send failed: " + ex.toString());
        }
        catch (IOException ex)
        {
            writeError("Unable to load file: " + file.getName() +
                " " + ex.toString());
        }
        finally
        {
            // Runs after success, send failure or read failure alike, so the data is released on
            // every path.
            data.free();
        }
    }

    /**
     * Works in two phases. It consumes a message first and touches the output file only once a
     * message is actually in hand.
     */
    private void doRetrieve(final JmsClient client, final File file)
    {
        if (client == null)
        {
            writeError("No client created");
            return;
        }
        JmsMessage msg = null;
        try
        {
            msg = client.retrieve();
            // A null result means nothing was available; the method returns without creating the
            // file.
            if (msg == null)
            {
                writeln("No message retrieved");
                return;
            }
        }
        catch (UnableToConsumeException ex)
        {
            writeError("Retrieve failed: " + ex.toString());
            // After a consume failure the method returns early, so no empty output file is
            // created.
            return;
        }

        FileOutputStream fos = null;
        try
        {
            // Opening the stream creates or truncates the file before the size and metadata
            // summary is printed and the body is written.
            fos = new FileOutputStream(file);
            writeln(String.valueOf(msg.getData().length()) +
                "-byte message retrieved");
            Iterator it = msg.getMetadata().entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry me = (Map.Entry) it.next();
                // Each metadata entry is printed as "key: value" before the body is saved.
                writeln(me.getKey() + ": " + me.getValue());
            }
            msg.getData().writeTo(fos);
        }
        catch (IOException ex)
        {
            writeError("Writing file to disk failed: " + ex.toString());
        }
        finally
        {
            // Close errors are swallowed so they cannot replace an error already reported from the
            // try block.
            try { if (null != fos) fos.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * The acknowledge command is carried out by client.delete(); a failure is reported and the
     * loop continues.
     */
    private void doAcknowledge(final JmsClient client)
    {
        if (client == null)
        {
            writeError("No client created");
            return;
        }
        try
        {
            client.delete();
        }
        catch (UnableToDeleteException ex)
        {
            writeError("Delete failed:" + ex.toString());
        }
    }
    
    /**
     * print without a newline keeps the user's answer on the prompt's line.
     */
    private static void write(final String txt)
    {
        System.out.print(txt);
    }
    
    private static void writeln(final String txt)
    {
        System.out.println(txt);
    }
    
    private static void writeError(String txt)
    {
        // Shared prefix that marks error lines apart from normal output.
        writeln("*** ERROR: " + txt);
    }
    
    private static String read() throws IOException
    {
        return ConsoleUtil.readln();
    }
    
    private static String prompt(final String txt) throws IOException
    {
        // Shows "-> text: " and returns the next console line as typed.
        write("-> " + txt + ": ");
        return read();
    }
    
    private static boolean promptYesNo(String txt, final String defAns)
        throws IOException
    {
        // The suffix is added once, before the loop, so repeated questions show the same text.
        txt += " (Y/N - default is " + defAns + ')';  
        while (true)
        {
            // Upper-casing lets "y", "Yes" and "YES" all match. An empty answer takes the default;
            // for example Enter at "Use JNDI" becomes "yes", which returns true.
            String ans = prompt(txt).toUpperCase();
            if (ans.equals("")) 
                ans = defAns;
            if (ans.equalsIgnoreCase("Y") || ans.equalsIgnoreCase("YES"))
                return true;
            if (ans.equalsIgnoreCase("N") || ans.equalsIgnoreCase("NO"))
                return false;
            // Any other answer re-asks indefinitely; the loop exits only on a recognised yes or
            // no.
            writeln("*** I did not understand your response: " + ans);
        }
    }    
  
    /**
     * Exceptions that escape doTest propagate out of main.
     */
    public static void main(String[] args) throws Exception
    {
        writeln("**** Welcome to the Cyclone JMS test program ****");
        (new JmsTester()).doTest();
    }
}

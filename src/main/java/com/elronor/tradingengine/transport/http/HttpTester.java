/*
 * Runs an interactive console tester for the HTTP transport client. It takes an optional URL, user
 * and password from the arguments and prompts for the other settings (SSL, proxy, restarts,
 * chunking, response timeout). It builds one client through HttpClientFactory, then loops over
 * typed commands that list, send, receive or delete remote files or manage a local working
 * directory. Each remote command brackets its calls with connect() and disconnect(), and the
 * connected flag makes repeated disconnects harmless. initialize() must run before any command,
 * because the commands dereference both settings and client.
 */
package com.elronor.tradingengine.transport.http;

import com.dalrolia.transport.restarts.RestartId;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.OsInfo;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * Given a URL, tests the HTTP transport services.
 */

@SuppressWarnings("PMD.CommentSize")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="DM_EXIT", justification="By Design")
public class HttpTester implements HttpConstants
{
    /**
     * Stays null until initialize() assigns the instance built by the factory for the chosen
     * settings type.
     */
    private HttpClient client;

    /**
     * Starts as plain HttpClientSettings and is replaced by HttpsClientSettings when SSL is
     * chosen; that runtime type later selects the factory method.
     */
    private HttpClientSettings settings = null;
    /**
     * Values taken from the command line are kept here, and promptForSettings only prompts for
     * those still null.
     */
    private URL url;
    private String serverUser, serverPw;

    /**
     * Starts at the process's current directory; cmdLcd replaces it with a canonical directory,
     * and SEND, RECEIVE and LLIST resolve names against it.
     */
    private File localWorkingDirectory = new File(".");
    /**
     * True only between a successful connect() and a successful disconnect().
     */
    private boolean connected = false;
    /**
     * Asked for during setup; when false, checkRestart returns at once and no restart query is
     * sent.
     */
    private boolean attemptRestarts = false;

    /**
     * Instantiate this object from command-line arguments: [URL [user
     * [password]]], if present
     */
    public HttpTester(String[] args)
    {
        // With no arguments, URL, user and password are all prompted for later.
        if (args.length > 0)
        {
            // A first argument without a colon, such as "localhost", cannot carry a scheme, so
            // usage is printed instead of trying to parse it.
            if (args[0].indexOf(':') == -1)
            {
                // The URL does not have a colon in it, presumably because
                // the user forgot an argument
                ConsoleUtil.writeln("Invocation args: <url> <server_user> <server_pw>:");
                // Calls System.exit directly, so "Exiting" is not printed and the status is 0.
                System.exit(0);
            }

            try
            {
                // An argument can pass the colon check and still fail here, e.g. "foo:bar" has no
                // known protocol and throws MalformedURLException.
                url = new URL(args[0]);
            }
            catch (MalformedURLException e)
            {
                ConsoleUtil.writeln("*** Bad URL: " + args[0] + "; " + e);
                // Ends the process with status 1 after printing the reason.
                exit(1);
            }

            // The user is taken only with two or more arguments, the password only with three;
            // anything missing is prompted for later.
            if (args.length > 1)
            {
                serverUser = args[1];
                if (args.length > 2)
                    serverPw = args[2];
            }
        }
    }

    /**
     * Tester entry point
     */
    public static void main(String[] args)
    {
        ConsoleUtil.writeln("**** Welcome to the Cyclone HTTP test program ****");
        // The constructor may end the process itself on a bad URL argument, before promptLoop
        // runs.
        HttpTester httpTester = new HttpTester(args);
        httpTester.promptLoop();
    }

    /**
     * Set up the client object from prompted-for settings
     */
    public void initialize()
    {
        // Any Throwable from the prompts or the factory is printed and ends the process with
        // status 1, so a half-built client is never used.
        try
        {
            // Must come first, because the type of settings it leaves decides which factory method
            // is called below.
            promptForSettings();
            ConsoleUtil.write("\r\n");
            ConsoleUtil.writeln(settings.toString());

            // Now instantiate the client from settings

            if (isSSLUsed())
            {
                // The cast holds because isSSLUsed() has just checked the type.
                client = HttpClientFactory.getInstance().createHttpsClient((HttpsClientSettings) settings);
            }
            else
            {
                client = HttpClientFactory.getInstance().createHttpClient(settings);
            }
        }
        catch (Throwable t)
        {
            exit(1, t);
        }
    }

    private boolean isSSLUsed()
    {
        return settings instanceof HttpsClientSettings;
    }

    /** Prompt for settings for HTTP requests */
    private void promptForSettings() throws IOException
    {
        // promptForSecuritySettings may replace this object, so it runs before any setter below;
        // values set before the swap would be lost.
        settings = new HttpClientSettings();

        promptForSecuritySettings();

        // A URL from the command line skips this prompt; otherwise the default offered is a
        // localhost URL on port 4080.
        if (null == url)
        {
            url = new URL(ConsoleUtil.prompt("Enter HTTP URL", "http://localhost:4080/exchange/me_co"));
        }

        settings.setUrl(url);

        if (null == serverUser)
            serverUser = ConsoleUtil.prompt("Enter user for Basic Authentication (blank for none)");
        
        settings.setBasicAuthUser(serverUser);
        // A blank user means no Basic Authentication: the password is neither prompted for nor
        // set.
        if (!StringUtil.isNullEmptyOrBlank(settings.getBasicAuthUser()))
        {
            if (null == serverPw)
            {
                serverPw = ConsoleUtil.prompt("Enter password for Basic Authentication (blank for none)");
            }
            settings.setBasicAuthPassword(serverPw);
        }
        
        promptForProxy();
        
        // The current field value, false on first run, is offered as the default answer.
        attemptRestarts = ConsoleUtil.promptBool("Attempt to restart partial files? Requires CI 5.3.1+ on the receiving side. (Applies to \"Sending\" only)", attemptRestarts);
        settings.setSendChunked(ConsoleUtil.promptBool("Send HTTP/1.1 chunked data? Requires CI 5.3.1+ or other chunk-ready receiver. (Applies to \"Sending\" only)", settings.isSendChunked()));
        
        // The timeout prompts come last, after the proxy and chunking answers.
        promptForResponseTimeout();
    }

    private void promptForSecuritySettings() throws IOException
    {
        try
        {
            // Defaults to no; only a yes initializes Crossworks and switches to HTTPS settings.
            if (ConsoleUtil.promptBool("Use SSL?", false))
            {
                // Crossworks is initialized before the PSE and certificate lookups below, which
                // depend on it.
                Crossworks.getInstance().initialize();
                Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList<>());

                HttpsClientSettings httpsClientSettings = new HttpsClientSettings();

                String pseFriendlyName = ConsoleUtil.prompt("Enter pse's friendly name");
                // A blank name leaves the PSE unset on the HTTPS settings; the certificate below
                // follows the same rule.
                if (!StringUtil.isNullEmptyOrBlank(pseFriendlyName))
                {
                    PSE pse = PSE.getInstanceNamed(pseFriendlyName);
                    httpsClientSettings.setPSE(pse);
                }
                
                String friendlyName = ConsoleUtil.prompt("Enter certificate's friendly name");
                if (!StringUtil.isNullEmptyOrBlank(friendlyName))
                {
                    ManagedX509Certificate managedCert = ManagedX509Certificate.getInstanceNamed(friendlyName);
                    httpsClientSettings.setCertificate(managedCert);
                }

                settings = httpsClientSettings;
            }
        }
        catch (Exception e)
        {
            // Any failure in the SSL setup is rethrown as an IOException whose message carries the
            // original exception's text, and initialize then exits.
            throw new IOException("Error setting TLS settings: " + e);
        }
    }

    /**
     * Leaves the proxy unset on blank input; otherwise keeps asking until the input parses as
     * host:port.
     */
    private void promptForProxy()
    {
        String host, portStr;
        
        // Repeat until the input is blank or in host:port form
        while(true)
        {
            String proxyHostPort = ConsoleUtil.prompt("Enter host:port for HTTP proxy, e.g. proxy.me.com:8080 (blank for no proxy)");
            if (StringUtil.isNullEmptyOrBlank(proxyHostPort))
                return;
           
            try
            {
                // Splits on ':' only, so "proxy.me.com:8080" gives host "proxy.me.com" and port
                // 8080, while "a:1:2" gives host "a" and port 1, with the rest ignored.
                StringTokenizer t = new StringTokenizer(proxyHostPort, ":");
                host = t.nextToken();
                // Input with no colon, such as "proxy", makes this second nextToken throw
                // NoSuchElementException, which the catch turns into a re-prompt.
                portStr = t.nextToken();
                
                // A non-numeric port throws NumberFormatException, and a port outside 0 to 65535
                // throws IllegalArgumentException; both lead to a re-prompt.
                InetSocketAddress inetSocketAddress = new InetSocketAddress(host, Integer.parseInt(portStr));
                settings.setProxy(inetSocketAddress);
            }
            catch (Exception e)
            {
                ConsoleUtil.writeln("*** Format must be host:port");
                continue;
            }

            // Proxy credentials are asked for only after a valid proxy address; a blank user
            // leaves both the user and password unset.
            String proxyUser = ConsoleUtil.prompt("Enter user for proxy authentication (blank for none)");
            if (!StringUtil.isNullEmptyOrBlank(proxyUser))
            {
                settings.setProxyUser(proxyUser);
                settings.setProxyPassword(ConsoleUtil.prompt("Enter password for proxy (blank for none)"));
            }
            break;
        }
    }

    private void promptForResponseTimeout()
    {
        // Only one of the two timeout values is prompted for; the other keeps the default held in
        // settings.
        boolean useDynamicRspTimeout = ConsoleUtil.promptBool("Dynamically compute response timeout based on payload size?", settings.useDynamicResponseTimeout());
        settings.setUseDynamicResponseTimeout(useDynamicRspTimeout);
        
        if (useDynamicRspTimeout)
        {
            settings.setDynamicResponseTimeoutMsPerMB(ConsoleUtil.promptInt("Enter time to wait for HTTP response, in milliseconds per MB of payload", settings.getDynamicResponseTimeoutMsPerMB()));
        }
        else
        {
            settings.setResponseTimeoutMs(ConsoleUtil.promptInt("Enter fixed time to wait for HTTP response, in milliseconds", settings.getResponseTimeoutMs()));
        }
    }
    
    /**
     * Main cycle: Loop prompting for and running tests until the user
     * asks to quit
     */
    private void promptLoop()
    {
        // Runs once, so every command in the loop shares the same client and settings.
        initialize();

        // doCommand returns false on QUIT, which ends the inner loop and exits with status 0. A
        // java.io.FileNotFoundException, for example SEND of a missing local file, is printed and
        // the loop goes on; any other exception ends the process with status 1.
        while (true)
        {
            try
            {
                while (doCommand());
                exit(0);
            }
            catch (FileNotFoundException e)
            {
                ConsoleUtil.writeln(e.toString());
            }
            catch (Exception e)
            {
                ConsoleUtil.writeln(e.toString());
                exit(1);
            }
        }
    }

    /** Properly exit the test program */
    private static void exit(int exitCode, Throwable t)
    {
        // Prints the throwable's toString first, so the cause stays visible before "Exiting".
        ConsoleUtil.writeln(t.toString());
        exit(exitCode);
    }

    private static void exit(int exitCode)
    {
        ConsoleUtil.writeln("Exiting");
        System.exit(exitCode);
    }

    /**
     * Connect to the server using the previously prompted-for settings.
     */
    private void connect() throws UnableToConnectException
    {
        // The flag is set only after connect returns normally, so after a failed connect a later
        // disconnect() does nothing.
        client.connect();
        connected = true;
    }

    /**
     * disconnect from the server
     */
    private void disconnect()
    {
        // Makes disconnect() idempotent; cmdReceive relies on this when it calls it both in the
        // body and in finally.
        if (!connected)
            return;

        try
        {
            client.disconnect();
            // If disconnect throws, the flag stays true and the error is only printed, not
            // propagated.
            connected = false;
        }
        catch (UnableToDisconnectException e)
        {
            ConsoleUtil.writeln(e.toString());
        }
    }

    /**
     * Display various options, prompt for a command, and perform it if
     * possible
     *
     * @return false if user wants to quit
     * @throws TransportException
     * @throws MessagingException
     */
    private boolean doCommand() throws TransportException, IOException, MessagingException 
    {
        ConsoleUtil.writeln("");
        ConsoleUtil.writeln("URL: " + settings.getUrl());
        ConsoleUtil.writeln("Local working directory (used by SEND, RECEIVE and LLIST): " + localWorkingDirectory.getCanonicalPath() + " (LCD to change)");
        ConsoleUtil.writeln("");

        String userCommand = ConsoleUtil.prompt("Enter command (e.g. ?, LLIST, LIST, LCD, SEND, RECeive, DELete, TRACE, QUIT)");

        // Blank input returns true, so the menu is simply shown again.
        if (StringUtil.isNullEmptyOrBlank(userCommand))
            return true;

        // Splits on whitespace and upper-cases only the command word, so "rec Data.txt" runs
        // RECEIVE and keeps the argument's case.
        StringTokenizer stringTokenizer = new StringTokenizer(userCommand);
        String command = stringTokenizer.nextToken().toUpperCase();

        if (command.equals("?") || command.equals("HELP"))
        {
            ConsoleUtil.writeln(help());
        }
        else if (command.equals("LLIST"))
        {
            cmdLlist();
        }
        else if (command.equals("LCD"))
        {
            // The argument comes from the same line or, if absent, from a separate prompt.
            cmdLcd(getArgument(stringTokenizer, "LCD"));
        }
        else if (command.equals("SEND"))
        {
            cmdSend(getArgument(stringTokenizer, "SEND"));
        }
        else if (command.equals("RECEIVE") || command.equals("REC"))
        {
            cmdReceive(getArgument(stringTokenizer, "RECEIVE"));
        }
        else if (command.equals("LIST"))
        {
            cmdList();
        }
        else if (command.equals("DELETE") || command.equals("DEL"))
        {
            cmdDelete(getArgument(stringTokenizer, "DELETE"));
        }
        else if (command.equals("TRACE"))
        {
            cmdTrace();
        }
        else if (command.equals("QUIT") || command.equals("BYE") || command.equals("EXIT"))
        {
            // The only path that returns false.
            return false;
        }
        else
        {
            ConsoleUtil.writeln("*** Unknown command: " + command);
        }

        return true;
    }

    private String getArgument(StringTokenizer stringTokenizer, String cmd)
    {
        try
        {
            // Takes one whitespace-delimited token, so "SEND my file.txt" sends "my".
            return stringTokenizer.nextToken();
        }
        catch (NoSuchElementException e)
        {
            // A prompted argument is not tokenized, so it may contain spaces.
            return ConsoleUtil.prompt("Enter argument for " + cmd + " command");
        }

    }

    /**
     * Get help text to show to the user
     *
     * @return help text
     */
    private String help()
    {
        return (
            "Commands (abbreviations shown in upper case):" + "\r\n" +
            "?                 help" + "\r\n" +
            "LCD               change local working directory" + "\r\n" +
            "LLIST             list files in local working directory" + "\r\n" +
            "LIST              list files on staged server" + "\r\n" +
            "SEND filename     write file to server" + "\r\n" +
            "RECeive filename  receive file from staged server" + "\r\n" +
            "DELete filename   delete file from staged server" + "\r\n" +
            "TRACE             toggle HTTP TRACE mode" + "\r\n" +
            "QUIT/EXIT/BYE     exit HttpTester" + "\r\n"
            );
    }

    /**
     * List files in local working directory
     */
    protected void cmdLlist()
    {
        // Entries appear in the order listFiles returns them, each followed by its size as
        // formatted by ByteFormat.format2.
        File[] files = localWorkingDirectory.listFiles();
        ByteFormat bf = new ByteFormat();

        for (File file : files)
        {
            String line = file.getName() + " - " + bf.format2(file.length());
            ConsoleUtil.writeln(line);
        }
    }

    /**
     * Delete a file from the server
     *
     * @param filename
     *            - filename of the remote file
     */
    private void cmdDelete(String filename) throws UnableToConnectException
    {
        // A connect failure propagates to the caller, yet the finally still calls disconnect(),
        // which does nothing because connected stayed false.
        try
        {
            connect();
            client.delete(filename);
            ConsoleUtil.writeln("Deleted file " + filename + " from the server");
        }
        catch (UnableToDeleteException e)
        {
            // Any delete failure is reported as a message and the session continues.
            ConsoleUtil.writeln("Unable to delete the file " + filename + ". The file may not exist");
        }
        finally
        {
            disconnect();
        }
    }

    /**
     * List files on the server
     */
    protected void cmdList() throws UnableToConsumeException, IOException, UnableToConnectException
    {
        connect();
        // write() prints each name and then an item count; a null list prints nothing.
        write(client.list());
        disconnect();
    }

    /**
     * Receive a file from server and write it to a local file
     *
     * @param filename
     *            - filename of the remote file
     */
    private void cmdReceive(String filename) throws UnableToConsumeException, IOException, UnableToConnectException, MessagingException 
    {
        // Kept null until the file is opened, so the finally closes only a stream that exists.
        FileOutputStream fileOutputStream = null;

        try
        {
            ConsoleUtil.writeln("Getting file from server: " + filename);

            connect();
            HttpMessage httpMessageRsp = client.consume(filename);
            // Disconnects as soon as the response is in; the later disconnect() in finally then
            // does nothing.
            disconnect();

            VirtualDataInputStream virtualDataInputStream = new VirtualDataInputStream(httpMessageRsp.getData());
            // With displayBody false, InternetHeaders reads the header lines through the blank
            // line and consumes them, so the loop below writes only the remaining bytes, the body,
            // to the local file.
            displayResponse(httpMessageRsp.getResponseCode().getIntegerValue(), virtualDataInputStream, false);

            // The local file takes the remote name inside the working directory; an existing file
            // of that name is truncated and overwritten.
            File localFile = new File(localWorkingDirectory, filename);
            fileOutputStream = new FileOutputStream(localFile);

            ConsoleUtil.writeln("Writing received file to: " + localFile.getCanonicalPath());
            // Copies one byte at a time until read() returns -1 at end of data.
            while (true)
            {
                int b = virtualDataInputStream.read();
                if (b == -1)
                    break;
                fileOutputStream.write(b);
            }
            writeDone();
        }
        catch (com.elronor.tradingengine.transport.FileNotFoundException e)
        {
            ConsoleUtil.writeln(e.toString());
        }
        finally
        {
            disconnect();
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
    }

    /**
     * Read a file from a local file and send it to server
     *
     * @param filename
     *            - filename of the local file to be sent
     */
    private void cmdSend(String filename) throws UnableToProduceException, IOException, UnableToConnectException, MessagingException 
    {
        File localFile = new File(localWorkingDirectory, filename);
        ConsoleUtil.writeln("Sending file: " + localFile.getCanonicalPath());
        // A missing local file is reported before any header prompt or connection, through the
        // java.io exception that promptLoop treats as non-fatal.
        if (!localFile.exists())
        {
            throw new FileNotFoundException(localFile.getCanonicalPath());
        }

        VirtualData data = null;
        HttpMessage httpMessageRsp = null;
        try
        {
            HttpMessage httpMessage = new HttpMessage();
            httpMessage.setRestartId(new RestartId(filename, true));

            // The payload is laid out as header lines, each ending in CRLF_ENCODED, then a further
            // CRLF_ENCODED, then the file bytes.
            data = new VirtualData();
            addHeaders(data);
            data.write(CRLF_ENCODED);

            // Runs before setData, so any restart query goes out with the restart id but without
            // the file payload.
            checkRestart(httpMessage);

            ConsoleUtil.writeln("Reading file into VirtualData object: " + localFile.getCanonicalPath());
            data.readFrom(localFile);
            // The restart position left on httpMessage after checkRestart decides the label: above
            // 0 prints "partial", otherwise "full".
            ConsoleUtil.writeln("Sending " + ((httpMessage.getRestartPos() > 0) ? "partial" : "full") + " payload");
            httpMessage.setData(data);

            connect();
            httpMessageRsp = client.send(httpMessage);
        }
        finally
        {
            // The data is freed and the connection closed whether or not the send succeeded.
            if (data != null)
                data.free();
            disconnect();
        }

        // Reached only if the send returned; the response body is printed in full.
        displayResponse(httpMessageRsp);
    }

    /**
     * Change local working directory
     *
     * @param directory
     *            - name of the directory to change to
     */
    private void cmdLcd(String directory) throws IOException
    {
        // Allow absolute and relative paths
        File newDirectory = isAbsolutePath(directory) ? new File(directory) : new File(localWorkingDirectory, directory);

        // A relative name such as "sub" is resolved against the current working directory; a path
        // that is not an existing directory leaves the working directory unchanged.
        if (!newDirectory.isDirectory())
        {
            ConsoleUtil.writeln("*** Directory not found: " + newDirectory.getCanonicalPath());
            return;
        }

        // Get canonical name on the way in to avoid hazards of
        // strange paths including ".."
        localWorkingDirectory = newDirectory.getCanonicalFile();
    }

    /**
     * Toggle between trace and POST mode.
     */
    private void cmdTrace()
    {
        // Only flips the trace flag held in settings; no request is sent here.
        if (settings.isTrace())
        {
            settings.setTrace(false);
            ConsoleUtil.writeln("Trace mode is OFF");
        }
        else
        {
            settings.setTrace(true);
            ConsoleUtil.writeln("Trace mode is ON");
            ConsoleUtil.writeln("An HTTP TRACE request will be sent instead of POST, GET, etc. until trace mode is turned off.");
        }
    }

    /**
     * Performs an HTTP request to determine the restart position of a file
     *
     * @param httpMessage
     *            - Object representing request data
     */
    private void checkRestart(HttpMessage httpMessage) throws UnableToConnectException, UnableToProduceException, MessagingException, IOException
    {
        // With restarts off, the send goes out in full and no query is made.
        if (!attemptRestarts)
            return;

        // Send a request to find out the size of the file
        ConsoleUtil.writeln("Sending restart query for file with restartId=" + httpMessage.getRestartId());
        connect();
        // After this call, the restart position is read back from the same httpMessage object.
        HttpMessage httpMessageRsp = client.send(httpMessage);
        disconnect();

        // The whole response, body included, is printed before the code is tested.
        int rspCode = displayResponse(httpMessageRsp);

        // Only 200 counts as support; any other code, e.g. 404, just prints a message, and the
        // send continues as before.
        if (rspCode != 200)
        {
            ConsoleUtil.writeln("Assuming server does not support restarts since restart query failed");
        }
        else if (httpMessage.getRestartPos() == 0)
        {
            ConsoleUtil.writeln("Server returned 0 as restart position; No restart will be attempted");
        }
        else
        {
            ConsoleUtil.writeln("Server reported file is restartable at position: " + httpMessage.getRestartPos());
        }
    }

    /**
     * Display the response to a remote call
     *
     * @param rspCode
     *            - HTTP response code of the call
     * @param is
     *            - message data
     * @param displayBody
     *            - flag to indicate whether or not to display the body.
     * @return - the given response code
     */
    private static int displayResponse(int rspCode, InputStream is, boolean displayBody) throws MessagingException, IOException
    {
        ConsoleUtil.writeln("HTTP response code=" + rspCode);
        ConsoleUtil.writeln("======= begin HTTP response data");

        // Each byte is printed as the char with that numeric value, so a multi-byte UTF-8
        // character appears as several characters.
        if (displayBody)
        {
            while (true)
            {
                int b = is.read();
                if (b == -1)
                {
                    break;
                }
                System.out.print((char)b);
            }
        }
        else
        {
            // InternetHeaders reads lines up to the blank line that ends the headers and leaves
            // the rest of the stream unread.
            InternetHeaders internetHeaders = new InternetHeaders(is);

            Enumeration e = internetHeaders.getAllHeaderLines();
            while (e.hasMoreElements())
            {
                String headerLine = (String)e.nextElement();
                ConsoleUtil.writeln(headerLine);
            }
            ConsoleUtil.writeln("<body omitted>");
        }

        ConsoleUtil.writeln("======= end of HTTP response data");
        // Returning the code unchanged lets checkRestart test it after printing.
        return rspCode;
    }

    /**
     * Display the response to a client call
     *
     * @param httpMessageRsp
     *            - object representing response data
     * @return - the response code from the call
     */
    private static int displayResponse(HttpMessage httpMessageRsp) throws MessagingException, IOException
    {
        // This overload always prints the body; cmdReceive calls the three-argument form to print
        // only the headers.
        return displayResponse(httpMessageRsp.getResponseCode().getIntegerValue(),
                               new VirtualDataInputStream(httpMessageRsp.getData()),
                               true);
    }

    /**
     * Prompt for and add HTTP headers to the given VirtualData object. The
     * headers usually used are:
     * <ul><li>Message-Id
     * <li>AS2-From
     * <li>AS2-To
     * <li>Subject
     * <li>Content-Type
     * </ul>
     *
     * @param data
     *            - virtual data object to add headers to
     */
    private void addHeaders(VirtualData data) throws IOException 
    {
        // Default to what the Cyclone test server would expect to see
        String senderId = ConsoleUtil.prompt("Enter sender Id", "me_co");
        String receiverId = ConsoleUtil.prompt("Enter receiver Id", "you_co");

        // Returns "BINARY", "XML" or a digits-only control id, which then shapes the Message-Id
        // and the Content-Type.
        String fileType = promptForFileType();

        // Give every file a unique and arbitrary ID for transaction History
        String transactionId = Long.toString(System.currentTimeMillis());

        // For sender me_co and type XML this writes "Message-Id: <#me_co#XML#<millis>#>", where
        // <millis> is the current time in milliseconds.
        data.write(StringUtil.encode("Message-Id: <#" + senderId + '#' + fileType + '#' + transactionId + "#>")); //NON-NLS
        data.write(CRLF_ENCODED);

        // some typical Content-Type headers
        String contentType;
        // Any digits-only file type, i.e. an X12 control id, falls through to application/EDI-X12.
        if (fileType.equals("XML"))
        {
            contentType = "text/xml";
        }
        else if (fileType.equals("BINARY"))
        {
            contentType = "application/octet-stream";
        }
        else
        {
            contentType = "application/EDI-X12";
        }

        data.write(StringUtil.encode("Content-Type: " + contentType)); //NON-NLS
        data.write(CRLF_ENCODED);

        // Receiver comes first, e.g. "Subject: you_co;me_co" for the default ids.
        data.write(StringUtil.encode("Subject: " + receiverId + ';' + senderId)); //NON-NLS
        data.write(CRLF_ENCODED);

        // The AS2 headers and any extra headers follow Message-Id, Content-Type and Subject, all
        // before the blank line that cmdSend writes.
        promptForAS2Headers(data, senderId, receiverId);
        promptForAdditionalHeaders(data);
    }

    private void promptForAS2Headers(VirtualData data, String senderId, String receiverId) throws IOException
    {
        // Defaults to yes; a no writes neither AS2 header.
        if (!ConsoleUtil.promptBool("Automatically insert AS2-To and AS2-From headers (required for AS2)?", true))
        {
            ConsoleUtil.writeln("OK. But you must manually add protocol-specific headers below, e.g. SOAPAction header for ebXML.");
            return;
        }

        data.write(StringUtil.encode("AS2-To: " + receiverId)); //NON-NLS
        data.write(CRLF_ENCODED);

        data.write(StringUtil.encode("AS2-From: " + senderId)); //NON-NLS
        data.write(CRLF_ENCODED);
    }

    private void promptForAdditionalHeaders(VirtualData data) throws IOException
    {
        // Repeat until a blank line is entered
        while (true)
        {
            String header = ConsoleUtil.prompt("Enter any additional header lines, e.g. \"Disposition-Notification-To: meco \" to request AS2 receipt (blank when done)");
            if (StringUtil.isNullEmptyOrBlank(header))
                return;
            // Each non-blank line is written as typed, with no check that it has the form "Name:
            // value".
            data.write(StringUtil.encode(header));
            data.write(CRLF_ENCODED);
        }
    }

    private String promptForFileType()
    {
        // Repeat until a valid file type is entered
        while (true)
        {
            // Offers "binary" as the default answer, and the upper-casing below makes the check
            // case-insensitive.
            String fileType =
                ConsoleUtil.prompt("Enter the control Id if this is an X12 file, otherwise enter literally BINARY or XML (case ignored)", "binary");
            fileType = fileType.toUpperCase();
            // Accepts BINARY, XML, or a digits-only id of at most 11 characters: "000123" passes,
            // while a 12-digit id or "12a" is asked for again.
            if (fileType.equals("BINARY") || fileType.equals("XML") || (isAllDigits(fileType) && fileType.length() <= 11))
            {
                return fileType;
            }

            ConsoleUtil.writeln("*** Response is not one of the three possible valid responses");
        }
    }

    /**
     * Returns true for an empty string; Character.isDigit also accepts non-ASCII Unicode digits.
     */
    private boolean isAllDigits(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (!Character.isDigit(s.charAt(i)))
                return false;
        }

        return true;
    }

    private static void writeDone()
    {
        ConsoleUtil.writeln("Done");
    }

    /** Write the given list of strings to stdout */
    private static void write(String[] list)
    {
        // A null list prints nothing, not even the count line.
        if (list == null)
            return;
        int count = list.length;

        for (String line : list)
        {
            writeln(line);
        }
        // Prints e.g. "-- 1 item --" for one entry and "-- 0 items --" or "-- 3 items --"
        // otherwise.
        writeln("-- " + count + " item" + plural(count) + " --");
    }

    /** Return the string "s" if count is not 1 otherwise "" */
    private static String plural(int count)
    {
        return (count == 1) ? "" : "s";
    }

    /** Write the given string and a trailing newline to stdout */
    private static void writeln(String line)
    {
        // Writes to System.out directly rather than through ConsoleUtil.
        System.out.println(line);
    }
    
    /**
     *  Check to see if a path is absolute or relative based on a filename.
     *  @param path Path to test
     *  @return True if path is absolute
     */
    private boolean isAbsolutePath(String path)
    {
        // On Windows, "C:\dir" counts as absolute through the drive colon, and so does any path
        // starting with a backslash; a bare "C:" has length 2, fails the check and is resolved
        // relative. Elsewhere only a leading '/' counts.
        boolean isWin = OsInfo.isWindows();
        return isWin ? ((path.length() > 2 && path.charAt(1) == ':') || (path.length() > 0 && path.charAt(0) == '\\')) : (path.length() > 0 && path.charAt(0) == '/');
    }
}

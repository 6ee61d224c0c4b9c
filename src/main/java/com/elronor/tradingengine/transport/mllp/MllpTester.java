/*
 * Runs a console program that sends files as MLLP messages, over plain TCP or TLS, and prints the
 * server's reply. The constructor may preset host and port; `promptLoop` then calls `initialize`
 * once to prompt for settings and build the client, and after that runs commands until the user
 * quits. `settings`, `client`, the working directory and the `connected` flag are shared by all
 * commands. Each SEND opens its own connection, sends one message, frees the data and disconnects
 * before the response is shown.
 */
package com.elronor.tradingengine.transport.mllp;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.OsInfo;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.mail.MessagingException;

/**
 * User interface to send messages to MLLP and MLLPS servers.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "By Design")
public class MllpTester
{
    private MllpClientSettings settings = null;
    private MllpClient client;
    /**
     * Starts at the process's current directory; `cmdLcd` replaces it with a canonical path, and
     * LLIST and SEND resolve against it.
     */
    private File localWorkingDirectory = new File(".");
    /**
     * Set only after `client.connect()` returns normally, so `disconnect` skips the call when
     * connecting failed.
     */
    private boolean connected = false;

    /**
     * Host and port stay as strings until `promptForSettings`; once set, by arguments or a prompt,
     * they are not asked for again.
     */
    private String host;
    private String port;
    /**
     * Zero means "not yet chosen", so the block characters are prompted for while they are still
     * 0.
     */
    private byte startBlockCharacter;
    private byte endBlockCharacter;

    /**
     * Only exactly two arguments override host and port; any other count is ignored and both
     * values are prompted for.
     */
    public MllpTester( String[] args ) {
        // Allow command line override of host and port.
        if( args.length == 2 ) {
            host = args[0];
            port = args[1];
        }
    }

    public static void main( String[] args )
    {
        ConsoleUtil.writeln("**** Welcome to the Dalrolia MLLP test program ****");
        MllpTester mllpTester = new MllpTester(args);
        mllpTester.promptLoop();
    }

    /**
     * Must run before any command, because `doCommand` reads `settings` and uses `client`; any
     * failure here, including a bad port number, ends the process with code 1.
     */
    public void initialize()
    {
        try {
            promptForSettings();

            ConsoleUtil.write( "\r\n" );
            ConsoleUtil.writeln( settings.toString() );

            // The client type follows the runtime type of `settings`, which
            // `promptForSecuritySettings` swaps for an `MllpsClientSettings` when SSL is chosen.
            client = isSSLUsed()
                ? MllpClientFactory.getInstance().createMllpsClient( (MllpsClientSettings)settings )
                : MllpClientFactory.getInstance().createMllpClient( settings );
        } catch( Throwable t ) {
            exit( 1, t );
        }
    }

    private boolean isSSLUsed() {
        return settings instanceof MllpsClientSettings;
    }

    private void promptForSettings() throws IOException
    {
        // A plain settings object is made first and may be replaced by the security prompt; the
        // setters below must run after that swap so they land on the object actually kept.
        settings = new MllpClientSettings();

        promptForSecuritySettings();

        if(null == host) {
            host = ConsoleUtil.prompt( "Enter host", "localhost" );
        }
        settings.setHost( host );

        if(null == port) {
            port = ConsoleUtil.prompt( "Enter port", String.valueOf(2575) );
        }
        // `Integer.parseInt` throws on non-numeric input, which `initialize` catches and turns
        // into exit code 1.
        settings.setPort( Integer.parseInt(port) );

        if(0 == startBlockCharacter) {
            // The cast keeps only the low 8 bits, so an entry of 300 becomes 44.
            startBlockCharacter = (byte)ConsoleUtil.promptInt( "Enter start block character", 11 );
        }
        settings.setStartBlockCharacter( startBlockCharacter );
        if(0 == endBlockCharacter) {
            endBlockCharacter = (byte)ConsoleUtil.promptInt( "Enter end block character", 28 );
        }
        settings.setEndBlockCharacter( endBlockCharacter );
        settings.setAcknowledgementExpected( ConsoleUtil.promptBool( "Expect Acknowledgement", true ) );
    }

    private void promptForSecuritySettings() throws IOException
    {
        try
        {
            boolean useSSL = ConsoleUtil.promptBool("Use SSL?", false);
            if (useSSL)
            {
                // Crossworks is initialized before the PSE and certificate lookups below.
                Crossworks cx = Crossworks.getInstance();
                cx.initialize();
                cx.setPSEObserverDescriptors( new ArrayList<>() );
                MllpsClientSettings mllpsClientSettings = new MllpsClientSettings();
                String pseFriendlyName = ConsoleUtil.prompt( "Enter pse's friendly name" );
                // A blank name leaves the PSE unset (null), and the same holds for the certificate
                // below.
                if( !StringUtil.isNullEmptyOrBlank(pseFriendlyName) )
                {
                    PSE pse = PSE.getInstanceNamed( pseFriendlyName );
                    mllpsClientSettings.setPSE(pse);
                }
                String friendlyName = ConsoleUtil.prompt( "Enter certificate's friendly name" );
                if( !StringUtil.isNullEmptyOrBlank(friendlyName) )
                {
                    ManagedX509Certificate managedCert = ManagedX509Certificate.getInstanceNamed(friendlyName);
                    mllpsClientSettings.setCertificate( managedCert );
                }
                settings = mllpsClientSettings;
            }
        }
        catch( Exception e )
        {
            // Any failure is rethrown as an `IOException` that carries only the original
            // exception's text.
            throw new IOException( "Error setting TLS settings: " + e );
        }
    }

    private void promptLoop(){
        initialize();

        // The outer loop restarts the command loop after a missing file; QUIT exits with 0 and any
        // other exception exits with 1.
        while( true ) {
            try {
                // Loop commands until the user quits.
                while( doCommand() ) {
                    ;
                }
                exit(0);
            } catch( FileNotFoundException e ) {
                ConsoleUtil.writeln( e.toString() );
            } catch( Exception e ){
                ConsoleUtil.writeln( e.toString() );
                exit( 1 );
            }
        }
    }

    private static void exit(int exitCode, Throwable t) {
        ConsoleUtil.writeln( t.toString() );
        exit(exitCode);
    }

    private static void exit(int exitCode) {
        ConsoleUtil.writeln("Exiting");
        System.exit( exitCode );
    }

    /**
     * `connected` becomes true only if `client.connect()` did not throw.
     */
    private void connect() throws UnableToConnectException { client.connect(); connected = true; }
    private void disconnect() {
        if(!connected) return;
        try {
            client.disconnect();
            // On a disconnect failure the flag stays true and the error is only printed.
            connected = false;
        } catch( UnableToDisconnectException e ) {
            ConsoleUtil.writeln(e.toString());
        }
    }

    /**
     * Processes user command.
     * @return true if more commands should be processed or false if user wants to quit.
     */
    private boolean doCommand() throws TransportException, IOException, MessagingException {
        ConsoleUtil.writeln("");
        ConsoleUtil.writeln("HOST: " + settings.getHost());
        ConsoleUtil.writeln("Local working directory (used by SEND and LLIST): " + localWorkingDirectory.getCanonicalPath() + " (LCD to change)");
        ConsoleUtil.writeln("");
        String userCommand = ConsoleUtil.prompt("Enter command (e.g. ?, LLIST, LCD, SEND, QUIT)");
        if( StringUtil.isNullEmptyOrBlank(userCommand) ) {
            return true; // Empty input, redisplay menu.
        }

        StringTokenizer stringTokenizer = new StringTokenizer(userCommand);
        // Only the command word is upper-cased, so commands match in any case while arguments keep
        // their case; tokens after the first argument are ignored, so a filename containing spaces
        // is cut at the first space.
        String command = stringTokenizer.nextToken().toUpperCase();
        if( command.equals("?") || command.equals("HELP") ) {
            ConsoleUtil.writeln(help());
        } else if( command.equals("LLIST") ) {
            cmdLlist();
        } else if( command.equals("LCD") ) {
            cmdLcd(getArgument(stringTokenizer, "LCD"));
        } else if( command.equals("SEND") ) {
            cmdSend(getArgument(stringTokenizer, "SEND"));
        } else if( command.equals("QUIT") || command.equals("BYE") || command.equals("EXIT") ) {
            return false;
        } else {
            ConsoleUtil.writeln("*** Unknown command: " + command);
        }

        return true;
    }

    /**
     * Uses the next token if present, otherwise prompts, so "SEND a.txt" and "SEND" followed by
     * typing "a.txt" give the same result.
     */
    private String getArgument(StringTokenizer stringTokenizer, String cmd) {
        try {
            return stringTokenizer.nextToken();
        } catch(NoSuchElementException e) {
            // No argument given on the command line, prompt for it.
            return ConsoleUtil.prompt("Enter argument for " + cmd + " command");
        }
    }

    private String help() {
        return
        "Commands (abbreviations shown in upper case):\r\n" +
        "?                 help\r\n" +
        "LCD               change local working directory\r\n" +
        "LLIST             list files in local working directory\r\n" +
        "LIST              list files on staged server\r\n" +
        "SEND filename     write file to server\r\n" +
        "QUIT/EXIT/BYE     exit MllpTester\r\n"
        ;
    }

    /**
     * Prints each entry of the working directory with its size as formatted by
     * `ByteFormat.format2`.
     */
    protected void cmdLlist() {
        // Display local working directory contents.
        File[] files = localWorkingDirectory.listFiles();
        ByteFormat bf = new ByteFormat();
        for( File file : files) {
            String line = file.getName() + " - " + bf.format2( file.length() );
            ConsoleUtil.writeln(line);
        }
    }

    private void cmdSend(String filename) throws UnableToProduceException, IOException, UnableToConnectException, MessagingException {
        File localFile = new File(localWorkingDirectory, filename);
        ConsoleUtil.writeln("Sending file: " + localFile.getCanonicalPath());

        // Thrown before any connection is made; `promptLoop` prints it and keeps running.
        if( !localFile.exists() ) {
            throw new FileNotFoundException( localFile.getCanonicalPath() );
        }

        // Null at the start so the finally block frees only data that was actually created.
        VirtualData data = null;
        MllpMessage mllpMessageRsp = null;
        try {
            MllpMessage mllpMessage = new MllpMessage();
            data = new VirtualData();
            ConsoleUtil.writeln("Reading file into VirtualData object: " + localFile.getCanonicalPath());
            data.readFrom(localFile);
            mllpMessage.setData(data);
            // A new connection for each send; the finally block disconnects even if reading or
            // sending throws.
            connect();
            mllpMessageRsp = client.send(mllpMessage);
        } finally {
            if( data != null) data.free();
            disconnect();
        }
        // Display response.
        if( settings.isAcknowledgementExpected() ) {
            displayResponse(mllpMessageRsp);
        }
    }

    private void cmdLcd(String directory) throws IOException {
        // A relative name is joined to the working directory, so "logs" under /tmp gives
        // /tmp/logs.
        File newDirectory = isAbsolutePath(directory) ? new File(directory) : new File(localWorkingDirectory, directory);
        if( !newDirectory.isDirectory() ) {
            ConsoleUtil.writeln("*** Directory not found: " + newDirectory.getCanonicalPath() );
            return;
        }
        // Save new working directory.
        localWorkingDirectory =  newDirectory.getCanonicalFile();
    }

    /**
     * Displays the MllpMessage.ResponseCode, then writes the received data directly to the console.
     * @param rspCode The response code.
     * @param is The InputStream from which to read and display data. Must not be null.
     * @return The response code.
     * @throws MessagingException
     * @throws IOException
     */
    private static MllpMessage.ResponseCode displayResponse( MllpMessage.ResponseCode rspCode, InputStream is ) throws MessagingException, IOException {
        ConsoleUtil.writeln("MLLP response code=" + rspCode);

        ConsoleUtil.writeln("======= begin MLLP response data" );

        // Stream read response bytes to System.out.
        while( true ) {
            // Reads one byte at a time until `read` returns -1 at end of stream.
            int b = is.read();
            if( b == -1 ) break;
            // Each byte is printed as the char with the same code, 0 to 255, so a character stored
            // in several bytes appears as several separate characters.
            System.out.print((char) b); // Print to stdout.
        }

        ConsoleUtil.writeln("======= end of MLLP response data" );
        return rspCode;
    }

    /**
     * Creates a new VirtualDataInputStream from the message data and displays it.
     * @param mllpMessageRsp The MllpMessage whose data is displayed.
     * @return The MllpMessage response code.
     * @throws MessagingException
     * @throws IOException
     */
    private static MllpMessage.ResponseCode displayResponse( MllpMessage mllpMessageRsp ) throws MessagingException, IOException {
        VirtualData rspData = mllpMessageRsp.getData();
        // try-with-resources closes the stream first, then the finally block frees the response
        // data.
        try( InputStream is = new VirtualDataInputStream( rspData ) ) {
            return displayResponse(
                mllpMessageRsp.getResponseCode(),
                is
            );
        } finally {
            if( rspData != null ) rspData.free();
        }
    }

    private boolean isAbsolutePath( String path ) {
        boolean isWin = OsInfo.isWindows();

        // On Windows, "c:\x" counts as absolute because its second character is ':', and
        // "\\host\share" because it starts with a backslash; elsewhere only a leading '/' counts.
        return isWin
            ? (path.length() > 2 && path.charAt(1) == ':') // c:\path, d:\path2, etc
            || (path.length() > 0 && path.charAt(0) == '\\') // \\host\path
            : path.length() > 0 && path.charAt(0) == '/' // /path
        ;
    }
}

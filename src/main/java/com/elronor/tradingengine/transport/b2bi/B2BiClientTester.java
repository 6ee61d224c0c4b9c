package com.elronor.tradingengine.transport.b2bi;

import com.dalrolia.util.StringUtil;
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
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.mail.MessagingException;

/**
 * Interactive console tester for B2BiClient. It ends the JVM through System.exit, which the
 * suppression above accepts.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="DM_EXIT",
justification="By Design")
public class B2BiClientTester
{    
   private String integratorHost;
   private int integratorPort;
   private B2BiClient client;
   private File localWorkingDirectory = new File(".");
   private boolean connected = false;

   /**
    * Creates the tester; host and port are taken from args when both are given
    */
   public B2BiClientTester(String[] args)
   {
      // Host and port are taken only when exactly two arguments are given. Any other count leaves
      // host null and port 0, so both are prompted for. A non-numeric port throws
      // NumberFormatException here.
      if (args.length == 2)
      {
         integratorHost = args[0];
         integratorPort = Integer.parseInt(args[1]);
      }
   }
   
   /**
    * main program
    */
   public static void main(String[] args)
   {
      ConsoleUtil.writeln("**** Welcome to the B2BiClient test program ****");
      B2BiClientTester b2biTester = new B2BiClientTester(args);
      b2biTester.promptLoop();
   }

   /**
    * Initialize the B2BiClient
    */
   public void initialize()
   {
      try
      {
         promptForSettings();
         ConsoleUtil.write("\r\n");
         ConsoleUtil.writeln("Using host:" + integratorHost + " and port: " + integratorPort);
         // The client is built only after both settings are known. Any failure, including a prompt
         // IOException, ends the program with code 1.
         client = new B2BiClientImpl(integratorHost, integratorPort);
      }
      catch (Throwable t)
      {
         exit(1, t);
      }
   }

   /**
    * Get a hostname and port for B2Bi server from the console
    */
   private void promptForSettings() throws IOException
   {
      // get host
      if (null == integratorHost) //i.e., NOT passed via constructor
      {
         integratorHost = ConsoleUtil.prompt("Enter host", "localhost");
      }
      // get port
      if (integratorPort == 0) //i.e., NOT passed via constructor
      {
         // A port of 0 given on the command line counts as not given, so it is prompted for as
         // well.
         integratorPort = ConsoleUtil.promptInt("Enter port", 8900);
      }
   }

   /**
    * Get a metadata name/value pair from the console
    */
   private Map<String, String> promtpForMetaData() throws IOException
   {
      // Returns an empty map when the user declines. A repeated name replaces the earlier value.
      Map<String, String> metaData = new HashMap<String, String>();
      boolean addMetadata = ConsoleUtil.promptBool("Enter Metadata", false);
      while (addMetadata)
      {
         String name = ConsoleUtil.prompt("Metadata Name");
         String value = ConsoleUtil.prompt("Metadata Value");
         metaData.put(name, value);
         addMetadata = ConsoleUtil.promptBool("Enter more Metadata", false);
      }
      return metaData;
   }

   /**
    * Endless loop allowing user to enter commands and get output
    */
   private void promptLoop()
   {
      // initialize exits on any failure, so the loop below always runs with a client.
      initialize();

      boolean doOne = true;
      while (doOne)
      {
         try
         {
            if (!doCommand())
               doOne = false;
         }
         catch (FileNotFoundException e)
         {
            // A missing local file is only reported and the loop continues. This handler sits
            // ahead of the general one because FileNotFoundException is also an IOException.
            ConsoleUtil.writeln(e.toString());
         }
         catch (Exception e)
         {
            // Any other failure from a command, including a failed SEND, ends the program with
            // code 1.
            ConsoleUtil.writeln(e.toString());
            exit(1);
         }
      } // while
      exit(0);
   }

   /**
    *  Print a message/stacktrace and exit the program
    */
   private static void exit(int exitCode, Throwable t)
   {
      // Only the throwable's toString is printed before exiting.
      ConsoleUtil.writeln(t.toString());
      exit(exitCode);
   }

   /**
    *  exit the program
    */
   private static void exit(int exitCode)
   {
      ConsoleUtil.writeln("Exiting");
      // Never returns.
      System.exit(exitCode);
   }

   /**
    * Connect to the server
    * @throws UnableToConnectException
    */
   private void connect() throws UnableToConnectException
   {
      client.connect();
      // The flag is set only after connect succeeds, so a failed connect leaves disconnect doing
      // nothing.
      connected = true;
   }

   /**
    * Disconnect from the server
    */
   private void disconnect()
   {
      // nothing to do if we're not connected
      if (!connected)
         return;

      try
      {
         client.disconnect();
         // If disconnect fails, the flag stays true and a later disconnect tries again.
         connected = false;
      }
      catch (UnableToDisconnectException e)
      {
         ConsoleUtil.writeln(e.toString());
      }
   }

   /**
    * @return false if exiting program, true otherwise
    * @throws MessagingException 
    * @throws IOException 
    * @throws TransportException 
    */
   private boolean doCommand() throws TransportException, IOException,
            MessagingException
   {
      String userCommand;
      ConsoleUtil.writeln("");
      ConsoleUtil.writeln("HOST: " + integratorHost + " PORT: " + integratorPort);
      ConsoleUtil.writeln("Local working directory (used by SEND, SENDRECV): "
               + localWorkingDirectory.getCanonicalPath() + " (LCD to change)");
      ConsoleUtil.writeln("");
      userCommand = ConsoleUtil.prompt("Enter command (e.g. ?, LLIST, LCD, SEND, SENDRECV, STATUS, QUIT)");

      // no command
      if (StringUtil.isNullEmptyOrBlank(userCommand))
      {
         // Blank input just shows the prompt again.
         return true;
      }

      StringTokenizer stringTokenizer = new StringTokenizer(userCommand);
      // Only the first token selects the command, matched without regard to case. Later tokens
      // stay in the tokenizer for getArgument, and any beyond the argument are ignored.
      String command = stringTokenizer.nextToken().toUpperCase();

      // display command help
      if (command.equals("?") || command.equals("HELP"))
      {
         ConsoleUtil.writeln(help());
      }
      else
      // list local files
      if (command.equals("LLIST"))
      {
         cmdLlist();
      }
      else
      // change local working directory
      if (command.equals("LCD"))
      {
         cmdLcd(getArgument(stringTokenizer, "LCD"));
      }
      else
      // write to server
      if (command.equals("SEND"))
      {
         // The file argument is read before metadata is prompted for.
         cmdSend(getArgument(stringTokenizer, "SEND"), promtpForMetaData());
      }
      else
      // write to server then read response
      if (command.equals("SENDRECV"))
      {
         cmdSendReceive(getArgument(stringTokenizer, "SENDRECV"),
                  promtpForMetaData());
      }
      else
      // check connection status
      if (command.equals("STATUS"))
      {
         cmdStatus();
      }
      else
      // quit
      if (command.equals("QUIT") || command.equals("BYE")
               || command.equals("EXIT"))
      {
         return false;
      }
      else
      {
         // unknown command
         ConsoleUtil.writeln("*** Unknown command: " + command);
      }

      // default: more commands
      return true;
   } // doCommand

   /**
    * Get the next token in the tokenizer, or prompt for it
    * @param stringTokenizer
    * @param cmd command requesting the token (e.g. SEND asked for a filename token)
    * @return argument
    */
   private String getArgument(StringTokenizer stringTokenizer, String cmd)
   {
      try
      {
         // Only the next whitespace-delimited token is taken, so a name with spaces is cut at the
         // first space.
         return stringTokenizer.nextToken();
      }
      catch (NoSuchElementException e)
      {
         // no argument in command line, so prompt for it
         return ConsoleUtil.prompt("Enter argument for " + cmd + " command");
      }
   }

   /**
    * Return command help string
    */
   private String help()
   {
      return "Commands " + "(abbreviations shown in upper case):\r\n" + "?                 help\r\n" + "LCD               change local working directory\r\n" + "LLIST             list files in local working directory\r\n" + "LIST              list files on staged server\r\n" + "SEND filename     write file to server\r\n" + "SENDRECV filename write file to server and get response\r\n" + "STATUS            check server status\r\n" + "QUIT/EXIT/BYE     exit B2BiClientTester\r\n";
   }

   /**
    * LLIST - client list of files in the current (client) directory
    */
   protected void cmdLlist()
   {
      // Always lists the current working directory; tokens after LLIST are ignored.
      File[] files = localWorkingDirectory.listFiles();
      ByteFormat bf = new ByteFormat();
      for (File file : files)
      {
         String line = file.getName() + " - " + bf.format2(file.length());
         ConsoleUtil.writeln(line);
      }
   }

   /**
    * SEND - write filename to server
    * @param filename file in the local working directory
    * @param metaData metadata to send with the file
    * @throws TransportException 
    * @throws IOException 
    * @throws MessagingException 
    */
   private void cmdSend(String filename, Map<String, String> metaData)
            throws TransportException, IOException, MessagingException
   {
      // Unlike LCD, the name is always joined to the working directory, even when it looks
      // absolute.
      File localFile = new File(localWorkingDirectory, filename);
      ConsoleUtil.writeln("Sending file: " + localFile.getCanonicalPath());

      // Checked before any connection is opened, so a missing file never connects and does not end
      // the program.
      if (!localFile.exists())
      {
         throw new FileNotFoundException(localFile.getCanonicalPath());
      }

      VirtualData data = null;
      try
      {
         B2BiMessage b2biMessage = new B2BiMessage();

         data = new VirtualData();
         ConsoleUtil.writeln("Reading file into VirtualData object: "
                  + localFile.getCanonicalPath());
         data.readFrom(localFile);

         // put body
         ConsoleUtil.writeln("Sending  payload");
         b2biMessage.setData(data);
         b2biMessage.setMetadata(metaData);
         // The file is read fully before connecting, so a read failure never leaves a connection
         // open.
         connect();

         client.start();
         client.send(b2biMessage);

         ConsoleUtil.writeln("Payload sent");
      }
      finally
      {
         // Runs on every path. The buffer is freed before disconnecting, and disconnect does
         // nothing if connect never succeeded.
         if (data != null)
         {
            data.free();
         }
         disconnect();
      }
   }

   /**
    * SENDRECV - write filename to server, and get response
    * @param filename file in the local working directory
    * @param metaData metadata to send with the file
    * @throws UnableToProduceException 
    * @throws IOException 
    * @throws UnableToConnectException 
    * @throws MessagingException 
    */
   private void cmdSendReceive(String filename, Map<String, String> metaData)
            throws UnableToProduceException, IOException,
            UnableToConnectException, MessagingException
   {
      File localFile = new File(localWorkingDirectory, filename);
      ConsoleUtil.writeln("Sending file: " + localFile.getCanonicalPath());

      if (!localFile.exists())
      {
         throw new FileNotFoundException(localFile.getCanonicalPath());
      }

      VirtualData data = null;
      try
      {
         B2BiMessage b2biMessage = new B2BiMessage();

         data = new VirtualData();
         ConsoleUtil.writeln("Reading file into VirtualData object: "
                  + localFile.getCanonicalPath());
         data.readFrom(localFile);

         // put body
         ConsoleUtil.writeln("Sending  payload");
         b2biMessage.setData(data);
         b2biMessage.setMetadata(metaData);
         connect();
         
         client.start();
         // A new connection is opened for each command.
         B2BiMessage response = client.sendAndReceive(b2biMessage);

         // The response is printed inside the try, so it is read before the request data is freed
         // and the connection closed.
         VirtualData responseData = response.getData();
         VirtualDataInputStream responseStream = new VirtualDataInputStream(responseData);
         try
         {
            displayResponse(responseStream);
         }
         finally
         {
            responseStream.close();
            responseData.free();
         }
      }
      finally
      {
         if (data != null)
         {
            data.free();
         }
         disconnect();
      }
   }

   /**
    * STATUS - check server status
    */
   protected void cmdStatus()
   {
      try
      {
         // STATUS opens and closes its own connection, like SEND.
         connect();
         client.start();

         if (client.throttleEngaged())
         {
            ConsoleUtil.writeln("Server status: Throttle Engaged");
         }
         else
         {
            ConsoleUtil.writeln("Server status: OK");
         }
         
      }
      catch (TransportException e)
      {
         // Transport errors here are reported and the loop continues, unlike SEND and SENDRECV
         // failures.
         ConsoleUtil.writeln("Error retrieving server status");
         e.printStackTrace();
         return;
      }
      finally
      {
         disconnect();
      }
   }

   /**
    * LCD - change local working directory
    * @param directory
    * @throws IOException 
    */
   private void cmdLcd(String directory) throws IOException
   {
      // An absolute directory replaces the working directory. A relative one, such as "..", is
      // resolved against it.
      File newDirectory = isAbsolutePath(directory) ? new File(directory)
               : new File(localWorkingDirectory, directory);
      if (!newDirectory.isDirectory())
      {
         ConsoleUtil.writeln("*** Directory not found: "
                  + newDirectory.getCanonicalPath());
         return;
      }

      // change the current local directory
      localWorkingDirectory = newDirectory.getCanonicalFile();
   }

   /**
    * regurgitate output from transport so it can be viewed correctly in the console.
    * @param is
    * @throws MessagingException 
    */
   private void displayResponse(InputStream is) throws MessagingException,
            IOException
   {
      ConsoleUtil.writeln("======= begin response data");
      while (true)
      {
         // Each byte is cast straight to a char, so a multi-byte character prints as several
         // chars; byte 0xC3 becomes U+00C3.
         int b = is.read();
         if (b == -1)
            break;

         System.out.print((char)b);
      }
      ConsoleUtil.writeln("======= end of response data");
   }

   /**
    * Determine whether a path is absolute.<br> General rules are:<br>
    * <br>
    * An absolute path on Windows has ":" as its second character or starts
    * with "\"<br> An absolute path on UNIX starts with "/" <br>
    * @param path , a full path possibly including a file name.
    * @return whether or not the path is absolute.
    */
   private boolean isAbsolutePath(String path)
   {
      boolean isWin = OsInfo.isWindows();

      // On Windows, "C:x" (length 3, ':' at index 1) counts as absolute but "C:" alone does not; a
      // leading backslash also counts. Elsewhere only a leading '/' does.
      return ((isWin) ? ((path.length() > 2 && path.charAt(1) == ':') || (path
               .length() > 0 && path.charAt(0) == '\\')) : (path.length() > 0 && path.charAt(0) == '/'));
   }
   
}

/*
 * A single-connection TCP listener that prints every byte it receives to the console and,
 * optionally, to a log file. main runs the steps in a fixed order: parse the arguments, open the
 * log, resolve the port (prompting if none was given), then bind, accept one connection and read
 * until the stream ends. The static flags and logWriter are shared state, and logWriter stays null
 * until openLogFile runs, so earlier messages reach only the console. Both help and end of stream
 * end the process through System.exit.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

//----------------------------------------------------------------------------
// Opens a server socket and displays received bytes.
//----------------------------------------------------------------------------
public class TestSocketServer {

  //------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------

  final static String PROG_NAME = "TestSocketServer";
  final static String LOG_FILE = PROG_NAME + ".log";

  //------------------------------------------------------------------------
  // Class Variables
  //------------------------------------------------------------------------

  static boolean debug;
  static boolean log;

  /**
   * Stays -1 until getPort parses a value; a failed parse calls help, which exits, so
   * runSocketServer never binds to -1.
   */
  static int port = -1;
  static String portString;

  /**
   * Null means logging is off; both log overloads check this before writing.
   */
  static PrintWriter logWriter = null;
  
  //------------------------------------------------------------------------
  // Main Program. 
  //------------------------------------------------------------------------
  
  public static void main(String[] args) throws IOException  {
    msg("This program waits for a socket connection and displays received data.");  
    processArgs(args);
    // Must follow processArgs because it reads the log flag; the banner printed above is never
    // logged.
    openLogFile();
    getPort();
    msg(getDateStamp() + " Host machine: " + InetAddress.getLocalHost().getHostName());
    runSocketServer();
  }

  //------------------------------------------------------------------------
  // Process the command args.
  //------------------------------------------------------------------------

  private static void processArgs(String[] args) {
    for (int i=0; i<args.length; i++) {
      String arg = args[i];
      // Any argument without a leading dash is taken as the port, and a later one replaces an
      // earlier one, so "8080 9090" gives 9090.
      if (!arg.startsWith("-")) {
        portString = arg;
      }
      else if (arg.equalsIgnoreCase("-debug")) {
        debug = true;
      }
      else if (arg.equalsIgnoreCase("-log")) {
        log = true;
      }
      else {
        msg("Unexpected argument: " + arg);
        // help exits, so one unknown option stops the program even if the other arguments are
        // valid.
        help();
      }
    }
  }

  //------------------------------------------------------------------------
  // Get the port number. 
  //------------------------------------------------------------------------
  
  private static void getPort() throws IOException {
    if (portString == null) {
      // prompt returns an empty string when console input has ended, and parseInt then throws,
      // which leads to help.
      portString = prompt("Enter port where inbound connections will be received");
    }
    try {
      port = Integer.parseInt(portString);
    } 
    catch (NumberFormatException e) {
      help();
    }
  }

  //------------------------------------------------------------------------
  // Create the socket server.
  //------------------------------------------------------------------------

  private static void runSocketServer() throws IOException {
    msg("Creating server socket on port " + port);
    ServerSocket serverSocket = new ServerSocket(port);
    msg("Waiting for incoming connection...");
    // Blocks until a client connects; only this one connection is ever served.
    Socket socket = serverSocket.accept();
    msg("Connection received from " + socket.getInetAddress());
    InputStream inputStream = socket.getInputStream();
    readSocket(inputStream);
  }

  //------------------------------------------------------------------------
  // Read and echo the socket data.
  //------------------------------------------------------------------------

  private static void readSocket(InputStream inputStream) throws IOException {
    msg("Reading data. No reply will be sent. Press Ctrl-C to quit...");
    while (true) {
      // Returns one byte as 0 to 255, or -1 once the peer has closed its output.
      int c = inputStream.read();
      if (c == -1) {
        msg("End of file reached.");
        // Ends the process directly, so control never returns to runSocketServer or main.
        System.exit(0);
      }
      echo(c);
    }
  }

  //------------------------------------------------------------------------
  // Open the log file, if enabled.
  //------------------------------------------------------------------------

  private static void openLogFile() throws FileNotFoundException {
    if (!log) return;
    File logFile = new File(LOG_FILE);
    msg("Opening log file: " + logFile.getAbsolutePath());
    logWriter = new PrintWriter(new FileOutputStream(logFile));
  }

  //------------------------------------------------------------------------
  // Utility methods
  //------------------------------------------------------------------------

  private static String getTimeStamp() {
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    return formatter.format(new Date());
  }

  private static String getDateStamp() {
    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
    return formatter.format(new Date());
  }

  private static void echo(int c) {
    // Casts the byte value straight to a char code without decoding, so byte 65 prints as 'A' and
    // each byte of a multi-byte character prints as a separate char.
    char ch = (char)c;
    if (debug) {
      // One line per byte, for example "A <65>" for byte 65, which makes control bytes such as 10
      // visible as codes.
      String msg = ch + " <" + c + '>';
      System.out.println(msg);
      log(msg);
    }
    else {
      System.out.print(ch);
      log(ch);
    }
  }

  private static void msg(String msg) {
    // Prefixes an HH:mm:ss time, for example "14:03:09 Waiting for incoming connection...".
    msg = getTimeStamp() + ' ' + msg;
    System.out.println(msg);
    log(msg);
  }

  private static void log(String msg) {
    if (logWriter == null) return;
    logWriter.println(msg);
    // Flushes after every write so the file already holds all output when System.exit or Ctrl-C
    // stops the process.
    logWriter.flush();
  }

  private static void log(char ch) {
    if (logWriter == null) return;
    logWriter.print(ch);
    logWriter.flush();
  }

  //------------------------------------------------------------------------
  // Console utility methods
  //------------------------------------------------------------------------

  private static String prompt(String prompt) throws IOException {
    System.out.println("-> " + prompt + ": ");
    return read();
  }

  private static String read() throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String line = br.readLine();
    // readLine returns null when standard input is closed; this is mapped to an empty string so
    // callers never see null.
    return (line == null)? "" : line.trim();
  }

  private static void help() {
    msg("Invocation arguments:  <-debug> <-log> port_num");
    msg("  Specify -debug to display raw character codes for received data");
    msg("  Specify -log to write output to " + LOG_FILE);
    msg("");
    msg("Usage Notes:");
    msg("- Make sure the trading engine is not listening to the port");
    msg("- This class can be copied and run anywhere; no CI installation required");
    System.exit(0);
  }

}

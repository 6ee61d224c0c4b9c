/*
 * Writes a machine-specific environment script that sets three network-name variables for the
 * nodes on this machine. main chooses the mode from the argument count: one argument prompts for
 * each name, a second argument of -noPrompt takes every default, and four arguments take the names
 * as given. writeScript then backs up any existing script to a .bak file and rewrites it in
 * Windows batch or Unix shell syntax. The static fields isWindows and localInetAddress are
 * computed once when the class loads, and main must set noPrompt before any constructor runs. The
 * short name has to be settled first, because the defaults for the other two names are derived
 * from it.
 */
package com.elronor.clustercontroller;

import com.dalrolia.haboob.util.NetUtil;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Creates a script or batch file that sets the
 * machine-specific network environment variables
 * used by the nodes running on this machine.
 *
 */
public class NetConfig
{
  /**
   * Declared ahead of the isWindows and localInetAddress initializers, which log while the class
   * loads; static initializers run in textual order, so placing this below them would leave logger
   * null at that point.
   */
  private static final Logger logger = Logger.getLogger(NetConfig.class);

  /**
   * The program's name
   */
  private static final String PROG_NAME = "netConfig";

  /**
   * This OS we are running
   */
  private static final boolean isWindows = isWindows();

  public static final String HEADER_COMMENT1 = "This script sets environment variables that are specific " +
                                               "to all nodes running on a particular machine.";

  /**
   * Reads the isWindows field, which is initialized textually above, so the header text matches
   * the script syntax chosen at class load.
   */
  public static final String HEADER_COMMENT2 = isWindows
    ? "It is named after the value of this machine's COMPUTERNAME environment variable."
    : "It is named based on the value returned by \"uname -n\" on this machine.";

  public static final String SHORT_NAME_COMMENT = "This is the network name by which other machines " +
                                                  "on the same domain know this machine.";

  /**
   * Variable names written into the script; other scripts that source the file read these exact
   * names.
   */
  public static final String SHORT_NAME_VAR = "CYC_SHORT_NETWORK_NAME";

  public static final String LONG_NAME_COMMENT1 = "This is the network name by which machines on other domains " +
                                                  "know this machine.";

  public static final String LONG_NAME_COMMENT2 = "Please add the domain suffix if it is missing.";

  public static final String LONG_NAME_VAR = "CYC_LONG_NETWORK_NAME";

  public static final String NETWORK_NAME_COMMENT1 = "This is the network name by which nodes in the cluster " +
                                                     "connect to nodes on this machine.";

  public static final String NETWORK_NAME_COMMENT2 = "It will generally be the short network name, " +
                                                     "but it can also be the long network name.";

  public static final String NETWORK_NAME_COMMENT3 = "In unusual network environments you may need " +
                                                     "to set this to a raw IP address.";

  public static final String NETWORK_NAME_VAR = "CYC_NETWORK_NAME";

  /**
   * Null when InetAddress.getLocalHost fails, in which case both name defaults fall back to
   * "localhost".
   */
  private static InetAddress localInetAddress = getLocalInetAddress();

  /**
   * Static so that main can set it before constructing, and all three prompt methods read it to
   * skip console input.
   */
  private static boolean noPrompt = false;

  private File scriptFile;
  private String machineName;
  private String shortNetworkName;
  private String longNetworkName;
  private String networkName;

  /**
   * The prompts must run in this order: promptForNetworkName defaults to shortNetworkName, and
   * getDefaultLongNetworkName may fall back to it.
   */
  private NetConfig ( String machineName )
    throws IOException
  {
    commonConstructor(machineName);
    shortNetworkName = promptForShortNetworkName();
    ConsoleUtil.writeln("Short network name: " + shortNetworkName);
    longNetworkName = promptForLongNetworkName();
    ConsoleUtil.writeln("Long network name: " + longNetworkName);
    networkName = promptForNetworkName();
    ConsoleUtil.writeln("Network name for connections between nodes: " + networkName);
  }

  /**
   * The three names are stored exactly as passed, with no prompting and no domain check.
   */
  private NetConfig ( String machineName, String shortNetworkName, String longNetworkName, String networkName )
    throws IOException
  {
    commonConstructor(machineName);
    this.shortNetworkName = shortNetworkName;
    this.longNetworkName = longNetworkName;
    this.networkName = networkName;
  }

  /**
   * Shared by both constructors; it sets machineName before getScriptFile, which builds the file
   * name from it.
   */
  private void commonConstructor ( String machineName )
    throws IOException
  {
    ConsoleUtil.writeln("Creating " + getMachineEnvScriptName("<machine_name>") +
                         " script containing machine-specific information.");
    this.machineName = machineName;

    getScriptFile();
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "exit is valid, this is invoked via command line or script.")
  private void getScriptFile()
    throws IOException
  {
    // The path is relative to the working directory; for example, machine name node1 gives
    // node1_environment.cmd on Windows and node1_environment elsewhere.
    scriptFile = new File(getMachineEnvScriptName(machineName));
    ConsoleUtil.writeln("Output file: " + scriptFile.getCanonicalPath());

    // Exits only when the file already exists and is read-only; a missing file passes here and is
    // created later by writeScript.
    if (scriptFile.exists() && ! scriptFile.canWrite())
    {
      String msg = "No write privileges for output file: " + scriptFile.getCanonicalPath();
      ConsoleUtil.writeln(msg);
      logger.error(msg);
      System.exit(1);
    }
  }

  private String promptForShortNetworkName()
  {
    String defaultShortNetworkName = getDefaultShortNetworkName();

    if (logger.isInfoEnabled())
    {
      logger.info("default short network name=" + defaultShortNetworkName);
    }

    if (noPrompt)
    {
      return defaultShortNetworkName;
    }

    ConsoleUtil.writeln("Enter the short name (without domain) by which this machine is known on your local network.");
    String name = ConsoleUtil.prompt2("(DEFAULT=" + defaultShortNetworkName + ")");

    // An empty reply, meaning the user just pressed Enter, selects the default.
    if ("".equals(name))
    {
      return defaultShortNetworkName;
    }

    return name;
  }

  private String promptForLongNetworkName()
  {
    String defaultLongNetworkName = getDefaultLongNetworkName();

    if (logger.isInfoEnabled())
    {
      logger.info("default long network name=" + defaultLongNetworkName);
    }

    if (noPrompt)
    {
       return defaultLongNetworkName;
    }

    String name;
    boolean useUnqualifiedName;

    // Repeats until the name contains a dot or the user confirms an unqualified name; declining
    // the confirmation asks for the name again.
    do
    {
      ConsoleUtil.writeln("Enter the long name (including domain) by which machines on other domains know this machine.");
      name = ConsoleUtil.prompt2("(DEFAULT=" + defaultLongNetworkName + ")");

      if ("".equals(name))
      {
        name = defaultLongNetworkName;
      }

      // A dot is taken as the sign of a domain; for example, host.example.com is returned at once,
      // while host leads to the confirmation prompt.
      if (name.indexOf('.') != -1)
      {
        return name;
      }

      useUnqualifiedName = ConsoleUtil.promptBool("The name \"" + name + "\" does not appear to include a domain. Continue anyway?");
    }
    while (!useUnqualifiedName);

    return name;
  }

  private String promptForNetworkName()
  {
    // Uses the short name already chosen, so the constructor must call promptForShortNetworkName
    // first.
    String defaultNetworkName = shortNetworkName;

    if (logger.isInfoEnabled())
    {
      logger.info("default network name=" + defaultNetworkName);
    }

    if (noPrompt)
    {
      return defaultNetworkName;
    }

    ConsoleUtil.writeln("Enter the network name by which nodes in the cluster connect to nodes on this machine.");
    ConsoleUtil.writeln("This will generally be the short network name, but it can also be the long network name.");
    ConsoleUtil.writeln("In unusual network environments you may need to set this to a raw IP address.");

    String name = ConsoleUtil.prompt2("(DEFAULT=" + defaultNetworkName + ")");

    if ("".equals(name))
    {
      return defaultNetworkName;
    }

    return name;
  }

  public static void main ( String[] args )
    throws IOException
  {
    NetConfig netConfig = null;

    // The first argument is always the machine name; the remaining arguments select the mode.
    if (args.length == 1)
    {
      netConfig = new NetConfig(args[0]);
    }
    else if (args.length == 2)
    {
      if (args[1].equals("-noPrompt"))
      {
        noPrompt = true;
        netConfig = new NetConfig(args[0]);
      }
      else
      {
        help();
      }
    }
    else if (args.length == 4)
    {
      netConfig = new NetConfig(args[0], args[1], args[2], args[3]);
    }
    else
    {
      ConsoleUtil.writeln("*** Incorrect invocation");
      help();
    }

    // Every invalid invocation goes through help(), which calls System.exit(1), so netConfig is
    // non-null whenever control gets here.
    try
    {
      if (netConfig != null)
      {
        netConfig.writeScript();
      }
    }
    catch (Throwable t)
    {
      String msg = "Error running netConfig: " + t.toString();
      logger.error(msg,t);
      ConsoleUtil.writeln(msg);
      System.exit(1);
    }

    // Printed only in -noPrompt mode, because only that mode accepted the defaults without showing
    // them for confirmation.
    if (noPrompt)
    {
      ConsoleUtil.writeln("If the default names shown above are incorrect for your network, please update");
      ConsoleUtil.writeln("the script by running netConfig and answering the prompts.");
    }

    System.exit(0);
  }

  private void writeScript()
    throws IOException
  {
    // The existing script is copied to the same path plus .bak before FileOutputStream truncates
    // the original.
    if (scriptFile.exists())
    {
      File backupFile = new File(scriptFile.getAbsolutePath() + ".bak");
      String msg = "Backing up original file to: " + backupFile.getAbsolutePath();
      ConsoleUtil.writeln(msg);

      if (logger.isInfoEnabled())
      {
        logger.info(msg);
      }

      FileUtil.copy(scriptFile, backupFile);
    }

    // Autoflush is true, so each println is flushed as it is written.
    PrintWriter pw = new PrintWriter(new FileOutputStream(scriptFile), true);
    writeScriptLines(pw);
    pw.close();
    String msg = "Wrote: " + scriptFile.getCanonicalPath();

    if (logger.isInfoEnabled())
    {
      logger.info(msg);
    }

    ConsoleUtil.writeln(msg);
  }

  /**
   * Writes the header, then three blocks, each made of comment lines, one variable assignment and
   * a blank line.
   */
  private void writeScriptLines (PrintWriter pw)
  {
    writeScriptComment(pw, HEADER_COMMENT1);
    writeScriptComment(pw, HEADER_COMMENT2);
    pw.println();
    writeScriptComment(pw, SHORT_NAME_COMMENT);
    writeScriptVar(pw, SHORT_NAME_VAR, shortNetworkName);
    pw.println();
    writeScriptComment(pw, LONG_NAME_COMMENT1);
    writeScriptComment(pw, LONG_NAME_COMMENT2);
    writeScriptVar(pw, LONG_NAME_VAR, longNetworkName);
    pw.println();
    writeScriptComment(pw, NETWORK_NAME_COMMENT1);
    writeScriptComment(pw, NETWORK_NAME_COMMENT2);
    writeScriptComment(pw, NETWORK_NAME_COMMENT3);
    writeScriptVar(pw, NETWORK_NAME_VAR, networkName);
    pw.println();
  }

  private void writeScriptComment ( PrintWriter pw, String commentText )
  {
    // Uses REM for a batch file and # for a shell script.
    pw.println(isWindows ? "REM " + commentText : "# " + commentText);
  }

  private void writeScriptVar ( PrintWriter pw, String varName, String varValue )
  {
    // For example, the Windows line is SET CYC_NETWORK_NAME=node1 and the Unix line is
    // CYC_NETWORK_NAME=node1; the value is written unquoted.
    String setLine = isWindows ? "SET " + varName + '=' + varValue : varName + '=' + varValue;
    pw.println(setLine);

    if (logger.isInfoEnabled())
    {
      logger.info(setLine);
    }
  }

  /**
   * Uses the local host name. A name with no dot, or a raw IP address, is returned unchanged; any
   * other name is passed through NetUtil.stripDomainSuffix.
   */
  private String getDefaultShortNetworkName()
  {
    String name = "localhost";

    if (localInetAddress == null)
    {
      return name;
    }

    name = localInetAddress.getHostName();

    if (name.indexOf(".") == -1 || NetUtil.isRawIp(name))
    {
      return name;
    }

    return NetUtil.stripDomainSuffix(name);
  }

  /**
   * If the canonical host name is a raw IP address, the short network name is used instead, so
   * shortNetworkName must already be set.
   */
  private String getDefaultLongNetworkName()
  {
    String defaultLongNetworkName = "localhost";

    if (localInetAddress != null)
    {
      defaultLongNetworkName = localInetAddress.getCanonicalHostName();

      if (NetUtil.isRawIp(defaultLongNetworkName))
      {
        defaultLongNetworkName = shortNetworkName;
      }
    }

    return defaultLongNetworkName;
  }

  /**
   * An UnknownHostException is logged rather than thrown, so class loading goes on and
   * localInetAddress stays null.
   */
  private static InetAddress getLocalInetAddress()
  {
    try
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Calling InetAddress.getLocalHost()");
      }

      return InetAddress.getLocalHost();
    }
    catch (UnknownHostException e)
    {
      logger.error("Error calling InetAddress.getLocalHost(): " + e.toString());
    }

    return null;
  }

  /**
   * Also called with the placeholder <machine_name> to show the naming pattern in the startup
   * message.
   */
  private static String getMachineEnvScriptName( String namePrefix )
  {
    return isWindows ? namePrefix + "_environment.cmd" : namePrefix + "_environment";
  }

  private static boolean isWindows()
  {
    // Detects Windows by a ";" path separator; the result is also printed to the console when the
    // class loads.
    String pathSeparator = System.getProperty("path.separator");
    boolean isWindows = ";".equals(pathSeparator);
    String msg = "Your operating system is: " + (isWindows ? "Windows" : "UNIX");

    if (logger.isInfoEnabled())
    {
      logger.info(msg);
    }

    ConsoleUtil.writeln(msg);
    return isWindows;
  }

  /**
   * Always exits with status 1, so no caller continues after it returns control.
   */
  private static void help()
  {
    ConsoleUtil.writeln("There are three ways to invoke this program:");
    ConsoleUtil.writeln("netConfig              (no arguments; prompts for values)");
    ConsoleUtil.writeln("netConfig -noPrompt    (assumes defaults for all values)");
    ConsoleUtil.writeln("netConfig short_network_name long_network_name network_name");
    System.exit(1);
  }
}

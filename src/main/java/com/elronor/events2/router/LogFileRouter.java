package com.elronor.events2.router;

import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.util.XmlUtil;
import com.elronor.util.Substituter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * A router which sends events to a log file.  The file is size limited and is
 * rolled over on a configurable schedule, or when it reaches a configurable
 * maximum size.
 */
public class LogFileRouter
   extends OutboundEventRouter
{

   //
   // Private Attributes
   //

   /** A thread-unsafe (i.e. one per thread) date format for this logger */
   private DateFormat dateFormat;

   /** Current file */
   private File file;

   /** Used to limit the log file's size */
   private long fileSize;

   /** The size of JVM's newline in # of characters */
   private int newlineSize;

   /** Thread-unsafe (i.e. one per thread) writer sending events to the log */
   private PrintWriter out;

   /** Indicates if our output stream is to a file */
   private boolean isFile;

   /** Used to trigger log file rolling at certain times */
   private Timer rollTimer;

   //
   // Private Constants
   //

   /** Default value for the output file */
   private static final String DEFAULT_FILE = null;

   /** Default value for whether or not to start with a roll over log file */
   private static final boolean DEFAULT_ROLLONSTART = false;

   /** Default for whether or not to flush logger on writes */
   private static final boolean DEFAULT_AUTOFLUSH = false;

   /** Default value for using GMT time in log messages */
   private static final boolean DEFAULT_GMT = false;

   /** Default log file size limit */
   private static final long DEFAULT_MAXFILESIZE = Long.MAX_VALUE;

   /** By default there is no limit to the number of backups */
   private static final int DEFAULT_MAXBACKUPFILES = Integer.MAX_VALUE - 1;

   /** Default value for the depth of extended content to log */
   private static final int DEFAULT_MAXCONTENTDEPTH = Integer.MAX_VALUE;

   /** Default value for logging roll times */
   private static final String DEFAULT_ROLLTIMES = null;

   /** File Xml attribute */
   private static final String ATTRIBUTE_FILE = "file";

   /** RollOnStart Xml attribute */
   private static final String ATTRIBUTE_ROLLONSTART = "rollOnStart";

   /** AutoFlush Xml attribute */
   private static final String ATTRIBUTE_AUTOFLUSH = "autoFlush";

   /** Use GMT times Xml attribute */
   private static final String ATTRIBUTE_GMT = "gmt";

   /** MaxFileSize Xml attribute */
   private static final String ATTRIBUTE_MAXFILESIZE = "maxFileSize";

   /** MaxBackupFiles Xml attribute */
   private static final String ATTRIBUTE_MAXBACKUPFILES = "maxBackupFiles";

   /** MaxContentDepth Xml attribute */
   private static final String ATTRIBUTE_MAXCONTENTDEPTH = "maxContentDepth";

   /** RollTimes Xml attribute */
   private static final String ATTRIBUTE_ROLLTIMES = "rollTimes";

   /** Attribute variable NodeName */
   private static final String VARIABLE_NODENAME = "nodeName";

   /** Attribute varialbe HostName */
   private static final String VARIABLE_HOSTNAME = "hostName";

   /** Default date format for event time stamps */
   private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

   private static final Logger logger = Logger.getLogger("com.elronor.events2.router.LogFileRouter");

   //
   // Configuration Parameters
   //

   /** Full absolute or relative pathname of file to log to, or null if stdout */
   private String fileName;

   /** If true log file will be rolled over on event router startup. */
   private boolean rollOnStart;

   /** If true the output stream is flushed every time a message is logged */
   private boolean autoFlush;

   /** If true then log file times are output in GMT time */
   private boolean gmt;

   /** Maximum size log file can become before it is rolled over */
   private long maxFileSize;

   /** Maximum number of backup files to create before deleting the oldest */
   private int maxBackupFiles;

   /** Maximum depth for the extended content in the event to log */
   private int maxContentDepth;

   /** Times at which to roll over the log file */
   private String rollTimes;

   //
   // Constructors
   //

   /**
    * Constructs a new log file router.
    */
   public LogFileRouter()
   {
      // Do standard initialization
      initialize();

      // Set the default parameter values
      setDefaultParameterValues();
   }

   //
   // Public Methods
   //

   /**
    * Rolls over the log file if necessary
    * @return true if successful.
    * @throws EventRouterException If unable to open the log file.
    */
   protected synchronized boolean onStart()
      throws EventRouterException
   {
      // Rolling happens before the writer is opened, so the new log starts from an empty file
      // instead of appending to the old one. It only has an effect when the configuration named a
      // file.
      if (rollOnStart)
      {
         rollLogFile();
      }

      // The writer appends, so fileSize is seeded from the existing file's length and the
      // maxFileSize check counts what is already on disk.
      openLogFile();

      // Started only after the file is open; a malformed rollTimes value throws from here.
      startRollTimer();

      return true;
   }

   /**
    * Stops logging to the log file.
    * @return true if successful.
    */
   protected synchronized boolean onStop()
   {
      // Scheduled rolls are cancelled before the writer is closed. This method and rollLogFile
      // both lock the router, so a roll cannot run in between.
      stopRollTimer();

      closeLogFile();

      return true;
   }

   /**
    * The default logging implementation logs each event to the log file
    * configured for this event router, and rolls over the log file if necessary.
    * @param event The event whose details to log.
    */
   public synchronized void onEvent(Event event)
   {
      // Don't do anything unless is started
      if (!isStarted())
      {
         // Events arriving while not started are dropped, not queued.
         return;
      }

      // Roll the file if the maximum size has been reached
      rollLogFileIfOversized();

      // Log the event
      logEvent(event);
   }

   /**
    * Logs the given event.
    * @param event The event whose text to log.
    */
   protected void logEvent(Event event)
   {
      // Builds one line: timestamp, level name, type name, metadata text and extended content,
      // separated by single spaces. Blank parts are left out.
      StringBuffer sb = new StringBuffer();
      // dateFormat is a shared SimpleDateFormat, which is not thread-safe; this is reached through
      // the synchronized onEvent.
      sb.append(dateFormat.format(event.getTimestamp()));
      append(sb, event.getEventLevel().getName());
      append(sb, event.getEventType().getName());
      // The event's metadata processor must be a TextMetadataProcessor, or the cast in
      // getMetadataContentString throws.
      append(sb, getMetadataContentString(event));
      append(sb, getExtendedContentString(event));
      writeLine(sb.toString());
   }

   /**
    * Returns the text content of an event's metadata section.
    * @param event The event whose metadata text to return.
    * @return The text of the metadata section of the given event.
    */
   protected String getMetadataContentString(Event event)
   {
      // Get the metadata section of the event
      return ((TextMetadataProcessor) getMetadataProcessor(event)).getText();
   }

   /**
    * Returns the text content of an event's extended content section.
    * @param event The event whose extended content to return.
    * @return The text of the extended content section of the given event.
    */
   protected String getExtendedContentString(Event event)
   {
      // With no extended content this returns an empty string, which append then skips. Otherwise
      // nesting is cut at maxContentDepth.
      return (event.getExtendedContent() == null)
         ? ""
         : event.getExtendedContent().toString(maxContentDepth);
   }

   /**
    * Appends a given string to an existing buffer, separating the the two with
    * a space.  If the given string is blank then it is not appended.
    * @param sb The existing buffer to append to.
    * @param string The string to append.
    */
   protected void append(StringBuffer sb, String string)
   {
      // Null, empty and whitespace-only strings are skipped, so no doubled or trailing separator
      // appears.
      if (!StringUtil.isNullEmptyOrBlank(string))
      {
         sb.append(' ').append(string);
      }
   }

   //
   // Helper Methods
   //

   /**
    * Initializes the router after construction.
    */
   protected void initialize()
   {
      // Get the size of the system line separator (newline)
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      pw.println();
      // Measures the platform line separator by printing it: 1 for "\n", 2 for "\r\n". writeLine
      // adds this to each line's length when tracking fileSize.
      this.newlineSize = sw.toString().length();
   }

   /**
    * Sets configuration parameters for this event router.
    * @param parameters XML document specifying parameters for this event router.
    */
   protected synchronized void onSetConfiguration(Element parameters)
   {
      // Set default values for parameters
      setDefaultParameterValues();

      // Attempt to parse input parameters
      if (parameters != null)
      {
         // Without parameters the defaults just set stay in force.
         parseParameters(parameters);
      }

      // Computed after parsing and substitution. A null or blank file name sends output to
      // standard out, and rolling and roll timers are then skipped.
      isFile = !StringUtil.isNullEmptyOrBlank(fileName);

      // Set date formatter or GMT time if called for
      if (gmt)
      {
         // setDefaultParameterValues has just created a new dateFormat, so turning gmt off later
         // returns to the default time zone.
         dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
   }

   /**
    * Sets default parameter values.
    */
   protected void setDefaultParameterValues()
   {
      // Every field is reset, both at construction and on each reconfiguration. An attribute left
      // out of a new configuration therefore falls back to its default, not to its previous value.
      fileName = DEFAULT_FILE;
      rollOnStart = DEFAULT_ROLLONSTART;
      autoFlush = DEFAULT_AUTOFLUSH;
      gmt = DEFAULT_GMT;
      maxFileSize = DEFAULT_MAXFILESIZE;
      maxBackupFiles = DEFAULT_MAXBACKUPFILES;
      maxContentDepth = DEFAULT_MAXCONTENTDEPTH;
      rollTimes = DEFAULT_ROLLTIMES;
      dateFormat = new SimpleDateFormat(DATE_FORMAT);

      if (logger.isDebugEnabled())
      {
         logger.debug("Set default parameters for " + this + ": " + parametersAsString());
      }
   }

   /**
    * Parses the given parameters and sets their values.
    * @param parameters XML document specifying parameters for this event router.
    */
   protected void parseParameters(Element parameters)
   {
      // Set parameters
      fileName = XmlUtil.getAttribute(parameters, ATTRIBUTE_FILE);
      // The defaults just set are the fallback when an attribute is absent.
      rollOnStart = XmlUtil.getBooleanAttribute(parameters, ATTRIBUTE_ROLLONSTART, rollOnStart);
      gmt = XmlUtil.getBooleanAttribute(parameters, ATTRIBUTE_GMT, gmt);
      autoFlush = XmlUtil.getBooleanAttribute(parameters, ATTRIBUTE_AUTOFLUSH, autoFlush);
      maxFileSize = XmlUtil.getLongAttribute(parameters, ATTRIBUTE_MAXFILESIZE, maxFileSize);
      // Floor of 100: a configured "10" becomes 100. The size is counted in characters, not bytes.
      maxFileSize = Math.max(100, maxFileSize);
      maxBackupFiles = XmlUtil.getIntegerAttribute(parameters, ATTRIBUTE_MAXBACKUPFILES, maxBackupFiles);
      maxContentDepth = XmlUtil.getIntegerAttribute(parameters, ATTRIBUTE_MAXCONTENTDEPTH, maxContentDepth);
      // Only fileName goes through variable substitution below; rollTimes is used as read.
      rollTimes = XmlUtil.getAttribute(parameters, ATTRIBUTE_ROLLTIMES);
      // add Nodename to the log file name
      fileName = prependNodeName(fileName);
      // Final check by substituting the variable
      substituteParameters();

      if (logger.isDebugEnabled())
      {
         logger.debug("Parsed parameters for " + this + ": " + parametersAsString());
      }
   }

   /*
    * Add Node name to the file name upfront... if it doesn't exist already
    */
   private String prependNodeName(String filePathName)
   {
      String returnValue = filePathName;
      // A null file name (standard out) passes through unchanged.
      if (filePathName != null)
      {
         File tempFile = new File(filePathName);
         String path = tempFile.getParent();
         String filename = tempFile.getName();
         String value1 = filename.toLowerCase();
         String value2 = (new StringBuilder()).append('%').append(VARIABLE_NODENAME).append('%').toString().toLowerCase();
         // The %nodeName% check ignores case, so "%NodeName%" in the name counts as present and no
         // prefix is added. Example: "logs/events.log" becomes "logs" + File.separator +
         // "%nodeName%_events.log".
         if (-1 == value1.lastIndexOf(value2))
         {
            StringBuilder sb = new StringBuilder();
            // A bare file name has no parent directory to keep
            if (path != null)
            {
               sb.append(path).append(File.separator);
            }
            returnValue = sb.append('%').append(VARIABLE_NODENAME).append('%').append('_').append(filename).toString();
         }
      }
      return returnValue;
   }

   /**
    * Substitutes the following variables in the parameters (note that they
    * *are* case-sensitive):<br><br>
    * <ul>
    *    <li>%nodeName% is replaced with the name of this node
    *    <li>%hostName% is replaced with the TCP/IP host name of this node
    * </ul>
    */
   protected void substituteParameters()
   {
      // '%' is the variable delimiter, matching the %nodeName% form that prependNodeName inserts.
      Substituter substituter = new Substituter('%');

      substituter.set(VARIABLE_NODENAME, Event.getLocalNode());
      substituter.set(VARIABLE_HOSTNAME, Event.getHostName());

      if (fileName != null)
         fileName = substituter.process(fileName);
   }

   /**
    * Returns a string containing the configuration information for this router,
    * namely the parameter values used for output by this router.
    * @return A string containing the configuration information for this router.
    */
   protected String parametersAsString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("fileName(");
      sb.append(fileName);
      sb.append(')');
      sb.append(" rollOnStart(");
      sb.append(rollOnStart);
      sb.append(')');
      sb.append(" gmt(");
      sb.append(gmt);
      sb.append(')');
      sb.append(" autoFlush(");
      sb.append(autoFlush);
      sb.append(')');
      sb.append(" maxFileSize(");
      sb.append(maxFileSize);
      sb.append(')');
      sb.append(" maxBackupFiles(");
      sb.append(maxBackupFiles);
      sb.append(')');
      sb.append(" maxContentDepth(");
      sb.append(maxContentDepth);
      sb.append(')');
      sb.append(" rollTimes(");
      sb.append(rollTimes);
      sb.append(')');
      return sb.toString();
   }

   /**
    * Opens the file to log to.
    * @throws EventRouterException If unable to open the specified log file.
    */
   protected void openLogFile()
      throws EventRouterException
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Opening log file for " + this);
      }

      // For a file, getPrintWriter also sets file, whose length gives the starting size below.
      out = getPrintWriter();
      fileSize = 0;
      if (file != null)
      {
         fileSize = file.length();
      }
      // The start marker goes through writeLine, so it counts toward fileSize.
      logTimeZone("Logging.Started");
   }

   /**
    * Closes the log file.
    */
   protected void closeLogFile()
   {
      if (logger.isDebugEnabled())
      {
         logger.debug("Closing log file for " + this);
      }

      // Written before closing so the stop marker lands in the file being closed.
      logTimeZone("Logging.Stopped");
      if (isFile() && out != null)
      {
         // Standard out is never closed, only released.
         out.close();
      }
      // With out null, writeLine drops lines until the log is reopened.
      out = null;
   }

   /**
    * Outputs a line containing timezone information.
    * @param event The event we want to log the timezone information about, i.e.
    * "Logging.Started", "Logging.Stopped", etc.
    */
   protected void logTimeZone(String event)
   {
      writeLine(dateFormat.format(new Date()) +
                ' ' + EventLevel.HIGH.getName() +
                ' ' + event +
                " TimeZone(" + dateFormat.getTimeZone().getID() + ')');
   }

   /**
    * Prints the given string with a newline to the buffer.
    * @param string The string to write to the log file.
    */
   protected synchronized void writeLine(String string)
   {
      // Lines written while no writer is open are discarded.
      if (out != null)
      {
         out.println(string);
         // Characters plus separator length. Multi-byte encodings make the real file larger than
         // this count.
         fileSize += string.length() + newlineSize;
      }
   }

   /**
    * Indicates whether or not the given router is logging to a file.
    * @return true if it is logging to a file, false if to standard out.
    */
   protected boolean isFile()
   {
      return this.isFile;
   }

   /**
    * Returns a print writer to the log file or to standard out.
    * @return A print writer.
    * @throws EventRouterException If unable to open the event log file for writing.
    */
   protected PrintWriter getPrintWriter()
      throws EventRouterException
   {
      // With autoFlush false, lines stay buffered until the writer is closed or the log rolls.
      return isFile
         ? new PrintWriter(getFileWriter(), autoFlush)
         : new PrintWriter(System.out, autoFlush);
   }

   /**
    * Returns a file writer for this event router's log file.
    * @return A file writer for the log file for this event router.
    * @throws EventRouterException If unable to open the event log file.
    */
   protected FileWriter getFileWriter()
      throws EventRouterException
   {
      try
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Getting file writer for file " + fileName + " for " + this);
         }

         // Kept in a field so openLogFile can read the existing length.
         file = new File(fileName);
         File parentDir = file.getParentFile();

         // Try to create the directory
         if (parentDir != null && !parentDir.exists() && !file.getParentFile().mkdirs())
         {
            // A failed mkdirs is only logged; the FileWriter below then fails and is reported as
            // an EventRouterException.
            logger.warn("Unable to created directory: " + parentDir);
         }

         // Create a file writer in append mode
         return new FileWriter(file, true);
      }
      catch (IOException ioe)
      {
         String error= "Unable to get output stream for file " +
             '"' + fileName + '"' + " for " + this;

         // Log the error
         logger.error(error, ioe);

         // Throw an exception to inform who called open()
         throw new EventRouterException(error, ioe);
      }
   }

   /**
    * If our log file is oversized, i.e. fileSize >= maxFileSize, rolls it over.
    */
   protected void rollLogFileIfOversized()
   {
      // Checked before each write, so the file may pass maxFileSize by one line before it rolls.
      // With the default Long.MAX_VALUE it never rolls on size.
      if (isFile() && fileSize >= maxFileSize)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Rolling oversized " + fileSize + "-byte log file for " + this);
         }

         rollLogFile();
      }
   }

   /**
    * Rolls the log file over if not using stdout.  Calling this method has no
    * effect if the router is not logging to a log file.
    */
   protected synchronized void rollLogFile()
   {
      if (!isFile())
      {
         return;
      }

      // Order: close the writer, shift existing files up one number, delete numbers above
      // maxBackupFiles, then reopen. With maxBackupFiles 3, files .4 and above are removed. The
      // default Integer.MAX_VALUE - 1 keeps maxBackupFiles + 1 from overflowing.
      if (logger.isDebugEnabled())
      {
         logger.debug("Rolling log file " + fileName);
      }

      // Close the log file
      if (isStarted())
      {
         // Only an open log is closed.
         closeLogFile();
      }

      // Rename any backups
      renameFile(fileName);

      // Delete any old backup files
      deleteFiles(fileName, maxBackupFiles + 1);

      // Reopen the log file
      if (isStarted())
      {
         try
         {
            // Reopening resets fileSize from the fresh file and writes a new start marker.
            openLogFile();
         }
         catch (EventRouterException ere)
         {
            // On failure out stays null, so events are dropped until a later roll or restart
            // succeeds.
            logger.error("Unexpected error opening log file after rolling it in " + this, ere);
         }
      }
   }
   /**
    * Finds the next available file in the series for the given file name.
    * @param fileName The file name whose backup to rename.
    */
   protected void renameFile(String fileName)
   {
      List files = new ArrayList();

      files.add(new File(fileName));

      // Collects the base name, then .1, .2 and so on, up to and including the first name that
      // does not exist. That last name is the free slot.
      while (((File)files.get(files.size() - 1)).exists())
      {
         files.add(new File(fileName + '.' + files.size()));
      }

      // Renames run from the highest number down so each target is already free. Example: log and
      // log.1 exist, so log.1 becomes log.2, then log becomes log.1.
      for (int i = files.size() - 1; i > 0; --i)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Renaming file " + files.get(i - 1) + " to " + files.get(i));
         }

         // A failed rename is only logged; the remaining renames still run.
         if (!((File)files.get(i - 1)).renameTo((File)files.get(i)))
         {
            logger.warn("Unable to rename file " + files.get(i - 1) + " to " + files.get(i));
         }
      }
   }

   /**
    * Deletes the series of files with the given file name and backup numbers
    * greater than or equal to the given startingExtension, rolling numbers as
    * necessary to be sure to delete the entire series.
    * @param fileName The base file name to delete a series of backups for.
    */
   protected void deleteFiles(String fileName, int startingExtension)
   {
      int i = startingExtension;

      File file = new File(fileName + '.' + i);

      // Stops at the first missing number, so files beyond a gap in the series are left alone.
      while (file.exists())
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Deleting file " + file);
         }

         // A failed delete is logged and the loop moves on to the next number.
         if (!file.delete())
         {
            logger.warn("Unable to delete file: " + file.getAbsolutePath());
         }

         file = new File(fileName + '.' + ++i);
      }
   }

   /**
    * Starts the timer which causes roll-overs to occur at given times.
    * @throws EventRouterException Problem with roll times, i.e. invalid format.
    */
   protected void startRollTimer()
      throws EventRouterException
   {
      // Only file output with a non-blank rollTimes gets a timer.
      if (isFile() && !StringUtil.isNullEmptyOrBlank(rollTimes))
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Starting roll timer for " + this);
         }

         // Make the timer thread a daemon
         this.rollTimer = new Timer(true);

         // Schedule tasks for each time of day specified
         Date[] dates = getRollDates(rollTimes);
         for (int i = 0; i < dates.length; i++)
         {
            if (logger.isDebugEnabled())
            {
               logger.debug("Adding " + dates[i] + " to roll timer schedule for " + this);
            }

            // One task per distinct time; each task schedules its own run for the next day.
            rollTimer.schedule(new RollTask(dates[i]), dates[i]);
         }
      }
   }

   /**
    * Stops the roll timer if not already stopped.
    */
   protected void stopRollTimer()
   {
      if (rollTimer != null)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Stopping roll timer for " + this);
         }

         rollTimer.cancel();
         // Cleared so a later start creates a new timer.
         this.rollTimer = null;
      }
   }

   /**
    * Parses a comma-delimited string specifying times of day to roll over the
    * log file and returns an array of times to perform those roll-overs.
    * @param specString The string specifying times of day to roll over.
    * @return An array of times indicating when to perform roll-overs.
    * @throws EventRouterException If the times can not be parsed for any reason.
    */
   protected Date[] getRollDates(String specString)
      throws EventRouterException
   {
      // One reference time is used for every token.
      Date now = new Date();

      // A set, so a time repeated in the spec schedules only one task.
      Set rollDates = new HashSet();

      // Parse each hh:mm time token
      String[] times = split(specString, ",");
      for (int i = 0; i < times.length; i++)
      {
         // StringTokenizer skips empty tokens, so "1:30,,2:00" yields two times.
         String[] time = split(times[i].trim(), ":");

         // Check how many fields there are
         if (time.length != 2)
         {
            // Rejects values such as "1330" or "1:30:00".
            String error = "Roll time " + '"' + times[i] + '"' + " is not of the form hh:mm";
            logger.error(error);
            throw new EventRouterException(error);
         }

         // Calendar initialized to now
         Calendar calendar = null;
         try
         {
            // There is no range check. Calendar is lenient by default, so "25:00" becomes 01:00 on
            // the following day.
            int hour24 = Integer.parseInt(time[0]);
            int minutes = Integer.parseInt(time[1]);

            calendar = Calendar.getInstance();

            // Initialize according to local or GMT times
            if (gmt)
            {
               // With gmt the hh:mm is read as GMT, matching the log's timestamps.
               calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            // Set the time of day for this roll date
            calendar.set(Calendar.HOUR_OF_DAY, hour24);
            calendar.set(Calendar.MINUTE, minutes);
         }
         catch (NumberFormatException nfe)
         {
            String error = "Unable to parse roll time " + '"' + times[i] + '"';
            logger.error(error, nfe);
            throw new EventRouterException(error, nfe);
         }

         // Always set seconds and milliseconds to 0
         calendar.set(Calendar.SECOND, 0);
         calendar.set(Calendar.MILLISECOND, 0);

         // If the roll date is before current time then roll over one day
         while (calendar.getTime().before(now))
         {
            // Example: at 14:00, a spec of 13:30 is already past today and moves to 13:30
            // tomorrow. A time equal to now is not before it and fires at once.
            calendar.add(Calendar.DATE, 1);
         }

         // Add the date to the list of roll dates
         rollDates.add(calendar.getTime());
      }

      return (Date[])rollDates.toArray(new Date[rollDates.size()]);
   }

   /**
    * Splits a string into its component tokens.  Similar to the Perl split()
    * function.
    * @param s The string to split into tokens.
    * @param delim The string delimiting the tokens.
    * @return An array of the tokens in the given string.
    */
   protected String[] split(String s, String delim)
   {
      List results = new ArrayList();

      // Each character in delim is a separator on its own, and consecutive separators produce no
      // empty tokens.
      StringTokenizer st = new StringTokenizer(s, delim);
      while (st.hasMoreTokens())
      {
         results.add(st.nextToken());
      }

      return (String[])results.toArray(new String[results.size()]);
   }

   /**
    * Returns the thread-unsafe date format for this logger.  Note that there is
    * one date format per logger in order to decrease creation (i.e. startup)
    * time; this means that access to the date format <b>must</b> be made only
    * from <b>synchronized</b> methods.
    * @return The date format this file router uses to format event timestamps.
    */
   protected DateFormat getDateFormat()
   {
      return this.dateFormat;
   }

   //
   // Inner Classes
   //

   /**
    * A task used to roll over the log file at a given time of day.
    */
   protected class RollTask
      extends TimerTask
   {

      //
      // Protected Attributes
      //

      /** The time at which to roll the log file */
      private Date rollTime;

      /** The timer in use when this task was created */
      private Timer timer = rollTimer;

      //
      // Constructors
      //

      /**
       * Constructs a roll over task with a given time to roll the log file.
       */
      public RollTask(Date rollTime)
      {
         this.rollTime = rollTime;
      }

      //
      // Public Methods
      //

      /**
       * Rolls over the log file.  When finished, reschedules a roll at the next
       * time.
       */
      public void run()
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("Performing scheduled roll of log file");
         }

         // rollLogFile locks the router, so a timed roll cannot interleave with onEvent.
         rollLogFile();

         // The next run is computed from the scheduled time, not the current time, so a late run
         // does not push later rolls back.
         reschedule();
      }

      //
      // Helper Methods
      //

      /**
       * Reschedules a roll for tomorrow at the same time.
       */
      private void reschedule()
      {
         // Get the current time
         Calendar nextRollTime = Calendar.getInstance();

         // Initialize it with the last scheduled roll time
         nextRollTime.setTime(rollTime);

         // Add a day to it
         nextRollTime.add(Calendar.DATE, 1);

         if (logger.isDebugEnabled())
         {
            logger.debug("Rescheduling roll task from " + rollTime + " to " + nextRollTime.getTime());
         }

         // Reschedule the roll task, only on the timer it came from if that timer is still running
         synchronized (LogFileRouter.this)
         {
            if (rollTimer == timer)
            {
               rollTimer.schedule(new RollTask(nextRollTime.getTime()), nextRollTime.getTime());
            }
         }
      }
   }
}

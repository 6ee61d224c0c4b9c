/*
 * Log writes each message whose severity passes the current level to any mix of four destinations:
 * standard output, a rotating main file, a rotating error file and a caller-supplied stream. Each
 * line gets an optional time stamp, thread name and class name prefix. Instances are built
 * directly, from a Properties object, or through createInstance, which caches them by properties
 * path or caller name in a shared table. A separate static slot holds one instance, set with
 * setInstance. Once a file reaches the line limit, writing moves to base_1, base_2 and so on up to
 * the highest wrap number, then back to base_1, and the reused file starts empty.
 */
package com.elronor.util;

import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A class for logging
 * Supports various log levels and output destinations.
 */
	
	public class Log implements Logger
	{
		/**
		 * Lower numbers are more severe. log() drops any message whose number exceeds _logLevel,
		 * so at LOG_INFO only debug messages are dropped.
		 */
		public static final int LOG_DEBUG = 4;
		public static final int LOG_INFO  = 3;
		public static final int LOG_ERROR = 2;
		public static final int LOG_FATAL = 1;

		/**
		 * _log is filled only by setInstance. _logs caches what createInstance builds, keyed by
		 * properties path or name.
		 */
		private static Log _log = null;
		private static Hashtable _logs = new Hashtable();

		/**
		 * The base files keep the name given at setup. _logFile and _errorLogFile name the file
		 * now being written, which after rotation is the base name plus "_" and the wrap number.
		 */
		private File _baseLogFile = null;
		private File _baseErrorLogFile = null;
		private File _logFile = null;
		private File _errorLogFile = null;

		private OutputStream _outputStream = null;
		private boolean _useConsole = true;
		private boolean _useFile = false;
		private boolean _useStream = false;
		private boolean _useThreadName = false;
		private boolean _useTimeStamp = true;
		private boolean _useMilliseconds = false;
		private boolean _useClassName = false;
		private boolean _keepErrors = false;
		private int _logLevel = LOG_INFO;
		private PrintWriter _printWriter = null;
		
		/**
		 * Wrap counters start at 0, so the first rotation moves from the unsuffixed base file to
		 * base_1. The line counters reset on every rotation.
		 */
		private int _wrapNum = 0;
		private int _errorWrapNum = 0;
		private int _fileLinesWritten = 0;
		private int _errorFileLinesWritten = 0;
		
		/**
		 * With the default of 2 the sequence is base, base_1, base_2, base_1, base_2, and so on.
		 */
		private int _maxFileLines = 50000;	// default to 50,000
		private int _highestWrapNum = 2;	// log files will wrap from log_1 to log_2, back to log_1

	public      Log()
	{
	}

	public      Log(File logFile)
	{
		initializeFile(logFile);
	}

	/**
	 * The stream is stored but not written to until useStream(true) is called, because _useStream
	 * starts false.
	 */
	public      Log(File logFile, OutputStream stream)
	{
		initializeFile(logFile);
		_outputStream = stream;
	}

	public      Log(OutputStream stream)
	{
		_outputStream = stream;
	}

	/**
	 * Each property is applied only when present. Wrap and line values that are not integers are
	 * skipped silently. No property enables stream output.
	 */
	public      Log(Properties props)
	{
		String valStr = props.getProperty("LogFile");
		if (null != valStr)
		{
			initializeFile(new File(valStr));
		}
		
		valStr = props.getProperty("LogKeepErrors");
		if (null != valStr)
		{
			keepErrors(new File(valStr));
		}
		
		valStr = props.getProperty("LogLevel");
		if (null != valStr)
		{
			setLogLevel(valStr);
		}
		
		valStr = props.getProperty("LogHighestWrapNum");
		if (null != valStr)
		{
			try {
				int num = Integer.parseInt(valStr);
				setHighestWrapNum(num);
			} catch (NumberFormatException nfe) {
				;
			}
		}
		
		valStr = props.getProperty("LogMaxFileLines");
		if (null != valStr)
		{
			try {
				int num = Integer.parseInt(valStr);
				setMaxFileLines(num);
			} catch (NumberFormatException nfe) {
				;
			}
		}
		
		valStr = props.getProperty("LogUseClassName");
		if (null != valStr)
		{
			useClassName(yesNoToBool(valStr));
		}
		
		valStr = props.getProperty("LogUseConsole");
		if (null != valStr)
		{
			useConsole(yesNoToBool(valStr));
		}
		
		valStr = props.getProperty("LogUseThreadName");
		if (null != valStr)
		{
			useThreadName(yesNoToBool(valStr));
		}
		
		valStr = props.getProperty("LogUseTimeStamp");
		if (null != valStr)
		{
			useTimeStamp(yesNoToBool(valStr));
		}
		
		valStr = props.getProperty("LogUseMilliseconds");
		if (null != valStr)
		{
			useMilliseconds(yesNoToBool(valStr));
		}
	}

	public synchronized void     closeFile()
	{
		if (false == _useFile)
		{
			return;
		}
		_printWriter.close();
		_useFile = false;
	}

    /**
     * A cache hit returns the earlier instance without rereading the file. A path with no parent,
     * such as "log.properties", is looked up as a system classpath resource, and any other path is
     * opened from disk. A load failure throws, and nothing is cached.
     */
    public static synchronized Log createInstance(File propertiesFile)
    throws FileNotFoundException, IOException
	{
		// Attempt to return previously created instance
		String filePath = propertiesFile.getPath();
		Log l = (Log)_logs.get(filePath);
		if (null != l)
		{
			return l;
		}
		
		// Load properties from file
		Properties props = new Properties();

		boolean loadFromClassPath = (null == propertiesFile.getParent());

		InputStream iStream = null;
		try
		{
			if (loadFromClassPath)
			{
				iStream = ClassLoader.getSystemResourceAsStream(filePath);				
				if (null == iStream)
				{
					throw new IOException("Properties file not found in CLASSPATH: "
						+ filePath);
				}
			}
			else
			{
				iStream = new FileInputStream(filePath);
			}
			
			props.load(iStream);
			iStream.close();
		
			// Create new log instance and save it for future calls to createInstance()
			l = new Log(props);
			_logs.put(filePath, l);
		
		}
		finally
		{
			IoUtil.close(iStream);
		}
		
		return l;
	}


    /**
     * An existing entry under the name is returned as is, and props is then ignored.
     */
    public static synchronized Log createInstance(Properties props, String name)
	{
		// Attempt to return previously created instance
		Log l = (Log)_logs.get(name);
		if (null != l)
		{
			return l;
		}
		
		// Create new log instance and save it for future calls to createInstance()
		l = new Log(props);
		_logs.put(name, l);
		
		return l;
	}


	/**
	 * The Throwable overloads log the whole printed stack trace as one message at the matching
	 * level.
	 */
	public void     debug(Throwable t)
	{
		debug(getStackTrace(t));
	}

	public void     debug(String str)
	{
		log(LOG_DEBUG, str);
	}

	public void     error(Throwable t)
	{
		error(getStackTrace(t));
	}

	public void     error(String str)
	{
		log(LOG_ERROR, str);
	}

	public void     fatal(Throwable t)
	{
		fatal(getStackTrace(t));
	}

	public void     fatal(String str)
	{
		log(LOG_FATAL, str);
	}

	public int      getHighestWrapNum()
	{
		return _highestWrapNum;
	}

	/**
	 * This returns null until setInstance is called; createInstance never fills this slot.
	 */
	public static Log getInstance()
	{
		if ( _log!=null )
		{
			return _log;
		}
		else
		{
			return null;
		}
	}

	public int		getMaxFileLines()
	{
		return _maxFileLines;
	}

	/**
	 * For example, with a highest wrap number of 2 and a current count of 2, the count wraps to 1
	 * and the file becomes base_1. A highest wrap number of 0 or less keeps reusing base_1.
	 */
	private void getNextErrorLogName()
	{
		_errorWrapNum++;
		if (_errorWrapNum > _highestWrapNum)
		{
			_errorWrapNum = 1;
		}
		_errorLogFile = new File(_baseErrorLogFile + "_" + _errorWrapNum);
	}

	private void getNextLogName()
	{
		_wrapNum++;
		if (_wrapNum > _highestWrapNum)
		{
			_wrapNum = 1;
		}
		_logFile = new File(_baseLogFile + "_" + _wrapNum);
	}

	private String  getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
	
		t.printStackTrace(pw);
		
		return sw.toString();
	}

/**
 * Returns string representing current date/time in the format
 * yy.MMM.dd HH:mm:ss, followed by milliseconds (.S) if enabled.
 */
	public String   getTimeStamp()
	{
		// A new formatter is built on every call. The month appears as abbreviated text in the
		// default locale.
		SimpleDateFormat formatter;
		if (_useMilliseconds)
		{
			formatter = new SimpleDateFormat ("yy.MMM.dd HH:mm:ss.S");
		}
		else
		{
			formatter = new SimpleDateFormat ("yy.MMM.dd HH:mm:ss");
		}
		
		Date currentTime = new Date();
		
		return formatter.format(currentTime);
	}

    public void       info(Throwable t)
	{
		info(getStackTrace(t));
	}

    public void       info(String str)
	{
		log(LOG_INFO, str);
	}

	/**
	 * Missing parent directories are created. If that fails, the failure is only printed, and
	 * openFile then fails and switches file output off.
	 */
	private void     initializeFile(File logFile)
	{
		// Create log file dir if necessary
		String dirStr = logFile.getParent();
		if (null != dirStr)
		{
			File dir = new File(dirStr);
			if (null != dir)
			{
				if (!dir.exists())
				{
					boolean dirCreated = dir.mkdirs();
					if (!dirCreated)
					{
						System.out.println("Unable to create log directory: " + dir);
					}
				}
			}
		}
		
		_logFile = logFile;
		_baseLogFile = logFile;		
		openFile();
	}

	/**
	 * Nothing is opened here, because logToErrorFile opens the error file in append mode for each
	 * message.
	 */
	public void     keepErrors(File fileName)
	{
		_keepErrors = true;
		_errorFileLinesWritten = 0;
		_errorLogFile = fileName;
		_baseErrorLogFile = fileName;
	}


	private void    log(int level, String str)
	{
		if (level > _logLevel)
		{
			return;
		}

		// ThreadName, ClassName, and TimeStamp are provided if requested
		String cn = "";
		String tn = "";
		String ts = "";
		
		if (_useTimeStamp)
		{
			ts = getTimeStamp() + ' ';
		}

		if (_useThreadName)
		{
			tn = Thread.currentThread().getName() + ' ';
		}

		if (_useClassName)
		{
			// This is the class of this Log object, not of the code that called it.
			cn = getClass().getName() + ' ';
		}
		
		// The same prefixed line goes to every enabled destination.
		str = ts + tn + cn + str;

		
		if (_useConsole)
		{
			System.out.println(str);
		}

		if (_useFile)
		{
			logToFile(str);
		}

		// Only ERROR and FATAL messages (levels 2 and 1) reach the error file, in addition to the
		// other destinations.
		if (_keepErrors && level <=LOG_ERROR)
		{
			logToErrorFile(str);
		}

		if (_useStream)
		{
			logToStream(str);
		}
	}

	/**
	 * On rotation the next error file is deleted first, so appends start on an empty file. If
	 * opening fails, the exception and the message go to standard output and the line count does
	 * not advance.
	 */
	private synchronized void    logToErrorFile(String str)
	{
		if (_errorFileLinesWritten >= _maxFileLines)
		{
			getNextErrorLogName();
			_errorFileLinesWritten = 0;
			_errorLogFile.delete();
		}
		
		PrintWriter pw = null;
		
		try
		{
			FileOutputStream fos = new FileOutputStream(_errorLogFile.getPath(), true);
			pw = new PrintWriter(fos);
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
			System.out.println(str);
			return;
		}
		
		pw.println(str);
		
		pw.close();
		
		_errorFileLinesWritten++;
	}

	private synchronized void    logToFile(String str)
	{
		// The check runs before writing, so with a limit of 50000 the 50001st line is the first
		// one in the next file.
		if (_fileLinesWritten >= _maxFileLines)
		{
			closeFile();
			getNextLogName();
			openFile();
		}

		// This is null when openFile failed during rotation, and the line is then dropped.
		if (null == _printWriter)
		{
			return;
		}
		_printWriter.println(str);
		_fileLinesWritten++;
	}

	/**
	 * The bytes use the platform default charset, and each line ends with "\n" only.
	 */
	private void    logToStream(String str)
	{
		str += '\n';
		byte[] strBytes = str.getBytes();
		try
		{
			_outputStream.write(strBytes);
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
	
			// if writing to stream fails, abandon stream logging
			_outputStream = null;
			// After the first write failure, stream logging stays off; useStream(true) cannot
			// restore it, because the stream is now null.
			_useStream = false;
		}
	}

	private void     openFile()
	{
		_useFile = true;
		_fileLinesWritten = 0;
	
		try
		{
			// Without the append flag, an existing file is truncated. This is how a reused
			// rotation file starts empty.
			FileOutputStream fileOutputStream = new FileOutputStream(_logFile);
			_printWriter = new PrintWriter(fileOutputStream, true);

			// Note: second argument is auto flush flag.
		}
		catch (IOException e)	// Catches FileNotFoundException also
		{
			System.out.println(e.toString());

			// Do not throw here.  This method may be called
			// from logToFile() which may be called from log().

			_printWriter = null;
			_useFile = false;
		}
	}

	/**
	 * This works only if no file was set earlier, whether by a constructor, by properties or by a
	 * previous call.
	 */
	public void     setFile(File f)
	{
		if (null != _baseLogFile)
		{
			System.out.println("Cannot change log file once it has been set");
			return;
		}
		initializeFile(f);
	}
	
	public void setHighestWrapNum(int highestWrapNum)
	{
		_highestWrapNum = highestWrapNum;
	}

	public static void setInstance(Log l)
	{
		_log = l;
	}

	private void setLogLevel(int level)
	{
		_logLevel = level;
	}

	/**
	 * Case and surrounding whitespace are ignored. Any other text sets INFO and returns false.
	 */
	public boolean setLogLevel(String str)
	{
		str = str.trim();
		str = str.toUpperCase();
		boolean valueOK = true;
		int level;
		
		if (str.equals("FATAL"))
		{
			level = LOG_FATAL;
		}
		else if (str.equals("ERROR"))
		{
			level = LOG_ERROR;
		}
		else if (str.equals("INFO"))
		{
			level = LOG_INFO;
		}
		else if (str.equals("DEBUG"))
		{
			level = LOG_DEBUG;
		}
		else
		{
			// Unknown, default to safe level
			valueOK = false;
			level = LOG_INFO;
		}
		
		setLogLevel(level);
		return valueOK;
	}

	public void		setMaxFileLines(int lines)
	{
		_maxFileLines = lines;
	}

	public boolean  useClassName()
	{
		return _useClassName;
	}

	public void     useClassName(boolean useClassName)
	{
		_useClassName = useClassName;
	}

	public boolean  useConsole()
	{
		return _useConsole;
	}

	public void     useConsole(boolean useConsole)
	{
		_useConsole = useConsole;
	}

	public boolean  useFile()
	{
		return _useFile;
	}

	public void     useFile(boolean useFile)
	{
		// The flag cannot change until a file has been opened at least once.
		if (null == _printWriter)
		{
			return;
		}
		_useFile = useFile;
	}

	public boolean  useMilliseconds()
	{
		return _useMilliseconds;
	}

	public void     useMilliseconds(boolean useMilliseconds)
	{
		_useMilliseconds = useMilliseconds;
	}

    public boolean    useStream()
	{
		return _useStream;
	}

	public void     useStream(boolean useStream)
	{
		// Stream output can be enabled only when a stream was given to a constructor.
		if (null == _outputStream)
		{
			return;
		}
		_useStream = useStream;
	}

	public boolean  useThreadName()
	{
		return _useThreadName;
	}

	public void     useThreadName(boolean useThreadName)
	{
		_useThreadName = useThreadName;
	}

	public boolean  useTimeStamp()
	{
		return _useTimeStamp;
	}

	public void     useTimeStamp(boolean useTimeStamp)
	{
		_useTimeStamp = useTimeStamp;
	}

	/**
	 * This returns true only when the first character is Y or T in either case, so "yes" or "True"
	 * give true and "no" or "1" give false. An empty string makes charAt throw.
	 */
	private static boolean yesNoToBool(String str)
	{
		char firstChar = str.charAt(0);
		firstChar = Character.toUpperCase(firstChar);
		return ('Y' == firstChar || 'T' == firstChar);
	}

}

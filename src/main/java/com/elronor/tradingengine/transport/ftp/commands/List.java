package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.AbstractDataConnection;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.util.LineInputStream;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * FTP LIST command.
 */
public class List extends FtpDataCommand {
	private static Logger logger = Logger.getLogger(List.class);
    /** Logging for enabling debug in production without much other stuff */
    private static Logger sLogger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.SimpleDebug");
    /**
     * Loaded once at class initialisation. If the properties file cannot be read, the map stays
     * empty and every LIST line yields no name and is skipped. An invalid regex throws during
     * static init, which makes the class unusable.
     */
    public static final Map<String, Pattern> mapOfPatterns = new HashMap<String, Pattern>();
	
    static {
        Properties patterns = new Properties();
        String patternsConfigurationFilename = "listServerPatterns.properties" ;
        File suggestedPath = new File(patternsConfigurationFilename);
        InputStream patternsStream = null;
        try {
            patternsStream = FileRegistry.getInstance().getFileAsStream( patternsConfigurationFilename, suggestedPath.toString() );
            patterns.load( patternsStream );
        }
        catch (IOException e)
        {
            // No patterns are loaded then
            logger.error("Unable to load LIST patterns from " + patternsConfigurationFilename, e);
        }
        finally
        {
            IoUtil.close(patternsStream);
        }

        // HashMap order is unspecified, so if several patterns match the same line, which one wins
        // is not fixed.
        for ( Object patternName : patterns.keySet())
        {

            Object patternValue = patterns.getProperty( (String) patternName) ;
            Pattern pattern = Pattern.compile((String) patternValue );
            mapOfPatterns.put( (String) patternName, pattern );
        }
    }

	/**
	 * Constructor
	 * 
	 * @param settings the client and server settings for this transaction
	 * @param commandState the state to communicate between this an other commands
	 * @param controlConnection the connection to read/write to/from
	 * @param dataConnection the data connection to use
	 */
	public List(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection, 
			AbstractDataConnection dataConnection) {
		super(settings, commandState, controlConnection, dataConnection);
		
		// The file list is reset at construction, so a failed LIST leaves an empty file list
		// rather than an earlier result.
		if (commandState != null) {
			commandState.setFileList(new String[0]);
		}
	}
	
	@Override
	protected String getCommand() {
        String listDir = getCommandState().getListDir();

        // A blank directory sends a bare LIST for the server's current directory.
        if (StringUtils.isBlank(listDir))
        {
            return "LIST";
        }
        else
        {
            return "LIST " + listDir;
        }
	}
	
	/**
	 * Retrieves the file list from the FTP server
	 */
	@Override
	protected void executeDataIo() throws TransportException, IOException {
		// Index 0 holds file names and index 1 holds directory names, in the order
		// retrieveFileList adds them.
		java.util.List<String[]> temp = retrieveFileList();
		getCommandState().setFileList(temp.get(0));
        getCommandState().setDirList(temp.get(1));
	}
	
	/**
	 * Retrieves the file list from the FTP server
	 * 
	 * @return a list holding the file names found, then the directory names found
	 */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="OS_OPEN_STREAM", justification="The InputStream is retrieved and not managed by us, it should not get closed. See AbstractFtpCommand.readReply()")  
    protected java.util.List<String[]> retrieveFileList() throws IOException {
		// This stream is not closed here; handleData closes the data connection after
		// executeDataIo returns.
		LineInputStream inputStream = new LineInputStream(getDataConnection().getInputStream(), 1024);
		ArrayList<String> filenameList = new ArrayList<String>(); // does not sync
        ArrayList<String> dirList = new ArrayList<String>(); // does not sync
        java.util.List<String[]> toReturn = new ArrayList<String[]>();

        for (;;) {
			String line;
			
			try {
				line = inputStream.readLine();
			} catch (IOException e) {
				logger.info(e.getClass().getSimpleName() + " response, " + e.getMessage());
				throw e;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(line == null ? "<end of file list>" : "file: " + line);
			} else if (sLogger.isDebugEnabled()) {
                sLogger.debug(line == null ? "<end of file list>" : "file: " + line);
            }
			
            // A null line means the server closed the data stream, so the collected names are
            // returned.
            if (null == line) {
                // end of list
                toReturn.add(filenameList.toArray(new String[filenameList.size()]));
                toReturn.add(dirList.toArray(new String[dirList.size()]));
                return toReturn;
            }

			if (logger.isDebugEnabled()) {
				logger.debug("LIST Adding filename to list: " + line.trim());
			}
			
            // parse the line to separate directories from files
            parseLine(line, filenameList, dirList);
		}
	}

    /**
     * Parses a line received from the server when calling LIST to extract the name of a file
     * (if the line contains a file name) or of a sub directory (if the line contains a directory name).
     * @param line the line the FTP server sent back
     * @param filenameList a list where the filenames will be stored in case the passed-in line has a filename
     * @param dirList a list where a directory name will be stored in case the passed-in line has a directory name
     */
    protected static void parseLine(String line, java.util.List<String> filenameList, java.util.List<String> dirList) {

        line = line.trim();

        if (line.length() <= 0) {
            // empty lines are ignored
            return;
        }
        else
        if ( line.startsWith("total"))
        {
            // the "total" summary line of a listing is ignored
            return;
        }
        else
        {

            // We will need to parse the line to (a) get file names and (b) separate them into files and directories

            char firstChar = line.charAt(0);
            // A line starting with a digit is treated as a Windows-style listing; any other line
            // is treated as Unix-style.
            boolean isDosList = Character.isDigit(firstChar);
            // Identify file name
            String name = getFileName(line);

            if (StringUtils.isBlank(name)) {
                logger.warn("Unable to interpret the filename in the response from the remote server. This file will be skipped.");
                return;
            }

            // And figure out whether the line we are looking into is a file name or a directory

            if (isDosList)
            {
                // This is the format we get on Windows-based FTP servers

                if (logger.isDebugEnabled()) {
                    logger.debug("Line appears to be from a Windows-based FTP server");
                }

                // Entries marked <DIR> are directories, except "." and "..", which are dropped
                // along with any other <DIR> line that does not qualify.
                if (line.contains("<DIR>") && !".".equals(name) && !"..".equals(name))
                {
                    dirList.add(name);
                }
                else if (!line.contains("<DIR>"))
                {
                    filenameList.add(name);
                }
                // otherwise we ignore the line
            }
            else
            {
                // This is what we have when the FTP server is not Windows (i.e UNIX, AS400, Mainframe)
                if (logger.isDebugEnabled()) {
                    logger.debug("Line appears to be from a UNIX-based FTP server");
                }

                // In Unix style, only a leading '-' marks a file. Any other type character, such
                // as 'd' or 'l', goes to the directory list unless the name is "." or "..".
                if (firstChar != '-' && !".".equals(name) && !"..".equals(name))
                {
                    dirList.add(name);
                }
                else if ( firstChar == '-' )
                {
                    filenameList.add(name);
                }
                // otherwise we ignore the line
            }
        }

    }

    /**
     * The name is the trimmed text after the end of the first matching pattern. For example, a
     * match ending at index 10 of a 15-character line gives the last 5 characters.
     */
    private static String getFileName(String line) {

        int fileStart = Integer.MAX_VALUE;

        for (Pattern pattern : mapOfPatterns.values())
        {
            Matcher matcher = pattern.matcher( line );
            if ( matcher.find() ) {
                fileStart = matcher.end();
                break;
            }
        }

        // Both no match (MAX_VALUE) and a match that reaches the end of the line yield null.
        if ( fileStart >= line.length()) {
            logger.warn( "No match has been found for the line " + line );
            return null;
        }
        return line.substring( fileStart ).trim();
    }

	
}

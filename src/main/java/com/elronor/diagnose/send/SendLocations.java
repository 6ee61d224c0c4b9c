/*
 * Holds the list of places a diagnostic upload can be sent, read from a configuration file in the
 * conf directory. One shared instance exists, and it is rebuilt when the file is deleted or
 * changes on disk. Building an instance reads the file, and a missing file is first recreated with
 * a header and the built-in location. Each entry is a description line starting with "*" or ";"
 * followed by a URL line.
 */
package com.elronor.diagnose.send;

import com.dalrolia.util.StringUtil;
import com.elronor.diagnose.DiagnoseConstants;
import com.elronor.diagnose.DirUtil;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SendLocations implements DiagnoseConstants
{
	private static final Logger   logger           = Logger.getLogger(SendLocations.class);
	/**
	 * The shared instance; getInstance swaps in a new object rather than updating this one, so
	 * callers holding the old one keep its old array.
	 */
	private static SendLocations  instance;
	
	private DirUtil               du               = DirUtil.getInstance();
	private File                  sendLocationsFile = new File(du.getConfDir(), "diagnoselocations.cfg");
	private SendLocation[]        sendLocations;
	/**
	 * File time stamp taken after this class last read or wrote the file, so its own writes do not
	 * count as outside changes in getInstance.
	 */
	private long                  lastModified;
	
	
	public static synchronized SendLocations getInstance()
		throws IOException
	{
		if(instance == null)
		{
			instance = new SendLocations();
		}
		
		// A deleted file, or one edited after the last read or write, triggers a fresh instance,
		// which rereads the file or recreates it when missing.
		if(! instance.sendLocationsFile.exists() ||
			instance.sendLocationsFile.lastModified() > instance.lastModified )
		{
			instance = new SendLocations();
		}
		
		return instance;
		
	}
	
	private SendLocations()
		throws IOException
	{
		readSendLocationsFile();
	}
	
	public SendLocation getDefaultSendLocation()
	{
		// Index 0 is the first URL listed in the file, or the built-in default when no file
		// existed or it held no valid URL.
		return getSendLocations()[0];
	}
	
	/**
	 * Returns the internal array itself, so changes a caller makes show up in this instance.
	 */
	public SendLocation[] getSendLocations()
	{
		return sendLocations;
	}
	public File getSendLocationsFile()
	{
		return sendLocationsFile;
	}
	
		
	private void writeSendLocationsFile(SendLocation[] sendLocations)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("Writing send locations file: " + sendLocationsFile);
		}
		
		// Returning here skips the finally block below, so lastModified keeps its earlier value,
		// which is zero on first construction.
		if(! du.getConfDir().canWrite())
		{
			logger.error("Check directory permissions; Unable to write: " + sendLocationsFile);
			return;
		}
		
		PrintWriter pw;
		
		try
		{
			pw = new PrintWriter(new FileOutputStream(sendLocationsFile));
		}
		catch(FileNotFoundException e)
		{
			logger.error("Check directory permissions; Unable to write: " + sendLocationsFile + "; " + e);
			return;
		}
		
		try
		{
			
			writeHeaderComments(pw);
			
			// Null, as passed when no file existed, or an empty array writes just the built-in
			// location after the header.
			if(sendLocations == null || sendLocations.length == 0)
			{
				SendLocation defaultSendLocation = new SendLocation("http://support.example:4080/exchange/diag", "Vendor Support");
				writeLocation(pw, defaultSendLocation);
			}
			else
			{
				for(SendLocation sendLocation : sendLocations)
				{
					writeLocation(pw, sendLocation);
				}
			}
			
			// PrintWriter reports write failures only through checkError, so this is where a full
			// disk or other I/O error becomes visible.
			if(pw.checkError())
			{
				logger.error("Error writing: " + sendLocationsFile);
			}
		}
		catch(MalformedURLException e)
		{
			logger.error("Error writing: " + Arrays.toString(sendLocations) + "; " + e);
			return;
		}
		finally
		{
			IoUtil.close(pw);
			lastModified = sendLocationsFile.lastModified();
		}
	}
	
	
	/**
	 * Writes the two-line form that readSendLocationsFile parses back: a "*" description line,
	 * then the URL line.
	 */
	private void writeLocation(PrintWriter pw, SendLocation sendLocation)
	{
		pw.println("* " + sendLocation.getDescription());
		pw.println(sendLocation.getUrl().toExternalForm());
	}
	
	private void readSendLocationsFile()
		throws IOException
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("Reading send locations file: " + sendLocationsFile);
		}
		
		// The default is set first, so the instance still holds one location when the file is
		// missing or holds no valid URL.
		sendLocations = new SendLocation[]{new SendLocation("http://support.example:4080/exchange/diag", "Vendor Support")};
		
		if(! sendLocationsFile.exists())
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Send locations file does not exist: " + sendLocationsFile);
			}
			writeSendLocationsFile(null);
			
			return;
		}
		
		ArrayList<SendLocation> al = new ArrayList<SendLocation>();
		BufferedReader br = new BufferedReader(new FileReader(sendLocationsFile));
		String line;
		String comment = null;
		
		try
		{
			while(true)
			{
				line = br.readLine();
				if(line == null)
				{
					break;
				}
				
				line = line.trim();
				if(logger.isDebugEnabled())
				{
					logger.debug("Read line: " + line);
				}
				
				if(! StringUtil.isNullEmptyOrBlank(line))
				{
					// Either marker makes a description line, and a later one replaces an earlier
					// one, so only the line directly above a URL is used; for example, the
					// header's last "*" line is overwritten by "* Vendor Support" before the
					// default URL, which gives that URL the description Vendor Support.
					if(line.startsWith("*") || line.startsWith(";"))
					{
						comment = line.substring(1).trim();
					}
					else
					{
						try
						{
							al.add(new SendLocation(line, comment));
						}
						catch(MalformedURLException e)
						{
							wrt("*** Ignoring line from " + sendLocationsFile.getName() + " with invalid URL: " + line);
						}
						// Reset after every URL line, valid or not, so a URL with no description
						// line above it gets a null description.
						comment = null;
					}
				}
			}
		}
		finally
		{
			IoUtil.close(br);
			lastModified = sendLocationsFile.lastModified();
		}
		
		// The file's contents replace the default. If the file holds no valid URL, the default
		// is kept.
		if(! al.isEmpty())
		{
			sendLocations = al.toArray(new SendLocation[al.size()]);
		}
	}
	
	/*
	 *  Write header text into the diagnoselocations.cfg file.
	 *  The header names the default server, so it must be kept in line with it.
	 */
	
	private void writeHeaderComments(PrintWriter pw){
		
	    final String lines[] = 
	    { 
		 	"* This file lists locations where diagnostic information can be sent using the",	
		 	"* diagnose tool. The first line is the default location. Normally this will be",
		 	"* Vendor Support: http://support.example:4080/exchange/diag",
		 	"*",
		 	"* If you add lines to this file, it is recommended that you add them AFTER the",
		 	"* Vendor Support server. Place a brief comment line above each URL to give",
		 	"* it a description. Any system capable of receiving AS2 messages from a",
		 	"* partner with routing ID \"cyccust\" can receive diagnostic uploads. If you",
		 	"* delete this file it will be recreated with the default content.",
		 	""
		};
		for(String h : lines)
		{
			pw.println(h);
	   }
   }
		 		
	private static void wrt(String msg)
	{
		ConsoleUtil.writeln(msg);
		if(logger.isInfoEnabled() )
		{
			logger.info(msg);
		}
	}
}

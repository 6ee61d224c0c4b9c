package com.elronor.diagnose.zip;

import com.elronor.diagnose.DiagnoseConstants;
import com.elronor.diagnose.DirUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * An ordered list of source directories. Entries go into the zip in the order they were added, and
 * duplicates are kept.
 */
public class ZipSources implements DiagnoseConstants
{
	private static final Logger logger           = Logger.getLogger("com.elronor.diagnose.zip.ZipSources");
	public static final String  TYPE_BASIC              = "Basic";
	public static final String  TYPE_LOGS               = "Logs";
	public static final String  TYPE_BUILD              = "Build";
	public static final String  TYPE_BUILD_PLUS_COMMON  = "Build+Common";
	public static final String  TYPE_DATABASE           = "Database";
	public static final String  TYPE_BUILD_PLUS_DATABASE = "Build+Database";
	public static final String  TYPE_COMPLETE           = "Complete";
	/**
	 * A space-separated list, used in the error for an unknown type.
	 */
	public static final String  ALLOWED_TYPES    = TYPE_BASIC + " " + TYPE_LOGS + " " + TYPE_BUILD + " " + TYPE_BUILD_PLUS_COMMON + " " + TYPE_DATABASE + " " + TYPE_BUILD_PLUS_DATABASE + " " + TYPE_COMPLETE;
	
	private final DirUtil        du              = DirUtil.getInstance();
	private ArrayList<ZipSourceDir> list = new ArrayList<ZipSourceDir>();
	/**
	 * initIterate must be called before hasNext or next, or they throw NullPointerException.
	 */
	private Iterator                iterator;
	private boolean                 includesDbDump;
	
	public ZipSources()
		throws IOException
	{
		logger.debug("Created ZipSources object");
	}
	
	/**
	 * The {@code includesDbDump} flag is set to true when one of the add type methods
	 * that includes a database dump is invoked.
	 * @return true if one of the add type methods that includes a database dump
	 * is invoked.
	 */
	public boolean includesDbDump()
	{
		return includesDbDump;
	}
	
	/**
	 * @param sourceType the type of zip source
	 * @throws FileNotFoundException
	 */
	public void add(String sourceType)
		throws FileNotFoundException
	{
		logger.debug("Adding zip source type=" + sourceType);
		
		// Matching ignores case. A null or unknown type throws IllegalArgumentException. Types
		// overlap, for example Build+Common then Build adds the build directory twice.
		if(TYPE_BASIC.equalsIgnoreCase(sourceType))
		{
			addBasic();
		}
		else if(TYPE_LOGS.equalsIgnoreCase(sourceType))
		{
			addLogs();
		}
		else if(TYPE_BUILD.equalsIgnoreCase(sourceType))
		{
			addBuild();
		}
		else if(TYPE_BUILD_PLUS_COMMON.equalsIgnoreCase(sourceType))
		{
			addBuild();
			addCommon();
		}
		else if(TYPE_DATABASE.equalsIgnoreCase(sourceType))
		{
			addDatabase();
		}
		else if(TYPE_BUILD_PLUS_DATABASE.equalsIgnoreCase(sourceType))
		{
			addBuild();
			addDatabase();
		}
		else if(TYPE_COMPLETE.equalsIgnoreCase(sourceType))
		{
			addBuild();
			addCommon();
			addDatabase();
		}
		else
		{
			throw new IllegalArgumentException("Invalid zip source type \"" + sourceType + "\"; Allowed types are: " + ALLOWED_TYPES);
		}
	}
	
	public void add(ZipSourceDir zipSourceDir)
	{
		logger.debug("Adding: " + zipSourceDir);
		list.add(zipSourceDir);
	}
	
	public void initIterate()
	{
		iterator = list.iterator();
	}
	
	public boolean hasNext()
	{
		return iterator.hasNext();
	}
	
	public ZipSourceDir next()
	{
		return (ZipSourceDir)iterator.next();
	}
	
	/**
	 * <u>Basic</u>:<br>
	 *   - the log directories (see addLogs)<br>
	 *   - All files and subfolders under the conf directory<br>
	 *   - All files and subfolders under the bin directory<br>
	 *   - All files and subfolders under the site directory<br>
	 */
	private void addBasic()
		throws FileNotFoundException
	{
		addLogs();
		// No source asserts existence, so a missing directory is reported and skipped at zip time
		// instead of failing here.
		add(new ZipSourceDir(du.getConfDir(), true, false));
		add(new ZipSourceDir(du.getBinDir(), true, false));
		add(new ZipSourceDir(du.getSiteDir(), true, false));
	}
	
	private void addLogs()
		throws FileNotFoundException
	{
		// Log directories are not recursive: only their direct files are zipped, plus bare entries
		// for subdirectories.
		add(new ZipSourceDir(du.getLogsDir(), false, false));
		add(new ZipSourceDir(du.getLogsInstallDir(), false, false));
		add(new ZipSourceDir(du.getLogsUiDir(), false, false));
	}
	
	private void addBuild()
		throws FileNotFoundException
	{
		add(new ZipSourceDir(du.getBxxxDir(), true, false));
	}
	
	private void addCommon()
		throws FileNotFoundException
	{
		add(new ZipSourceDir(du.getCommonDir(), true, false));
	}
	
	private void addDatabase()
		throws FileNotFoundException
	{
		// Once set, the flag stays true for the life of this object.
		includesDbDump = true;
		add(new ZipSourceDir(du.getDbDumpDir(), true, false));
	}
	
	/**
	 * @return the number of entries (sources) in the zip source list
	 */
	public int size()
	{
		// Counts source directories, not zip entries.
		return list.size();
	}
}

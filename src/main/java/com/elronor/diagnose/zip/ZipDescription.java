/*
 * Collects an optional one-line description from the console and writes it to a text file in the
 * working directory, returning that file or null. prompt asks the user and then hands the reply to
 * create. create can also be called directly with prepared lines, and it writes nothing when every
 * line is blank.
 */
package com.elronor.diagnose.zip;

import com.dalrolia.util.StringUtil;
import com.elronor.diagnose.DiagnoseConstants;
import com.elronor.diagnose.DirUtil;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>Description: Provides for the collection of a description. The description
 *  is packaged into a file entry that becomes part of the entries in a zip file.
 * </p>
 * 
 */
public class ZipDescription implements DiagnoseConstants
{
	private static final Logger logger = Logger.getLogger("com.elronor.diagnose.zip.ZipDescription");
	private final DirUtil       du     = DirUtil.getInstance();
	
	public ZipDescription()
		throws IOException
	{
		// Nothing
	}
	
	public File prompt()
		throws IOException
	{
		// Null means nothing was typed, so no file is written.
		List<String> desc = promptForDescription();
		if(null == desc)
		{
			return null;
		}
		return create(desc);
	}
	
	public File create(List<String> desc)
		throws IOException
	{
		if(isEmpty(desc))
		{
			logger.debug("Description was empty; no description file created");
			return null;
		}
		
		// The name is fixed, so each call overwrites the description file left by the previous
		// call.
		File descFile = new File(du.getWorkingDir(), "description.txt");
		PrintWriter pw = new PrintWriter(new FileOutputStream(descFile));
		try
		{
			Iterator it = desc.iterator();
			while(it.hasNext())
			{
				String line = (String)it.next();
				pw.println(line);
			}
			
			// PrintWriter hides write errors; checkError turns them into an IOException here, and
			// the finally block still closes the file.
			if(pw.checkError())
			{
				throw new IOException("Error writing to: " + descFile);
			}
		}
		finally
		{
			IoUtil.close(pw);
		}
		
		return descFile;
	}
	
	private boolean isEmpty(List<String> desc)
	{
		if(desc == null)
		{
			return true;
		}
		
		for(String descLine : desc)
		{
			if(! StringUtil.isNullEmptyOrBlank(descLine))
			{
				return false;
			}
		}
		
		return true; //empty or all blank lines
	}
	
	/**
	 * @return a List of Strings or null if the description is empty
	 */
	private List<String> promptForDescription()
	{
		ConsoleUtil.writeln("Optionally enter a brief description for this zip file (blank for none).");
		String prompt = "Note: Company, machine name, and date are automatically sent separately.";
		
		String rsp = ConsoleUtil.prompt2(prompt);
		// Only an exactly empty reply counts as none; a reply of spaces is kept here, and create
		// then rejects it through isEmpty, returning null without writing a file.
		if("".equals(rsp))
		{
			logger.debug("No description entered");
			return null;
		}
		
		ArrayList<String> desc = new ArrayList<String>();
		desc.add(rsp);
		
		return desc;
	}
}

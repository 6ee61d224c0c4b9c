package com.elronor.diagnose.zip;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

/**
 * <p>Description: A <code>ZipSourceDir</code> contains a directory (either absolute
 * or relative), and information on how deep or recursive the directory scan should
 * be performed.
 * </p>
 * 
 */
public class ZipSourceDir extends File
{
	private static final Logger logger    = Logger.getLogger("com.elronor.diagnose.zip.ZipSourceDir");
	private boolean                  recursive;
	
	/**
	 * @param dir this directory (may not be <code>null</code>)
	 * @param recurse if true, this directory should be recursively processed into the
	 * zip file entry; if false and depth is greater than 0, the directory should not
	 * be processed any deeper than 0.
	 * @param assertExists if true, assert that the directory does exist
	 * @throws FileNotFoundException if <code>assertExists</code> is true, and the directory
	 * does not exist
	 */
	public ZipSourceDir(File dir, boolean recurse, boolean assertExists)
		throws FileNotFoundException
	{
		// The path is stored as absolute, so a relative dir is resolved against the current
		// directory now, not when zipping. A null dir throws NullPointerException.
		super(dir.getAbsolutePath());
		
		if(assertExists && ! exists())
		{
			throw new FileNotFoundException("Directory not found: " + dir);
		}
		
		// An existing path that is a file is always rejected. A missing path is accepted when
		// assertExists is false and is skipped later by Zip.
		if(exists() && ! isDirectory())
		{
			throw new IllegalArgumentException("Not a directory: " + dir);
		}
		
		recursive = recurse;
		
		if(logger.isDebugEnabled())
		{
			logger.debug("Creating new ZipSourceDir: " + this);
		}
	}
	
	public boolean isRecursive()
	{
		return recursive;
	}

	/* (non-JavaDoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return super.toString() + (recursive ? " (recursive)" : "");
	}

	/* (non-JavaDoc)
	 * @see java.io.File#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Uses File equality on the path only. Two instances differing only in the recursive flag
		// are equal.
		return super.equals(obj);
	}
	
}

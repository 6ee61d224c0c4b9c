package com.elronor.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.owasp.esapi.errors.ValidationException;

/**
 * Utilities to help validate the values in configuration settings
 * for file operations.
 */
public class SecurityHelper
{

	public static final org.apache.log4j.Logger logger =
	org.apache.log4j.Logger.getLogger(SecurityHelper.class);
	/**
	 * Returned in place of a rejected directory or file name, so callers get a path rather than an
	 * exception.
	 */
	private static final String BIT_BUCKET_UNIX = "/dev/null";
	private static final String BIT_BUCKET_WIN = "NUL";
	
	/* A list of allowed file extensions for configuration files that is used when calling security helper. */
	private static final List<String> allowedConfigExtensions =
		Arrays.asList(new String[] { "xml", "properties", "xsd" } );
	
	
	/**
	 * Get a valid directory path free of "dot dot", symbolic links, etc.
	 * Uses ESAPI validation to determine if a filepath is valid according
	 * to canonicalization guidelines.
	 */
	protected static String getValidDirectoryPath( String context,
		String directory, File parentDir, boolean allowNull )
		throws ValidationException
	{
		String result =
		new DalroliaValidator().getValidDirectoryPath( context, directory,
			parentDir, allowNull );
		// Guarded so the message string is built only when debug is on.
		if ( logger.isDebugEnabled() )
		{
			logger.debug( "ESAPI returns filepath [" + result
						  + "] when given directory [" + directory + "] and parentDir ["
						  + parentDir + "]" );
		}
		return result;
	}
	
	
	/**
	 * Get a valid directory path free of "dot dot", symbolic links, etc.
	 * Uses ESAPI validation to determine if a filepath is valid according
	 * to canonicalization guidelines.
	 */
	public static String getValidDirectoryPath( String directory )
	{
		// Validated against the current working directory.
		return getValidDirectoryPathUsingParent( directory, new File( "." ) );
	}
	
	
	/**
	 * Determines if path fullpath is on parent.
	 * Both are converted to canonical format.
	 */
	public static boolean isPathOnParent( File parent, File path )
	{
		String parentPath = null;
		String fullpath = null;
		try
		{
			
			parentPath = parent.getCanonicalPath();
			fullpath = path.getCanonicalPath();
			
		}
		catch ( IOException ioe )
		{
			logger.warn( "Security Helper exception retrieving canonical path", ioe );
		}
		
		// Returns false when either canonical path could not be computed. The check compares the
		// canonical path strings by prefix, ending at a path separator.
		if ( ( parentPath != null )
				&& ( fullpath != null )
				&& ( fullpath.equals( parentPath )
					|| fullpath.startsWith( parentPath.endsWith( File.separator )
						? parentPath : parentPath + File.separator ) ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Get a valid directory path free of "dot dot", symbolic links, etc.
	 * for a given parentDir.  Uses ESAPI validation to determine if a filepath
	 * is valid according to canonicalization guidelines.
	 * If the directory path is not valid, the platform's null device
	 * ("NUL" or "/dev/null") is returned.
	 */
	public static String getValidDirectoryPathUsingParent( String directory,
			File parentDir )
	{
		// A null parent means the current directory.
		if ( parentDir == null )
		{
			parentDir = new File( "." );
		}
		
		try
		{
			return getValidDirectoryPath( "PassportSecurityHelper", directory,
										  parentDir, false );
		}
		catch ( ValidationException e )
		{
			// A rejected path gives "NUL" on Windows and "/dev/null" elsewhere, and the exception
			// is dropped.
			if ( OsInfo.isWindows() )
			{
				return BIT_BUCKET_WIN;
			}
			else
			{
				return BIT_BUCKET_UNIX;
			}
		}
	}
	
	
	/**
	 * Returns a valid file name free of "dot dot", symbolic links, etc.
	 * Uses ESAPI validation to determine if a file name is valid according
	 * to canonicalization guidelines, and makes sure the filename contains
	 * an acceptable extension.
	 */
	protected static String getValidFileName( String context, String filename,
			List<String> allowedExtensions, boolean allowNull )
			throws ValidationException
	{
		String result = new DalroliaValidator().getValidFileName( context, filename,
						allowedExtensions,
						allowNull );
		if ( logger.isDebugEnabled() )
		{
			logger.debug( "ESAPI returns filename [" + result
						  + "] when given filename [" + filename + "] and allowedExtensions "
						  + allowedExtensions );
		}
		return result;
	}
	
	
	/**
	 * Returns a valid file name free of "dot dot", symbolic links, etc.
	 * Uses ESAPI validation to determine if a file name is valid according
	 * to canonicalization guidelines, and makes sure the filename contains
	 * an acceptable extension.
	 */
	public static String getValidFileName( String filename,
											List<String> allowedExtensions )
	{
		try
		{
			return getValidFileName( "PassportSecurityHelper", filename,
									 allowedExtensions, false );
		}
		catch ( ValidationException e )
		{
			if ( OsInfo.isWindows() )
			{
				return BIT_BUCKET_WIN;
			}
			else
			{
				return BIT_BUCKET_UNIX;
			}
		}
	}
	
	
	/**
	 * Returns a valid path+file free of "dot dot", symbolic links, etc.
	 * Calls getValidPathAndFileUsingParent.
	 * 
	 * @param pathAndFile the full file (typical constructor usage)
	 */
	public static File getValidPathAndFile( File pathAndFile )
	{
		// directory part of the file; fall back to the current directory
		String path = pathAndFile.getParent() != null ? pathAndFile.getParent() : ".";
		String file = pathAndFile.getName();
		
		return getValidPathAndFile( path, file );
	}
	
	
	/**
	 * Returns a valid path+file free of "dot dot", symbolic links, etc.
	 * Calls getValidPathAndFileUsingParent.
	 * Since the directory and filename are separated here, but combined by File,
	 * note that the check for a valid file may not be complete.  In this case,
	 * the file should be checked using a java.io.File call like the following:
	 * <pre>
	 * File file = getValidPathAndFile(pathAndFile);
	 * boolean exists = file.exists();
	 * </pre>
	 * 
	 * @param pathAndFile the full path and file separated for checking
	 * (typical constructor usage)
	 */
	public static File getValidPathAndFile( String pathAndFile )
	{
		// pathAndFile must contain File.separator; with none, pos is -1 and substring(0, -1)
		// throws. Example on Unix: "conf/a.xml" splits into "conf" and "a.xml".
		int pos = pathAndFile.lastIndexOf( File.separator );
		String path = pathAndFile.substring( 0, pos );
		String file = pathAndFile.substring( pos + 1, pathAndFile.length() );
		
		return getValidPathAndFile( path, file );
	}
	
	
	/**
	 * Returns a valid path+file free of "dot dot", symbolic links, etc.
	 * Calls getValidPathAndFileUsingParent.
	 * Since the directory and filename are separated here, but combined by File,
	 * note that the check for a valid file may not be complete.  In this case,
	 * the file should be checked using a java.io.File call like the following:
	 * <pre>
	 * File file = getValidPathAndFile(path, filename);
	 * boolean exists = file.exists();
	 * </pre>
	 * 
	 * @param path the path of the file
	 * @param file the fileName
	 */
	public static File getValidPathAndFile( String path, String file )
	{
		return getValidPathAndFileUsingParent( path, file, new File( "." ) );
	}
	
	
	/**
	 * Returns a valid path+file free of "dot dot", symbolic links, etc.
	 * Calls getValidPathAndFileUsingParent.
	 * 
	 * @param pathAndFile the full path and file
	 * @param parentDir the parent directory the path is validated against
	 * (typical usage, to verify against the parent config file)
	 */
	public static File getValidPathAndFileUsingParent( String pathAndFile,
			File parentDir )
	{
		// Examples on Unix: "a/b/c.xml" gives "a/b" and "c.xml". With no separator, pos and
		// indexOf are both -1, so dirPos becomes 0, the path is "" and the whole string is the
		// file name.
		int pos = pathAndFile.lastIndexOf( File.separator );
		int dirPos = pos;
		
		// when the last separator is also the first one (e.g. '/file.xml'),
		// keep it as part of the directory
		if ( pos == pathAndFile.indexOf( File.separator ) )
		{
			dirPos++;
		}
		
		String path = pathAndFile.substring( 0, dirPos );
		String file = pathAndFile.substring( pos + 1, pathAndFile.length() );
		
		return getValidPathAndFileUsingParent( path, file, parentDir );
	}
	
	
	/**
	 * Returns a valid path+file free of "dot dot", symbolic links, etc.
	 * Since the directory and filename are separated here, but combined by File,
	 * note that the check for a valid file may not be complete.  In this case,
	 * the file should be checked using a java.io.File call like the following:
	 * <pre>
	 * File file = getValidPathAndFileUsingParent(pathAndFile, parentDir);
	 * boolean exists = file.exists();
	 * </pre>
	 * 
	 * @param path the path of the file
	 * @param file the fileName
	 * @param parentDir the parent directory the path is validated against
	 * (typical usage, to verify against the parent config file)
	 */
	public static File getValidPathAndFileUsingParent( String path, String file,
			File parentDir )
	{
		// Directory and name are checked separately, and either may come back as the null device.
		// A rejected directory on Unix yields "/dev/null/c.xml".
		return new File( getValidDirectoryPathUsingParent( path, parentDir )
						 + File.separator
						 + getValidFileName( file, allowedConfigExtensions ) );
	}
	
	
	/**
	 * Get the base system root for a given directory.  For windows,
	 * this will be something like C:\, and for unix this is typically /.
	 * @param childdir the file for which we want to know it's
	 * root parent
	 * @return the File object representing the root of childdir
	 * @throws IOException
	 */
	public static File getSystemRoot( File childdir ) throws IOException
	{
		// The root is taken from the canonical path. On Windows it runs up to and including the
		// first separator ("C:\dir" gives "C:\"); elsewhere it is the first character, normally
		// "/".
		String childDirPath = childdir.getCanonicalPath();
		
		File rootDir = null;
		
		if ( OsInfo.isWindows() )
		{
			int pos = childDirPath.indexOf( File.separator );
			rootDir = new File( childDirPath.substring( 0, pos + 1 ) );
		}
		else
		{
			rootDir = new File( childDirPath.substring( 0, 1 ) );
		}
		
		if ( logger.isDebugEnabled() )
		{
			logger.debug( "given [" + childDirPath + "], returning root ["
						  + rootDir + "]" );
		}
		
		return rootDir;
	}
	
	
	/**
	 * True only for an existing, readable directory.
	 */
	public static boolean isValidDirectory( File path )
	{
		return ( ( path.exists() ) && ( path.isDirectory() )
				 && ( path.canRead() ) );
	}
}

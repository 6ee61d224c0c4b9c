package com.elronor.diagnose.zip;

import com.dalrolia.util.StringUtil;
import com.elronor.diagnose.Company;
import com.elronor.diagnose.DiagnoseConstants;
import com.elronor.diagnose.DirUtil;
import com.elronor.diagnose.WatchedOutputStreamListener;
import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.ElapsedTime;
import com.elronor.util.GINetUtil;
import com.elronor.util.SafeSimpleDateFormat;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.elronor.util.io.WatchedOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Builds a diagnose zip in the working directory, then moves it to the outbox. Counters, the
 * buffer and the stream are per-call state, so one instance serves one zip at a time.
 */
public class Zip implements DiagnoseConstants
{
	private static final Logger					logger				= Logger.getLogger("com.elronor.diagnose.zip.Zip");
	private static final int					BUFFER				= 2048;
	private static final int					WATCHER_SLEEP_SECS	= 10;
	private static final SafeSimpleDateFormat	dateFormat			= new SafeSimpleDateFormat("yyyy.MM.dd");
	private static final SafeSimpleDateFormat	timeFormat			= new SafeSimpleDateFormat("hh.mm.ssa_z");
	private static final SafeSimpleDateFormat	timeFormatNoZone	= new SafeSimpleDateFormat("hh.mm.ssa");
	
	private final DirUtil						du					= DirUtil.getInstance();
	private byte[]								buf					= new byte[BUFFER];
	private ZipOutputStream						zos;
	private String								basePath;
	private boolean								verbose;
	private File								zipFile;
	private int									fileCount;
	private int									dirCount;
	private long								totalLength;
	
	public Zip()
		throws IOException
	{
		// Nothing
	}
	
	/**
	 * Note: {@code descFile} may be null or non-existent; no error if so.
	 * @param zipSources the directories to zip
	 * @param descFile optional description file to include as first entry in zip
	 * @param verbose if true, every zipped file is reported
	 * @return the zip file in the outbox, or null if nothing was zipped
	 * @throws IOException
	 */
	public File zip(ZipSources zipSources, File descFile, boolean verbose)
		throws IOException
	{
		if(zipSources == null)
		{
			throw new IllegalArgumentException("zip: zipSources cannot be null");
		}
		
		this.verbose = verbose;
		fileCount = 0;
		dirCount = 0;
		totalLength = 0;
		
		Date date = new Date();
		
		String dateString = dateFormat.format(date).toLowerCase();
		String timeString = getTimeString(date);
		String machine = FileUtil.beautifyName(GINetUtil.getInstance().getMachineName());
		String company = Company.getInstance().getBeautifulCompany();
		// Every entry is nested under this path, for example "<company>/<date>/<time>/<machine>/".
		// The path is also stored as the zip comment.
		basePath = company + "/" + dateString + "/" + timeString + "/" + machine + "/";
		
		// The file name has the form "<company>_<date>_<time>.diagnose.zip". The machine name is
		// not part of it.
		String filename = company + "_" + dateString + "_" + timeString + "." + "diagnose" + ".zip"; 
		zipFile = new File(du.getWorkingDir(), filename);

		wrt("Creating: " + zipFile.getName());
		
		WatchedOutputStream wos = new WatchedOutputStream(new FileOutputStream(zipFile));
		wos.setWatcherSleepSecs(WATCHER_SLEEP_SECS);
		// Progress on the zip file is labelled "zipped". The watcher's interval is
		// WATCHER_SLEEP_SECS.
		wos.addListener(new WatchedOutputStreamListener("zipped"));
		zos = new ZipOutputStream(new BufferedOutputStream(wos));
		
		ElapsedTime elapsedTime = new ElapsedTime();
		int zipCount;
		try
		{
			// The description is written before any source, so it is the first entry.
			zipDescription(descFile);
			zipComment(basePath);
			zipCount = zip(zipSources);
		}
		catch(IOException e)
		{
			abortZip(wos);
			throw e;
		}
		
		// The empty zip file has already been closed and deleted by closeZip. A description alone
		// counts as one file, so it still produces a zip.
		if(zipCount == 0)
		{
			// no dirs or files were added to the zip
			return null;
		}
		
		// The elapsed time is reported only for runs over 10 seconds.
		if(elapsedTime.getElapsedMillis() > 10000L)
		{
			wrt("Elapsed time: " + elapsedTime);
		}
		
		return moveToOutbox();
	}
	
	private void abortZip(WatchedOutputStream wos)
	{
		try
		{
			zos.close();
		}
		catch(Exception ignored)
		{
			// the stream is already failing; the underlying stream is closed below
		}
		try
		{
			wos.close();
		}
		catch(Exception ignored)
		{
			// nothing more can be done
		}
		if(zipFile.delete() == false)
		{
			logger.warn("Could not remove partial zip file: " + zipFile);
		}
	}
	
	private String getTimeString(Date date)
	{
		String timeString = timeFormat.format(date);
		
		// The pattern "hh.mm.ssa_z" adds the zone name. The fallback without the zone is used when
		// the zone contains characters other than letters, digits, "_" or ".".
		if( ! StringUtil.isAlphaNumericOrOther(timeString, "_."))
		{
			// the zone name holds characters unfit for a file name; leave the zone out
			timeString = timeFormatNoZone.format(date);
		}
		
		return timeString.toLowerCase();
	}
	
	/**
	 * @param descFile the optional description file
	 * @throws IOException
	 */
	private void zipDescription(File descFile)
		throws IOException
	{
		if(descFile == null)
		{
			//description is optional
			return;
		}
		if(! descFile.exists())
		{
			// do not throw an exception; just log a warning
			logger.warn("Description file not found: " + descFile);
			return;
		}
		
		String entryName = basePath + descFile.getName();
		zos.putNextEntry(new ZipEntry(entryName));
		writeFileEntry(descFile);
		zos.closeEntry();
		fileCount++;
	}
	
	private void zipComment(String path)
	{
		// The stored comment always ends with "/".
		if(! path.endsWith("/"))
		{
			path += "/";
		}
		zos.setComment(path);
	}
	
	/**
	 * @param zipSources
	 * @return number of entries added
	 * @throws IOException
	 */
	private int zip(ZipSources zipSources)
		throws IOException
	{
		zipSources.initIterate();
		
		while(zipSources.hasNext())
		{
			ZipSourceDir zipSourceDir = zipSources.next();
			if(zipSourceDir.exists())
			{
				wrt("  " + zipSourceDir);
				zip(basePath, zipSourceDir, zipSourceDir.isRecursive(), 0);
			}
			else
			{
				wrt("Directory not found (skipping): " + zipSourceDir.getAbsolutePath());
			}
		}
		
		// The stream is closed here. Any later entry must be written before this point.
		closeZip();
		
		// The count includes the description file and one per directory entry.
		return fileCount + dirCount;
	}
	
	
	/**
	 * @param baseName the basename to use; path separator characters should be "/" and not "\" and must
	 * include the trailing "/"
	 * @param file the file or directory to zip
	 * @param recursive if true, subdirectories are zipped at every depth
	 * @param depth the depth of recursion (0 = top level)
	 * @throws IOException
	 * @throws SecurityException
	 */
	private void zip(String baseName, File file, boolean recursive, int depth)
		throws IOException
	{
		String entryName = baseName + file.getName();
		
		if(file.isDirectory())
		{
			// The diagnose directory and everything under it are left out, at any depth.
			if(file.equals(du.getDiagnoseDir()))
			{
				logger.debug("Skipping: " + file);
				return;
			}
			
			// A trailing "/" marks a directory entry, and children's names are built on this path.
			if(! entryName.endsWith("/"))
			{
				entryName += "/";
			}
		}

		if(verbose)
		{
			wrt("  " + file);
		}
		
		ZipEntry entry = new ZipEntry(entryName);
		// Each directory gets its own entry even if it is empty or not descended into.
		zos.putNextEntry(entry);
		
		if( ! file.isDirectory())
		{
			writeFileEntry(file);
			zos.closeEntry();
			fileCount++;
			return;
		}
		
		zos.closeEntry();
		dirCount++;
		
		// For a non-recursive source, the direct children are zipped (depth 1). A subdirectory at
		// depth 1 gets only its own entry, without its contents.
		if(! file.exists() || (! recursive && depth > 0) )
		{
			// Stop if either:
			//   1) directory does not exist
			//   2) dir is not recursive. (We only look one level down in non-recursive locations)
			//      If the dir is non-recursive and depth > 0, we should not go any deeper.
			return;
		}
		
		File[] files = file.listFiles();
		// listFiles returns null on an I/O error. Such a directory is kept as an empty entry.
		if(files != null)
		{
			for(File aFile : files)
			{
				zip(entryName, aFile, recursive, depth + 1);
			}
		}
	}
	
	private void writeFileEntry(File file)
		throws IOException
	{
		FileInputStream fis;
		try
		{
			fis = new FileInputStream(file);
		}
		catch(FileNotFoundException e)
		{
			// The caller still closes the entry it opened, so an unreadable file appears as an
			// empty entry.
			logger.warn("Skipping file because it could not be opened: " + file.getAbsolutePath());
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(fis, BUFFER);
		
		try
		{
			int bytesRead;
			while(true)
			{
				bytesRead = bis.read(buf, 0, buf.length);
				if(bytesRead == -1)
				{
					break;
				}
				zos.write(buf, 0, bytesRead);
			}
		}
		finally
		{
			IoUtil.close(bis);
			// The size added is the file's length on disk, not the bytes actually copied.
			totalLength += file.length();
		}
	}
	
	private void closeZip()
		throws IOException
	{
		logger.debug("Closing ZipOutputStream");
		
		if (dirCount <= 0 && fileCount <= 0)
		{
			wrt("No directories or files found to zip");

			try
			{
				zos.close();
			}
			catch (ZipException e)
			{
				// closing a zip stream without entries may throw; ignore it
				logger.error("Ignoring ZipException thrown when closing empty ZipOutputStream: " + e);
			}
			finally
			{
				// After this, zip(ZipSources, File, boolean) returns null and no file is left
				// behind.
				if (zipFile.delete() == false)
				{
					logger.warn("Could not remove empty zip file: " + zipFile);
				}
			}
		}
		else
		{
			zos.close();
			
			wrt("");
			wrt("ZIP COMPLETE (dirs=" + dirCount + ", files=" + fileCount + ", size=" + new ByteFormat().format(totalLength) + ", zipped size=" + new ByteFormat().format(zipFile.length()) + ")");
		}
	}
	
	/**
	 * @throws IOException
	 */
	private File moveToOutbox()
		throws IOException
	{
		File outboxFile = new File(du.getOutboxDir(), zipFile.getName());
		// renameTo reports failure by returning false, for example when moving across file
		// systems. That is turned into an IOException here.
		if(! zipFile.renameTo(outboxFile))
		{
			throw new IOException("Error renaming " + zipFile + " to " + outboxFile);
		}
		return outboxFile;
	}
	
	private static void wrt(String msg)
	{
		ConsoleUtil.writeln(msg);
		logger.info(msg);
	}
}

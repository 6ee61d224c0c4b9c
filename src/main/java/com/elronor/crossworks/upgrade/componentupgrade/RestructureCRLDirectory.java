package com.elronor.crossworks.upgrade.componentupgrade;

import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Moves all CRL files to multiple sub-directories of a pre-determined
 * size.
 */
public class RestructureCRLDirectory extends ComponentUpgradeItem
{
	private static final Logger logger = Logger.getLogger(RestructureCRLDirectory.class);

    private static final String TBL_CRL = "CRLs";
    private static final String COL_SUBJECT_KEY_URL = "url";

    private static final int ROWS_PER_COMMIT = 100;
    /**
     * Maximum number of files per numbered subdirectory, read from
     * crossworks.crl.subdirectory.maxSize with a default of 500. It is used as a modulus, so it
     * must not be zero.
     */
    private int limits;
    
    public RestructureCRLDirectory()
    {
    	super();
    	limits = SystemProperties.getValueAsInteger("crossworks.crl.subdirectory.maxSize", Integer.parseInt("500"));
    }
    
    /**
     * Indicates the first release in which this upgrade should be applied.
     */
    @Override
    public String getVersion()
    {
        return "5.6.1";
    }

    /**
     * Indicates the schema (namespace) to use.
     */
    @Override
    public String getSchemaName()
    {
    	return "Valence";
    }

    /**
     * Use only up to the first digit of the release string when determining whether to
     * apply this upgrade.
     * Default is to use the entire string.
     */
    @Override
    public int getVersionPrecision()
    {
        return 1;
    }

    /**
     * Gives subdirectory names a fixed width so they sort in numeric order. An int has at most 10
     * digits, so the 19-character pad always fits.
     */
    private String leadingZero(int count)
    {
    	// Zero-pad to a 19-character string (8 becomes 0000000000000000008)
    	String zeros = "0000000000000000000";
    	return (zeros.substring(0, zeros.length() - String.valueOf(count).length()) + count);
    }
    
    /**
     * Moves the CRL files into numbered sub-directories and updates their URLs.
     */
    @Override
    public void executeUpgrade(EntityManager em, Connection conn) throws Exception
    {
    	File crlDir = Crossworks.getInstance().getCRLDirectory();
    	// Only include files, not directories
    	FileFilter fileFilter = new FileFilter()
    							{
    								@Override
    								public boolean accept(File file)
    								{
    									// Only top-level files are moved, and existing
    									// subdirectories are never descended into.
    									return !file.isDirectory();
    								}
    							};
    	File[] crls = crlDir.listFiles(fileFilter);

    	// Starts at 1, so the first subdirectory is 0000000000000000001.
    	int dirCount = 1;
    	int fileCount = 0;
    	
    	int rowsUpdated = 0;
    	// Get the existing URL that matches the file name; no match means an unexpected URL (maybe someone manually installed a CRL)
        String selectSql = "SELECT " + COL_SUBJECT_KEY_URL + " FROM " + TBL_CRL 
                           + " WHERE " + COL_SUBJECT_KEY_URL + " LIKE ?";
        PreparedStatement selectStmt = conn.prepareStatement(selectSql);
        // Update the database tables with the new URL, previously using the old one to find a match
        String updateSql = "UPDATE " + TBL_CRL 
            			   + " SET " + COL_SUBJECT_KEY_URL + " = ?"
            			   + " WHERE " + COL_SUBJECT_KEY_URL + " = ?";
        PreparedStatement updateStmt = conn.prepareStatement(updateSql);

    	for (File crl : crls)
    	{
    		// Matches any URL ending in the file name. If several rows match, only the first is
    		// used.
    		selectStmt.setString(1, "%" + crl.getName());
    		// Stop if the query did not produce a result set
    		if (!selectStmt.execute())
    		{
    			// This ends the whole loop. Files not yet handled stay where they are, while
    			// pending updates still reach the final commit.
    			break;
    		}
    		// Fetch this URL
    		ResultSet resutls = selectStmt.getResultSet();
    		if (resutls.next())
    		{
    			// Get the old URL from the database table
        		String oldUrl = resutls.getString(1);
        		
        		File subdir = new File(Crossworks.getInstance().getCRLDirectory(), leadingZero(dirCount));
        		if (!subdir.exists() && !subdir.mkdir())
        		{
        			logger.warn("Unable to create directory: " + subdir.getAbsolutePath());
        		}
        		File targetFile = new File(subdir, crl.getName());        		
        		// A failed move is only logged. The URL below is still rewritten to the new
        		// location.
        		if (!crl.renameTo(targetFile))
        		{
        			logger.warn("Unable to rename file (" + crl.getAbsolutePath() + ") to " + targetFile.getAbsolutePath());
        		}
        		
        		// Derive the new URL based on the path name and the crl file name
        		String newUrl = "file:" + subdir.getPath() + "/" + crl.getName();

        		// Only files with a matching row are counted, so files moved to "Unexpected" never
        		// fill a numbered subdirectory. With limits of 500, files 1 to 500 go to ...001
        		// and file 501 goes to ...002.
        		fileCount++;
        		// Update the database table with the new URL
        		updateStmt.setString(1, newUrl);
        		updateStmt.setString(2, oldUrl);
        		updateStmt.execute();
        		// Counts updated rows, not files. One file can update several rows with the same
        		// URL, so a batch can pass 100.
        		rowsUpdated += updateStmt.getUpdateCount();

        		// Increment the directory count every "limits"
            	if (fileCount % limits == 0)
            	{
            		dirCount++;
            	}

            	// Commit every "ROWS_PER_COMMIT" rows
            	if (rowsUpdated >= ROWS_PER_COMMIT)
            	{
            		logger.debug("Committing " + rowsUpdated + " rows");
            		rowsUpdated = 0;
                	conn.commit();
                	// so that others could sneak in between commits (allows commands to run concurrently
                    try { Thread.sleep(50); } catch (InterruptedException ie) {}
            	}            	
    		}
    		else
    		{
    			// No matching URL means this is not a CRL we're expecting -> move to "Unexpected" directory
        		File subdir = new File(Crossworks.getInstance().getCRLDirectory(), "Unexpected");
        		// Files with no matching row leave the database and every counter untouched.
        		if (!subdir.exists() && !subdir.mkdir())
        		{
        			logger.warn("Unable to create directory: " + subdir.getAbsolutePath());
        		}
        		File targetFile = new File(subdir, crl.getName());        		
        		if (!crl.renameTo(targetFile))
        		{
        			logger.warn("Unable to rename file (" + crl.getAbsolutePath() + ") to " + targetFile.getAbsolutePath());
        		}
    		}
    	}
    	
        // commit the last changes if the total != a multiple of the number of iterations un-committed changes
        if (rowsUpdated > 0)
        {
        	// Commits whatever the loop left uncommitted, including after the early break.
        	logger.debug("Committing final " + rowsUpdated + " rows");
        	conn.commit();
        }

    }
}

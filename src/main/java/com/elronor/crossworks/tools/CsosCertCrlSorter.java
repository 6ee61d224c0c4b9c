package com.elronor.crossworks.tools;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * This class iterates through the given directory and sorts/moves
 * CSOS certificates based on the CRL number specified in the
 * distribution point URL of the CRL.  Directories are created under <base-dir>
 * for each CSOS certificate of the form <crl-number> (4 zero padded numeric digits) 
 * For example, 0085/, 9876/
 * 
 * The CRL number of CSOS certificates is expected to follow the first "cn=crl"
 * in the path of the first distribution point URL in the CRLDistributionPoint extension.
 *
 */
public class CsosCertCrlSorter
{
  private File rootDir;
  private static final String NOT_CERT = "not_cert";
  private static final String NOT_CSOS = "not_csos";
  private static final String NO_CRL = "no_crl";
  private int count_files = 0;
  private int count_not_cert = 0;
  private int count_not_csos = 0;
  private int count_csos = 0;
  private int count_no_crl = 0;
  
  private static final Logger logger = Logger.getLogger(
	      "com.elronor.crossworks.tools.CsosCertCrlSorter");
  
  
  /**
   * Any Throwable is logged, and the process still exits with status 0.
   */
  public static void main(String[] args)
  {
    try
    {
      CsosCertCrlSorter app = new CsosCertCrlSorter(); 
      app.run(args);
    } catch ( Throwable e )
    {
	  String msg = "Caught unexpected exception";
      logger.warn(msg, e);
      System.out.println(msg + ": " + e);
    }
    System.exit(0);
  }

  
  /**
   * Default constructor
   */
  CsosCertCrlSorter()
  {
    try
    {
      initialize();
    } catch ( Exception e )
    {
      e.printStackTrace();
      // A failed initialization ends the JVM with status -1.
      System.exit(-1);
    }
  }

  
  void initialize() 
    throws FileRegistry.InitializationException, LicenseException
  {
    // regular initialization 
    FileRegistry registry = FileRegistry.getInstance();
    // The property is prefixed directly to the file name, so it needs a trailing separator:
    // "/opt/conf" would give "/opt/conffilereg.xml".
    registry.initialize(new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml"), false);
    
    // initialize the Crossworks engine 
    Crossworks.getInstance().initialize();
    // Read the license file
    if (!LicenseManager.getInstance().isInitialized()) { 
      // The license is loaded only if the manager is not yet initialized.
      LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
    }
  }
  
  
  void run(String[] args)
    throws Exception
  {
    parseArgs(args);
    
    processDir(rootDir);
    System.out.println("Processed " + count_files + " files:");
    System.out.println("\t" + count_not_cert + " non-certificate files");
    System.out.println("\t" + count_not_csos + " non-CSOS certificates");
    System.out.println("\t" + count_csos + " CSOS certificates");
    System.out.println("\t" + count_no_crl + " CSOS certificates without CRL");
  }
  
  
  /**
   * Process the files in the given directory
   */
  void processDir(File dir)
  {  
    // Only the top level is read; subdirectories, including those this tool creates, are skipped,
    // so a rerun leaves sorted files alone.
    File[] files = dir.listFiles();
    if ( files == null)
      return;
    
    //loop through supplied directory, processing each file
    for (File file : files) 
    {
      if ( file.isFile() ) 
        processFile(dir, file);
    }
  }
  
  
  /**
   * Process the given file, moving it into a subdirectory named after the CRL number if it
   * appears to be a CSOS certificate.  This assumes that the CRL number follows "cn=crl".
   */
  void processFile(File dir, File file)
  {  
    
    // Read the file and create a X509Certificate from the contents
    FileInputStream is = null;
    X509Certificate cert = null;
    boolean isCertificate = false;
    boolean isCsos = false;
    try
    {
      is = new FileInputStream(file);
      // A CodingException means the file is not a certificate; any other exception is printed and
      // the flags set before it decide the sort.
      try 
      {
        // if the file is a certificate, create an X509Certificate 
        cert = new X509Certificate(is);
        isCertificate = true;
        
        // make sure our cert is a CSOS cert
        isCsos = isCsos(cert);
      } catch ( CodingException e1 )
      {
        // ignore exception - we already have isCertificate set to false
      } finally
      {
        IoUtil.close(is);
        is = null;
      }
    } catch ( Exception e )
    {
      System.err.println("Unable to process file " + file + ": " + e);
    } finally
    {
      IoUtil.close(is);
    }
    
    File destDir = null;
    
    // Every file is counted and moved, including one that could not be read, which goes to
    // not_cert.
    count_files++;
    if ( ! isCertificate ) 
    {
      count_not_cert++;
      destDir = new File(dir, NOT_CERT);
      
    } else if ( ! isCsos ) 
    {
      count_not_csos++;
      destDir = new File(dir, NOT_CSOS);
    } else 
    {
      count_csos++;
      // determine the CRL number
      int crlNumber = -1;
      URL url = cert.getFirstCrlDistributionPointUrl();
      if ( url != null )
      {
        String path = url.getPath().toLowerCase();
        // The path is lowercased, so the match ignores case; 6 is the length of "cn=crl".
        // "/cn=crl85,ou=x" yields 85, and a missing comma or one right after the marker leaves -1.
        int cnIndex = path.indexOf("cn=crl");
        if ( cnIndex >= 0 )
        {
          path = path.substring(cnIndex + 6);
          cnIndex = path.indexOf(',');
          if ( cnIndex > 0 )
          {
           try
           {
             crlNumber = Integer.parseInt(path.substring(0, cnIndex));
           } catch ( NumberFormatException e )
           {
             crlNumber = -1;
           }
          }
        }
      }
      
      if ( crlNumber == -1 ) 
      {
        count_no_crl++;
        destDir = new File(dir, NO_CRL);
      } else
      {
        // Keeps the last four digits: 85 gives "00000085" and then "0085"; 12345 gives "2345".
        String padded = "000000" + String.valueOf(crlNumber);
        destDir = new File(dir, padded.substring(padded.length() - 4));
      }
      
    }
    // A failed mkdir is only logged; the rename below then fails and is logged too.
    if ( ! destDir.exists() )
    {
      if ( ! destDir.mkdir() )
      {
        logger.warn("Unable to create destination directory: " + destDir.getAbsoluteFile());
      }
    }
    
    File destFile = new File(destDir, file.getName());
    // The move's result is only logged; on failure the file stays where it was.
    if ( ! file.renameTo(destFile) )
    {
      logger.warn("Unable to rename file (" + file.getAbsolutePath() + ") to " + destFile.getAbsolutePath());
    }
  }
  
  
  /**
   * Perform a naive test (based on the strings in the issuer name of the certificate) 
   * to see if the certificate was issued by a CSOS CA.  While the CRL number is expected to
   * be extracted from the CRL distribution point URL anyway, performing at least some level of 
   * certificate verification reduces the chance of incorrectly processing a non-CSOS certificate.
   * @param cert the certificate
   * @return true if the cert appears to be a CSOS certificate, false otherwise
   */
  boolean isCsos(X509Certificate cert)
  {
    String issuer = cert.getIssuer().getName();
    
    // All substrings must appear; it is a plain substring match, so "OU=CSOS CA" also satisfies
    // "OU=CSOS".
    if ( 
         ( issuer.indexOf("OU=CSOS CA") >= 0 )
         && ( issuer.indexOf("OU=CSOS") >= 0 )
         && ( issuer.indexOf("OU=E-Commerce") >= 0 )
         && ( issuer.indexOf("OU=Diversion Control") >= 0 )
         && ( issuer.indexOf("OU=DEA") >= 0 )
         && ( issuer.indexOf("OU=Department of Justice") >= 0 )
         && ( issuer.indexOf("O=U.S. Government") >= 0 )
         && ( issuer.indexOf("C=US") >= 0 )
       )
    {
      return true;
    }
    else
    {
      return false;
    }
    
  }
  
  
  /**
   * Parse our arguments from the command line
   * @param args the command line arguments
   */
  void parseArgs(String[] args)
  {
    // exactly one argument (the directory) is expected
    if ( args.length != 1)
    {
      // usage() exits, so a wrong argument count never reaches the line below.
      usage();
    }
    
    rootDir = new File(args[0]);
    
    // make sure that the root dir exists and is a directory
    if ( (!rootDir.exists()) || (!rootDir.isDirectory() ) )
    {
      System.err.println(args[0] + " does not exist or is not a directory!");
      System.exit(1);
    }
    
  }

  /**
   * Prints usage info
   */ 
  void usage()
  {
    System.err.println("usage: CsosCertCrlSorter <dir>");
    System.exit(1);
  }

}

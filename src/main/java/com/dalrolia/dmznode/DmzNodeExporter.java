package com.dalrolia.dmznode;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A utility class to export a DmzNode into a ZipStream.
 *
 */
public class DmzNodeExporter
{
   private static final Logger logger = Logger.getLogger(DmzNodeExporter.class);

   private static final int BUFFER_SIZE = 2048;
   /**
    * One buffer is shared by every writeFileEntry call, so a single exporter instance must not run
    * two exports at the same time.
    */
   private final byte[] buf = new byte[BUFFER_SIZE];

   private DmzNodeDef dmzNodeDef;
   private OutputStream os;


   /**
    * Create a new DmzNodeExporter object that will be exporting
    * to the specified DMZ Node in to the output stream (e.g. ServletOutputStream)
    *
    * @param os
    * @param dmzNodeDef
    * @throws DmzException
    */
   public DmzNodeExporter(OutputStream os,
                          DmzNodeDef dmzNodeDef) throws DmzException
   {
      if (os == null)
      {
         throw new DmzException("Cannot export DMZ node with null output stream");
      }
      this.os = os;

      this.dmzNodeDef = dmzNodeDef;
      if (dmzNodeDef == null)
      {
         throw new DmzException("Cannot export null DMZ node");
      }
   }


   /**
    * Zip up all the necessary files to run the DmzNode outside of the Internal environment.
    */
   public void exportDmzNode() throws DmzException
   {
      logger.debug("Exporting DMZ node");

      File utilDir = getDmzNodeUtilDir();

      // Create the ZIP file output stream
      ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));

      try
      {
         try
         {
            if (DmzAgentFactory.useXsr())
            {
               exportXsrDmzNode(zos, utilDir);
            }
            else
            {
               exportOpenSshConfig(zos, utilDir);
            }
         }
         finally
         {
            // Complete the zip entry and file
            zos.close();
         }
         // mark the DMZ node as exported
         EntityManager entityManager = PersistenceUtil.currentEntityManager();
         // The node is marked exported only when every entry was written and the zip closed. An
         // exception from either export branch skips this step.
         entityManager.getTransaction().begin();
         dmzNodeDef.setExported(true);
         entityManager.getTransaction().commit();
      }
      catch (Exception e)
      {
         // Every failure is wrapped in a DmzException with the same generic message, including
         // DmzExceptions from the helpers; the original is kept as the cause.
         String msg = StringUtil.lookupMessageResource("DmzNodeExporter.dirExportError");
         logger.error(msg, e);
         throw new DmzException(msg, e);
      }
   }


   /**
    * Verify that the files needed for the DMZ node export exist in the certs, keys
    * and corelib directories.
    */
   public void verifyFilesExist() throws DmzException
   {
      // Both branches must stay in step with exportDmzNode. Each file checked here is a file that
      // zip() later requires, and the branch depends on useXsr() at the time of each call.
      if (DmzAgentFactory.useXsr())
      {
         // Verify required private and public keys from the certs directory
         File certsDir = FileRegistryHelper.getInstance().getCertsDir(false);
         checkDirectoryAndFile(certsDir, "SecureRelayRouterAgent.p12");
         checkDirectoryAndFile(certsDir, "DefaultPwd.dat");
         checkDirectoryAndFile(certsDir, "SecureRelayCA.pem");

         // Verify required JARs from /corelib
         for (String jarName : DmzConstants.CORELIB_JARS)
         {
            // This FIPS-mode skip must stay in step with the same check in exportXsrDmzNode.
            // Otherwise verification and export would expect different JAR sets.
            if ("iaik_jce.jar".equalsIgnoreCase(jarName) && Crossworks.getInstance().isFipsMode())
            {
               continue;
            }
            checkDirectoryAndFile(new File("../corelib"), jarName);
         }

         // Verify required JAR prefixes from /corelib
         for (String jarPrefix : DmzConstants.CORELIB_JAR_PREFIXES)
         {
            // getVersionedFile is called with no default, so it never returns null. When nothing
            // matches it returns the guessed dir/prefix.jar, and checkFile then reports that name
            // if it is absent.
            checkFile(getVersionedFile(new File("../corelib"), jarPrefix, ".jar", null));
         }

         // Verify the FIPS JARs from /corelib
         if (Crossworks.getInstance().isFipsMode())
         {
            for (String jarName : DmzConstants.CORELIB_ENTRUST_JARS)
            {
               checkDirectoryAndFile(new File("../corelib"), jarName);
            }
         }
         // Verify required JAR prefixes from /corelib/integration/xsr
         for (String jarPrefix : DmzConstants.CORELIB_XSR_INTEGRATION_JAR_PREFIXES)
         {
            checkFile(getVersionedFile(new File("../corelib/integration/xsr"), jarPrefix, ".jar", null));
         }

      }
      else
      {
         File utilDir = getDmzNodeUtilDir();

         checkFile(new File(utilDir, "README_externalSsh.txt"));
         checkFile(new File(FileRegistryHelper.getInstance().getKeysDir(false), "dmz_ssh_client_rsa_key.pub"));
      }
   }


   private void checkFile(File aFile) throws DmzException
   {
      if (aFile == null)
      {
         String errorMessage = "Illegal Argument: aFile is null";
         logger.error(errorMessage);
         throw new DmzException(errorMessage);
      }

      if (!aFile.exists())
      {
         String errorMessage = "Expected file not found: " + aFile.getName();
         logger.error(errorMessage);
         throw new DmzException(errorMessage);
      }
   }


   private void checkDirectoryAndFile(File aDirectory, String fileName) throws DmzException
   {
      if (fileName == null || aDirectory == null)
      {
         String errorMessage = "Illegal Arguments: aDirectory and fileName are both null";
         logger.error(errorMessage);
         throw new DmzException(errorMessage);
      }

      File testFile = new File(aDirectory, fileName);
      if (!testFile.exists())
      {
         String errorMessage = "The file " + fileName +
                                " was not found in the directory " + aDirectory;
         logger.error(errorMessage);
         throw new DmzException(errorMessage);
      }
   }


   /**
    * Determine where the DMZ node util files are; tries two locations in turn.
    */
   private File getDmzNodeUtilDir() throws DmzException
   {
      // Both locations are relative to the process working directory. If neither exists, the error
      // names only the second path.
      File dmzNodeUtilDir = new File("../util/dmzNode").getAbsoluteFile();
      if (dmzNodeUtilDir.exists())
      {
         return dmzNodeUtilDir;
      }
      dmzNodeUtilDir = new File("../dmznode").getAbsoluteFile();
      if (dmzNodeUtilDir.exists())
      {
         return dmzNodeUtilDir;
      }
      String msg = StringUtil.lookupMessageResource("DmzNodeExporter.dirExportSrcError") + ": " + dmzNodeUtilDir;
      logger.error(msg);
      throw new DmzException(msg);
   }


// *************************************************** //
// ************* Methods for local OpenSSH agent ************* //
// *************************************************** //

   private void exportOpenSshConfig(ZipOutputStream zos, File utilDir) throws DmzException, IOException
   {
      String zipPath = "dmzNodeConfigInfo/";

      // Write out the README file
      zip(zos, zipPath, new File(utilDir, "README_externalSsh.txt"));
      // Write out the SSH public key
      zip(zos, zipPath, new File(FileRegistryHelper.getInstance().getKeysDir(false),
                                 "dmz_ssh_client_rsa_key.pub"),
          "authorized_keys");
      // Write out host:port of the DmzNode
      writeHostAndPortFile(zos, zipPath);
   }


   /*
    * The external DMZShell needs to know the how to create the connection to the DmzNode :
    * host:port
    */
   private void writeHostAndPortFile(ZipOutputStream zos, String zipPath) throws IOException
   {
      ZipEntry entry = new ZipEntry(zipPath + "dmzNodeHostAndPort.txt");
      zos.putNextEntry(entry);
      String line = dmzNodeDef.getHost() + ":" + dmzNodeDef.getPort();
      // The content is "host:port" with no trailing newline, encoded in the platform default
      // charset. For example, host dmz1 and port 4000 give "dmz1:4000".
      zos.write(line.getBytes());
      zos.closeEntry();
   }


// *************************************************** //
// ************* Methods for Secure Relay Router ************* //
// *************************************************** //

   private void updateConfigFile(ZipOutputStream zos, File utilSubDir) throws DmzException
   {
      String ELEM_ADMIN_INTERFACE = "AdminInterface";
      String ELEM_ADMIN_PORT = "AdminPort";
      String ELEM_CONTROL_PORT = "ControlPort";

      String internalHost = dmzNodeDef.getHost();
      int internalPort = dmzNodeDef.getPort();
      int controlPort = dmzNodeDef.getControlPort();

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(false);

      File confDir = new File(utilSubDir, "conf");
      File confFile = new File(confDir, "configuration.xml");

      try
      {
         // Secure processing is turned on before the builder is created, so it applies to this
         // parse.
         factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
         DocumentBuilder parser = factory.newDocumentBuilder();
         Document doc = parser.parse(confFile);

         NodeList docElement = doc.getElementsByTagName(ELEM_ADMIN_INTERFACE);
         // Exactly one element of each name is required. Both a missing element and a duplicate
         // are rejected.
         if (docElement.getLength() != 1)
         {
            throw new DmzException("There must be '" + ELEM_ADMIN_INTERFACE + "' element.");
         }
         Element element = (Element)docElement.item(0);
         // This replaces the text of the element's first child. An element with no children throws
         // a NullPointerException, which the catch below turns into a DmzException.
         element.getFirstChild().setTextContent(internalHost);

         docElement = doc.getElementsByTagName(ELEM_ADMIN_PORT);
         if (docElement.getLength() != 1)
         {
            throw new DmzException("There must be '" + ELEM_ADMIN_PORT + "' element.");
         }
         element = (Element)docElement.item(0);
         element.getFirstChild().setTextContent(String.valueOf(internalPort));

         docElement = doc.getElementsByTagName(ELEM_CONTROL_PORT);
         if (docElement.getLength() != 1)
         {
            throw new DmzException("There must be '" + ELEM_CONTROL_PORT + "' element.");
         }
         element = (Element)docElement.item(0);
         element.getFirstChild().setTextContent(String.valueOf(controlPort));

         // Now stash the file
         String zipPath = "dalrolia/dmzNode/xsr/conf/configuration.xml";
         ZipEntry entry = new ZipEntry(zipPath);
         zos.putNextEntry(entry);
         DOMSource source = new DOMSource(doc); 
         // The transformer writes into the entry opened above, so closeEntry must come only after
         // transform returns.
         StreamResult result = new StreamResult(zos);
         Transformer xformer = TransformerFactory.newInstance().newTransformer();
         xformer.transform(source, result);
         zos.closeEntry();
      }
      catch (Exception e)
      {
         throw new DmzException("Unable to update configuration parameters for XSR router agent", e);
      }
   }


   private void exportXsrDmzNode(ZipOutputStream zos, File utilDir) throws DmzException, IOException
   {
      //
      // Add the Secure Relay Router install directory structure
      //
      File utilSubdir = new File(utilDir, "xsr");
      // This must run before zipDir. It reads conf/configuration.xml from the source tree and
      // writes the edited version as its own entry, and zipDir then skips that file.
      updateConfigFile(zos, utilSubdir);
      String zipPathInst = "dalrolia/dmzNode/xsr/";
      String zipPathLib = zipPathInst + "lib/";
      zipDir(zos, zipPathInst, utilSubdir, null);

      // Add the /log directory as an empty dir
      addDirEntry(zos, zipPathInst + "log/");


      //
      // Add the security certificates/keys to the /certs directory
      //
      File certsDir = FileRegistryHelper.getInstance().getCertsDir(false);
      zip(zos, zipPathInst + "certs/", new File(certsDir, "SecureRelayRouterAgent.p12"));
      zip(zos, zipPathInst + "certs/", new File(certsDir, "DefaultPwd.dat"));
      zip(zos, zipPathInst + "certs/", new File(certsDir, "SecureRelayCA.pem"));


      //
      // Add the required runtime JARs
      //
      for (String jarName : DmzConstants.CORELIB_JARS)
      {
         if ("iaik_jce.jar".equalsIgnoreCase(jarName) && Crossworks.getInstance().isFipsMode())
         {
            continue;
         }
         zip(zos, zipPathLib, new File("../corelib", jarName));
      }

      // Adding the required versioned JAR files (core)
      for (String jarPrefix : DmzConstants.CORELIB_JAR_PREFIXES)
      {
         zip(zos, zipPathLib, getVersionedFile(new File("../corelib"), jarPrefix, ".jar", null));
      }

      // Adding the Entrust FIPS JAR files
      if (Crossworks.getInstance().isFipsMode())
      {
         for (String jarName : DmzConstants.CORELIB_ENTRUST_JARS)
         {
            File jarFile = new File("../corelib", jarName);
            zip(zos, zipPathLib, jarFile, jarName);
         }
      }


      for (String jarPrefix : DmzConstants.CORELIB_XSR_INTEGRATION_JAR_PREFIXES)
      {
         zip(zos, zipPathLib, getVersionedFile(new File("../corelib/integration/xsr"), jarPrefix, ".jar", null));
      }
   }


   /**
    * Find the version of a JAR which matches a certain pattern. This is necessary
    * because some JARs are named with the product version included in the
    * filename and some are not.
    *
    * @param dir Directory to scan.
    * @param prefix Filename prefix for which to scan.
    * @param suffix JAR extension or other file extension which is always the same and from the end of the name
    * @param defaultFile a fallback/default file to use when none found in the correct directory
    * @return The filename of the JAR matching the pattern.
    *         This file is not guaranteed to exist (if none found, we
    *         make a guess at the correct jar name).
    */
   public static File getVersionedFile(File dir, String prefix, String suffix, File defaultFile)
   {
      File file;
      if (defaultFile == null)
      {
         // With no default, the fallback is the unversioned name. For example, dir "../corelib",
         // prefix "x" and suffix ".jar" give ../corelib/x.jar. That file may not exist.
         file = new File(dir, prefix + suffix);
      }
      else
      {
         file = defaultFile;
      }

      File[] matchingFiles = fileFilter(dir, prefix, suffix);
      // listFiles returns null when dir is not a directory or cannot be read. An empty array means
      // the directory has no match.
      if (matchingFiles == null)
      {
         logger.warn("Not a directory: " + dir +
                     ". Unable to dynamically locate versioned file whose name begins with \"" +
                     prefix + "\" and ends with \"" + suffix +
                     "\"; assuming file is: " + file);
      }
      else if (matchingFiles.length == 0)
      {
         logger.warn("No files beginning with \"" + prefix + "\" and ending with \"" + suffix +
                     "\" found in " + dir + ". Unable to dynamically locate versioned file; assuming file is: " + file);
      }
      else
      {
         // listFiles gives no defined order, so with several matches the file chosen may vary.
         // Matching is a plain prefix test: prefix "x" and suffix ".jar" accept both "x-1.0.jar"
         // and "xy.jar".
         file = matchingFiles[0];
         if (matchingFiles.length > 1)
         {
            logger.warn(matchingFiles.length + " files beginning with \"" + prefix + "\" and ending with \"" + suffix +
                        "\" found in " + dir + ". Assuming correct file is: " + file);
         }
         logger.debug("Found file with prefix \"" + prefix + "\" and suffix \"" + suffix + "\": " + file);
      }

      return file;
   }


   private static File[] fileFilter(File dir, final String prefix, final String suffix)
   {
      return dir.listFiles(new FilenameFilter()
      {
         @Override
         public boolean accept(File dir, String filename)
         {
            return filename.startsWith(prefix) && filename.endsWith(suffix);
         }
      });
   }


   /*
    * Add a directory entry to ZIP file
    */
   private void addDirEntry(ZipOutputStream zos, String zipPath) throws IOException
   {
      logger.debug("Adding directory entry: " + zipPath);
      // Callers pass a name ending in "/", which makes ZipEntry treat it as a directory entry. The
      // entry has no data, so the empty log directory still appears when unzipped.
      ZipEntry entry = new ZipEntry(zipPath);
      zos.putNextEntry(entry);
      zos.closeEntry();
   }


   /*
    * Recursively add the files under the directory to the Zip file
    */
   private void zipDir(ZipOutputStream zos, String zipPath, File dir, FilenameFilter filenameFilter) throws IOException
   {
      logger.debug("Zipping files in directory: " + dir);

      // A null result means dir is not a directory or could not be listed. That is reported as an
      // IOException rather than being treated as an empty directory.
      File[] files = filenameFilter == null ? dir.listFiles() : dir.listFiles(filenameFilter);
      if (files == null)
      {
         throw new IOException("Not a directory: " + dir.getAbsolutePath());
      }

      for (File file : files)
      {
         // Any file named configuration.xml, matched case-insensitively at any depth, is left out
         // because updateConfigFile has already written the edited copy. Zipping the original as
         // well would repeat an entry name, which ZipOutputStream rejects with a ZipException.
         if (file.getName().startsWith(".")
             || file.getName().equalsIgnoreCase("configuration.xml")) continue;

         if (file.isDirectory())
         {
            // The same filter is passed down to subdirectories. A subdirectory whose name the
            // filter rejects is not listed, so nothing under it is zipped.
            zipDir(zos, zipPath + file.getName() + "/", file, filenameFilter);
         }
         else
         {
            zip(zos, zipPath, file);
         }
      }
   }


   /*
    * Add the file to be zipped
    */
   private void zip(ZipOutputStream zos, String zipPath, File file) throws IOException
   {
      zip(zos, zipPath, file, file.getName());
   }

   private void zip(ZipOutputStream zos, String zipPath, File file, String targetFilename) throws IOException
   {
      // This fails fast with a FileNotFoundException before an entry is opened, so no empty entry
      // is left in the zip.
      if (!file.exists())
      {
         throw new FileNotFoundException("Unable to retrieve required DMZ node file from server: " + file.getAbsolutePath());
      }
      String entryName = zipPath + targetFilename;
      logger.debug("Zipping " + file + " as " + entryName);
      long timestamp = file.lastModified();

      // Begin ZIP entry for source file
      ZipEntry entry = new ZipEntry(entryName);
      // The entry keeps the source file's modification time rather than the time of the export.
      entry.setTime(timestamp);
      zos.putNextEntry(entry);

      writeFileEntry(zos, file);

      zos.closeEntry();
   }


   /*
    * Write the dmz node source file w/in a ZipEntry
    */
   private void writeFileEntry(ZipOutputStream zos, File file) throws IOException
   {
      FileInputStream fis = new FileInputStream(file);
      BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
      try
      {
         // Read and write the source file
         int bytesRead;
         // Each read fills at most BUFFER_SIZE (2048) bytes, and only the bytesRead count is
         // written, so a short final read is copied exactly.
         while ((bytesRead = bis.read(buf, 0, BUFFER_SIZE)) != -1)
         {
            zos.write(buf, 0, bytesRead);
         }
      }
      finally
      {
         IoUtil.close(bis);
      }
   }

}

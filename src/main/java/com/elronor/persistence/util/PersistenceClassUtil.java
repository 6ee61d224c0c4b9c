package com.elronor.persistence.util;

import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.PersistenceExceptions;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>
 * Utility class to read in the persistence XML files and return the classes listed in them that exist in the
 * classpath.</p>
 *
 */

public final class PersistenceClassUtil {

   private static final Logger logger = Logger.getLogger(PersistenceClassUtil.class);

   /**
    * Built once at class load: the matched META-INF files in listFiles order, then the fixed
    * sample file last. The fixed relative path resolves against the working directory.
    */
   private static final List<File> PC_XML_FILES;

   static {
      PC_XML_FILES = new ArrayList<File>();

      /*
       *  Collect the persistence_*.xml files from the META-INF directory.
       */
      final File metaInfDir = FileRegistry.getInstance().getFile("meta-inf");
      // listFiles returns null when the directory is missing or unreadable, which is why the
      // result is null-checked below.
      final File[] files = metaInfDir.listFiles(new FileFilter()
	  {
    	  @Override
    	  public boolean accept(final File file) {
    		  // Only plain files such as "persistence_core.xml" are accepted. "persistence.xml"
    		  // fails the prefix test because the underscore is required.
    		  return file.isFile() && file.getName().startsWith("persistence_") && file.getName().endsWith(".xml");
    	  }
	  });

      // With a null listing, only the fixed sample file remains in the list.
      if (files != null) {
         PC_XML_FILES.addAll(Arrays.asList(files));
      }


      // This file is hard-coded.
      PC_XML_FILES.add(new File("../persistence2/etc/persistence_sample.xml"));
   }
   

   /**
    * Goes through and loads in all classes listed in the configuration files and checks to see if
    * the classes are available in the classpath.
    *
    * @return Array of class names that are available in the classpath.
    */
   public static String[] getClassNames() {
      // Every call re-reads and re-parses all files, because nothing is cached.
      final Collection<String> classNames = loadClasses();
      final String[] array = new String[classNames.size()];

      return classNames.toArray(array);
   }
   
   /**
    * Gets the class names for all the classes in the persistence files that are available in the classpath.
    *
    * @return - String of the class names, each followed by a semicolon.
    */
   public static String getClassTypes() {
      final Collection<String> classNames = loadClasses();
      final StringBuilder sb = new StringBuilder(0x1000); // Start with 4K.

      // Every name gets a trailing semicolon, including the last, so two classes give "a.A;b.B;"
      // and no classes give "".
      for (final String className : classNames) {
         sb.append(className).append(";");
      }

      return sb.toString();
   }

   private static Collection<String> loadClasses() {
      final ArrayList<String> classNames = new ArrayList<String>();

      // for each persistence*.xml file we load the class names.
      for (final File file : PC_XML_FILES) {
         // Existence is checked on each call, not at class load, so a file created later is picked
         // up.
         if (!file.exists()) {
            if (logger.isDebugEnabled()) {
               logger.debug("Skipping Persistence XML " + file + " because it does not exist.");
            }
            
            continue; // Not used, skip it.
         }

         if (logger.isDebugEnabled()) {
            logger.debug("Loading classes defined in Persistence XML " + file + ".");
         }

         addClasses(classNames, file);
      }

      return classNames;
   }

   /**
    * Names are appended in file order, then document order. A class listed in two files appears
    * twice.
    */
   private static void addClasses(final Collection<String> classNames, final File file) {
      final List<Element> classElements;
      final ClassLoader loader = Thread.currentThread().getContextClassLoader();
      final Document document;

      try {
         // A parse failure aborts the whole load as a PersistenceException, and later files are
         // not read.
         document = new SAXReader().read(file);
         
      } catch (DocumentException e) {
         throw PersistenceExceptions.toPersistenceException(e);
      }
      
      // Only the first persistence-unit of a "persistence" root is read. Other root elements
      // contribute nothing.
      if (document.getRootElement().getName().equals("persistence")) {
         classElements = document.getRootElement().element("persistence-unit").elements("class");

         for (final Element classElem : classElements) {
            // Trimming lets names wrapped in whitespace or newlines still resolve.
            final String className = classElem.getText().trim();

            try {
               // initialize=false checks presence without running static initializers. The context
               // loader decides what counts as available.
               Class.forName(className, false, loader);
               
            } catch (ClassNotFoundException e) {
               // The class is not in the classpath, so it is skipped.
               if (logger.isDebugEnabled()) {
                  String msg = "Skipping class: " + className + " because it does not exist in the classpath.";
                  logger.debug(msg);

                  System.out.println("WARNING: " + msg);
               }
               
               continue;
            }
            
            classNames.add(className);
         }
      }
   }
   
   private PersistenceClassUtil() {
   }
}

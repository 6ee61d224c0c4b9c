package com.elronor.persistence.util;

import com.elronor.clustercontroller.controlnode.startup.LogHelper;
import com.elronor.persistence.providers.jpa.JpaPropertiesAdapter;
import com.elronor.util.ElapsedTime;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.openjpa.conf.OpenJPAConfiguration;
import org.apache.openjpa.enhance.PCEnhancer;
import org.apache.openjpa.jdbc.conf.JDBCConfigurationImpl;
import org.apache.openjpa.lib.util.Options;
import org.apache.openjpa.persistence.PersistenceExceptions;

/**
 * This is a utility class used by the build processes to enhance all of the modules with OpenJPA.
 *
 */
public class Enhancer {

    private static final Logger logger = Logger.getLogger(Enhancer.class);

    /** Add a system property so that the OpenJPA runtime can recognize when the enhancer is enhancing */
    public static final String ENHANCER_RUNNING_SYSTEM_PROP = "dalrolia.runningEnhancer";

    static {
        // initialize the FileRegistry since we may be trying to connect to an actual DB here
        try {
            // Runs at class load. An initialization failure is rethrown unchecked, so loading this
            // class fails with ExceptionInInitializerError.
            FileRegistry fr = FileRegistry.getInstance();
            if (!fr.isInitialized()) {
                fr.initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
            }
        } catch (FileRegistry.InitializationException e) {
            throw PersistenceExceptions.toPersistenceException(e);
        }
    }

    /**
     * Command line entry point; enhances or, with -clean, removes the persistent class files.
     *
     */
    public static void main(String[] args) {


        boolean cleanClasses = false;

        // Logging is set up before the arguments are read, so warnings about unknown arguments are
        // recorded.
        LogHelper.initializeLogging();

        for (String arg : args) {
            // Only -clean is recognized, in any case. Other arguments are warned about and
            // ignored.
            if (arg.equalsIgnoreCase("-clean")) {
                cleanClasses = true;
            } else {
                logger.warn("Unknown command line argument: " + arg);
            }
        }

        Enhancer enhancer = new Enhancer();
        try {
            enhancer.run(cleanClasses);
        } catch (Exception e) {
            logger.error("Error running the JPAEnhancer", e);
            // Any failure ends the VM with status 1 so that build scripts can detect it. On
            // success main just returns.
            e.printStackTrace(System.out);

			// exit with status 1
			System.exit(1);
        }

    }

    /**
     * Whether the enhancer is currently running in this VM.
     *
     * @return true if the enhancer system property is set to true
     */
    public static boolean isRunning() {
        // Boolean.valueOf is true only for "true", ignoring case. Unset or any other value gives
        // false.
        return Boolean.valueOf(System.getProperty(ENHANCER_RUNNING_SYSTEM_PROP, "false"));
    }


    /**
     * Do the actual enhancing.
     *
     * @param cleanClasses boolean defining whether or not to clean the class files
     * @throws Exception if there is an error enhancing
     */
    void run(boolean cleanClasses) throws Exception {
        ElapsedTime et = new ElapsedTime();
        // Set before any enhancement so that the OpenJPA runtime sees it. This class never resets
        // it.
        setupEnvironment();
        // Relative to the working directory, like the persistence.xml path. The directory is
        // created if missing, and the IOException is thrown only when that creation fails.
        File classesDir = new File("../classes");

        if(classesDir.exists() || classesDir.mkdirs()) {

            try {
                if (cleanClasses) {
                    removeClassFiles();
                } else {
                    enhanceClassFiles();
                }
            } finally {
                // The run time is logged even when enhancing or cleaning throws.
                logInfo("Run time: " + et);
            }

        }
        else {
            throw new IOException("The classes directory does not exist.");
        }
    }

    /**
     * Calls on the OpenJPA framework to enhance the persistent class files.
     *
     */
    @SuppressWarnings("deprecation")
	private void enhanceClassFiles() throws Exception {
        logInfo("Starting the JPA Enhancer @ " + new Date(System.currentTimeMillis()));

        // Accepts standard enhancement command options
        Options opts = new Options();
        opts.setProperty("tmpClassLoader", false);
        opts.setProperty("properties", "../META-INF/persistence.xml");

        // Load all persistence class names
        String[] args = PersistenceClassUtil.getClassNames();

        // prepare a configuration from the JPA properties
        final OpenJPAConfiguration conf = getConfiguration();
        // run the enhancer
        PCEnhancer.run(conf, args, opts);

        logInfo("Completed JPA Enhancing");
    }
    
    /**
     * This returns a configuration initialized from the JPA properties adapter.
     *
     * @return the OpenJPAConfiguration.
     */
    private OpenJPAConfiguration getConfiguration() {
			JpaPropertiesAdapter adapter =JpaPropertiesAdapter.getInstance();
			// Connection and mapping settings come from JpaPropertiesAdapter, not from the options
			// above.
			JDBCConfigurationImpl configuration = new JDBCConfigurationImpl(); 
			configuration.fromProperties(adapter); 
			return configuration; 
			
    }

    private void removeClassFiles() throws Exception {
		String[] classNames = PersistenceClassUtil.getClassNames();
		for (String className : classNames) {
			// For example, "a.b.C" maps to "../classes/a/b/C.class". A file that cannot be
			// deleted, including one already gone, only produces a warning.
			String classFilePath = "../classes/" + className.replace('.', '/') + ".class";
			File classFile = new File(classFilePath);
			boolean deleteIt = classFile.delete();
			if (!deleteIt) {
				logger.warn("Unable to delete persistent class file: " + classFilePath);
			}
		}
		logInfo("Finished removing all persistent class files; recompile and enhance normally");
    }

    /**
     * Sets up the system environment prior to enhancing.
     */
    private void setupEnvironment() {
        System.setProperty(ENHANCER_RUNNING_SYSTEM_PROP, "true");
    }


    /**
     * Log some info.
     *
     * @param info to log
     */
    private void logInfo(String info) {
        logger.info(info);
        System.out.println(info);
    }
}

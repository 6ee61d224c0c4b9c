/*
 * Chooses a class to launch and starts it on a separate thread whose classes come from a new
 * StartupLoader. The class name is the first argument if there is one; otherwise a boolean system
 * property picks one of two constants, and any remaining arguments are passed on. Before loading
 * anything, main makes sure ../classes/META-INF exists and exits if it cannot. initClassLoader
 * builds the loader from the dalrolia.haboob.classpath property and installs it as the context
 * class loader. A thread class is then loaded through that loader and started with a MainRunnable,
 * which loads the chosen class through the same loader and calls its static main.
 */
package com.dalrolia.clusterold.startup;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Boot {

    private static final String SINGLE_NODE_MAIN = "com.elronor.clustercontroller.executive.startup.Haboob";

    private static final String CLUSTER_MAIN = "com.dalrolia.cluster.legacy.executive.NodeExec";

    public static void main(String[] args) {

        // An explicit first argument wins; otherwise Boolean.getBoolean is true only when the
        // property is set to "true" (any case), which selects CLUSTER_MAIN.
        String mainClassName = args.length > 0 ? args[0] :
                Boolean.getBoolean("dalrolia.cluster.executive.enabled") ? CLUSTER_MAIN :
                        SINGLE_NODE_MAIN;
        // Only the arguments after the class name are forwarded: {"x.Main","a","b"} gives
        // {"a","b"}, and a single argument leaves this empty array.
        String [] mainClassArgs = new String[0];
        if (args.length > 1) {
            mainClassArgs = new String[args.length - 1];
            System.arraycopy(args, 1, mainClassArgs, 0, args.length - 1);
        }

        // The path is relative to the working directory, and an existing entry of any kind with
        // this name passes the check.
        File metaInf = new File("../classes/META-INF");
        if (!metaInf.exists() && !metaInf.mkdirs()) {
            System.err.println("The directory " + metaInf.getAbsolutePath() +
            " does not exist and could not be created.  " +
            "Please ensure the parent directory can be written to.");
            System.exit(1);
        }

        // The loader becomes the current thread's context loader here, before the startup thread
        // is created.
        ClassLoader classLoader = initClassLoader();
        try {
            // this will be run in a different thread
            Runnable r = new MainRunnable(mainClassName, mainClassArgs, classLoader);

            // start a thread, loaded through the new class loader, that runs 'main'
            Class startupThreadClass = classLoader.loadClass("com.dalrolia.cluster.extensions.thread.EventedThread");
            // Reflection is needed because the thread class must come from the new loader, not
            // from the loader that defined Boot.
            Constructor startupThreadConstructor = startupThreadClass.getConstructor(Runnable.class, String.class);
            Object startupThreadInstance = startupThreadConstructor.newInstance(r, "Startup");

            // main returns right after start; the launched class runs on the "Startup" thread.
            Method startMethod = startupThreadClass.getMethod("start");
            startMethod.invoke(startupThreadInstance);

        } catch (Throwable t) {
            // Any failure to load, construct or start the thread is only printed, and main then
            // returns without an exit status.
            System.err.println("An unexpected error occurred while trying to start.");
            System.err.println("Please check your configuration");
            t.printStackTrace();
        }
    }

    private static ClassLoader initClassLoader () {

        // A missing property becomes an empty string, which gives a loader with no URLs of its own
        // that defers every lookup.
        String haboobClasspath = System.getProperty("dalrolia.haboob.classpath");
        haboobClasspath = normalizeClasspath(haboobClasspath);

        ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();

        StartupLoader newLoader = new StartupLoader(haboobClasspath, currentContextClassLoader, "HaboobLoader");
        Thread.currentThread().setContextClassLoader(newLoader);

        return newLoader;
    }

    private static String normalizeClasspath(String classpath) {
        if (classpath == null) {
            return "";
        }

        // The platform separator decides the direction: on Unix "a.jar;lib\b.jar" becomes
        // "a.jar:lib/b.jar".
        boolean isWindows = File.pathSeparator.equals(";");
        if (isWindows) {
            // A colon after a lone drive letter and before a slash stays, so "C:\x.jar" is kept whole.
            classpath = classpath.replaceAll("(?<!(?:^|[;:])[A-Za-z]):|:(?![\\\\/])", ";");
            return classpath.replaceAll("/", "\\\\");
        } else {
            classpath = classpath.replaceAll(";", ":");
            return classpath.replaceAll("\\\\", "/");
        }
    }

    /**
     * Carries the class name, its arguments and the loader to the startup thread, where run
     * launches the class.
     */
    private static class MainRunnable implements Runnable {

        private String mainClassName;

        private String[] mainClassArgs;

        private ClassLoader classLoader;

        public MainRunnable(String mainClassName, String[] mainClassArgs, ClassLoader classLoader) {
            this.mainClassName = mainClassName;
            this.mainClassArgs = mainClassArgs;
            this.classLoader = classLoader;
        }

        public void run() {
            try {
                // Passing true runs the class's static initializers now, on the startup thread.
                Class startupClass = Class.forName(mainClassName,
                        true, // initialize the class immediately
                        classLoader);
                // The target needs a public static main(String[]); the array is wrapped in
                // Object[] so it arrives as one argument, not spread over varargs.
                Method mainMethod = startupClass.getMethod("main", new Class[]{String[].class});
                mainMethod.invoke(null, new Object[]{mainClassArgs});
            } catch (Throwable t) {
                // Errors thrown by the target's main arrive wrapped in an
                // InvocationTargetException and are printed here; the thread then ends.
                System.err.println("An unexpected error occurred while trying to start.");
                System.err.println("Please check your configuration");
                t.printStackTrace();
            }
        }
    }
}

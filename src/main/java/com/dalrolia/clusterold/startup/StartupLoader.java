/*
 * Builds a URLClassLoader from a list of paths separated by the platform path separator, where
 * each directory adds itself, its jar and zip files and any "corelib" subdirectories, recursively.
 * The superclass gets a null parent, so a class lookup tries the bootstrap loader, then this
 * loader's URLs, and finally the parent field through findClass and findResource.
 * loadClass(String) remembers names it failed to find in a static map and rethrows the stored
 * exception on later requests. The outermost toUrls call appends the resolved classpath to a log
 * file. Most other overrides just print a trace line, controlled by bits of the
 * StartupLoader.logLevel property, and then delegate.
 */
package com.dalrolia.clusterold.startup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

/**
 * The StartupLoader class is a ClassLoader that loads classes from a list of directories and
 * archives, falling back to the given parent ClassLoader.
 *
 */

// this is by design - we only set a class loader once at startup.
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_COLLECTION_OF_URLS", justification = "since this only happens once at startup, we don't really care")
public class StartupLoader extends URLClassLoader {

    /**
     * Bit 4 turns on info, 2 debug and 1 trace, so a value of 6 enables info and debug but not
     * trace; a non-numeric value makes parseInt fail when the class initializes.
     */
    private static int logLevel = Integer.parseInt(System.getProperty("StartupLoader.logLevel", "0"));
    private static boolean info = ((logLevel & 4) == 4);
    private static boolean debug = ((logLevel & 2) == 2);
    private static boolean trace = ((logLevel & 1) == 1);

    /**
     * The map is static, and each constructor call replaces it with a new empty map that every
     * instance then shares.
     */
    private static ConcurrentHashMap<String, ClassNotFoundException> missingClasses;

    /**
     * Fallback used after this loader's own URLs fail; because the superclass was given null,
     * getParent() on this loader returns null.
     */
    ClassLoader parent;

    private String name;

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "this appears to be OK in this case")
    public StartupLoader(String sources, ClassLoader parent, String name) {
        // toUrls runs, and writes the classpath log, before the null check, because the super call
        // must come first.
        super(toUrls(sources, 0, name), null);
        if (parent == null) {
            throw new IllegalArgumentException();
        }
        this.parent = parent;
        this.name = name;
        this.missingClasses = new ConcurrentHashMap<String, ClassNotFoundException>();
    }

    /**
     * Convert the repositories string parameter to an array of URLs.
     * Directories are searched for jar and zip files and for "corelib" sub-directories.
     *
     * @param repositories a path-separator-separated list of directories, jars or files
     */
    private static URL[] toUrls(String repositories, int callDepth, String name) {
        // The two separator characters are not regex metacharacters, so split treats them
        // literally; an empty string yields one path that does not exist and is skipped.
        String[] paths = repositories.split(File.pathSeparator);
        // implemented as a LinkedHashSet to ensure that duplicate entries are not added and
        // preserve ordering
        LinkedHashSet<URL> urls = new LinkedHashSet<URL>();
        // Directories are deferred so that the files named directly come first in the URL order
        // and the directories follow in their listed order.
        LinkedList<File> subDirectories = new LinkedList<File>();
        for (String path : paths) {
            File file = new File(path);
            if (!file.exists()) {
                if (debug) {
                    debugStatic(name, "skipping " + file);
                }
            } else if (file.isDirectory()) {
                // put at the end in case we need to recurse and find some other
                // sub-directories...!
                subDirectories.add(file);
            } else {
                addUrl(file, urls);
            }
        }

        for (File directory : subDirectories) {
            addUrl(directory, urls);
            String[] files = directory.list();
            // list() returns null when the directory cannot be read, and that case is treated as
            // empty.
            if (files == null) {
                files = new String[0];
            }
            // Sorting fixes the order: a directory lib holding b.jar, a.zip and corelib-x adds
            // lib/, then a.zip, b.jar and corelib-x through the recursive call.
            Arrays.sort(files);
            StringBuilder subRepository = new StringBuilder();
            for (String fileName : files) {
                File file = new File(directory, fileName);
                if (file.isFile() && (fileName.toLowerCase().endsWith(".jar")
                        || fileName.toLowerCase().endsWith(".zip"))) {
                    subRepository.append(file).append(File.pathSeparator);
                } else if (file.isDirectory() && file.toString().contains("corelib") &&
                        !(file.toString().contains(".svn") || file.toString().endsWith("db") ||
                                file.toString().endsWith("build") || file.toString().endsWith("doc") ||
                                file.toString().endsWith("src") || file.toString().endsWith("test"))) {
                    subRepository.append(file).append(File.pathSeparator);
                }
            }
            // The trailing separator is harmless because split drops trailing empty strings.
            if (subRepository.length() > 0) {
                // The recursive call handles nested directories at callDepth + 1; the set keeps
                // the first position of any URL seen twice.
                urls.addAll(Arrays.asList(toUrls(subRepository.toString(), callDepth + 1, name)));
            }
        }
        if (debug) {
            debugStatic(name, "urls (depth " + callDepth + ")=" + urls.toString());
        }

        // Only the outermost call logs, so each loader writes one classpath entry.
        if (callDepth == 0) {
            logClasspath(urls);
        }

        return urls.toArray(new URL[urls.size()]);
    }

    private static void logClasspath(LinkedHashSet<URL> urls) {
        // Builds a timestamp header followed by one tab-indented path per URL, with CRLF line
        // endings.
        StringBuilder log = new StringBuilder(Calendar.getInstance().getTime().toString() + " Classpath: \r\n");
        for (URL url : urls) {
            log.append("\t").append(url.getFile()).append("\r\n");
        }
        log.append("\r\n");
        FileChannel channel = null;
        try {
            String nodeName;
            if (Boolean.getBoolean("dalrolia.cluster.executive.enabled")) {
                nodeName = System.getProperty("dalrolia.cluster.node.name");
            } else {
                nodeName = "server";
            }
            // Outside executive mode the file is server_classpath.log; in executive mode with no
            // node name set, the name becomes "_classpath.log".
            nodeName = (nodeName == null ? "" : nodeName);
            // getBytes uses the platform default charset.
            byte[] bytes = log.toString().getBytes();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.put(bytes);
            File file = new File(System.getProperty("dalrolia.cluster.logDir", "logs/") + File.separator + nodeName + "_classpath.log");
            // The stream opens in append mode, so each start adds to the existing file.
            channel = new FileOutputStream(file, true).getChannel();
            // After put, the buffer's position is at its limit, and without the rewind write would
            // send no bytes.
            buffer.rewind();
            channel.write(buffer);
        } catch (Exception e) {
            // If the write fails, the message and the whole log go to stdout instead.
            System.out.println("Error writing ClassLoader Log File: " + e.getMessage());
            System.out.println(log);
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {}
            }
        }
    }

    private static void addUrl(File file, LinkedHashSet<URL> urls) {
        try {
            // A trailing "/" makes URLClassLoader treat the entry as a directory, while the rest
            // are opened as archives.
            URL url = new URL("file", null, file.getCanonicalPath() + (file.isDirectory() ? "/" : ""));
            url = new URL(null, url.toString(), (URLStreamHandler) null);
            urls.add(url);
        } catch (IOException e) {
            // Paths whose canonical form cannot be resolved are skipped, with a stack trace only
            // in debug mode.
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
        if (info || debug) {
            trace("findClass: " + name);
        }
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            if (debug) {
                trace("loadClass(parent) " + name);
            }
            return parent.loadClass(name);
        }
    }

    /**
     * Same order as findClass, but for resources: this loader's URLs first, then
     * parent.getResource.
     */
    public URL findResource(String name) {
        if (info || debug) {
            trace("findResource " + name);
        }
        URL res = super.findResource(name);

        if (res != null) {
            return res;
        } else {
            if (debug) {
                trace("getResource(parent) " + name);
            }
            return parent.getResource(name);
        }
    }

    /**
     * Collects the chain by following getParent until null, then reverses it, so the root loader
     * prints first and each loader is followed by a dashed line.
     */
    public static String classLoaderHierarchyToString(ClassLoader classLoader) {
        List<ClassLoader> classLoaders = new ArrayList<ClassLoader>();

        while (classLoader != null) {
            classLoaders.add(classLoader);
            classLoader = classLoader.getParent();
        }

        Collections.reverse(classLoaders);

        StringBuilder result = new StringBuilder(100);
        result.append("-----------------\n");
        for (Object loader : classLoaders) {
            ClassLoader cl = (ClassLoader)loader;
            result.append(cl);
            result.append("\n-----------------\n");
        }
        return result.toString();
    }

    /**
     * Public entry point for extending the search path after construction, through the traced
     * addURL below.
     */
    public void addURLToContextPath(URL url) {
        addURL(url);
    }


    public String toString() {
        return "StartupLoader (" + name + ")";
    }

    private static void debugStatic(String name, String message) {
        System.out.println("StartupLoader (" + name + "): " + message);
    }

    private void trace(String methodName) {
        System.out.println("StartupLoader." + methodName + " (" + name + ")");
    }

    /**
     * Add an URL to the repositories searched by this class loader.
     */
    protected void addURL(URL url) {
        // Logs only when bit 1 of logLevel is set; like the overrides that follow, it then
        // delegates unchanged.
        if (trace) {
            trace("addURL '" + url + "'");
        }
        super.addURL(url);
    }

    /**
     * Get the URLs to the resources contained in this class loader.
     */
    public URL[] getURLs() {
        if (trace) {
            trace("getURLs");
        }
        return super.getURLs();
    }

    protected Package definePackage(String name, Manifest man, URL url) throws IllegalArgumentException {
        if (trace) {
            trace("definePackage '" + name + "'");
        }
        return super.definePackage(name, man, url);
    }

    public Enumeration<URL> findResources(String name) throws IOException {
        if (trace) {
            trace("findResources '" + name + "'");
        }
        return super.findResources(name);
    }

    protected PermissionCollection getPermissions(CodeSource src) {
        if (trace) {
            trace("getPermissions");
        }
        return super.getPermissions(src);
    }

    /**
     * Only this overload uses the cache: after the first failure the same exception object is
     * rethrown without searching, even if a matching URL is added later.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        if (trace) {
            trace("loadClass '" + name);
        }
        // check to see if we already know it's missing
        ClassNotFoundException cnf = missingClasses.get(name);
        if (cnf != null) {
            throw cnf;
        }

        try {
            return super.loadClass(name);
        } catch (ClassNotFoundException e) {
            missingClasses.put(name, e);
            throw e;
        }
    }

    /**
     * Reached directly by the JVM and through the overload above, so it bypasses the missing-class
     * cache.
     */
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (trace) {
            trace("loadClass '" + name + "', resolve=" + resolve);
        }
        return super.loadClass(name, resolve);
    }

    /**
     * ClassLoader.getResource asks the bootstrap loader first and then findResource, which in turn
     * falls back to the parent field.
     */
    public URL getResource(String name) {
        if (trace) {
            trace("getResource");
        }
        return super.getResource(name);
    }

    public InputStream getResourceAsStream(String name) {
        if (trace) {
            trace("getResourceAsStream '" + name + "'");
        }
        return super.getResourceAsStream(name);
    }

    protected Package definePackage(String name, String specTitle, String specVersion, String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) throws IllegalArgumentException {
        if (trace) {
            trace("definePackage");
        }
        return super.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
    }

    protected Package getPackage(String name) {
        if (trace) {
            trace("getPackage '" + name + "'");
        }
        return super.getPackage(name);
    }

    protected Package[] getPackages() {
        if (trace) {
            trace("getPackages");
        }
        return super.getPackages();
    }

    /**
     * The inherited lookup finds no library, so the JVM falls back to its own library path search.
     */
    protected String findLibrary(String libname) {
        if (trace) {
            trace("findLibrary '" + libname + "'");
        }
        return super.findLibrary(libname);
    }

    /**
     * This and the other assertion-status overrides only trace and then pass through.
     */
    public synchronized void setDefaultAssertionStatus(boolean enabled) {
        if (trace) {
            trace("setDefaultAssertionStatus");
        }
        super.setDefaultAssertionStatus(enabled);
    }

    public synchronized void setPackageAssertionStatus(String packageName, boolean enabled) {
        if (trace) {
            trace("setPackageAssertionStatus");
        }
        super.setPackageAssertionStatus(packageName, enabled);
    }

    public synchronized void setClassAssertionStatus(String className, boolean enabled) {
        if (trace) {
            trace("setClassAssertionStatus");
        }
        super.setClassAssertionStatus(className, enabled);
    }

    public synchronized void clearAssertionStatus() {
        if (trace) {
            trace("clearAssertionStatus");
        }
        super.clearAssertionStatus();
    }
}

/*
 * Works out a fixed set of installation and diagnose directories from the process's current
 * working directory, which must sit one level below the directory holding bin. A single lazily
 * created instance does all setup once in its constructor: the file registry is loaded, then the
 * basic paths are resolved, then the diagnose root is chosen, then the working, outbox and dbdump
 * subdirectories are created, with each step reading fields set by the one before. The diagnose,
 * working, dbdump and outbox getters recreate their directory if it has gone missing, while the
 * other getters return the stored path as is. The outbox and dbdump helpers list or delete plain
 * files only.
 */
package com.elronor.diagnose;

import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *  Filesystem utilities for Diagnose (directory structure).
 * 
 */
public class DirUtil implements DiagnoseConstants {

    private static final Logger logger = Logger.getLogger("com.elronor.diagnose.DirUtil");

    /**
     * Set only when the constructor finishes, so if construction throws it stays null and the next
     * getInstance call tries again from scratch.
     */
    private static DirUtil instance = null;
    
    private File cycloneDir; 
    private File commonDir; 

    private File bxxxDir;
    private File logsDir;
    private File logsInstallDir;
    private File logsUiDir;
    private File confDir;
    private File binDir;
    private File siteDir;
    private File currentWorkingDir;
    private File diagnoseDir; 
    private File workingDir;
    private File dbDumpDir;
    private File outboxDir;
    
    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static synchronized DirUtil getInstance() throws IOException {
        if (null == instance) {
            instance = new DirUtil();
        }
        return instance;
    }
    
    /**
     * The order is required: initDiagnoseDir reads commonDir and cycloneDir, and
     * initDiagnoseOutputDirs reads diagnoseDir.
     */
    private DirUtil() throws IOException {
        initFileRegistry();
        initBasicDirs();
        initDiagnoseDir(); // depends on initBasicDirs
        initDiagnoseOutputDirs(); // depends on initDiagnoseDir
    }

    
    public File getCycloneDir() {
        return cycloneDir;
    }
    public File getCommonDir() {
        return commonDir;
    }
    public File getBxxxDir() {
        return bxxxDir;
    }
    public File getLogsDir() {
        return logsDir;
    }
    public File getLogsInstallDir() {
        return logsInstallDir;
    }
    public File getLogsUiDir() {
        return logsUiDir;
    }
    public File getConfDir() {
        return confDir;
    }
    public File getBinDir() {
        return binDir;
    }
    public File getSiteDir() {
        return siteDir;
    }
    public File getCurrentWorkingDir() {
        return currentWorkingDir;
    }
    public File getDiagnoseDir() {
        return getDirectory(diagnoseDir);
    }

    /**
     * A failed mkdirs is only logged, so the returned File may still not exist and callers must
     * cope with that.
     */
    private static File getDirectory(File directory){
        if(!directory.exists()){
            if(!directory.mkdirs()) {
                logger.warn("Unable to create directory: " + directory);
            }
        }
    	
    	return directory;
    }
    
    public File getWorkingDir() {
        return getDirectory(workingDir);
    }
    public File getDbDumpDir() {
        return getDirectory(dbDumpDir);
    }  
    public File getOutboxDir() {
        return getDirectory(outboxDir);
    }

    /**
     * Accepts only regular files, not directories.
     */
    private class FileOnlyFilter implements FilenameFilter { 
        public boolean accept( File dir, String name ) {
            return new File(dir,name).isFile();
        }
    }
    
    /**
     *  Lists the files in the outbox directory (only files).
     * 
     */
    public OutboxEntry[] listOutbox() {
        
        //e.g. [axwaymft.zip, somefile.txt]
        File[] outboxFiles = outboxDir.listFiles(new FileOnlyFilter());        
        
        // File.listFiles returns null when the directory cannot be read, and that case becomes an
        // empty array here rather than a null result.
        final int count = (outboxFiles == null ? 0 : outboxFiles.length);
        
        OutboxEntry[] outboxEntries = new OutboxEntry[count];
        for (int i = 0; i < count; i++) {
            // Each label is the file name, " - ", then the size formatted by ByteFormat.
            outboxEntries[i] = new OutboxEntry(
                    outboxFiles[i] , 
                    outboxFiles[i].getName() + " - "
                        + new ByteFormat().format(outboxFiles[i].length()) );
        }
        return outboxEntries;
    }
    
    public String[] listDbDumpDir() {
        // Unlike listOutbox, this passes on File.list's result unchanged, so it is null when the
        // directory cannot be read.
        return dbDumpDir.list(new FileOnlyFilter());
    }
    
    public void deleteDbDumpDir() throws IOException {
        // getDbDumpDir recreates the directory the next time it is called.
        FileUtil.delete(dbDumpDir);
    }
    
    public void deleteAllOutboxFiles() {
        // Each file is deleted separately, and a failure is logged without stopping the loop.
        logger.debug("Deleting all files in outbox");
        OutboxEntry[] outboxEntries = listOutbox();
        for (int i = 0; i < outboxEntries.length; i++) {
            delete(outboxEntries[i]);
        }
    }
    
    private void delete(OutboxEntry entry) {
        File file = entry.getFile();
        wrt("Deleting: " + entry);
        if (!file.delete()) {
            logger.warn("Unable to delete outbox file: " + file);
        }
    }
    
    private void initFileRegistry() {
        try {
            // A failure here is only logged so construction carries on; initBasicDirs then uses
            // cycloneDir/common whenever the registry returns no commonPath.
            FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
        } catch (FileRegistry.InitializationException e) {
            logger.warn("Error initializing file registry: " + e);
        }
    }
    
    private void initBasicDirs() throws IOException {

        // Get the current directory
        currentWorkingDir = new File(".").getCanonicalFile();
        logger.debug("current working dir:" + currentWorkingDir);

        // The bin directory should be a sibling of the current directory
        binDir = new File("../bin").getCanonicalFile();
        logger.debug("bin dir: " + binDir);        
        if (!"bin".equals(binDir.getName())) {
            throw new IOException("Current working directory must be a subdirectory beneath bxxxx (e.g. tools)");
        }
        
        bxxxDir = new File(binDir, "..").getCanonicalFile();
        logger.debug("bxxxx dir: " + bxxxDir);
        if (!bxxxDir.exists()) {
            throw new IOException("Could not locate bxxx dir; make sure the current working directory is a subdirectory beneath bxxxx (e.g. tools)");
        }
        
        cycloneDir = new File(bxxxDir, "..").getCanonicalFile();
        logger.debug("main installation dir: " + cycloneDir);  
        
        // set the log directory
        String dir = System.getProperty("dalrolia.cluster.logDir");                                    
        if (StringUtils.isNotBlank(dir)) {                        
            logsDir = new File(dir).getCanonicalFile();                        
        } else {            
            logsDir = new File(bxxxDir, "logs").getCanonicalFile();                        
        }        
        logger.debug("logs dir: " + logsDir);
        
        // Neither logs subdirectory is canonicalized or created here.
        logsInstallDir = new File(logsDir, "install");
        logger.debug("logs/install dir: " + logsInstallDir);

        logsUiDir = new File(logsDir, "ui");
        logger.debug("logs/ui dir: " + logsUiDir);

        confDir = new File(bxxxDir, "conf").getCanonicalFile();
        logger.debug("conf dir: " + confDir);
        
        siteDir = new File(bxxxDir, "site").getCanonicalFile();
        logger.debug("site dir: " + siteDir);

        File commonPath = FileRegistry.getInstance().getFile("commonPath");
        commonDir = (commonPath == null ? null : commonPath.getCanonicalFile());
        logger.debug("commonPath from filereg.xml: " + commonDir);
        if (null == commonDir) {
            logger.warn("commonPath entry in conf/filereg.xml was not found; using default location");
            // mkdirs throws if the default cannot be created or written, which aborts
            // construction.
            commonDir = mkdirs(cycloneDir, "common");
        } 
    }
    
    /**
     * The writability check also fails when getDirectory could not create the directory, because
     * canWrite is false for a missing path; both cases fall back to cycloneDir/diagnose, which
     * must succeed or construction throws.
     */
    private void initDiagnoseDir() throws IOException {
        
        //e.g. /opt/dalrolia-3.6.0/common/diagnose
        diagnoseDir = new File(commonDir, "diagnose"); 
        diagnoseDir = getDirectory(diagnoseDir);
        if (diagnoseDir.canWrite()) {
            return;            
        }

        // Can't write into the commonDir/diagnose location; 
        // Use main installation directory for it instead.
        wrt("Using local directory because Unable to write to: " + diagnoseDir);
        diagnoseDir = mkdirs(cycloneDir, "diagnose");
        //e.g. /opt/dalrolia-3.6.0/diagnose
    }
    
    /**
     * dbdump is nested inside working, so working must be created first.
     */
    private void initDiagnoseOutputDirs() throws IOException {
        workingDir = mkdirs(diagnoseDir, "working");  
        outboxDir = mkdirs(diagnoseDir, "outbox");  
        dbDumpDir = mkdirs(workingDir, "dbdump");
    }

    /** 
     * Creates the directory and throws exception if any problems.
     */
    private File mkdirs(File parent, String subdir) throws IOException {        
        File dir = new File(parent, subdir);
        // mkdirs is only tried when the directory does not exist, and writability is checked
        // either way; an existing read-only directory therefore also throws.
        if ( !(dir.exists() || dir.mkdirs()) || !dir.canWrite()) {
            throw new IOException("Check permissions; unable to write to: " + dir);
        }
        return dir;
    }

    /**
     * Echoes a message to the console and also records it in the debug log.
     */
    private static void wrt(String msg) {
        ConsoleUtil.writeln(msg);
        logger.debug(msg);
    }

}

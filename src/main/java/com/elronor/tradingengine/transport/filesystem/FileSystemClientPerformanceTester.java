/*
 * Command-line benchmark that keeps writing batches of small text files into one directory and
 * calls list() on a FileSystemClient rooted there after each batch. Each step is logged with a
 * timestamp. run() removes the directory, then creates and connects the client and lists once. It
 * then loops through the iterations, each creating one batch and listing again, and removes the
 * directory in a finally block. Log indentation is shared state, so every logIndent(1) is paired
 * with logIndent(-1) to keep nested messages aligned.
 */
package com.elronor.tradingengine.transport.filesystem;

import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;

public class FileSystemClientPerformanceTester {

    public static void main(String[] args) {
        
        try {
            FileSystemClientPerformanceTester fileSystemTester = new FileSystemClientPerformanceTester(args);
            fileSystemTester.run();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    private static final String testFilePrefix = "f";
    private static final String testFileExtension = ".txt";
    private static final String testFileContent = "Use the force, Luke!";
    
    private File testDataDirectory;
    private int testFileCount;
    private int testFileIterations;

    private int logIndentLevel = 0;
    private static final int logIndentSpaces = 2;
    private String logIndentString = "";    
    
    private FileSystemClientPerformanceTester(String[] args) throws Exception {
        // The arguments are directory, files per iteration and iterations; with the wrong count
        // the usage is printed and the JVM exits before any field is set, and a count that is not
        // a number makes parseInt throw NumberFormatException.
        if(args.length != 3) {
            printUsage();
            System.exit(1);
        }
        
        this.testDataDirectory = new File(args[0]);
        this.testFileCount = Integer.parseInt(args[1]);
        this.testFileIterations = Integer.parseInt(args[2]);
    }
    
    private void printUsage() {
        System.err.println("usage: FileSystemClientPerformanceTester <directory> <files per iteration> <iterations> ");
    }
    
    private void run() throws Exception {
        try {
            // FileUtil.delete runs both here, before the client is created, and in the finally
            // block, so a run starts and ends by removing the test directory.
            deleteDirectories();
            
            FileSystemClient client = createClient();
            connect(client);  
            list(client);
            
            for(int i=0; i < testFileIterations; i++) {
                log("Running iteration " + (i+1) + " of " + testFileIterations);
                
                logIndent(1);
                // Numbering carries on across iterations: with 100 files per iteration, i=2 starts
                // at 201 and writes files 201 to 300, so each batch adds new names and the listing
                // grows.
                createFiles(testFileCount, (i*testFileCount)+1);
                list(client);
                logIndent(-1);
            }
    
            list(client);            
        }
        finally {
            deleteDirectories();
        }
    }
    
    public void list(FileSystemClient client) throws Exception {        
        log("Calling FileSystemClient.list()");
        // This is the call being timed; only the size of the returned set is logged.
        HashSet<ConsumptionFileDescription> files = client.list();
        
        logIndent(1);
        log("Returned " + files.size() + " file names");
        logIndent(-1);        
    }
    
    protected FileSystemClient createClient() throws Exception {
        log("Creating FileSystemClient");
        
        FileSystemClientImpl.resetStaticInfo();
        FileSystemClientSettings settings = new FileSystemClientSettings();
        settings.setBaseDirectory(testDataDirectory.getAbsolutePath());
        return FileSystemClientFactory.getInstance().createFilesystemClient(settings);
    }
    
    protected void connect(FileSystemClient client) throws Exception {
        log("Connecting to FileSystemClient");
        client.connect();
    }
       
    protected void log(String msg) {
        System.out.println(new Date().toString() + ": " + logIndentString + msg);        
    }
    
    protected void logIndent(int indent) {
        logIndentLevel += indent;
        if(logIndentLevel < 0) {
            logIndentLevel = 0;
        }
        
        // Negative levels are clamped to 0 above, but the blank literal's length divided by
        // logIndentSpaces caps the depth, and a deeper level makes substring throw.
        logIndentString = "                                        ".substring(0, logIndentLevel * logIndentSpaces);        
    }
    
    private void createFiles(int count, int start) throws Exception {
        log("Creating " + count + " files starting at " + start);
        
        for(int i=start; i < count+start; i++) {
            // Zero-pad the file number to six digits
            String number = "000000" + String.valueOf(i);
            // Example: i=42 gives "00000042", whose last six characters make f000042.txt.
            File file = new File(testDataDirectory, testFilePrefix + number.substring(number.length()-6) + testFileExtension);
            
            // FileOutputStream truncates any existing file of that name, so each file ends up
            // holding the single line of testFileContent.
            PrintWriter writer = new PrintWriter(new FileOutputStream(file));            
                writer.println(testFileContent);
            writer.close();
        }
        
        logIndent(1);
        log("Done");
        logIndent(-1);        
    }
    
    private void deleteDirectories() throws IOException {
        log("Deleting directory " + testDataDirectory);        
        FileUtil.delete(testDataDirectory);
        logIndent(1);
        log("Done");
        logIndent(-1);
    }
}

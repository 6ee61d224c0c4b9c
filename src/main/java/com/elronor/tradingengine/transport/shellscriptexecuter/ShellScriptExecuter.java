package com.elronor.tradingengine.transport.shellscriptexecuter;

import com.dalrolia.cluster.legacy.executive.StreamGobbler;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.elronor.xml.tree.AbstractDocumentException;
import com.fortify.annotations.FortifyCommandInjectionValidate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class will take a Cyclone Message and a ShellScript and invoke the script, passing
 * the metadata string values in the order specified by the metadataDefinitionFile to the shell
 * script.  The shell script will be called with the metadata as the parameters:
 * ./shellscript.sh metadata1 metadata2
 *
 * The ShellScriptExecuter will load the metadata from the shellscriptmetadata.xml file
 * in the conf directory.
 *
 */
public class ShellScriptExecuter
{
    /**
     * log4j category
     */
    private final static Logger logger = Logger.getLogger(ShellScriptExecuter.class.getName());
    private final static String DEFAULT_FILE = "shellscriptmetadata.xml";
    private final static String DEFAULT_PATH = System.getProperty("cyclone.confDir", "../conf/") + DEFAULT_FILE;
    public static final String EXECUTE_ON_ERROR_FILE = "shellscriptmetadata_error.xml";
    public static final String EXECUTE_ON_ERROR_PATH = System.getProperty("cyclone.confDir", "../conf/") + EXECUTE_ON_ERROR_FILE;
    /**
     * A run of any of these characters, including a space, makes a Windows argument get wrapped in
     * double quotes.
     */
    private final static Pattern specialCharsPattern = Pattern.compile("[!^'\"#$%&`*+,/:;=?@\\[\\]<>()| ]+");
    private final static Pattern doubleQuotePattern = Pattern.compile("\"");

    static final String WIN_CMD_INTERPRETER = "cmd.exe";
    static final String WIN_CMD_INTERPRETER_EXIT_OPT = "/C";

    /**
     * The items of the definition file this instance was given.
     */
    private MetadataItem [] items;

    /**
     * ShellScriptExecuter
     * @throws TransportException
     *
     */
    public ShellScriptExecuter() throws TransportException
    {
        this(FileRegistry.getInstance().getFile(DEFAULT_FILE, DEFAULT_PATH));
    }

    /**
     * ShellScriptExecuter
     * @param shellScriptMetadataDefinitionFile File
     * @throws TransportException
     *
     */
    public ShellScriptExecuter(File shellScriptMetadataDefinitionFile) throws TransportException
    {
        if(shellScriptMetadataDefinitionFile == null)
        {
            throw new IllegalArgumentException("Metdata definition file cannot be null");
        }
        try {
            init(shellScriptMetadataDefinitionFile);
        } catch (AbstractDocumentException e) {
            logger.error("Error initializing ShellScriptExecuter", e);
            throw new TransportException("Error initializing ShellScriptExecuter", e);
        }
    }

    /**
     * execute
     * @param shellScript File
     * @param message Message
     */
    public void execute(File shellScript, Message message) throws TransportException
    {
        if(shellScript == null)
        {
            throw new IllegalArgumentException("shellScript cannot be null");
        }
        if(message == null)
        {
            throw new IllegalArgumentException("message cannot be null");
        }

        if(!shellScript.exists())
        {
            throw new TransportException("Cannot execute " + shellScript + " the script does not exist");
        }

        // The first element is the script path, or cmd.exe /C then the path on Windows. One
        // argument per metadata item follows, in definition order.
        String[] command = buildCommand(shellScript, message);
        runCommand(command);
    }

    /**
     * Creates and logs command string.
     *
     * @param shellScript
     * @return
     */
    @FortifyCommandInjectionValidate("return")
	protected String[] buildCommand(final File shellScript, final Message message)
    {
        List<String> cmdList = createCmdListForOs( shellScript.getPath() );
        // Each configured item always yields exactly one argument, even when the message lacks
        // that metadata, so argument positions stay fixed for the script.
        for(MetadataItem item : items)
        {
        	String param = formatParam(
        						  message.getMetadata( item.getItem() )
        						, item.getMaxLength()
        					);
        	cmdList.add( param );
        }

        String[] command = cmdList.toArray(new String[cmdList.size()]);
        logCommand(command);
        return command;
    }

    /**
     * Create the first part of the command list, which is based upon
     * the operating system in use: cmd.exe /C on windows operating systems
     * UNIX-like operating systems have no prefix of their own.
     *
     * @param shellScriptPath The path/filename of the file to execute
     * @return List object with first part of the command list.
     */
    List<String> createCmdListForOs(final String shellScriptPath) {
        final List<String> result = new ArrayList<String> ();

        if ( isWindows() ) {
                result.add( WIN_CMD_INTERPRETER );
                result.add( WIN_CMD_INTERPRETER_EXIT_OPT );
        }
        result.add( shellScriptPath );

        return result;
    }

    /**
     * Log the execution command
     *
     * @param command
     */
    private void logCommand(final String[] command) {
        // The command text is built only when debug logging is on.
        if(logger.isDebugEnabled())
        {
            StringBuffer temp = new StringBuffer("Command string:");
            for(String aCommand : command) {
                temp.append(" "); // Spaces should embed when concatenating
                temp.append(aCommand);
            }
            logger.debug(temp);
        }
    }

    /**
     * Runs the given command (process) in runtime.exec. Passing
     * parameters such as file names OS
     *
     * The purpose of this is so we can valide that it runs successfully
     * and does not produce errors of any kind.
     *
     *  @param command String[] containing process name, arguments, maybe flags
     * @throws TransportException
     */
    protected void runCommand(final String [] command) throws TransportException
    {
        InputStream errorStream = null;
        InputStream outputStream = null;
        OutputStream otherStream = null;
        try
        {
            // Exec with an array passes each element as its own argument. On UNIX-like systems no
            // shell splits the values.
            Process process = Runtime.getRuntime().exec(command);
            errorStream = process.getErrorStream();
            outputStream = process.getInputStream();
            otherStream = process.getOutputStream();
            // Both stdout and stderr are drained on separate threads. Otherwise the child can
            // block on a full pipe and waitFor would never return.
            StreamGobbler errorGobbler = new StreamGobbler(errorStream, "ERROR");
            StreamGobbler outputGobbler= new StreamGobbler(outputStream, "INPUT");
            errorGobbler.start();
            outputGobbler.start();
            process.waitFor();
            errorGobbler.setStopGobbling(true);
            outputGobbler.setStopGobbling(true);
            // A nonzero exit becomes a TransportException naming command[0], which on Windows is
            // cmd.exe rather than the script.
            if (process.exitValue() != 0)
            {
                throw new TransportException("Error code: " + process.exitValue() +
                    " returned from " + command[0]);
            }
        }
        catch (IOException anIOException)
        {
            logger.debug("Error executing command: " + command[0], anIOException);
            throw new TransportException("Error executing command: " + command[0], anIOException);
        }
        catch (InterruptedException anInterruptedException)
        {
            logger.debug("Error executing command: " + command[0], anInterruptedException);
            throw new TransportException("Error executing command: " + command[0], anInterruptedException);
        }
        finally
        {
            // The streams are closed whether the command succeeded or failed.
            IoUtil.close(errorStream);
            IoUtil.close(outputStream);
            IoUtil.close(otherStream);
        }
    }

    /**
     * formatParam - formats and quotes parameters.
     * if null contains spaces or exceeds the max length
     * @param parameter Metadata
     * @param maxLength int
     * @return String
     *
     */
    protected String formatParam(final Metadata parameter, final int maxLength)
    {
        // Missing metadata becomes an empty argument, written as "" on Windows, so the argument's
        // position is kept.
        return parameter == null ? quote("") : formatParam( parameter.getValue(), maxLength );

    }

    protected String formatParam(final String parameter, final int maxLength)
    {
        // Blank values skip truncation and the special-character check. On Windows they are always
        // quoted, so a single space becomes " ".
        if(StringUtil.isNullEmptyOrBlank(parameter) )
        {
            return quote(parameter == null ? "" : parameter);
        }

		// A maxLength of zero or less never truncates. For example, "ABCDEFG" with maxLength 4
		// gives "ABCD". Truncation happens before quoting, so added quotes do not count toward the
		// limit.
		String temp = maxLength > 0 && parameter.length() > maxLength ? parameter.substring( 0, maxLength) : parameter;
		return shouldQuote(temp) ? quote(temp) : temp;
    }

    //Tests if OS is windows
    protected boolean isWindows()
    {
        String osName = System.getProperty("os.name");
        return osName.startsWith("Windows"); // Returns "Windows XP", "Windows Vista" etc
    }

    //Quote only on Windows and only when special characters are present
    private boolean shouldQuote(final String s) {
        return isWindows() && specialCharsPattern.matcher(s).find();
    }

    private String quote(final String s) {
        return ( isWindows() ) ? quoteWindows( s ) : s;
    }

    private String quoteWindows(final String s) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return "\"" + doubleQuotePattern.matcher(s).replaceAll("\"\"") + "\"";
    }

     /**
     * Initialize this class
     * @throws AbstractDocumentException
     *
     */
     private void init(final File shellScriptMetadataDefinitionFile) throws AbstractDocumentException
     {
         ShellScriptMetadataDefinition shellScriptMetadataDefinition = ShellScriptMetadataDefinition.getInstance(shellScriptMetadataDefinitionFile);
         items =  shellScriptMetadataDefinition.getItems();
     }

}

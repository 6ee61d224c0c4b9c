/*
 * Prepares and drives one X400 subsystem instance as external processes. The constructor copies
 * ports and the name from the settings. It deploys the master archive when the working directory
 * is missing or empty, creates the runtime folders, and writes the configuration and password
 * files. startSubsystem and stopSubsystem run the bundled x400_servers script with start or stop,
 * pass ports and options as environment variables, and publish the running flag to the cluster;
 * membershipChange republishes that flag. Every path hangs off getSubsystemWorkingDir, so the
 * settings name decides which directory all steps share.
 */
package com.elronor.tradingengine.transport.x400.management;

import com.dalrolia.cluster.legacy.executive.StreamGobbler;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.transport.x400.X400SubsystemSettings;
import com.elronor.collaboration.transport.x400.output.X400SubsystemSettingsConfiguration;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.transport.subsystem.SubsystemHelper;
import com.elronor.tradingengine.transport.subsystem.SubsystemMonitorThread;
import com.elronor.util.ArrayUtil;
import com.elronor.util.OsInfo;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.fortify.annotations.FortifyCommandInjectionValidate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class X400SubsystemRunner implements MembershipListener
{
	/**
	 * Names of the environment variables the script receives from buildEnvironment. Only those
	 * beginning with X400 are copied into the env helper file.
	 */
	private static final String X400_ENV_HOST = "X400_HOST";
	private static final String X400_SYS_STARTER_PORT = "X400_SYSSTARTER_PORT";
	private static final String X400_RFC1006_PORT = "X400_RFC1006_PORT";
	private static final String X400_X25GW_PORT = "X400_X25GW_PORT";
	private static final String X400_OSI_TP_PORT = "X400_OSI_TP_PORT";
	private static final String X400_420UA_PORT = "X400_420UA_PORT";
	private static final String X400_435UA_PORT = "X400_435UA_PORT";
	private static final String X400_MONITOR_TIMEOUT = "MONITOR_TIMEOUT";
	private static final String X400_STARTER_DEBUG = "X400_STARTER_DEBUG";
	private static final String X400_STORE_LOG_FILES = "CORE_X400_STORE_LOG_FILES";
	private static final String X400_TIMEOUT = "TIMEOUT";
	private static final String X400_UA_PASSWORD_FILENAME = "passwd";
	private static final Logger logger = Logger.getLogger(X400SubsystemRunner.class);
	/**
	 * Created on each startSubsystem and dereferenced by stopSubsystem, so stop expects a prior
	 * start.
	 */
	private SubsystemMonitorThread monitorThread;
	private final String x400SubsystemId;
	private final String x400SubsystemName;
	/**
	 * Kept as a String because it goes straight into the environment; startSubsystem parses it
	 * back to an int for the monitor thread.
	 */
	private final String sysStarterPort;
	private final int rfc1006Port;
	private final int ositpPort;
	/**
	 * Zero means unused, because buildEnvironment exports a user-agent or gateway port only when
	 * it is above zero.
	 */
	private int x420UAPort = 0;
	private int x435UAPort = 0;
	private int x25GWPort = 0;
	private static final int stopTimeout = 30;
	/**
	 * Becomes true only after the start command exits with 0, and false only after the stop
	 * command does.
	 */
	private boolean isRunning = false;

	public void membershipChange(NodeId node, State previousState, State newState)
	{
		// Only a transition to Started on a node whose type equals "TE" republishes isRunning;
		// every other membership change is ignored.
		if (newState == State.Started && node.getType().equals("TE"))
		{
			SubsystemHelper.updateSubsystemInfoOnCluster(x400SubsystemId, isRunning);
		}				
	}

    public X400SubsystemRunner( X400SubsystemSettings settings ) 
    		throws X400SubsystemRunnerException  
    {
        x400SubsystemId = settings.getId().toString();
        x400SubsystemName = settings.getName();
        sysStarterPort = String.valueOf( settings.getSysStarterPort() );
        rfc1006Port = settings.getOsitp().getRfc1006Port();
        x25GWPort = settings.getOsitp().getX25GWPort();
        ositpPort = settings.getOsitp().getOsitpPort();
        // Exactly one user-agent port is kept. Type "X420" fills x420UAPort and any other type
        // fills x435UAPort, while the other stays 0. For example, type X435 with port 7000 exports
        // X400_435UA_PORT=7000 and no X400_420UA_PORT.
        if( settings.getSubsystemType().equals( "X420" ) ) {
            x420UAPort = (int)settings.getUserAgent().getPort();
        }
        else {
            x435UAPort = (int)settings.getUserAgent().getPort();
        }
        // Order matters: the directory must exist and be deployed before the config and password
        // files are written into it.
        validateRuntimeEnvironment();
        generateConfigFiles( settings );
        generatePasswordFile( settings );
    }

	protected void startSubsystem() throws X400SubsystemRunnerException
	{
		// A non-zero exit throws before isRunning, the monitor or the cluster state change, so a
		// failed start publishes nothing.
		executeX400Command("start", getSubsystemWorkingDir());
		isRunning = true;
		monitorThread = new SubsystemMonitorThread(Integer.parseInt(sysStarterPort),SubsystemHelper.getCurrentHostname(), x400SubsystemId);
		monitorThread.start();
		SubsystemHelper.updateSubsystemInfoOnCluster(x400SubsystemId, true);
	}

	protected void stopSubsystem() throws X400SubsystemRunnerException
	{
		// The monitor is flagged and the cluster is told false before the stop command runs, while
		// isRunning changes only after that command exits with 0.
		monitorThread.setStopping(true);
		SubsystemHelper.updateSubsystemInfoOnCluster(x400SubsystemId, false);
		executeX400Command("stop", getSubsystemWorkingDir());
		isRunning = false;
	}

	private void validateRuntimeEnvironment() throws X400SubsystemRunnerException {
		File workingDir = getSubsystemWorkingDir();
		// Deploys only when the directory is absent or has no entries; an existing non-empty
		// directory is reused as is. The runtime folders below are then created if missing.
		if( !workingDir.exists() || (workingDir.list().length <= 0) )
		{
			if( !workingDir.exists() ) {
				makeDirectories(workingDir);
			}
			deployNewSubsystem(workingDir);
		}
    	
		File runtime = new File(workingDir, "runtime");
    	if( !runtime.exists() ) {
    	    makeDirectories( runtime );
    	}
		String[] runtimeChildren = new String[] { "ldb", "lms", "log", "pid", "tmp" };
		for( String child: runtimeChildren ) {
		    File runtimeChild = new File( runtime, child );
		    if( !runtimeChild.exists() ) {
		        makeDirectories( runtimeChild );
		    }
		}
	}

	private void deployNewSubsystem(File subsystemDir) throws X400SubsystemRunnerException {
		// The archive location comes from the registry key masterSubsystem_x400, and a missing
		// archive aborts construction.
		File masterX400Archive = FileRegistry.getInstance().getFile("masterSubsystem_x400");
		if (!masterX400Archive.exists())
		{
			throw new X400SubsystemRunnerException("The master X-400 subsystem archive cannot be found, looking for:" + masterX400Archive.getAbsolutePath());
		}
		unzipArchive(masterX400Archive, subsystemDir);
		// Permissions are fixed only on non-Windows hosts, since files written through
		// FileOutputStream get no execute bits.
		if (!OsInfo.isWindows())
		{
			fixFilePermissions(subsystemDir);
		}
	}

    /**
     * Returns its argument as given; command strings pass through it before reaching exec.
     */
    @FortifyCommandInjectionValidate("return")
	private String validateCommand(String command) 
	{
	    return command;
	}
	private void fixFilePermissions(File subsystemDir)
	{
		// Two steps in bin: chmod u+x on the set_permissions script, then running that script.
		// Non-zero exits and exceptions are only logged, so deployment continues even when
		// permissions could not be set.
		File binDirectory = new File(subsystemDir, "bin");
		String setPermissions = validateCommand(binDirectory.getAbsolutePath() + "/set_permissions");
		String makeScriptExecutable = validateCommand("chmod u+x " + setPermissions);

		try {
		  int exitVal = executeCommand(makeScriptExecutable, buildEnvironment(), binDirectory);
		  if (exitVal != 0) {
		    logger.error( "Non-zero exit code while setting the file permissions for subsystem: " + x400SubsystemName + 
                          "\n   You may need to set the execute permissions by hand in:" +
                          subsystemDir.getAbsolutePath() );
		  }
		  exitVal = executeCommand(setPermissions, buildEnvironment(), binDirectory);
		  if (exitVal != 0) { 
		    logger.error( "Non-zero exit code while setting the file permissions for subsystem: " + x400SubsystemName + 
                          "\n   You may need to set the execute permissions by hand in:" + 
                          subsystemDir.getAbsolutePath() );
		  }
		} catch (Exception e) {			  
                  /*catch both Runtime.exec IOException and waitFor InterruptedException*/
		  logger.error( "An error occured while setting the file permissions for subsystem: " + x400SubsystemName + 
                        "\n   You may need to set the execute permissions by hand in:" + subsystemDir.getAbsolutePath(), e );
		}
	}

	/**
	 * exec(String) splits the command on whitespace, so "chmod u+x <path>" becomes three
	 * arguments. Both output streams are drained on separate threads while waitFor blocks for the
	 * exit code.
	 */
	private int executeCommand(final String command, final String [] environment, final File workingDir) throws IOException, InterruptedException {

	    Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec( command, environment, workingDir );

	    StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", x400SubsystemName + " runtime" );
	    errorGobbler.start();
	    StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", x400SubsystemName + " runtime" );
	    outputGobbler.start();
	    int exitVal = process.waitFor();
	    return exitVal;
	}

    @FortifyCommandInjectionValidate("return")
	private String[] buildEnvironment() 
	{
	    // Starts from a copy of this process's environment, so inherited variables reach the
	    // script and the keys added below override any of the same name.
	    Map<String,String> env = new HashMap<String,String>(System.getenv());
		env.put(X400_ENV_HOST, SubsystemHelper.getCurrentHostname());
		env.put(X400_SYS_STARTER_PORT, sysStarterPort);
		env.put(X400_RFC1006_PORT, String.valueOf(rfc1006Port));
		env.put(X400_OSI_TP_PORT, String.valueOf(ositpPort));
		env.put(X400_TIMEOUT, String.valueOf(stopTimeout));
		env.put(X400_STARTER_DEBUG, Boolean.toString(logger.isDebugEnabled()));
		// The system property x400.subsystemMonitorConnectTimeoutSecs, with default "5", becomes
		// MONITOR_TIMEOUT.
		String monitorTimeout = 
		   SystemProperties.getValueAsString("x400.subsystemMonitorConnectTimeoutSecs", "5");
		env.put(X400_MONITOR_TIMEOUT, monitorTimeout);
		// CORE_X400_STORE_LOG_FILES=1 is set only when x400.keepAllSubsystemLogs is true;
		// otherwise the variable is absent, not 0.
		if( SystemProperties.getValueAsBoolean("x400.keepAllSubsystemLogs", 
		                                       Boolean.parseBoolean("false")) ) {
		    env.put( X400_STORE_LOG_FILES, "1" );
		}
		if (x420UAPort > 0)
		{
			env.put(X400_420UA_PORT, String.valueOf(x420UAPort));
		}
        if (x435UAPort > 0)
        {
            env.put(X400_435UA_PORT, String.valueOf(x435UAPort));
        }
        if (x25GWPort > 0)
        {
            env.put(X400_X25GW_PORT, String.valueOf(x25GWPort));
        }
		// Flattened to KEY=VALUE strings, the form Runtime.exec takes, in HashMap iteration order.
		ArrayList<String> runtimeEnv = new ArrayList<String>(env.size());		
		for (Map.Entry<String,String> entry : env.entrySet()) {
		    runtimeEnv.add(entry.getKey() + "=" + entry.getValue());
		}
		return runtimeEnv.toArray(new String[runtimeEnv.size()]);
	}

	private void makeDirectories(File directoryToMake) throws X400SubsystemRunnerException {
		// mkdirs also returns false when the directory already exists, which is why callers check
		// exists() first.
		if (!directoryToMake.mkdirs()) {
			throw new X400SubsystemRunnerException("Unable to create the directory: " + directoryToMake.getAbsolutePath());
		}
	}

    private void generateConfigFiles( X400SubsystemSettings settings )
            throws X400SubsystemRunnerException {
        try {
            // Configuration goes under config/x400 of the working directory, and any exception,
            // checked or not, is wrapped in the runner exception.
            X400SubsystemSettingsConfiguration writer = 
                new X400SubsystemSettingsConfiguration( settings, 
                                                        new File( getSubsystemWorkingDir(), 
                                                                  "config/x400" ) );
            writer.buildConfiguration();
            writer.writeFiles();
        }
        catch( Exception e ) {
            throw new X400SubsystemRunnerException( "Unable to generate the subsystem configuration", e );
        }
    }

    private void generatePasswordFile( X400SubsystemSettings settings )
            throws X400SubsystemRunnerException {
        // Written as US-ASCII bytes with no newline. A null password throws NullPointerException,
        // which the IOException handler does not catch.
        String userAgentPassword = settings.getUserAgent().getPassword();
        try {
            File passwd = new File( getSubsystemWorkingDir(),
                                    "config/" + X400_UA_PASSWORD_FILENAME );
            // Any previous file is removed first, so the result holds only the current password.
            if( passwd.exists() ) {
                FileUtil.delete( passwd );
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream( passwd );
                outputStream.write( userAgentPassword.getBytes( "US-ASCII" ) );
            } finally {
                IoUtil.close( outputStream );
            }
        }
        catch( IOException ex ) {
            throw new X400SubsystemRunnerException( "Unable to generate the subsystem password file",
                                                    ex );
        }
    }

	//
	// This method is here to actually execute the start/stop scripts that
	// are provided with this subsystem, this is determined by the command
	// being normally "start" or "stop".
	//
    private void executeX400Command( final String command, final File subsystemDir )
            throws X400SubsystemRunnerException {
        // The same array feeds the process and the helper file, so the file shows exactly what
        // this run received, limited to X400-prefixed entries.
        String[] environment = buildEnvironment();
        // On Windows, CMD.exe resolves the batch file relative to the working directory passed to
        // exec; elsewhere the script is called by absolute path.
        String[] commandLine =
                OsInfo.isWindows()
                ? buildWindowsCommand( command )
                : buildUnixCommand( command );
        if( logger.isDebugEnabled() ) {
            debugPrintRuntimeEnvironment( commandLine, environment );
        }
        createEnvHelperFile( environment );
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec( commandLine, environment, subsystemDir );
            StreamGobbler errorGobbler =
                    new StreamGobbler( process.getErrorStream(), "ERROR", x400SubsystemName
                            + "runner " );
            errorGobbler.start();
            StreamGobbler outputGobbler =
                    new StreamGobbler( process.getInputStream(), "OUTPUT", x400SubsystemName
                            + "runner " );
            outputGobbler.start();
            int exitVal = process.waitFor();
            // Any non-zero exit counts as a failure of the whole start or stop, so callers leave
            // isRunning unchanged.
            if( exitVal != 0 ) {
                throw new X400SubsystemRunnerException( "A non zero return code of (" + exitVal
                        + ") was returned from subsystem ["
                        + x400SubsystemName
                        + "] starter, check the subsystem logs for more details..." );
            }
        } catch( IOException e ) {
            throw new X400SubsystemRunnerException( "Error while trying to run command for subsystem: "
                    + x400SubsystemName, e );
        } catch( InterruptedException e ) {
            throw new X400SubsystemRunnerException( "Error while waiting for command to finish for subsystem: "
                    + x400SubsystemName, e );
        }
    }

    @FortifyCommandInjectionValidate("return")
	private String[] buildWindowsCommand(String command) 
	{
		return new String[] {
			"CMD.exe", 
			"/C", 
			"x400_servers.bat", 
			command
		};
	}

    @FortifyCommandInjectionValidate("return")
	private String[] buildUnixCommand(String command) 
	{
		String path = getSubsystemWorkingDir().getAbsolutePath();
		return new String[] {
			path + "/x400_servers", 
			command
		};
	}

	private void debugPrintRuntimeEnvironment(String [] commandLine, String [] environment) {
		// Sorts a copy, so the debug log lists variables alphabetically without reordering the
		// array passed to exec.
		String [] debugEnv = new String[environment.length];
		System.arraycopy(environment, 0, debugEnv, 0, environment.length);
		Arrays.sort(debugEnv);
		logger.debug("Running command for X400 subsystem.\n" +
					 "   ID=[" + x400SubsystemName + "],\n" +
					 "   CommandLine=" + Arrays.toString(commandLine) + ",\n" +
					 "   Environment=" + ArrayUtil.toString(debugEnv, "\n      ") + "]");
	}

	// Create a shell env file (unix) or .BAT file holding the X400 environment of the last start/stop command.
	@SuppressWarnings("resource")
	private void createEnvHelperFile(String [] environment) {
		FileWriter fw = null;
		try
		{
			Boolean isWindows = OsInfo.isWindows();
			// The file is lastRuntimeEnv.bat on Windows and the hidden .lastRuntimeEnv elsewhere,
			// both in the working directory.
			String filename = (isWindows) ? "lastRuntimeEnv.bat" : ".lastRuntimeEnv";
			File runtimeEnvFile = new File(getSubsystemWorkingDir(), filename);
			// Failed delete or recreate steps are only logged, and FileWriter then truncates or
			// creates the file either way.
			if(runtimeEnvFile.exists()) {
				if (!runtimeEnvFile.delete()) {
					logger.warn("Unable to delete file: " + runtimeEnvFile.getAbsolutePath());
				} else {
					if (!runtimeEnvFile.createNewFile()) {
						logger.warn("Unable to create file: " + runtimeEnvFile.getAbsolutePath());
					}
				}
			}
			fw = new FileWriter(runtimeEnvFile);
			StringBuilder lastEnv = new StringBuilder();
			if (isWindows) {
				lastEnv.append("@echo off\n");
			}
			// for unix we want export <key>=<val>
			//    and windows we want SET <key>=<val>
			String prefix = (isWindows) ? "SET " : "export ";
			for (String env : environment) {
				// Only entries starting with X400 are kept. This leaves out MONITOR_TIMEOUT,
				// TIMEOUT, CORE_X400_STORE_LOG_FILES and inherited variables without that prefix;
				// on Unix a kept entry becomes, for example, export X400_HOST=<host>.
				if(env.startsWith("X400")) {
					lastEnv.append(prefix).append(env).append("\n");
				}
			}
			lastEnv.append("echo \"The X400 env params from the last Interchange start command have been set...\"");
			fw.write(lastEnv.toString());
			fw.flush();
		    fw.close();
		} catch(IOException e) {
			// debug level because this is just for helping debug at cluster subsystem start/stops. if it blows up.. don't throw exception
			logger.debug("Unable to create runtime debug helper file!", e);
		} finally {
			IoUtil.close(fw);
		}
	}

	private File getSubsystemWorkingDir()
	{
		// Resolves to <commonPath>/subsystems/X400/<name>, so two subsystems with the same name
		// share one directory.
		File commonDir = FileRegistry.getInstance().getFile("commonPath");
		return new File(commonDir, "subsystems/X400/" + x400SubsystemName);
	}
	
	private void unzipArchive(File masterX400Archive, File subsystemDir) throws X400SubsystemRunnerException {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			int BUFFER = 2048;
			fis = new FileInputStream(masterX400Archive);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			// Entry names resolve against the subsystem directory. Only directory entries create
			// folders, so a file entry's parent must come from an earlier directory entry.
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					File dir = new File(subsystemDir.getAbsolutePath(), entry.getName());
					if (!dir.exists()) {
						makeDirectories(dir);
					}
				} else {
					int count;
					byte data[] = new byte[BUFFER];
					// write the files to the disk
					FileOutputStream fos = new FileOutputStream(new File(subsystemDir.getAbsolutePath(), entry.getName()));
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
					try {
						while ((count = zis.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					} finally {
						dest.close();
					}
				}
			}
			zis.close();
			fis.close();
		} catch (Exception e) {
			throw new X400SubsystemRunnerException("Error while trying to deploy a new subsystem to: "
							+ subsystemDir.getAbsolutePath(), e);
		} finally {
			IoUtil.close(zis);
			IoUtil.close(fis);
		}
	}

	
}

/*
 * Generates an SSH host key file of one type, DSA or RSA, for the given server settings. It writes
 * the file into the keys directory under the configured name and length. The type is chosen by a
 * case-insensitive label. Generation runs between getting and returning a named token from
 * TokenManager, and errors are logged, not thrown.
 */
package com.elronor.tradingengine.transport.ssh.server;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.util.file.FileRegistryHelper;
import com.maverick.sshd.SshContext;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SshKeyFileGenerator
{

    private SshServerSettings settings;

    private final static Logger logger = Logger.getLogger(SshKeyFileGenerator.class);

    /**
     * Constructor
     * @param sshServerSettings
     */
    public SshKeyFileGenerator( SshServerSettings sshServerSettings  )
    {
        settings = sshServerSettings;
    }

	public void createSshKeyFiles(String keyType)
	{
		// Only New DSA Key and New RSA Key pass, in any letter case; a blank or other label logs a
		// warning and creates nothing.
		if ((StringUtils.isBlank(keyType) 
		        || (!keyType.equalsIgnoreCase("New DSA Key") 
		        && !keyType.equalsIgnoreCase("New RSA Key"))))
		{
			logger.warn("Unknown keyType passed: " + keyType
					+ " No Ssh files created.");
			return;
		}
		SshContext context;
		try
		{
			// The context wraps a new SshServer built from the same settings, so
			// loadOrGenerateHostKey can be called. An IOException here returns before any token is
			// taken.
			context = new SshContext( new SshServer( settings ) );
			if (logger.isDebugEnabled()) {
			    logger.debug("SshContext created");
			}	
		}
		catch (IOException ioe)
		{
			logger.error("Exception trying to create Ssh Context for Ssh key generation: " + ioe.toString());
			return;
		}	
		File keysDir = FileRegistryHelper.getInstance().getKeysDir(true);
	
		try
		{
			// The finally block returns this token under the same name whether generation succeeds
			// or throws.
			TokenManager.getInstance().getToken(
					"SshServer_genKeys", 300000L);
			
			if (keyType.equalsIgnoreCase("New DSA Key"))
			{
				// The file is keysDir plus the DSA key name. ssh-dss selects the algorithm and the
				// settings give the key length.
				context.loadOrGenerateHostKey(
								new File(keysDir, settings.getDSAKeyName() ), "ssh-dss", settings.getDSAKeyLength() ); //$NON-NLS-1$
				if (logger.isDebugEnabled()) {
		              logger.debug("New Ssh DSA Key files created");
		        }	
			}
			else if (keyType.equalsIgnoreCase("New RSA Key"))
			{
				context.loadOrGenerateHostKey(
							new File(keysDir, settings.getRSAKeyName() ), "ssh-rsa", settings.getRSAKeyLength() ); //$NON-NLS-1$
				if (logger.isDebugEnabled()) {
		              logger.debug("New Ssh RSA Key files created");
		        }	
			}
		}
		catch (Exception ioe)
		{
			// Any failure, including one from getToken, is logged with its text only, so the
			// caller cannot tell whether a file was written.
			logger.error("Exception trying to create " + keyType + " files: " + ioe.toString());
		}
		finally 
		{
			TokenManager.getInstance().returnToken("SshServer_genKeys");
		}
	}
}

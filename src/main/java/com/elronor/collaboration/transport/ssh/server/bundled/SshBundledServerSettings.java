package com.elronor.collaboration.transport.ssh.server.bundled;

import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

/**
 * Represents a bundled ssh server.
 *  
 */
public class SshBundledServerSettings extends SshServerSettings
{
	/**
	 * Returns a new instance of <code>SshBundledServerSettings</code>.
	 * 
	 * @return new instance of SshBundledServerSettings
	 */
	public static SshBundledServerSettings getInstance()
	{
		return new SshBundledServerSettings();
	}
	
	/**
	 * Returns an instance of <code>SshBundledServerSettings</code>.
	 * 
	 * @return instance of SshBundledServerSettings
	 */
	public static SshBundledServerSettings getInstance(ServerSettingsId id)
	{
		// Matches on the id's string form and casts the first result, so any further rows with the
		// same id are ignored. A null id throws before any query runs.
		LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), 
				SshBundledServerSettings.class);
		q.appendEQ("id", id.toString());
		return (SshBundledServerSettings)q.findFirst();		
	}
	
	/**
	 * Defines the server type.
	 */
	public static final String SERVER_TYPE = "BUNDLED_SSH";
	
	

	/**
	 * Returns the server type.
	 */
	public String getServerType()
	{
		return SERVER_TYPE;
	}
	
	/**
	 * Creates and returns a deep copy of this <b>SshBundledServerSettings</b>.
	 * 
	 * @return A deep copy of this object.
	 */
	public Object copy()
	{
		// copyInto fills the new instance, and the copy stays this subclass, so it still reports
		// BUNDLED_SSH.
		SshBundledServerSettings theCopy = new SshBundledServerSettings();
		copyInto(theCopy);
		return theCopy;
	}
	

}

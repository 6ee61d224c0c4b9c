package org.apache.ftpserver;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.ftpserver.impl.PassivePorts;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.log4j.Logger;

public class DalroliaDataConnectionConfigurationFactory extends
		DataConnectionConfigurationFactory {

	DataStoreIdentity<FtpServerSettings> serverSettings;
	InetAddress passiveAddress;
	SslConfiguration ssl;

	private static final Logger logger = Logger
			.getLogger("org.apache.ftpserver.DalroliaDataConnectionConfigurationFactory");

	/**
	 * Generates a DataConnectionConfigurationFactory from the specified
	 * FtpServerSettings. It will generate a DataConnectionConfiguration based
	 * on the specific settings in the FtpServerSettings.
	 * 
	 * @param serverSettings
	 *            The {@link FtpServerSettings} to use in creation of the
	 *            DataConnectionConfiguration
	 * @param passiveAddress
	 *            The address to use when communicating on the data channel.
	 *            May be null.
	 * @param ssl
	 *            TheSSL configuration for the data channel.
	 */
	public DalroliaDataConnectionConfigurationFactory(
			FtpServerSettings serverSettings, InetAddress passiveAddress,
			SslConfiguration ssl) {
		// Only the identity is kept. The settings are looked up again through the current entity
		// manager each time a configuration is built, so each build reads the stored values at
		// that moment.
		this.serverSettings = serverSettings.getIdentity();
		this.passiveAddress = passiveAddress;
		this.ssl = ssl;
	}

	/**
	 * This leaves serverSettings null. Only createDataConnectionConfiguration(String) can be used
	 * after this constructor. The no-argument variant dereferences the settings.
	 */
	public DalroliaDataConnectionConfigurationFactory() {
	}

	public DataConnectionConfiguration createDataConnectionConfiguration(String addressTable) {
		// Fixed configuration that reads no stored settings. The same addressTable value is passed
		// in both address positions.
		return new DalroliaDataConnectionConfiguration(
				// timeout for the data channel
				20,
				// no ssl configuration
				null,
				true, false, null, 0, addressTable, new PassivePorts("0", true),
				addressTable,
				false, false, false,
				"trading", null, 50);
	}

	public DataConnectionConfiguration createDataConnectionConfiguration() {
		FtpServerSettings serverSettings = getFtpServerSettings();
		// The resolution check runs first, so an unresolvable host ends in
		// FtpServerConfigurationException and no configuration is returned.
		checkValidAddresses();
		String passAddressToString = null;
		if (passiveAddress != null)
			passAddressToString = passiveAddress.getHostAddress();

		// The read timeout is passed in seconds, cast to int.
		int readTimeOut = (int) serverSettings.getReadTimeout().toSeconds();

		DmzZone zone = serverSettings.getDmzZone();
		// The DMZ zone is optional. Without one, a null zone name is passed.
		String zoneName = null;
		if (zone != null) {
			zoneName = zone.getName();
		}
		logger.debug("Creating data connection configuration for the FTP server " + serverSettings);
		// The third argument is the inverse of isOnlyPassiveMode.
		return new DalroliaDataConnectionConfiguration(
				// timeout for the data channel
				readTimeOut,
				// The ssl configuration. Given by the server
				ssl,
				!serverSettings.isOnlyPassiveMode(), false, null, 0, passAddressToString, new PassivePorts(serverSettings.getPassivePorts(), false),
				serverSettings.getPassiveRemoteHost(),
				serverSettings.isImplicitSSL(), serverSettings.isForwardingEnabled(), serverSettings.isSecurityTerminationEnabled(), serverSettings.getNamespace(), zoneName, serverSettings.getMaxConnections());
	}

	/**
	 * @return the FTP server's settings.
	 */
	private FtpServerSettings getFtpServerSettings() {
		return serverSettings.find(PersistenceUtil.currentEntityManager());
	}

	/**
	 * Ensure that the ftp server's addresses are resolvable.
	 * 
	 * @throws FtpServerConfigurationException if we have unresolvable addresses
	 * 
	 * Ignore return value of getByName as it is not required at all. Additionally the purpose is to check whether the given host is valid or not
	 */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV_RETURN_VALUE_IGNORED", justification = "Return value of getByName is not used.The purpose here is to check if the host is not resolvable")
	private void checkValidAddresses() {
		try {
			// This reloads the settings itself, independent of the caller's copy.
			FtpServerSettings serverSettings = getFtpServerSettings();
			if (passiveAddress != null) {
				InetAddress.getByName(passiveAddress.getHostAddress());
			}
			// This check always runs. InetAddress.getByName(null) yields the loopback address, so
			// a null remote host passes it.
			InetAddress.getByName(serverSettings.getPassiveRemoteHost());
		} catch (UnknownHostException ex) {
			throw new FtpServerConfigurationException("Unknown host", ex);
		}
	}

}

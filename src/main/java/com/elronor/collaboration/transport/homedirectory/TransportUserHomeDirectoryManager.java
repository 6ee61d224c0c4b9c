/*
 * Stores, for each transport user and server port, a home directory path below the user's exchange
 * point subdirectory, and keeps a matching directory on disk for FTP or SFTP users. Lookups build
 * legacy queries on the current entity manager and filter on the user and on the server column,
 * which holds the port number as a string. Creating a record normalizes the path, persists it,
 * deletes the previous directory if the path changed, and then validates the new one, all inside
 * one transaction. Removal deletes the disk directory before the record. Every disk step first
 * checks, through canonical paths, that the target lies inside the FTP or SSH user's home
 * directory.
 */
package com.elronor.collaboration.transport.homedirectory;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectoryManager;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectoryManager;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class TransportUserHomeDirectoryManager
{
	private static final Logger logger = Logger.getLogger(TransportUserHomeDirectoryManager.class);

	/**
	 * Matches on both the user and the server port string; createTransportUserHomeDirectory treats
	 * a null result as meaning no record exists yet.
	 */
	public static TransportUserHomeDirectory getActiveUserHomeDirectory(String transportUser, String server)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, TransportUserHomeDirectory.class);
		query.appendEQ("transportUser", transportUser);
		query.appendAnd();
		query.appendEQ("server", server);
		return (TransportUserHomeDirectory) query.findOnly();
	}

	public static TransportUserHomeDirectory getActiveUserHomeDirectoryByUserAndDir(String transportUser, String homeDirectory)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, TransportUserHomeDirectory.class);
		query.appendEQ("transportUser", transportUser);
		Collection<TransportUserHomeDirectory> tuhds = query.execute();
		for (TransportUserHomeDirectory tuhd : tuhds)
			if ((tuhd.getHomeDirectory()+"/").startsWith(homeDirectory+"/")) return tuhd;
		return null;
	}

	/**
	 * This method gets all the transport users home directories(TransportUserHomeDirectory).
	 *
	 * @return Collection of all the Transport User Home Directories
	 */
	public static Collection<TransportUserHomeDirectory> getAllTransportUserHomeDirectories()
	{
		logger.debug(String.format("Retrieving all transport users home directories"));
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, TransportUserHomeDirectory.class);
		return query.execute();
	}

	public static Collection<TransportUserHomeDirectory> getCollectionByPort(String port)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, TransportUserHomeDirectory.class);
		// The value is compared as is against the server column, so it must be the port text, such
		// as "2121", not a settings id.
		query.appendEQ("server", port);
		return query.execute();
	}

	public static Collection<TransportUserHomeDirectory> getCollectionByServer(String server, boolean isSftp)
	{
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, TransportUserHomeDirectory.class);
		// Records store the local port rather than the settings id, so the id is resolved to its
		// port before the query is run.
		query.appendEQ("server", Integer.toString(getServerSetting(server, isSftp).getLocalPort()));
		return query.execute();
	}

	public static void createTransportUserHomeDirectory(String transportUser, String serverId, String homedirectory, String subdirectoryPath, String subdirectoryId, boolean isSftp) throws IOException
	{
		// Resolves the settings id to its local port and delegates to the port-based overload.
		int serverPort = getServerSetting(serverId, isSftp).getLocalPort();

		createTransportUserHomeDirectory(transportUser, serverPort, homedirectory, subdirectoryPath, subdirectoryId, isSftp);
	}

	public static void createTransportUserHomeDirectory(String transportUser, int serverPort, String homedirectory, String subdirectoryPath, String subdirectoryId, boolean isSftp) throws IOException
	{
		// Stays empty unless an existing record points to a different path, so the removal steps
		// below run only when the home directory actually changes.
		String currentHomeDir = "";
		String server = Integer.toString(serverPort);

		// The transaction is opened before the lookup, so the read and the update share it. An
		// IOException from the disk steps rolls the transaction back, so the record change is not
		// committed here.
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		try
		{
		String newHomeDir = beautifyHomeDirectory(homedirectory, subdirectoryPath);
		TransportUserHomeDirectory tuhd = getActiveUserHomeDirectory(transportUser, server);
		if (null == tuhd)
		{
			tuhd = new TransportUserHomeDirectory();
			tuhd.setTransportUser(transportUser);
			tuhd.setServer(server);
		}
		else if (!newHomeDir.equals(tuhd.getHomeDirectory()))
		{
			// Kept before the next line overwrites the stored path, because the old directory must
			// be deleted from disk.
			currentHomeDir = tuhd.getHomeDirectory();
		}

		tuhd.setHomeDirectory(newHomeDir);
		// The record is persisted before the disk steps run, so a failure there leaves an
		// uncommitted change that the catch block rolls back.
		tuhd.persist();
		if (!isSftp)
		{
			if (!StringUtil.isNullEmptyOrBlank(currentHomeDir))
			{
				// The user's disk home and the exchange point subdirectory name let
				// removeHomeDirectory refuse to delete the subdirectory itself.
				String usersDir = FtpSubdirectoryManager.get(subdirectoryId).getFtpUser().getHomeDir().toString();
				String usersEpDir = FtpSubdirectoryManager.get(subdirectoryId).getSubdirectory();
				removeHomeDirectory(usersDir, usersEpDir, currentHomeDir);
			}

			createFtpHomeDirectory(subdirectoryId, newHomeDir);
		}
		else
		{
			if (!StringUtil.isNullEmptyOrBlank(currentHomeDir))
			{
				String usersDir = SftpSubdirectoryManager.get(subdirectoryId).getSshUser().getHomeDir().toString();
				String usersEpDir = SftpSubdirectoryManager.get(subdirectoryId).getSubdirectory();
				removeHomeDirectory(usersDir, usersEpDir, currentHomeDir);
			}

			createSftpHomeDirectory(subdirectoryId, newHomeDir);
		}
		PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		catch (IOException ioe)
		{
			PersistenceUtil.currentEntityManager().getTransaction().rollback();
			throw ioe;
		}
	}

	/**
	 * Normalizes the home directory and prefixes it with the exchange point subdirectory.
	 *
	 * @param homeDirectory the home directory
	 * @param epSubdirectory the exchange point subdirectory
	 * @return the home directory below the exchange point subdirectory
	 */
	private static String beautifyHomeDirectory(String homeDirectory, String epSubdirectory)
	{
		// Replace all back slashes with forward slashes.
		homeDirectory = homeDirectory.replace("\\", "/");

		homeDirectory = homeDirectory.replaceAll("/+", "/");
		// Drop a leading slash; the subdirectory prefix supplies the separator.
		if (homeDirectory.startsWith("/")) homeDirectory = homeDirectory.substring(1);

		// With homeDirectory "\\a\\\\b" and epSubdirectory "/ep", the steps give "/a//b", then
		// "/a/b", then "a/b", and the result is "/ep/a/b". With "/" as the subdirectory the result
		// is "/a/b". An empty homeDirectory gives "/ep/".
		return "/".equals(epSubdirectory) ? epSubdirectory + homeDirectory : epSubdirectory + "/" + homeDirectory;
	}

	private static void createFtpHomeDirectory(String subdirectoryId, String homedirectory) throws IOException
	{
		FtpUser ftpUser = FtpSubdirectoryManager.get(subdirectoryId).getFtpUser();
		try
		{
			File fullDir = ftpUser.getHomeDir();
			// The stored path starts with a slash, and File(File, String) still places it below
			// the user's home rather than treating it as absolute.
			fullDir = new File(fullDir, homedirectory);
			if (!isWithinDirectory(ftpUser.getHomeDir(), fullDir))
				throw new IOException("Directory is outside of the user's home directory: " + homedirectory);
			FileUtil.validateDirectory(fullDir);
		}
		catch (IOException ioe)
		{
			logger.warn("Unable to create user home directory");
			// Every failure, including the containment check, is rethrown with this one generic
			// message, and the original exception is not attached.
			throw new IOException("Unable to create directory: " + homedirectory + "; " + "check permissions to create directory");
		}
	}

	private static void removeHomeDirectory(String usersDir, String usersEpDir, String currentHomeDirectory) throws IOException
	{
		// The stored path begins with a slash, so joining the strings directly supplies the
		// separator, and each slash is converted to the platform separator.
		String canonicalHomeDir = usersDir + currentHomeDirectory.replace('/', File.separatorChar);
		//We need to check that the current home directory is not - "/" OR the ep subdirectory's name.
		if ("/".equals(currentHomeDirectory) || (usersEpDir + "/").equals(currentHomeDirectory))
		{
			// A record made from an empty home directory under "/ep" is stored as "/ep/", which
			// equals usersEpDir plus "/". That case and a bare "/" are skipped, so the exchange
			// point subdirectory is left on disk.
			logger.warn("Not removing the home directory from disk as it is same as the user's exchange point subdirectory " + usersEpDir);
			return;
		}
		File fullDir = new File(canonicalHomeDir);
		try
		{
			// Canonical resolution here blocks a stored path with ".." segments from deleting
			// anything outside the user's home.
			if (!isWithinDirectory(new File(usersDir), fullDir))
				throw new IOException("Directory is outside of the user's home directory: " + currentHomeDirectory);
			FileUtil.delete(fullDir);
		}
		catch (IOException ioe)
		{
			logger.warn("Unable to remove user home directory");
			throw new IOException("Unable to remove directory: " + currentHomeDirectory + "; " + "check permissions to remove directory");
		}
	}

	private static void createSftpHomeDirectory(String subdirectoryId, String homedirectory) throws IOException
	{
		// Follows the same steps as the FTP variant, but uses the SSH user's home directory.
		SshUser sshUser = SftpSubdirectoryManager.get(subdirectoryId).getSshUser();
		try
		{
			File fullDir = sshUser.getHomeDir();
			fullDir = new File(fullDir, homedirectory);
			if (!isWithinDirectory(sshUser.getHomeDir(), fullDir))
				throw new IOException("Directory is outside of the user's home directory: " + homedirectory);
			FileUtil.validateDirectory(fullDir);
		}
		catch (IOException ioe)
		{
			logger.warn("Unable to create user home directory");
			throw new IOException("Unable to create directory: " + homedirectory + "; " + "check permissions to create directory");
		}
	}

	public static void removeTransportUserHomeDirectory(String transportUser, String serverId, String subdirectoryId, boolean isSftp) throws IOException
	{
		// Resolves the settings id to its local port and delegates to the port-based overload.
		int serverPort = getServerSetting(serverId, isSftp).getLocalPort();
		removeTransportUserHomeDirectory(transportUser, serverPort, subdirectoryId, isSftp);
	}

	public static void removeTransportUserHomeDirectory(String transportUser, int serverPort, String subdirectoryId, boolean isSftp) throws IOException
	{
		String server = Integer.toString(serverPort);
		TransportUserHomeDirectory tuhd = getActiveUserHomeDirectory(transportUser, server);
		// With no record, nothing on disk is touched and no transaction is opened.
		if (tuhd == null) return;
		try
		{
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			if (!isSftp)
			{
				String usersDir = FtpSubdirectoryManager.get(subdirectoryId).getFtpUser().getHomeDir().toString();
				String usersEpDir = FtpSubdirectoryManager.get(subdirectoryId).getSubdirectory();
				removeHomeDirectory(usersDir, usersEpDir, tuhd.getHomeDirectory());
			}
			else
			{
				String usersDir = SftpSubdirectoryManager.get(subdirectoryId).getSshUser().getHomeDir().toString();
				String usersEpDir = SftpSubdirectoryManager.get(subdirectoryId).getSubdirectory();
				removeHomeDirectory(usersDir, usersEpDir, tuhd.getHomeDirectory());
			}
			// The record is removed only after the disk deletion succeeds. An IOException skips
			// this step and rolls the transaction back.
			tuhd.remove();
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		catch (IOException ioe)
		{
			PersistenceUtil.currentEntityManager().getTransaction().rollback();
			logger.warn("Unable to remove user home directory");
			// The message reports the stored path, so the caller sees which directory could not be
			// removed.
			throw new IOException("Unable to remove directory: " + tuhd.getHomeDirectory() + "; " + "check permissions to remove directory");
		}
	}

	/**
	 * Returns true when dir is baseDir itself or lies below it, after both are canonicalized,
	 * which resolves ".." segments. It throws IOException when a canonical path cannot be
	 * computed.
	 */
	private static boolean isWithinDirectory(File baseDir, File dir) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		String path = dir.getCanonicalPath();
		// The separator is appended so that a base of "/home/u" accepts "/home/u/x" but not the
		// sibling "/home/u2".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	public static ServerSettings getServerSetting(String serverSettingId, boolean isSftp)
	{
		// The flag picks the SSH or the FTP embedded server settings, and both are looked up by
		// the same wrapped id.
		if (isSftp) return SshEmbeddedServerSettings.getInstance(new ServerSettingsId(serverSettingId));
		return FtpEmbeddedServerSettings.getInstance(new ServerSettingsId(serverSettingId));
	}
}

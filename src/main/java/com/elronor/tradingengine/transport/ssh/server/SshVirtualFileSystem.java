/*
 * Serves the SFTP file system for one logged-in SSH user by wrapping a Maverick VirtualFileSystem
 * that does the actual file work, and adds user, exchange-point and messaging logic around opens,
 * closes and directory changes. init records the session's encoded user name. Opens, directory
 * creation and directory removal then require the first path segment to match that name and to map
 * to a configured SftpSubdirectory with an exchange point. On a consumer exchange, an open builds
 * an SftpMessage and a collaboration message before the file is opened. The paths map keeps
 * per-handle state, so readFile can count bytes and closeFile can dispatch the upload or fire
 * download events. closeFilesystem interrupts or rejects the messages of handles that are still
 * open.
 */
package com.elronor.tradingengine.transport.ssh.server;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectoryManager;
import com.elronor.collaboration.transport.sftp.server.DirUtil;
import com.elronor.collaboration.transport.sftp.server.SftpReadyHandler;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePointManager;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectoryManager;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.ftp.server.embedded.ExchangeFtplet;
import com.elronor.tradingengine.transport.sftp.SftpMessage;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.TuningParameters;
import com.elronor.util.UrlUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.NativeFileSystemProvider;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.platform.UnsupportedFileOperationException;
import com.maverick.sshd.vfs.VirtualFileSystem;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * realUserName and paths are instance state set by init and by the open methods, so the user
 * checks in the path operations depend on init or the two-argument constructor having run first.
 */
public class SshVirtualFileSystem implements NativeFileSystemProvider {
	/**
	 * Reason passed when closeFilesystem interrupts or rejects the message of a handle still open
	 * at shutdown.
	 */
	private static final String ABORT_REASON = "Transfer aborted by remote party";
	/**
	 * Reason passed when a consumer open has created its collaboration message but the delegate
	 * open then throws or returns no handle.
	 */
	private static final String CREATE_REASON = "Failed to open file";
	/**
	 * Matched as a suffix after a "/", so any user's key file is recognised wherever it sits below
	 * that user's directory.
	 */
	private static final String SSH_AUTHORIZED_KEYS = ".ssh/authorized_keys";
	/**
	 * Keyed by the handle bytes read as US-ASCII text. Entries are added by openDirectory and
	 * openFileAndStoreHandle, and removed by closeTheFileAndRemoveHandle and closeFilesystem. Any
	 * lookup with an unknown handle yields null, which callers treat as "not tracked".
	 */
	private HashMap<String, openedSFTPHandle> paths = new HashMap<String, openedSFTPHandle>();
	/**
	 * Held in FileUtil.encodeName form and compared case-insensitively with the encoded first path
	 * segment; null until init or the protected constructor sets it.
	 */
	private String realUserName; // real name of user to whom this VFS instance pertains
	/**
	 * Read once when the class loads and defaults to false; only getFileAttributes consults it,
	 * and only for the path "/".
	 */
	private static final boolean sftpAllowNavigationToRoot = TuningParameters.getInstance()
			.getBoolean("sftpAllowNavigationToRoot", false);
	private VirtualFileSystem vfs;

	/**
	 * Builds its own delegate; realUserName stays null until init is called.
	 */
	public SshVirtualFileSystem() //required for Supported File System
	{
		vfs = new VirtualFileSystem();
	}

	/**
	 * Lets a caller supply the delegate and the already-known user name, so init is not needed for
	 * the user checks.
	 */
	protected SshVirtualFileSystem(VirtualFileSystem vfs, String realUserName) {
		this.vfs = vfs;
		this.realUserName = realUserName;
	}

	public void init(byte[] sessionid, SessionChannel session,
			SshContext context, String temp) throws java.io.IOException {
		// The delegate is initialised first so that later calls such as getDefaultPath and
		// translateVFSPath have a session to work from.
		vfs.init(sessionid, session, context);
		context.getAuthenticationProvider();
		// The user name is looked up by session id and then encoded, so that later comparisons use
		// the same encoding applied to path segments.
		realUserName = AuthenticationProvider.getUsername(sessionid);
		realUserName = FileUtil.encodeName(realUserName); // Formatted the
															// incoming username
															// to match the usage
															// of the homedir
															// file separator
	}

	/**
	 * When the delegate denies access to "/" or cannot find it and the tuning flag is on, this
	 * returns synthetic directory attributes so a client can still stat and enter the root. For
	 * any other path, or with the flag off, the same exception is rethrown unchanged.
	 */
	public SftpFileAttributes getFileAttributes(String path) throws IOException, FileNotFoundException,
			PermissionDeniedException {
		try {
			return vfs.getFileAttributes(path);
		} catch (PermissionDeniedException | FileNotFoundException e) { // The root directory does not exist so
								// return something at this point
			if ("/".equals(path) && sftpAllowNavigationToRoot) {
				// Only the permissions are filled in; size, owner and times are left at the
				// attribute object's defaults.
				SftpFileAttributes attrs = new SftpFileAttributes();
				attrs.setPermissions(new UnsignedInteger32(16384L)); // directory mode bit
				return attrs;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Converts raw handle bytes into the string key used by paths; equal byte sequences always
	 * give the same key.
	 */
	private String getHandle(byte[] b) throws UnsupportedEncodingException {
		return new String(b, "US-ASCII");
	}

	/**
	 * For example "/user1/.ssh/authorized_keys" matches, but ".ssh/authorized_keys" without a
	 * leading directory does not, because the required "/" is missing; null is never a match.
	 */
	private static boolean isAuthorizedKeysPath(String normPath) {
		return normPath != null && normPath.endsWith("/" + SSH_AUTHORIZED_KEYS);
	}

	/**
	 * Per-open state kept in paths from open until close. The exchange point id, message and
	 * userFileObject are filled only on the exchange branch of openFile. The read counters are
	 * used only for downloads on non-consumer exchanges.
	 */
	private static class openedSFTPHandle {
		byte[] fileHandle = null;
		File userFileObject = null;
		String path = null;
		UnsignedInteger32 openFlags = null;
		SftpFileAttributes sftpFileAttributes = null;
		/**
		 * Stored as an identity rather than the entity, so each later use re-finds the exchange
		 * point through the current EntityManager.
		 */
		DataStoreIdentity<SftpServerExchangePoint> sftpServerExchangePointId;
		boolean isDirectory = false;
		/**
		 * True from a successful delegate open until the first closeTheFileAndRemoveHandle, which
		 * guards the delegate against a second close of the same handle.
		 */
		boolean shouldBeClosed = false;
		/**
		 * Set on any readFile call, even one that then fails; closeFile fires download events only
		 * when it is true.
		 */
		boolean fileReadStarted = false;
		/**
		 * Set when the delegate reports end of file (a negative count or EOFException), or at
		 * close when sizeSent equals the file size.
		 */
		boolean fileReadSuccessful = false;
		SftpMessage sftpMessage = null;
		/**
		 * Running total of bytes returned by readFile for this handle, compared with the file size
		 * at close.
		 */
		long sizeSent = 0;
	}

	/**
	 * Validates the path against the session user, then either opens straight through the delegate
	 * (authorized_keys files, delivery exchanges) or, for consumer exchanges, creates the upload's
	 * messages first. Every refusal is raised as PermissionDeniedException before the delegate is
	 * asked to open anything.
	 */
	public byte[] openFile(String path, UnsignedInteger32 flags,
			SftpFileAttributes sftpFileAttributes)
			throws PermissionDeniedException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Open file on path " + path);
		}
		// Relative paths are prefixed with the delegate's default path and the result is
		// normalised; a null path or default path is refused.
		String normPath = getNormPath(path);
		openedSFTPHandle sftpHandle = new openedSFTPHandle();
		sftpHandle.path = normPath;
		sftpHandle.openFlags = flags;
		sftpHandle.sftpFileAttributes = sftpFileAttributes;
		String username;
		// Key files skip the exchange-point lookup, so their handles carry no exchange point id,
		// and closeFile returns early for them.
		if (isAuthorizedKeysPath(normPath)) // To allow key based
											// authentication
		{
			logger.debug("authorized_keys file found in path " + path);
			// Takes the first segment as the owner, e.g. "/user1/.ssh/authorized_keys" gives
			// "user1", and with no further slash the whole remainder is used.
			String owner = normPath.startsWith("/") ? normPath.substring(1)
					: normPath;
			int slash = owner.indexOf('/');
			owner = slash < 0 ? owner : owner.substring(0, slash);
			if (!FileUtil.encodeName(owner).equalsIgnoreCase(realUserName)) {
				logger.error("user name from context [" + realUserName
						+ "] does not match user name from path " + path);
				throw new PermissionDeniedException(
						"username in Path does not match!");
			}
		} else {
			// Null here also covers paths containing a protected directory, which
			// getUserNameFromPath rejects.
			username = getUserNameFromPath(normPath);
			if (username == null) {
				logger.error("No username found in normPath. normPath =  "
						+ normPath);
				throw new PermissionDeniedException(
						"No username in Path!");
			} else // The username from the command is the user who logged in -
					// the username in the path (the user we are trying to access
					// after the root /).
			{
				// realUserName not always properly formatted to match homedir
				// name specifically when names contain blanks
				if (!FileUtil.encodeName(username)
						.equalsIgnoreCase(realUserName)) {
					logger.error("user name from context [" + realUserName
							+ "] does not match user name from path " + path);
					throw new PermissionDeniedException(
							"username in Path does not match!");
				}
			}
			// Drops the leading user segment so the lookup below works on the path relative to the
			// user's home.
			String newPath = DirUtil.removeNormParent(normPath);
			if (newPath == null) {
				logger.error("Problem removing username from path. Path = "
						+ normPath);
				throw new PermissionDeniedException(
						"Unable to remove username from path!");
			}
			// A null result means the path is outside every configured subdirectory for this user,
			// which is handled by the final else branch.
			SftpSubdirectory sftpSubDir = SftpServerExchangePointManager
					.getSftpSubdirectory(username, newPath);
			if (sftpSubDir != null) {
				SftpServerExchangePoint exPt = SftpServerExchangePointManager
						.get(sftpSubDir);
				if (exPt == null) {
					logger.warn("Exchange Point not found using SftpSubdirectory Object. SubDirectory = "
							+ sftpSubDir.getSubdirectory());
					throw new PermissionDeniedException(
							"Cannot find Exchange Point for user. User= "
									+ username);
				}
				// A disabled exchange, or one whose schedule is off, is refused here;
				// isExchangeAvailable has already logged which case applied.
				if (!isExchangeAvailable(exPt)) {
					// Message already logged
					throw new PermissionDeniedException(
							"Exchange Point not available");
				}
				// The exchange point is persisted before its DataStoreIdentity is taken, and from
				// then on the handle keeps only that identity.
				exPt.persist();
				sftpHandle.sftpServerExchangePointId = DataStoreIdentity
						.getDataStoreIdentity(exPt);
				if (!exPt.isConsumer()) {
					// Only when both bit 2 and bit 8 of the open flags are set is the open treated
					// as an upload; a value with just one of them, such as 2, falls to the
					// download branch.
					if ((flags.longValue() & 2) == 2
							&& (flags.longValue() & 8) == 8) {
						SshServerSettings sshServerSettings = (SshServerSettings) exPt
								.getServerSettings();
						if (!sshServerSettings.isAllowUploadOnDelExchange()) {
							logger.error("This SSH Server is not configured to allow uploads on delivery exchanges. Host = "
									+ sshServerSettings.getRemoteHost()
									+ " Port = "
									+ sshServerSettings.getRemotePort()
									+ " User="
									+ username
									+ "; Path="
									+ path);
							throw new PermissionDeniedException(
									"The SSH Server "
											+ sshServerSettings.getRemoteHost()
											+ ":"
											+ sshServerSettings.getRemotePort()
											+ " is not configured to allow upload on delivery exchanges");
						}
						logger.warn("Allowing upload. This SSH server is configured to allow uploads on delivery exchanges. Host = "
								+ sshServerSettings.getRemoteHost()
								+ " Port = "
								+ sshServerSettings.getRemotePort()
								+ " User="
								+ username
								+ "; Path="
								+ path);
					} else { // Downloading
						// Fired at open time, before the delegate opens the file; whether the
						// download completed is decided and reported later in closeFile.
						fireMessageEvent(
								EventType.Messaging_Message_PayloadDelivered_Downloading,
								path);
					}
				} else { // consuming
					// Order matters: the SftpMessage must carry its metadata (RestartId,
					// ConsumptionUrl) before the collaboration message is searched or created from
					// it, and both must exist before the file is opened.
					createAndFillSftpMessage(sftpHandle, sftpSubDir, username);
					createAndFillCollaborationMessage(sftpHandle);
					// If we get here the Collaboration Message was
					// found/created/updated
					try {
						// The finally block sees a null fileHandle both when the delegate throws
						// and when it returns null. In either case it interrupts or rejects the
						// message already created, while the result or exception still propagates
						// to the caller.
						return openFileAndStoreHandle(sftpHandle);
					} finally {
						if (sftpHandle.fileHandle == null) {
							TransportMessageManager
									.interruptOrRejectCollaborationMessage(
											sftpHandle.sftpMessage,
											CREATE_REASON);
						}
					}
				}
			} else {
				logger.warn("User "
						+ username
						+ " illegally attempted to access directory. Path = "
						+ newPath);
				throw new PermissionDeniedException(
						"Cannot find SftpSubdirectory for user. User= "
								+ username);
			}
		}
		// Reached for authorized_keys files and for delivery-exchange opens that passed the checks
		// above.
		return openFileAndStoreHandle(sftpHandle);
	}

	public void removeFile(String path) throws PermissionDeniedException,
			IOException {
		// The delete event is fired only if the delegate removal did not throw; removeFileWrapper
		// also reaches this after a successful download.
		vfs.removeFile(path);
		fireMessageEvent(EventType.Messaging_Message_PayloadDelivered_Deleted,
				path);
	}

	/**
	 * Translates the virtual path to a native File for ExchangeFtplet, and only for event types
	 * Event.isViable accepts. Any Throwable is logged and swallowed, so an event failure never
	 * fails the SFTP operation that triggered it.
	 */
	protected void fireMessageEvent(EventType event, String vfsPath) {
		try {
			if (Event.isViable(event)) {
				String translatedPath = vfs.translateVFSPath(vfsPath);
				File file = new File(translatedPath);
				ExchangeFtplet.fireMessageEvent(event, file);
			}
		} catch (Throwable t) {
			logger.warn("Cannot generate event of type " + event, t);
			logger.warn("vfsPath: " + vfsPath);
		}
	}

	/**
	 * Missing paths and user mismatches return false, while a missing subdirectory, exchange point
	 * or modify permission throws PermissionDeniedException. The delegate is called with the
	 * original path only after all of these checks pass.
	 */
	public boolean makeDirectory(String path)
			throws PermissionDeniedException, IOException {
		if (logger.isDebugEnabled())
			logger.debug("Making directory '" + path + "' ...");
		// first 'token' of dir name represents the userName
		if (path == null) {
			logger.error("Unable to find directory to create");
			return false;
		}
		// getNormPath can itself throw PermissionDeniedException, for instance when the delegate
		// has no default path.
		String username = getUserNameFromPath(getNormPath(path));
		if (username == null) {
			logger.error("Unable to recognize user name from path " + path);
			return false;
		}
		if (!FileUtil.encodeName(username).equalsIgnoreCase(realUserName)) {
			logger.error("user name from context [" + realUserName
					+ "] does not match user name from path " + path);
			return false;
		}
		String normFile;
		String removeParent;
		try {
			// get user's portion of path
			normFile = DirUtil.normalize(getNormPath(path));
			// The lookup uses the user-relative path of the directory being created, not its
			// parent.
			removeParent = DirUtil.removeNormParent(normFile);
			SftpSubdirectory sftpSubDir = SftpServerExchangePointManager
					.getSftpSubdirectory(username, removeParent);
			if (sftpSubDir == null) {
				String error = "User " + username +
						" illegally attempted to create directory. Path = " + removeParent;
				logger.error(error);
				throw new PermissionDeniedException(error);
			}
			SftpServerExchangePoint exPt = SftpServerExchangePointManager
					.get(sftpSubDir);
			if (null == exPt) {
				String error = "No exchange point exists for this user " + username;
				logger.error(error);
				throw new PermissionDeniedException(error);
			}
			else if(!exPt.modifySftpServerDirectory()) {
				String error = "No advanced permission to create directory for this exchange point";
				logger.error(error);
				throw new PermissionDeniedException(error);
			}
		} catch (SshServerException sse) {
			String msg = "SshServerException occurred while creating directory for username: " + username;
			logger.error(msg, sse);
			throw new PermissionDeniedException(msg);
		}
		return vfs.makeDirectory(path);
	}

	/**
	 * No user or exchange checks are made for directories; the handle is recorded with isDirectory
	 * set, so closeFile only logs and closes it.
	 */
	public byte[] openDirectory(String path) throws PermissionDeniedException,
			IOException {
		if (logger.isDebugEnabled())
			logger.debug("Opening directory '" + path + "' ...");
		byte[] handle = vfs.openDirectory(path);
		if (handle != null) {
			openedSFTPHandle sftpHandle = new openedSFTPHandle();
			sftpHandle.path = path;
			sftpHandle.shouldBeClosed = true;
			sftpHandle.isDirectory = true;
			sftpHandle.fileHandle = handle;
			paths.put(getHandle(handle), sftpHandle);
			if (logger.isDebugEnabled())
				logger.debug("Directory opened with handle '"
						+ getHandle(handle) + "'");
		}
		return handle;
	}

	/**
	 * The handle lookup serves only the debug log; listing goes straight to the delegate.
	 */
	public SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException,
			IOException {
		if (logger.isDebugEnabled()) {
			openedSFTPHandle sftpHandle = getSftpHandle(handle);
			if (sftpHandle == null) {
				logger.debug("Unable to find path associated with handle: "
						+ getHandle(handle));
			} else {
				logger.debug("Path = " + sftpHandle.path);
			}
		}
		return vfs.readDirectory(handle);
	}

	/**
	 * Tracks download progress on the handle around the delegate read. For example, a 100-byte
	 * file read in calls returning 64, 36 and then -1 ends with sizeSent 100 and
	 * fileReadSuccessful true.
	 */
	public int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buf,
			int start, int numBytesToRead) throws InvalidHandleException,
			IOException {
		try {
			openedSFTPHandle sftpHandle = getSftpHandle(handle);
			if (sftpHandle != null) {
				// Marked before the delegate call, so a read that throws still counts as started
				// and closeFile will report the download as interrupted.
				sftpHandle.fileReadStarted = true;
			}
			int toReturn = vfs.readFile(handle, offset, buf, start, numBytesToRead);
			if (sftpHandle != null) {
				if (toReturn < 0) {
					sftpHandle.fileReadSuccessful = true;
				} else {
					sftpHandle.sizeSent += toReturn;
				}
			}
			return toReturn;
		} catch (EOFException e) {
			openedSFTPHandle sftpHandle = getSftpHandle(handle);
			if (sftpHandle != null) {
				sftpHandle.fileReadSuccessful = true;
			}
			throw e;
		}
	}

	/**
	 * Finishes an open according to its kind: directories and key files are just closed, consumer
	 * uploads are dispatched, and downloads get a completed or interrupted event and an optional
	 * delete. The finally block closes the handle on every exit path, and shouldBeClosed keeps the
	 * delegate from being closed twice.
	 */
	public void closeFile(byte[] handle) throws IOException,
			InvalidHandleException {
		if (logger.isDebugEnabled())
			logger.debug("close with handle '" + getHandle(handle) + "' ...");
		// Looked up before the try so the finally block can pass the same state to
		// closeTheFileAndRemoveHandle.
		openedSFTPHandle sftpHandle = getSftpHandle(handle);
		try {
			if (sftpHandle == null) {
				logger.debug("Unable to find path associated with handle: '"
						+ getHandle(handle) + "'");
			} else {
				if (sftpHandle.isDirectory) {
					logger.debug("Closing Directory");
				} else {
					SftpServerExchangePoint ep = null;
					try {
						// Key files have no exchange point, so they return here and rely on the
						// finally block to close them.
						if (isAuthorizedKeysPath(sftpHandle.path)) {
							return;
						}
						ep = getSftpServerExchangePoint(sftpHandle);
					} catch (ExchangePointManagerException e) {
						logger.error(
								"Unable to retrieve SFTP Server Exchange Point associated with handle: "
										+ getHandle(handle), e);
						return;
					}
					if (ep.isConsumer()) {
						// The upload is closed, and its handle removed, before SftpReadyHandler
						// prepares the message data from userFileObject.
						closeTheFileAndRemoveHandle(handle, sftpHandle);
						if (sftpHandle.sftpMessage != null) { // To avoid a
																// directory
																// being uploaded
							try {
								sftpHandle.sftpMessage
										.setData(SftpReadyHandler.getInstance()
												.makeReady(
														sftpHandle.userFileObject));
								MessageDispatcher.getInstance().dispatch(ep,
										sftpHandle.sftpMessage);
								logger.debug("Dispatched SFTP message to trading engine");
							} catch (Exception e) {
								String msg = "Error dispatching SFTP message to trading engine: "
										+ e;
								logger.error(msg);

								// On dispatch failure the message is interrupted, and the
								// IOException is meant to end the connection; the finally block
								// still closes the handle.
								TransportMessageManager
										.interruptCollaborationMessage(
												sftpHandle.sftpMessage, msg);
								// Throw an exception to cause the connection
								// to terminate
								throw new IOException(msg);
							}
						}
					} else { // Downloading
						if (logger.isDebugEnabled())
							logger.debug("No Dispatch to TE allowed because this is a Producer Exchange. Path is "
									+ sftpHandle.path);
						// A download handle that was never read fires no event and is only closed
						// by the finally block.
						if (sftpHandle.fileReadStarted) {
							if (!sftpHandle.fileReadSuccessful) {
								// Without an end-of-file signal, the file size from the still-open
								// handle is compared with sizeSent. With a 100-byte file, 100
								// bytes sent counts as downloaded and 60 as interrupted. This must
								// run before the handle is closed.
								SftpFileAttributes fileAttributes = vfs
										.getFileAttributes(handle);
								if (fileAttributes != null) {
									if (fileAttributes.getSize().longValue() == sftpHandle.sizeSent) {
										sftpHandle.fileReadSuccessful = true;
									}
								}
							}
							// Captured before closing, because closeTheFileAndRemoveHandle resets
							// fileReadSuccessful to false.
							boolean rs = sftpHandle.fileReadSuccessful;
							if (rs) {
								fireMessageEvent(
										EventType.Messaging_Message_PayloadDelivered_Downloaded,
										sftpHandle.path);
							} else {
								fireMessageEvent(
										EventType.Messaging_Message_PayloadDelivered_DownloadInterrupted,
										sftpHandle.path);
							}
							closeTheFileAndRemoveHandle(handle, sftpHandle);
							// Deletion only follows a complete download; removeFile then also
							// fires the Deleted event.
							if (ep.isDeleteAfterDownload() && rs) {
								removeFileWrapper(sftpHandle);
							}
						}
					}
				}
			}
		} finally { // These next calls insure the file is closed on an early
					// exit
			closeTheFileAndRemoveHandle(handle, sftpHandle);
		}
	}

	/**
	 * Re-finds the exchange point with the current EntityManager. The identity it uses is set only
	 * on openFile's exchange branch, so closeFile filters out directory and key-file handles
	 * before calling this.
	 */
	public SftpServerExchangePoint getSftpServerExchangePoint(
			openedSFTPHandle sftpHandle) throws ExchangePointManagerException {
		return sftpHandle.sftpServerExchangePointId.find(PersistenceUtil
				.currentEntityManager());
	}

	/**
	 * Every failure case throws PermissionDeniedException. A directory can be removed only if it
	 * belongs to the session user, is not an active home directory, lies under a configured
	 * subdirectory whose exchange point allows modification, and is not itself registered in
	 * SftpSubdirectoryManager.
	 */
	public void removeDirectory(String path) throws PermissionDeniedException,
			IOException {
		if (logger.isDebugEnabled())
			logger.debug("removeDirectory '" + path + "' ...");
		if (path == null) {
			String error = "Unable to find directory to remove";
			logger.error(error);
			throw new PermissionDeniedException(error);
		}
		String username = getUserNameFromPath(path);
		if (username == null) {
			String error = "Unable to recognize user name from path " + path;
			logger.error(error);
			throw new PermissionDeniedException(error);
		}
		if (!FileUtil.encodeName(username).equalsIgnoreCase(realUserName)) {
			logger.error("user name from context [" + realUserName
					+ "] does not match user name from path " + path);
			throw new PermissionDeniedException(
					"username in Path does not match!");
		}
		String newPath = DirUtil.removeNormParent(path);
		if (newPath == null) {
			String error = "Problem removing username from path. Path = " + path;
			logger.error(error);
			throw new PermissionDeniedException(error);
		}
		// A user's active home directory is refused here, whatever the exchange configuration.
		if (null != TransportUserHomeDirectoryManager
				.getActiveUserHomeDirectoryByUserAndDir(username, newPath)) {
			String error = "You are not allowed to remove the users home directory. You will need to remove the home directory from the UI";
			logger.error(error);
			throw new PermissionDeniedException(error);
		} else {
			SftpSubdirectory sftpSubDir = SftpServerExchangePointManager
					.getSftpSubdirectory(username, newPath);
			if (sftpSubDir != null) {
				SftpServerExchangePoint exPt = SftpServerExchangePointManager
						.get(sftpSubDir);
				if (null == exPt) {
					String error = "No exchange point for this username: "
							+ username;
					logger.error(error);
					throw new PermissionDeniedException(error);
				}
				else if(!exPt.modifySftpServerDirectory()) {
					String error = "No advanced permission to delete directory for this exchange point";
					logger.error(error);
					throw new PermissionDeniedException(error);
				}
				try {
					// Even when the lookup above found a subdirectory and exchange point, a
					// directory registered under this exact normalised path is refused, so only
					// directories inside it can be removed.
					if (null != SftpSubdirectoryManager
							.get(username, DirUtil.normalize(newPath))) {
						String error = "No advanced permission to delete directory for this exchange point";
						logger.error(error);
						throw new PermissionDeniedException(error);
					}
				} catch (SshServerException e) {
					String msg = formatMsg("Unable to normalize directory for file: "
							+ username + "; " + e.getMessage());
					logger.error(msg);
					throw new PermissionDeniedException(msg);
				}
			} else {
				String error = "User " + username
						+ " illegally attempted to access directory. Path = "
						+ newPath;
				logger.error(error);
				throw new PermissionDeniedException(error);
			}
			// The delegate is reached only after every check above has passed.
			vfs.removeDirectory(path);
		}
	}

	/**
	 * After a successful delete it resets the read tracking on the handle. Both failure types
	 * become a plain IOException carrying only the original message, which suits closeFile's
	 * IOException signature.
	 */
	private void removeFileWrapper(openedSFTPHandle sftpHandle)
			throws IOException {
		try {
			removeFile(sftpHandle.path);
			sftpHandle.fileReadSuccessful = false;
			sftpHandle.sizeSent = 0;
		} catch (PermissionDeniedException e) {
			logger.debug("Permission denied. Path is " + sftpHandle.path);
			throw new IOException(e.getMessage());
		} catch (IOException e) {
			logger.debug("IOException trying to access " + sftpHandle.path);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Uses the iterator to remove entries while looping. Messages of handles still open are
	 * interrupted or rejected with ABORT_REASON, and the delegate's own closeFilesystem runs last.
	 * An exception for one entry is logged and leaves that entry in the map, but the loop
	 * continues.
	 */
	public void closeFilesystem() {
		logger.debug("closeFilesystem...");
		Iterator<java.util.Map.Entry<String, openedSFTPHandle>> entries = paths
				.entrySet().iterator();
		while (entries.hasNext()) {
			java.util.Map.Entry<String, openedSFTPHandle> e = entries.next();
			try {
				if (logger.isDebugEnabled())
					logger.debug("Still opened: " + e.getKey());

				openedSFTPHandle sftpHandle = e.getValue();
				if (sftpHandle != null) {
					if (sftpHandle.sftpMessage != null) {
						TransportMessageManager
								.interruptOrRejectCollaborationMessage(
										sftpHandle.sftpMessage, ABORT_REASON);
					}
				}
				entries.remove();
			} catch (Exception ex) {
				logger.debug("Error closing " + e.getKey(), ex);
			}
		}
		vfs.closeFilesystem();
	}

	/**
	 * Returns the first segment after an optional leading slash, e.g. "/user1/in/a.txt" gives
	 * "user1". A path containing a protected directory gives null, as does "//", which splits into
	 * an empty array once one slash is stripped. The assert is checked only when assertions are
	 * enabled.
	 */
	private String getUserNameFromPath(String path) {
		assert path != null;
		if (logger.isDebugEnabled()) {
			logger.debug("Path is " + path);
		}
		if (DirUtil.doesUserPathContainProtectedDirectory(path)) {
			logger.debug("Do not consume. Protected directory in path " + path);
			return null;
		}
		if (path.startsWith("/")) { // remove beginning "/" character
			path = path.substring(1);
		}

		String[] splits = path.split("/");// split tokens by '/'
		if (splits.length == 0) {
			logger.error("Unable to look up username from path: " + path);
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Username is " + splits[0]);
		}
		return splits[0];// first token is username
	}

	/**
	 * The enabled flag is checked before the schedule, so a disabled exchange logs only the
	 * disabled reason.
	 */
	private boolean isExchangeAvailable(SftpServerExchangePoint pt) {
		if (!pt.isEnabled()) {
			logger.warn("Access to SftpExchangePoint is not allowed because exchange is disabled: "
					+ pt);
			return false;
		} else if (!pt.isScheduledOn()) {
			logger.warn("Access to SftpExchangePoint is not allowed because exchange schedule is off: "
					+ pt);
			return false;
		}
		return true;
	}

	/**
	 * Leaves the metadata unchanged if it already has a non-blank value, if the party is null, if
	 * its locality differs from wantLocal, or if it has no default routing id. The receiver call
	 * requires a local party and the sender call a non-local one.
	 */
	private void setRoutingId(String ridMetadataName, Party party,
			boolean wantLocal, SftpMessage sftpMessage) {
		if (!StringUtil.isNullEmptyOrBlank(sftpMessage
				.getMetadata(ridMetadataName)))
			return;
		if (party == null)
			return;
		if (party.isLocal() != wantLocal)
			return;
		RoutingId rid = party.getDefaultRoutingId();
		if (rid == null)
			return;
		String ridStr = rid.getId();
		if (logger.isDebugEnabled())
			logger.debug("Setting " + ridMetadataName + "=" + ridStr);
		sftpMessage.setMetadata(ridMetadataName, ridStr);
	}

	/**
	 * Any failure, including an unknown user, yields null, which setRoutingId treats as "no sender
	 * routing id".
	 */
	private Party getSenderParty(String username, String userNameSpace) {
		Party senderParty = null;
		try {
			SshUserManager sshUserManager = new SshUserManager(userNameSpace);
			if (sshUserManager.doesExist(username) == true) {
				SshUser sshuser = sshUserManager.getUserByName(username);
				senderParty = sshuser.getParty();
			}
		} catch (Exception e) {
			logger.error("Unable to retrieve Party for username of " + username
					+ " and userNameSpace of " + userNameSpace + e);
		}
		return senderParty;
	}

	/**
	 * For example, with default path "/user1" the input "in/a.txt" becomes "/user1/in/a.txt"
	 * before normalisation; absolute paths are normalised as given. Normalisation errors are
	 * reported as PermissionDeniedException.
	 */
	private String getNormPath(String path) throws PermissionDeniedException {
		if (path == null) {
			logger.error("Maverick passed a null file path.");
			throw new PermissionDeniedException(
					"Maverick passed a null file path!");
		}

		String defaultPath = vfs.getDefaultPath();

		if (defaultPath == null) {
			logger.error("Maverick passed a null default file path.");
			throw new PermissionDeniedException(
					"Maverick passed a null default file path!");
		}

		if (!path.startsWith("/")) {
			logger.debug("Concatenating Username of " + defaultPath
					+ " to path of " + path);
			path = defaultPath + "/" + path;
		}

		try {
			return DirUtil.normalize(path);
		} catch (SshServerException e) {
			String msg = "Error normalizing userNamePath path. UserNamePath= "
					+ path + e;
			logger.error(msg);
			throw new PermissionDeniedException(
					"Error normalizing new path!");
		}

	}

	/**
	 * Returns false to reject an upload whose folder nesting exceeds what the exchange is
	 * configured for. Otherwise it returns true and attaches folder-derived metadata to the
	 * message. Relative depth is the depth of the file's parent minus that of the configured
	 * subdirectory, so a file directly in the subdirectory gives 0.
	 */
	private boolean verifyDirectoryDepthAndMessageAttributes(
			openedSFTPHandle sftpHandle, SftpSubdirectory sftpSubDir) {
		// The parent is taken from the user-relative path, matching the form of the subdirectory's
		// own path.
		String parentDir = getTheFilesParentDirectory(sftpHandle.userFileObject,
				DirUtil.removeNormParent(sftpHandle.path));
		if (parentDir == null) {
			return false; // Already logged
		}
		final int relativeDepth = FileUtil.getDepth(parentDir, '/')
				- FileUtil.getDepth(sftpSubDir.getSubdirectory(), '/');
		if (logger.isDebugEnabled())
			logger.debug("Relative depth is " + relativeDepth);
		assert relativeDepth >= 0 : formatMsg("Computed relative depth was less than 0. Relative depth = "
				+ relativeDepth);

		if (relativeDepth == 0) { // File was at the root, no message
									// attributes added
			return true;
		}
		SftpServerExchangePoint ep;
		try {
			ep = getSftpServerExchangePoint(sftpHandle);
			final int metadataDepth = ep.getMetadataHierarchy().size();
			if (logger.isDebugEnabled())
				logger.debug("MetadataDepth is " + metadataDepth);
			// For example, with a metadata hierarchy of 2 levels, a file 3 levels down is refused
			// unless the exchange always consumes from subdirectories.
			if (relativeDepth > metadataDepth && !ep.isAlwaysConsumeFromSubdirs()) {
				logger.warn(formatMsg(
						"Dir at depth " + relativeDepth
								+ " not configured for uploading; "
								+ "Check settings for consuming from subdirectories",
						sftpSubDir.getSshUser(), sftpHandle.path,
						ep));
				return false;
			}

			// Maps the directory levels between the subdirectory and the file onto the exchange's
			// metadata hierarchy names on the message.
			DirUtil.attachHierarchyMetadata(parentDir, relativeDepth,
					sftpHandle.sftpMessage, ep.getMetadataHierarchy());
			return true;
		} catch (ExchangePointManagerException e) {
			logger.error(
					"Unable to retrieve SFTP Server Exchange Point associated with handle: "
							+ sftpHandle.toString(), e);
			return false;
		}
	}

	/**
	 * Attaches a new SftpMessage to the handle and fills its filename and routing metadata.
	 * userFileObject points to the native file under the namespaced SSH users directory, and a
	 * depth violation throws PermissionDeniedException. If the exchange point cannot be found,
	 * that is only logged, and the message keeps whatever was set before the failure.
	 */
	private void createAndFillSftpMessage(openedSFTPHandle sftpHandle,
			SftpSubdirectory sftpSubDir, String username)
			throws PermissionDeniedException, IOException {
		SftpMessage sftpMessage = new SftpMessage();
		sftpHandle.sftpMessage = sftpMessage;
		SftpServerExchangePoint ep;
		try {
			ep = getSftpServerExchangePoint(sftpHandle);
			SshServerSettings settings = (SshServerSettings) ep
					.getServerSettings();
			String userNameSpace = SshEmbeddedServerSettings.getInstance(
					settings.getId()).getNamespace();
			File sshUsersDirStr = FileRegistryHelper.getInstance()
					.getSshUsersDir(true);
			File nameSpacedSshUsersDir = new File(sshUsersDirStr, userNameSpace);
			// The native location is the SSH users directory, then the namespace, then the encoded
			// virtual path.
			sftpHandle.userFileObject = new File(nameSpacedSshUsersDir,
					FileUtil.encodePath(sftpHandle.path));
			if (verifyDirectoryDepthAndMessageAttributes(sftpHandle, sftpSubDir) == false) {
				throw new PermissionDeniedException("Directory Depth violation");
			}
			sftpMessage.setFilename(DirUtil.getName(sftpHandle.path));
			// The URL uses the SSH user's name, the server's host and port, and the parent of the
			// user-relative path, so all uploads to one folder share the same URL.
			sftpMessage
					.setMetadata(
							"ConsumptionUrl",
							UrlUtil.buildSftpUrl(sftpSubDir.getSshUser()
									.getName(), settings.getRemoteHost(),
									String.valueOf(settings.getRemotePort()),
									DirUtil.getNormParent(DirUtil
											.removeNormParent(sftpHandle.path))));
			setRoutingId("ReceiverRoutingId", ep.getOwningParty(), true,
					sftpMessage);
			setRoutingId(
					"SenderRoutingId",
					getSenderParty(username, userNameSpace),
					false, sftpMessage);
			// The canonical native path serves as RestartId, which
			// createAndFillCollaborationMessage uses both as the lock token and as a search key.
			sftpMessage.setMetadata("RestartId", sftpHandle.userFileObject.getCanonicalPath());
			sftpMessage.setMetadata("ConsumptionFilename", sftpMessage.getFilename());
		} catch (ExchangePointManagerException e) {
			logger.error(
					"Unable to retrieve SFTP Server Exchange Point associated with handle: "
							+ sftpHandle.toString(), e);
		}
	}

	/**
	 * Copies all message metadata into attributes, and uses RestartId and ConsumptionUrl as search
	 * keys. While holding a token named by RestartId, it refuses a file already being consumed,
	 * then finds or creates the collaboration message. The token is returned in finally on every
	 * path, so concurrent uploads of the same native file take turns through the check and the
	 * creation.
	 */
	private void createAndFillCollaborationMessage(openedSFTPHandle sftpHandle) 
			throws PermissionDeniedException {
		String TOKEN_LOCK = null;
		HashMap<String, String> searchParameters = new HashMap<String, String>();
		HashMap<String, String> attributes = new HashMap<String, String>();
		for (Map.Entry<String, String> e : sftpHandle.sftpMessage.getMetadata().entrySet()) {
			attributes.put(e.getKey(), e.getValue());
			if ("RestartId".equals(e.getKey())) {
				TOKEN_LOCK = e.getValue();
				searchParameters.put("restartId", e.getValue());
			} else if("ConsumptionUrl".equals(e.getKey())) {
				searchParameters.put("consumptionUrl", e.getValue());
			}
		}
		try {
			if (TOKEN_LOCK != null)
				TokenManager.getInstance().getToken(TOKEN_LOCK);
			SftpServerExchangePoint ep = getSftpServerExchangePoint(sftpHandle);
			// Integration exchanges record the message as Outbound and all others as Inbound; the
			// same direction is used for the busy check and the creation.
			String direction = ep.isIntegration() ? "Outbound" : "Inbound";
			// Users occasionally just re-save their files after the first
			// save. Let them do it if nothing's processing the file.
			if (TransportMessageManager.isCollaborationMessageBeingConsumed(
					direction, 1, searchParameters)) {
				String warnMessage = "A file with the name: <"
						+ sftpHandle.userFileObject.getName()
						+ "> is already being processed.";
				logger.warn(warnMessage);
				throw new PermissionDeniedException(warnMessage);
			}
			TransportMessageManager.searchOrCreateCollaborationMessage(
					sftpHandle.sftpMessage, direction, ep, attributes, searchParameters);
			// A sequence number is assigned only once per message. The sequence id is the exchange
			// URL, "-" and its object id, and the three metadata values are written in one
			// explicit transaction, with the timeout in whole seconds.
			if (ep.isSequenced()) { // Add Sequencing to the message
				Message msg = sftpHandle.sftpMessage.getMessageRef().find(PersistenceUtil.currentEntityManager());
				if (!MessageHelper.hasMessageSequenceNumber(msg)) {
					String seqId = ep.getUrl() + "-" + ep.getObjectId();
					final long seqNum = SequenceCoordinator.getInstance()
							.getNextSequenceNumber(seqId, msg.getIdentity().getObjectId());
					PersistenceUtil.currentEntityManager().getTransaction().begin();
					msg.setMetadata("SequenceId",seqId);
					msg.setMetadata("SequenceNumber",Long.toString(seqNum));
					msg.setMetadata("SequenceTimeout",Integer.toString((int)ep.getSequenceTimeout().toSeconds()));
					PersistenceUtil.currentEntityManager().getTransaction().commit();
				}
			}
		} catch (ExchangePointManagerException e) {
			logger.error("Unable to retrieve SFTP Server Exchange Point associated with handle: "
							+ sftpHandle.toString(), e);
			throw new PermissionDeniedException("Unable to find server exchange point");
		} finally {			
			if (TOKEN_LOCK != null)
				TokenManager.getInstance().returnToken(TOKEN_LOCK);
		}
	}

	/**
	 * Shorthand for a message with no user, directory or exchange details appended.
	 */
	private String formatMsg(String msg) {
		return formatMsg(msg, null, null, null);
	}

	/**
	 * Appends only the parts that are non-null; for example, formatMsg("x", null, "/in", null)
	 * gives "x, dir=/in".
	 */
	private String formatMsg(String msg, SshUser sshuser,
			String normSubdir, SftpServerExchangePoint pt) {
		StringBuilder sb = new StringBuilder(msg);
		if (sshuser != null) {
			sb.append(", user=");
			sb.append(sshuser.getName());
			sb.append(", namespace=");
			sb.append(sshuser.getNamespace());
		}
		if (normSubdir != null) {
			sb.append(", dir=");
			sb.append(normSubdir);
		}
		if (pt != null) {
			sb.append(", exchange=");
			sb.append(pt.toString());
		}
		return sb.toString();
	}

	/**
	 * Returns null, after logging, when the native file is an existing directory or normalisation
	 * fails. Otherwise it returns the normalised parent of newPath, which may itself be null and
	 * is logged in that case.
	 */
	private String getTheFilesParentDirectory(File file, String newPath) {
		if (file.isDirectory()) {
			logger.error(formatMsg("Expected file but found directory: "
					+ file.getName()));
			return null;
		}
		try {
			String normParent = DirUtil.getNormParent(DirUtil.normalize(newPath));
			if (normParent == null) {
                String msg = formatMsg("Unable to determine parent directory for file: " + file.getName());
				logger.error(msg);
			}
			return normParent;
		} catch (SshServerException e) {
			String msg = formatMsg("Unable to normalize directory for file: "
					+ file.getName() + "; " + e.getMessage());
			logger.error(msg);
			return null;
		}
	}

	/**
	 * Returns null for handles not in paths. US-ASCII is a charset every Java runtime must
	 * support, so the catch is not expected to run.
	 */
	private openedSFTPHandle getSftpHandle(byte[] handle) {
		try {
			return paths.get(getHandle(handle));
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Always removes the map entry. For a tracked handle that is already closed it stops there, so
	 * repeated calls from closeFile close the delegate only once. Otherwise it resets the read
	 * tracking and closes the delegate handle, which also happens for handles that were never
	 * tracked.
	 */
	private void closeTheFileAndRemoveHandle(byte[] handle,
			openedSFTPHandle sftpHandle) throws IOException,
			InvalidHandleException {
		paths.remove(getHandle(handle));
		if (sftpHandle != null) {
			if (sftpHandle.shouldBeClosed == false) {
				return;
			} else {
				sftpHandle.shouldBeClosed = false;
				sftpHandle.fileReadStarted = false;
				sftpHandle.fileReadSuccessful = false;
				sftpHandle.sizeSent = 0;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Closing handle '" + this.getHandle(handle) + "'");
		}
		vfs.closeFile(handle);
	}

	/**
	 * A null handle from the delegate leaves fileHandle null and nothing is registered, which
	 * openFile's finally block uses to detect a failed consumer open.
	 */
	private byte[] openFileAndStoreHandle(openedSFTPHandle sftpHandle)
			throws PermissionDeniedException, IOException {
		byte[] handle = vfs.openFile(sftpHandle.path, sftpHandle.openFlags,
				sftpHandle.sftpFileAttributes);
		if (handle != null) {
			sftpHandle.shouldBeClosed = true;
			sftpHandle.isDirectory = false;
			sftpHandle.fileHandle = handle;
			paths.put(getHandle(handle), sftpHandle);
			if (logger.isDebugEnabled())
				logger.debug("Opened file '" + sftpHandle.path
						+ "' with handle '" + getHandle(handle) + "'");
		}
		return handle;
	}

	private static final Logger logger = Logger
			.getLogger(SshVirtualFileSystem.class.getName());

	private static final String CLASS_NAME = "SshVirtualFileSystem";

	/**
	 * Session-only entry point that takes the session id from the channel and forwards to the
	 * four-argument init.
	 */
	public void init(SessionChannel session, SshContext context)
			throws IOException {
		init(session.getSessionIdentifier(), session, context, null);
	}

	/**
	 * The remaining methods pass straight to the delegate with no user, exchange or
	 * handle-tracking logic; writeFile, for instance, does not touch sizeSent.
	 */
	public boolean fileExists(String path) throws IOException {
		return vfs.fileExists(path);
	}

	public String getRealPath(String path) throws IOException {
		return vfs.getRealPath(path);
	}

	/**
	 * Also used by closeFile to read the size of a download while its handle is still open.
	 */
	public SftpFileAttributes getFileAttributes(byte[] handle)
			throws IOException, InvalidHandleException,
			PermissionDeniedException {
		return vfs.getFileAttributes(handle);
	}

	public void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data,
			int start, int length) throws InvalidHandleException, IOException {
		vfs.writeFile(handle, offset, data, start, length);
	}

	public void renameFile(String oldPath, String newPath)
			throws PermissionDeniedException, IOException {
		vfs.renameFile(oldPath, newPath);
	}

	public void setFileAttributes(String path,
			SftpFileAttributes sftpFileAttributes)
			throws PermissionDeniedException, IOException {
		vfs.setFileAttributes(path, sftpFileAttributes);
	}

	public void setFileAttributes(byte[] handle,
			SftpFileAttributes sftpFileAttributes)
			throws PermissionDeniedException, IOException,
			InvalidHandleException {
		vfs.setFileAttributes(handle, sftpFileAttributes);
	}

	public SftpFile readSymbolicLink(String path)
			throws UnsupportedFileOperationException, IOException,
			PermissionDeniedException {
		return vfs.readSymbolicLink(path);
	}

	public void createSymbolicLink(String linkPath, String targetPath)
			throws UnsupportedFileOperationException, IOException,
			PermissionDeniedException {
		vfs.createSymbolicLink(linkPath, targetPath);
	}

	/**
	 * The same delegate value that getNormPath prepends to relative paths.
	 */
	public String getDefaultPath() throws FileNotFoundException {
		return vfs.getDefaultPath();		
	}
}

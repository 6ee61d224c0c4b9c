package com.elronor.util.file;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Convenience class to access well-known files and directories.
 */
public class FileRegistryHelper {

  private static final Logger logger =
      Logger.getLogger("com.elronor.util.file.FileRegistryHelper");

  private static FileRegistryHelper instance;

  private FileRegistryHelper() {}

  /**
   * @return singleton instance.
   */
  public static synchronized FileRegistryHelper getInstance() {
    if (instance == null) {
      instance = new FileRegistryHelper();
    }
    return instance;
  }

  /**
   * Resets the instance so that a new one will be created upon the next call to getInstance().
   */
  public static synchronized void resetInstance() {
    // Only drops the reference; the helper keeps no state of its own.
    instance = null;
  }

  /**
   * Prints some of the resolved directories.
   */
  public static void main(String[] args) throws FileRegistry.InitializationException {
    // False keeps this diagnostic from creating any directories.
    boolean create = false;
    if (FileRegistry.DEFAULT_FILE_REGISTRY.exists()) FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
    System.out.println("getDataDir=" + getInstance().getDataDir(create));
    System.out.println("getHttpDir=" + getInstance().getHttpDir(create));
    System.out.println("getBackupDir=" + getInstance().getBackupDir(create));

  }

  /**
   * Gets the HTTP directory, e.g., <CommonDir>/data/http.  Recursively creates
   * it if requested.
   */
  public File getHttpDir(boolean create) {
    // The HTTP, backup, peer network and restart directories have no registry override; they
    // always sit under the data directory.
    File httpDir = new File(getDataDir(false), "http");
    if (create) {
      // The parent is resolved with create false; mkdirs on the child creates any missing parents
      // anyway.
      mkdirs(httpDir);
    }
    return httpDir;
  }

  /**
   * Gets the FTP directory, e.g., <CommonDir>/data/ftp.  Recursively creates
   * it if requested.
   */
  public File getFtpDir(boolean create) {
    // Uses the registry's default classpath setting, so a classpath resource may also supply this
    // directory; the same holds for sshData and webDAVData.
    File ftpDir = FileRegistry.getInstance().getFile("ftpData");
    if (ftpDir == null) {
      ftpDir = new File(getDataDir(false), "ftp");
    }
    if (create) {
      mkdirs(ftpDir);
    }
    return ftpDir;
  }

  /**
   * Gets the SSH directory, e.g., <CommonDir>/data/ssh.  Recursively creates
   * it if requested.
   */
  public File getSshDir(boolean create) {
    File sshDir = FileRegistry.getInstance().getFile("sshData");
    if (sshDir == null) {
      sshDir = new File(getDataDir(false), "ssh");
    }
    if (create) {
      mkdirs(sshDir);
    }
    return sshDir;
  }

  /**
   * Gets the WEBDAV directory, e.g., <CommonDir>/data/webDAV.  Recursively creates
   * it if requested.
   */
  public File getWebDAVDir(boolean create) {
    File webDAVDir = FileRegistry.getInstance().getFile("webDAVData");
    if (webDAVDir == null) {
      webDAVDir = new File(getDataDir(false), "webDAV");
    }
    if (create) {
      mkdirs(webDAVDir);
    }
    return webDAVDir;
  }

  /**
   * Gets the FTP Users directory below the FTP data directory,
   * e.g., <CommonDir>/data/ftp/users.  Recursively creates
   * it if requested.
   */
  public File getFtpUsersDir(boolean create) {
    // Follows getFtpDir, so a registry override for ftpData also moves the users directory.
    File ftpUsersDir = new File(getFtpDir(false), "users");
    if (create) {
      mkdirs(ftpUsersDir);
    }
    return ftpUsersDir;
  }

  /**
   * Gets the SSH Users directory below the SSH data directory,
   * e.g., <CommonDir>/data/ssh/users.  Recursively creates
   * it if requested.
   */
  public File getSshUsersDir(boolean create) {
    File sshUsersDir = new File(getSshDir(false), "users");
    if (create) {
      mkdirs(sshUsersDir);
    }
    return sshUsersDir;
  }

  /**
   * Gets the WEBDAV Users directory below the WEBDAV data directory,
   * e.g., <CommonDir>/data/webDAV/users.  Recursively creates
   * it if requested.
   */
  public File getWebDAVUsersDir(boolean create) {
    File webDAVUsersDir = new File(getWebDAVDir(false), "users");
    if (create) {
      mkdirs(webDAVUsersDir);
    }
    return webDAVUsersDir;
  }

  /**
   * Gets the directory containing webtraders' personal inboxes,
   * e.g., <CommonDir>/webtrader/.  Recursively creates
   * it if requested.
   */
  public File getWebtradersInboxDir(boolean create) {
    // Lives directly under the common directory, not under data.
    File webtradersInboxDir = new File(getCommonDir(), "webtrader");
    if (create) {
      mkdirs(webtradersInboxDir);
    }
    return webtradersInboxDir;
  }

  /**
   * Gets the Backup directory, e.g., <CommonDir>/data/backup.  Recursively creates
   * it if requested.
   */
  public File getBackupDir(boolean create) {
    File backupDir = new File(getDataDir(false), "backup");
    if (create) {
      mkdirs(backupDir);
    }
    return backupDir;
  }

  /**
   * Gets the Peer Network directory, e.g., <CommonDir>/data/peerNetwork.  Recursively creates
   * it if requested.
   */
  public File getPeerNetworkDir(boolean create) {
    File peerNetworkDir = new File(getDataDir(false), "peerNetwork");
    if (create) {
      mkdirs(peerNetworkDir);
    }
    return peerNetworkDir;
  }

  /**
   * Gets the common restart directory, e.g., <CommonDir>/data/restart.  Recursively creates
   * it if requested.
   */
  public File getRestartDir(boolean create) {
    File restartDir = new File(getDataDir(false), "restart");
    if (create) {
      mkdirs(restartDir);
    }
    return restartDir;
  }

  /**
   * Gets the common directory, e.g., /opt/axw/common.  Does not create it.
   *
   * @return the common directory. If the actual directory cannot be determined, instead returns
   *  a path of "../../common", which may not actually exist, relative to the working directory of
   *  the JVM.
   */
  public File getCommonDir() {
    // Looked up on every call; with no entry the fallback is ../../common relative to the JVM
    // working directory, and the warning repeats each time.
    File commonPath = FileRegistry.getInstance().getFile("commonPath");
    if (commonPath == null) {
      commonPath = new File("../..", "common");
      logger.warn("No \"commonPath\" entry in file registry; using default: " + commonPath.getAbsolutePath());
    }
    return commonPath;
  }

  /**
   * Gets the data directory, e.g., /opt/axw/common/data.  Creates it if requested.
   */
  public File getDataDir(boolean create) {
    File dataDir = new File(getCommonDir(), "data");
    if (create) {
      mkdirs(dataDir);
    }
    return dataDir;
  }

  /**
   * Gets the conf directory, e.g., /opt/axw/common/conf.  Creates it if requested.
   */
  public File getCommonConf(boolean create) {
    File confDir = new File(getCommonDir(), "conf");
    if (create) {
      mkdirs(confDir);
    }
    return confDir;
  }

  /**
   * Gets the keys directory, e.g., /opt/axw/common/conf/keys.  Creates it if requested.
   */
  public File getKeysDir(boolean create) {
    // False keeps keys, certs and WSDL directories to the registry entry or the default under
    // conf, never the classpath.
    File keysDir = FileRegistry.getInstance().getFile("keys", null, false);
    if (keysDir == null) {
      keysDir = new File(getCommonConf(false), "keys");
    }
    if (create) {
      mkdirs(keysDir);
    }
    return keysDir;
  }

  /**
   * Gets the certificates directory, e.g., /opt/axw/common/conf/certs.  Creates it if requested.
   */
  public File getCertsDir(boolean create) {
    File certsDir = FileRegistry.getInstance().getFile("certs", null, false);
    if (certsDir == null) {
      certsDir = new File(getCommonConf(false), "certs");
    }
    if (create) {
      mkdirs(certsDir);
    }
    return certsDir;
  }

  /**
   * Gets the WSDL files directory, e.g., /opt/axw/common/conf/wsdl.
   * Creates it if requested.
   */
  public File getWsdlDir(boolean create) {
    File wsdlDir = FileRegistry.getInstance().getFile("wsdlFiles", null, false);
    if (wsdlDir == null) {
      wsdlDir = new File(getCommonConf(false), "wsdl");
    }
    if (create) {
      mkdirs(wsdlDir);
    }
    return wsdlDir;
  }

  /**
   * Creates the directory and its parents if needed.
   * @return true if the directory exists afterwards; false otherwise.
   */
  public boolean mkdirs(File dir) {
    // True for any existing path, including one that is a plain file rather than a directory.
    if (dir.exists()) {
      return true;
    }
    if (dir.mkdirs()) {
      if (dir.exists()) {
        return true;
      }
    }
    // Failure is only logged and returned; the getters above ignore the result and return the path
    // anyway.
    logger.error("Error creating directory: " + dir.getAbsolutePath());
    return false;
  }
}

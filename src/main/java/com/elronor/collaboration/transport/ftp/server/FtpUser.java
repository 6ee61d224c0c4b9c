package com.elronor.collaboration.transport.ftp.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory;
import com.elronor.common.system.SystemProperties;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Encapsulates an FTP user name and password and their home directory,
 * as stored in the FtpUsers table. The object also keeps track of
 * the number and time of failed logins so that users can be locked out
 * for a while after too many failed attempts.
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
  value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
  justification = "false findbugs alert for 'pcGetVersion' 'new Integer(int) constructor' and boolean")
@Table(name="FtpUsers")
public class FtpUser extends AbstractPersistableObject
  implements Copyable, PersistenceCapable, Externalizable
{
  // Used in the logger name and as the toString prefix.
  private static final String CLASS_NAME = "FtpUser";

  private static final Logger logger = Logger.
    getLogger("com.elronor.collaboration.transport.ftp.server." + CLASS_NAME);

  // Name of the subdirectory inside each home directory; see conjureReadyDir.
  private static final String READY_SUBDIR = ".ready";

  // Default number of failed logins before the user is locked out
  private static final int MAX_RETRY = 3;

  // Minimum path depth of a home directory; checked before it is deleted
  public static final int MIN_HOME_DIR_DEPTH = 5;

  // Attributes for query
  public static final String ATTR_PARTY = "party";
  public static final String ATTR_NAMESPACE = "namespace";
  // A path through the credentials relation, used in queries on the username.
  public static final String ATTR_USERNAME = "usernamePasswordCredentials.username";


  @Id
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock version, kept in the JdoVersion column.
  @Version
  @Column(name="JdoVersion")
  private int jpaVersion;

  // Cascades only on persist, so removing the user leaves the party in place.
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name="PartyOID")
  private Party party;

  @Column(name="Namespace")
  private String namespace;

  // Credentials are persisted and removed together with the user, and @Dependent also deletes them
  // when the reference is replaced.
  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @JoinColumn(name="UsernamePasswordCredentialsOID", nullable=false)
  @Dependent(true)
  private UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials("", "") ;

  @Column(name="Enabled")
  private boolean enabled = true;

  @Column(name="NumFailedLoggins")
  private int  numFailedLoggins  = 0 ;

  @Column(name="LockedOutTime")
  private long lockedOutTime = 0 ;

  @Column(name="HasCredentials")
  private boolean hasCredentials  = true ;

  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name="PasswordPolicyOID")
  private PasswordPolicy passwordPolicy;

  @Column(name="DisabledReason")
  private int disabledReason = 0;

  // Messages indexed by disabledReason
  private static final String [] DISABLED_REASON = {"Enabled",
                                                   "Disabled by administrator",
                                                   "Disabled by password expiration",
                                                   "Disabled by password mismatch"};

  private transient java.io.File homeDirectory;

  private transient java.io.File readyDirectory;

  private transient String partyName;  // for human use only

  private static final long serialVersionUID = 1843943459120788521L;

  @Override
  public Object copy()
  {
    Object theCopy = new FtpUser();
    copyInto(theCopy);
    return theCopy;
  }

  @Override
  public void copyInto(Object destination)
  {
    // A null destination is ignored. A destination of another type fails on the cast.
    if (destination == null)
      return;

    FtpUser theCopy = (FtpUser) destination;
    // Only the fields below are copied. jpaId and jpaVersion are not, so the copy has no identity
    // of its own. The party is shared by reference, while credentials and policy are copied
    // through their own copy().
    pcSetparty(theCopy, pcGetparty(this));
    pcSetnamespace(theCopy, pcGetnamespace(this));
    pcSetenabled(theCopy, pcGetenabled(this));
    pcSetnumFailedLoggins(theCopy, pcGetnumFailedLoggins(this));
    pcSetlockedOutTime(theCopy, pcGetlockedOutTime(this));
    pcSethasCredentials(theCopy, pcGethasCredentials(this));
    pcSetdisabledReason(theCopy, pcGetdisabledReason(this));
    if (pcGetusernamePasswordCredentials(this) != null)
      pcSetusernamePasswordCredentials(theCopy,
        (UsernamePasswordCredentials) pcGetusernamePasswordCredentials(this).copy());
    if (pcGetpasswordPolicy(this) != null)
      pcSetpasswordPolicy(theCopy, (PasswordPolicy) pcGetpasswordPolicy(this).copy());
  }

  // No-arg constructor for persistence
  public FtpUser()
  {
  }


  /**
   * Constructor.
   *
   * @param party the party that owns this account, or <code>null</code> if party unknown
   * @param namespace namespace to implicate role, which may be a business doc namespace
   * @param username the username for this new user
   * @param password the password for this user, or <code>null</code> to use username as password
   *
   * @throws InUseException if the name is already in use
   * @throws FtpException if a precondition is not met
   * @throws IOException if we couldn't create the home directory
   */
  public FtpUser(Party party,
                 String namespace,
                 String username,
                 String password)
    throws FtpException, IOException, InUseException
  {
    if (logger.isDebugEnabled())
      logger.debug("Creating FTP user " + username + ", namespace=" + namespace);

    // The namespace must be set before the name, because setName throws while it is null.
    this.setParty(party);
    this.setNamespace(namespace);

    // username may not be blank or in use
    this.setName(username);

    // Use username as password, if it's missing
    this.setPassword((password == null ? username : password));

    if (logger.isInfoEnabled())
      logger.info("Created " + this.getName());
  }


  /**
   * Constructor. Has no credentials.
   *
   * @param party the party that owns this account, or <code>null</code> if party unknown
   * @param namespace namespace to implicate role, which may be a business doc namespace
   * @param username the username for this new user
   *
   * @throws InUseException if the name is already in use
   * @throws FtpException if a precondition is not met
   * @throws IOException if we couldn't create the home directory
   */
  public FtpUser(Party party,
                 String namespace,
                 String username)
    throws FtpException, IOException, InUseException
  {
    if(logger.isDebugEnabled())
      logger.debug("Creating FTP user " + username + ", namespace=" + namespace + " without credentials");

    this.setParty(party);
    this.setNamespace(namespace);

    // username may not be blank or in use
    this.setName(username);
    // The credentials object still exists and holds the username. Only this flag marks the account
    // as having no password.
    this.hasCredentials = false;

    if(logger.isInfoEnabled())
      logger.info("Created " + this.getName());
  }


  /**
   * Constructor with password policy.
   *
   * @param party the party that owns this account; may be <code>null</code>
   * @param namespace namespace to implicate role, which may be a business doc namespace
   * @param username the username for this new user
   * @param password the password for this user, or <code>null</code> to use username as password
   * @param policy the password policy to be assigned to this FTP user
   * @throws InUseException if the name is already in use
   * @throws FtpException if a precondition is not met
   * @throws IOException if we couldn't create the home directory
   */
  public FtpUser(Party party,
                 String namespace,
                 String username,
                 String password,
                 PasswordPolicy policy)
    throws FtpException, IOException, InUseException
  {
    if (logger.isDebugEnabled())
      logger.debug("Creating FTP user " + username + ", namespace=" + namespace);

    this.setParty(party);
    this.setNamespace(namespace);

    // username may not be blank or in use
    this.setName(username);

    // Use username as password, if it's missing
    this.setPassword((password == null ? username : password));

    // The policy must be set before logPasswordHistory, which does nothing without one.
    this.setPasswordPolicy(policy == null ? null : policy);

    // Log password history
    logPasswordHistory();

    // Identify this instance in the logs
    if (logger.isInfoEnabled())
      logger.info("Created " + this.getName());

  }

  public long getJpaId()
  {
    return pcGetjpaId(this);
  }

  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  /**
   * Associates this FTP user with <code>party</code>.
   * Set it <code>null</code> if FTP user no longer belongs to a party.
   *
   * @param party may be <code>null</code>
   *
   * @see #getParty
   */
  public void setParty(final Party party)
  {
    if (logger.isDebugEnabled())
    {
      String partyStr = "<none>";
      if(party != null)
        partyStr = party.toString();

      logger.debug("Setting party to: " + partyStr);
    }

      pcSetparty(this, party);
      // The name is cached for toString. It is transient, so postLoad refills it after loading.
      partyName = (party == null ? null : party.getPartyName());

  }


	/**
	 * Gets the party associated with this FTP user, if any.
	 *
	 * @return the party, or <code>null</code> if party unknown or
	 * undetermined
	 *
	 * @see #setParty
	 */
  public Party getParty()
  {
	if (pcGetparty(this) == null)
		return null;
	else
	{
        // Returns the instance managed by the current entity manager rather than the stored
        // reference.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        return PersistenceUtil.getManagedInstance(dsm, pcGetparty(this));
    }
  }


  /**
   * Associates this FTP user with a namespace.  The namespace implicates a
   * role (admin, user, etc) and may be a ROSS namespace, business document
   * namespace, or other role-implicating unique identifier.
   *
   * @param namespace identifies this as an FTP user with implicit role
   *
   * @see #getNamespace
   */
  public void setNamespace(final String namespace)
    throws FtpException
  {
    if (logger.isDebugEnabled())
      logger.debug("Setting namespace to: " + namespace);

    assertBeautifulNamespace(namespace);
    pcSetnamespace(this, namespace);
  }


  /**
   * Gets the namespace for FTP role implication.
   */
  public String getNamespace()
  {
    return pcGetnamespace(this);
  }

	/**
	 * Gets the username.
	 *
	 * @return the username, or <code>null</code> if there are no credentials
	 *
	 * @see #setName
	 */
    public synchronized String getName()
    {
      if(pcGetusernamePasswordCredentials(this)!=null)
        return pcGetusernamePasswordCredentials(this).getUsername();
      return null;
    }


  /**
   * Sets the username.  The username must conform to the requirements of {@link
   * #assertBeautifulUsername}, must be unique within the namespace, and may
   * not be blank or <code>null</code>. Renames directory if applicable.
   *
   * @param username the new username
   * @throws InUseException if <code>username</code> is in use
   * @throws FtpException if <code>username</code> violates precondition
   * @throws IOException if the home dir could not be assured
   *
   * @see #getName
   */
  public synchronized void setName(final String username)
    throws InUseException, FtpException, IOException
  {
    if (logger.isDebugEnabled())
      logger.debug("Setting FTP username to: " + username);

    // The home directory and the uniqueness check both depend on the namespace, so setNamespace
    // must run first. Every constructor sets it before the name.
    if (pcGetnamespace(this) == null)
      throw new FtpException("Cannot set name until namespace is set");

    // This rejects null, blank, or names with spaces or tabs before anything else reads the name.
    assertBeautifulUsername(username);

    // Return if new name is same as old name.  This is important.
    // setUsername(oldusername) would otherwise detect a name-in-use
    // exception.
    if (username.equals(this.getName()))
    {
      return;
    }

    // Remember the old home dir before the name changes
	File oldHomeDir = (StringUtil.isNullEmptyOrBlank(this.getName())) ? null : getHomeDir();

    // Detect name in use
    assertNotInUse(pcGetnamespace(this), username);

    // Set it
    pcGetusernamePasswordCredentials(this).setUsername(username);

    // Don't unset homeDirectory var until we use it in rename!

    try
    {
      // The old path was captured while the credentials still held the old name, because
      // conjureHomeDir builds the path from getName. When there was no previous name there is no
      // old directory to move.
      if (oldHomeDir != null && oldHomeDir.exists())
      {
        File newHomeDir = conjureHomeDir();
        if (logger.isInfoEnabled())
          logger.info("Renaming FTP user home directory \"" + oldHomeDir + " to \"" +
            newHomeDir + "\"");

        // renameTo returns false rather than throwing. If the target already exists the failure is
        // silent; otherwise a warning is logged. In both cases the finally block then initializes
        // against the new path.
        if (!oldHomeDir.renameTo(newHomeDir))
        {
          // Probably in-use
          if (!newHomeDir.exists())
            logger.warn("Rename of old directory failed; empty new directory will " +
              "be created. Ensure old directory is not in use, then delete or copy its " +
              "contents.");
        }
      }
    }
    finally
    {
      // Finally operate against the new path
      initHomeDirectory(true);
    }

  }


  /**
   * Gets the unencrypted password.
   *
   * @return the user's unencrypted password
   */
  public String getPassword()
  {
    return this.pcGetusernamePasswordCredentials(this).getPassword();
  }

  /**
   * Sets the given user's password.  The password must conform to the
   * specifications of {@link #assertBeautifulPassword}.
   *
   * @param password the unencrypted password, or <code>null</code> to use
   * user name as password
   */
  public void setPassword(final String password)
    throws FtpException
  {
    // A null password falls back to the current username, so the name must already be set.
    String pass = password;
    if (pass == null)
      pass = this.getName();

    assertBeautifulPassword(pass);
    this.pcGetusernamePasswordCredentials(this).setPassword(pass);
  }


  public boolean getEnabled()
  {
    return pcGetenabled(this);
  }


  public void setEnabled(boolean enabled)
  {
    pcSetenabled(this, enabled);
  }


  public boolean hasCredentials()
  {
    return pcGethasCredentials(this);
  }

  public void setHasCredentials(boolean hasCredentials)
  {
    pcSethasCredentials(this, hasCredentials);
  }


  public PasswordPolicy getPasswordPolicy()
  {
    return pcGetpasswordPolicy(this);
  }

  public void setPasswordPolicy(PasswordPolicy passwordPolicy)
  {
    pcSetpasswordPolicy(this, passwordPolicy);
  }

  public int getDisabledReason()
  {
    return pcGetdisabledReason(this);
  }

  public void setDisabledReason(int disabledReason)
  {
    pcSetdisabledReason(this, disabledReason) ;
  }

  public String getDisabledReasonMsg()
  {
    // disabledReason indexes DISABLED_REASON, so it must stay within 0 to 3. A value of 0 reads
    // "Enabled".
    return DISABLED_REASON[getDisabledReason()];
  }

  public void logPasswordHistory() {
    // Without a policy nothing is stamped or logged. The creation timestamp is put on the
    // credentials just before they are logged with the policy's history days and depth.
    if ( pcGetpasswordPolicy(this) != null) {
      // set creation timestamp
      pcGetusernamePasswordCredentials(this).setCreationTimestamp(System.currentTimeMillis()) ;
      TransportUsersPasswordHistory.logPasswordHistory(pcGetusernamePasswordCredentials(this),
                                                       pcGetpasswordPolicy(this).getPasswordHistoryDays(),
                                                       pcGetpasswordPolicy(this).getPasswordHistoryDepth());
    }
  }

  public AuthorizationRequest authorize(final AuthorizationRequest request,
                                        final List<Authority> authorities)
  {
    boolean someoneCouldAuthorize = false;
    AuthorizationRequest resp = request;
    // Authorities are chained: each one that can handle the request receives the result of the
    // previous one.
    for (Authority authority : authorities)
    {
      if (authority.canAuthorize(resp))
      {
        someoneCouldAuthorize = true;
        resp = authority.authorize(resp);
        if (resp == null)
        {
          // A null from any authority rejects the whole request.
          return null;
        }
      }
    }
    // If no authority could handle the request, it is rejected as well.
    if (someoneCouldAuthorize)
    {
      return resp;
    }
    else
    {
      return null;
    }
  }


  public int getMaxIdleTime()
  {
    return 0;
  }

  /**
   * Returns <code>true</code> iff home dir exists.
   *
   * @return <code>true</code> if home dir exists
   */
  public boolean homeDirExists()
  {
    // Only the cached path is checked, so an instance whose directory was never initialized
    // reports false.
    return homeDirectory != null && homeDirectory.exists();
  }


	@Override
	public synchronized void preRemove()
  {
    if (logger.isDebugEnabled())
      logger.debug("Deleting " + this);

    // The home directory goes first. A failure there does not stop the removal.
    deleteHomeDir();
    super.preRemove();
 }

  /**
   * Deletes this user's home directory including contents.  Logs errors.
   * Does nothing unless home directory exists.
   */
  public void deleteHomeDir()
  {
    // Only the cached path is used. If it was never initialized on this instance, nothing is
    // deleted.
    if (!homeDirExists())
      return;

    if (logger.isDebugEnabled())
      logger.debug("Deleting home directory \"" + homeDirectory + "\" for FTP user " + getName());

    try
    {
      // Deletion is refused for a path shallower than MIN_HOME_DIR_DEPTH, so a path built at too
      // high a level is not removed.
      assertHomeDirIsAtExpectedDepth();
      // Any failure, including the depth check, is logged and swallowed, so preRemove still goes
      // on to the superclass removal step.
      FileUtil.delete(homeDirectory);
    }
    catch (Exception e)
    {
      // TODO Localize
      logger.error("Unable to delete home directory for " + this.getName(), e);
    }
  }


  /**
   * Gets the home directory for this FTP user.  Logs any exception.
   *
   * @return the path of the home directory
   */
  public String getHomeDirectory()
  {
    // Errors are logged, not thrown.
    try
    {
      initHomeDirectory(false);
    }
    catch(Exception e)
    {
      logger.error("Error creating home directory for FTP user " + this.getName());
    }
    return homeDirectory.getPath();
  }


  /**
   * Gets the home directory for this FTP user, making it if not already existing.
   *
   * @return the home directory
   *
   * @throws IOException if not exists and can't be created
   */
  public File getHomeDir()
    throws IOException
  {
    initHomeDirectory(false);
    return homeDirectory;
  }


  /**
   * Initializes, if necessary, the home directory for this FTP user.
   *
   * @param clear if <code>true</code> then home dir locations
   *              are reset, as opposed to lazy initialization
   *
   * @throws IOException if the directories must exist and cannot be made
   */
  private void initHomeDirectory(boolean clear)
    throws IOException
  {
    // With clear false, the paths are computed once and reused. setName passes true because both
    // paths derive from the current name and namespace.
    if (clear || homeDirectory == null)
    {
      this.homeDirectory = this.conjureHomeDir();
      this.readyDirectory = conjureReadyDir();
    }

    // Both directories are validated on every call, including lazy ones, and a failure surfaces as
    // an IOException.
    FileUtil.validateDirectory(homeDirectory);
    FileUtil.validateDirectory(readyDirectory);

    // Here a shallow path only produces a warning; deleteHomeDir turns the same check into an
    // exception.
    String warnMsg = testHomeDirectoryAtExpectedDepth();
    if (warnMsg != null)
      logger.warn("Possible logic error involving system path separator: " + warnMsg);
  }


  public File conjureHomeDir()
  {
    FileRegistryHelper fileRegistryHelper =
        FileRegistryHelper.getInstance();
    File ftpUsersDir = fileRegistryHelper.getFtpUsersDir(false);
    // The layout is ftpUsers/<encoded namespace>/<encoded name>, made canonical. Both parts pass
    // through FileUtil.encodeName before use as path segments.
    File namespaceDir = new File(ftpUsersDir, FileUtil.encodeName(pcGetnamespace(this)));
    return FileUtil.getCanonicalFile(
       new File(namespaceDir, FileUtil.encodeName(this.getName())));
  }


  public File conjureReadyDir()
  {
    // Lives inside the home directory and is recomputed together with it on rename.
    return new File(conjureHomeDir(), FtpUser.READY_SUBDIR);
  }


  /**
   * Throws an FTP server exception if the home directory
   * is shallower than {@link #MIN_HOME_DIR_DEPTH}.
   * Otherwise, does nothing.
   *
   * @throws FtpServerException if the home directory is too shallow
   */
  public void assertHomeDirIsAtExpectedDepth()
    throws FtpServerException
  {
    String msg = testHomeDirectoryAtExpectedDepth();
    if (msg != null) {
      // TODO Localize,
      throw new FtpServerException(msg);
    }
  }

  public String testHomeDirectoryAtExpectedDepth()
  {
    // homeDirectory must already be set, so callers run this after initHomeDirectory or
    // homeDirExists. Example: with MIN_HOME_DIR_DEPTH 5, a path at depth 4 yields the message.
    int depth = FileUtil.getDepth(homeDirectory.getPath());
    if (depth < FtpUser.MIN_HOME_DIR_DEPTH)
    {
      // TODO Localize
      String msg = "Home directory is at depth " + depth +
                   ", but min expected depth is " + FtpUser.MIN_HOME_DIR_DEPTH +
                   "; home dir=" + homeDirectory;
      return msg;
    }
    return null;
  }


	public UsernamePasswordCredentials getUsernamePasswordCredentials() {
		return pcGetusernamePasswordCredentials(this);
	}


  /**
   * Beautifies the given username.
   *
   * @param username the username of doubt
   * @return the beautified username
   * @throws FtpException if the username is <code>null</code> or blank
   */
  public static String beautifyUsername(final String username)
    throws FtpException
  {
    return FtpUser.beautify(username, "username");
  }


  /**
   * Beautifies the given password.
   *
   * @param password the password of doubt
   * @return the beautified password
   * @throws FtpException if the password is <code>null</code> or blank
   */
  public static String beautifyPassword(final String password)
    throws FtpException
  {
    return FtpUser.beautify(password, "password");
  }


  private static String beautify(final String word, final String thing)
    throws FtpException
  {
    // Null or blank input is rejected here, so callers never get an empty result.
    if (StringUtil.isNullEmptyOrBlank(word))
    {
      // TODO Localize
      throw new FtpException("FTP " + thing + " may not be null or blank");
    }

    // The input is trimmed first, then inner spaces and tabs are replaced. Example: " a b\t" trims
    // to "a b" and becomes "a_b". Other whitespace is removed only at the ends.
    String iWantItFromHoward = word.trim();

    final char REPL_CHAR = '_';

    if (iWantItFromHoward.indexOf(' ') != -1)
      iWantItFromHoward = iWantItFromHoward.replace(' ', REPL_CHAR);
    if (iWantItFromHoward.indexOf('\t') != -1)
       iWantItFromHoward = iWantItFromHoward.replace('\t', REPL_CHAR);

    return iWantItFromHoward;
  }


  /**
   * Asserts the given namespace is not blank, not too long and already beautiful.
   *
   * @param namespace the namespace of doubt
   * @throws FtpException thrown is not beautiful or blank.
   */
  public static void assertBeautifulNamespace(final String namespace)
    throws FtpException
  {
    // Namespaces are limited to 50 characters.
    FtpUser.assertBeautiful(namespace, "namespace", 50, false);
  }


  /**
   * Asserts the given username is not blank and already beautiful.
   *
   * @param username checks this
   * @throws FtpException thrown is not beautiful
   */
  public static void assertBeautifulUsername(final String username)
    throws FtpException
  {
    FtpUser.assertBeautiful(username, "username", -1, false);
  }


  /**
   * Asserts the given password is not blank and already beautiful.
   *
   * @throws FtpException thrown is not beautiful
   */
  public static void assertBeautifulPassword(final String password)
    throws FtpException
  {
    FtpUser.assertBeautiful(password, "password", -1, false);
  }

  private static void assertBeautiful(final String word,
                                      final String thing,
                                      final int maxLen,
                                      final boolean allowBlank)
    throws FtpException
  {
    // Null is checked separately so that it gets a distinct message before the blank test.
    if (word == null)
    {
      throw new FtpException("FTP " + thing + " may not be null");
    }

    if (StringUtil.isNullEmptyOrBlank(word))
    {
      if (!allowBlank)
      {
        // TODO Localize
        throw new FtpException("FTP " + thing + " may not be blank");
      }
      if (logger.isDebugEnabled())
        logger.debug("FTP " + thing + " is blank");
    }

    // A maxLen of -1 means no length limit. Only the namespace passes a limit, which is 50.
    if (maxLen != -1 && word.length() > maxLen)
    {
      throw new FtpException("FTP " + thing +
        " may not be longer than " + maxLen + " characters");
    }

    // A word passes only if beautify would leave it unchanged. Leading or trailing whitespace and
    // inner spaces or tabs all fail with the same message.
    final String noBueno = beautify(word, thing);

    if (!word.equals(noBueno))
    {
      throw new FtpException("FTP " + thing + " may not contain tabs or spaces");
    }
  }

  /**
   * Asserts the given username is not yet in use within the namespace.
   * Throws exception only if found.
   *
   * @param namespace the namespace to look in
   * @param username the username of doubt
   * @throws InUseException name is already in use
   * @throws FtpException constraint violation
   */
  public static void assertNotInUse(final String namespace, final String username)
    throws InUseException, FtpException
  {
    // Uniqueness is per namespace, so the same username may exist under another namespace.
    FtpUser user = FtpUser.get(namespace, username);

    if (user == null)
      return;

    // There is one. That's a problem
    final String msg = "FTP username already in use: " + username;
    throw new InUseException(msg);
  }


  /**
   * Gets the FTP user object (if any) associated with the given
   * <code>username</code>. Returns first match. Generates and writes
   * a warning if there is more than one match. Returns
   * <code>null</code> if no match.
   *
   * @param namespace the namespace of the user
   * @param username the FTP username
   * @return the FtpUser, or <code>null</code>
   * @throws FtpException if a beautification or query error
   */
  static FtpUser get(final String namespace, final String username)
    throws FtpException
  {
    // Catch beautification errors
    FtpUser.assertBeautifulNamespace(namespace);
    FtpUser.assertBeautifulUsername(username);

    // Any failure of the lookup, including a runtime one from the query, is rethrown as an
    // FtpException carrying the cause.
    try
    {
      EntityManager dsm = PersistenceUtil.currentEntityManager();
      // Matches the username through the credentials relation (ATTR_USERNAME), together with the
      // namespace.
      LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, FtpUser.class);

       query.appendEQ(FtpUser.ATTR_USERNAME, username);
       query.appendAnd();
       query.appendEQ(FtpUser.ATTR_NAMESPACE, namespace);

      List<FtpUser> users = query.execute();

      if (users == null || users.size() == 0)
        return null;

      // Duplicates are not rejected here. The first row wins and a warning is logged.
      if (users.size() > 1) {
    	logger.warn("FtpUsers table may be corrupted: More than one FTP user found with username=" + username);
      }

      return users.get(0);
    }
    catch (Exception e)
    {
      // TODO Localize
      throw new FtpException("Error getting FTP user with username=" + username + "; " +e, e);
    }
  }

  // Called after the entity is loaded
  @Override
  protected void postLoad()
  {
    super.postLoad();
    // partyName is not stored, so it is rebuilt from the loaded party.
    if(pcGetparty(this) != null)
    {
      this.partyName = pcGetparty(this).getPartyName();
    }
  }



  public String toString()
  {
    final StringBuilder sb = new StringBuilder(FtpUser.CLASS_NAME);
    sb.append(": ");
    sb.append(this.getName());
    sb.append(", namespace=");
    sb.append(pcGetnamespace(this));
    if (homeDirectory != null)
    {
      sb.append(", homeDir=");
      sb.append(homeDirectory);
    }
    sb.append(", party=");
    sb.append(partyName == null ? "<none>" : partyName) ;
    return sb.toString();
  }


  public boolean equals(final Object o)
  {
    if (this == o)
      return true;

    // Requires an exact class match, so an instance of a subclass never equals an FtpUser.
    if (o == null || getClass() != o.getClass())
      return false;

    final FtpUser ftpUser = (FtpUser)o;

    // Parties are compared by OID
    final long thisPartyOid = pcGetparty(this) != null ? pcGetparty(this).getJpaId() : 0 ;
    final long thatPartyOid = pcGetparty(ftpUser) != null ? pcGetparty(ftpUser).getJpaId() : 0 ;

    // The transient home and ready directories are compared too, so two instances of the same row
    // differ until both have computed their paths.
    boolean result =
      (pcGetenabled(this) == pcGetenabled(ftpUser)) &&
      (homeDirectory != null ? homeDirectory.equals(ftpUser.homeDirectory) : ftpUser.homeDirectory == null) &&
      (pcGetnamespace(this) != null ? pcGetnamespace(this).equals(pcGetnamespace(ftpUser)) : pcGetnamespace(ftpUser) == null) &&
    (thisPartyOid == thatPartyOid) &&
      (readyDirectory != null ? readyDirectory.equals(ftpUser.readyDirectory) : ftpUser.readyDirectory == null) &&
      (pcGetusernamePasswordCredentials(this) != null ? pcGetusernamePasswordCredentials(this).equals(pcGetusernamePasswordCredentials(ftpUser)) : pcGetusernamePasswordCredentials(ftpUser) == null) &&
      (pcGetnumFailedLoggins(this) == ftpUser.getNumFailedLoggins()) &&
      (pcGetlockedOutTime(this) == ftpUser.getLockedOutTime()) &&
      (pcGethasCredentials(this) == ftpUser.hasCredentials()) &&
      (pcGetpasswordPolicy(this) != null ? pcGetpasswordPolicy(this).equals(pcGetpasswordPolicy(ftpUser)) : pcGetpasswordPolicy(ftpUser) == null) &&
      (pcGetdisabledReason(this) == ftpUser.getDisabledReason()) ;

    return result;
  }


  // Uses the same fields as equals, all of them mutable, so the hash changes whenever one of them
  // does.
  public int hashCode()
  {
    int result;
    // Party contributes by OID
    result = (pcGetparty(this) != null ? Long.valueOf(pcGetparty(this).getJpaId()).hashCode() : 0);
    result = 31 * result + (pcGetnamespace(this) != null ? pcGetnamespace(this).hashCode() : 0);
    result = 31 * result + (pcGetusernamePasswordCredentials(this) != null ? pcGetusernamePasswordCredentials(this).hashCode() : 0);
    result = 31 * result + (pcGetenabled(this) ? 1 : 0);
    result = 31 * result + (homeDirectory != null ? homeDirectory.hashCode() : 0);
    result = 31 * result + (readyDirectory != null ? readyDirectory.hashCode() : 0);
    result = 31 * result + pcGetnumFailedLoggins(this);
    // The cast keeps only the low 32 bits of the lock time.
    result = 31 * result + (int)pcGetlockedOutTime(this);
    result = 31 * result + (pcGethasCredentials(this) ? 1 : 0);
    result = 31 * result + (pcGetpasswordPolicy(this) != null ? pcGetpasswordPolicy(this).hashCode() : 0);
    result = 31 * result + pcGetdisabledReason(this);
    return result;
  }

  private boolean lockoutTimePassed()
  {
	// The lockout length comes from ftp.user.lockOutTime in minutes, 15 by default, and is read on
	// every call.
	int lockoutInterval = SystemProperties.getValueAsInteger("ftp.user.lockOutTime", 15);
    // Example: 15 minutes gives 15 * 60000 = 900000 ms. The long literal keeps the multiplication
    // in long arithmetic.
    long lockOutLength =  60000L * lockoutInterval;
    // The comparison is strictly greater, so the user stays locked through the exact end instant
    // of the window.
    return (new Date()).getTime() > pcGetlockedOutTime(this) + lockOutLength;
  }

  /**
   * called by the login process to record a failed attempt at logging in.
   */
  public void incrementFailedLoggins()
  {
	// The limit is read on every call, so changing ftp.user.maxRetriesBeforeLock also changes how
	// existing counts are judged.
	int maxRetries = SystemProperties.getValueAsInteger("ftp.user.maxRetriesBeforeLock", FtpUser.MAX_RETRY);
    pcSetnumFailedLoggins(this, pcGetnumFailedLoggins(this) + 1);
    // With the default limit of 3, the third failure stamps the lock time. Later failures keep the
    // count at or above the limit and restamp it, so each one restarts the window.
    if (pcGetnumFailedLoggins(this) >= maxRetries)
    {
      pcSetlockedOutTime(this, (new Date()).getTime());
    }
  }


  public boolean userLocked()
  {
    int maxRetries = SystemProperties.getValueAsInteger("ftp.user.maxRetriesBeforeLock", FtpUser.MAX_RETRY);
    // The user is locked only while the count is at the limit and the window is still open. The
    // count is not cleared when the window ends; only unlockUser resets it, so one more failure
    // locks the user again at once.
    return ((pcGetnumFailedLoggins(this) >= maxRetries) && !lockoutTimePassed());
  }


  public void unlockUser()
  {
    // Clearing the count is enough for userLocked to return false, and lockedOutTime is left as
    // is. This also re-enables the account with reason 0.
    this.pcSetnumFailedLoggins(this, 0);
    this.setEnabled(true);
    this.setDisabledReason(0);
  }

  public void lockUser()
  {
    // Setting the count straight to the limit makes userLocked report true for a full window from
    // now. The enabled flag is not changed.
    this.pcSetnumFailedLoggins(this, SystemProperties.getValueAsInteger("ftp.user.maxRetriesBeforeLock", FtpUser.MAX_RETRY) );
    this.pcSetlockedOutTime(this, (new Date()).getTime());
  }

  public int getNumFailedLoggins()
  {
    return pcGetnumFailedLoggins(this);
  }

  public long getLockedOutTime()
  {
    return pcGetlockedOutTime(this);
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Resolves a class by name. A missing class becomes a NoClassDefFoundError.
  static Class class$(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected void pcClearFields()
  {
    // These values differ from the field initializers: enabled and hasCredentials become false and
    // the credentials null.
    disabledReason = 0;
    enabled = false;
    hasCredentials = false;
    jpaId = 0L;
    jpaVersion = 0;
    lockedOutTime = 0L;
    namespace = null;
    numFailedLoggins = 0;
    party = null;
    passwordPolicy = null;
    usernamePasswordCredentials = null;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
  {
    FtpUser ftpuser = new FtpUser();
    // With clear set, the new instance starts from pcClearFields rather than the field
    // initializers.
    if(clear)
      ftpuser.pcClearFields();
    ftpuser.pcStateManager = sm;
    ftpuser.pcCopyKeyFieldsFromObjectId(oid);
    return ftpuser;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    FtpUser ftpuser = new FtpUser();
    if(clear)
      ftpuser.pcClearFields();
    ftpuser.pcStateManager = sm;
    return ftpuser;
  }

  // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags, which is 11 each.
  protected static int pcGetManagedFieldCount()
  {
    return 11;
  }

  public void pcReplaceField(int index)
  {
    // Each managed field's number is pcInheritedFieldCount plus a fixed offset. Offsets 0 to 10
    // follow the order of pcFieldNames. pcFieldTypes, pcFieldFlags, pcProvideField, pcCopyField,
    // the pcGet/pcSet helpers and the external form all use the same order, so adding or
    // reordering a field means changing all of them together. Example: with no inherited fields,
    // field 3 is jpaId.
    int i = index - pcInheritedFieldCount;
    if(i < 0)
      throw new IllegalArgumentException();
    switch(i)
    {
    default:
      throw new IllegalArgumentException();

    case 0:
      disabledReason = pcStateManager.replaceIntField(this, index);
      break;

    case 1:
      enabled = pcStateManager.replaceBooleanField(this, index);
      break;

    case 2:
      hasCredentials = pcStateManager.replaceBooleanField(this, index);
      break;

    case 3:
      jpaId = pcStateManager.replaceLongField(this, index);
      break;

    case 4:
      jpaVersion = pcStateManager.replaceIntField(this, index);
      // Records that the version has been loaded, which pcIsDetached reads.
      pcVersionInit = true;
      break;

    case 5:
      lockedOutTime = pcStateManager.replaceLongField(this, index);
      break;

    case 6:
      namespace = pcStateManager.replaceStringField(this, index);
      break;

    case 7:
      numFailedLoggins = pcStateManager.replaceIntField(this, index);
      break;

    case 8:
      party = (Party)pcStateManager.replaceObjectField(this, index);
      break;

    case 9:
      passwordPolicy = (PasswordPolicy)pcStateManager.replaceObjectField(this, index);
      break;

    case 10:
      usernamePasswordCredentials = (UsernamePasswordCredentials)pcStateManager.replaceObjectField(this, index);
      break;
    }
  }

  public void pcReplaceFields(int fields[])
  {
    for (int i = 0; i < fields.length; i++)
      pcReplaceField(fields[i]);

  }

  public void pcProvideField(int index)
  {
    int i = index - pcInheritedFieldCount;
    if(i < 0)
      throw new IllegalArgumentException();
    switch(i)
    {
    default:
      throw new IllegalArgumentException();

    case 0:
      pcStateManager.providedIntField(this, index, disabledReason);
      break;

    case 1:
      pcStateManager.providedBooleanField(this, index, enabled);
      break;

    case 2:
      pcStateManager.providedBooleanField(this, index, hasCredentials);
      break;

    case 3:
      pcStateManager.providedLongField(this, index, jpaId);
      break;

    case 4:
      pcStateManager.providedIntField(this, index, jpaVersion);
      break;

    case 5:
      pcStateManager.providedLongField(this, index, lockedOutTime);
      break;

    case 6:
      pcStateManager.providedStringField(this, index, namespace);
      break;

    case 7:
      pcStateManager.providedIntField(this, index, numFailedLoggins);
      break;

    case 8:
      pcStateManager.providedObjectField(this, index, party);
      break;

    case 9:
      pcStateManager.providedObjectField(this, index, passwordPolicy);
      break;

    case 10:
      pcStateManager.providedObjectField(this, index, usernamePasswordCredentials);
      break;
    }
  }

  public void pcProvideFields(int fields[])
  {
    for (int i = 0; i < fields.length; i++)
      pcProvideField(fields[i]);

  }

  protected void pcCopyField(FtpUser source, int index)
  {
    int i = index - pcInheritedFieldCount;
    if(i < 0)
      throw new IllegalArgumentException();
    switch(i)
    {
    default:
      throw new IllegalArgumentException();

    case 0:
      disabledReason = source.disabledReason;
      break;

    case 1:
      enabled = source.enabled;
      break;

    case 2:
      hasCredentials = source.hasCredentials;
      break;

    case 3:
      jpaId = source.jpaId;
      break;

    case 4:
      jpaVersion = source.jpaVersion;
      break;

    case 5:
      lockedOutTime = source.lockedOutTime;
      break;

    case 6:
      namespace = source.namespace;
      break;

    case 7:
      numFailedLoggins = source.numFailedLoggins;
      break;

    case 8:
      party = source.party;
      break;

    case 9:
      passwordPolicy = source.passwordPolicy;
      break;

    case 10:
      usernamePasswordCredentials = source.usernamePasswordCredentials;
      break;
    }
  }

  public void pcCopyFields(Object obj, int fields[])
  {
    FtpUser other = (FtpUser)obj;
    // Fields may only be copied between instances held by the same non-null state manager.
    if(other.pcStateManager != pcStateManager)
      throw new IllegalArgumentException();
    if(pcStateManager == null)
      throw new IllegalStateException();
    for(int i = 0; i < fields.length; i++)
      pcCopyField(other, fields[i]);

  }

  public Object pcGetGenericContext()
  {
    return pcStateManager != null ? pcStateManager.getGenericContext() : null;
  }

  public Object pcFetchObjectId()
  {
    return pcStateManager != null ? pcStateManager.fetchObjectId() : null;
  }

  public boolean pcIsDeleted()
  {
    return pcStateManager != null ? pcStateManager.isDeleted() : false;
  }

  public boolean pcIsDirty()
  {
    if(pcStateManager == null)
    {
      return false;
    } else
    {
      StateManager statemanager = pcStateManager;
      // Runs the redefinition dirty check before asking the state manager.
      RedefinitionHelper.dirtyCheck(statemanager);
      return pcStateManager.isDirty();
    }
  }

  public boolean pcIsNew()
  {
    return pcStateManager != null ? pcStateManager.isNew() : false;
  }

  public boolean pcIsPersistent()
  {
    return pcStateManager != null ? pcStateManager.isPersistent() : false;
  }

  public boolean pcIsTransactional()
  {
    return pcStateManager != null ? pcStateManager.isTransactional() : false;
  }

  public boolean pcSerializing()
  {
    return pcStateManager != null ? pcStateManager.serializing() : false;
  }

  public void pcDirty(String fieldName)
  {
    if(pcStateManager == null)
    {
      return;
    } else
    {
      pcStateManager.dirty(fieldName);
      return;
    }
  }

  public StateManager pcGetStateManager()
  {
    return pcStateManager;
  }

  public Object pcGetVersion()
  {
    // Without a state manager, the plain version field is boxed and returned.
    return pcStateManager == null ? ((Object) (new Integer(jpaVersion))) : pcStateManager.getVersion();
  }

  public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException
  {
    // An existing state manager decides what replaces it.
    if(pcStateManager != null)
    {
      pcStateManager = pcStateManager.replaceStateManager(sm);
      return;
    } else
    {
      pcStateManager = sm;
      return;
    }
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
  {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid)
  {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
  {
    LongId longid = (LongId)oid;
    // Offset 3 is jpaId in pcFieldNames. The identity is a LongId holding the OID.
    consumer.storeLongField(3 + pcInheritedFieldCount, longid.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object oid)
  {
    LongId longid = (LongId)oid;
    jpaId = longid.getId();
  }

  public Object pcNewObjectIdInstance(Object oid)
  {
    // Builds the LongId from its string form.
    return new LongId(class$com$elronor$collaboration$transport$ftp$server$FtpUser == null ? (class$com$elronor$collaboration$transport$ftp$server$FtpUser = class$("com.elronor.collaboration.transport.ftp.server.FtpUser")) : class$com$elronor$collaboration$transport$ftp$server$FtpUser, (String)oid);
  }

  public Object pcNewObjectIdInstance()
  {
    // Builds the LongId from the current jpaId.
    return new LongId(class$com$elronor$collaboration$transport$ftp$server$FtpUser == null ? (class$com$elronor$collaboration$transport$ftp$server$FtpUser = class$("com.elronor.collaboration.transport.ftp.server.FtpUser")) : class$com$elronor$collaboration$transport$ftp$server$FtpUser, jpaId);
  }

  private static final int pcGetdisabledReason(FtpUser instance)
  {
    // Without a state manager the field is read directly. Otherwise the state manager is told
    // first, so it can load the field.
    if(instance.pcStateManager == null)
      return instance.disabledReason;
    int i = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(i);
    return instance.disabledReason;
  }

  private static final void pcSetdisabledReason(FtpUser instance, int val)
  {
    // Without a state manager the field is written directly. Otherwise the change goes through the
    // state manager so that it is tracked.
    if(instance.pcStateManager == null)
    {
      instance.disabledReason = val;
      return;
    } else
    {
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 0, instance.disabledReason, val, 0);
      return;
    }
  }

  private static final boolean pcGetenabled(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.enabled;
    } else
    {
      int i = pcInheritedFieldCount + 1;
      instance.pcStateManager.accessingField(i);
      return instance.enabled;
    }
  }

  private static final void pcSetenabled(FtpUser instance, boolean val)
  {
    if(instance.pcStateManager == null)
    {
      instance.enabled = val;
      return;
    } else
    {
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.enabled, val, 0);
      return;
    }
  }

  private static final boolean pcGethasCredentials(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.hasCredentials;
    } else
    {
      int i = pcInheritedFieldCount + 2;
      instance.pcStateManager.accessingField(i);
      return instance.hasCredentials;
    }
  }

  private static final void pcSethasCredentials(FtpUser instance, boolean val)
  {
    if(instance.pcStateManager == null)
    {
      instance.hasCredentials = val;
      return;
    } else
    {
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 2, instance.hasCredentials, val, 0);
      return;
    }
  }

  private static final long pcGetjpaId(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.jpaId;
    } else
    {
      int i = pcInheritedFieldCount + 3;
      instance.pcStateManager.accessingField(i);
      return instance.jpaId;
    }
  }

  private static final void pcSetjpaId(FtpUser instance, long val)
  {
    if(instance.pcStateManager == null)
    {
      instance.jpaId = val;
      return;
    } else
    {
      instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 3, instance.jpaId, val, 0);
      return;
    }
  }

  private static final int pcGetjpaVersion(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.jpaVersion;
    } else
    {
      int i = pcInheritedFieldCount + 4;
      instance.pcStateManager.accessingField(i);
      return instance.jpaVersion;
    }
  }

  private static final void pcSetjpaVersion(FtpUser instance, int val)
  {
    if(instance.pcStateManager == null)
    {
      instance.jpaVersion = val;
      // Marks the version as set, which pcIsDetached treats as detached.
      instance.pcVersionInit = true;
      return;
    } else
    {
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4, instance.jpaVersion, val, 0);
      return;
    }
  }

  private static final long pcGetlockedOutTime(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.lockedOutTime;
    } else
    {
      int i = pcInheritedFieldCount + 5;
      instance.pcStateManager.accessingField(i);
      return instance.lockedOutTime;
    }
  }

  private static final void pcSetlockedOutTime(FtpUser instance, long val)
  {
    if(instance.pcStateManager == null)
    {
      instance.lockedOutTime = val;
      return;
    } else
    {
      instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 5, instance.lockedOutTime, val, 0);
      return;
    }
  }

  private static final String pcGetnamespace(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.namespace;
    } else
    {
      int i = pcInheritedFieldCount + 6;
      instance.pcStateManager.accessingField(i);
      return instance.namespace;
    }
  }

  private static final void pcSetnamespace(FtpUser instance, String val)
  {
    if(instance.pcStateManager == null)
    {
      instance.namespace = val;
      return;
    } else
    {
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.namespace, val, 0);
      return;
    }
  }

  private static final int pcGetnumFailedLoggins(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.numFailedLoggins;
    } else
    {
      int i = pcInheritedFieldCount + 7;
      instance.pcStateManager.accessingField(i);
      return instance.numFailedLoggins;
    }
  }

  private static final void pcSetnumFailedLoggins(FtpUser instance, int val)
  {
    if(instance.pcStateManager == null)
    {
      instance.numFailedLoggins = val;
      return;
    } else
    {
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 7, instance.numFailedLoggins, val, 0);
      return;
    }
  }

  private static final Party pcGetparty(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.party;
    } else
    {
      int i = pcInheritedFieldCount + 8;
      instance.pcStateManager.accessingField(i);
      return instance.party;
    }
  }

  private static final void pcSetparty(FtpUser instance, Party party)
  {
    if(instance.pcStateManager == null)
    {
      instance.party = party;
      return;
    } else
    {
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 8, instance.party, party, 0);
      return;
    }
  }

  private static final PasswordPolicy pcGetpasswordPolicy(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.passwordPolicy;
    } else
    {
      int i = pcInheritedFieldCount + 9;
      instance.pcStateManager.accessingField(i);
      return instance.passwordPolicy;
    }
  }

  private static final void pcSetpasswordPolicy(FtpUser instance, PasswordPolicy passwordpolicy)
  {
    if(instance.pcStateManager == null)
    {
      instance.passwordPolicy = passwordpolicy;
      return;
    } else
    {
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 9, instance.passwordPolicy, passwordpolicy, 0);
      return;
    }
  }

  private static final UsernamePasswordCredentials pcGetusernamePasswordCredentials(FtpUser instance)
  {
    if(instance.pcStateManager == null)
    {
      return instance.usernamePasswordCredentials;
    } else
    {
      int i = pcInheritedFieldCount + 10;
      instance.pcStateManager.accessingField(i);
      return instance.usernamePasswordCredentials;
    }
  }

  private static final void pcSetusernamePasswordCredentials(FtpUser instance, UsernamePasswordCredentials usernamepasswordcredentials)
  {
    if(instance.pcStateManager == null)
    {
      instance.usernamePasswordCredentials = usernamepasswordcredentials;
      return;
    } else
    {
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 10, instance.usernamePasswordCredentials, usernamepasswordcredentials, 0);
      return;
    }
  }

	public Boolean pcIsDetached()
	{
		if (pcStateManager != null)
		{
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		else {
			// An unmanaged instance counts as detached if a detached state other than the
			// DESERIALIZED marker is set, if the version is nonzero, or if the version was ever
			// set. A null result means this cannot be determined.
			if  (pcGetDetachedState() != null &&
			  pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			  	return Boolean.TRUE;

			if (this.jpaVersion != 0)
				return Boolean.TRUE;

			if (pcVersionInit == true)
				return Boolean.TRUE;

			return null;
		}
	}



  public Object pcGetDetachedState()
  {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object obj)
  {
    pcDetachedState = obj;
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    // A null read here leaves the instance without a state manager.
    pcReplaceStateManager((StateManager)in.readObject());
    // Fields are read in exactly the order writeExternal writes them, after the detached state and
    // the state manager. The two methods must change together.
    disabledReason = in.readInt();
    enabled = in.readBoolean();
    hasCredentials = in.readBoolean();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    lockedOutTime = in.readLong();
    namespace = (String)in.readObject();
    numFailedLoggins = in.readInt();
    party = (Party)in.readObject();
    passwordPolicy = (PasswordPolicy)in.readObject();
    usernamePasswordCredentials = (UsernamePasswordCredentials)in.readObject();
  }

  protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    pcWriteUnmanaged(out);
    // A managed instance lets its state manager write the detached form, and nothing more is
    // written when that returns true. Otherwise the detached state and a null state manager go
    // first, so readExternal sees the same layout either way.
    if(pcStateManager != null)
    {
      if(pcStateManager.writeDetached(out))
      {
        return;
      }
    } else
    {
      out.writeObject(pcGetDetachedState());
      // Written as null so readExternal installs no state manager.
      out.writeObject(null);
    }
    out.writeInt(disabledReason);
    out.writeBoolean(enabled);
    out.writeBoolean(hasCredentials);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeLong(lockedOutTime);
    out.writeObject(namespace);
    out.writeInt(numFailedLoggins);
    out.writeObject(party);
    out.writeObject(passwordPolicy);
    out.writeObject(usernamePasswordCredentials);
  }

  protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
  {
  }

  private static int pcInheritedFieldCount;
  private static String pcFieldNames[] = {
    "disabledReason", "enabled", "hasCredentials", "jpaId", "jpaVersion", "lockedOutTime", "namespace", "numFailedLoggins", "party", "passwordPolicy", "usernamePasswordCredentials"
  };
  static Class class$java$lang$String; /* synthetic field */
  static Class class$com$elronor$collaboration$Party; /* synthetic field */
  static Class class$com$elronor$collaboration$transport$passwordpolicy$PasswordPolicy; /* synthetic field */
  static Class class$com$elronor$collaboration$UsernamePasswordCredentials; /* synthetic field */
  private static Class pcFieldTypes[] = {
    Integer.TYPE, Boolean.TYPE, Boolean.TYPE, Long.TYPE, Integer.TYPE, Long.TYPE, class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String, Integer.TYPE, class$com$elronor$collaboration$Party == null ? (class$com$elronor$collaboration$Party = class$("com.elronor.collaboration.Party")) : class$com$elronor$collaboration$Party, class$com$elronor$collaboration$transport$passwordpolicy$PasswordPolicy == null ? (class$com$elronor$collaboration$transport$passwordpolicy$PasswordPolicy = class$("com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy")) : class$com$elronor$collaboration$transport$passwordpolicy$PasswordPolicy, class$com$elronor$collaboration$UsernamePasswordCredentials == null ? (class$com$elronor$collaboration$UsernamePasswordCredentials = class$("com.elronor.collaboration.UsernamePasswordCredentials")) : class$com$elronor$collaboration$UsernamePasswordCredentials
  };
  private static byte pcFieldFlags[] = {
    26, 26, 26, 26, 21, 26, 26, 26, 21, 21, 
    21
  };
  private static Class pcPCSuperclass;
  protected transient boolean pcVersionInit;
  protected transient StateManager pcStateManager;
  static Class class$com$elronor$collaboration$transport$ftp$server$FtpUser; /* synthetic field */
  private transient Object pcDetachedState;

  // Runs after the static arrays above, because static initializers run in textual order. It
  // registers the field metadata and a prototype instance.
  static 
  {
    PCRegistry.register(class$com$elronor$collaboration$transport$ftp$server$FtpUser == null ? (class$com$elronor$collaboration$transport$ftp$server$FtpUser = class$("com.elronor.collaboration.transport.ftp.server.FtpUser")) : class$com$elronor$collaboration$transport$ftp$server$FtpUser, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "FtpUser", new FtpUser());
  }

}

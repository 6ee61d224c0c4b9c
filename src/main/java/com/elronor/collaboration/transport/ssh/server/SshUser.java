package com.elronor.collaboration.transport.ssh.server;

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
import com.elronor.tradingengine.transport.ssh.server.TrustedSshKeyManager;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyNotPrivate;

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
 * Represents an SSH server user, identified by username within a namespace.
 */
@Entity
@Table(name = "SshUsers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, 
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SshUser extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {

    private static final String CLASS_NAME = "SshUser";

    private static final Logger logger = Logger.getLogger(SshUser.class);

    /** This is the name of the directory that ssh stores keys, etc. */
    private static final String SSH_SUBDIR = ".ssh";

    /**
     * This is the minimum depth required for a home directory.
     */
    public static final int MIN_HOME_DIR_DEPTH = 5;

    public static final String ATTR_PARTY = "party";
    public static final String ATTR_NAMESPACE = "namespace";
    // A dotted path into the credentials relation, used by get to match on username.
    public static final String ATTR_USERNAME = "usernamePasswordCredentials.username";
    
    /** Reason messages (should only be displayed to administrators) */
    static final String[] DISABLED_REASON = { "Enabled", "Disabled by administrator", "Disabled by password expiration",
                    "Disabled by password mismatch" };

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId; 

    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartyOID")
    private Party party;

    @Column(name = "Namespace")
    @FortifyNotPrivate
    private String namespace;
    
    // Starts as a credentials object with an empty username, so getName on a new user returns ""
    // rather than failing. The credentials are removed together with the user.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "UsernamePasswordCredentialsOID", nullable = false)
    @Dependent(true)
    @FortifyNotPassword
    private UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials("", "");

    @Column(name = "Enabled")
    private boolean enabled = true;

    /*
     * Used to keep track of the number of failed logins from a user. If the
     * user attempts to login more times than "maxRetriesBeforeLock" the user
     * account will be locked.
     */
    @Column(name = "NumFailedLogins")
    private int numFailedLogins;

    /*
     * The time at which the user account is locked. The amount of time the user
     * account is locked is set ("lockOutTime")
     */
    @Column(name = "LockedOutTime")
    private long lockedOutTime;

    /*
     * False for users created without credentials.
     */
    @Column(name = "HasCredentials")
    private boolean hasCredentials = true;

    /**
     * User to have pointer to password policy.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PasswordPolicyOID")
    @FortifyNotPassword
    private PasswordPolicy passwordPolicy;

    /**
     * Reason that the user was disabled. If 0 then the user is enabled.
     */
    @Column(name = "DisabledReason")
    private int disabledReason = 0;

    // Transient, so it is null after loading until initHomeDirectory or deleteHomeDir computes it.
    private transient File homeDirectory;

    private transient File sshDirectory;

    /** Used in toString() */
    private transient String partyName;

    @Override
    public Object copy() {
        Object theCopy = new SshUser();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }
        // Credentials and password policy are deep-copied; the party is shared by reference.
        // jpaId, jpaVersion and the transient directories are not copied, so a copy made by copy()
        // has id and version 0 and computes its own paths. partyName is not set on the copy,
        // because pcSetparty bypasses setParty.
        SshUser theCopy = (SshUser) destination;
        pcSetparty(theCopy, pcGetparty(this));
        pcSetnamespace(theCopy, pcGetnamespace(this));
        pcSetenabled(theCopy, pcGetenabled(this));
        pcSetnumFailedLogins(theCopy, pcGetnumFailedLogins(this));
        pcSetlockedOutTime(theCopy, pcGetlockedOutTime(this));
        pcSethasCredentials(theCopy, pcGethasCredentials(this));
        pcSetdisabledReason(theCopy, pcGetdisabledReason(this));
        if (pcGetusernamePasswordCredentials(this) != null) {
            pcSetusernamePasswordCredentials(theCopy,
                    (UsernamePasswordCredentials) pcGetusernamePasswordCredentials(this).copy());
        }
        if (pcGetpasswordPolicy(this) != null) {
            pcSetpasswordPolicy(theCopy, (PasswordPolicy) pcGetpasswordPolicy(this).copy());
        }
    }

    public SshUser() {
    }

    /**
     * Construct a new user with a password. If no password is given, the username is used as the password.
     * 
     * @param party     party who owns this user
     * @param namespace may not be null
     * @param username  may not be null, blank, or contain tabs or spaces
     * @param password  if null, password will be same as username
     * @throws SshServerException For generic errors
     * @throws IOException For errors with the home directory
     */
    public SshUser(final Party party, final String namespace, final String username, final String password)
                    throws SshServerException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Creating SSH user " + username + ", namespace=" + namespace);
        }
        // The namespace must come before setName, which throws without it. The name must come
        // before setPassword, whose null fallback reads it.
        setParty(party);
        setNamespace(namespace);
        setName(username);
        setPassword(password == null ? username : password);
        if (logger.isInfoEnabled()) {
            logger.info("Created " + getName());
        }
    }

    /**
     * Construct a new user who has no credentials. setPassword may later be called to assign him a password.
     * 
     * @param party     party who owns this user
     * @param namespace
     * @param username  may not be null, blank, or contain tabs or spaces
     * @throws SshServerException For generic errors
     * @throws IOException For errors with the home directory
     */
    public SshUser(Party party, String namespace, String username) throws SshServerException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating SSH user " + username + ", namespace=" + namespace + " without credentials");
        }
        setParty(party);
        setNamespace(namespace);
        setName(username);
        // The credentials keep their initial empty password; hasCredentials records that no real
        // password was assigned.
        hasCredentials = false;
        if (logger.isInfoEnabled()) {
            logger.info("Created " + getName());
        }
    }

    /**
     * Construct a new user with a password and a password policy, and log the password history.
     * 
     * @param party          party who owns this user
     * @param namespace
     * @param username       may not be null, blank, or contain tabs or spaces
     * @param password       if null, password will be same as username
     * @param passwordPolicy the password policy that dictates the expiration policy of the password
     * @throws SshServerException For generic errors
     * @throws IOException For errors with the home directory
     */
    public SshUser(final Party party, final String namespace, final String username, final String password, 
                        final PasswordPolicy passwordPolicy)
                    throws SshServerException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Creating SSH user " + username + ", namespace=" + namespace);
        }
        setParty(party);
        setNamespace(namespace);
        setName(username);
        setPassword(password == null ? username : password);
        // The policy must be set before logPasswordHistory, which reads its history days and depth
        // from it.
        setPasswordPolicy(passwordPolicy);
        logPasswordHistory();
        if (logger.isInfoEnabled()) {
            logger.info("Created " + getName());
        }
    }

    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Sets the party this Ssh user belongs to.
     * 
     * @param party  party who owns this user
     */
    public void setParty(Party party) {
        if (logger.isDebugEnabled()) {
            logger.debug("Setting party to: " + (party == null ? "<none>" : party));
        }
        pcSetparty(this, party);
        // partyName is a transient cache read by toString; postLoad refills it after loading.
        partyName = party == null ? null : party.getPartyName();
    }

    /**
     * Gets the party this Ssh user belongs to.
     * 
     * @return  party that owns this user, may be null.
     */
    public Party getParty() {
        // Returns the instance managed by the current entity manager rather than the field's own
        // reference, so a current entity manager is needed whenever a party is set.
        if (pcGetparty(this) == null) {
            return null;
        }

        return PersistenceUtil.getManagedInstance(PersistenceUtil.currentEntityManager(), pcGetparty(this));
    }

    public void setNamespace(String namespace) throws SshServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("Setting namespace to: " + namespace);
        }
        assertBeautifulNamespace(namespace);
        pcSetnamespace(this, namespace);
    }

    public String getNamespace() {
        return pcGetnamespace(this);
    }

    /**
     * Get the username of this SshUser.
     * 
     * @return username
     */
    public synchronized String getName() {
        return pcGetusernamePasswordCredentials(this).getUsername();
    }

    /**
     * Changes the username. Moves the user's home directory, if one has been created, to reflect the new name.
     * 
     * @param username to change to
     * @throws SshServerException For generic errors
     * @throws IOException For errors with the home directory
     */
    public synchronized void setName(String username) throws SshServerException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Setting SSH username to: " + username);
        }
        // conjureHomeDir and assertNotInUse both depend on the namespace, so every constructor
        // sets it before the name.
        if (pcGetnamespace(this) == null) {
            throw new SshServerException("Cannot set name until namespace is set");
        }

        assertBeautifulUsername(username);
        // Returning before assertNotInUse keeps a user from clashing with its own row when given
        // the same name again.
        if (username.equals(getName())) {
            return;
        }
        // The old directory must be captured before the username changes, because the path is
        // derived from it. The initial credentials have an empty username, so the first setName on
        // a new user finds no old directory and skips the rename.
        File oldHomeDir = StringUtil.isNullEmptyOrBlank(getName()) ? null : getHomeDir();

        // Throws InUseException if another user in this namespace already has the name.
        assertNotInUse(pcGetnamespace(this), username); // throws
        pcGetusernamePasswordCredentials(this).setUsername(username);

        try {
            if (oldHomeDir != null && oldHomeDir.exists()) {
                final File newHomeDir = conjureHomeDir();
                if (logger.isInfoEnabled()) {
                    logger.info("Renaming SSH user home directory \"" + oldHomeDir + " to \"" + newHomeDir + "\"");
                }
                // A failed rename is only logged, and the old directory keeps the old name.
                if (!oldHomeDir.renameTo(newHomeDir)) {
                    logger.warn("Rename of old directory failed; empty new directory will be created."
                                    + " Ensure old directory is not in use, then delete or copy its contents.");
                }
            }
        } finally {
            // Runs even if the rename throws, so the cached directories always follow the new
            // name. forceUpdate is needed because homeDirectory may still hold the path built from
            // the old name.
            initHomeDirectory(true);
        }
    }

    public String getPassword() {
        return pcGetusernamePasswordCredentials(this).getPassword();
    }

    // A null password falls back to the current username, so the name must already be set. A blank
    // password is accepted. One with spaces, tabs or surrounding whitespace is rejected, not
    // rewritten.
    public void setPassword(String password) throws SshServerException {
        if (password == null) {
            password = getName(); // Defaults to the username
        }
        assertBeautifulPassword(password);
        pcGetusernamePasswordCredentials(this).setPassword(password);
    }

    public PasswordPolicy getPasswordPolicy() {
        return pcGetpasswordPolicy(this);
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        pcSetpasswordPolicy(this, passwordPolicy);
    }

    public int getDisabledReason() {
        return pcGetdisabledReason(this);
    }

    public void setDisabledReason(int disabledReason) {
        pcSetdisabledReason(this, disabledReason);
    }

    // disabledReason must be 0 to 3, the indexes of DISABLED_REASON; any other value throws
    // ArrayIndexOutOfBoundsException.
    public String getDisabledReasonMsg() {
        return DISABLED_REASON[getDisabledReason()];
    }

    // Stamps the creation time on the credentials before they go to the history log. A password
    // policy must be set, or this fails with NullPointerException.
    public void logPasswordHistory() {
        pcGetusernamePasswordCredentials(this).setCreationTimestamp(System.currentTimeMillis());
        TransportUsersPasswordHistory.logPasswordHistory(pcGetusernamePasswordCredentials(this),
                        pcGetpasswordPolicy(this).getPasswordHistoryDays(),
                        pcGetpasswordPolicy(this).getPasswordHistoryDepth());
    }

    /**
     * Determine if this user is currently enabled (may log in) or disabled (may not log in).
     * 
     * @return enabled
     */
    public boolean getEnabled() {
        return pcGetenabled(this);
    }

    public void setEnabled(boolean enabled) {
        pcSetenabled(this, enabled);
    }

    // homeDirectory is set only by initHomeDirectory and deleteHomeDir. For a freshly loaded user
    // this is false until getHomeDir, getSshDir, setName or deleteHomeDir has run, whether or not
    // the directory exists on disk.
    public boolean homeDirExists() {
        return homeDirectory != null && homeDirectory.exists();
    }

    /**
     * Deletes the home directory before the user is removed.
     */
    @Override
    public synchronized void preRemove() {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting " + getName());
        }
        // The directory goes before the superclass removal step. Deletion failures are logged, not
        // thrown, so removal goes ahead regardless.
        deleteHomeDir();
        super.preRemove();
    }

    /**
     * Simply deletes the home directory (if it exists), and does nothing else.
     */
    public void deleteHomeDir() {
        if (homeDirectory == null) {
            homeDirectory = conjureHomeDir();
            sshDirectory = conjureSshDir();
        }
        if (!homeDirExists()) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting home directory \"" + homeDirectory + "\" for SSH user " + getName());
        }
        try {
            // Refuses to delete a path shallower than MIN_HOME_DIR_DEPTH, so a badly built path
            // cannot remove a high-level directory.
            assertHomeDirIsAtExpectedDepth();
            FileUtil.delete(homeDirectory);
        } catch (Exception e) {
            logger.error("Unable to delete home directory for " + toString(), e);
        }
    }
    
    /**
     * Get the home dir for this user or create home dir if does not exist
     * 
     * @return File home directory
     * @throws IOException
     */
    public File getHomeDir() throws IOException {
        initHomeDirectory(false);
        return homeDirectory;
    }
    
    /**
     * Get the ssh directory for this user or create ssh directory does not exist
     * 
     * @return File ssh directory
     * @throws IOException
     */
    public File getSshDir() throws IOException {
        initHomeDirectory(false);
        return sshDirectory;
    }

    /**
     * Computes the home and ssh directories if not yet known, or always when forceUpdate is set (used by
     * {@link #setName(String)} after the username changed), and validates them.
     * @param forceUpdate
     * @throws IOException
     */
    private void initHomeDirectory(boolean forceUpdate) throws IOException {
        if (forceUpdate || homeDirectory == null) {
            homeDirectory = conjureHomeDir();
            sshDirectory = conjureSshDir();
        }
        FileUtil.validateDirectory(homeDirectory);
        FileUtil.validateDirectory(sshDirectory);

        // Warn about bad home dirs, but basically ignore it:
        String warnMsg = testHomeDirectoryAtExpectedDepth();
        if (warnMsg != null) {
            logger.warn("Possible logic error involving system path separator: " + warnMsg);
        }
    }

    // The path is the SSH users directory, then the encoded namespace, then the encoded username,
    // made canonical. It changes whenever the namespace or name changes, which is why setName
    // forces a recompute.
    public File conjureHomeDir() {
        File usersDir = FileRegistryHelper.getInstance().getSshUsersDir(false);
        File namespaceDir = new File(usersDir, FileUtil.encodeName(pcGetnamespace(this)));
        return FileUtil.getCanonicalFile(new File(namespaceDir, FileUtil.encodeName(getName())));
    }

    /**
     * Get the ssh sub-directory. This is which ever directory is used as the SSH
     * repository for things such as the keys.
     * 
     * @return The User SSH sub-directory
     */
    public File conjureSshDir() {
        // Not cached; each call rebuilds from conjureHomeDir.
        return new File(conjureHomeDir(), SSH_SUBDIR);
    }

    /**
     * Setting the home directory is not supported; this only logs a warning.
     */
    public void setHomeDirectory(String homeDir) {
        logger.warn("Setting the home directory is not supported");
    }

    public void assertHomeDirIsAtExpectedDepth() throws SshServerException {
        String msg = testHomeDirectoryAtExpectedDepth();
        if (msg != null) {
            throw new SshServerException(msg);
        }
    }

    /**
     * This is to assert correct config of system path separator (ie, /). If depth < min depth, the system is so badly
     * misconfigured that either the app or OS will be up a wrong directory path.
     * 
     * @return Error mesage or null if OK
     */
    public String testHomeDirectoryAtExpectedDepth() {
        // homeDirectory must already be set; within this class, it is called only after
        // initHomeDirectory or a homeDirExists check.
        int depth = FileUtil.getDepth(this.homeDirectory.getPath());
        return depth < MIN_HOME_DIR_DEPTH ? "Home directory is at depth " + depth + ", but min expected depth is "
                        + MIN_HOME_DIR_DEPTH + "; home dir=" + homeDirectory : null;
    }

    public UsernamePasswordCredentials getUsernamePasswordCredentials() {
        return pcGetusernamePasswordCredentials(this);
    }

    public boolean hasCredentials() {
        return pcGethasCredentials(this);
    }

    public void setHasCredentials(boolean hasCredentials) {
        pcSethasCredentials(this, hasCredentials);
    }

    /**
     * Trims the username and replaces spaces and tabs with underscores.
     * @throws SshServerException if username is null, empty, or blank
     */
    public static String beautifyUsername(String username) throws SshServerException {
        return beautify(username, "username");
    }

    /**
     * Trims the password and replaces spaces and tabs with underscores.
     * @throws SshServerException if password is null, empty, or blank
     */
    public static String beautifyPassword(String password) throws SshServerException {
        return beautify(password, "password");
    }

    private static String beautify(String str, String thing) throws SshServerException {

        // Null, empty and whitespace-only input all throw here.
        if (StringUtil.isNullEmptyOrBlank(str)) {
            throw new SshServerException("SSH " + thing + " may not be null or blank");
        }

        // Trimming also strips leading and trailing tabs; only inner spaces and tabs are replaced.
        // For example, "  jo hn\t" becomes "jo_hn".
        str = str.trim();
        final char REPL_CHAR = '_';
        if (str.indexOf(' ') != -1) {
            str = str.replace(' ', REPL_CHAR);
        }
        if (str.indexOf('\t') != -1) {
            str = str.replace('\t', REPL_CHAR);
        }

        return str;
    }

    /**
     * Namespace and username have the same rules. Both must not be null, blank, or contain tabs or spaces.
     * @throws SshServerException 
     */
    public static void assertBeautifulNamespace(String namespace) throws SshServerException {
        assertBeautiful(namespace, "namespace", 50, false);
    }

    /**
     * Namespace and username have the same rules. Both must not be null, blank, or contain tabs or spaces.
     * @throws SshServerException 
     */
    public static void assertBeautifulUsername(String username) throws SshServerException {
        assertBeautiful(username, "username", -1, false);
    }

    /**
     * Passwords may be blank but not null; a non-blank password may not contain tabs or spaces.
     * @throws SshServerException 
     */
    public static void assertBeautifulPassword(String password) throws SshServerException {
        assertBeautiful(password, "password", -1, true);
    }

    // Checks without rewriting: a value passes only if beautify would return it unchanged, so
    // surrounding whitespace is rejected as well as inner spaces and tabs. A maxLen of -1 means no
    // length limit; only the namespace has one, 50 characters. When allowBlank is set, blank
    // values skip the length and character checks.
    private static void assertBeautiful(String str, String thing, int maxLen, boolean allowBlank) throws SshServerException {
        if (str == null) {
            throw new SshUserException("SSH " + thing + " may not be null");
        }

        // Null was handled above, so this branch covers empty and whitespace-only strings.
        if (StringUtil.isNullEmptyOrBlank(str)) {
            if (allowBlank) {
                if (logger.isDebugEnabled()) {
                    logger.debug("SSH " + thing + " is blank");
                }

                return;
            } else {
                throw new SshUserException("SSH " + thing + " may not be blank");
            }
        }

        if (maxLen != -1 && str.length() > maxLen) {
            throw new SshUserException("SSH " + thing + " may not be longer than " + maxLen + " characters");
        }

        if (str.equals(SshUser.beautify(str, thing))) {
            return;
        }

        throw new SshUserException("SSH " + thing + " may not contain tabs or spaces");
    }

    /**
     * Throws if a user with the given username already exists in the namespace.
     * @throws SshServerException 
     */
    public static void assertNotInUse(String namespace, String username) throws SshServerException {
        // Goes through get, so both names are validated first, and a query failure surfaces as
        // SshServerException rather than as "not in use".
        if (SshUser.get(namespace, username) == null) {
            return;
        }

        throw new InUseException("SSH username already in use: " + username);
    }

    /**
     * Get the user based on the given username and namespace. Returns <tt>null</tt> if no such user can be found.
     */
    static SshUser get(String namespace, String username) throws SshServerException {
        // Validation runs outside the try, so its exception reaches the caller unchanged. Anything
        // thrown by the query is wrapped in SshServerException.
        assertBeautifulNamespace(namespace); // throws
        assertBeautifulUsername(username); // throws
        try {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, SshUser.class);
            query.appendEQ(ATTR_USERNAME, username);
            query.appendAnd();
            query.appendEQ(ATTR_NAMESPACE, namespace);
            List<SshUser> users = query.execute();
            if (users == null || users.size() == 0) {
                return null;
            }
            // Duplicates are only logged; the first row the query returns is used.
            if (users.size() > 1) {
                logger.warn("SshUsers table may be corrupted: More than one SSH user found with username=" + username);
            }
            return users.get(0);
        } catch (Exception e) {
            throw new SshServerException("Error getting SSH user with username=" + username + "; " + e, e);
        }
    }
    
    /**
     * The key manager associated with this user (never null).
     */
    public TrustedSshKeyManager getKeyManager() {
        // A new manager is built on every call; nothing is cached.
        return new TrustedSshKeyManager(this);
    }
    
    @Override
    protected void postLoad() {
        super.postLoad();

        // partyName is not persisted, so it is rebuilt from the loaded party here; reading it may
        // fetch the lazy party.
        if (pcGetparty(this) != null) {
            this.partyName = pcGetparty(this).getPartyName();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(CLASS_NAME);
        sb.append(": ").append(getName());
        sb.append(", namespace=").append(pcGetnamespace(this));
        if (homeDirectory != null) {
            sb.append(", homeDir=").append(homeDirectory);
        }
        // Uses the cached partyName instead of touching the lazy party relation.
        sb.append(", party=").append(partyName == null ? "<none>" : partyName);
        return sb.toString();
    }

    /**
     * Equality is determined by all persistent and transient state of the user.
     * 
     * @param o      other object
     * @return true if equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SshUser sshUser = (SshUser) o;

        // Transient and mutable state is compared too: the directories, partyName and the failure
        // counters. Two objects for the same row can therefore be unequal once one has computed
        // its directories or recorded a failed login. getParty below needs the current entity
        // manager when a party is set.
        if (pcGetenabled(this) != pcGetenabled( sshUser)) return false;

        if (homeDirectory != null ? !homeDirectory.equals(sshUser.homeDirectory)  : sshUser.homeDirectory != null) {
            return false;
        }
        if (pcGetnamespace(this) != null ? !pcGetnamespace(this).equals(pcGetnamespace(sshUser)) : pcGetnamespace( sshUser) != null) {
            return false;
        }
        if (getParty() != null ? !getParty().equals(sshUser.getParty()) : sshUser.getParty() != null) {
            return false;
        }
        if (partyName != null ? !partyName.equals(sshUser.partyName) : sshUser.partyName != null) {
            return false;
        }
        if (sshDirectory != null ? !sshDirectory.equals(sshUser.sshDirectory) : sshUser.sshDirectory != null) {
            return false;
        }

        if (pcGetusernamePasswordCredentials(this) != null ? !pcGetusernamePasswordCredentials(this).equals(pcGetusernamePasswordCredentials(sshUser))
                        : pcGetusernamePasswordCredentials( sshUser) != null) {
            return false;
        }
        
        if(pcGetnumFailedLogins(this) != sshUser.getNumFailedLogins()) {
        	return false;
        }
        
        if(pcGetlockedOutTime(this) != sshUser.getLockedOutTime()) {
        	return false;
        }
        
        if(pcGethasCredentials(this) !=  sshUser.hasCredentials()) {
        	return false;
        }
        
        if(pcGetpasswordPolicy(this) != null ? !pcGetpasswordPolicy(this).equals(pcGetpasswordPolicy(sshUser))
                        : pcGetpasswordPolicy( sshUser) != null) {
        	return false;
        }

        return pcGetdisabledReason(this) == sshUser.getDisabledReason();
    }

    /**
     * Hashcode is calculated from the same fields as {@link #equals(Object)}.
     * 
     * @return hashcode
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so the hash changes whenever any of them changes. An
        // instance must not be mutated while it is held in a hash-based collection.
        int result = (getParty() != null ? getParty().hashCode() : 0);
        result = 31 * result + (pcGetnamespace(this) != null ? pcGetnamespace(this).hashCode() : 0);
        result = 31 * result + (pcGetusernamePasswordCredentials(this) != null ? pcGetusernamePasswordCredentials(this).hashCode() : 0);
        result = 31 * result + (pcGetenabled(this) ? 1 : 0);
        result = 31 * result + (homeDirectory != null ? homeDirectory.hashCode() : 0);
        result = 31 * result + (sshDirectory != null ? sshDirectory.hashCode() : 0);
        result = 31 * result + (partyName != null ? partyName.hashCode() : 0);
        result = 31 * result + pcGetnumFailedLogins(this);
        // Only the low 32 bits count: a lockedOutTime of 0x100000005 contributes 5.
        result = 31 * result + (int) pcGetlockedOutTime(this);
        result = 31 * result + (pcGethasCredentials(this) ?  1 : 0);
        result = 31 * result + (pcGetpasswordPolicy(this) != null ? pcGetpasswordPolicy(this).hashCode() : 0);
        return 31 * result + pcGetdisabledReason(this);
    }

    /**
     * Returns whether the current time has passed the time when the account should be unlocked
     * 
     * @return true if (current time > (account lock time + lock length))
     */
    private boolean lockoutTimePassed() {
        // The property is in minutes. With the default of 15, the lock lasts 15 * 60 * 1000 =
        // 900000 ms, so a user locked at time T is free again once now > T + 900000. The 1000L
        // keeps the product in long arithmetic.
        final long lockOutLength = (1000L * 60) * SystemProperties.getValueAsInteger("sftp.user.lockOutTime", 15);
        return new Date().getTime() > pcGetlockedOutTime(this) + lockOutLength;
    }

    /**
     * Increments the number of failed logins by the user. If the number of failed logins reaches max retries
     * before lock, then the lockedOutTime instance variable is set to the current time, which indicates that the
     * user account is now locked
     */
    public void incrementFailedLogins() {
        // The limit is read on every call, so a changed property applies to the next failure.
        final int maxRetries = SystemProperties.getValueAsInteger("sftp.user.maxRetriesBeforeLock", 3);

        // Every failure at or past the limit restamps lockedOutTime, so attempts made while locked
        // push the unlock time out again. With the default limit of 3, the third consecutive
        // failure starts the lock.
        pcSetnumFailedLogins(this, pcGetnumFailedLogins(this) + 1);
        if (pcGetnumFailedLogins(this) >= maxRetries) {
            pcSetlockedOutTime(this, new Date().getTime());
        }
    }

    /**
     * Returns whether the account is locked or not.
     * 
     * @return true if (number of failed logins >= max retries) and the lockout time has not yet passed
     */
    public boolean userLocked() {
        int maxRetries = SystemProperties.getValueAsInteger("sftp.user.maxRetriesBeforeLock", 3);
        // Once the lock period runs out this returns false, even though numFailedLogins stays at
        // or above the limit; only unlockUser resets the count. A single further failure then
        // restamps the lock at once.
        if (pcGetnumFailedLogins(this) >= maxRetries && !lockoutTimePassed()) {
            return true;
        }
        return false;
    }

    /**
     * Unlocks an account. Resets number of failed logins, enables the user and clears the disabled reason
     */
    public void unlockUser() {
        // lockedOutTime is left as it is; with the count back at 0, userLocked is false whatever
        // its value.
        pcSetnumFailedLogins(this, 0);
        setEnabled(true);
        setDisabledReason(0);
    }
    
    /**
     * Locks the user.
     */
    public void lockUser() {
        // Setting the count straight to the limit makes userLocked true for the whole lock period;
        // enabled and disabledReason are not touched.
        final int maxRetries = SystemProperties.getValueAsInteger("sftp.user.maxRetriesBeforeLock", 3);
        pcSetnumFailedLogins(this, maxRetries);
        pcSetlockedOutTime(this, new Date().getTime());
    }

    public int getNumFailedLogins() {
        return pcGetnumFailedLogins(this);
    }

    public long getLockedOutTime() {
        return pcGetlockedOutTime(this);
    }

    // generated by openJPA

   private static final long serialVersionUID = 8330179138433920792L;

   public int pcGetEnhancementContractVersion() {
      return 2;
   }

   static Class class$Ljava$lang$String;

   static Class class$Lcom$elronor$collaboration$Party;

   static Class class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy;

   static Class class$Lcom$elronor$collaboration$UsernamePasswordCredentials;

   static Class class$Lcom$elronor$collaboration$transport$ssh$server$SshUser;

   // Fills the lazily cached class$ fields; a missing class becomes NoClassDefFoundError, an Error
   // rather than a checked exception.
   static Class class$(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // Clearing gives values that differ from the field initializers. Enabled and hasCredentials
   // become false and usernamePasswordCredentials becomes null, so a cleared instance has no
   // credentials object until the state manager fills the fields in.
   protected void pcClearFields() {
      disabledReason = 0;
      enabled = false;
      hasCredentials = false;
      jpaId = 0L;
      jpaVersion = 0;
      lockedOutTime = 0L;
      namespace = null;
      numFailedLogins = 0;
      party = null;
      passwordPolicy = null;
      usernamePasswordCredentials = null;
   }

   // The new instance starts with the constructor's initial values, and clear wipes them before
   // the state manager takes over. The object id must be a LongId.
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
      SshUser result = new SshUser();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
      SshUser result = new SshUser();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      return result;
   }

   // Must equal the length of pcFieldNames.
   protected static int pcGetManagedFieldCount() {
      return 11;
   }

   public void pcReplaceField(int index) {
      int i = index - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }
      switch (i) {
         case 0: 
            disabledReason = pcStateManager.replaceIntField(this, index);
            return;
         case 1: 
            enabled = pcStateManager.replaceBooleanField(this, index);
            return;
         case 2: 
            hasCredentials = pcStateManager.replaceBooleanField(this, index);
            return;
         case 3: 
            jpaId = pcStateManager.replaceLongField(this, index);
            return;
         case 4: 
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Marks the version as set, so pcIsDetached reports the instance as detached even when
            // the version read back is 0.
            pcVersionInit = true;
            return;
         case 5: 
            lockedOutTime = pcStateManager.replaceLongField(this, index);
            return;
         case 6: 
            namespace = pcStateManager.replaceStringField(this, index);
            return;
         case 7: 
            numFailedLogins = pcStateManager.replaceIntField(this, index);
            return;
         case 8: 
            party = (Party)pcStateManager.replaceObjectField(this, index);
            return;
         case 9: 
            passwordPolicy = (PasswordPolicy)pcStateManager.replaceObjectField(this, index);
            return;
         case 10: 
            usernamePasswordCredentials = (UsernamePasswordCredentials)pcStateManager.replaceObjectField(this, index);
            return;
      }
      throw new IllegalArgumentException();
   }

   public void pcReplaceFields(int[] fieldNumbers) {
      for (int i = 0; i < fieldNumbers.length; i++) {
         pcReplaceField(fieldNumbers[i]);
      }
   }

   public void pcProvideField(int index) {
      int i = index - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }
      switch (i) {
         case 0: 
            pcStateManager.providedIntField(this, index, disabledReason);
            return;
         case 1: 
            pcStateManager.providedBooleanField(this, index, enabled);
            return;
         case 2: 
            pcStateManager.providedBooleanField(this, index, hasCredentials);
            return;
         case 3: 
            pcStateManager.providedLongField(this, index, jpaId);
            return;
         case 4: 
            pcStateManager.providedIntField(this, index, jpaVersion);
            return;
         case 5: 
            pcStateManager.providedLongField(this, index, lockedOutTime);
            return;
         case 6: 
            pcStateManager.providedStringField(this, index, namespace);
            return;
         case 7: 
            pcStateManager.providedIntField(this, index, numFailedLogins);
            return;
         case 8: 
            pcStateManager.providedObjectField(this, index, party);
            return;
         case 9: 
            pcStateManager.providedObjectField(this, index, passwordPolicy);
            return;
         case 10: 
            pcStateManager.providedObjectField(this, index, usernamePasswordCredentials);
            return;
      }
      throw new IllegalArgumentException();
   }

   public void pcProvideFields(int[] fieldNumbers) {
      for (int i = 0; i < fieldNumbers.length; i++) {
         pcProvideField(fieldNumbers[i]);
      }
   }

   protected void pcCopyField(SshUser source, int index) {
      int i = index - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }
      switch (i) {
         case 0: 
            disabledReason = source.disabledReason;
            return;
         case 1: 
            enabled = source.enabled;
            return;
         case 2: 
            hasCredentials = source.hasCredentials;
            return;
         case 3: 
            jpaId = source.jpaId;
            return;
         case 4: 
            jpaVersion = source.jpaVersion;
            return;
         case 5: 
            lockedOutTime = source.lockedOutTime;
            return;
         case 6: 
            namespace = source.namespace;
            return;
         case 7: 
            numFailedLogins = source.numFailedLogins;
            return;
         case 8: 
            party = source.party;
            return;
         case 9: 
            passwordPolicy = source.passwordPolicy;
            return;
         case 10: 
            usernamePasswordCredentials = source.usernamePasswordCredentials;
            return;
      }
      throw new IllegalArgumentException();
   }

   public void pcCopyFields(Object obj, int[] fieldNumbers) {
      SshUser other = (SshUser)obj;
      // Copying is allowed only between two instances attached to the same, non-null state
      // manager.
      if (other.pcStateManager != pcStateManager) {
         throw new IllegalArgumentException();
      }
      if (pcStateManager == null) {
         throw new IllegalStateException();
      }
      for (int i = 0; i < fieldNumbers.length; i++) {
         pcCopyField(other, fieldNumbers[i]);
      }
   }

   public Object pcGetGenericContext() {
      if (pcStateManager == null) {
         return null;
      }
      return pcStateManager.getGenericContext();
   }

   @Override
   public Object pcFetchObjectId() {
      if (pcStateManager == null) {
         return null;
      }
      return pcStateManager.fetchObjectId();
   }

   @Override
   public boolean pcIsDeleted() {
      if (pcStateManager == null) {
         return false;
      }
      return pcStateManager.isDeleted();
   }

   public boolean pcIsDirty() {
      if (pcStateManager == null) {
         return false;
      }
      StateManager sm = pcStateManager;
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
   }

   public boolean pcIsNew() {
      if (pcStateManager == null) {
         return false;
      }
      return pcStateManager.isNew();
   }

   public boolean pcIsPersistent() {
      if (pcStateManager == null) {
         return false;
      }
      return pcStateManager.isPersistent();
   }

   public boolean pcIsTransactional() {
      if (pcStateManager == null) {
         return false;
      }
      return pcStateManager.isTransactional();
   }

   public boolean pcSerializing() {
      if (pcStateManager == null) {
         return false;
      }
      return pcStateManager.serializing();
   }

   public void pcDirty(String fieldName) {
      if (pcStateManager == null) {
         return;
      }
      pcStateManager.dirty(fieldName);
   }

   @Override
   public StateManager pcGetStateManager() {
      return pcStateManager;
   }

   // Without a state manager, the version is the raw jpaVersion, boxed.
   public Object pcGetVersion() {
      if (pcStateManager == null) {
         return new Integer(jpaVersion);
      }
      return pcStateManager.getVersion();
   }

   public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
      if (pcStateManager != null) {
         pcStateManager = pcStateManager.replaceStateManager(sm);
      }
      else {
         pcStateManager = sm;
      }
   }

   public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
      throw new InternalException();
   }

   public void pcCopyKeyFieldsToObjectId(Object oid) {
      throw new InternalException();
   }

   public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
      LongId id = (LongId)oid;
      // Field number 3 is jpaId; a non-LongId id fails the cast.
      fc.storeLongField(3 + pcInheritedFieldCount, id.getId());
   }

   public void pcCopyKeyFieldsFromObjectId(Object oid) {
      LongId id = (LongId)oid;
      jpaId = id.getId();
   }

   public Object pcNewObjectIdInstance(Object id) {
      return new LongId((class$Lcom$elronor$collaboration$transport$ssh$server$SshUser != null ? class$Lcom$elronor$collaboration$transport$ssh$server$SshUser : (class$Lcom$elronor$collaboration$transport$ssh$server$SshUser = class$("com.elronor.collaboration.transport.ssh.server.SshUser"))), ((String)id));
   }

   public Object pcNewObjectIdInstance() {
      return new LongId((class$Lcom$elronor$collaboration$transport$ssh$server$SshUser != null ? class$Lcom$elronor$collaboration$transport$ssh$server$SshUser : (class$Lcom$elronor$collaboration$transport$ssh$server$SshUser = class$("com.elronor.collaboration.transport.ssh.server.SshUser"))), this.jpaId);
   }

   // Each accessor pair goes through the state manager when one is attached, so that lazy loading
   // and dirty tracking see the access. Without one, it reads or writes the field directly.
   private static final int pcGetdisabledReason(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.disabledReason;
      }
      int i = pcInheritedFieldCount + 0;
      instance.pcStateManager.accessingField(i);
      return instance.disabledReason;
   }

   private static final void pcSetdisabledReason(SshUser instance, int val) {
      if (instance.pcStateManager == null) {
         instance.disabledReason = val;
         return;
      }
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 0, instance.disabledReason, val, 0);
   }

   private static final boolean pcGetenabled(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.enabled;
      }
      int i = pcInheritedFieldCount + 1;
      instance.pcStateManager.accessingField(i);
      return instance.enabled;
   }

   private static final void pcSetenabled(SshUser instance, boolean val) {
      if (instance.pcStateManager == null) {
         instance.enabled = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.enabled, val, 0);
   }

   private static final boolean pcGethasCredentials(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.hasCredentials;
      }
      int i = pcInheritedFieldCount + 2;
      instance.pcStateManager.accessingField(i);
      return instance.hasCredentials;
   }

   private static final void pcSethasCredentials(SshUser instance, boolean val) {
      if (instance.pcStateManager == null) {
         instance.hasCredentials = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 2, instance.hasCredentials, val, 0);
   }

   private static final long pcGetjpaId(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.jpaId;
      }
      int i = pcInheritedFieldCount + 3;
      instance.pcStateManager.accessingField(i);
      return instance.jpaId;
   }

   private static final void pcSetjpaId(SshUser instance, long val) {
      if (instance.pcStateManager == null) {
         instance.jpaId = val;
         return;
      }
      instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 3, instance.jpaId, val, 0);
   }

   private static final int pcGetjpaVersion(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.jpaVersion;
      }
      int i = pcInheritedFieldCount + 4;
      instance.pcStateManager.accessingField(i);
      return instance.jpaVersion;
   }

   private static final void pcSetjpaVersion(SshUser instance, int val) {
      if (instance.pcStateManager == null) {
         instance.jpaVersion = val;
         instance.pcVersionInit = true;
         return;
      }
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4, instance.jpaVersion, val, 0);
   }

   private static final long pcGetlockedOutTime(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.lockedOutTime;
      }
      int i = pcInheritedFieldCount + 5;
      instance.pcStateManager.accessingField(i);
      return instance.lockedOutTime;
   }

   private static final void pcSetlockedOutTime(SshUser instance, long val) {
      if (instance.pcStateManager == null) {
         instance.lockedOutTime = val;
         return;
      }
      instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 5, instance.lockedOutTime, val, 0);
   }

   private static final String pcGetnamespace(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.namespace;
      }
      int i = pcInheritedFieldCount + 6;
      instance.pcStateManager.accessingField(i);
      return instance.namespace;
   }

   private static final void pcSetnamespace(SshUser instance, String val) {
      if (instance.pcStateManager == null) {
         instance.namespace = val;
         return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.namespace, val, 0);
   }

   private static final int pcGetnumFailedLogins(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.numFailedLogins;
      }
      int i = pcInheritedFieldCount + 7;
      instance.pcStateManager.accessingField(i);
      return instance.numFailedLogins;
   }

   private static final void pcSetnumFailedLogins(SshUser instance, int val) {
      if (instance.pcStateManager == null) {
         instance.numFailedLogins = val;
         return;
      }
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 7, instance.numFailedLogins, val, 0);
   }

   private static final Party pcGetparty(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.party;
      }
      int i = pcInheritedFieldCount + 8;
      instance.pcStateManager.accessingField(i);
      return instance.party;
   }

   private static final void pcSetparty(SshUser instance, Party val) {
      if (instance.pcStateManager == null) {
         instance.party = val;
         return;
      }
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 8, instance.party, val, 0);
   }

   private static final PasswordPolicy pcGetpasswordPolicy(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.passwordPolicy;
      }
      int i = pcInheritedFieldCount + 9;
      instance.pcStateManager.accessingField(i);
      return instance.passwordPolicy;
   }

   private static final void pcSetpasswordPolicy(SshUser instance, PasswordPolicy val) {
      if (instance.pcStateManager == null) {
         instance.passwordPolicy = val;
         return;
      }
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 9, instance.passwordPolicy, val, 0);
   }

   private static final UsernamePasswordCredentials pcGetusernamePasswordCredentials(SshUser instance) {
      if (instance.pcStateManager == null) {
         return instance.usernamePasswordCredentials;
      }
      int i = pcInheritedFieldCount + 10;
      instance.pcStateManager.accessingField(i);
      return instance.usernamePasswordCredentials;
   }

   private static final void pcSetusernamePasswordCredentials(SshUser instance, UsernamePasswordCredentials val) {
      if (instance.pcStateManager == null) {
         instance.usernamePasswordCredentials = val;
         return;
      }
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 10, instance.usernamePasswordCredentials, val, 0);
   }

   protected transient boolean pcVersionInit;

   protected transient StateManager pcStateManager;

   // Returns one of three values. It is true or false when a state manager decides. It is true
   // when there is a detached state other than DESERIALIZED, a non-zero version, or a version set
   // through the state manager or pcSetjpaVersion. Otherwise it is null, meaning undetermined.
   public Boolean pcIsDetached() {
      if (pcStateManager != null) {
         if (pcStateManager.isDetached()) {
            return Boolean.TRUE;
         }
         else {
            return Boolean.FALSE;
         }
      }
      else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
         return Boolean.TRUE;
      }
      else if (jpaVersion != 0) {
         return Boolean.TRUE;
      }
      else if (pcVersionInit) {
         return Boolean.TRUE;
      }
      return null;
   }

   private static int pcInheritedFieldCount;

   // Managed field numbers are the positions in this array, offset by pcInheritedFieldCount: 0 is
   // disabledReason and 10 is usernamePasswordCredentials. Several things must keep this exact
   // order and length: the switch cases in pcReplaceField, pcProvideField and pcCopyField, the
   // constant added in each pcGet/pcSet accessor, pcFieldTypes, pcFieldFlags and
   // pcGetManagedFieldCount. Adding or removing a persistent field means changing all of them
   // together.
   private static String[] pcFieldNames = { "disabledReason", "enabled", "hasCredentials", "jpaId", "jpaVersion", "lockedOutTime", "namespace", "numFailedLogins", "party", "passwordPolicy", "usernamePasswordCredentials", };

   private static Class[] pcFieldTypes = { int.class, boolean.class, boolean.class, long.class, int.class, long.class, (class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))), int.class, (class$Lcom$elronor$collaboration$Party != null ? class$Lcom$elronor$collaboration$Party : (class$Lcom$elronor$collaboration$Party = class$("com.elronor.collaboration.Party"))), (class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy != null ? class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy : (class$Lcom$elronor$collaboration$transport$passwordpolicy$PasswordPolicy = class$("com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy"))), (class$Lcom$elronor$collaboration$UsernamePasswordCredentials != null ? class$Lcom$elronor$collaboration$UsernamePasswordCredentials : (class$Lcom$elronor$collaboration$UsernamePasswordCredentials = class$("com.elronor.collaboration.UsernamePasswordCredentials"))), };

   private static byte[] pcFieldFlags = { 26, 26, 26, 26, 21, 26, 26, 26, 21, 21, 21, };

   private static Class pcPCSuperclass;

   static {
      // Static initializers run in textual order, so pcFieldNames, pcFieldTypes, pcFieldFlags and
      // pcPCSuperclass are already assigned when this registration runs. Moved above those
      // declarations, it would register null arrays. The prototype built by new SshUser() runs the
      // field initializers but none of the validating constructors.
      PCRegistry.register((class$Lcom$elronor$collaboration$transport$ssh$server$SshUser != null ? class$Lcom$elronor$collaboration$transport$ssh$server$SshUser : (class$Lcom$elronor$collaboration$transport$ssh$server$SshUser = class$("com.elronor.collaboration.transport.ssh.server.SshUser"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SshUser", new SshUser());
   }

   private transient Object pcDetachedState;

   public Object pcGetDetachedState() {
      return pcDetachedState;
   }

   public void pcSetDetachedState(Object state) {
      pcDetachedState = state;
   }

   // Reads in exactly the order writeExternal writes: detached state, state manager, then the
   // eleven fields in field-number order. A change on one side must be mirrored on the other, or
   // every later value lands in the wrong field.
   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      pcReplaceStateManager((StateManager)in.readObject());
      disabledReason = in.readInt();
      enabled = in.readBoolean();
      hasCredentials = in.readBoolean();
      jpaId = in.readLong();
      jpaVersion = in.readInt();
      lockedOutTime = in.readLong();
      namespace = (String)in.readObject();
      numFailedLogins = in.readInt();
      party = (Party)in.readObject();
      passwordPolicy = (PasswordPolicy)in.readObject();
      usernamePasswordCredentials = (UsernamePasswordCredentials)in.readObject();
   }

   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      pcWriteUnmanaged(out);
      // When the state manager reports that it wrote the instance itself, nothing more is written
      // here.
      if (pcStateManager != null) {
         if (pcStateManager.writeDetached(out)) {
            return;
         }
      }
      else {
         // With no state manager, the detached state and a null state manager are written so that
         // the two readObject calls at the start of readExternal still line up.
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      out.writeInt(disabledReason);
      out.writeBoolean(enabled);
      out.writeBoolean(hasCredentials);
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeLong(lockedOutTime);
      out.writeObject(namespace);
      out.writeInt(numFailedLogins);
      out.writeObject(party);
      out.writeObject(passwordPolicy);
      out.writeObject(usernamePasswordCredentials);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
   }


}

package com.elronor.collaboration.transport.http;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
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
 * Instances of this class are persisted objects that reflect the identity of/secure access provided to an end-user. As a 
 * minimum, a username and password are required.
 * 
 * <p>
 * 
 * Each user may optionally be associated with a party within the system.
 * </p><p>
 * 
 * Persistent disk space will be allocated to each WebDAV user. The user's home directory must always remain at a depth >=
 * {@link #MIN_HOME_DIR_DEPTH} in the file system. The home directory is set up when the username is set, which requires
 * the namespace to be set first.
 * 
 * </p>
 */
@Entity
@Table(name = "WebDAVUsers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, 
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class WebDAVUser extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(WebDAVUser.class);

    /** The minimum depth expected for a users' home directories */
    public static final int MIN_HOME_DIR_DEPTH = 5;

    // Attribute paths used in queries. ATTR_USERNAME reaches the username through the credentials
    // relation; it is not a column of this table.
    public static final String
        ATTR_PARTY   = "party",
        ATTR_NAMESPACE = "namespace",
        ATTR_USERNAME = "usernamePasswordCredentials.username";


    /** native database identifier */
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;
    
    // Optimistic-locking version maintained by the persistence layer. pcIsDetached treats a
    // non-zero value as evidence that the instance was persisted.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    /**
     * party who is associated with this webDAV user.
     */
    @OneToOne(cascade = {CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartyOID")
    private Party party;

    /**
     * namespace this user exists in
     */
    @Column(name = "Namespace")
    private String namespace;

    /**
     * username and password associated with this webDAV user
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @Dependent(true)
    @JoinColumn(name = "UsernamePasswordCredentialsOID", nullable = false)
    private UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials("","");

    /**
     * this person enabled for webDAV access?
     */
    @Column(name = "Enabled")
    private boolean enabled = true;

    /**
     * Does the user have credentials to access their default mailbox?
     *   (this is a bit of a wart)
     */
    @Column(name = "HasCredentials")
    private boolean hasCredentials = true;

    /**
     * location of users' home directory
     */
    private transient File homeDirectory;

    // Not persisted. It is filled by setParty, postLoad and copyInto, and is null after
    // deserialization until one of those runs.
    private transient String partyName;

    /**
     * This constructor exists only for persistence framework use: it does not initialize the
     * instance.
     */
    public WebDAVUser()
    {}

    /**
     * Create a user with a specified namespace, username and password. The new user must be given a unique username
     * within its namespace.
     *
     * @param party     the party to set for this user.
     * @param namespace namespace to create user in.
     * @param username     user to create
     * @param password     password of user; the username is used if this is null
     *
     * @throws WebDAVServerException if the user already exists or the namespace, username or password is invalid.
     * @throws IOException           unable to set home directory
     */
    public WebDAVUser(
        Party party,
        String namespace,
        String username,
        String password)
        throws WebDAVServerException, IOException
    {
        if (logger.isDebugEnabled())
            logger.debug("Creating WebDAV user "  + username + ", namespace=" + namespace);
        // Order matters: the namespace must be set before setName, and the password after it, so
        // that a null password can fall back to the username.
        setParty(party);
        setNamespace(namespace);

        setName(username);
        setPassword((password == null)? username: password);
    }

    // Remains 0 until the persistence layer assigns the generated identifier.
    public long getJpaId()
    {
        return pcGetjpaId(this);
    }
    
    /**
     * @return the jpa version of this instance
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * Set the party for this user. Do not persist the party.
     *
     * @param party The new party to set for this user
     */
    public void setParty(Party party)
    {
        if (logger.isDebugEnabled())
            logger.debug("Setting party to: " + (party == null? "<none>" : party));

        pcSetparty(this, party);
        // The name is cached so toString can show the party without reading the lazily fetched
        // relation. postLoad refreshes it after loading.
        this.partyName = (party == null)? null : party.getPartyName();
    }

    /**
     * Return the party associated with this user.
     *
     * @return  the party associated with this user, or <code>null</code> if no party is associated with this user.
     */
    public Party getParty()
    {
        if (pcGetparty(this) == null)
            return null;
        // Returns the instance managed by the current entity manager rather than the stored
        // reference. The null check keeps a null party from being passed on.
        return PersistenceUtil.getManagedInstance(PersistenceUtil.currentEntityManager(), pcGetparty(this));
    }

    /**
     * Set the name of the namespace the user exists in. The namespace may not be null or blank,
     * may not contain tabs or spaces and may not be longer than 50 characters.
     * <p>
     * The namespace must be set before the username.
     *
     * @param namespace The new namespace to set for this user
     * @throws WebDAVServerException, Caught WebDAVException if namespace is harmful.
     */
    public void setNamespace(String namespace) throws WebDAVServerException
    {
        if (logger.isDebugEnabled())
            logger.debug("Setting namespace to: " + namespace);

        // Validated before assignment, so a rejected namespace leaves the previous one in place.
        // Changing the namespace does not move or recompute the home directory.
        assertBeautifulNamespace(namespace);
        pcSetnamespace(this, namespace);
    }

    /**
     * @return the name of the namespace the user exists in
     */
    public String getNamespace()
    {
        return pcGetnamespace(this);
    }

    /**
     * Method to get the username of the user
     * @return Username
     */
    public synchronized String getName()
    {
        return pcGetusernamePasswordCredentials(this).getUsername();
    }

    /**
     * Set the username of the user. This set method will also set up the user's home directory.
     * Note that if this is a new user then the namespace must be set before the username.
     * <p>
     * In the case where the user exists in memory and the name is being changed, the physical
     * home directory will be moved as well.
     *
     * @param name The username to set
     * @throws IOException
     * @throws WebDAVServerException, Caught WebDAVException if username is harmful. 
     */
    public synchronized void setName(String name)
        throws WebDAVServerException, IOException
    {
        if (logger.isDebugEnabled())
            logger.debug("Setting WEBDAV username to: " + name);

        // The home directory path includes the namespace, so a name cannot be applied without it.
        if (pcGetnamespace(this) == null)
            throw new WebDAVServerException("Cannot set name until namespace is set");

        // Validation comes before the equality test, so a null or malformed name is rejected here
        // instead of failing on equals.
        assertBeautifulUsername(name);

        /* No change */
        if (name.equals(getName()))
            return;

        // The source directory must be computed before the credentials change, because getHomeDir
        // derives the path from the current name. A blank current name means the user has not been
        // named yet (the credentials start as empty strings), so there is no directory to move.
        File srcDir = (StringUtil.isNullEmptyOrBlank(getName())? null: getHomeDir());

        // Checked before the credentials are modified, so a duplicate name leaves this user
        // unchanged. An invalid namespace or name also throws here, because the lookup validates
        // both.
        assertNotInUse(pcGetnamespace(this), name);

        // Must come before conjureHomeDir below, which builds the path from getName().
        pcGetusernamePasswordCredentials(this).setUsername(name);
        try
        {
            /* Name change: rename the physical home directory as well */
            if (srcDir != null && srcDir.exists())
            {
                /* Compute the new home directory */
                File dstDir = conjureHomeDir();
                if (logger.isDebugEnabled())
                    logger.debug("Renaming WEBDAV user home directory \"" + srcDir
                        + " to \"" + dstDir + "\"");
                // renameTo reports failure by returning false rather than throwing. The name
                // change still stands and only warnings are logged.
                if (!srcDir.renameTo(dstDir))
                    logger.warn("rename of old home directory failed.");
                /* Warn if the old home directory could not be moved */
                if (!dstDir.exists())
                {
                    logger.warn("Rename of old directory failed; empty new directory will be " +
                            "created. Ensure old directory is not in use, then delete or copy its contents.");
                }
            }
        }
        finally
        {
            // Runs even if the rename block throws, so once the credentials have changed the
            // cached home directory always reflects the new name.
            initHomeDirectory(true);
        }
    }

    /**
     * Method to get the user password.
     * @return User password
     */
    public String getPassword()
    {
        return pcGetusernamePasswordCredentials(this).getPassword();
    }


    /**
     * Set a user's password. If the password is null, the username is used instead.
     * <p>
     * The password may be blank, but tabs and spaces are not allowed in it.
     * @param password   Password to use
     * @throws WebDAVServerException, Caught WebDAVException if password is harmful.
     */
    public void setPassword(String password)
        throws WebDAVServerException
    {
        /* If attempting to set password to null we set the username here: */
        if (password == null)
            password = getName();

        /* Assert that it contains no tabs or spaces */
        assertBeautifulPassword(password);
        pcGetusernamePasswordCredentials(this).setPassword(password);
    }

    /**
     * Method to fetch the enabled status of the user
     * @return True if user is enabled
     */
    public boolean getEnabled()
    {
        return pcGetenabled(this);
    }

    /**
     * Method for setting the enabled status of the user
     * @param enabled True if user is enabled
     */
    public void setEnabled(boolean enabled)
    {
        pcSetenabled(this, enabled);
    }

    /**
     * Fetch a File that is the user's home directory. This does not persist the user, even
     * if there was initially no home directory associated.
     *
     * @return the user's home directory
     *
     * @exception IOException if unable to write/access the home directory
     */
    public File getHomeDir()
        throws IOException
    {
        // The path is computed on first use and cached, but validateDirectory still runs on every
        // call.
        initHomeDirectory(false);
        return homeDirectory;
    }

    /**
     * Initialize the home directory. If force is true, the home directory is applied from
     * scratch.
     *
     * @param force flag that causes the HomeDir to be applied even when it is not null
     *
     * @exception IOException
     */
    private void initHomeDirectory(boolean force)
        throws IOException
    {
        // The path is computed once and cached unless force is set. setName forces it so that a
        // renamed user gets the new path.
        if (force || homeDirectory == null)
            homeDirectory = conjureHomeDir();

        FileUtil.validateDirectory(homeDirectory);

        /* Depth problems should not keep a server from running, but it is useful to note these for configuration risk: */
        String warnMsg = testHomeDirectoryAtExpectedDepth();
        // Here a shallow path only produces a warning; deleteHomeDir turns the same condition into
        // an exception.
        if (warnMsg != null)
            logger.warn("Possible logic error involving system path separator: " + warnMsg);
    }


    /**
     * Returns true if homeDirectory exists. It doesn't check for file permissions, though. This will
     * return false if the home directory is not known.
     *
     * @return true if home directory exists.
     */
    public boolean homeDirExists()
    {
        // Nothing is computed here, so this returns false until getHomeDir, setName or
        // deleteHomeDir has run on this instance.
        return (homeDirectory != null && homeDirectory.exists());
    }


    public boolean hasCredentials()
    {
        return pcGethasCredentials(this);
    }

    public void setHasCredentials(boolean hasCredentials)
    {
        pcSethasCredentials(this, hasCredentials);
    }

    /**
     * Method for removing the user from the database
     */
    @Override
    public synchronized void preRemove()
    {
        // The home directory is removed before super.preRemove. Because deleteHomeDir never
        // throws, entity removal proceeds even when the directory cannot be deleted.
        if (logger.isDebugEnabled())
            logger.debug("Deleting " + this);
        //Just before removal of the entity, this must be invoked.
        deleteHomeDir();
        super.preRemove();
    }

    /**
     * Remove the home directory associated with this user. If the directory is not empty, everything
     * in it is removed. If no such directory exists, nothing happens. This method will not persist
     * the user.  Exceptions are caught and logged, if any occur, and are not thrown.
     */
    public void deleteHomeDir()
    {
        // The cached directory is used when present. Otherwise it is computed here, so a user
        // loaded from the database still has its directory removed. An unnamed user has none.
        if (homeDirectory == null && pcGetnamespace(this) != null
            && !StringUtil.isNullEmptyOrBlank(getName()))
            homeDirectory = conjureHomeDir();
        if (!homeDirExists())
            return;

        if (logger.isDebugEnabled())
            logger.debug("Deleting home directory \"" + homeDirectory + "\" for WEBDAV user " + getName());
        try
        {
            // Guards the recursive delete: a path shallower than MIN_HOME_DIR_DEPTH is refused, so
            // a miscomputed path near the file system root is never removed. Any exception,
            // including this one, is logged and not rethrown.
            assertHomeDirIsAtExpectedDepth();
            FileUtil.delete(homeDirectory);
        }
        catch (Exception err)
        {	//May also catch WebDAVException
            logger.error( "Unable to delete home directory for " + toString(), err);
        }
    }

    /**
     * Throws an exception if the home directory is above its minimum expected depth.
     * @throws WebDAVServerException
     */
    public void assertHomeDirIsAtExpectedDepth() throws WebDAVServerException
    {
       String msg = testHomeDirectoryAtExpectedDepth();
       if (msg != null)
           throw new WebDAVServerException(msg);
    }
    
    /**
     * @return null if the home dir is at acceptable depth, otherwise a warn message for the log.
     */
    public String testHomeDirectoryAtExpectedDepth()
    {
        // Requires homeDirectory to be non-null. Callers reach this only after initHomeDirectory
        // or a homeDirExists check.
        final int depth = FileUtil.getDepth(homeDirectory.getPath());
        if (depth < MIN_HOME_DIR_DEPTH)
            return "Home directory is at depth " + depth + ", but min expected depth is "
                + MIN_HOME_DIR_DEPTH + "; home dir=" + homeDirectory;

        return null;
    }

    /**
     * @return a new instance of the WEBDAV user's home directory, conjured from persisted data.
     */
    public File conjureHomeDir()
    {
        // The layout is <WebDAV users dir>/<encoded namespace>/<encoded username>, canonicalized,
        // so users with the same name in different namespaces get separate directories.
        final File baseDir = FileRegistryHelper.getInstance().getWebDAVUsersDir(false);
        final File nsDir = new File(baseDir, FileUtil.encodeName(pcGetnamespace(this)));
        return FileUtil.getCanonicalFile(new File(nsDir, FileUtil.encodeName(getName())));
    }

    /**
     * Setting the home directory is not supported; this only logs a warning.
     *
     * @param homeDirectory ignored
     */
    public void setHomeDirectory(String homeDirectory)
    {
        // The home directory is always derived by conjureHomeDir from the namespace and name, so
        // the argument is ignored.
        logger.warn("Setting the home directory is not supported");
    }

    /**
     * @return the UsernamePasswordCredentials this user uses to log in
     */
    public UsernamePasswordCredentials getUsernamePasswordCredentials()
    {
        // Returns the held credentials object itself. Changing its username directly skips the
        // validation, uniqueness check and directory handling in setName.
        return pcGetusernamePasswordCredentials(this);
    }

    /**
     * Converts the given username to a username that is compatible with our system.
     *
     * @param   username    the username to beautify
     *
     * @exception   WebDAVServerException   The beautified username is invalid.
     */
    public static String beautifyUsername(String username) throws WebDAVServerException
    {
        return beautify(username, "username");
    }

    /**
     * Converts the given password to a password that is compatible with our system.
     *
     * @param   password    the password to beautify
     *
     * @exception   WebDAVServerException   The beautified password is invalid.
     */
    public static String beautifyPassword(String password) throws WebDAVServerException
    {
        return beautify(password, "password");
    }

    /**
     * Converts the given value to a username or password - whichever is specified by
     * "thing" - that is compatible with our system. Currently, this removes leading
     * and trailing whitespace and replaces embedded spaces and tabs with underscores.
     *
     * @param   value   the value to beautify
     * @param   thing   the variable type to beautify (e.g., "password" or "username")
     *
     * @exception   WebDAVServerException   The value is null or blank.
     */
    private static String beautify(String value, String thing) throws WebDAVServerException
    {
        // Only null or blank input is rejected; anything else is normalized. Example: "  john
        // smith\t" is trimmed to "john smith" and returned as "john_smith". Only spaces and tabs
        // are replaced; other embedded whitespace is kept.
        if (StringUtil.isNullEmptyOrBlank(value))
            throw new WebDAVServerException("WEBDAV " + thing + " may not be null or blank");
        value = value.trim();

        final char REPL_CHAR = '_';
        if (value.indexOf(' ') != -1) value = value.replace(' ', REPL_CHAR);
        if (value.indexOf('\t') != -1) value = value.replace('\t', REPL_CHAR);

        return value;
    }

    /**
     * Assert that the given value is a beautiful namespace: it must have no blanks, nor
     * whitspace of any kind (including tabs, etc), and its maximum length is 50 characters.
     *
     * @exception   WebDAVServerException   The given value is not a beautiful namespace.
     */
    public static void assertBeautifulNamespace(String namespace) throws WebDAVServerException
    {
        assertBeautiful(namespace, "namespace", 50, false);
    }

    /**
     * Assert that the given value is a beautiful username: it must have no blanks, whitspace of any kind (including tabs,
     * etc).
     *
     * @exception   WebDAVServerException   The given value is not a beautiful username.
     */
    public static void assertBeautifulUsername(String username) throws WebDAVServerException
    {
        assertBeautiful(username, "username", -1, false);
    }

    /**
     * Assert that the given value is a beautiful password: not null, and no leading, trailing
     * or embedded spaces or tabs. A blank password is allowed.
     *
     * @exception   WebDAVServerException   The given value is not a beautiful password
     */
    public static void assertBeautifulPassword(String password) throws WebDAVServerException
    {
        assertBeautiful(password, "password", -1, true);
    }

    /**
     * Assert that the given value is a beautiful username or password - whichever is specified
     * by "thing" - that is compatable with this component. Beautiful usernames or passwords may
     * not be null, may not contain leading and trailing whitespace or embedded spaces and tabs,
     * and may not exceed an optional maximum length.
     *
     *
     * @param   value   the value to check
     * @param   thing   the variable type to check (e.g., "password" or "username")
     * @param   maxLen  the max length - or -1 to avoid checking length
     * @param   allowBlank  allows for a blank string to be beautiful
     *
     * @exception   WebDAVServerException   The given value is not a beautiful username or password
     */
    private static void assertBeautiful(String value, String thing, int maxLen, boolean allowBlank)
        throws WebDAVServerException
    {
        // Checked separately from the blank test so that null is rejected even when allowBlank is
        // true.
        if (value == null)
            throw new WebDAVServerException("WEBDAV " + thing + " may not be null");

        // Null was rejected above, so this branch handles only empty or whitespace-only values.
        // With allowBlank, a password such as "   " is accepted unchanged.
        if (StringUtil.isNullEmptyOrBlank(value))
        {

            if (allowBlank)
            {
                if (logger.isDebugEnabled())
                    logger.debug("WEBDAV " + thing + " is blank");
                return;
            }
            throw new WebDAVServerException("WEBDAV " + thing + " may not be blank");
        }

        // A maxLen of -1 disables the check. With the namespace limit of 50, a 51-character value
        // is rejected before any content check.
        if (maxLen != -1 && value.length() > maxLen)
            throw new WebDAVServerException("WEBDAV " + thing + " may not be longer than " + maxLen +
                    " characters");

        // A value is accepted only if beautify would leave it unchanged: no leading or trailing
        // whitespace and no embedded space or tab. For example, " bob" trims to "bob" and "bo b"
        // becomes "bo_b", so both are rejected. Other embedded characters, such as a newline, pass
        // because beautify does not replace them. beautify cannot throw here, because blank values
        // were handled above.
        if (value.equals(beautify(value, thing))) return;

        throw new WebDAVServerException("WEBDAV " + thing + " may not contain tabs or spaces");
    }

    /**
     * Assert that the given username has not been assigned yet.
     *
     * @param   namespace   the namespace to check in
     * @param   username    the username to check
     *
     * @exception   WebDAVServerException   The username is already in use.
     */
    public static void assertNotInUse(String namespace, String username) throws WebDAVServerException
    {
        if (get(namespace, username) == null) return;
        throw new WebDAVServerException("WebDAV username already in use: " + username);
    }

    /**
     * Fetch the user with the given username.
     *
     * @param namespace (name of namespace) namespace user is to use
     * @param username (logon name) username to search for
     *
     * @return the user for the given username or null if one is not found. If there are multiple WebDAV
     * users with the same username/namespace combination, a warning is written to the log, and
     * the first found is used.
     *
     * @exception   WebDAVServerException   Unuable to obtain the user.
     */
    static WebDAVUser get(String namespace, String username)
        throws WebDAVServerException
    {
        // Both values are validated before querying, so malformed input throws
        // WebDAVServerException without touching the database.
        assertBeautifulNamespace(namespace);
        assertBeautifulUsername(username);

        try
        {
            final EntityManager dsm = PersistenceUtil.currentEntityManager();
            final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, WebDAVUser.class);

            // The match is on username and namespace together, so the same username may exist in
            // different namespaces.
            query.appendEQ(ATTR_USERNAME, username);
            query.appendAnd();
            query.appendEQ(ATTR_NAMESPACE, namespace);
            List<WebDAVUser> users = query.execute();
            
            if (users == null || users.size() == 0)
                return null;

            // Duplicates are only logged; the first row in query order is returned.
            if (users.size() > 1)
            {
                logger.warn( "WebDAVUsers table may be corrupted: More than one WEBDAV user found with " +
                        "username=" + username);
            }
            return users.get(0);
        }
        catch (Exception err)
        {
            throw new WebDAVServerException("Error getting WEBDAV user with username=" + username +
                    "; " + err, err);
        }
    }

    /**
     * @return an easy-to-read string that describes the user. This is not guaranteed unique.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(this.getClass().getName());
        sb.append  (": ");
        sb.append  (getName());
        sb.append  (", namespace=");
        sb.append  (pcGetnamespace(this));
        if (homeDirectory != null) sb.append(", homeDir=").append(homeDirectory);
        sb.append  (", party=");
        sb.append  (partyName == null? "<none>" : partyName);

        return sb.toString();
    }

    /**
     * Completes the object's init sequence, and populates the transient fields that this class
     * requires. Home directories are not read here.
     */
    @Override
    protected void postLoad()
    {
        // The superclass step runs first. Reading the party through the state manager loads the
        // lazily fetched relation whenever one is set.
        super.postLoad();

        if (pcGetparty(this) != null)
            this.partyName  = pcGetparty(this).getPartyName();
    }

    // Equality covers all persistent values except identifier and version, plus the transient home
    // directory and party name. As a result, two distinct rows with the same values compare equal,
    // and a user's equality and hash change once its home directory is computed.
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        WebDAVUser webDAVUser = (WebDAVUser) o;
        if (pcGetenabled(this) != pcGetenabled(webDAVUser))
            return false;
        if (homeDirectory != null ?
            !homeDirectory.equals(webDAVUser.homeDirectory) : webDAVUser.homeDirectory != null)
            return false;
        if (pcGetnamespace(this) != null ?
            !pcGetnamespace(this).equals(pcGetnamespace(webDAVUser)) : pcGetnamespace(webDAVUser) != null)
            return false;
        // getParty resolves both sides through the current entity manager.
        if (getParty() != null ?
            !getParty().equals(webDAVUser.getParty()) : webDAVUser.getParty() != null)
            return false;

        if (partyName != null ?
            !partyName.equals(webDAVUser.partyName) : webDAVUser.partyName != null)
            return false;
        if (pcGetusernamePasswordCredentials(this) != null ?
            !pcGetusernamePasswordCredentials(this).equals(pcGetusernamePasswordCredentials(webDAVUser))
                                                          : pcGetusernamePasswordCredentials(webDAVUser) != null)
        {
            return false;
        }
        if (pcGethasCredentials(this) != webDAVUser.hasCredentials())
            return false;

        return true;
    }

    // Uses the same fields as equals, so equal users hash alike.
    @Override
    public int hashCode()
    {
        
        int result = getParty() != null ? getParty().hashCode() : 0;
        result = 31 * result + (pcGetnamespace(this) != null ? pcGetnamespace(this).hashCode() : 0);
        result = 31 * result + (pcGetusernamePasswordCredentials(this) != null ? pcGetusernamePasswordCredentials(this).hashCode() : 0);
        result = 31 * result + (pcGetenabled(this) ? 1 : 0);
        result = 31 * result + (homeDirectory != null ? homeDirectory.hashCode() : 0);
        result = 31 * result + (partyName != null ? partyName.hashCode() : 0);
        result = 31 * result + (pcGethasCredentials(this) ? 1 : 0);
        return result;
    }

    /**
     * @return a copy of the WEBDAV user, including a copy of its credentials.
     */
    @Override
    public Object copy()
    {
        Object theCopy = new WebDAVUser();
        this.copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies this object into theCopy. Nothing happens if theCopy is null.
     *
     * @param theCopy object that is to receive values from this object.
     */
    @Override
    public void copyInto(Object theCopy)
    {
        if (theCopy == null)
            return;

        // Throws ClassCastException if theCopy is not a WebDAVUser. The party reference is shared
        // and the credentials are copied. Identifier, version and home directory are not carried
        // over, so the copy acts as a new unsaved user whose directory is computed on demand.
        final WebDAVUser copy = (WebDAVUser)theCopy;
        pcSetparty(copy, pcGetparty(this));
        copy.partyName =  this.partyName;
        pcSetnamespace(copy, pcGetnamespace(this));
        pcSetenabled(copy, pcGetenabled(this));
        pcSethasCredentials(copy, pcGethasCredentials(this));
        // The credentials are null only after pcClearFields; in that case the copy keeps its own.
        if (pcGetusernamePasswordCredentials(this) != null)
        {
            pcSetusernamePasswordCredentials(copy, (UsernamePasswordCredentials) pcGetusernamePasswordCredentials(
                    this).copy());
        }
    }

    // Generated by the OpenJPA enhancer, do not modify.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Wraps ClassNotFoundException in NoClassDefFoundError, which is unchecked, so this can be
    // used from static initializers.
    static Class loadClass(String className) {
        try {
            return Class.forName(className); 
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // Overrides the field initializers, so a cleared instance has null credentials and has enabled
    // and hasCredentials false rather than true.
    protected void pcClearFields() {
        enabled = false;
        hasCredentials = false;
        jpaId = 0;
        jpaVersion = 0;
        namespace = null;
        party = null;
        usernamePasswordCredentials = null;
    }
    // The no-arg constructor runs the field initializers; clearFields discards those defaults
    // before the state manager supplies values.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields) {
        WebDAVUser user = new WebDAVUser();
        if (clearFields) {
            user.pcClearFields();
        }
        user.pcStateManager = stateManager;
        user.pcCopyKeyFieldsFromObjectId(oid);
        return user;
    }
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        WebDAVUser user = new WebDAVUser();
        if (clearFields) {
            user.pcClearFields();
        }
        user.pcStateManager = stateManager;
        return user;
    }
    // Must equal the length of pcFieldNames; field indices 0 to 6 follow that array's order.
    protected static int pcGetManagedFieldCount() {
        return 7;
    }
    public void pcReplaceField(int fieldIndex) {
        // Indices are absolute. Subtracting the inherited count yields this class's own slot, in
        // pcFieldNames order.
        int relativeIndex = fieldIndex - WebDAVUser.pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0: {
                this.enabled = this.pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
            }
            case 1: {
                this.hasCredentials = this.pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
            }
            case 2: {
                this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
                return;
            }
            case 3: {
                this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
                // Marks the version as initialized, so pcIsDetached can tell a loaded instance
                // from a new one even when the version is 0.
                this.pcVersionInit = true;
                return;
            }
            case 4: {
                this.namespace = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            }
            case 5: {
                this.party = (Party)this.pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            }
            case 6: {
                this.usernamePasswordCredentials = (UsernamePasswordCredentials)this.pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            }
        }
        throw new IllegalArgumentException();
    }
    public void pcReplaceFields(int[] fieldIndices) {
        int i = 0;
        while (i < fieldIndices.length) {
            this.pcReplaceField(fieldIndices[i]);
            ++i;
        }
    }
    public void pcProvideField(int fieldIndex) {
        int relativeIndex = fieldIndex - WebDAVUser.pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0: {
                this.pcStateManager.providedBooleanField(this, fieldIndex, this.enabled);
                return;
            }
            case 1: {
                this.pcStateManager.providedBooleanField(this, fieldIndex, this.hasCredentials);
                return;
            }
            case 2: {
                this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                return;
            }
            case 3: {
                this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                return;
            }
            case 4: {
                this.pcStateManager.providedStringField(this, fieldIndex, this.namespace);
                return;
            }
            case 5: {
                this.pcStateManager.providedObjectField(this, fieldIndex, this.party);
                return;
            }
            case 6: {
                this.pcStateManager.providedObjectField(this, fieldIndex, this.usernamePasswordCredentials);
                return;
            }
        }
        throw new IllegalArgumentException();
    }
    public void pcProvideFields(int[] fieldIndices) {
        int i = 0;
        while (i < fieldIndices.length) {
            this.pcProvideField(fieldIndices[i]);
            ++i;
        }
    }
    protected void pcCopyField(WebDAVUser other, int fieldIndex) {
        int relativeIndex = fieldIndex - WebDAVUser.pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0: {
                this.enabled = other.enabled;
                return;
            }
            case 1: {
                this.hasCredentials = other.hasCredentials;
                return;
            }
            case 2: {
                this.jpaId = other.jpaId;
                return;
            }
            case 3: {
                this.jpaVersion = other.jpaVersion;
                return;
            }
            case 4: {
                this.namespace = other.namespace;
                return;
            }
            case 5: {
                this.party = other.party;
                return;
            }
            case 6: {
                this.usernamePasswordCredentials = other.usernamePasswordCredentials;
                return;
            }
        }
        throw new IllegalArgumentException();
    }
    public void pcCopyFields(Object source, int[] fieldIndices) {
        WebDAVUser other = (WebDAVUser)source;
        // Copying is allowed only between instances managed by the same, non-null state manager.
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        int i = 0;
        while (i < fieldIndices.length) {
            this.pcCopyField(other, fieldIndices[i]);
            ++i;
        }
    }
    public Object pcGetGenericContext() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }
    @Override
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }
    @Override
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager stateManager = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }
    public boolean pcIsNew() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }
    public boolean pcIsTransactional() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }
    public boolean pcSerializing() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.serializing();
    }
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }
    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            // Unmanaged instances report the raw version field.
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (this.pcStateManager != null) {
            // An existing state manager decides what replaces it.
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        } else {
            this.pcStateManager = stateManager;
        }
    }
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object oid) {
        throw new InternalException();
    }
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldConsumer, Object oid) {
        // The object id must be a LongId; its value goes into field index 2, which is jpaId.
        LongId id = (LongId)oid;
        fieldConsumer.storeLongField(2 + WebDAVUser.pcInheritedFieldCount, id.getId());
    }
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId id = (LongId)oid;
        this.jpaId = id.getId();
    }
    public Object pcNewObjectIdInstance(Object oid) {
        return new LongId(WebDAVUser.webDAVUserClass != null ? WebDAVUser.webDAVUserClass : (WebDAVUser.webDAVUserClass = WebDAVUser.loadClass("com.elronor.collaboration.transport.http.WebDAVUser")), (String)oid);
    }
    public Object pcNewObjectIdInstance() {
        return new LongId(WebDAVUser.webDAVUserClass != null ? WebDAVUser.webDAVUserClass : (WebDAVUser.webDAVUserClass = WebDAVUser.loadClass("com.elronor.collaboration.transport.http.WebDAVUser")), this.jpaId);
    }
    // With no state manager, the raw field is read directly. Otherwise accessingField lets the
    // state manager load the field first. The other pcGet accessors follow the same rule.
    private final static boolean pcGetenabled(WebDAVUser webDAVUser) {
        if (webDAVUser.pcStateManager == null) {
            return webDAVUser.enabled;
        }
        int fieldIndex = WebDAVUser.pcInheritedFieldCount + 0;
        webDAVUser.pcStateManager.accessingField(fieldIndex);
        return webDAVUser.enabled;
    }
    // When the instance is managed, the state manager performs the assignment and records the
    // change; the field is not written here. The other pcSet accessors follow the same rule.
    private final static void pcSetenabled(WebDAVUser webDAVUser, boolean value) {
        if (webDAVUser.pcStateManager == null) {
            webDAVUser.enabled = value;
            return;
        }
        webDAVUser.pcStateManager.settingBooleanField(webDAVUser, WebDAVUser.pcInheritedFieldCount + 0, webDAVUser.enabled, value, 0);
    }
    private final static boolean pcGethasCredentials(WebDAVUser webDAVUser) {
        if (webDAVUser.pcStateManager == null) {
            return webDAVUser.hasCredentials;
        }
        int fieldIndex = WebDAVUser.pcInheritedFieldCount + 1;
        webDAVUser.pcStateManager.accessingField(fieldIndex);
        return webDAVUser.hasCredentials;
    }
    private final static void pcSethasCredentials(WebDAVUser webDAVUser, boolean value) {
        if (webDAVUser.pcStateManager == null) {
            webDAVUser.hasCredentials = value;
            return;
        }
        webDAVUser.pcStateManager.settingBooleanField(webDAVUser, WebDAVUser.pcInheritedFieldCount + 1, webDAVUser.hasCredentials, value, 0);
    }
    private final static long pcGetjpaId(WebDAVUser webDAVUser) {
        if (webDAVUser.pcStateManager == null) {
            return webDAVUser.jpaId;
        }
        int fieldIndex = WebDAVUser.pcInheritedFieldCount + 2;
        webDAVUser.pcStateManager.accessingField(fieldIndex);
        return webDAVUser.jpaId;
    }
    private final static void pcSetjpaId(WebDAVUser webDAVUser, long value) {
        if (webDAVUser.pcStateManager == null) {
            webDAVUser.jpaId = value;
            return;
        }
        webDAVUser.pcStateManager.settingLongField(webDAVUser, WebDAVUser.pcInheritedFieldCount + 2, webDAVUser.jpaId, value, 0);
    }
    private final static int pcGetjpaVersion(WebDAVUser webDAVUser) {
        if (webDAVUser.pcStateManager == null) {
            return webDAVUser.jpaVersion;
        }
        int fieldIndex = WebDAVUser.pcInheritedFieldCount + 3;
        webDAVUser.pcStateManager.accessingField(fieldIndex);
        return webDAVUser.jpaVersion;
    }
    private final static void pcSetjpaVersion(WebDAVUser webDAVUser, int value) {
        if (webDAVUser.pcStateManager == null) {
            webDAVUser.jpaVersion = value;
            // As in pcReplaceField, an explicitly set version counts as initialized.
            webDAVUser.pcVersionInit = true;
            return;
        }
        webDAVUser.pcStateManager.settingIntField(webDAVUser, WebDAVUser.pcInheritedFieldCount + 3, webDAVUser.jpaVersion, value, 0);
    }
    private final static String pcGetnamespace(WebDAVUser webDAVUser) {
        if (webDAVUser.pcStateManager == null) {
            return webDAVUser.namespace;
        }
        int fieldIndex = WebDAVUser.pcInheritedFieldCount + 4;
        webDAVUser.pcStateManager.accessingField(fieldIndex);
        return webDAVUser.namespace;
    }
    private final static void pcSetnamespace(WebDAVUser webDAVUser, String value) {
        if (webDAVUser.pcStateManager == null) {
            webDAVUser.namespace = value;
            return;
        }
        webDAVUser.pcStateManager.settingStringField(webDAVUser, WebDAVUser.pcInheritedFieldCount + 4, webDAVUser.namespace, value, 0);
    }
    private final static Party pcGetparty(WebDAVUser webDAVUser) {
        if (webDAVUser.pcStateManager == null) {
            return webDAVUser.party;
        }
        int fieldIndex = WebDAVUser.pcInheritedFieldCount + 5;
        webDAVUser.pcStateManager.accessingField(fieldIndex);
        return webDAVUser.party;
    }
    private final static void pcSetparty(WebDAVUser webDAVUser, Party value) {
        if (webDAVUser.pcStateManager == null) {
            webDAVUser.party = value;
            return;
        }
        webDAVUser.pcStateManager.settingObjectField(webDAVUser, WebDAVUser.pcInheritedFieldCount + 5, webDAVUser.party, value, 0);
    }
    private final static UsernamePasswordCredentials pcGetusernamePasswordCredentials(WebDAVUser webDAVUser) {
        if (webDAVUser.pcStateManager == null) {
            return webDAVUser.usernamePasswordCredentials;
        }
        int fieldIndex = WebDAVUser.pcInheritedFieldCount + 6;
        webDAVUser.pcStateManager.accessingField(fieldIndex);
        return webDAVUser.usernamePasswordCredentials;
    }
    private final static void pcSetusernamePasswordCredentials(WebDAVUser webDAVUser, UsernamePasswordCredentials usernamePasswordCredentials) {
        if (webDAVUser.pcStateManager == null) {
            webDAVUser.usernamePasswordCredentials = usernamePasswordCredentials;
            return;
        }
        webDAVUser.pcStateManager.settingObjectField(webDAVUser, WebDAVUser.pcInheritedFieldCount + 6, webDAVUser.usernamePasswordCredentials, usernamePasswordCredentials, 0);
    }
    // Zero because there is no persistent superclass (pcPCSuperclass is null), so absolute and
    // relative field indices coincide.
    private static int pcInheritedFieldCount = 0;
    // The field names are in alphabetical order. Each name's position is its field index in every
    // switch, in every accessor and in the external serialization order.
    private static String[] pcFieldNames = new String[]{"enabled", "hasCredentials", "jpaId", "jpaVersion", "namespace", "party", "usernamePasswordCredentials"};
    private static Class[] pcFieldTypes = new Class[]{Boolean.TYPE, Boolean.TYPE, Long.TYPE, Integer.TYPE, WebDAVUser.stringClass != null ? WebDAVUser.stringClass : (WebDAVUser.stringClass = WebDAVUser.loadClass("java.lang.String")), WebDAVUser.partyClass != null ? WebDAVUser.partyClass : (WebDAVUser.partyClass = WebDAVUser.loadClass("com.elronor.collaboration.Party")), WebDAVUser.usernamePasswordCredentialsClass != null ? WebDAVUser.usernamePasswordCredentialsClass : (WebDAVUser.usernamePasswordCredentialsClass = WebDAVUser.loadClass("com.elronor.collaboration.UsernamePasswordCredentials"))};
    private static byte[] pcFieldFlags = new byte[]{26, 26, 26, 21, 26, 21, 21};
    private static Class pcPCSuperclass = null;
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    static Class stringClass;
    static Class partyClass;
    static Class usernamePasswordCredentialsClass;
    static Class webDAVUserClass;
    static {
        Class userClass = webDAVUserClass != null ? webDAVUserClass : (WebDAVUser.webDAVUserClass = WebDAVUser.loadClass("com.elronor.collaboration.transport.http.WebDAVUser"));
        // Registers the metadata when the class loads. The sample instance is built with the
        // no-arg constructor, which only runs field initializers.
        PCRegistry.register(userClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "WebDAVUser", new WebDAVUser());
    }
    private transient Object pcDetachedState;
    // A managed instance asks its state manager. Otherwise, any of these means detached: detached
    // state other than the DESERIALIZED marker, a non-zero version, or an initialized version.
    // Null means the instance cannot tell.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        // A new, never-persisted instance has version 0 and an uninitialized version flag, so it
        // reaches the null return.
        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }
    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }
    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }
    // Reads must mirror writeExternal exactly: detached state, state manager, then the seven
    // fields in index order. homeDirectory and partyName are not part of the stream.
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        this.pcReadUnmanaged(input);
        this.pcSetDetachedState(input.readObject());
        this.pcReplaceStateManager((StateManager)input.readObject());
        this.enabled = input.readBoolean();
        this.hasCredentials = input.readBoolean();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.namespace = (String)input.readObject();
        this.party = (Party)input.readObject();
        this.usernamePasswordCredentials = (UsernamePasswordCredentials)input.readObject();
    }
    protected void pcReadUnmanaged(ObjectInput in) 
        throws java.io.IOException, ClassNotFoundException
    {
    }
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        this.pcWriteUnmanaged(output);
        if (this.pcStateManager != null) {
            // When the state manager writes the detached form itself, the field writes below are
            // skipped.
            if (this.pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // Unmanaged instances write the detached state and a null state manager, matching the
            // two objects readExternal reads first.
            output.writeObject(this.pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeBoolean(this.enabled);
        output.writeBoolean(this.hasCredentials);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeObject(this.namespace);
        output.writeObject(this.party);
        output.writeObject(this.usernamePasswordCredentials);
    }
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws java.io.IOException
    {
    }
}

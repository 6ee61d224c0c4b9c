/*
 * Holds one user account as a persistent entity: its id, display name, email, password, pseId
 * string, reset-on-login flag, a set of groups and a set of per-component preferences. Every read
 * or write of a persistent field goes through the static pcGet and pcSet accessors. These act on
 * the field directly while pcStateManager is null, and otherwise report the access to the state
 * manager so it can load, track or store the value. Access decisions come from the groups:
 * getResources unions each group's resource strings, and isAuthorized and the role checks build on
 * that. The name, email, pseId and reset setters may record an audit event through Administrator
 * before storing the new value, and writeExternal and readExternal must stream the fields in the
 * same order.
 */
package com.elronor.cachet.administration;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.util.Finder;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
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
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Representation for a user.  User objects aggregate groups, that grant access
 * to resources.  A user is composed of a unique id. User ids must be unique. A user is also, composed of a human name, an email, and passwords. 
 */
@Entity
@Table(name = "Sso_Users")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
{
    "DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
    "DM_NUMBER_CTOR",
    "NP_BOOLEAN_RETURN_NULL"
}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class User extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{

    // Shared class logger; in this class only getGroups uses it, for one debug line.
    static Logger logger = Logger.getLogger(User.class);

    /**
     * OID
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /**
     * Version
     */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    /**
     * User id.
     */
    @Column(name = "userId")
    private String userId;
    /**
     * Human name.
     */
    @Column(name = "name")
    private String name;
    
    /**
     * this user name at the time we reconstitute the user object.
     */
    private transient String originalName;
    /**
     * Email address
     */
    @Column(name = "email")
    private String email;
    /**
     * The password object.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PasswordsOID")
    private Password password;
    /**
     * Group that the user belongs to.
     */

    @ManyToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinTable(name = "UserGroups", joinColumns = @JoinColumn(name = "UserOID"), inverseJoinColumns = @JoinColumn(name = "GroupOID"))
    private Set<Group> groups;
    /**
     * Preference that the user is associated with.
     */

    @OneToMany(cascade ={CascadeType.PERSIST,CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "user")
    @ElementDependent(true)    
    private Set<Preference> preferences;
    /**
     * Must be <code>null</code> or a valid PSEId string
     */
    @Column(name = "PseId")
    private String pseId;
    /**
     * Whether the user must change his password the next time they login. 
     */
    @Column(name = "resetPasswordNextLogin")
    private boolean resetPasswordNextLogin;
    /**
     * Constructor.
     *
     * @param userId the user id
     */
    public User(String userId)
    {
        // Both collections start empty rather than null, so addGroup, addPreference and the
        // lookups can dereference them on a new user; this constructor leaves name, email and
        // originalName null.
        this.groups = new HashSet<Group>();
        this.preferences = new HashSet<Preference>();
        this.pseId = null;
        this.userId = userId;
    }
    
    public User(String userId, String name, String password)
    {
        // Unlike the single-argument constructor, this one also copies the name into originalName,
        // so getOriginalName returns the initial name until postLoad overwrites it.
        this.groups = new HashSet<Group>();
        this.preferences = new HashSet<Preference>();
        this.pseId = null;
        this.userId = userId;
        this.name = name;
        this.originalName = name;
        // A null, empty or blank clear-text password is ignored, which leaves the password field
        // null.
        this.setPassword(password);
    }

    public User(String userId, String name,
            Password password)
    {
        this.groups = new HashSet<Group>();
        this.preferences = new HashSet<Preference>();
        this.pseId = null;
        this.userId = userId;
        this.name = name;
        this.originalName = name;
        // A null Password is ignored; otherwise the value stored is the one Password.getInstance
        // builds from the argument's content.
        this.setPassword(password);
    }

    // Reads through pcGetjpaId so a managed instance reports the access first; on a freshly
    // constructed user the id is 0 because @GeneratedValue assigns it.
    public long getJpaId(){
        return pcGetjpaId(this);
    }
    
    // The version column backs optimistic locking through @Version; pcIsDetached also treats a
    // non-zero version as a sign of detachment.
    public int getJpaVersion(){
        return pcGetjpaVersion(this);
    }
    
    /**
     * Retrieve the set of resources associated with this users groups. Resource
     * names are unique
     *
     * @return the resources to which this user group has access (as strings)
     */
    public Set<String> getResources()
    {
        // With no groups, an immutable empty set is returned, so callers must not add to the
        // result; otherwise a fresh HashSet is built each call.
        if( pcGetgroups(this) == null || pcGetgroups(this).isEmpty() )
        {
            return Collections.emptySet();
        }
        else
        {   
        Set<String> resources = new HashSet<String>();
        // Resources are merged across groups and duplicates collapse: groups granting {a, b} and
        // {b, c} yield {a, b, c}.
        for (Group group : (Set<Group>) pcGetgroups(this))
        {
            resources.addAll(group.getResources());
        }
        return resources;
        }
    }

    /**
     * Retrieves the users groups to which this user belongs
     *
     * @return the group that the user belongs to
     */
    public Set<Group> getGroups()
    {
        // Assumes groups is non-null, unlike getResources, which checks for null first.
        if( logger.isDebugEnabled() )
            logger.debug("Found " + pcGetgroups(this).size() + "  groups for User " + this.getName() );
        // The view is read-only; changes must go through addGroup, removeGroup or removeAllGroups,
        // which act on the underlying set.
        return Collections.unmodifiableSet(pcGetgroups(this));
    }
    /**
     * Check whether this user is a member of a specific group.
     *
     * @param group the group to test
     * @return true if the user belongs to the group
     */
    public boolean isMember(Group group)
    {
        // Membership relies on Group's equals and hashCode through the set's contains.
        return pcGetgroups(this).contains(group);
    }
    /**
     * check if this user is an administrator
     *
     * @return true if one of the user's groups is an admin group
     */
    public boolean isAdministrator()
    {
        // Returns true at the first group whose isAdmin holds; a null or empty group set means
        // false.
        if( pcGetgroups(this) == null || pcGetgroups(this).isEmpty() )
        {
            return false;
        }
        else
        {
        for (Group group : (Set<Group>) pcGetgroups(this))
        {
            if (group.isAdmin())
            {
                return true;
            }
        }
        return false;
        }
    }

    /**
     * check if this user is an webtrader manager
     *
     * @return true if one of the user's groups is a webtrader manager group
     */
    public boolean isWebtraderManager()
    {
        // Same shape as isAdministrator, but it tests each group's matching manager flag instead
        // of isAdmin.
        if( pcGetgroups(this) == null || pcGetgroups(this).isEmpty() )
        {
            return false;
        }
        else
        {
            for (Group group : (Set<Group>) pcGetgroups(this))
            {
                if (group.isWebtraderManager())
                {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * append a group to this user
     *
     * @param group group to append
     */
    public void addGroup(Group group)
    {
        // Adding a group that is already present leaves the set unchanged; the change goes through
        // the set from pcGetgroups, not through pcSetgroups.
        pcGetgroups(this).add(group);
    }
    /**
     * this method removes a group from this user
     *
     * @param group group to be removed
     */
    public void removeGroup(Group group)
    {
        pcGetgroups(this).remove(group);
    }

    /**
     * Removes all the users groups.
     */
    public void removeAllGroups()
    {
            // Empties the set in place and keeps the same collection object instead of assigning a
            // new one.
            pcGetgroups(this).clear();
    }

    /**
     * Return the userId of this user
     * @return the userId
     */
    public String getUserId()
    {
        return pcGetuserId(this);
    }
    /**
     * Return the password
     *
     * @return the password
     */
    public Password getPassword()
    {
        // May be null when no password was ever set, because both setPassword overloads ignore
        // null input.
        return pcGetpassword(this);
    }
    /**
     * Retrieve a preference for which both key and component id match params
     *
     * @param componentId the component id for the preference
     * @param key the preference key
     * @return the preference or null if no preferences match both params.
     */
    public Preference getPreference(String componentId, String key)
    {
        Preference pref = null;
        
        // Each stored preference must have a non-null componentId and key, since equals is called
        // on them; when several match, the first one met in set iteration order wins, and null
        // comes back if none match.
        for (Preference preference : (Set<Preference>) pcGetpreferences(this))
        {
            if (preference.getComponentId().equals(componentId)
                    && preference.getKey().equals(key))
            {
                pref = preference;
                break;
            }
        }
        return pref;
    }

    /**
     * Retrieve all the User preferences for this componentId
     *
     * @param componentId componentId for this User
     * @return a set of preferences that map to this component (if any)
     */
    public Set<Preference> getPreferences(String componentId)
    {
        // Builds a new set, so adding to or removing from the result does not change this user's
        // preferences.
        Set<Preference> set = new HashSet<Preference>();

        for (Preference preference : (Set<Preference>) pcGetpreferences(this))
        {
            if (preference.getComponentId().equals(componentId))
            {
                set.add(preference);
            }
        }
        
        return (set);
    }

    /**
     * return all the User preferences
     *
     * @return all the preferences
     */
    public Set<Preference> getPreferences()
    {
        // Returns the live set itself, unlike the filtered overload; changing it changes this
        // user.
        return (pcGetpreferences(this));
    }

    /**
     * return the human name of the user
     *
     * @return name of User
     */
    public String getName()
    {
        return (pcGetname(this));
    }

    /**
     * Set the name.
     *
     * @param sponsorUserId userid of the administrator
     * @param name name of User
     */
    public void setName(String sponsorUserId, String name)
    {
        // An audit entry is written only when both the old and the new name are non-null and
        // differ. Setting a first name, clearing it, or setting the same value again is stored
        // without an audit record. Example: "Ann" to "Anne" is audited; null to "Ann" is not.
        if (pcGetname(this) != null && name != null && !pcGetname(this).equals(name))
        {
            Administrator.addAuditTrail(pcGetuserId(this),
                    EventType.Security_User_UserUpdated,
                    "ByUser", sponsorUserId,
                    "Name", name,
                    "ForUser", pcGetuserId(this));
        }

        // The new value is stored in every case, null included.
        pcSetname(this, name);
    }

    /**
     * Replace all User preferences with a new set of preferences. A null or
     * empty set is ignored.
     *
     * @param preferences the new preferences
     */
    public void setPreferences(Set<Preference> preferences)
    {
        // Null or empty input keeps the current set, so this method cannot clear preferences;
        // removeAllPreferences does that.
        if (preferences == null || preferences.isEmpty())
        {
            return;
        }
        else
        {
        // Simply reconnect the new set of preferences
        pcSetpreferences(this, preferences);
        }
    }
    /**
     * Remove a User preference
     *
     * @param preference the preference to remove
     */
    public void removePreference(Preference preference)
    {
        // A null preference is ignored instead of being passed to the set.
        if (preference == null)
        {
            return;
        }
        else
        {
        // Because the preferences field carries @ElementDependent, a preference removed from this
        // set is also deleted from the store.
        pcGetpreferences(this).remove(preference);
        }
    }

    /**
     * Remove a number of User preferences.
     *
     * @param preferences the preferences to remove
     */
    public void removePreferences(Set<Preference> preferences)
    {
        // Null or empty input is a no-op; otherwise every stored element equal to one in the
        // argument is removed.
        if (preferences == null || preferences.isEmpty())
        {
            return;
        }
        else
        {
        pcGetpreferences(this).removeAll(preferences);
        }
    }

    /**
     * Removes all the user's preferences.
     */
    public void removeAllPreferences()
    {
        // Clears in place; under the dependent-element rule the cleared preferences are deleted as
        // well.
        pcGetpreferences(this).clear();
    }
    /**
     * Add a User preference to a User. If an equal preference already exists,
     * its value is overwritten with the value of the new preference.
     *
     * @param preference the preference to add or update
     */
    public void addPreference(Preference preference)
    {
        // A null preference is ignored.
        if (preference == null)
        {
            return;
        }
        else if (!pcGetpreferences(this).contains(preference))
        {
            // No equal preference is stored yet, so the argument object itself joins the set.
            pcGetpreferences(this).add(preference);
        }
        else
        {
            // Set value...
            for( Preference pref : (Set<Preference>) pcGetpreferences(this))
            {
                // A Set offers no lookup by element, so the stored equal preference is found by
                // scanning. Only its value is overwritten with the argument's value, and the
                // argument object itself is not stored.
                if( pref.equals(preference) )
                {
                    pref.setValue(preference.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Bulk add preferences. Preferences already present are kept.
     *
     * @param preferences to add
     */
    public void addPreferences(Set<Preference> preferences)
    {
        if (preferences == null || preferences.isEmpty())
        {
            return;
        }
        else
        {
        // addAll keeps the stored element whenever an equal one is already present, so, unlike
        // addPreference, the incoming value is dropped for duplicates.
        pcGetpreferences(this).addAll(preferences);
        }
    }
    
    /**
     * Takes a Password object and stores a new password built from a copy of its content.
     */
    public void setPassword(Password password)
    {
        // Null leaves the current password unchanged, so this overload cannot clear a password.
        if (password != null){
            pcSetpassword(this, Password.getInstance(password.getContent()));
        }
    }

    /**
     * Set the password for this user.
     *
     * @param clearPassword
     */
    public void setPassword(String clearPassword)
    {
        // A null, empty or blank string is ignored; otherwise Password.create builds the stored
        // password from the clear text.
        if( !StringUtil.isNullEmptyOrBlank(clearPassword) )
        {
            pcSetpassword(this, Password.create(clearPassword));
        }
    }

    /**
     * Two users are equal if their user ids match, ignoring case.
     *
     * @return true if they are the same, false otherwise
     */
    @Override()
    public boolean equals(Object objectToTest)
    {
        // The comparison ignores case, so "Admin" and "admin" are the same user; a non-User
        // argument, including null, gives false.
        return objectToTest instanceof User && pcGetuserId(this).equalsIgnoreCase(
                ((User) objectToTest).getUserId());
    }

    // Must agree with equals, so the id is hashed case-insensitively too: "Admin" and "admin" get
    // the same hash and meet in one HashSet bucket.
    @Override
    public int hashCode()
    {
        // The hash ignores case in the same per-character way as equals.
        return StringUtil.hashCodeIgnoreCase(pcGetuserId(this));
    }

    /**
     * Get the String representation of this object
     *
     * @return a string version of this object
     */
    @Override()
    public String toString()
    {
        // Produces one line: the id, the name or "none", then a brace-wrapped entry for each group
        // name, each resource and each preference. Example: user "bob" named "Bob" in group "ops"
        // granting "r1" gives userid=bob,name=Bob,{group name=ops},{resource=r1}.
        StringBuilder sb = new StringBuilder();
        
        sb.append("userid=");
        sb.append(pcGetuserId(this));
        sb.append(",name=");
        sb.append(pcGetname(this) == null ? "none" : pcGetname(this));

        // Append all groups
        for (Group group : (Set<Group>) pcGetgroups(this))
        {
            sb.append(",{");
            sb.append("group name=");
            sb.append(group.getName());
            sb.append("}");
        }

        // Append all resources
        for( String resource : this.getResources() )
        {
            // Resources come from getResources, so the groups are walked a second time, and a
            // resource granted by several groups appears once.
            sb.append(",{");
            sb.append("resource=");
            sb.append(resource);
            sb.append("}");
        }

        // Append all preferences
        for (Preference p : (Set<Preference>) pcGetpreferences(this))
        {
            sb.append(",{");
            sb.append("preference component id=");
            sb.append(p.getComponentId());
            sb.append(",key=");
            sb.append(p.getKey());
            sb.append(",value=");
            sb.append(p.getValue());
            sb.append("}");
        }

        return sb.toString();
    }

    /**
     * Return the email for the user.
     *
     * @return the email of the User
     */
    public String getEmail()
    {
        return (pcGetemail(this));
    }
    /**
     * Set the email for the user.
     *
     * @param sponsorUserId
     * @param email
     */
    public void setEmail(String sponsorUserId, String email)
    {
        // Same audit rule as setName: only a change between two non-null, different addresses is
        // recorded, and the address is stored afterwards in every case.
        if (pcGetemail(this) != null && email != null && !pcGetemail(this).equals(email))
        {
            Administrator.addAuditTrail(pcGetuserId(this),
                    EventType.Security_User_UserUpdated,
                    "ByUser", sponsorUserId,
                    "Email", email,
                    "ForUser", pcGetuserId(this));
        }

        pcSetemail(this, email);
    }
    /**
     * Static method to test if a user exists.
     *
     * @param userid
     * @return true if a user with this id is found
     */
    public static boolean exists(String userid)
    {
        // Looks the id up through Finder and reports whether anything came back.
        return (Finder.findUser(userid) != null);
    }
    
    // Overrides the parent's postLoad hook to record the loaded name, so getOriginalName can still
    // report it after a later setName.
    @Override
    protected void postLoad()
    {
        //record the original User name
        this.originalName = pcGetname(this);
    }
    
    /**
     * Get the name as it was when we loaded the object.
     * 
     * @return the original User name
     */
    public String getOriginalName()
    {
        // originalName is transient and writeExternal does not write it, so on a deserialized copy
        // this returns null.
        return this.originalName;
    }

    /**
     * @return the pseId
     */
    public PSEId getPseIdAsObject()
    {
        // A null, empty or blank stored value gives null; otherwise PSEId.getInstance converts the
        // string on each call.
        return (StringUtil.isNullEmptyOrBlank(pcGetpseId(this))
                ? null
                : PSEId.getInstance(pcGetpseId(this)));
    }

    /**
     * @return the pseId as String
     */
    public String getPseIdAsString()
    {
        // Empty and blank stored values are reported as null, so callers see one form for an
        // absent pseId.
        return (StringUtil.isNullEmptyOrBlank(pcGetpseId(this))
                ? null
                : pcGetpseId(this));
    }

    /**
     * @param sponsorUserId
     * @param pseId the pseId to set
     */
    public void setPseId(String sponsorUserId, PSEId pseId)
    {
        // Audited only when both the old and the new id exist and the stored string differs from
        // pseId.toString(); the comparison uses string form because the field holds a String.
        if (pcGetpseId(this) != null &&
                pseId != null &&
                !pcGetpseId(this).equals(pseId.toString()))
        {
            Administrator.addAuditTrail(pcGetuserId(this),
                    EventType.Security_User_UserUpdated,
                    "ByUser", sponsorUserId,
                    "PseId", pseId.toString(),
                    "ForUser", pcGetuserId(this));
        }

        // A null argument clears the field; otherwise its toString form is stored, which
        // getPseIdAsObject later parses back.
        pcSetpseId(this, pseId == null ? null : pseId.toString());
    }

    /**
     * @param sponsorUserId
     * @param pseId the pseId to set (in string form)
     */
    public void setPseId(String sponsorUserId, String pseId)
    {
        // Same audit rule as the PSEId overload; the string is stored as given, including blank
        // values, which the getters then report as null.
        if (pcGetpseId(this) != null &&
                pseId != null &&
                !pcGetpseId(this).equals(pseId))
        {
            Administrator.addAuditTrail(pcGetuserId(this),
                    EventType.Security_User_UserUpdated,
                    "ByUser", sponsorUserId,
                    "PseId", pseId,
                    "ForUser", pcGetuserId(this));
        }

        pcSetpseId(this, pseId);
    }

    /**
     * @return the resetPasswordNextLogin
     */
    public boolean isResetPasswordOnNextLogin()
    {
        return pcGetresetPasswordNextLogin(this);
    }

    /**
     * @param sponsorUserId
     * @param reset the resetPasswordNextLogin to set
     */
    public void setResetPasswordOnNextLogin(String sponsorUserId,
                                            boolean reset)
    {
        // Every real change of the flag is audited in either direction, since a boolean has no
        // null case; the value is recorded as "true" or "false".
        if (pcGetresetPasswordNextLogin(this) != reset)
        {
            Administrator.addAuditTrail(pcGetuserId(this),
                    EventType.Security_User_UserUpdated,
                    "ByUser", sponsorUserId,
                    "ResetPassword", Boolean.toString(reset),
                    "ForUser", pcGetuserId(this));
        }

        pcSetresetPasswordNextLogin(this, reset);
    }

    /**
     * A test for whether the user's id is "admin".
     *
     * @return <code>true</code> if the user id is "admin"; <code>false</code> otherwise
     */
    protected boolean isAdminUser()
    {
        // The check is exact and case-sensitive, unlike equals: an id of "Admin" gives false here,
        // even though it equals a user "admin".
        return "admin".equals(pcGetuserId(this));
    }
    
    /**
     * Is the user authorized to the given resource string.
     * @param permission
     * @return true if the permission is among the user's resources
     */
    public boolean isAuthorized(String permission)
    {
        // Builds the full resource set on each call and tests exact string membership, so case
        // matters and a user with no groups is never authorized.
        return this.getResources().contains(permission);
    }

    /*
     *  OpenJPA Generated Code
     */
    private static int pcInheritedFieldCount;
    // Class caches filled by classForName the first time each is needed; they are shared by the
    // field-type table, the registry call and the object-id factories.
    static Class stringClass;
    static Class setClass;
    static Class passwordClass;
    static Class userClass;
    // Field names in ascending alphabetical order. A name's position here is the relative index
    // used by every switch in pcReplaceField, pcProvideField and pcCopyField and by the accessors,
    // so all of them must stay in step. Example: "name" sits at 4, matching case 4 and pcGetname's
    // offset 4.
    private static String[] pcFieldNames = new String[]{ "email", "groups", "jpaId", "jpaVersion", "name", "password", "preferences", "pseId", "resetPasswordNextLogin", "userId" };
    // Types run parallel to pcFieldNames entry by entry: both Set fields map to java.util.Set, and
    // jpaId, jpaVersion and resetPasswordNextLogin use primitive classes.
    private static Class[] pcFieldTypes = new Class[]{ stringClass != null? stringClass : (stringClass=classForName("java.lang.String")), setClass != null? setClass : (setClass=classForName("java.util.Set")), long.class, int.class, stringClass != null? stringClass : (stringClass=classForName("java.lang.String")), passwordClass != null? passwordClass : (passwordClass=classForName("com.elronor.cachet.administration.Password")), setClass != null? setClass : (setClass=classForName("java.util.Set")), stringClass != null? stringClass : (stringClass=classForName("java.lang.String")), boolean.class, stringClass != null? stringClass : (stringClass=classForName("java.lang.String")) };
    // One flag byte per field, in the same order as pcFieldNames, passed unchanged to
    // PCRegistry.register.
    private static byte[] pcFieldFlags = new byte[]{ 26, 5, 26, 21, 26, 5, 5, 26, 26, 26 };
    // Never assigned in this class, so null is passed to PCRegistry.register as the superclass
    // argument.
    private static Class pcPCSuperclass;
    // Null while the object is unmanaged; every pcGet and pcSet accessor and every status method
    // branches on it. It is transient, and readExternal restores it from the second object in the
    // stream.
    protected transient StateManager pcStateManager;
    // Becomes true once a version has been placed into jpaVersion, either by pcReplaceField or by
    // the unmanaged path of pcSetjpaVersion; pcIsDetached reads it.
    protected transient boolean pcVersionInit;

    static {
        // Runs when the class initializes and hands PCRegistry the class, the three parallel field
        // tables, the superclass, the alias "User" and a blank instance built by the no-args
        // constructor.
        PCRegistry.register(
                userClass != null?
                        userClass :
                        (userClass=classForName("com.elronor.cachet.administration.User")),
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags,
                pcPCSuperclass,
                "User",
                new User()
        );
    }

    // Reports contract version 2 to the persistence runtime.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * The no-args constructor is used by <code>Externalizable</code>.
     */
    public User() {
    }

    // Wraps ClassNotFoundException in the unchecked NoClassDefFoundError so the lookup can run
    // inside static field initializers, which cannot throw checked exceptions.
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets every managed field to its Java default, nulling both collections; originalName,
    // pcVersionInit and pcDetachedState are left as they are.
    protected void pcClearFields() {
        this.email = null;
        this.groups = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.name = null;
        this.password = null;
        this.preferences = null;
        this.pseId = null;
        this.resetPasswordNextLogin = false;
        this.userId = null;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
        // Built with the no-args constructor, so groups and preferences stay null until the state
        // manager fills them.
        User result = new User();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = stateManager;
        // The oid must be a LongId, because pcCopyKeyFieldsFromObjectId casts it; its id goes into
        // jpaId.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
        User result = new User();
        if (clear)
            result.pcClearFields();
        // Same as the other overload, except no oid is given, so jpaId keeps its default or
        // cleared value.
        result.pcStateManager = stateManager;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // Must match the length of pcFieldNames and the ten switch cases.
        return 10;
    }

    public void pcReplaceField(int index) {
        // pcInheritedFieldCount is never assigned in this class, so it stays 0 and absolute and
        // relative indexes coincide: index 7 selects pseId. A negative or too-large index throws
        // IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
            case 0: {
                // Each case pulls the new value from the state manager with the call matching the
                // field's type and assigns it directly, bypassing the pcSet accessors.
                this.email = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 1: {
                this.groups = (Set) this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 2: {
                this.jpaId = this.pcStateManager.replaceLongField(this, index);
                return;
            }
            case 3: {
                this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
                // Marks the version as initialized, which pcIsDetached later relies on.
                this.pcVersionInit = true;
                return;
            }
            case 4: {
                this.name = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 5: {
                this.password = (Password) this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 6: {
                this.preferences = (Set) this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 7: {
                this.pseId = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 8: {
                this.resetPasswordNextLogin = this.pcStateManager.replaceBooleanField(this, index);
                return;
            }
            case 9: {
                this.userId = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] indexes) {
        // Applies the indexes in array order; an invalid index aborts midway and leaves the
        // earlier fields already replaced.
        for (int i = 0; i < indexes.length; i++) {
            this.pcReplaceField(indexes[i]);
        }
    }

    // Mirror of pcReplaceField: hands the current raw value of the chosen field to the state
    // manager through the typed provided call, using the same index mapping.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
            case 0: {
                this.pcStateManager.providedStringField(this, index, this.email);
                return;
            }
            case 1: {
                this.pcStateManager.providedObjectField(this, index, this.groups);
                return;
            }
            case 2: {
                this.pcStateManager.providedLongField(this, index, this.jpaId);
                return;
            }
            case 3: {
                this.pcStateManager.providedIntField(this, index, this.jpaVersion);
                return;
            }
            case 4: {
                this.pcStateManager.providedStringField(this, index, this.name);
                return;
            }
            case 5: {
                this.pcStateManager.providedObjectField(this, index, this.password);
                return;
            }
            case 6: {
                this.pcStateManager.providedObjectField(this, index, this.preferences);
                return;
            }
            case 7: {
                this.pcStateManager.providedStringField(this, index, this.pseId);
                return;
            }
            case 8: {
                this.pcStateManager.providedBooleanField(this, index, this.resetPasswordNextLogin);
                return;
            }
            case 9: {
                this.pcStateManager.providedStringField(this, index, this.userId);
                return;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    // Works index by index; an invalid index throws after the earlier fields have been provided.
    public void pcProvideFields(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            this.pcProvideField(indexes[i]);
        }
    }

    // Copies one raw field from obj by reference, so both instances then share the same Set and
    // Password objects.
    protected void pcCopyField(User obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
            case 0: {
                this.email = obj.email;
                return;
            }
            case 1: {
                this.groups = obj.groups;
                return;
            }
            case 2: {
                this.jpaId = obj.jpaId;
                return;
            }
            case 3: {
                this.jpaVersion = obj.jpaVersion;
                return;
            }
            case 4: {
                this.name = obj.name;
                return;
            }
            case 5: {
                this.password = obj.password;
                return;
            }
            case 6: {
                this.preferences = obj.preferences;
                return;
            }
            case 7: {
                this.pseId = obj.pseId;
                return;
            }
            case 8: {
                this.resetPasswordNextLogin = obj.resetPasswordNextLogin;
                return;
            }
            case 9: {
                this.userId = obj.userId;
                return;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object obj, int[] indexes) {
        User other = (User) obj;
        // Both instances must share one state manager and it must exist; otherwise an exception is
        // thrown before anything is copied.
        if (other.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indexes.length; i++) {
            this.pcCopyField(other, indexes[i]);
        }
    }

    public Object pcGetGenericContext() {
        // An unmanaged object has no context, so null comes back.
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        // Without a state manager the object counts as not deleted; the status methods that follow
        // return false the same way when unmanaged.
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        StateManager s = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(s);
        return s.isDirty();
    }

    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String s) {
        // An unmanaged object ignores the call; otherwise the named field is marked dirty through
        // the state manager.
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(s);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        // An existing manager decides its successor: whatever its replaceStateManager returns
        // becomes the new manager. The method is synchronized so two threads cannot swap managers
        // at the same time.
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else
            this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        // Copying key fields into an object id is not supported for this class; both overloads
        // throw InternalException whatever the arguments.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        // The oid must be a LongId; its long value goes to the consumer at the jpaId slot, index
        // 2.
        LongId o = (LongId) oid;
        consumer.storeLongField(pcInheritedFieldCount + 2, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        // Writes jpaId directly, without going through the state manager.
        this.jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // Builds a LongId from the string form of an id, so the argument must be a String or the
        // cast fails.
        return new LongId(
                userClass != null?
                        userClass :
                        (userClass=classForName("com.elronor.cachet.administration.User")),
                (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current jpaId, read straight from the field, in a LongId tagged with this
        // class.
        return new LongId(userClass != null? userClass : (userClass=classForName("com.elronor.cachet.administration.User")),
                this.jpaId);
    }

    private static final String pcGetemail(User inst) {
        // Unmanaged, the field is read directly. Managed, the state manager is first told that
        // field 0 is being read, so it can act before the read, for example for lazily fetched
        // fields. Every pcGet accessor below has this shape with its own index.
        if (inst.pcStateManager == null)
            return inst.email;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return inst.email;
    }

    private static final void pcSetemail(User inst, String val) {
        // Unmanaged, the field is assigned directly. Managed, the field is not assigned here: the
        // state manager receives the old and new values and stores the value itself, which is how
        // changes are tracked. Every pcSet accessor below has this shape.
        if (inst.pcStateManager == null) {
            inst.email = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0, inst.email, val, 0);
    }

    private static final Set pcGetgroups(User inst) {
        if (inst.pcStateManager == null)
            return inst.groups;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return inst.groups;
    }

    private static final void pcSetgroups(User inst, Set val) {
        if (inst.pcStateManager == null) {
            inst.groups = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 1, inst.groups, val, 0);
    }

    private static final long pcGetjpaId(User inst) {
        if (inst.pcStateManager == null)
            return inst.jpaId;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(User inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 2, inst.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(User inst) {
        if (inst.pcStateManager == null)
            return inst.jpaVersion;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion(User inst, int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            // Only the unmanaged path marks the version as initialized here; for managed objects
            // that happens when pcReplaceField writes index 3.
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 3, inst.jpaVersion, val, 0);
    }

    private static final String pcGetname(User inst) {
        if (inst.pcStateManager == null)
            return inst.name;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return inst.name;
    }

    private static final void pcSetname(User inst, String val) {
        if (inst.pcStateManager == null) {
            inst.name = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 4, inst.name, val, 0);
    }

    private static final Password pcGetpassword(User inst) {
        if (inst.pcStateManager == null)
            return inst.password;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return inst.password;
    }

    private static final void pcSetpassword(User inst, Password val) {
        if (inst.pcStateManager == null) {
            inst.password = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 5, inst.password, val, 0);
    }

    private static final Set pcGetpreferences(User inst) {
        if (inst.pcStateManager == null)
            return inst.preferences;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return inst.preferences;
    }

    private static final void pcSetpreferences(User inst, Set val) {
        if (inst.pcStateManager == null) {
            inst.preferences = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 6, inst.preferences, val, 0);
    }

    private static final String pcGetpseId(User inst) {
        if (inst.pcStateManager == null)
            return inst.pseId;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return inst.pseId;
    }

    private static final void pcSetpseId(User inst, String val) {
        if (inst.pcStateManager == null) {
            inst.pseId = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 7, inst.pseId, val, 0);
    }

    private static final boolean pcGetresetPasswordNextLogin(User inst) {
        if (inst.pcStateManager == null)
            return inst.resetPasswordNextLogin;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return inst.resetPasswordNextLogin;
    }

    private static final void pcSetresetPasswordNextLogin(User inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.resetPasswordNextLogin = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 8, inst.resetPasswordNextLogin, val, 0);
    }

    private static final String pcGetuserId(User inst) {
        if (inst.pcStateManager == null)
            return inst.userId;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return inst.userId;
    }

    private static final void pcSetuserId(User inst, String val) {
        if (inst.pcStateManager == null) {
            inst.userId = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 9, inst.userId, val, 0);
    }

    public Boolean pcIsDetached() {
        // A state manager, when present, decides the answer. Otherwise a stored detached state
        // other than the DESERIALIZED marker, a non-zero version or an initialized version each
        // mean TRUE, and if none holds, null is returned. Example: a new User() with version 0 and
        // no stored state gives null; one read back with jpaVersion 3 gives TRUE.
        if (this.pcStateManager != null)
            return (this.pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE;
        else if (this.pcGetDetachedState() != null
            && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        else if (jpaVersion != 0)
            return Boolean.TRUE;
        else if (this.pcVersionInit)
            return Boolean.TRUE;
        else
            return null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    // Transient, so default serialization skips it; writeExternal writes it explicitly when no
    // state manager exists, and readExternal reads it back first.
    private transient Object pcDetachedState;

    public void writeExternal(ObjectOutput out)
        throws IOException {
        // The unmanaged hooks run first; pcWriteUnmanaged and pcReadUnmanaged are empty here, so
        // they add nothing to the stream.
        this.pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            // A managed instance lets the state manager write the detached form; if it reports
            // true, the field writes below are skipped.
            if (this.pcStateManager.writeDetached(out)) return;
        } else {
            // Without a state manager two header objects are written, the detached state and a
            // null in place of a manager, matching the two objects readExternal reads before the
            // fields.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        // The field order here must match readExternal exactly; originalName and pcVersionInit are
        // not written.
        out.writeObject(this.email);
        out.writeObject(this.groups);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.name);
        out.writeObject(this.password);
        out.writeObject(this.preferences);
        out.writeObject(this.pseId);
        out.writeBoolean(this.resetPasswordNextLogin);
        out.writeObject(this.userId);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        this.pcReadUnmanaged(in);
        // The first two objects are the detached state and the state manager, mirroring
        // writeExternal's header; a null manager leaves the object unmanaged.
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager) in.readObject());
        this.email = (String) in.readObject();
        this.groups = (Set) in.readObject();
        // After each Set is read, a present state manager is given that field's index (1 for
        // groups, 6 for preferences) so it can handle the deserialized collection.
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 1);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.name = (String) in.readObject();
        this.password = (Password) in.readObject();
        this.preferences = (Set) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 6);
        this.pseId = (String) in.readObject();
        this.resetPasswordNextLogin = in.readBoolean();
        this.userId = (String) in.readObject();
    }

    // Empty hook, so nothing beyond the managed fields is read.
    protected void pcReadUnmanaged(ObjectInput oi)
            throws java.io.IOException, ClassNotFoundException {
    }

    protected void pcWriteUnmanaged(ObjectOutput oo)
            throws java.io.IOException {
    }

}

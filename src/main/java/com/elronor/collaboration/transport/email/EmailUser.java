/*
 * Persists a user entry for a Party: an email address specification that may contain '*' and '?'
 * wildcards, stored with a namespace, an enabled flag and a disabled-reason code. Setting the
 * address through the constructor or setName also derives two stored companions, a JPQL LIKE
 * pattern (computePattern, which first upper-cases the domain via normalizedEmailAddress) and a
 * specificity rank (computeRank). The bean accessors and copyInto reach persistent fields through
 * the static pcGet/pcSet helpers, which touch the field directly when no OpenJPA StateManager is
 * attached and otherwise route through it. The pcReplaceField, pcProvideField and pcCopyField
 * switches, the Externalizable methods and the static registration all share one field order,
 * disabledReason through party. setName requires the namespace to be set first.
 */
package com.elronor.collaboration.transport.email;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This entity represents a named user within an email namespace, associated with a Party. The name is an email
 * address and can contain the wildcard characters '*' to match zero or more of any character, and '?' to match a
 * single character.
 */
@Entity
@Table(name = "EmailUsers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "false findbugs alert for 'pcGetVersion' 'new Integer(int) constructor' and boolean")
public class EmailUser extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable
{

    // Shared by instance and static methods; normalizedEmailAddress logs at info level for
    // addresses without '@', the setters and assertBeautiful at debug level.
    private static final Logger logger = Logger.getLogger( EmailUser.class );

    /** The maximum length of the namespace */
    public static final int MAX_NAMESPACE_LEN = 50;
    /** EmailUser bean property name constant. */
    public static final String ATTR_NAMESPACE = "namespace";
    /** EmailUser bean property name constant. */
    public static final String ATTR_Party = "party";
    /** EmailUser bean property name constant. */
    public static final String ATTR_Email = "emailAddress";

    /** The trading user namespace */
    public static final String USER_NAMESPACE_TRADING = "trading";

    // Indexed by disabledReason in getDisabledReasonMsg, so only the codes 0 and 1 have a message;
    // any other stored code makes that lookup throw ArrayIndexOutOfBoundsException.
    private static final String[] DISABLED_REASON = { "Enabled", "Disabled by administrator" };

    /** the JPA primary key */
    @Id
    @Column( name = "OID" )
    @GeneratedValue
    private long jpaId;

    /** the JPA lock on this object */
    @Version
    @Column( name = "JdoVersion" )
    private int jpaVersion;

    /** the party with which this email namespace is associated */
    @OneToOne(
            cascade = { CascadeType.PERSIST }
            , fetch = FetchType.LAZY
            )
    @JoinColumn( name = "PartyOID" )
    private Party party;

    /** the namespace within which the party is trusted */
    @Column( name = "Namespace" )
    private String namespace;

    /** whether this user is enabled */
    @Column( name = "Enabled" )
    private boolean enabled = true;

    /** the reason why this user is disabled, if indeed it is disabled */
    @Column( name = "DisabledReason" )
    private int disabledReason = 0;

    /** The name (or email address) of the user of this namespace. */
    @Column( name = "EmailAddress" )
    @FortifyNotPrivate
    private String emailAddress;

    /** A JPQL LIKE pattern that is computed upon setting emailAddress, and used by finders */
    @Column( name = "EmailAddressPattern" )
    @FortifyNotPrivate
    private String emailAddressPattern;

    /**
     * A rank value used to order emailAddress specifications by how specific they are; computed from the
     * emailAddress, see {@link #computeRank()}.
     */
    @Column( name = "EmailRank" )
    private long emailRank = 0;

    /** the party's name; not persisted; for logging only */
    private transient String partyName;

    /**
     * Constructor.
     */
    public EmailUser()
    {
        // Leaves every field at its declared initial value: enabled true, disabledReason 0,
        // emailRank 0, and a null address, pattern, namespace and party.
        super();
    }

    /**
     * Constructor.
     * 
     * @param email
     *            the email address of the user
     * @param party
     *            the party
     */
    public EmailUser( final String email, final Party party )
    {
        // Fields are assigned directly rather than through the pc setters, which is possible
        // because a freshly built object has no StateManager yet.
        super();
        // The address must be stored before computeRank runs, because computeRank reads it back
        // through pcGetemailAddress; a null email makes computePattern throw NullPointerException.
        this.emailAddress = email;
        this.emailAddressPattern = computePattern( email );
        this.party = party;
        // The namespace is fixed to the trading namespace without going through
        // assertBeautifulNamespace, unlike setNamespace.
        this.namespace = USER_NAMESPACE_TRADING;
        // Caches the party name for toString so that logging never has to touch the lazily fetched
        // party; a null party throws NullPointerException here.
        this.partyName = party.getPartyName();
        this.emailRank = computeRank();
    }

    /* (non-Javadoc)
     * @see com.elronor.lang.Copyable#copy()
     */
    public Object copy()
    {
        // The copy starts out unmanaged and with a zero jpaId and jpaVersion, because copyInto
        // does not carry those two fields over.
        final Object theCopy = new EmailUser();
        copyInto( theCopy );
        return theCopy;
    }

    /* (non-Javadoc)
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    public void copyInto( final Object destination )
    {
        // A null destination is a silent no-op; a destination that is not an EmailUser fails with
        // ClassCastException on the cast below.
        if ( destination == null )
        {
            return;
        }
        final EmailUser theCopy = (EmailUser)destination;
        // Copies seven of the nine persistent fields, leaving the primary key and the version lock
        // out, so the destination keeps its own identity; each value is read through the pc
        // getters so that a managed source loads the field first, and is written through the pc
        // setters so that a managed destination records the change.
        pcSetparty( theCopy, pcGetparty( this ) );
        pcSetnamespace( theCopy, pcGetnamespace( this ) );
        pcSetemailAddress( theCopy, pcGetemailAddress( this ) );
        pcSetemailAddressPattern( theCopy, pcGetemailAddressPattern( this ) );
        pcSetemailRank( theCopy, pcGetemailRank( this ) );
        pcSetenabled( theCopy, pcGetenabled( this ) );
        pcSetdisabledReason( theCopy, pcGetdisabledReason( this ) );
    }

    /**
     * Returns the JPA primary key of this object.
     * 
     * @return the primary key
     */
    public long getJpaId()
    {
        // Reads through the pc getter so that a managed instance loads the key before returning
        // it; an object that was never persisted returns 0.
        return pcGetjpaId( this );
    }

    /**
     * Returns the JPA version of this object.
     * 
     * @return the JPA version
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion( this );
    }

    /**
     * Sets the party.
     * 
     * @param party
     *            the party to use
     */
    public void setParty( final Party party )
    {
        // The guard keeps the string concatenation, and the party's toString, from running when
        // debug logging is off.
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "Setting party to: " + ( party == null ? "<none>" : party ) );
        }
        pcSetparty( this, party );
        // Keeps the transient name used by toString in step with the party, including clearing it
        // when the party is removed.
        this.partyName = ( party == null ? null : party.getPartyName() );
    }

    /**
     * Gets the party, lazily fetched.
     * 
     * @return the party
     */
    public Party getParty()
    {
        // Returning early keeps a null party from being passed to
        // PersistenceUtil.getManagedInstance.
        if ( pcGetparty( this ) == null )
        {
            return null;
        }

        // Reads the stored reference through pcGetparty, so a managed instance loads the lazy
        // party first, then returns whatever getManagedInstance gives for it under the current
        // entity manager rather than the stored reference itself.
        return PersistenceUtil.getManagedInstance( PersistenceUtil.currentEntityManager(), pcGetparty( this ) );
    }

    /**
     * Sets the namespace
     * 
     * @param namespace
     *            the namespace to use
     * @throws EmailUserException
     *             if the namespace is not beautiful
     */
    public void setNamespace( final String namespace ) throws EmailUserException
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "Setting namespace to: " + namespace );
        }
        // Validation happens before the write, so a rejected namespace leaves the old value in
        // place.
        assertBeautifulNamespace( namespace );
        pcSetnamespace( this, namespace );
    }

    /**
     * Returns the namespace
     * 
     * @return the namespace
     */
    public String getNamespace()
    {
        return pcGetnamespace( this );
    }

    /**
     * The email address of the user within the namespace.
     * 
     * @return the email address of the user within the namespace.
     */
    public String getName()
    {
        return pcGetemailAddress( this );
    }

    // Returns the stored JPQL LIKE pattern derived from the address by computePattern, for example
    // a_*@b?c gives a\_%@B_C; it is null until an address has been set.
    public String getPattern()
    {
        return pcGetemailAddressPattern( this );
    }

    /**
     * Set the email address of the user within the namespace.
     * 
     * @param emailAddress
     *            the name to use
     * @throws EmailUserException
     *             if there is a problem setting the name
     */
    public synchronized void setName( final String emailAddress ) throws EmailUserException
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "Setting Pop emailAddress to: " + emailAddress );
        }
        // The namespace must be set before the address; a fresh no-argument instance therefore
        // needs setNamespace before setName.
        if ( pcGetnamespace( this ) == null )
        {
            throw new EmailUserException( "Cannot set email address until namespace is set" );
        }

        // Rejects a null or blank address before the equals call below, which would otherwise
        // throw NullPointerException on null.
        assertBeautifulUsername( emailAddress );
        // Setting the same address again returns before the pattern and rank are recomputed and
        // before the state manager sees any write, so the entity is not marked dirty.
        if ( emailAddress.equals( pcGetemailAddress( this ) ) )
        {
            return;
        }

        // The address is written before the rank is computed because computeRank reads the address
        // back; swapping these steps would rank the previous address.
        pcSetemailAddress( this, emailAddress );
        // The pattern is derived from the new address, not read from the entity, so its order
        // relative to the address write does not matter.
        pcSetemailAddressPattern( this, computePattern( emailAddress ) );
        pcSetemailRank( this, computeRank() );
    }

    /**
     * Indicates whether this user is enabled.
     * 
     * @return whether this user is enabled
     */
    public boolean getEnabled()
    {
        return pcGetenabled( this );
    }

    /**
     * Sets whether this user is enabled: true means to enable
     * 
     * @param enabled
     *            whether this user is enabled: true means to enable
     */
    public void setEnabled( final boolean enabled )
    {
        // Does not touch disabledReason; keeping the two consistent is left to the caller.
        pcSetenabled( this, enabled );
    }

    /**
     * Gets the reason why this user is disabled.
     * 
     * @return the reason why this user is disabled, or 0 if it is enabled.
     */
    public int getDisabledReason()
    {
        return pcGetdisabledReason( this );
    }

    /**
     * Sets the reason why this user is disabled.
     * 
     * @param disabledReason
     *            the reason why this user is disabled.
     */
    public void setDisabledReason( final int disabledReason )
    {
        pcSetdisabledReason( this, disabledReason );
    }

    /**
     * Gets the reason for why this user is disabled.
     * 
     * @return a message describing why this user is disabled
     */
    public String getDisabledReasonMsg()
    {
        // Reads the code through the pc getter and uses it as an array index: 0 gives "Enabled", 1
        // gives "Disabled by administrator".
        return EmailUser.DISABLED_REASON[getDisabledReason()];
    }

    /**
     * Assert, i.e. throw exceptions if the parameter is not a beautiful namespace.
     * 
     * @param namespace
     *            the namespace
     * @throws EmailUserException
     *             if the specified namespace is not beautiful
     */
    public static void assertBeautifulNamespace( final String namespace ) throws EmailUserException
    {
        // A namespace must be non-null, non-blank and at most 50 characters; for example a
        // 51-character namespace is rejected.
        assertBeautiful( namespace, ATTR_NAMESPACE, MAX_NAMESPACE_LEN, false );
    }

    /**
     * Assert, i.e. throw exceptions if the parameter is not a beautiful user email address.
     * 
     * @param emailAddress
     *            the user email address
     * @throws EmailUserException
     *             if the specified user email address is not beautiful
     */
    public static void assertBeautifulUsername( final String emailAddress ) throws EmailUserException
    {
        // Passes -1 as the length limit, so an address is only checked for null and blank, never
        // for length.
        assertBeautiful( emailAddress, ATTR_Email, -1, false );
    }

    /**
     * Tests to see if the specified entity attribute is allowed to be <code>null</code> or blank, and if its
     * <code>length()</code> is short enough.
     * 
     * @param value
     *            the value of the attribute to test
     * @param thing
     *            the name of the attribute to test
     * @param maxLen
     *            the maximum length of the value, or -1 for no limit
     * @param allowBlank
     *            true if, and only if, the value is allowed to be blank
     * @throws EmailUserException
     *             if the value is null, blank and allowBlank is false, or too long
     */
    private static void assertBeautiful( final String value, final String thing, final int maxLen,
            final boolean allowBlank )
            throws EmailUserException
    {
        // Null is tested separately and first, so a null value is reported as null even when
        // allowBlank is true.
        if ( value == null )
        {
            throw new EmailUserException( "Pop " + thing + " may not be null" );
        }
        // With allowBlank true a blank value is only logged and then still subject to the length
        // check below.
        if ( StringUtil.isNullEmptyOrBlank( value ) )
        {
            if ( !allowBlank )
            {
                throw new EmailUserException( "Pop " + thing + " may not be blank" );
            }
            logger.debug( "Pop " + thing + " is blank" );
        }
        // The length check compares against String.length(), so with maxLen 50 a 50-character
        // value passes and a 51-character value fails.
        if ( ( maxLen != -1 ) && ( value.length() > maxLen ) )
        {
            throw new EmailUserException( "Pop " + thing + " may not be longer than " + maxLen + " characters" );
        }
    }

    /**
     * Returns the string representation of this object.
     * 
     * @return the string representation of this object.
     */
    public String toString()
    {
        final StringBuilder sb = new StringBuilder( EmailUser.class.getName() );
        sb.append( ": " );
        sb.append( getName() );
        sb.append( ", namespace=" );
        sb.append( pcGetnamespace( this ) );
        sb.append( ", party=" );
        sb.append( this.partyName == null ? "<none>" : this.partyName );
        return sb.toString();
    }

    // Compares the enabled flag, namespace, the party's primary key and the LIKE pattern; the raw
    // address, rank and disabled reason are ignored. Because the pattern upper-cases the domain,
    // addresses such as ab@cd and ab@CD compare equal, while ab@cd and AB@cd do not.
    public boolean equals( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals an EmailUser.
        if ( ( o == null ) || ( getClass() != o.getClass() ) )
        {
            return false;
        }

        final EmailUser emailUser = (EmailUser)o;

        //A missing party counts as OID 0.
        final long thisPartyOid = ( pcGetparty( this ) != null ? pcGetparty( this ).getJpaId() : 0 );
        // Reading each party through pcGetparty can make a managed instance load its lazy party
        // just to obtain the key.
        final long thatPartyOid = ( pcGetparty( emailUser ) != null ? pcGetparty( emailUser ).getJpaId() : 0 );

        // Namespace and pattern comparisons treat two nulls as equal and a null against a non-null
        // as unequal.
        return pcGetenabled( this ) == pcGetenabled( emailUser ) && ( ( pcGetnamespace( this ) != null ? pcGetnamespace( this ).equals( pcGetnamespace( emailUser ) )
: ( pcGetnamespace( emailUser ) == null ) ) && thisPartyOid == thatPartyOid && ( pcGetemailAddressPattern( this ) != null ? pcGetemailAddressPattern( this ).equals( pcGetemailAddressPattern( emailUser ) ) : ( pcGetemailAddressPattern( emailUser ) == null ) ) );

    }

    // Combines exactly the four values equals compares, party key (0 when absent), namespace,
    // pattern and enabled flag, so equal objects get equal hash codes.
    public int hashCode()
    {
        int result = ( pcGetparty( this ) != null ? Long.valueOf( pcGetparty( this ).getJpaId() ).hashCode() : 0 );
        result = 31 * result + ( pcGetnamespace( this ) != null ? pcGetnamespace( this ).hashCode() : 0 );
        result = 31 * result + ( pcGetemailAddressPattern( this ) != null ? pcGetemailAddressPattern( this ).hashCode() : 0 );
        result = 31 * result + ( pcGetenabled( this ) ? 1 : 0 );
        return result;
    }

    /**
     * Converts an email address specification with wildcards to a JPQL LIKE pattern.
     * 
     * @param emailAddress
     *            An email name within a namespace that allows wildcards : '*' and '?'
     * @return The JPQL LIKE pattern used to match the name.
     */
    public static String computePattern( String emailAddress )
    {

        // The domain is upper-cased before the wildcards are translated, so stored patterns always
        // carry an upper-case domain; a null address throws NullPointerException inside
        // normalizedEmailAddress.
        emailAddress = normalizedEmailAddress( emailAddress );

        // escape the LIKE wildcards, then translate the user wildcards into them
        emailAddress = emailAddress.replace( "_", "\\_" );
        // The literal LIKE wildcards '_' and '%' are escaped before '?' and '*' are translated;
        // doing it the other way round would also escape the '_' and '%' just produced. Example:
        // a_*@b?c becomes a_*@B?C, then a\_*@B?C, then a\_%@B_C.
        emailAddress = emailAddress.replace( "%", "\\%" );
        emailAddress = emailAddress.replace( "?", "_" );
        emailAddress = emailAddress.replace( "*", "%" );

        return emailAddress;
    }

    /**
     * Forces the domain to uppercase to simplify later case-insensitive matching; logs addresses without '@'.
     * 
     * @param emailAddress
     *            An email address, quite possibly still mixed case.
     * @return The normalized email address.
     */
    public static String normalizedEmailAddress( String emailAddress )
    {
        // Splits at the first '@', so in a@b@c the name is a and the domain b@c becomes B@C; the
        // name part keeps its case, for example Ab@cd becomes Ab@CD.
        if ( emailAddress.contains( "@" ) )
        {
            final String namePattern = emailAddress.substring( 0, emailAddress.indexOf( "@" ) );
            final String domainPattern = emailAddress.substring( emailAddress.indexOf( "@" ) + 1 );
            return namePattern + "@" + domainPattern.toUpperCase();
        }

        // Without an '@' the whole input is returned unchanged after the info log entry.
        final String namePattern = emailAddress;
        final String domainPattern = "";
        logger.info( "emailAddress missing '@', [" + emailAddress + "]" );

        return namePattern;
    }

    /**
     * Computes a rough rank of how specific the email address is: each literal character counts 100, each '?' 10
     * and each '*' 1, and characters from the '@' onwards are weighted by a factor of 1000.
     * 
     * @return A rough and ready rank of how specific the email address is.
     */
    private long computeRank()
    {
        // Worked example for ab*@x?: a and b give 100 each, '*' gives 1, the '@' switches the
        // weight to 1000 and itself counts as a literal, 100000, x adds 100000 and '?' adds 10000,
        // giving 210201. Any literal after the '@' therefore outweighs everything before it.
        long rank = 0;
        long sufix = 0x1;
        // Ranks the raw stored address rather than the normalized form; case changes nothing here,
        // since only the characters '@', '*' and '?' are treated specially. A null address throws
        // NullPointerException.
        for ( final char c : pcGetemailAddress( this ).toCharArray() )
        {
            if ( c == '@' )
            {
                // Setting the weight before the character checks means the '@' itself is scored
                // with the larger weight, as a literal.
                sufix = 1000;
            }
            if ( c == '*' )
            {
                rank += ( sufix * 1 );
            }
            else if ( c == '?' )
            {
                rank += ( sufix * 10 );
            }
            else
            {
                rank += ( sufix * 100 );
            }
        }
        return rank;
    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Turns a missing class into NoClassDefFoundError, an unchecked error, so the lazy class
    // lookups and the static initializer need no checked exception handling.
    static Class loadClass( final String s )
    {
        try
        {
            return Class.forName( s );
        }
        catch ( final ClassNotFoundException classnotfoundexception )
        {
            throw new NoClassDefFoundError( classnotfoundexception.getMessage() );
        }
    }

    // Resets all nine persistent fields to Java defaults; note that enabled becomes false here,
    // unlike the field initializer, and the transient partyName is left alone.
    protected void pcClearFields()
    {
        this.disabledReason = 0;
        this.emailAddress = null;
        this.emailAddressPattern = null;
        this.emailRank = 0L;
        this.enabled = false;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.namespace = null;
        this.party = null;
    }

    // Builds a fresh instance for OpenJPA, optionally cleared, attaches the given StateManager
    // directly and copies the primary key out of the LongId object id into jpaId.
    public PersistenceCapable pcNewInstance( final StateManager sm, final Object oid, final boolean clearFields )
    {
        // The no-argument constructor runs the field initializers first, so without clearFields
        // the new instance starts with enabled true.
        final EmailUser user = new EmailUser();
        if ( clearFields )
        {
            user.pcClearFields();
        }
        user.pcStateManager = sm;
        user.pcCopyKeyFieldsFromObjectId( oid );
        return user;
    }

    // Same as the variant above but leaves jpaId at its initial value because no object id is
    // supplied.
    public PersistenceCapable pcNewInstance( final StateManager sm, final boolean clearFields )
    {
        final EmailUser user = new EmailUser();
        if ( clearFields )
        {
            user.pcClearFields();
        }
        user.pcStateManager = sm;
        return user;
    }

    // Must stay equal to the length of pcFieldNames, pcFieldTypes and pcFieldFlags and to the
    // number of cases in the switches below.
    protected static int pcGetManagedFieldCount()
    {
        return 9;
    }

    @Override
    public void pcReplaceField( final int index )
    {
        // index is an absolute field index and j is relative to this class's fields. Anything below 0
        // or above 8 throws IllegalArgumentException.
        final int j = index - EmailUser.pcInheritedFieldCount;
        // Negative relative indices are rejected before the switch; any index not matched by a
        // case falls through to the exception after it.
        if ( j < 0 )
        {
            throw new IllegalArgumentException();
        }
        switch ( j )
        {
            case 0:
                // Each case pulls the value for its field from the StateManager, using the order
                // of pcFieldNames: 0 disabledReason, 1 emailAddress, 2 emailAddressPattern, 3
                // emailRank, 4 enabled, 5 jpaId, 6 jpaVersion, 7 namespace, 8 party.
                this.disabledReason = this.pcStateManager.replaceIntField( this, index );
                return;

            case 1:
                this.emailAddress = this.pcStateManager.replaceStringField( this, index );
                return;

            case 2:
                this.emailAddressPattern = this.pcStateManager.replaceStringField( this, index );
                return;

            case 3:
                this.emailRank = this.pcStateManager.replaceLongField( this, index );
                return;

            case 4:
                this.enabled = this.pcStateManager.replaceBooleanField( this, index );
                return;

            case 5:
                this.jpaId = this.pcStateManager.replaceLongField( this, index );
                return;

            case 6:
                this.jpaVersion = this.pcStateManager.replaceIntField( this, index );
                // Records that the version lock has been filled in, which pcIsDetached uses to
                // report a detached instance even when the version value itself is 0.
                this.pcVersionInit = true;
                return;

            case 7:
                this.namespace = this.pcStateManager.replaceStringField( this, index );
                return;

            case 8:
                this.party = (Party)this.pcStateManager.replaceObjectField( this, index );
                return;
        }
        throw new IllegalArgumentException();
    }

    // Applies pcReplaceField to each index in order; an invalid index stops the loop with the
    // fields before it already replaced.
    public void pcReplaceFields( final int indices[] )
    {
        for ( int i = 0; i < indices.length; i++ )
        {
            pcReplaceField( indices[i] );
        }
    }

    // The reverse of pcReplaceField: each case hands the current raw field value to the
    // StateManager, with the same index mapping and the same rejection of out-of-range indices.
    public void pcProvideField( final int index )
    {
        final int j = index - EmailUser.pcInheritedFieldCount;
        if ( j < 0 )
        {
            throw new IllegalArgumentException();
        }
        switch ( j )
        {
            case 0:
                this.pcStateManager.providedIntField( this, index, this.disabledReason );
                return;

            case 1:
                this.pcStateManager.providedStringField( this, index, this.emailAddress );
                return;

            case 2:
                this.pcStateManager.providedStringField( this, index, this.emailAddressPattern );
                return;

            case 3:
                this.pcStateManager.providedLongField( this, index, this.emailRank );
                return;

            case 4:
                this.pcStateManager.providedBooleanField( this, index, this.enabled );
                return;

            case 5:
                this.pcStateManager.providedLongField( this, index, this.jpaId );
                return;

            case 6:
                this.pcStateManager.providedIntField( this, index, this.jpaVersion );
                return;

            case 7:
                this.pcStateManager.providedStringField( this, index, this.namespace );
                return;

            case 8:
                this.pcStateManager.providedObjectField( this, index, this.party );
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields( final int indices[] )
    {
        for ( int i = 0; i < indices.length; i++ )
        {
            pcProvideField( indices[i] );
        }
    }

    // Copies raw field values from another instance with no StateManager notification;
    // pcCopyFields is the entry point that checks both instances first.
    protected void pcCopyField( final EmailUser user, final int index )
    {
        final int j = index - EmailUser.pcInheritedFieldCount;
        if ( j < 0 )
        {
            throw new IllegalArgumentException();
        }
        switch ( j )
        {
            case 0:
                this.disabledReason = user.disabledReason;
                return;

            case 1:
                this.emailAddress = user.emailAddress;
                return;

            case 2:
                this.emailAddressPattern = user.emailAddressPattern;
                return;

            case 3:
                this.emailRank = user.emailRank;
                return;

            case 4:
                this.enabled = user.enabled;
                return;

            case 5:
                this.jpaId = user.jpaId;
                return;

            case 6:
                this.jpaVersion = user.jpaVersion;
                return;

            case 7:
                this.namespace = user.namespace;
                return;

            case 8:
                this.party = user.party;
                return;
        }
        throw new IllegalArgumentException();
    }

    // Both instances must share the same StateManager, and it must not be null; the mismatch check
    // comes first, so two unmanaged instances fail with IllegalStateException and two with
    // different managers with IllegalArgumentException.
    public void pcCopyFields( final Object obj, final int indices[] )
    {
        final EmailUser user = (EmailUser)obj;
        if ( user.pcStateManager != this.pcStateManager )
        {
            throw new IllegalArgumentException();
        }
        if ( this.pcStateManager == null )
        {
            throw new IllegalStateException();
        }
        for ( int i = 0; i < indices.length; i++ )
        {
            pcCopyField( user, indices[i] );
        }
    }

    // Every status and context query in this block falls back to a fixed answer (null, false or
    // no-op) when the instance is not managed, and otherwise delegates to the StateManager.
    public Object pcGetGenericContext()
    {
        if ( this.pcStateManager == null )
        {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        if ( this.pcStateManager == null )
        {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted()
    {
        if ( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty()
    {
        if ( pcStateManager == null )
        {
            return false;
        }
        else
        {
            // RedefinitionHelper.dirtyCheck runs against the StateManager before isDirty is asked.
            final StateManager statemanager = pcStateManager;
            RedefinitionHelper.dirtyCheck( statemanager );
            return statemanager.isDirty();
        }
    }

    @Override
    public boolean pcIsNew()
    {
        if ( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent()
    {
        if ( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional()
    {
        if ( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if ( pcStateManager == null )
        {
            return false;
        }
        return pcStateManager.serializing();
    }

    @Override
    public void pcDirty( final String fieldName )
    {
        if ( pcStateManager == null )
        {
            return;
        }
        else
        {
            pcStateManager.dirty( fieldName );
            return;
        }
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    @Override
    public Object pcGetVersion()
    {
        if ( this.pcStateManager == null )
        {
            // Without a StateManager the version is read straight from the field and boxed, so an
            // unmanaged instance reports its local jpaVersion.
            return new Integer( this.jpaVersion );
        }
        else
        {
            return this.pcStateManager.getVersion();
        }
    }

    @Override
    public synchronized void pcReplaceStateManager( final StateManager sm ) throws SecurityException
    {
        // An existing StateManager decides what replaces it, so a managed instance cannot simply
        // be handed a new manager; only an unmanaged instance takes the argument as is. The method
        // is synchronized so that two threads cannot both see a null manager and each install
        // their own.
        if ( this.pcStateManager != null )
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager( sm );
            return;
        }
        else
        {
            this.pcStateManager = sm;
            return;
        }
    }

    // Copying the key into an object id is not supported for this class; both variants always
    // throw InternalException.
    @Override
    public void pcCopyKeyFieldsToObjectId( final FieldSupplier supplier, final Object oid )
    {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId( final Object oid )
    {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId( final FieldConsumer consumer, final Object oid )
    {
        // The oid must be a LongId; its value is handed to the consumer as field 5, which is jpaId
        // in pcFieldNames order.
        final LongId longid = (LongId)oid;
        consumer.storeLongField( 5 + EmailUser.pcInheritedFieldCount, longid.getId() );
    }

    public void pcCopyKeyFieldsFromObjectId( final Object oid )
    {
        // Same as above but writes jpaId directly, bypassing the StateManager; pcNewInstance
        // relies on this while the new instance is being set up.
        final LongId longid = (LongId)oid;
        jpaId = longid.getId();
    }

    @Override
    public Object pcNewObjectIdInstance( final Object oid )
    {
        // Builds a LongId from a string form; the argument must be a String or the cast fails with
        // ClassCastException. The class reference is loaded once and cached in emailUserClass.
        return new LongId(
                EmailUser.emailUserClass != null ? EmailUser.emailUserClass : ( EmailUser.emailUserClass =
                        EmailUser.loadClass( "com.elronor.collaboration.transport.email.EmailUser" ) ), (String)oid );
    }

    @Override
    public Object pcNewObjectIdInstance()
    {
        // Builds a LongId from the current jpaId, which is 0 for an instance that has not been
        // persisted.
        return new LongId(
                EmailUser.emailUserClass != null ? EmailUser.emailUserClass : ( EmailUser.emailUserClass =
                        EmailUser.loadClass( "com.elronor.collaboration.transport.email.EmailUser" ) ), jpaId );
    }

    // Each pc getter reads the field directly when unmanaged; when managed it first reports the
    // access with the absolute field index so that the StateManager can load the value, then
    // returns the field.
    private static final int pcGetdisabledReason( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.disabledReason;
        }
        final int i = EmailUser.pcInheritedFieldCount + 0;
        user.pcStateManager.accessingField( i );
        return user.disabledReason;
    }

    // Each pc setter writes the field directly when unmanaged; when managed it passes the old and
    // new values to the StateManager and does not assign the field itself, so the value arrives
    // only if the manager writes it back through pcReplaceField.
    private static final void pcSetdisabledReason( final EmailUser user, final int value )
    {
        if ( user.pcStateManager == null )
        {
            user.disabledReason = value;
            return;
        }
        else
        {
            user.pcStateManager.settingIntField( user, EmailUser.pcInheritedFieldCount + 0, user.disabledReason, value, 0 );
            return;
        }
    }

    private static final String pcGetemailAddress( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.emailAddress;
        }
        final int i = EmailUser.pcInheritedFieldCount + 1;
        user.pcStateManager.accessingField( i );
        return user.emailAddress;
    }

    private static final void pcSetemailAddress( final EmailUser user, final String value )
    {
        if ( user.pcStateManager == null )
        {
            user.emailAddress = value;
            return;
        }
        else
        {
            user.pcStateManager.settingStringField( user, EmailUser.pcInheritedFieldCount + 1, user.emailAddress, value, 0 );
            return;
        }
    }

    private static final String pcGetemailAddressPattern( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.emailAddressPattern;
        }
        final int i = EmailUser.pcInheritedFieldCount + 2;
        user.pcStateManager.accessingField( i );
        return user.emailAddressPattern;
    }

    private static final void pcSetemailAddressPattern( final EmailUser user, final String value )
    {
        if ( user.pcStateManager == null )
        {
            user.emailAddressPattern = value;
            return;
        }
        else
        {
            user.pcStateManager.settingStringField( user, EmailUser.pcInheritedFieldCount + 2, user.emailAddressPattern, value, 0 );
            return;
        }
    }

    private static final long pcGetemailRank( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.emailRank;
        }
        final int i = EmailUser.pcInheritedFieldCount + 3;
        user.pcStateManager.accessingField( i );
        return user.emailRank;
    }

    private static final void pcSetemailRank( final EmailUser user, final long value )
    {
        if ( user.pcStateManager == null )
        {
            user.emailRank = value;
            return;
        }
        else
        {
            user.pcStateManager.settingLongField( user, EmailUser.pcInheritedFieldCount + 3, user.emailRank, value, 0 );
            return;
        }
    }

    private static final boolean pcGetenabled( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.enabled;
        }
        final int i = EmailUser.pcInheritedFieldCount + 4;
        user.pcStateManager.accessingField( i );
        return user.enabled;
    }

    private static final void pcSetenabled( final EmailUser user, final boolean value )
    {
        if ( user.pcStateManager == null )
        {
            user.enabled = value;
            return;
        }
        else
        {
            user.pcStateManager.settingBooleanField( user, EmailUser.pcInheritedFieldCount + 4, user.enabled, value, 0 );
            return;
        }
    }

    private static final long pcGetjpaId( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.jpaId;
        }
        final int i = EmailUser.pcInheritedFieldCount + 5;
        user.pcStateManager.accessingField( i );
        return user.jpaId;
    }

    private static final void pcSetjpaId( final EmailUser user, final long value )
    {
        if ( user.pcStateManager == null )
        {
            user.jpaId = value;
            return;
        }
        else
        {
            user.pcStateManager.settingLongField( user, EmailUser.pcInheritedFieldCount + 5, user.jpaId, value, 0 );
            return;
        }
    }

    private static final int pcGetjpaVersion( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.jpaVersion;
        }
        final int i = EmailUser.pcInheritedFieldCount + 6;
        user.pcStateManager.accessingField( i );
        return user.jpaVersion;
    }

    private static final void pcSetjpaVersion( final EmailUser user, final int value )
    {
        // Only the unmanaged path marks the version as initialized; on the managed path
        // pcReplaceField does this if the manager writes the value back.
        if ( user.pcStateManager == null )
        {
            user.jpaVersion = value;
            user.pcVersionInit = true;
            return;
        }
        else
        {
            user.pcStateManager.settingIntField( user, EmailUser.pcInheritedFieldCount + 6, user.jpaVersion, value, 0 );
            return;
        }
    }

    private static final String pcGetnamespace( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.namespace;
        }
        final int i = EmailUser.pcInheritedFieldCount + 7;
        user.pcStateManager.accessingField( i );
        return user.namespace;
    }

    private static final void pcSetnamespace( final EmailUser user, final String value )
    {
        if ( user.pcStateManager == null )
        {
            user.namespace = value;
            return;
        }
        else
        {
            user.pcStateManager.settingStringField( user, EmailUser.pcInheritedFieldCount + 7, user.namespace, value, 0 );
            return;
        }
    }

    private static final Party pcGetparty( final EmailUser user )
    {
        if ( user.pcStateManager == null )
        {
            return user.party;
        }
        final int i = EmailUser.pcInheritedFieldCount + 8;
        user.pcStateManager.accessingField( i );
        return user.party;
    }

    private static final void pcSetparty( final EmailUser user, final Party party )
    {
        if ( user.pcStateManager == null )
        {
            user.party = party;
            return;
        }
        else
        {
            user.pcStateManager.settingObjectField( user, EmailUser.pcInheritedFieldCount + 8, user.party, party, 0 );
            return;
        }
    }

    @Override
    public Boolean pcIsDetached()
    {
        // With a StateManager attached its answer is final; otherwise the checks below use local
        // evidence in turn: a detached state other than DESERIALIZED, a non-zero version, or a
        // version that has been set.
        if ( this.pcStateManager != null )
        {
            if ( this.pcStateManager.isDetached() )
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        if ( ( this.pcGetDetachedState() != null ) && ( this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED ) )
        {
            return Boolean.TRUE;
        }
        if ( this.jpaVersion != 0 )
        {
            return Boolean.TRUE;
        }
        if ( this.pcVersionInit )
        {
            return Boolean.TRUE;
        }
        // Null means the local state cannot tell whether the instance is detached, and the
        // decision is left to OpenJPA.
        return null;
    }

    @Override
    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    @Override
    public void pcSetDetachedState( final Object obj )
    {
        this.pcDetachedState = obj;
    }

    @Override
    public void readExternal( final ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state,
        // StateManager, then the nine fields in pcFieldNames order; changing either method alone
        // corrupts the stream.
        pcReadUnmanaged( in );
        pcSetDetachedState( in.readObject() );
        // Goes through pcReplaceStateManager, so on a fresh instance the value read, which the
        // unmanaged write path sends as null, becomes the StateManager.
        pcReplaceStateManager( (StateManager)in.readObject() );
        this.disabledReason = in.readInt();
        this.emailAddress = (String)in.readObject();
        this.emailAddressPattern = (String)in.readObject();
        this.emailRank = in.readLong();
        this.enabled = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.namespace = (String)in.readObject();
        this.party = (Party)in.readObject();
    }

    protected void pcReadUnmanaged( final ObjectInput in ) throws IOException, ClassNotFoundException
    {
    }

    @Override
    public void writeExternal( final ObjectOutput out ) throws IOException
    {
        pcWriteUnmanaged( out );
        if ( this.pcStateManager != null )
        {
            // When the StateManager reports that it wrote the detached form itself, nothing more
            // is written here.
            if ( this.pcStateManager.writeDetached( out ) )
            {
                return;
            }
        }
        else
        {
            // An unmanaged instance writes its detached state and a null StateManager ahead of the
            // fields, matching what readExternal reads next.
            out.writeObject( this.pcGetDetachedState() );
            out.writeObject( (StateManager)null );
        }
        out.writeInt( this.disabledReason );
        out.writeObject( this.emailAddress );
        out.writeObject( this.emailAddressPattern );
        out.writeLong( this.emailRank );
        out.writeBoolean( this.enabled );
        out.writeLong( this.jpaId );
        out.writeInt( this.jpaVersion );
        out.writeObject( this.namespace );
        out.writeObject( this.party );
    }

    protected void pcWriteUnmanaged( final ObjectOutput out ) throws IOException
    {
    }

    // Lazily filled class references used by the static initializer and pcNewObjectIdInstance, so
    // each class is looked up through loadClass only once.
    private static Class stringClass;
    private static Class partyClass;
    private static Class emailUserClass;
    private static int pcInheritedFieldCount;
    // The index of each name is the relative field index used by every switch, the pc accessors
    // and the serialization order; the types and flags arrays are parallel to it.
    private static String pcFieldNames[] = { "disabledReason", "emailAddress", "emailAddressPattern", "emailRank",
            "enabled", "jpaId", "jpaVersion", "namespace", "party" };
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[] = { 26, 26, 26, 26, 26, 26, 21, 26, 21 };
    private static Class pcPCSuperclass = null;
    // Transient bookkeeping for OpenJPA: whether the version has been set, the attached
    // StateManager, and the detached state object; none of it is part of the persistent field
    // list.
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    static
    {
        // The entries follow pcFieldNames order: int, String, String, long, boolean, long, int,
        // String, Party.
        EmailUser.pcFieldTypes = (
                new Class[] {
                        Integer.TYPE, EmailUser.stringClass != null ? EmailUser.stringClass : ( EmailUser.stringClass = EmailUser.loadClass(
                                "java.lang.String" ) ),
                        EmailUser.stringClass != null ? EmailUser.stringClass : ( EmailUser.stringClass = EmailUser.loadClass(
                                "java.lang.String" ) ), java.lang.Long.TYPE, java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Integer.TYPE,
                        EmailUser.stringClass != null ? EmailUser.stringClass : ( EmailUser.stringClass = EmailUser.loadClass(
                                "java.lang.String" ) ), EmailUser.partyClass != null ? EmailUser.partyClass : ( EmailUser.partyClass = EmailUser.loadClass(
                                "com.elronor.collaboration.Party" ) ) } );
        // Registers the class metadata with OpenJPA together with a prototype instance. This block
        // must stay after the pcFieldNames and pcFieldFlags declarations, because static
        // initializers run in text order and moving it above them would register null arrays.
        PCRegistry.register(
                EmailUser.emailUserClass != null ? EmailUser.emailUserClass : ( EmailUser.emailUserClass =
                        EmailUser.loadClass(
                                "com.elronor.collaboration.transport.email.EmailUser" ) ), EmailUser.pcFieldNames, EmailUser.pcFieldTypes, EmailUser.pcFieldFlags, EmailUser.pcPCSuperclass, "EmailUser", new EmailUser() );
    }
}

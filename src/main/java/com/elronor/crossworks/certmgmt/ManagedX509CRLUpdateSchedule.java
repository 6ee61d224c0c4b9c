/*
 * Persists, for each CRL distribution point URL, a schedule that decides when to download that
 * URL's certificate revocation list and records how each try ended. The static getInstance
 * overloads find or create one schedule per URL under a cluster-wide token, so concurrent callers
 * share one row. update and updateAll check the enabled flag and the timing. primUpdateNow then
 * reads the CRL over LDAP or a stream, caches it through the JDBC certificate store as lastCRL,
 * and sets the attempt, success and status fields that drive the next timing decision. Every field
 * access goes through static pcGet/pcSet accessors, so an attached OpenJPA state manager sees each
 * load and change.
 */
package com.elronor.crossworks.certmgmt;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;
import com.elronor.util.http.HttpBuilderFactory;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStoreException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PersistenceException;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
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
 * Represents a schedule (update period, etc.) for updating an X509CRL (certificate revocation
 * list).
 */
@Entity
@Table(name = "CRLUpdateSchedules")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
                  justification = "these findbugs are in the OpenJPA code, "
                                  + "not fixable from our code.")
public class ManagedX509CRLUpdateSchedule implements PersistenceCapable
{
    private static final Logger logger = Logger.getLogger( ManagedX509CRLUpdateSchedule.class );

    // Database identity, assigned on persist; getJpaId reads it through the state manager, and
    // pcCopyKeyFieldsFromObjectId fills it from a LongId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version kept by JPA; pcIsDetached also treats a non-zero value here as a
    // sign of a detached instance.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /**
     * UpdateSchedule enabled or not
     */
    @Column(name = "Enabled")
    private boolean enabled;

    /**
     * Fully qualified URLString
     */
    @Column(name = "URL")
    private String url;

    /**
     * Last update time (in milliseconds from epoch)
     */
    @Column(name = "LastUpdateAttempt")
    private long lastUpdateAttempt;

    /** Last update success timestamp */
    @Column(name = "LastUpdateSuccess")
    private long lastUpdateSuccess;

    /**
     * Time between updates (in milliseconds)
     */
    @Column(name = "UpdatePeriod")
    private long updatePeriod;

    /**
     * True if the schedule is update using the updatePeriod. If set to false, the schedule
     * update is performed from the crl expiration time
     */
    @Column(name = "PeriodicUpdate")
    private boolean periodicUpdate;

    /**
     * Status message from last update
     */
    @Column(name = "Status", length = 250)
    private String status;

    // The CRL most recently cached for this URL; nowIsTimeToUpdate reads its next-update time when
    // scheduling is not periodic. Cascade PERSIST means persisting the schedule also persists a
    // new CRL set here.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "LastCRLOID")
    private ManagedX509CRL lastCRL;

    /**
     * Create an instance for the given URL string.
     *
     * @param url A distribution point URL as a String
     */
    protected ManagedX509CRLUpdateSchedule(final String url, final boolean enabled,
                                           final long updatePeriod, final boolean periodicUpdate,
                                           final ManagedX509CRL crl)
    {
        // Zero timestamps mean no attempt and no success yet, so didLastUpdateSucceeded returns
        // false and a periodic schedule is due at once, because any current time is at least 0
        // plus the period.
        this.url = url;
        this.enabled = enabled;
        this.lastUpdateSuccess = 0L;
        this.lastUpdateAttempt = 0L;
        this.updatePeriod = updatePeriod;
        this.periodicUpdate = periodicUpdate;
        this.status = null;
        this.lastCRL = crl;
    }

    /**
     * @return jpaId
     */
    public long getJpaId()
    {
        // Read through the accessor so a lazily loaded instance is populated before the id is
        // returned.
        return pcGetjpaId( this );
    }

    /**
     * @return jpaVersion
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion( this );
    }

    /**
     * Get the one representative instance by the given URL string. Try to find an existing one in
     * the database. If not found, create and save a new instance.
     *
     * @param url A distribution point URL as a String
     *
     * @return ManagedX509CRlUpdateSchedule
     */
    public static ManagedX509CRLUpdateSchedule getInstance(final String url)
    {
        // Passing no CRL makes a newly created schedule default to periodic updating.
        return getInstance(url, null);
    }

    /**
     * Get an instance of this class from a managed X509 CRL
     *
     * @param timedCRL managed X509 CRL
     *
     * @return ManagedX509CRLUpdateSchedule instance
     */
    public static ManagedX509CRLUpdateSchedule getInstance(final ManagedX509CRL timedCRL)
    {
        // Both checks run before any lookup, so a CRL without a usable distribution point never
        // reaches the database or the token manager.
        if (timedCRL == null)
        {
            throw new IllegalArgumentException( "Unable to create instance with null CRL" );
        }
        if (StringUtils.isBlank( timedCRL.getDistributionPoint() ))
        {
            throw new IllegalArgumentException(
              "Unable to create instance with CRL without distribution point" );
        }
        // The CRL is passed along so that a schedule created for it starts with it as lastCRL, and
        // its next-update time decides the periodic flag.
        final String url = timedCRL.getDistributionPoint();
        return ManagedX509CRLUpdateSchedule.getInstance( url, timedCRL );
    }

    /**
     * Get the one representative instance by the given URL string. Try to find an existing one in
     * the database. If not found, create and save a new instance.
     *
     * @param url String A distribution point url
     * @param crl ManagedX509 Crl object cached
     *
     * @return ManagedX509CRlUpdateSchedule
     */
    private static ManagedX509CRLUpdateSchedule getInstance(final String url,
                                                            final ManagedX509CRL crl)
    {
        // Only null is rejected here; an empty or blank URL still gets its own schedule row.
        if (url == null)
        {
            throw new IllegalArgumentException( "Unable to create instance with null url string" );
        }

        final EntityManager em = ManagedX509CRLUpdateSchedule.getEntityManager();

        // The token name is per URL, so two callers asking for the same URL serialize, while
        // different URLs proceed in parallel.
        final String name = ManagedX509CRLUpdateSchedule.TOKEN_SYNC_NAME + url;

        // The first lookup runs without the token, so the common case of an existing schedule
        // costs no cluster coordination.
        ManagedX509CRLUpdateSchedule schedule = ManagedX509CRLUpdateSchedule.findInstanceByUrl( url );
        if (schedule == null)
        {
            // With a transaction already open, the token is bound to a handle on this entity
            // manager; otherwise a plain token is taken and must be returned in the finally block
            // below.
            if (em.getTransaction().isActive())
            {
                TokenManager.getInstance().getToken( name, new KodoTransactionHandle( em ) );
            }
            else
            {
                TokenManager.getInstance().getToken( name );
            }
            try
            {
                // Second lookup under the token: another node or thread may have created the row
                // between the first lookup and taking the token, and creating it again would give
                // the URL two schedules.
                schedule = ManagedX509CRLUpdateSchedule.findInstanceByUrl( url );

                if (schedule == null)
                {
                    boolean periodicUpdate = true;
                    if (crl != null)
                    {
                        // A CRL whose next update equals END_OF_TIME gives no expiry to schedule
                        // from, so it gets periodic updating; any other CRL is refreshed relative
                        // to its expiry. New schedules always start disabled with the four-hour
                        // default period.
                        periodicUpdate =
                          crl.getNextUpdate().equals( X509CRLSelector.END_OF_TIME );
                    }
                    schedule =
                      new ManagedX509CRLUpdateSchedule( url, false, ManagedX509CRLUpdateSchedule.DEFAULT_UPDATE_PERIOD,
                                                        periodicUpdate, crl );
                    schedule.store();
                }
            }
            finally
            {
                // The transaction state is checked again after store(), which runs its own begin
                // and commit. The plain token is returned only on the non-transactional path.
                if (!em.getTransaction().isActive())
                {
                    TokenManager.getInstance().returnToken( name );
                }
            }
        }
        return schedule;
    }

    /**
     * Get an instance of this class from a managed X509
     * certificate
     *
     * @param cert X509 certificate
     *
     * @return ManagedX509CRLUpdateSchedule instance
     */
    public static ManagedX509CRLUpdateSchedule getInstance(final X509Certificate cert)
    {
        // Only the first distribution point of the certificate is used; a certificate without one
        // yields null rather than an exception.
        URL distPointUrl;
        distPointUrl = cert.getFirstCrlDistributionPointUrl();
        ManagedX509CRLUpdateSchedule returnValue = null;
        if (distPointUrl != null)
        {
            returnValue = ManagedX509CRLUpdateSchedule.getInstance( distPointUrl.toString() );
        }

        return returnValue;
    }

    /**
     * Get the instance by the given id. Null if not found
     *
     * @param id Long id of the instance
     *
     * @return The instance found or null if not found
     */
    public static ManagedX509CRLUpdateSchedule getInstance(final Long id)
    {
        // A PersistenceException is logged and turned into null, so callers cannot tell a lookup
        // failure from a missing id.
        ManagedX509CRLUpdateSchedule returnValue = null;
        try
        {
            returnValue =
              ManagedX509CRLUpdateSchedule.getEntityManager()
                                          .find( ManagedX509CRLUpdateSchedule.class, id );
        }
        catch (PersistenceException e)
        {
            logger.warn( "Unable to retrieve CRL update schedule with id " + id, e );
        }

        return returnValue;
    }

    /**
     * Return an array of instances of ManagedX509CRlUpdateSchedule objects in the database
     *
     * @return An array of ManagedX509CRlUpdateSchedule instances.
     */
    public static ManagedX509CRLUpdateSchedule[] getInstances()
    {
        // The query has no conditions, so it returns every schedule row; an empty table gives an
        // empty array, not null.
        final List<ManagedX509CRLUpdateSchedule> instances =
          PersistenceUtil.createLegacyQuery( ManagedX509CRLUpdateSchedule.getEntityManager(),
                                             ManagedX509CRLUpdateSchedule.class ).execute();
        return instances.toArray( new ManagedX509CRLUpdateSchedule[instances.size()] );
    }

    /**
     * Find this instance by a URL string
     *
     * @param url Distribution point URL
     *
     * @return ManagedX509CRLUpdateSchedule instance
     */
    @SuppressWarnings("unchecked")
    public static ManagedX509CRLUpdateSchedule findInstanceByUrl(final String url)
    {
        // Exact match on the stored url field. findOnly gives the single match, and getInstance
        // treats a null result as not found.
        final LegacyQuery query =
          PersistenceUtil.createLegacyQuery( ManagedX509CRLUpdateSchedule.getEntityManager(),
                                             ManagedX509CRLUpdateSchedule.class );
        query.appendEQ( "url", url );
        return (ManagedX509CRLUpdateSchedule) query.findOnly();
    }

    /**
     * Get the identification value
     *
     * @return String
     */
    public String getId()
    {
        // This string is the datastore object id; primUpdateNow builds its per-schedule token name
        // from it, unlike getInstance, which builds its token name from the URL.
        final DataStoreIdentity id = DataStoreIdentity.getDataStoreIdentity( this );
        return String.valueOf( id.getObjectId() );
    }

    /**
     * Gets the value of periodically update the CRL
     *
     * @return enabled true if the schedule is happening, false otherwise
     */
    public boolean isEnabled()
    {
        return pcGetenabled( this );
    }

    /**
     * Set the value of periodically running update on CRL
     *
     * @param enabled True or False
     */
    public void setEnabled(final boolean enabled)
    {
        pcSetenabled( this, enabled );
    }

    /**
     * Gets the last time an update action was attempted
     *
     * @return Date
     */
    public Date getLastUpdateAttempt()
    {
        // A stored value of 0 comes back as the epoch date, not null, for a schedule never
        // attempted.
        return new Date( pcGetlastUpdateAttempt( this ) );
    }

    /**
     * Sets the time when an attempt was made to update CRL
     *
     * @param date A Date object
     */
    protected void setLastUpdateAttempt(final Date date)
    {
        // Stores milliseconds since the epoch; a null date throws NullPointerException before
        // anything is written.
        pcSetlastUpdateAttempt( this, date.getTime() );
    }

    /**
     * Gets the time when last update action was made to update CRL
     *
     * @return Date
     */
    public Date getLastUpdateSuccess()
    {
        return new Date( pcGetlastUpdateSuccess( this ) );
    }

    /**
     * Sets the time when an update was made to update CRL
     *
     * @param date A Date object
     */
    protected void setLastUpdateSuccess(final Date date)
    {
        pcSetlastUpdateSuccess( this, date.getTime() );
    }

    /**
     * Get the update period. It is measured in hours
     *
     * @return int update period value
     */
    public int getUpdatePeriod()
    {
        // The stored value is in milliseconds and integer division truncates: the default
        // 14,400,000 ms gives 4, while 5,400,000 ms (90 minutes) gives 1.
        return (int) (pcGetupdatePeriod( this ) / ManagedX509CRLUpdateSchedule.MILLISECONDS_PER_HOUR);

    }

    /**
     * Set the update period. The update period is measured in hours
     *
     * @param updatePeriod update period in hours
     */
    public void setUpdatePeriod(final int updatePeriod)
    {
        // The multiplication is done in long, so 1000 hours becomes 3,600,000,000 ms, which would
        // exceed the int range. Negative hours are not rejected.
        pcSetupdatePeriod( this, ((long) updatePeriod) * ManagedX509CRLUpdateSchedule.MILLISECONDS_PER_HOUR );
    }

    /**
     * True if periodic update, false if updating as the crls expiration approaches.
     *
     * @return true if the update is based on the update period
     */
    public boolean isPeriodicUpdate()
    {
        return pcGetperiodicUpdate( this );
    }

    /**
     * True if periodic update based on update period, false if based on crls expiration time
     */
    public void setPeriodicUpdate(final boolean periodicUpdate)
    {
        pcSetperiodicUpdate( this, periodicUpdate );
    }

    /**
     * Determine if last attempted CRL update succeeded or not
     *
     * @return boolean
     */
    public boolean didLastUpdateSucceeded()
    {
        // Succeeds only when an attempt exists and the success stamp equals it. primUpdateNow
        // writes the same captured time to both on success, and only the attempt on failure, so
        // any failure after a success makes them differ.
        return pcGetlastUpdateAttempt( this ) != 0L
               && pcGetlastUpdateAttempt( this ) == pcGetlastUpdateSuccess( this );
    }

    /**
     * Gets the status message
     *
     * @return String status message
     */
    public String getStatus()
    {
        return pcGetstatus( this );
    }

    /**
     * Sets the status message
     *
     * @param status String status message
     */
    protected void setStatus(final String status)
    {
        pcSetstatus( this, status );
    }

    /**
     * Get the URL String
     *
     * @return String distribution point
     */
    public String getUrl()
    {
        return pcGeturl( this );
    }

    /**
     * Sets the URL string
     *
     * @param url distribution point
     */
    public void setUrl(final String url)
    {
        pcSeturl( this, url );
    }

    /**
     * @return The managed X509 CRL associated with this schedule
     */
    public ManagedX509CRL getLastCRL()
    {
        return pcGetlastCRL( this );
    }

    /**
     * Store this instance to persistence
     */
    public void store()
    {
        // Wraps persist in its own begin and commit on the entity manager bound to this object. A
        // JPA EntityTransaction throws IllegalStateException from begin when it is already active.
        final EntityManager manager = DataStoreUtil.getEntityManager( this );
        manager.getTransaction().begin();
        manager.persist( this );
        manager.getTransaction().commit();
    }

    /**
     * Delete this and all managed CRl's stored in the database
     *
     * @exception CRLManagementException Error deleting the managed CRLs
     */
    public void delete()
      throws CRLManagementException
    {
        // With no entity manager for this object, the method returns without removing anything,
        // including the cached CRLs.
        final EntityManager manager = PersistenceUtil.getEntityManager( this );
        if (manager == null)
        {
            return;
        }
        // The URL is read before the schedule is removed, and the cached CRLs for that
        // distribution point are deleted only after the removal commits.
        final String distributionPoint = pcGeturl( this );

        manager.getTransaction().begin();
        manager.remove( this );
        manager.getTransaction().commit();

        ManagedX509CRL.deleteAll( distributionPoint );
    }

    /**
     * Update the CRls in memory and in the database
     */
    public void updateNow()
    {
        // A mandatory update skips the timing check and the enabled flag, so it downloads even for
        // a disabled schedule.
        this.updateNow( true );
    }

    private void updateNow(final boolean isMandatoryUpdate)
    {
        // The time check applies only to non-mandatory calls; update() has already checked the
        // time once before calling here with false.
        if (!isMandatoryUpdate && !nowIsTimeToUpdate())
        {
            return;
        }

        primUpdateNow();
    }

    /**
     * This method is where the work is done in terms of attempting to get the CRL and updating the
     * object
     */
    private void primUpdateNow()
    {
        // One timestamp serves as both attempt and success time, which lets didLastUpdateSucceeded
        // compare them for equality.
        final long lastUpdateAttemptTemp = System.currentTimeMillis();
        final EntityManager em = ManagedX509CRLUpdateSchedule.getEntityManager();
        // A null localTransaction marks the caller-owned transaction path; a non-null one means
        // this method begins and commits the transaction itself.
        final EntityTransaction localTransaction =
          em.getTransaction().isActive() ? null : em.getTransaction();

        // The token name uses the schedule id, not the URL, so concurrent updates of the same
        // schedule serialize without sharing getInstance's creation token.
        final String localToken = ManagedX509CRLUpdateSchedule.TOKEN_SYNC_NAME + this.getId();

        try
        {
            try
            {
                // The initiated event is published before the token is taken, so a failure while
                // taking the token still ends as an UpdateFailed event with a status.
                Event.publish( EventType.Administration_Configuration_CrlManagement_UpdateInitiated,
                               this.getExtendedEventContent( pcGeturl( this ) ) );

                if (localTransaction == null)
                {
                    TokenManager.getInstance().getToken( localToken,
                                                         new KodoTransactionHandle( em ) );
                }
                else
                {
                    TokenManager.getInstance().getToken( localToken );
                    localTransaction.begin();
                }

                // Reading and caching happen inside the token and transaction, so lastCRL, the
                // success time and the cleared status change together; a null status marks the
                // latest run as clean.
                final X509CRL crlObj = this.readCrl();
                pcSetlastCRL( this, this.manageCrl( crlObj ) );
                pcSetlastUpdateSuccess( this, lastUpdateAttemptTemp );
                pcSetstatus( this, null );
                Event.publish( EventType.Administration_Configuration_CrlManagement_UpdateCompleted,
                               this.getExtendedEventContent( pcGeturl( this ) ) );
            }
            catch (UnknownHostException e)
            {
                // UnknownHostException is a subclass of IOException, so this catch must come
                // before the IOException one or lookup failures would be reported as "I/O error".
                // The message is appended only when non-blank, e.g. "Unknown host: crl.example".
                pcSetstatus( this, "Unknown host" );
                if (!StringUtils.isBlank( e.getMessage() ))
                {
                    pcSetstatus( this, pcGetstatus( this ) + ": " + e.getMessage() );
                }
                logger.warn( "Unable to update CRL from " + pcGeturl( this ), e );
                Event.publish( EventType.Administration_Configuration_CrlManagement_UpdateFailed,
                               this.getExtendedEventContent( pcGeturl( this ), pcGetstatus( this ) ) );
            }
            catch (IOException e)
            {
                // A malformed URL string also lands here, since MalformedURLException is an
                // IOException thrown when readCrl builds the URL.
                pcSetstatus( this, "I/O error" );
                if (!StringUtils.isBlank( e.getMessage() ))
                {
                    pcSetstatus( this, pcGetstatus( this ) + ": " + e.getMessage() );
                }
                logger.warn( "Unable to update CRL from " + pcGeturl( this ), e );
                Event.publish( EventType.Administration_Configuration_CrlManagement_UpdateFailed,
                               this.getExtendedEventContent( pcGeturl( this ), pcGetstatus( this ) ) );
            }
            catch (Exception e)
            {
                // Every other failure, such as CertStoreException when LDAP returns no CRL or a
                // parsing error, records the exception's toString, which includes its class name.
                pcSetstatus( this, "Update error: " + e.toString() );
                logger.warn( "Unable to update CRL from " + pcGeturl( this ), e );
                Event.publish( EventType.Administration_Configuration_CrlManagement_UpdateFailed,
                               this.getExtendedEventContent( pcGeturl( this ), pcGetstatus( this ) ) );
            }

            // Leaves room for the three-character ellipsis appended below.
            final int MAX_STATUS_LENGTH = ManagedX509CRLUpdateSchedule.MAX_STATUS_LENGTH - 3;

            // Statuses over 250 characters are cut to their first 247 characters plus "...",
            // exactly 250, which matches the length of the Status column.
            if (pcGetstatus( this ) != null
                && pcGetstatus( this ).length() > ManagedX509CRLUpdateSchedule.MAX_STATUS_LENGTH)
            {
                pcSetstatus( this, pcGetstatus( this ).substring( 0, MAX_STATUS_LENGTH ) + "..." );
            }
        }
        finally
        {
            // The attempt time is written on every path, success or failure, before any commit, so
            // it is saved in the same transaction.
            setLastUpdateAttempt( new Date( lastUpdateAttemptTemp ) );

            // Only the path that took a plain token and began its own transaction commits and
            // releases here. The transactional path leaves both to the caller.
            if (localTransaction != null)
            {
                try
                {
                    // The token is returned in a nested finally so that a failing commit still
                    // releases it.
                    localTransaction.commit();
                }
                finally
                {
                    TokenManager.getInstance().returnToken( localToken );
                }
            }
        }
    }

    /**
     * Updates the CRls for this instance
     */
    public void update()
    {

        // Disabled schedules are never updated through this path; only updateNow bypasses the
        // flag.
        if (this.isEnabled())
        {
            if (nowIsTimeToUpdate())
            {
                updateNow( false );
            }
        }
    }

    /**
     * Updates the crls for all the instances. The method updates only the crls for which the
     * updatePeriod is elapsed
     */
    public static void updateAll()
    {
        // Schedules are updated one after another in the calling thread. An exception escaping one
        // update stops the loop for the rest.
        final ManagedX509CRLUpdateSchedule[] updateSchedules = getInstances();
        for (ManagedX509CRLUpdateSchedule updateSchedule : updateSchedules)
        {
            updateSchedule.update();
        }
    }

    /**
     * Get a string representation of this instance
     *
     * @return Descriptor
     */
    @Override
    public String toString()
    {
        // Zero timestamps, a zero period and a null URL or status are left out. Unlike
        // getUpdatePeriod, the period is printed in milliseconds.
        final StringBuilder sb = new StringBuilder();
        sb.append( "ManagedX509CRLUpdateSchedule[" );
        sb.append( "enabled: " ).append( pcGetenabled( this ) );
        if (pcGeturl( this ) != null)
        {
            sb.append( ", url: " ).append( pcGeturl( this ) );
        }
        if (pcGetlastUpdateAttempt( this ) != 0L)
        {
            sb.append( ", lastUpdateAttempt: " ).append( new Date( pcGetlastUpdateAttempt( this ) ) );
        }
        if (pcGetlastUpdateSuccess( this ) != 0L)
        {
            sb.append( ", lastUpdateSuccess: " ).append( new Date( pcGetlastUpdateSuccess( this ) ) );
        }
        if (pcGetupdatePeriod( this ) != 0L)
        {
            sb.append( ", updatePeriod: " ).append( pcGetupdatePeriod( this ) );
        }
        sb.append( ", periodicUpdate: " ).append( pcGetperiodicUpdate( this ) );
        if (pcGetstatus( this ) != null)
        {
            sb.append( ", status: " ).append( pcGetstatus( this ) );
        }
        sb.append( "]" );

        return sb.toString();
    }

    /**
     * Read a CRL from the url
     *
     * @return X509CRL object
     *
     * @exception IOException Error reading the url
     * @exception NoSuchAlgorithmException Algorithm used when encoding does not exist
     * @exception CodingException Error generating an asn1 object from the encoded data
     */
    private X509CRL readCrl()
      throws IOException, CodingException, NoSuchAlgorithmException, ParseException,
        InvalidAlgorithmParameterException, CertStoreException
    {
        // The scheme picks the reader: ldap, in any case, goes to the certificate store;
        // everything else goes through an input stream.
        final URL url = new URL( pcGeturl( this ) );

        if (url.getProtocol().equalsIgnoreCase( "ldap" ))
        {
            return readCrlUsingLdap( url );
        }
        else
        {
            // Calls the URL overload, not this method, so there is no recursion.
            return readCrl( url );
        }
    }

    // Synchronized on the schedule, so one instance reads only one stream at a time. The stream is
    // closed in finally even when CRL parsing throws.
    private synchronized X509CRL readCrl(final URL url)
      throws IOException, CodingException
    {
        InputStream in = null;
        try
        {
            in = openStream( url );
            // The whole stream is handed to the X509CRL constructor, which does the parsing.
            return new X509CRL( in );
        }
        finally
        {
            IoUtil.close( in );
        }
    }

    private InputStream openStream(final URL url)
      throws IOException
    {
        // Only http and https get explicit timeouts; other schemes, such as file, use
        // URL.openStream with its defaults.
        if (url.getProtocol().equalsIgnoreCase( "http" ) ||
            url.getProtocol().equalsIgnoreCase( "https" ))
        {
            return openHttpStream( url );
        }
        else
        {
            return url.openStream();
        }
    }

    private InputStream openHttpStream(final URL url)
      throws IOException
    {
        // 5000 is the fallback passed to TuningParameters for each timeout. The builder takes the
        // connect timeout before the read timeout.
        final int crlReadTimeout =
          TuningParameters.getInstance().getInteger( ManagedX509CRLUpdateSchedule.CRL_HTTP_READ_TIMEOUT, 5000 );

        final int crlConnectTimeout =
          TuningParameters.getInstance().getInteger( ManagedX509CRLUpdateSchedule.CRL_HTTP_CONNECT_TIMEOUT, 5000 );

        // Each timeout value comes from its own TuningParameters key, so changing one leaves the
        // other at its configured value or the fallback.
        return HttpBuilderFactory.getBuilder( url, crlConnectTimeout, crlReadTimeout )
                                 .getInputStream();
    }

    /**
     * Read a CRL from LDAP
     *
     * @return The first X509CRL object found
     *
     * @exception ParseException Error parsing the issuer DN from the url
     * @exception CertStoreException Error reading from the store or no CRL found
     */
    @SuppressWarnings("unchecked")
    private X509CRL readCrlUsingLdap(final URL url)
      throws ParseException, CertStoreException
    {
        // When the URL gives no port, URL.getPort returns -1, and that value is what reaches the
        // store parameters.
        final LDAPCertificateStoreParameters params =
          new LDAPCertificateStoreParameters( url.getHost(), url.getPort() );
        final CertificateStore certificateStore = CertificateStore.getInstance( "LDAP", params );
        // The issuer DN comes from the URL path, and the optional query parts narrow the LDAP
        // search.
        final X509CRLSelector selector = new LdapUrlHelper( url ).getCrlSelector();
        final Collection crls = certificateStore.getCRLs( selector );

        if (!crls.isEmpty())
        {
            // Only the first CRL the collection iterator yields is used; any more matches are
            // ignored.
            return (X509CRL) crls.iterator().next();
        }

        // An empty result is turned into CertStoreException, so primUpdateNow reports it as an
        // update error instead of saving a null CRL.
        final String msg = "No CRL found at " + url.toString();
        logger.warn( msg );
        throw new CertStoreException( msg );
    }

    /**
     * Cache the CRL in the database
     *
     * @param crl ASN.1 CRL
     *
     * @return ManagedX509CRL The cached CRL
     */
    private ManagedX509CRL manageCrl(final X509CRL crl)
      throws CertStoreException
    {
        // The CRL is cached through the JDBC store, keyed by this schedule's URL, and the managed
        // CRL it returns becomes lastCRL.
        final CertificateStore certificateStore = CertificateStore.getInstance( "JDBC", null );
        return certificateStore.addCRL( crl, pcGeturl( this ) );
    }

    protected boolean nowIsTimeToUpdate()
    {
        // Periodic example: last success at 10:00 with a 4-hour period makes it due from 14:00.
        // Expiry example: a lastCRL whose next update is 18:00 makes it due from 14:00. Without a
        // lastCRL, a non-periodic schedule is never due and needs updateNow.
        final long now = System.currentTimeMillis();

        return isPeriodicUpdate() ? (now >= pcGetlastUpdateSuccess( this ) +
                                           pcGetupdatePeriod( this )) : (pcGetlastCRL( this ) != null &&
                                                                 (now >= (pcGetlastCRL( this ).getNextUpdate()
                                                                                      .getTime() -
                                                                          pcGetupdatePeriod( this ))));
    }

    // The URL-only form is used for the initiated and completed events; the form below with URL
    // and Status is used for failures.
    protected ExtendedEventContent getExtendedEventContent(final String url)
    {
        return new ExtendedEventContent( "URL", url );
    }

    protected ExtendedEventContent getExtendedEventContent(final String url, final String status)
    {
        return new ExtendedEventContent( "Info" ).add( "URL", url ).add( "Status", status );
    }

    @SuppressWarnings("unchecked")
    private static EntityManager getEntityManager()
    {
        // The thread's current entity manager. getInstance and primUpdateNow check its transaction
        // state to choose how to take their tokens.
        return PersistenceUtil.currentEntityManager();
    }

    // 3,600,000 fits in an int, so the int arithmetic cannot overflow before widening to long.
    private static final long MILLISECONDS_PER_HOUR = 1000 * 60 * 60;

    // Four hours, 14,400,000 ms, given to every schedule that getInstance creates.
    private static final long DEFAULT_UPDATE_PERIOD = 4 * ManagedX509CRLUpdateSchedule.MILLISECONDS_PER_HOUR;

    /**
     * Set the max length of the status string.
     */
    private static final int MAX_STATUS_LENGTH = 250;

    // Shared prefix for both token kinds: getInstance appends the URL, primUpdateNow the schedule
    // id.
    public static final String TOKEN_SYNC_NAME =
      ManagedX509CRLUpdateSchedule.class.getName() + "_sync_";

    // TuningParameters keys looked up in openHttpStream, with 5000 as the fallback for each.
    private static final String CRL_HTTP_CONNECT_TIMEOUT = "crl.http.connect.timeout";

    private static final String CRL_HTTP_READ_TIMEOUT = "crl.http.read.timeout";

    /**
     * Modified by OpenJPA
     *
     * @see org.apache.openjpa.enhance.PCEnhancer
     */
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Never assigned in this class, so it stays 0, and each field index equals its position in
    // pcFieldNames.
    private static int pcInheritedFieldCount;

    // Field names in the order that fixes each field's index: enabled is 0, jpaId 1 and so on up
    // to url 9. The accessors and switch statements below depend on this order.
    private static String[] pcFieldNames =
      new String[] {"enabled", "jpaId", "jpaVersion", "lastCRL", "lastUpdateAttempt",
                    "lastUpdateSuccess", "periodicUpdate", "status", "updatePeriod", "url"};

    // Types in the same order as pcFieldNames. The class lookups are cached in static fields on
    // first use, and lastCRL at index 3 is typed as ManagedX509CRL.
    private static Class[] pcFieldTypes = new Class[] {Boolean.TYPE, Long.TYPE, Integer.TYPE,
                                                       ManagedX509CRLUpdateSchedule.managedX509CRLClass != null
                                                         ? ManagedX509CRLUpdateSchedule.managedX509CRLClass
                                                         : (ManagedX509CRLUpdateSchedule.managedX509CRLClass =
                                                           ManagedX509CRLUpdateSchedule.classForName(
                                                             "com.elronor.crossworks.certmgmt.ManagedX509CRL" )),
                                                       Long.TYPE, Long.TYPE, Boolean.TYPE,
                                                       ManagedX509CRLUpdateSchedule.stringClass != null
                                                         ? ManagedX509CRLUpdateSchedule.stringClass
                                                         : (ManagedX509CRLUpdateSchedule.stringClass =
                                                           ManagedX509CRLUpdateSchedule.classForName(
                                                             "java.lang.String" )),
                                                       Long.TYPE,
                                                       ManagedX509CRLUpdateSchedule.stringClass != null
                                                         ? ManagedX509CRLUpdateSchedule.stringClass
                                                         : (ManagedX509CRLUpdateSchedule.stringClass =
                                                           ManagedX509CRLUpdateSchedule.classForName(
                                                             "java.lang.String" ))};

    // Per-field flags, passed to PCRegistry together with the names and types, in the same order.
    private static byte[] pcFieldFlags =
      new byte[] {26, 26, 21, 5, 26, 26, 26, 26, 26, 26};

    private static Class pcPCSuperclass;

    // Set once the version field has been given a value, either by the state manager or by
    // pcSetjpaVersion; pcIsDetached reads it.
    protected transient boolean pcVersionInit;

    // Null for an instance no persistence context manages; every pc accessor then reads or writes
    // the plain field directly.
    protected transient StateManager pcStateManager;

    static Class managedX509CRLClass;

    static Class stringClass;

    // Registers the class metadata and a prototype instance with PCRegistry when the class loads.
    // The prototype is made with the protected no-argument constructor, so its fields hold Java
    // defaults.
    static
    {
        PCRegistry.register( ManagedX509CRLUpdateSchedule.scheduleClass != null ? ManagedX509CRLUpdateSchedule.scheduleClass : (ManagedX509CRLUpdateSchedule.scheduleClass =
          ManagedX509CRLUpdateSchedule.classForName(
            "com.elronor.crossworks.certmgmt.ManagedX509CRLUpdateSchedule" )), ManagedX509CRLUpdateSchedule.pcFieldNames,
                             ManagedX509CRLUpdateSchedule.pcFieldTypes,
                             ManagedX509CRLUpdateSchedule.pcFieldFlags,
                             ManagedX509CRLUpdateSchedule.pcPCSuperclass,
                             "ManagedX509CRLUpdateSchedule", new ManagedX509CRLUpdateSchedule() );
    }

    protected ManagedX509CRLUpdateSchedule()
    {
    }

    static Class scheduleClass;

    private transient Object pcDetachedState;

    // A missing class becomes NoClassDefFoundError carrying the original message, so failures in
    // the static initializers surface as an Error.
    static Class classForName(final String name)
    {
        try
        {
            return Class.forName( name );
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    // Resets every managed field to its Java default: false, zero or null.
    protected void pcClearFields()
    {
        enabled = false;
        jpaId = 0L;
        jpaVersion = 0;
        lastCRL = null;
        lastUpdateAttempt = 0L;
        lastUpdateSuccess = 0L;
        periodicUpdate = false;
        status = null;
        updatePeriod = 0L;
        url = null;
    }

    // Creates a fresh instance attached to the given state manager and copies the id out of the
    // LongId, so jpaId is set even when clear has reset the fields.
    public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid,
                                            final boolean clear)
    {
        final ManagedX509CRLUpdateSchedule result = new ManagedX509CRLUpdateSchedule();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId( oid );
        return result;
    }

    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear)
    {
        final ManagedX509CRLUpdateSchedule result = new ManagedX509CRLUpdateSchedule();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Matches the ten entries in pcFieldNames.
    protected static int pcGetManagedFieldCount()
    {
        return 10;
    }

    // The state manager pushes a value into one field; a negative relative index or one past 9
    // throws IllegalArgumentException.
    public void pcReplaceField(final int index)
    {
        final int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                this.enabled = this.pcStateManager.replaceBooleanField( this, index );
                break;

            case 1:
                this.jpaId = this.pcStateManager.replaceLongField( this, index );
                break;

            case 2:
                this.jpaVersion = this.pcStateManager.replaceIntField( this, index );
                // Loading the version also marks it as initialized, which pcIsDetached later uses.
                this.pcVersionInit = true;
                break;

            case 3:
                this.lastCRL =
                  (ManagedX509CRL) this.pcStateManager.replaceObjectField( this, index );
                break;

            case 4:
                this.lastUpdateAttempt = this.pcStateManager.replaceLongField( this, index );
                break;

            case 5:
                this.lastUpdateSuccess = this.pcStateManager.replaceLongField( this, index );
                break;

            case 6:
                this.periodicUpdate = this.pcStateManager.replaceBooleanField( this, index );
                break;

            case 7:
                this.status = this.pcStateManager.replaceStringField( this, index );
                break;

            case 8:
                this.updatePeriod = this.pcStateManager.replaceLongField( this, index );
                break;

            case 9:
                this.url = this.pcStateManager.replaceStringField( this, index );
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(final int[] indices)
    {
        for (int index = 0; index < indices.length; index++)
        {
            pcReplaceField( indices[index] );
        }
    }

    // The reverse of pcReplaceField: hands the current value of one field to the state manager,
    // using the same index mapping.
    public void pcProvideField(final int index)
    {
        final int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                this.pcStateManager.providedBooleanField( this, index, this.enabled );
                break;

            case 1:
                this.pcStateManager.providedLongField( this, index, this.jpaId );
                break;

            case 2:
                this.pcStateManager.providedIntField( this, index, this.jpaVersion );
                break;

            case 3:
                this.pcStateManager.providedObjectField( this, index, this.lastCRL );
                break;

            case 4:
                this.pcStateManager.providedLongField( this, index, this.lastUpdateAttempt );
                break;

            case 5:
                this.pcStateManager.providedLongField( this, index, this.lastUpdateSuccess );
                break;

            case 6:
                this.pcStateManager.providedBooleanField( this, index, this.periodicUpdate );
                break;

            case 7:
                this.pcStateManager.providedStringField( this, index, this.status );
                break;

            case 8:
                this.pcStateManager.providedLongField( this, index, this.updatePeriod );
                break;

            case 9:
                this.pcStateManager.providedStringField( this, index, this.url );
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(final int[] indices)
    {
        for (int index = 0; index < indices.length; index++)
        {
            pcProvideField( indices[index] );
        }
    }

    // Copies raw field values from another instance without going through the state manager;
    // indices follow pcFieldNames.
    protected void pcCopyField(final ManagedX509CRLUpdateSchedule objPC, final int index)
    {
        final int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                this.enabled = objPC.enabled;
                break;

            case 1:
                this.jpaId = objPC.jpaId;
                break;

            case 2:
                this.jpaVersion = objPC.jpaVersion;
                break;

            case 3:
                this.lastCRL = objPC.lastCRL;
                break;

            case 4:
                this.lastUpdateAttempt = objPC.lastUpdateAttempt;
                break;

            case 5:
                this.lastUpdateSuccess = objPC.lastUpdateSuccess;
                break;

            case 6:
                this.periodicUpdate = objPC.periodicUpdate;
                break;

            case 7:
                this.status = objPC.status;
                break;

            case 8:
                this.updatePeriod = objPC.updatePeriod;
                break;

            case 9:
                this.url = objPC.url;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(final Object obj, final int[] indices)
    {
        // Both instances must share one non-null state manager; a mismatch gives
        // IllegalArgumentException and a missing manager gives IllegalStateException.
        final ManagedX509CRLUpdateSchedule objPC = (ManagedX509CRLUpdateSchedule) obj;
        if (objPC.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int index = 0; index < indices.length; index++)
        {
            pcCopyField( objPC, indices[index] );
        }
    }

    public Object pcGetGenericContext()
    {
        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted()
    {
        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    // Runs RedefinitionHelper.dirtyCheck before asking isDirty, so changes the manager has not yet
    // seen are found first.
    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        final StateManager sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck( sm );
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    public void pcDirty(final String fieldName)
    {
        if (this.pcStateManager == null)
        {
            return;
        }
        this.pcStateManager.dirty( fieldName );
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    // With no state manager, the version is the boxed jpaVersion field.
    public Object pcGetVersion()
    {
        return this.pcStateManager == null ? new Integer( this.jpaVersion ) : this.pcStateManager
                                                                                  .getVersion();
    }

    // Synchronized so two threads cannot swap the manager at once; an existing manager decides
    // what replaces it.
    public synchronized void pcReplaceStateManager(final StateManager sm)
      throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager( sm );
        }
        else
        {
            this.pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fm, final Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(final Object oid)
    {
        throw new InternalException();
    }

    // Writes the LongId value into field 1, which is jpaId.
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fm, final Object oid)
    {
        final LongId o = (LongId) oid;
        fm.storeLongField( 1 + pcInheritedFieldCount, o.getId() );
    }

    public void pcCopyKeyFieldsFromObjectId(final Object oid)
    {
        final LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    // Builds the id from its string form, with the schedule class as the id's type.
    public Object pcNewObjectIdInstance(final Object oid)
    {
        return new LongId( ManagedX509CRLUpdateSchedule.scheduleClass != null ? ManagedX509CRLUpdateSchedule.scheduleClass : (ManagedX509CRLUpdateSchedule.scheduleClass =
          ManagedX509CRLUpdateSchedule.classForName(
            "com.elronor.crossworks.certmgmt.ManagedX509CRLUpdateSchedule" )), (String) oid );
    }

    public Object pcNewObjectIdInstance()
    {
        return new LongId( ManagedX509CRLUpdateSchedule.scheduleClass != null ? ManagedX509CRLUpdateSchedule.scheduleClass : (ManagedX509CRLUpdateSchedule.scheduleClass =
          ManagedX509CRLUpdateSchedule.classForName(
            "com.elronor.crossworks.certmgmt.ManagedX509CRLUpdateSchedule" )), this.jpaId );
    }

    // Each getter follows one pattern: with no state manager, return the field; otherwise call
    // accessingField first so a lazily loaded value is filled in before it is read.
    private static final boolean pcGetenabled(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.enabled;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 0;
        objPC.pcStateManager.accessingField( index );
        return objPC.enabled;
    }

    // Each setter follows one pattern: write directly when unmanaged; otherwise pass old and new
    // values to the state manager, which records the change and stores the value.
    private static final void pcSetenabled(final ManagedX509CRLUpdateSchedule objPC,
                                           final boolean val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.enabled = val;
        }
        else
        {
            objPC.pcStateManager.settingBooleanField( objPC,
                                                      ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                        0, objPC.enabled, val, 0 );
        }
    }

    private static final long pcGetjpaId(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.jpaId;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 1;
        objPC.pcStateManager.accessingField( index );
        return objPC.jpaId;
    }

    private static final void pcSetjpaId(final ManagedX509CRLUpdateSchedule objPC, final long val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.jpaId = val;
        }
        else
        {
            objPC.pcStateManager.settingLongField( objPC,
                                                   ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                     1, objPC.jpaId, val, 0 );
        }
    }

    private static final int pcGetjpaVersion(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.jpaVersion;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 2;
        objPC.pcStateManager.accessingField( index );
        return objPC.jpaVersion;
    }

    private static final void pcSetjpaVersion(final ManagedX509CRLUpdateSchedule objPC,
                                              final int val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.jpaVersion = val;
            // Unmanaged writes to the version also set pcVersionInit, as pcReplaceField does for
            // managed loads.
            objPC.pcVersionInit = true;
        }
        else
        {
            objPC.pcStateManager.settingIntField( objPC,
                                                  ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                    2, objPC.jpaVersion, val, 0 );
        }
    }

    // Going through accessingField is what triggers the LAZY fetch of the associated CRL.
    private static final ManagedX509CRL
      pcGetlastCRL(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.lastCRL;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 3;
        objPC.pcStateManager.accessingField( index );
        return objPC.lastCRL;
    }

    private static final void pcSetlastCRL(final ManagedX509CRLUpdateSchedule objPC,
                                           final ManagedX509CRL val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.lastCRL = val;
        }
        else
        {
            objPC.pcStateManager.settingObjectField( objPC,
                                                     ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                       3, objPC.lastCRL, val, 0 );
        }
    }

    private static final long pcGetlastUpdateAttempt(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.lastUpdateAttempt;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 4;
        objPC.pcStateManager.accessingField( index );
        return objPC.lastUpdateAttempt;
    }

    private static final void pcSetlastUpdateAttempt(final ManagedX509CRLUpdateSchedule objPC,
                                                     final long val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.lastUpdateAttempt = val;
        }
        else
        {
            objPC.pcStateManager.settingLongField( objPC,
                                                   ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                     4, objPC.lastUpdateAttempt, val, 0 );
        }
    }

    private static final long pcGetlastUpdateSuccess(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.lastUpdateSuccess;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 5;
        objPC.pcStateManager.accessingField( index );
        return objPC.lastUpdateSuccess;
    }

    private static final void pcSetlastUpdateSuccess(final ManagedX509CRLUpdateSchedule objPC,
                                                     final long val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.lastUpdateSuccess = val;
        }
        else
        {
            objPC.pcStateManager.settingLongField( objPC,
                                                   ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                     5, objPC.lastUpdateSuccess, val, 0 );
        }
    }

    private static final boolean pcGetperiodicUpdate(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.periodicUpdate;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 6;
        objPC.pcStateManager.accessingField( index );
        return objPC.periodicUpdate;
    }

    private static final void pcSetperiodicUpdate(final ManagedX509CRLUpdateSchedule objPC,
                                                  final boolean val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.periodicUpdate = val;
        }
        else
        {
            objPC.pcStateManager.settingBooleanField( objPC,
                                                      ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                        6, objPC.periodicUpdate, val, 0 );
        }
    }

    private static final String pcGetstatus(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.status;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 7;
        objPC.pcStateManager.accessingField( index );
        return objPC.status;
    }

    private static final void pcSetstatus(final ManagedX509CRLUpdateSchedule objPC,
                                          final String val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.status = val;
        }
        else
        {
            objPC.pcStateManager.settingStringField( objPC,
                                                     ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                       7, objPC.status, val, 0 );
        }
    }

    private static final long pcGetupdatePeriod(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.updatePeriod;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 8;
        objPC.pcStateManager.accessingField( index );
        return objPC.updatePeriod;
    }

    private static final void pcSetupdatePeriod(final ManagedX509CRLUpdateSchedule objPC,
                                                final long val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.updatePeriod = val;
        }
        else
        {
            objPC.pcStateManager.settingLongField( objPC,
                                                   ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                     8, objPC.updatePeriod, val, 0 );
        }
    }

    private static final String pcGeturl(final ManagedX509CRLUpdateSchedule objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.url;
        }
        final int index = ManagedX509CRLUpdateSchedule.pcInheritedFieldCount + 9;
        objPC.pcStateManager.accessingField( index );
        return objPC.url;
    }

    private static final void pcSeturl(final ManagedX509CRLUpdateSchedule objPC,
                                       final String val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.url = val;
        }
        else
        {
            objPC.pcStateManager.settingStringField( objPC,
                                                     ManagedX509CRLUpdateSchedule.pcInheritedFieldCount +
                                                       9, objPC.url, val, 0 );
        }
    }

    // Returns a three-valued answer: TRUE or FALSE from an attached state manager; otherwise TRUE
    // when detached state other than DESERIALIZED exists, when the version is non-zero, or when
    // the version was set; otherwise null, meaning undetermined.
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        else if (pcGetDetachedState() != null &&
                 pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        else if (this.jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        else if (this.pcVersionInit)
        {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(final Object state)
    {
        this.pcDetachedState = state;
    }

    /**
     * Parses the issuer DN and the query components of an LDAP URL into a CRL selector.
     */
    static class LdapUrlHelper
    {
        /**
         * The LDAP URL being parsed; the constructor rejects null, so the methods below never see
         * a null URL.
         */
        URL url;

        LdapUrlHelper(final URL url)
        {
            if (url == null)
            {
                throw new IllegalArgumentException( "URL cannot be null" );
            }
            this.url = url;
        }

        X509CRLSelector getCrlSelector()
          throws CertStoreException, ParseException
        {
            // The issuer is set before the query is parsed, so a missing DN fails with
            // CertStoreException before any query part is applied.
            final X509CRLSelector selector = new X509CRLSelector();
            selector.setIssuer( getDN() );
            parseQuery( selector );
            return selector;
        }

        String getDN()
          throws CertStoreException
        {
            // The path is unescaped before the blank check, so a path that becomes blank once
            // unescaped is rejected too.
            final String dn = StringUtil.removeUriEscapeSequences( this.url.getPath() );
            if (StringUtils.isBlank( dn ))
            {
                final String msg =
                  "No path to issuer's CRL specified in LDAP URL: " + this.url.toString();
                logger.error( msg );
                throw new CertStoreException( msg );
            }
            // Only one leading slash is removed: "/cn=CA,o=Org" becomes "cn=CA,o=Org".
            return dn.startsWith( "/" ) ? dn.substring( 1 ) : dn;
        }

        void parseQuery(final X509CRLSelector selector)
        {
            final String query = this.url.getQuery();
            if (StringUtils.isBlank( query ))
            {
                return;
            }
            // Parts are positional: attributes, scope, filter, extensions. String.split drops
            // trailing empty strings, so "attr??" sets only the attributes, while "attr??(f)" sets
            // an empty scope and the filter "(f)".
            final String[] components = query.split( "\\?" );
            if (components.length > 0)
            {
                selector.setLdapAttributes( components[0] );
            }
            if (components.length > 1)
            {
                selector.setLdapScope( components[1] );
            }
            if (components.length > 2)
            {
                selector.setLdapFilter( components[2] );
            }
            if (components.length > 3)
            {
                selector.setLdapExtensions( components[3] );
            }
        }
    }
}

/*
 * Holds the stored settings of an HTTPS listener and turns them into TLS termination parameters.
 * On top of the inherited HTTP settings it adds an override flag and an ordered list of restricted
 * cipher suites. Instances come from getInstanceEx, either newly built with credentials or loaded
 * by id through a legacy query on the current entity manager. Every read and write of the two own
 * fields goes through the static cipherSuitesField and overrideSSLField helpers, which report the
 * access to the OpenJPA state manager when one is attached. The pc methods and the Externalizable
 * pair let OpenJPA manage, copy and serialize these fields by absolute index, placed after those
 * of HttpServerSettings.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.HttpTerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Contains the HTTPS server settings.
 * <br>Use the <code>getInstanceEx</code>
 * API to obtain an initialized instance of the object.
 */
@Entity
@Table(name = "HttpsServerSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HttpsServerSettings extends HttpServerSettings implements CipherSuiteConfigurable, PersistenceCapable,
        Externalizable {
    /**
     * The HTTPS server type.
     */
    public static final String SERVER_TYPE = "HTTPS";

    /**
     * Returned by getDefaultPort, which overrides the inherited default for this server type.
     */
    public static final int DEFAULT_PORT = 1443;

    /**
     * Read and written only through overrideSSLField, so an attached state manager sees each
     * access; when false, getSecurityTerminationParams leaves the cipher list off the TLS
     * parameters.
     */
    @Column(name = "OverrideSSL")
    private boolean overrideSSL;

    /**
     * The Sequence column stores list order, so order survives a reload; new suites are persisted
     * along with this object, but only PERSIST cascades. The field starts as an empty ArrayList,
     * but pcClearFields sets it to null.
     */
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinTable(name = "SelectedCipherSuites", joinColumns = @JoinColumn(name = "ServerOID"), inverseJoinColumns = @JoinColumn(name = "SSLCipherOID"))
    @OrderColumn(name = "Sequence")
    private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<>();

    /**
     * Creates a new instance with initialized credentials.
     *
     * @return An instance of <code>HttpsServerSettings</code>
     */
    public static HttpsServerSettings getInstanceEx()
        throws CertificateManagementException {

        // The no-argument constructor alone leaves credentials uninitialized; a
        // CertificateManagementException from initCredentials propagates to the caller.
        HttpsServerSettings settings = new HttpsServerSettings();
        settings.initCredentials();

        return settings;
    }

    /**
     * Finds the HTTPS server settings with the given id.
     */
    public static HttpsServerSettings getInstanceEx(ServerSettingsId id) {
        // The query runs on whatever entity manager PersistenceUtil reports as current.
        EntityManager em = PersistenceUtil.currentEntityManager();

        LegacyQuery query = PersistenceUtil.createLegacyQuery(em, HttpsServerSettings.class);
        String idColumn = "id";
        // Matches the id column against the string form of the given id; a null id fails here with
        // NullPointerException.
        query.appendEQ(idColumn, id.toString());
        // If several rows match, only the first one the query yields is returned.
        return (HttpsServerSettings) query.findFirst();
    }

    /**
     * Gets all the HTTPS server settings.
     */
    @SuppressWarnings("rawtypes")
    public static Collection getAll() {
        EntityManager em = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(em, HttpsServerSettings.class);
        // No condition is appended to the query, so its whole result for this entity class is
        // returned as a raw collection.
        return query.execute();
    }

    @Override
    public String getServerType() {
        return SERVER_TYPE;
    }

    @Override
    protected String getGlobalName() {
        // HTTPS settings supply no global name, so callers receive null.
        return null;
    }

    /**
     * @return The default HTTPS port.
     */
    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    /**
     * Sets the override-SSL cipher suites flag to <code>true</code> if you want to
     * override the cipher suites.
     *
     * @param newOverrideCipherSuites true or false
     * @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#setOverrideCipherSuites(boolean)
     */
    @Override
    public void setOverrideCipherSuites(boolean newOverrideCipherSuites) {
        // Goes through the static setter so an attached state manager records the change with old
        // and new values.
        overrideSSLField(this, newOverrideCipherSuites);
    }

    /**
     * Returns the cipher suite overrides value.
     *
     * @return true if the cipher suite value is overridden, false otherwise.
     * @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#isOverrideCipherSuites()
     */
    @Override
    public boolean isOverrideCipherSuites() {
        // Both this method and isOverrideSSL read the same overrideSSL field.
        return isOverrideSSL();
    }

    /**
     * Returns whether the SSL cipher suites are overridden.
     *
     * @return override-SSL flag
     */
    public boolean isOverrideSSL() {
        return overrideSSLField(this);
    }

    public List<RestrictedAvailableCipherSuite> getCipherSuites() {
        // Returns the field's own list, not a copy, so changes to it change this object; it is
        // null after pcClearFields.
        return cipherSuitesField(this);
    }

    public String[] getCiphersAsArray() {
        ArrayList<String> restrictedCipherSuites = new ArrayList<>();
        // Null entries are skipped, so a list of A, null, B yields the names of A and B in list
        // order; an empty list gives an empty array, and the list itself must not be null here.
        for (RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : (List<RestrictedAvailableCipherSuite>) cipherSuitesField(this)) {
            if (null != restrictedAvailableCipherSuite) {
                restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
            }
        }

        // A zero-length array lets toArray allocate a String array of the right size.
        return restrictedCipherSuites.toArray(new String[0]);
    }

    /**
     * @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#addCipherSuite(com.elronor.clustercontroller.ciphersuites.CipherSuite)
     */
    @Override
    public boolean addCipherSuite(CipherSuite cipherSuite) {
        // Rejects null before the cast below; any CipherSuite that is not a
        // RestrictedAvailableCipherSuite fails that cast with ClassCastException.
        if (null == cipherSuite) {
            throw new IllegalArgumentException("The Cipher cannot be null");
        }

        // Appends at the end of the list; no check is made for an equal suite already present.
        return cipherSuitesField(this).add((RestrictedAvailableCipherSuite) cipherSuite);
    }

    /**
     * removes a cipher suite from this restricted set of cipher suites.
     *
     * @param cipherSuite the suite to remove
     * @return true if the collection changed as a result of this operation, false otherwise
     * @throws UnsupportedOperationException if the remove operation is not supported by the underlying collection
     * @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#removeCipherSuite(com.elronor.clustercontroller.ciphersuites.CipherSuite)
     */
    @Override
    public boolean removeCipherSuite(CipherSuite cipherSuite) {
        // List.remove(Object) removes only the first element equal to the argument, and the list's
        // own equals decides the match.
        return cipherSuitesField(this).remove(cipherSuite);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearCipherSuites() {
        // Empties the list in place; the list object itself stays the same.
        cipherSuitesField(this).clear();
    }

    /**
     * Copy the HTTPS object.
     *
     * @return a copy of the object
     */
    @Override
    public Object copy() {
        // The new instance starts with an empty cipher list from the field initializer, so
        // copyInto only has to append.
        HttpsServerSettings theCopy = new HttpsServerSettings();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored without error.
        if (destination == null) {
            return;
        }

        // Inherited fields are copied first; the cast below throws ClassCastException if the
        // destination is not an HttpsServerSettings.
        super.copyInto(destination);

        HttpsServerSettings theCopy = (HttpsServerSettings) destination;

        // Both the read and the write go through the accessors, so state managers on either object
        // are notified.
        overrideSSLField(theCopy, overrideSSLField(this));
        // Each suite is copied through its own copy method and appended to the destination's
        // existing list, which is not cleared first and must be non-null.
        if (cipherSuitesField(this) != null) {
            for (RestrictedAvailableCipherSuite ciphers : (List<RestrictedAvailableCipherSuite>) cipherSuitesField(this)) {
                theCopy.cipherSuitesField(theCopy).add((RestrictedAvailableCipherSuite) ciphers.copy());
            }
        }
    }

    /**
     * Determines if this object has the mandatory parameters to save safely.
     *
     * @return true if all the fields are complete, false otherwise
     */
    @Override
    public boolean isComplete() {
        // The certificate id is checked first, so a missing certificate short-circuits the
        // inherited checks.
        return null != getCertificateId() && super.isComplete();
    }

    /**
     * Override equals and hashCode
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class match rather than instanceof, so a subclass instance never equals an
        // HttpsServerSettings.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        HttpsServerSettings server = (HttpsServerSettings) o;

        if (overrideSSLField(this) != overrideSSLField(server)) {
            return false;
        }
        // List equality is order-sensitive, so the same suites in a different order make the
        // objects unequal; two null lists count as equal.
        if (cipherSuitesField(this) != null ? !cipherSuitesField(this).equals(cipherSuitesField(server)) : cipherSuitesField(server) != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal objects hash alike; for example
        // a super hash of 7 with override true gives 31*7+1 = 218, and the result is then 31*218
        // plus the list hash.
        int result = super.hashCode();
        result = 31 * result + (overrideSSLField(this) ? 1 : 0);
        result = 31 * result + (cipherSuitesField(this) != null ? cipherSuitesField(this).hashCode() : 0);
        return result;
    }

    /**
     * Returns the termination security params for this server settings object
     *
     * @return TerminationSecurityParams object based on what is in this settings object
     */
    @Override
    public TerminationSecurityParams getSecurityTerminationParams() {
        TerminationSecurityParams secParams = null;
        // Returns null when termination is disabled, so callers must handle a null result.
        if (isSecurityTerminationEnabled()) {
            // The same PSE id fills the first two arguments, followed by the certificate id and
            // the shouldAuthenticate flag of the X.509 credentials; credentials and their X.509
            // part must be non-null here.
            TerminationSecurityParamsTLS secParms = new HttpTerminationSecurityParams(getCredentials().getX509CertificateCredentials().getPseId(),
                                                                                      getCredentials().getX509CertificateCredentials().getPseId(), getCertificateId(),
                                                                                      getCredentials().getX509CertificateCredentials().shouldAuthenticate());
            secParms.setSSL(true);
            // Protocols always come from the HTTPS server protocol set, whatever the override
            // flag.
            secParms.setProtocols(TLSProtocolsUtil.HTTPS.getEnabledServerProtocols());
            // Cipher suites are set only when the override flag is on; with the flag on and an
            // empty list, an empty array is set.
            if (overrideSSLField(this)) {
                secParms.setCipherSuites(getCiphersAsArray());
            }
            secParams = secParms;
        }
        return secParams;
    }

    // *******************************************************
    // JPA PERSISTENCE CODE
    // *******************************************************

    private static int pcInheritedFieldCount = HttpServerSettings.pcGetManagedFieldCount();
    protected transient boolean pcVersionInit;
    /**
     * These Class fields start null and are filled by loadClass the first time an initializer
     * below needs them.
     */
    static Class httpServerSettingsClass;
    static Class listClass;
    static Class httpsServerSettingsClass;
    /**
     * The names, types and flags arrays list the two own fields in the same order, cipherSuites
     * then overrideSSL, matching local indexes 0 and 1 in the pc methods.
     */
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Static initializers run in textual order, so this runs before the static block below.
     */
    private static Class pcPCSuperclass = httpServerSettingsClass == null ? httpServerSettingsClass = loadClass("com.elronor.collaboration.transport.http.HttpServerSettings") : httpServerSettingsClass;

    static {
        // Each position across the three arrays describes one field, so they must be kept aligned
        // when a field is added or removed.
        pcFieldNames = (new String[] { "cipherSuites", "overrideSSL"
                      });
        pcFieldTypes = (new Class[] { listClass == null ? listClass = loadClass("java.util.List") : listClass, Boolean.TYPE
                       });
        pcFieldFlags = (new byte[] { 5,26
                       });
        // Registration happens at class load and passes a new instance, so the constructor runs
        // during static initialization of this class.
        PCRegistry.register(httpsServerSettingsClass == null ? httpsServerSettingsClass = loadClass("com.elronor.collaboration.transport.http.HttpsServerSettings") : httpsServerSettingsClass, pcFieldNames, pcFieldTypes, pcFieldFlags,
                            pcPCSuperclass, "HttpsServerSettings", new HttpsServerSettings());
    }

    /**
     * This method is required by the {@link PersistenceCapable} interface; it is not meant to be called by users.
     */
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class loadClass(String s) {
        try {
            // A missing class becomes a NoClassDefFoundError, so static initialization fails
            // instead of continuing with a null class.
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        // Inherited fields are cleared first, then both own fields are reset to Java defaults.
        super.pcClearFields();
        cipherSuites = null;
        overrideSSL = false;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        HttpsServerSettings result = new HttpsServerSettings();
        // When clear is true, the default empty list from the field initializer is discarded.
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // Key fields are copied from the given object id after the state manager has been set.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        HttpsServerSettings result = new HttpsServerSettings();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // Adds this class's two managed fields to the parent's count; they take the absolute
        // indexes after all inherited ones.
        return 2 + HttpServerSettings.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // Converts the absolute index to a local one: with N inherited fields, index N is
        // cipherSuites and N+1 is overrideSSL; below N goes to the superclass, and above N+1
        // throws IllegalArgumentException.
        int j = index - HttpsServerSettings.pcInheritedFieldCount;
        if (j < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (j) {
        case 0:
            // Assigns the field directly, bypassing the accessor, because the state manager
            // supplies the value.
            cipherSuites = (List) pcStateManager.replaceObjectField(this, index);
            return;
        case 1:
            overrideSSL = pcStateManager.replaceBooleanField(this, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        // Fields are replaced one at a time in array order, each through the index mapping of
        // pcReplaceField.
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        // Same index mapping as pcReplaceField, but it hands the current value to the state
        // manager instead of taking a new one.
        int j = index - HttpsServerSettings.pcInheritedFieldCount;
        if (j < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (j) {
        case 0:
            pcStateManager.providedObjectField(this, index, cipherSuites);
            return;
        case 1:
            pcStateManager.providedBooleanField(this, index, overrideSSL);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(HttpsServerSettings source, int index) {
        int j = index - HttpsServerSettings.pcInheritedFieldCount;
        if (j < 0) {
            super.pcCopyField(source, index);
            return;
        }
        switch (j) {
        case 0:
            // Copies the reference, so both objects then share one list instance.
            cipherSuites = source.cipherSuites;
            return;
        case 1:
            overrideSSL = source.overrideSSL;
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object obj, int[] fields) {
        HttpsServerSettings other = (HttpsServerSettings) obj;
        // Both objects must share the same state manager, and it must be non-null; otherwise
        // IllegalArgumentException or IllegalStateException is thrown.
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(other, fields[i]);
        }
    }

    private static final List cipherSuitesField(HttpsServerSettings instance) {

        // Without a state manager the field is read directly; with one, accessingField is called
        // first with the absolute index, letting it load the lazily fetched list before the read.
        if (instance.pcStateManager == null) {
            return instance.cipherSuites;
        } else {
            int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.cipherSuites;
        }
    }

    private static final void cipherSuitesField(HttpsServerSettings instance, List list) {
        // With a state manager, the assignment is delegated along with the old and new values, and
        // the field is not assigned here.
        if (instance.pcStateManager == null) {
            instance.cipherSuites = list;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.cipherSuites, list, 0);

        }
    }

    private static final boolean overrideSSLField(HttpsServerSettings instance) {
        // Same pattern as the cipher list accessor, at absolute index pcInheritedFieldCount + 1.
        if (instance.pcStateManager == null) {
            return instance.overrideSSL;
        } else {
            int i = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.overrideSSL;
        }
    }

    private static final void overrideSSLField(HttpsServerSettings instance, boolean flag) {
        // Same pattern as the cipher list setter, at absolute index pcInheritedFieldCount + 1.
        if (instance.pcStateManager == null) {
            instance.overrideSSL = flag;
        } else {
            instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.overrideSSL, flag, 0);

        }
    }

    @Override
    public void readExternal(java.io.ObjectInput oi) throws java.io.IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
        // manager, then the fields; a change to either method must be mirrored in the other.
        pcReadUnmanaged(oi);
        pcSetDetachedState(oi.readObject());
        pcReplaceStateManager( (StateManager) oi.readObject());
        this.bindAddresses = (SortedSet) oi.readObject();
        // After certain collection fields are read, an attached state manager is notified with the
        // index given in the call.
        if(pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized((0));
        }
        this.credentials = (Credentials) oi.readObject();
        this.dmzZone = (DmzZone) oi.readObject();
        this.forwardingEnabled = oi.readBoolean();
        this.forwardingRules = (List) oi.readObject();
        if(pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized((4));
        }
        this.id = (String) oi.readObject();
        this.isIpAddressCheckEnabled = oi.readBoolean();
        this.isIpAddressPartnerMatchEnabled = oi.readBoolean();
        this.isSecurityTerminationEnabled = oi.readBoolean();
        this.jpaId = oi.readLong();
        this.jpaVersion = oi.readInt();
        this.localPort = oi.readInt();
        this.name = (String) oi.readObject();
        this.networkSettings = (NetworkSettings) oi.readObject();
        this.readTimeout = oi.readLong();
        this.maxLingerTimeMs = oi.readInt();
        this.maxThreads = oi.readInt();
        this.minThreads = oi.readInt();
        this.restartableMinBytes = oi.readInt();
        this.tempFileMinutesToLive = oi.readInt();
        // The cast is unchecked, so element types are not verified here.
        this.cipherSuites = (List<RestrictedAvailableCipherSuite>) oi.readObject();
        if(pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized((20));
        }
        // Read last, matching the last write in writeExternal.
        this.overrideSSL = oi.readBoolean();
    }

    @Override
    protected void pcReadUnmanaged(java.io.ObjectInput oi) throws java.io.IOException, ClassNotFoundException {
        super.pcReadUnmanaged(oi);
    }

    @Override
    public void writeExternal(java.io.ObjectOutput oo) throws java.io.IOException {
        pcWriteUnmanaged(oo);
        // With a state manager attached, writeDetached may write the object itself; if it returns
        // true, the method ends without writing any field data here.
        if (pcStateManager != null) {
            if(pcStateManager.writeDetached(oo)) {
                return;
            }
        } else {
            // Without a state manager, the detached state is written, followed by a null that
            // readExternal reads back as the state manager.
            oo.writeObject(pcGetDetachedState());
            oo.writeObject(null);
        }
        // From here on, the field order must match readExternal exactly.
        oo.writeObject(this.bindAddresses);
        oo.writeObject(this.credentials);
        oo.writeObject(this.dmzZone);
        oo.writeBoolean(this.forwardingEnabled);
        oo.writeObject(this.forwardingRules);
        oo.writeObject(this.id);
        oo.writeBoolean(this.isIpAddressCheckEnabled);
        oo.writeBoolean(this.isIpAddressPartnerMatchEnabled);
        oo.writeBoolean(this.isSecurityTerminationEnabled);
        oo.writeLong(this.jpaId);
        oo.writeInt(this.jpaVersion);
        oo.writeInt(this.localPort);
        oo.writeObject(this.name);
        oo.writeObject(this.networkSettings);
        oo.writeLong(this.readTimeout);
        oo.writeInt(this.maxLingerTimeMs);
        oo.writeInt(this.maxThreads);
        oo.writeInt(this.minThreads);
        oo.writeInt(this.restartableMinBytes);
        oo.writeInt(this.tempFileMinutesToLive);
        oo.writeObject(this.cipherSuites);
        oo.writeBoolean(this.overrideSSL);
    }

    @Override
    protected void pcWriteUnmanaged(java.io.ObjectOutput oo) throws java.io.IOException {
        super.pcWriteUnmanaged(oo);
    }
}

/*
 * Stores one CPPA collaboration role as a JPA entity in the CollaborationRoles table: a role name,
 * its xlink type and href, a process specification, a service binding, optional application
 * security details, and a map of application certificates keyed by certificate id. An instance is
 * either built empty or filled from a v20b CollaborationRole, with certificate and
 * security-details references resolved through a CpaObjectRepository. A static lookup loads the
 * first stored role for a process specification UUID. Each getter and setter goes through a
 * private static pcGet/pcSet helper that touches the field directly when no OpenJPA StateManager
 * is attached, and otherwise reports the read or write to that manager by field index. The
 * remaining PersistenceCapable and Externalizable methods use that same index order so OpenJPA can
 * copy fields in and out, build LongId object ids from jpaId, and serialize detached instances.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;
import org.apache.openjpa.util.LongId;

/**
 * A role played by a Party under a particular ProcessSpecification
 */
@Entity
@Table(name="CollaborationRoles")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification="these findbugs are in the OpenJPA code, not fixable from our code.")

public class CollaborationRole extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    /**
     * Returns the CollaborationRole for the ProcessSpecification UUID.
     *
     * @param processSpecUUID of the ProcessSpecification for which the CollaborationRole is needed.
     */
    public static CollaborationRole getCollaborationRole(String processSpecUUID)
            throws CpaException
    {
        // Any failure while querying, including getting the current EntityManager, is caught here
        // and turned into a CpaException, so callers only need to handle that one checked type.
        try {
            // get the first CollaborationRole for this ProcessSpecification
            EntityManager em = PersistenceUtil.currentEntityManager();
            // The filter path processSpecification.uuid compares the UUID of the joined
            // ProcessSpecification, so the match is on the related entity and not on a column of
            // CollaborationRoles.
            LegacyQuery q = PersistenceUtil.createLegacyQuery(em, CollaborationRole.class);
            q.appendEQ("processSpecification.uuid", processSpecUUID);
            q.setPinToCache(true);
            return (CollaborationRole) q.findFirst();
        }
        catch (Exception ex) {
            // The message carries the requested UUID and the cause's toString, and the original
            // exception is kept as the cause so its stack trace survives.
            throw new CpaException("Error getting CollaborationRole for ProcessSpecification UUID: " + processSpecUUID
                    + "; " + ex.toString(), ex);
        }
    }

    /** Constructs a new <code>CollaborationRole</code> instance without a repository */
    public CollaborationRole() {
    }

    /** Constructs a new <code>CollaborationRole</code> instance with a given repository */
    public CollaborationRole(CpaObjectRepository repository,
                             com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole collabRole)
        throws CpaException
    {
        // collabRole must be non-null because setCollaborationRole dereferences it at once, and a
        // certificate id that the repository cannot resolve makes this constructor throw
        // CpaException.
        setCollaborationRole(repository, collabRole);
    }


    /** Returns the id of this object */
    public long getJpaId() {
        // Reading through the helper lets an attached StateManager hear about the access to field
        // 2 first, so it can load the value before it is returned; the other getters below work
        // the same way with their own indexes.
        return pcGetjpaId(this);
    }


    /** Returns the version of this object */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /** Gets the business process to which the CollaborationRole applies */
    public ProcessSpecification getProcessSpecification() {
        return pcGetprocessSpecification(this);
    }

    /** Sets the business process to which the CollaborationRole applies */
    public void setProcessSpecification(ProcessSpecification processSpecification) {
        pcSetprocessSpecification(this, processSpecification);
    }

    /** Gets the application security details */
    public SecurityDetails getAppSecurityDetails() {
        return pcGetappSecurityDetails(this);
    }

    /** Sets the application security details */
    public void setAppSecurityDetails(SecurityDetails appSecurityDetails) {
        pcSetappSecurityDetails(this, appSecurityDetails);
    }

    /** Gets the service binding that is used with this role */
    public ServiceBinding getServiceBinding() {
        return pcGetserviceBinding(this);
    }

    /** Sets the service binding that is used with this role */
    public void setServiceBinding(ServiceBinding serviceBinding) {
        pcSetserviceBinding(this, serviceBinding);
    }

    /** Returns the role name */
    public String getRoleName() {
        return pcGetroleName(this);
    }

    /** Sets the role name */
    public void setRoleName(String roleName) {
        pcSetroleName(this, roleName);
    }

    /** Returns the role xlink:type */
    public String getRoleXlinkType() {
        return pcGetroleXlinkType(this);
    }

    /** Sets the role xlink:type */
    public void setRoleXlinkType(String roleXlinkType) {
        pcSetroleXlinkType(this, roleXlinkType);
    }

    /** Returns the role xlink:href */
    public String getRoleXlinkHref() {
        return pcGetroleXlinkHref(this);
    }

    /** Sets the role xlink:href */
    public void setRoleXlinkHref(String roleXlinkHref) {
        pcSetroleXlinkHref(this, roleXlinkHref);
    }

    /** Gets the certificate references used by this application.  Returns an unmodifiable collection */
    public Collection getApplicationCertificateRefs() {
        // The view wraps the live values of the map, so later adds and removes show through it,
        // but callers cannot change the map with it; the order is whatever the underlying map
        // yields.
        return Collections.unmodifiableCollection(pcGetappCertRefs(this).values());
    }

    /** Adds an application certificate reference to this CollaborationRole.*/
    public void addApplicationCertificateRef(Certificate cert) {
        // A null certificate is ignored. A certificate whose getCertId matches an existing key
        // replaces the earlier entry, so each id holds at most one certificate.
        if ( cert != null ) {
            pcGetappCertRefs(this).put(cert.getCertId(), cert);
        }
    }

    /** Remove all application certificate references to this CollaborationRole.*/
    public void removeAllApplicationCertificateRefs() {
        // The map is emptied in place instead of being swapped for a new one, so the change is
        // made on the same map instance the entity field already holds.
        pcGetappCertRefs(this).clear();
    }

    /** Remove an application certificate reference from this CollaborationRole
     * @return Certificate The certificate removed or null if nothing was removed.
     */
    public Certificate removeApplicationCertificateRef(String certId) {
        Certificate ret = null;
        // A null id returns null without touching the map, and an id with no entry also gives null
        // because Map.remove returns null for it.
        if ( certId != null ) {
            ret = (Certificate)pcGetappCertRefs(this).remove(certId);

        }
        return ret;
    }


    /**
     * Sets the CollaborationRole
     */
    protected void setCollaborationRole(CpaObjectRepository repository,
                                        com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole collabRole)
        throws CpaException
    {
        // 1 roleName
        pcSetroleName(this, collabRole.getRoleName() );
        // 1 roleXlinkHref
        pcSetroleXlinkHref(this, collabRole.getRoleXlinkHref() );
        // 1 roleXlinkType
        pcSetroleXlinkType(this, collabRole.getRoleXlinkType() );

        // 0-1 processSpecification
        com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecification procSpec = collabRole.getProcessSpecification();
        // When the source has no process specification, the field is left untouched, which is null
        // on an instance from the no-arg constructor.
        if ( procSpec != null ) {
            pcSetprocessSpecification(this, new ProcessSpecification(procSpec) );
        }

        // 0-n applicationCertRefs
        Iterator iter = collabRole.getApplicationCertRefs().iterator();
        // Each referenced certificate id must exist in the repository. The first unknown id aborts
        // with CpaException, and by then the role name, xlink values, process specification and
        // any certificates already added remain set on this object.
        while ( iter.hasNext() ) {
            String certId = (String)iter.next();
            Certificate appCertRef = repository.getCertificate(certId);
            if ( appCertRef == null ) {
                throw new CpaException("Certificate element does not exist for certId=" + certId);
            }
            // The key is the id string taken from the source document and not cert.getCertId() as
            // in addApplicationCertificateRef; a repeated id in the source simply overwrites the
            // same entry.
            pcGetappCertRefs(this).put(certId, appCertRef );
        }

        // 0-1 applicationSecurityDetailsRef
        String applicationSecurityDetailsRef = collabRole.getApplicationSecurityDetailsRef();
        // Null, empty or blank references skip the lookup and leave the field as it was. A
        // non-blank reference stores whatever getSecurityDetails returns.
        if ( !StringUtil.isNullEmptyOrBlank(applicationSecurityDetailsRef) ) {
            pcSetappSecurityDetails(this, repository.getSecurityDetails(applicationSecurityDetailsRef));
        }

        // 1 serviceBinding
        pcSetserviceBinding(this, new ServiceBinding(repository, collabRole.getServiceBinding()) );
    }

    // application security details assigned or retrieved by this CollaborationRole
    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="SecurityDetailsOID")
    private SecurityDetails appSecurityDetails = null;

    // application certificate references
    @PersistentMap(elementType=com.elronor.webservices.collaboration.profiles.cppa.Certificate.class,
        keyType=java.lang.String.class, keyCascade=CascadeType.PERSIST, elementCascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @ElementJoinColumn(name="CertificateOID")
    @KeyColumn(name="CertId")
    @ContainerTable(name="AppCertificateRefs", joinColumns=@XJoinColumn(name="CollaborationRoleOID"))
    private Map appCertRefs = new HashMap();

    // name of this and only role in this CollaborationRole
    @Column(name="RoleName")
    private String roleName;

    // xlink:type and xlink:href of this and only role in this CollaborationRole
    @Column(name="RoleXlinkType")
    private String roleXlinkType;
    // Href of the role, paired with roleXlinkType. In the managed-field order it is index 6, ahead
    // of the type at 7, because that order follows pcFieldNames and not declaration order.
    @Column(name="RoleXlinkHref")
    private String roleXlinkHref;

    // reference to associated process specification
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @org.apache.openjpa.persistence.Dependent(true)
    @JoinColumn(name="ProcessSpecificationOID", nullable=false)
    private ProcessSpecification processSpecification;

    // reference to required/allowed service bindings
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @org.apache.openjpa.persistence.Dependent(true)
    @JoinColumn(name="ServiceBindingOID", nullable=false)
    private ServiceBinding serviceBinding = null;

    // Primary key generated on insert. OpenJPA sets it from a LongId in
    // pcCopyKeyFieldsFromObjectId, and pcNewObjectIdInstance turns it back into one.
    @Id
    @GeneratedValue()
    @Column(name="OID")
    private long jpaId;

    // Version column for JPA optimistic checks. Without a StateManager, a non-zero value also
    // makes pcIsDetached report the instance as detached.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;


/* Externalizable, PersistenceCapable implementation */

    private transient java.lang.Object pcDetachedState;
    // Null while the instance is unmanaged; every pc helper and pcIs* method tests it first and
    // falls back to plain field access or a default answer.
    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;
    // Class cache filled lazily through classForName by the pattern "x != null ? x : (x =
    // classForName(...))", so each name is looked up at most once per class load.
    static Class mapClass;
    static Class securityDetailsClass;
    static Class processSpecificationClass;
    static Class stringClass;
    static Class serviceBindingClass;
    static Class collaborationRoleClass;
    // Set to true whenever the version is assigned through pcReplaceField or pcSetjpaVersion. This
    // lets pcIsDetached treat an instance as detached even when the version value is 0.
    protected transient boolean pcVersionInit;
    // The name, type and flag arrays run in parallel: position n in each describes managed field
    // n, the same n used by the switch statements and helpers.
    private static java.lang.String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    // Nothing in this class assigns it, so it stays at the default 0 and a global field index
    // equals the local one, for example index 5 is roleName.
    private static int pcInheritedFieldCount;
  
    static {
        // The names are in alphabetical order and that order fixes each field's number:
        // appCertRefs 0, appSecurityDetails 1, jpaId 2, jpaVersion 3, processSpecification 4,
        // roleName 5, roleXlinkHref 6, roleXlinkType 7, serviceBinding 8.
        pcFieldNames = new String[] { "appCertRefs", "appSecurityDetails", "jpaId", "jpaVersion", "processSpecification", "roleName", "roleXlinkHref", "roleXlinkType", "serviceBinding" };
        // Types line up with the names above. The three String entries at positions 5 to 7 share
        // one cached Class, and the primitive key and version use Long.TYPE and Integer.TYPE.
        pcFieldTypes = new Class[] { (mapClass != null) ? mapClass : (mapClass = classForName("java.util.Map")), (securityDetailsClass != null) ? securityDetailsClass : (securityDetailsClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails")), Long.TYPE, Integer.TYPE, (processSpecificationClass != null) ? processSpecificationClass : (processSpecificationClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.ProcessSpecification")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (serviceBindingClass != null) ? serviceBindingClass : (serviceBindingClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding")) };
        pcFieldFlags = new byte[] { 5, 21, 26, 21, 21, 26, 26, 26, 21 };
        // Registration hands OpenJPA the metadata arrays, the alias "CollaborationRole", and a
        // sample instance from the no-arg constructor; pcPCSuperclass is still null here because
        // nothing assigns it.
        org.apache.openjpa.enhance.PCRegistry.register((collaborationRoleClass != null) ? collaborationRoleClass : (collaborationRoleClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CollaborationRole", new CollaborationRole());
    }
  
    // Every one of the nine managed fields goes back to null or zero, including appCertRefs, which
    // becomes null instead of an empty map, so a cleared instance depends on the StateManager to
    // supply values.
    protected void pcClearFields() {
        this.appCertRefs = null;
        this.appSecurityDetails = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.processSpecification = null;
        this.roleName = null;
        this.roleXlinkHref = null;
        this.roleXlinkType = null;
        this.serviceBinding = null;
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Field initializers run in the constructor before the optional clear, and the manager is
    // assigned directly without going through pcReplaceStateManager.
    public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        CollaborationRole result = new CollaborationRole();
        if (clear) { 
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Besides the setup above, this copies the key out of oid, which must be a LongId or the cast
    // in pcCopyKeyFieldsFromObjectId throws ClassCastException.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        CollaborationRole result = new CollaborationRole();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // This count must match the length of pcFieldNames and the cases 0 to 8 in the switch
        // methods.
        return 9;
    }
    
    // A missing class becomes NoClassDefFoundError, an Error. When it happens during the static
    // initializer, the class fails to load.
    static java.lang.Class classForName(java.lang.String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
  
    // Pulls the value for one field from the StateManager into this object. Indexes below
    // pcInheritedFieldCount or beyond 8 throw IllegalArgumentException, and index 3 also marks the
    // version as set.
    public void pcReplaceField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
          throw new IllegalArgumentException();
        }
        switch (i) {
          case 0:
            this.appCertRefs = ((Map)this.pcStateManager.replaceObjectField(this, index));
            break;
          case 1:
            this.appSecurityDetails = ((SecurityDetails)this.pcStateManager.replaceObjectField(this, index));
            break;
          case 2:
            this.jpaId = this.pcStateManager.replaceLongField(this, index);
            break;
          case 3:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, index); this.pcVersionInit = true;
            break;
          case 4:
            this.processSpecification = ((ProcessSpecification)this.pcStateManager.replaceObjectField(this, index));
            break;
          case 5:
            this.roleName = this.pcStateManager.replaceStringField(this, index);
            break;
          case 6:
            this.roleXlinkHref = this.pcStateManager.replaceStringField(this, index);
            break;
          case 7:
            this.roleXlinkType = this.pcStateManager.replaceStringField(this, index);
            break;
          case 8:
            this.serviceBinding = ((ServiceBinding)this.pcStateManager.replaceObjectField(this, index));
            break;
          default:
            throw new IllegalArgumentException();
        }
        
    }
  
    // Fields are replaced in array order, so a bad index partway through leaves the earlier fields
    // already replaced.
    public void pcReplaceFields(int[] fields) {
        int i = fields.length;
        for (int j = 0; j < i; j++) {
            pcReplaceField(fields[j]);
        }
    }
  
    // The reverse of pcReplaceField: the current raw field value is handed to the StateManager,
    // read straight from the field with no access notice.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
            this.pcStateManager.providedObjectField(this, index, this.appCertRefs);
            break;
          case 1:
            this.pcStateManager.providedObjectField(this, index, this.appSecurityDetails);
            break;
          case 2:
            this.pcStateManager.providedLongField(this, index, this.jpaId);
            break;
          case 3:
            this.pcStateManager.providedIntField(this, index, this.jpaVersion);
            break;
          case 4:
            this.pcStateManager.providedObjectField(this, index, this.processSpecification);
            break;
          case 5:
            this.pcStateManager.providedStringField(this, index, this.roleName);
            break;
          case 6:
            this.pcStateManager.providedStringField(this, index, this.roleXlinkHref);
            break;
          case 7:
            this.pcStateManager.providedStringField(this, index, this.roleXlinkType);
            break;
          case 8:
            this.pcStateManager.providedObjectField(this, index, this.serviceBinding);
            break;
          default:
            throw new IllegalArgumentException();
        }
    }
  
    // Indexes are processed in array order, and an invalid one throws after the earlier fields
    // were already provided.
    public void pcProvideFields(int[] fields) {
        int i = fields.length;
        for (int j = 0; j < i; j++) {
            pcProvideField(fields[j]);
        }
    }
  
    // A shallow copy of one field from another instance: references are shared, so after copying
    // index 0 both objects hold the same certificate map.
    protected void pcCopyField(CollaborationRole obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
          throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
            this.appCertRefs = obj.appCertRefs;
            break;
          case 1:
            this.appSecurityDetails = obj.appSecurityDetails;
            break;
          case 2:
            this.jpaId = obj.jpaId;
            break;
          case 3:
            this.jpaVersion = obj.jpaVersion;
            break;
          case 4:
            this.processSpecification = obj.processSpecification;
            break;
          case 5:
            this.roleName = obj.roleName;
            break;
          case 6:
            this.roleXlinkHref = obj.roleXlinkHref;
            break;
          case 7:
            this.roleXlinkType = obj.roleXlinkType;
            break;
          case 8:
            this.serviceBinding = obj.serviceBinding;
            break;
          default:
            throw new IllegalArgumentException();
        }
    }
  
    // Both instances must share the same StateManager and it must be non-null; a mismatch throws
    // IllegalArgumentException and a shared null throws IllegalStateException.
    public void pcCopyFields(java.lang.Object obj, int[] fields) {
        CollaborationRole other = (CollaborationRole)obj;
        if (other.pcStateManager != this.pcStateManager)
        throw new IllegalArgumentException();
        if (this.pcStateManager == null) {
          throw new IllegalStateException();
        }
        int i = fields.length;
        for (int j = 0; j < i; j++) {
            pcCopyField(other, fields[j]);
        }
    }

    // This and the pcIs* queries below delegate to the StateManager. Without one they answer null
    // or false, so an unmanaged instance looks new to none of them.
    public java.lang.Object pcGetGenericContext() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }
    
    public java.lang.Object pcFetchObjectId() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }
    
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
        StateManager sm = this.pcStateManager;
        // OpenJPA's dirtyCheck runs before the flag is read, so changes not yet reported through
        // the setters can be detected first.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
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
    
    // Without a StateManager there is nothing to mark, so the call does nothing.
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }
  
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }
    
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            // An unmanaged instance reports its raw version boxed as an Integer, which is 0 for an
            // instance that was never stored or loaded.
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    // When a manager is already attached, it decides what the replacement will be, and its return
    // value is stored; only an unattached instance takes sm directly. Synchronized so concurrent
    // replacements do not interleave.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }
    
    public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs, java.lang.Object oid) {
        // Both ToObjectId variants throw InternalException on every call.
        throw new org.apache.openjpa.util.InternalException();
    }
    
    public void pcCopyKeyFieldsToObjectId(java.lang.Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }
    
    public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fc, java.lang.Object oid) {
        LongId id = (LongId)oid;
        // Field number 2 is jpaId, so the consumer receives the LongId's long value for the key
        // field.
        fc.storeLongField(2 + pcInheritedFieldCount, id.getId());
    }
    
    public void pcCopyKeyFieldsFromObjectId(java.lang.Object oid) {
        LongId id = (LongId)oid;
        this.jpaId = id.getId();
    }
    
    public java.lang.Object pcNewObjectIdInstance(java.lang.Object oid) {
        // The argument is cast to String, so passing anything else fails with ClassCastException
        // before a LongId is built.
        return new LongId((collaborationRoleClass != null) ? collaborationRoleClass : (collaborationRoleClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole")), (String) oid);
    }
    
    public java.lang.Object pcNewObjectIdInstance() {
        // Reads jpaId directly instead of through pcGetjpaId, so no access notice reaches the
        // StateManager.
        return new LongId((collaborationRoleClass != null) ? collaborationRoleClass : (collaborationRoleClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole")), this.jpaId);
    }

    // Getter pattern used by every pcGet helper: with no manager the field is returned as is; with
    // one, accessingField is called first with the field's index so the manager can load a lazy
    // value before the return.
    private static final Map pcGetappCertRefs(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.appCertRefs;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.appCertRefs;
    }

    // Setter pattern used by every pcSet helper: with a manager attached, the old and new values
    // go to settingXField and the manager performs the write, so the helper never assigns the
    // field in that case.
    private static final void pcSetappCertRefs(CollaborationRole instance, Map val) {
        if (instance.pcStateManager == null) {
            instance.appCertRefs = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.appCertRefs, val, 0);
    }

    private static final SecurityDetails pcGetappSecurityDetails(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.appSecurityDetails;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.appSecurityDetails;
    }

    private static final void pcSetappSecurityDetails(CollaborationRole instance, SecurityDetails val) {
        if (instance.pcStateManager == null) {
            instance.appSecurityDetails = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.appSecurityDetails, val, 0);
    }

    private static final long pcGetjpaId(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(CollaborationRole instance, long val) {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(CollaborationRole instance, int val) {
        if (instance.pcStateManager == null) {
            // Unmanaged writes to the version also set pcVersionInit, matching what pcReplaceField
            // does for index 3.
            instance.jpaVersion = val; instance.pcVersionInit = true; return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, val, 0);
    }

    private static final ProcessSpecification pcGetprocessSpecification(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.processSpecification;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return instance.processSpecification;
    }

    private static final void pcSetprocessSpecification(CollaborationRole instance, ProcessSpecification val) {
        if (instance.pcStateManager == null) {
            instance.processSpecification = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.processSpecification, val, 0);
    }

    private static final String pcGetroleName(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.roleName;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return instance.roleName;
    }

    private static final void pcSetroleName(CollaborationRole instance, String val) {
        if (instance.pcStateManager == null) {
            instance.roleName = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.roleName, val, 0);
    }

    private static final String pcGetroleXlinkHref(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.roleXlinkHref;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return instance.roleXlinkHref;
    }

    private static final void pcSetroleXlinkHref(CollaborationRole instance, String val) {
        if (instance.pcStateManager == null) {
            instance.roleXlinkHref = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.roleXlinkHref, val, 0);
    }

    private static final String pcGetroleXlinkType(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.roleXlinkType;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return instance.roleXlinkType;
    }

    private static final void pcSetroleXlinkType(CollaborationRole instance, String val) {
        if (instance.pcStateManager == null) {
            instance.roleXlinkType = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 7, instance.roleXlinkType, val, 0);
    }

    private static final ServiceBinding pcGetserviceBinding(CollaborationRole instance) {
        if (instance.pcStateManager == null) {
            return instance.serviceBinding;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return instance.serviceBinding;
    }

    private static final void pcSetserviceBinding(CollaborationRole instance, ServiceBinding val) {
        if (instance.pcStateManager == null) {
            instance.serviceBinding = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 8, instance.serviceBinding, val, 0);
    }
    
    // The answer is decided in order: an attached manager answers directly; otherwise a stored
    // detached state that is not the DESERIALIZED marker, then a non-zero version, then
    // pcVersionInit each mean TRUE. If none apply, null is returned for undetermined.
    public java.lang.Boolean pcIsDetached() {
          if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
              return Boolean.TRUE;
            }
            return Boolean.FALSE;
          }
          // Example: a fresh no-arg instance has no manager, null detached state, version 0 and
          // pcVersionInit false, so it falls through every test and gets null.
          if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
          }
          if (this.jpaVersion != 0)
          {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    public java.lang.Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    // Stores the object as given, with no checks. pcIsDetached later compares it against null and
    // PersistenceCapable.DESERIALIZED.
    public void pcSetDetachedState(java.lang.Object localState) {
        this.pcDetachedState = localState;
    }

    // Empty hook for unmanaged state, kept in step with pcWriteUnmanaged, which writes nothing
    // either, so the stream carries none.
    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
    }

    // The read order must mirror writeExternal exactly: the detached state, the state manager,
    // then the nine fields in field-number order. The fields are assigned directly, bypassing the
    // helpers, so no change notices are raised.
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The manager comes from the stream and is installed through pcReplaceStateManager; the
        // unmanaged write path stores null here, so such a stream leaves none attached.
        pcReplaceStateManager((StateManager)in.readObject());
        this.appCertRefs = (Map)in.readObject();
          // Right after the certificate map (field 0) is read, an attached manager is told it was
          // deserialized so it can handle that map.
          if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(0);
          }
        this.appSecurityDetails = (SecurityDetails)in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.processSpecification = (ProcessSpecification)in.readObject();
        this.roleName = (String)in.readObject();
        this.roleXlinkHref = (String)in.readObject();
        this.roleXlinkType = (String)in.readObject();
        this.serviceBinding = (ServiceBinding)in.readObject();
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
    }

    // With a manager attached, writeDetached may write the whole object itself and return true,
    // which ends the method. With no manager, the detached state and a null in place of the
    // manager are written before the fields.
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out)) {
                return;
            }
            } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields go out in the same field-number order that readExternal reads them back, with
        // jpaId and jpaVersion as primitives and the rest as objects.
        out.writeObject(this.appCertRefs);
        out.writeObject(this.appSecurityDetails);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.processSpecification);
        out.writeObject(this.roleName);
        out.writeObject(this.roleXlinkHref);
        out.writeObject(this.roleXlinkType);
        out.writeObject(this.serviceBinding);
    }
}

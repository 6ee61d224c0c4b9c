package com.elronor.alerts;

import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This class represents an alert.
 */

@Entity
@Table(name = "Alerts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
       value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
       justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class Alert extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable
{

    /**
     * Logging for this class.
     */
    private static final Logger logger = Logger.getLogger(Alert.class);

    // Generated database key stored as OID. It is separate from the GUID in id, and it is what the
    // delete loops and LongId use.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    
    // Optimistic-locking version kept in JdoVersion.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    /**
     * The uniquely generated ID of this alert.
     */
    @Column(name = "ID")
    private String id = GUIDGenerator.getInstance().getGUID();
    
    /**
     * The owner of this alert.
     */
    @Column(name = "Owner")
    private String owner;
    
    /**
     * The type of alert.
     */
    @Column(name = "Type")
    private String type;
    
    // This is the parsed form of metadataAsXml and is not persisted itself. Changes reach the
    // column only when preStore rewrites metadataAsXml.
    private transient Map metadata;
    @Column(name="Metadata")
    private String metadataAsXml;
    
    /**
     * The timestamp of the alert.
     */
    @Column(name = "AlertTime")
    private long timestamp;
    
    /**
     * Creates an empty alert.
     */
    public Alert()
    {
    }
    
    /**
     * Constructs a new alert with the specified owner and type.
     * 
     * @param owner the owner of this alert.
     * @param type the type of alert.
     * @exception IllegalArgumentException if the owner or type is
     *   <code>null</code>, empty or all whitespace.
     */
    public Alert(
        String owner,
        String type )
        throws IllegalArgumentException
    {
        this();
        // The type is checked before the owner, so when both are blank the message names the type.
        if(StringUtil.isNullEmptyOrBlank(type)) {
            throw new IllegalArgumentException(
                "Alert type cannot be null.");
        }
            
        if(StringUtil.isNullEmptyOrBlank(owner)) {
            throw new IllegalArgumentException(
                "Alert owner cannot be null.");
        }
            
        this.owner = owner;
        this.type = type;
        Calendar now = Calendar.getInstance();
        // Milliseconds since the epoch.
        timestamp = now.getTime().getTime();
        if (logger.isDebugEnabled()) {
            logger.debug("Constructor called, owner="+owner+", type="+type);
        }
    }
    
    /**
     * Constructs a new alert with the specified owner and type.
     * 
     * @param owner the owner of this alert.
     * @param type the type of alert.
     * @param metadata Metadata holding name/value pairs associated with the alert.
     * @exception IllegalArgumentException if the owner or type is
     *   <code>null</code>, empty or all whitespace.
     */
    public Alert(
        String owner,
        String type,
        Map metadata )
        throws IllegalArgumentException
    {
        this();
        if(StringUtil.isNullEmptyOrBlank(type)) {
            throw new IllegalArgumentException(
                "Alert type cannot be null.");
        }
            
        if(StringUtil.isNullEmptyOrBlank(owner)) {
            throw new IllegalArgumentException(
                "Alert owner cannot be null.");
        }
            
        this.owner = owner;
        this.type = type;
        Calendar now = Calendar.getInstance();
        timestamp = now.getTime().getTime();
        // A null map is allowed and leaves the metadata empty. Entries are copied in, so later
        // changes to the caller's map do not reach the alert.
        if(metadata != null) {
            // getMetadata first parses the still-null metadataAsXml into an empty map.
            getMetadata().putAll(metadata);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Constructor called, owner="+owner+", type="+type);
        }
    }

    // Reads through the accessor, so a managed instance loads the field before it is returned.
    public long getJpaId()
    {
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * Copies all values of this alert and returns a new object.
     */
    public Object copy()
    {
        // The constructor checks owner and type again, so copying an alert whose owner or type is
        // blank throws IllegalArgumentException. The GUID and timestamp it sets are then
        // overwritten by copyInto.
        Object theCopy = new Alert(getOwner(), getType());
        copyInto(theCopy);
        
        return theCopy;
    }

    /**
     * Copies all values of this alert into another alert.
     */
    public void copyInto(Object destination)
    {
        if (destination == null) {
            return;
        }
        
        // A destination that is not an Alert fails with ClassCastException. A null destination is
        // ignored.
        Alert theCopy = (Alert)destination;
        pcSetid(theCopy, getId());
        pcSetowner(theCopy, getOwner());
        pcSettype(theCopy, getType());
        theCopy.setTimestamp(getTimestamp());
        // Both the stored XML and the parsed map are copied, so metadata added since the last
        // store survives in the copy. On the same name, the map entry wins over the XML one.
        pcSetmetadataAsXml(theCopy, pcGetmetadataAsXml(this));
        if(metadata != null) {
            theCopy.getMetadata().putAll(metadata);
        }
    }
    
    /**
     * Retrieves the owner of this alert.
     * 
     * @return the owner of this alert.
     */
    public String getOwner()
    {
        return pcGetowner(this);
    }

    /**
     * Retrieves the metadata associated with the alert.
     *
     * @return all metadata name/value pairs.
     */
    public Map getAllMetadata()
    {
        // The view is read-only but live: later addMetadata and removeMetadata calls show through
        // it.
        return Collections.unmodifiableMap(getMetadata());
    }
    
    /**
     * Adds a metadata name/value pair to the alert. If there is an existing
     * metadata value associated with the specified name, it is overwritten.
     *
     * @param name the name of the metadata value.
     * @param value the value of the metadata.
     */
    public void addMetadata(
        String name,
        String value)
    {
        getMetadata().put(name, value);
    }
    
    /**
     * Retrieves the metadata value associated with the specified name.
     *
     * @param name the name of the metadata value.
     * @return the value of the metadata if it exists; otherwise,
     *   <code>null</code>.
     */
    public String getMetadata(String name)
    {
        // A value that is not a String, supplied through the three-argument constructor, throws
        // ClassCastException here.
        return (String)getMetadata().get(name);
    }
    
    /**
     * Removes the metadata value associated with the specified name.
     *
     * @param name the name of the metadata value.
     * @return the value associated with the <code>name</code> that was just
     *   removed.
     */
    public String removeMetadata(String name)
    {
        return (String)getMetadata().remove(name);
    }
    
    /**
     * Retrieves this alert's timestamp.
     *
     * @return this alert's timestamp.
     */
    public long getTimestamp()
    {
        return pcGettimestamp(this);
    }
    
    /**
     * Set the alert timestamp.
     * @param timestamp alert timestamp
     */
    public void setTimestamp (long timestamp) 
    {
        pcSettimestamp(this, timestamp);
    }
    
    /**
     * Retrieves the uniquely generated ID of this alert.
     * 
     * @return the uniquely generated ID of this alert.
     */
    public String getId()
    {
        return pcGetid(this);
    }
    
    /**
     * Retrieves the type of this alert.
     * 
     * @return the type of this alert.
     */
    public String getType()
    {
        return pcGettype(this);
    }

    /**
     * Deletes this alert.
     * 
     * @return a copy of this alert object.
     */
    public synchronized Alert deleteAlert()
    {
        // The copy is taken before removal, so the caller still gets the alert's values. It is
        // returned even when the delete fails, because every error is logged and swallowed.
        Alert aCopy = (Alert)copy();
        EntityManager manager = currentEntityManager();
        try {
	    manager.getTransaction().begin();
            LegacyQuery query =
                PersistenceUtil.createLegacyQuery(manager, Alert.class);
            // we are searching on the ID, which is unique
            query.appendEQ("id", getId());
            Collection results = query.execute();
            PersistenceUtil.removeAll(manager, results);
	    manager.getTransaction().commit();
        }
        catch (Throwable e) {
            logger.warn("An error occurred while trying to delete an alert.", e);
            if (manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
        }
        
        return aCopy;
    }
    
    // Deletes every stored alert with this alert's owner, whatever its type, and returns a copy
    // taken beforehand.
    public synchronized Alert deleteAllSameOwner()
    {
        Alert aCopy = (Alert)copy();
        Alert.deleteAll(getOwner());
        
        return aCopy;
    }
    
    /**
     * Deletes all alerts that are of the same type and has the same
     * owner as this alert.
     *
     * @return a copy of this alert object.
     */
    public synchronized Alert deleteAllSameOwnerAndType()
    {
        Alert aCopy = (Alert)copy();
        Alert.deleteAll(getOwner(), getType());
        
        return aCopy;
    }
    
    /**
     * Searches for an alert that matches the specified ID.
     * 
     * @param id the ID of the alert to find.
     * @return an alert that matches the specified ID or
     *   <code>null</code> if no matches are found.
     */
    public static Alert findAlert(String id)
    {
        // A blank id returns null without a query, the same result as no match or a failed query.
        if(StringUtil.isNullEmptyOrBlank(id)) {
            return null;
        }
            
        Alert alert = null;
        EntityManager manager = currentEntityManager();
        try {
            LegacyQuery query =
                PersistenceUtil.createLegacyQuery(manager, Alert.class);
            query.appendEQ("id", id);
            alert = (Alert)query.findFirst();
            if(alert != null) {
                // Callers get a copy with no state manager, so changes to it are not tracked by
                // the entity manager.
                alert = (Alert)alert.copy();
            }
        }
        catch (Throwable e) {
            logger.warn("An error occurred while trying to find an alert.", e);
        }
        
        return alert;
    }
    
    /**
     * Searches for alerts that are owned by the specified owner.
     * 
     * @param owner the name of the owner of the alerts to find.
     * @return a <code>Collection</code> of <code>Alert</code>s that match the
     *   ownership of the specified owner or an empty <code>Collection</code> if
     *   no matches are found.
     */
    public static Collection<Alert> findAlerts(String owner)
    {
        if(StringUtil.isNullEmptyOrBlank(owner)) {
            return new ArrayList<Alert>();
        }
            
        Collection<Alert> found = new ArrayList<Alert>();
        EntityManager manager = currentEntityManager();
        try {
            LegacyQuery query =
                PersistenceUtil.createLegacyQuery(manager, Alert.class);
            query.appendEQ("owner", owner);
            // If iteration fails partway, the alerts already copied are still returned.
            Collection results = query.execute();
            Iterator it = results.iterator();
            while(it.hasNext()) {
                Alert anAlert = (Alert)it.next();
                found.add((Alert)anAlert.copy());
            }
        }
        catch (Throwable e) {
            logger.warn("An error occurred while trying to find alerts.", e);
        }
        
        return found;
    }
    
    /**
     * Searches for alerts that are owned by the specified owner
     * and are of the specified type.
     * 
     * @param owner the name of the owner of the alerts to find.
     * @param type the type of the alerts to find.
     * @return a <code>Collection</code> of <code>Alert</code>s that match the
     *   ownership of the specified owner and have the same type or an
     *   empty <code>Collection</code> if no matches are found.
     */
    public static Collection<Alert> findAlerts(String owner, String type)
    {
        if(StringUtil.isNullEmptyOrBlank(owner) || StringUtil.isNullEmptyOrBlank(type)) {
            return new ArrayList<Alert>();
        }
            
        Collection<Alert> found = new ArrayList<Alert>();
        try {
            LegacyQuery query = createAlertQuery(owner, type);
            // As in findAlerts(String), a failure partway still returns the alerts copied so far.
            Collection results = query.execute();
            Iterator it = results.iterator();
            while(it.hasNext()) {
                Alert anAlert = (Alert)it.next();
                found.add((Alert)anAlert.copy());
            }
        }
        catch (Throwable e) {
            logger.warn("An error occurred while trying to find alerts.", e);
        }
        
        return found;
    }
    
    /**
     * Returns the number of alerts that are owned by the specified owner
     * and are of the specified type.  
     * 
     * @param owner the name of the owner of the alerts to count.
     * @param type the type of the alerts to count.
     * @return the number of <code>Alert</code>s that match the
     *   ownership of the specified owner and have the same type or
     *   0 if no matches are found.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
          value = { "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE",
                    "resource is closed using GIDBUtil, findbugs cannot verify because another class method closes the resource" }
    )
    public static int countAlerts(String owner, String type) {
        int count = 0;
        
        Connection connection=null;
        PreparedStatement stmt=null;
        ResultSet results=null;
        try {
            connection = PersistenceUtil
            .getConnection(currentEntityManager());
            
            // Arguments are not checked. A null compares as unknown in SQL and matches no row,
            // which gives 0.
            String numberOfAlerts = "select count(*) from alerts where Owner = ? and Type = ?";
            stmt = connection.prepareStatement(numberOfAlerts);
            stmt.setString(1, owner);
            stmt.setString(2, type);
            results=stmt.executeQuery();
            
            // count(*) always yields exactly one row, so the result of next() is not checked.
            results.next();
            count = results.getInt(1);
            
        } catch (SQLException e) {
            // An interrupted query is logged only at debug level. In every failure case the method
            // returns 0.
            Throwable th =e.getCause();
            if (th instanceof InterruptedIOException) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Interrupted while querying alerts: " + e.toString(), e);
                }
            }
            else {
                logger.error("Error querying alerts: " + e.toString(), e);
            }
        }
        finally {
            // Closed in reverse order of opening. Each may still be null if an earlier step
            // failed.
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    return count;
    }
    
    // Matches on both owner and type. The arguments are not checked here; the callers check them.
    private static LegacyQuery createAlertQuery(String owner, String type)
    {
        LegacyQuery query =
            PersistenceUtil.createLegacyQuery(currentEntityManager(), Alert.class);
        query.appendEQ("owner", owner);
        query.appendAnd();
        query.appendEQ("type", type);
        
        return query;
    }
    // Deletes every stored alert with the given owner. A blank owner does nothing.
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = { "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE",
                  "resource is closed using GIDBUtil, findbugs cannot verify because another class method closes the resource" }
    )
    public static void deleteAll(String owner)
    {
        
        if(StringUtil.isNullEmptyOrBlank(owner)) {
            return;
        }
        EntityManager manager = currentEntityManager();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            conn = PersistenceUtil.getConnection(manager);
            stmt = conn.prepareStatement(
                "SELECT OID FROM ALERTS WHERE OWNER = ?");
            stmt.setString(1, owner);
            results = stmt.executeQuery();
            int count = 0;
            // Rows are removed one at a time and committed in batches. Because of ++count > 100, a
            // commit follows every 101 removals: 250 rows give commits after 101 and 202, plus a
            // final commit for the remaining 48.
            manager.getTransaction().begin();
            while (results.next()) {
                // Each OID is loaded by its JPA key before it is removed.
                manager.remove(manager.find(Alert.class, results.getLong(1)));
                if (++count > 100) {
                    manager.getTransaction().commit();
                    manager.getTransaction().begin();
                    count = 0;
                }
            }
            manager.getTransaction().commit();
        }
        catch(SQLException sqle) {
            // Only SQLException is caught; other exceptions from the entity manager reach the
            // caller.
            logger.warn("An error occurred while trying to delete alerts.", sqle);
            if (manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
        }
        finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }
    
    /**
     * Deletes all alerts with the specified owner and are of the
     * specified type.
     *
     * @param owner the owner of the alerts to delete.
     * @param type the type of alert to delete.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = { "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE",
                  "resource is closed using GIDBUtil, findbugs cannot verify because another class method closes the resource" }
    )
    public static void deleteAll(
        String owner,
        String type)
    {
        if(StringUtil.isNullEmptyOrBlank(owner) || StringUtil.isNullEmptyOrBlank(type)) {
            return;
        }
            
        EntityManager manager = currentEntityManager();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {
            conn = PersistenceUtil.getConnection(manager);
            stmt = conn.prepareStatement(
                "SELECT OID FROM ALERTS WHERE OWNER = ? AND TYPE = ?");
            stmt.setString(1, owner);
            stmt.setString(2, type);
            results = stmt.executeQuery();
            int count = 0;
            manager.getTransaction().begin();
            // Uses the same batching as deleteAll(String): a commit after every 101 removals, plus
            // a final one.
            while (results.next()) {
                manager.remove(manager.find(Alert.class, results.getLong(1)));
                if (++count > 100) {
                    manager.getTransaction().commit();
                    manager.getTransaction().begin();
                    count = 0;
                }
            }
            manager.getTransaction().commit();
        }
        catch(SQLException sqle) {
            logger.warn("An error occurred while trying to delete alerts.", sqle);
            if (manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
        }
        finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }

    /**
     * @see com.elronor.persistence.AbstractPersistableObject#preStore()
     */
    @Override
    protected void preStore()
    {
    	// Convert metadata to an XML document and store it.
        Document doc = DocumentFactory.getInstance().createDocument();
        Element root = doc.addElement(
            "AlertMetadata");
        Map metadata = getMetadata();
        // Keys and values are cast to String. A map with other types passed to the three-argument
        // constructor therefore fails here with ClassCastException.
        for(Object keyObject : metadata.keySet()) {
            String key = (String)keyObject;
            String value = (String)metadata.get(key);
            
            // Only add the metadata if the value is not null.
            if(value == null) {
                // A name with a null value is left out, so after a reload getMetadata returns null
                // for it, as for a name never set.
                continue;
            }
                
            // Each pair becomes <Data Name="key">value</Data> under AlertMetadata, which is
            // exactly the layout parseXml selects.
            root.addElement("Data")
                .addAttribute("Name", key)
                .addText(value);
        }
        
        pcSetmetadataAsXml(this, doc.asXML());
        
        super.preStore();
    }
    
    /**
     * Method to retrieve the metadata and parse its contents. If the metadata
     * has not been parsed, there is only one parse operation to parse the XML,
     * and all future requests will be handled via the already parsed data.
     * 
     * @return a <code>Map</code> of all metadata values.
     */
    private Map getMetadata()
    {
        // Parses once per instance. Later changes to metadataAsXml are not picked up while this
        // map exists.
        if(metadata == null) {
            metadata = parseXml(pcGetmetadataAsXml(this));
        }
        
        return metadata;
    }
    
    /**
     * Method to parse the metadata associated with the specified Alert. If this method
     * is called more than once on the same Alert, the metadata will be parsed each time
     * this method is called, potentially costly in terms of execution speed.
     *
     * @return a Map of the Alert metadata.
     */
    @SuppressWarnings("unchecked")
    private Map parseXml(String xml)
    {
        HashMap metadata = new HashMap();
        
        // A null column means no metadata, and the result is an empty, mutable map.
        if (xml == null) {
            return metadata;
        }
        try {
            // The stored metadata never contains a doctype, so none is accepted.
            SAXReader reader = new SAXReader();
            // A document declaring a DOCTYPE fails to parse; the error is logged below and an
            // empty map is returned.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = reader.read(new StringReader(pcGetmetadataAsXml(this)));
            List alldata = doc.selectNodes("/AlertMetadata/Data");
            for(int i = 0, n = alldata.size(); i < n; ++i) {
                Element data = (Element)alldata.get(i);
                String key = data.attributeValue("Name");
                String value = data.getText().trim();
                
                // Values are trimmed, and blank names or values are dropped. A stored value of "
                // x " reads back as "x", and a value of "   " disappears.
                if(!StringUtil.isNullEmptyOrBlank(key) && !StringUtil.isNullEmptyOrBlank(value)) {
                    metadata.put(key, value);
                }
            }
        }
        catch (DocumentException | SAXException e) {
            // Only the setup and the read can throw these, so after a logged failure the caller
            // gets an empty map.
            logger.error("An error occurred while trying to parse alert metadata.", e);
        }
        
        return metadata;
    }
    
    /**
     * Returns the current entity manager.
     * 
     * @return the current entity manager.
     */
    private static EntityManager currentEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }
    
    /**
     * @return enhancement contract version
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    public static void main(String[] args) {
        System.out.println("AlertCount "+Alert.countAlerts("transactions.transports", "1305"));
        Alert.findAlerts("transactions.transports");
    }
    
   // ----------------------------- Serialization method bodies
	
    protected void pcClearFields () 
    {
        this.id = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.metadataAsXml = null;
        this.owner = null;
        this.timestamp = 0;
        this.type = null;
    }

    // sets the field values of the persistence-capable
    // instance using the specified persistence context
    // and key
    public PersistenceCapable pcNewInstance (StateManager sm,
        Object oid, boolean clear)
    {
        Alert pc = new Alert ();
        if (clear) {
            // Clearing resets every managed field to null or 0, including the GUID the constructor
            // just drew.
            pc.pcClearFields ();
        }
        pc.pcStateManager = sm;
        pc.pcCopyKeyFieldsFromObjectId (oid);

        return pc;
    }

    // returns a new pc class instance with the field
    // flags set using the specified persistence context
    public PersistenceCapable pcNewInstance (StateManager sm,
        boolean clear)
    {
        Alert pc = new Alert ();
        if (clear) {
            pc.pcClearFields ();
        }
        pc.pcStateManager = sm;
        return pc;
    }

    protected static int pcGetManagedFieldCount ()
    {
        // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags, and the number of
        // cases in each switch.
        return 7;
    }

    // replaces the field with the given absolute index from the state manager
    public void pcReplaceField (int f)
    {
        // Absolute field numbers are the local index plus pcInheritedFieldCount. The local index
        // is the position in pcFieldNames: 0 id, 1 jpaId, 2 jpaVersion, 3 metadataAsXml, 4 owner,
        // 5 timestamp, 6 type. Every switch and accessor in this class relies on that order, so a
        // field can only be added or moved by changing all of them together.
        int i = f -  pcInheritedFieldCount;
        // A negative local index refers to a field of a persistent superclass. This class handles
        // none of those and rejects it.
        if (i < 0) {
            throw new IllegalArgumentException ();
        }
        switch (i) {
            case 0:
            {
                id = pcStateManager.replaceStringField (this, f);
                return;
            }

            case 1:
            {
                jpaId = pcStateManager.replaceLongField (this, f);
                return;
            }

            case 2:
            {
                this.jpaVersion = pcStateManager.replaceIntField (this, f);
                // Marks the version as set, so pcIsDetached can answer TRUE even while jpaVersion
                // is still 0.
                this.pcVersionInit = true;
                return;
            }

            case 3:
            {
                metadataAsXml = pcStateManager.replaceStringField (this, f);
                return;
            }

            case 4:
            {
                owner = pcStateManager.replaceStringField (this, f);
                return;
            }

            case 5:
            {
                timestamp = pcStateManager.replaceLongField (this, f);
                return;
            }

            case 6:
            {
                type = pcStateManager.replaceStringField (this, f);
                return;
            }

            default:
            {
                throw new IllegalArgumentException ();
            }
        }
    }

    public void pcReplaceFields (int [] arr)
    {
        for (int i = 0; i < arr.length; i++) {
            pcReplaceField(arr[i]);
        }
    }

    // hands the field with the given absolute index to the state manager
    public void pcProvideField (int f)
    {
        int i = f - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException ();
        }
        switch (i) {
            case 0:
            {
                pcStateManager.providedStringField (this, f, id);
                return;
            }

            case 1:
            {
                pcStateManager.providedLongField (this, f, jpaId);
                return;
            }

            case 2:
            {
                pcStateManager.providedIntField (this, f, jpaVersion);
                return;
            }

            case 3:
            {
                pcStateManager.providedStringField (this, f, metadataAsXml);
                return;
            }

            case 4:
            {
                pcStateManager.providedStringField (this, f, owner);
                return;
            }

            case 5:
            {
                pcStateManager.providedLongField (this, f, timestamp);
                return;
            }

            case 6:
            {
                pcStateManager.providedStringField (this, f, type);
                return;
            }

            default:
            {
                throw new IllegalArgumentException ();
            }
        }
    }

    public void pcProvideFields (int [] arr)
    {
        for (int i = 0; i < arr.length; i++) {
            pcProvideField (arr[i]);
        }
    }

    protected void pcCopyField (Alert pc, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException ();
        }
        switch (i) {
            case 0:
            {
                id = pc.id;
                return;
            }

            case 1:
            {
                jpaId = pc.jpaId;
                return;
            }

            case 2:
            {
                this.jpaVersion = pc.jpaVersion;
                return;
            }

            case 3:
            {
                metadataAsXml = pc.metadataAsXml;
                return;
            }

            case 4:
            {
                owner = pc.owner;
                return;
            }

            case 5:
            {
                timestamp = pc.timestamp;
                return;
            }

            case 6:
            {
                type = pc.type;
                return;
            }

            default:
            {
                throw new IllegalArgumentException ();
            }
        }
    }

    public void pcCopyFields (Object obj, int[] arr)
    {
        Alert pc = (Alert)obj;
        // Fields are copied only between two instances sharing the same non-null state manager.
        // The equality test runs first, so two unmanaged instances pass it and then fail with
        // IllegalStateException.
        if (pc.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException ();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException ();
        }
        for (int i = 0; i < arr.length; i++) {
            pcCopyField (pc, arr[i]);
        }
    }

    public Object pcGetGenericContext ()
    {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext ();
    }

    public Object pcFetchObjectId ()
    {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId ();
    }

    public boolean pcIsDeleted ()
    {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted ();
    }

    public boolean pcIsDirty ()
    {
        if (pcStateManager == null) {
            return false;
        }
        // Run a dirty check before reporting the state
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck (sm);
        return sm.isDirty ();
    }

    public boolean pcIsNew ()
    {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew ();
    }

    public boolean pcIsPersistent ()
    {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent ();
    }

    public boolean pcIsTransactional ()
    {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional ();
    }

    public boolean pcSerializing ()
    {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing ();
    }

    public void pcDirty (String name)
    {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty (name);
    }

    public StateManager pcGetStateManager ()
    {
        return pcStateManager;
    }

    public Object pcGetVersion ()
    {
        if (pcStateManager == null) {
            // Without a state manager the local version is boxed and returned, which is 0 for an
            // instance that was never versioned.
            return Integer.valueOf (jpaVersion);
        }
        return pcStateManager.getVersion ();
    }

    public synchronized void pcReplaceStateManager (StateManager sm)
        throws SecurityException
    {
        if (pcStateManager != null) {
            // A managed instance lets its current state manager decide on the replacement and
            // keeps whatever that returns.
            pcStateManager = this.pcStateManager.replaceStateManager (sm);
        }
        else {
            pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId (
        FieldSupplier fs,
        Object obj)
    {
        // Copying key fields into an object id is not supported, and both overloads always throw.
        throw new InternalException ();
    }

    public void pcCopyKeyFieldsToObjectId (Object obj)
    {
        throw new InternalException ();
    }

    public void pcCopyKeyFieldsFromObjectId (
        FieldConsumer fc,
        Object obj)
    {
        // The object id must be a LongId; any other type fails here with ClassCastException.
        LongId oid = 
            (LongId)obj;

        // The only key field is jpaId, local index 1.
        fc.storeLongField (1 +  pcInheritedFieldCount, oid.getId ());

    }

    public void pcCopyKeyFieldsFromObjectId (Object obj)
    {
        LongId oid = 
            (LongId)obj;

        jpaId = oid.getId ();

    }

    public Object pcNewObjectIdInstance (Object obj)
    {
        // Builds the id from its string form through LongId's String constructor.
        return new LongId(Alert.class, (String)obj);
    }

    public Object pcNewObjectIdInstance ()
    {
        return new LongId (Alert.class, jpaId);
    }
    
    static Class alertClass;
    static Class stringClass;
	
    private static final java.lang.String pcGetid (Alert pc)
    {
        if (pc.pcStateManager == null) {
            return pc.id;
        }
        // Tells the state manager the field is about to be read, so it can load it first. Without
        // a state manager the field is returned as it stands.
        int i = 0 +  pcInheritedFieldCount;
        pc.pcStateManager.accessingField (i);
        return pc.id;
    }

    private static final void pcSetid (Alert pc, java.lang.String str)
    {
        if (pc.pcStateManager == null) {
            pc.id = str;
            return;
        }
        // The change goes through the state manager with both the old and new values, instead of
        // being written directly.
        pc.pcStateManager.settingStringField (pc, 0 +  pcInheritedFieldCount, pc.id, str, 0);
    }

    private static final long pcGetjpaId (Alert pc)
    {
        if (pc.pcStateManager == null) {
            return pc.jpaId;
        }
        int i = 1 +  pcInheritedFieldCount;
        pc.pcStateManager.accessingField (i);
        return pc.jpaId;
    }

    private static final void pcSetjpaId (Alert pc, long l)
    {
        if (pc.pcStateManager == null) {
            pc.jpaId = l;
            return;
        }
        pc.pcStateManager.settingLongField (pc, 1 +  pcInheritedFieldCount, pc.jpaId, l, 0);
    }

    private static final int pcGetjpaVersion (Alert pc)
    {
        if (pc.pcStateManager == null) {
            return pc.jpaVersion;
        }
        int i = 2 +  pcInheritedFieldCount;
        pc.pcStateManager.accessingField (i);
        return pc.jpaVersion;
    }

    private static final void pcSetjpaVersion (Alert pc, int i)
    {
        if (pc.pcStateManager == null) {
            pc.jpaVersion = i;
            // Without a state manager the version is written directly and marked as set, the same
            // as in pcReplaceField.
            pc.pcVersionInit = true;
            return;
        }
        pc.pcStateManager.settingIntField (pc, 2 +  pcInheritedFieldCount, pc.jpaVersion, i, 0);
    }

    private static final java.lang.String pcGetmetadataAsXml (Alert pc)
    {
        if (pc.pcStateManager == null) {
            return pc.metadataAsXml;
        }
        int i = 3 +  pcInheritedFieldCount;
        pc.pcStateManager.accessingField (i);
        return pc.metadataAsXml;
    }

    private static final void pcSetmetadataAsXml (Alert pc, java.lang.String str)
    {
        if (pc.pcStateManager == null) {
            pc.metadataAsXml = str;
            return;
        }
        pc.pcStateManager.settingStringField (pc, 3 +  pcInheritedFieldCount, pc.metadataAsXml, str, 0);
    }

    private static final java.lang.String pcGetowner (Alert pc)
    {
        if (pc.pcStateManager == null) {
            return pc.owner;
        }
        int i = 4 +  pcInheritedFieldCount;
        pc.pcStateManager.accessingField (i);
        return pc.owner;
    }

    private static final void pcSetowner (Alert pc, java.lang.String str)
    {
        if (pc.pcStateManager == null) {
            pc.owner = str;
            return;
        }
        pc.pcStateManager.settingStringField (pc, 4 +  pcInheritedFieldCount, pc.owner, str, 0);
    }

    private static final long pcGettimestamp (Alert pc)
    {
        if (pc.pcStateManager == null) {
            return pc.timestamp;
        }
        int i = 5 +  pcInheritedFieldCount;
        pc.pcStateManager.accessingField (i);
        return pc.timestamp;
    }

    private static final void pcSettimestamp (Alert pc, long l)
    {
        if (pc.pcStateManager == null) {
            pc.timestamp = l;
            return;
        }
        pc.pcStateManager.settingLongField (pc, 5 +  pcInheritedFieldCount, pc.timestamp, l, 0);
    }

    private static final java.lang.String pcGettype (Alert pc)
    {
        if (pc.pcStateManager == null) {
            return pc.type;
        }
        int i = 6 +  pcInheritedFieldCount;
        pc.pcStateManager.accessingField (i);
        return pc.type;
    }

    private static final void pcSettype (Alert pc, java.lang.String str)
    {
        if (pc.pcStateManager == null) {
            pc.type = str;
            return;
        }
        pc.pcStateManager.settingStringField (pc, 6 +  pcInheritedFieldCount, pc.type, str, 0);
    }


    // -------------------------- static metadata methods

    // number of managed fields declared by persistent superclasses
    private static int pcInheritedFieldCount;

    // declares names of fields
    private static String [] pcFieldNames = {
        "id",
        "jpaId",
        "jpaVersion",
        "metadataAsXml",
        "owner",
        "timestamp",
        "type",
    };

    // declares types of fields
    private static Class [] pcFieldTypes = {
        (stringClass != null)
            ? stringClass
            : (stringClass = loadClass ("java.lang.String")),
        long.class,
        int.class,
        (stringClass != null)
            ? stringClass
            : (stringClass = loadClass ("java.lang.String")),
        (stringClass != null)
            ? stringClass
            : (stringClass = loadClass ("java.lang.String")),
        long.class,
        (stringClass != null)
            ? stringClass
            : (stringClass = loadClass ("java.lang.String")),
    };

    // declares field flags
    private static byte[] pcFieldFlags = {
        26,
        26,
        21,
        26,
        26,
        26,
        26,
    };

    // declares name of persistence-capable superclass
    private static Class pcPCSuperclass;

    // registers this class and its field metadata with OpenJPA
    static {
        // Registration builds a fresh Alert, so a GUID is drawn once at class load. The field
        // arrays are declared above this block, so they are initialized by the time it runs.
        PCRegistry.register (
            (alertClass != null)
                ? alertClass
                : (alertClass = loadClass ("com.elronor.alerts.Alert")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Alert", new Alert());
    }

    /**
     * The StateManager for generated methods.
     */
    protected transient StateManager pcStateManager;
    protected transient boolean pcVersionInit;

    // A missing class surfaces as NoClassDefFoundError, so class initialization fails rather than
    // going on with a null class.
    static Class loadClass (String cls)
    {
        try {
            return Class.forName (cls);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError (e.getMessage ());
        }
    }
    
    
    private transient Object pcDetachedState;
    
    // Gives a three-way answer. A state manager, if present, decides TRUE or FALSE. Otherwise the
    // answer is TRUE for a detached state other than DESERIALIZED, a non-zero version or a version
    // that was explicitly set, and null when none of these applies.
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            return Boolean.FALSE;
        }
        else if (pcGetDetachedState() != null && 
            pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        else if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        else if(this.pcVersionInit != false) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /**
     * @param val The detached state to set.
     */
    public void pcSetDetachedState(Object val) {
        pcDetachedState = val;
    }

    // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
    // manager, then id, jpaId, jpaVersion, metadataAsXml, owner, timestamp and type. A field added
    // or reordered in one method must change in the other, or every later value is misread.
    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged (in);
        pcSetDetachedState (in.readObject());
        pcReplaceStateManager ((StateManager)in.readObject());
        this.id = (String)in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.metadataAsXml = (String)in.readObject();
        this.owner = (String)in.readObject();
        this.timestamp = in.readLong();
        this.type = (String)in.readObject();
    }

    protected void pcReadUnmanaged (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }

    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged (out);

        // With a state manager, writeDetached decides the output, and when it returns true nothing
        // more is written here. Without one, the detached state and a null state manager are
        // written, so the first two readObject calls in readExternal still line up.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached (out)) {
                return;
            }
        }
        else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        out.writeObject(id);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(metadataAsXml);
        out.writeObject(owner);
        out.writeLong(this.timestamp);
        out.writeObject(type);
    }

    protected void pcWriteUnmanaged (ObjectOutput out)
        throws IOException
    {
    }
    
    
}

/*
 * Stores one in-progress alert: which alert definition it belongs to, how far it has moved along
 * that definition's trigger chain, the SourceData gathered so far, and display hints for the next
 * expected document type and linking value. The first constructor derives those hints from the
 * next trigger expression and the last SourceData, and both constructors then make this alert the
 * owner of every SourceData. Static helpers find, count and delete alerts by definition id or
 * complex group id, and the deletes lock one shared object. Another static helper walks a
 * definition's trigger chain to collect metadata. Persistent fields are read and written through
 * static pc accessors that report each access or change to an attached OpenJPA StateManager, and
 * the Externalizable methods write and read the fields in one fixed order.
 */
package com.elronor.alerts;

import com.elronor.alerts.sources.EventSource;
import com.elronor.alerts.sources.TimeLapseSource;
import com.elronor.alerts.sources.TriggerSource;
import com.elronor.alerts.sources.criteria.CompareOperator;
import com.elronor.alerts.sources.criteria.Expression;
import com.elronor.alerts.sources.criteria.LogicalOperator;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.FortifyValidator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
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
 * Entity mapped to table alertsInprocessAlerts that implements OpenJPA's PersistenceCapable
 * contract by hand and serializes itself through Externalizable.
 */
@Entity
@Table(name = "alertsInprocessAlerts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, 
 justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class InprocessAlert extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(InprocessAlert.class);
    // Lock taken by every static delete method; getSyncObject makes it public, so other code can
    // hold the same lock around its own reads and writes.
    private static final Object syncObject = new Object();
    
    // Primary key in column OID, assigned by the persistence provider on persist;
    // pcNewObjectIdInstance wraps it in a LongId.
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;
    
    // Optimistic-lock version in column JdoVersion; when no state manager is attached, a nonzero
    // value makes pcIsDetached report true.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    // Kept as a String, but getAlertDefinition parses it with new Long, so it must hold a decimal
    // number or that lookup throws NumberFormatException.
    @Column(name="alertDefId")
    private String alertDefId;
    
    // Display hint set by the first constructor from the next expression's left operand; it
    // becomes " " when no source data was given.
    @Column(name="nextDocTypeId")
    private String nextDocTypeId;
    
    // Value of the linking attribute read from the last SourceData; null when no lookup matched, "
    // " when no source data was given.
    @Column(name="nextLinkedByValue")
    private String nextLinkedByValue;

    @Column(name="sequenceNum")
    private int sequenceNum;
    
    // Child SourceData rows joined on InprocessAlertsOID; persist and remove cascade to them, and
    // the elements are marked dependent. The list is lazy, so all code here reads it through
    // pcGetallSourceData so that an attached state manager can load it first.
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @ElementDependent(value=true)
    @JoinColumn(name="InprocessAlertsOID")
    private List<SourceData> allSourceData;

    // getAllComplexInprocessAlerts sorts a group ascending on this column.
    @Column(name="AlertTime")
    private long timestamp;
    
    // Zero means the alert is in no complex group; isComplex is true only for values above zero.
    @Column(name="complexGroupId")
    private long complexGroupId;
    
    @Column(name="satisfied")
    private boolean satisfied;
    
    @Column(name="uniqueId")
    private String uniqueId;
    
    // Static history of recently deleted ids that all instances and threads share;
    // putDeletedIdentity caps it at ten entries by dropping the oldest.
    private static transient LinkedList deletedIPAs = new LinkedList();
    // Same ten-entry history as deletedIPAs, but each entry is the string id|sequenceNum.
    private static transient LinkedList updatedIPAs = new LinkedList();
    // Not persisted; it holds the attribute key last tried by determineNextLinkedByValue.
    private transient String currentLinkedByAttributeId;
    
    // Builds an alert from the next trigger expression and the source data collected so far. When
    // allSourceDataIn is non-null, nextExpression must be non-null and the list must be non-empty,
    // because index size-1 is read. If nextExpression has no operands, both hints stay null. If it
    // has only one, nextLinkedByValue stays null.
    public InprocessAlert(LogicalOperator nextExpression, String alertDefIdIn, List allSourceDataIn, int sequenceNumIn, long timestampIn, long complexGroupIdIn, String uniqueIdIn)
    {
        this.alertDefId = alertDefIdIn;
        this.allSourceData = allSourceDataIn;
        this.sequenceNum = sequenceNumIn;
        this.timestamp = timestampIn;
        this.complexGroupId = complexGroupIdIn;
        this.uniqueId = uniqueIdIn;

        if(allSourceDataIn != null) {
            // The linking value is always looked up in the most recently added SourceData.
            SourceData sourceData = (SourceData)allSourceDataIn.get(allSourceDataIn.size()-1);
            List operands = nextExpression.getOperands();
            
            //get DocType attribute id value to display
            if (operands.size() > 0) {
                // Operand 0 must be an Expression; the toString of its left operand becomes
                // nextDocTypeId.
                Expression exp = (Expression)operands.get(0);
                Expression left = exp.getLeftOperand();
                this.nextDocTypeId = left.toString();
            }
            
            //get LinkedBy attribute id value to display
            if (operands.size() > 1) {
                // Operand 1 is either one comparison or a logical group of them; for a group, the
                // first comparison whose key exists in the source data wins.
                Expression exp = (Expression)operands.get(1);
                if (exp instanceof CompareOperator)
                    determineNextLinkedByValue(sourceData, (CompareOperator)exp);
                else if (exp instanceof LogicalOperator) {
                    LogicalOperator lo = (LogicalOperator)exp;
                    List operands2 = lo.getOperands();
                    // Each candidate overwrites nextLinkedByValue, with null on a miss, so the
                    // early break keeps the first hit. For example, with operands [AND(a, x==y),
                    // z==w]: it tries y from the nested AND's second operand, and if y is absent
                    // it tries w.
                    for (int i=0; i<operands2.size(); i++) {
                        Expression exp2 = (Expression)operands2.get(i);
                        if (exp2 instanceof LogicalOperator) {
                            LogicalOperator lo2 = (LogicalOperator)exp2;
                            List operands3 = lo2.getOperands();
                            // In a nested logical operator only the second operand, index 1, is
                            // checked; the first is ignored.
                            if (operands3.size() > 1) {
                                Expression exp3 = (Expression)operands3.get(1);
                                if (exp3 instanceof CompareOperator)
                                    determineNextLinkedByValue(sourceData, (CompareOperator)exp3);
                            }
                        }
                        else if (exp2 instanceof CompareOperator)
                            determineNextLinkedByValue(sourceData, (CompareOperator)exp2);
                        if (this.nextLinkedByValue != null) { //if a value was found, stop
                            break;
                        }
                    }
                }
            }
        }
        else { //populate with " " if we encounter null values
            // With no source data, both hints become a single space rather than null.
            this.nextDocTypeId = " ";
            this.nextLinkedByValue = " ";
        }
            
        // Runs after allSourceData is assigned, so each SourceData is pointed at this alert.
        assignOwnerToSourceData();
    }
    
    // Uses the comparison's right operand text as the attribute key and records it in
    // currentLinkedByAttributeId even when nothing matches. The element value is cast to String,
    // so a non-String value throws ClassCastException.
    private void determineNextLinkedByValue(SourceData sourceData, CompareOperator co) {
        Expression right = co.getRightOperand();
        this.currentLinkedByAttributeId = right.toString();
        DataElement element = sourceData.getData(currentLinkedByAttributeId);
        if (element != null)
            pcSetnextLinkedByValue(this, (String)element.getValue());
        else
            pcSetnextLinkedByValue(this, null);
    }
    
    // Takes the hints ready-made and does no expression parsing; complexGroupId stays 0 and
    // uniqueId stays null, so isComplex returns false.
    public InprocessAlert(String alertDefId, List allSourceData, int sequenceNum, long timestamp, String nextDocTypeId, String nextLinkedByValue)
    {
        this.alertDefId = alertDefId;
        this.allSourceData = allSourceData;
        this.sequenceNum = sequenceNum;
        this.timestamp = timestamp;
        this.nextDocTypeId = nextDocTypeId;
        this.nextLinkedByValue = nextLinkedByValue;
        assignOwnerToSourceData();
    }
    
    public long getJpaId() {
        return pcGetjpaId(this);
    }
    
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }
    
    public String getUniqueId() {
        return pcGetuniqueId(this);
    }

    public void setComplexGroupId(long complexGroupId) {
        pcSetcomplexGroupId(this, complexGroupId);
    }
    
    public long getComplexGroupId() {
        return pcGetcomplexGroupId(this);
    }
    
    public boolean isComplex() {
        // A negative group id is treated like zero.
        return (pcGetcomplexGroupId(this) > 0);
    }
    
    public boolean isSatisfied() {
        return pcGetsatisfied(this);
    }
    
    public void setSatisfied(boolean satisfied) {
        pcSetsatisfied(this, satisfied);
    }
    
    public String getNextDocTypeId() {
        return pcGetnextDocTypeId(this);
    }
    
    public void setNextDocTypeId(String nextDocTypeId) {
        pcSetnextDocTypeId(this, nextDocTypeId);
    }

    public String getNextLinkedByValue() {
        return pcGetnextLinkedByValue(this);
    }
    
    public void setNextLinkedByValue(String nextLinkedByValue) {
        pcSetnextLinkedByValue(this, nextLinkedByValue);
    }
    
    public String getCurrentLinkedByAttributeId() {
        // Not restored by JPA loads or readExternal, so this is null unless the first constructor
        // ran on this very object.
        return this.currentLinkedByAttributeId;
    }
    
    public static Object getSyncObject() {
        return syncObject;
    }
    
    /**
     * Returns a copy of the list of SourceData objects.
     * @return List of SourceData objects
     */
    public java.util.List<SourceData> getAllSourceData() {
        // Only the list is new; its elements are the same SourceData objects, so changes to them
        // reach the persistent state. A null list makes the loop throw NullPointerException.
        java.util.List<SourceData> list = new java.util.ArrayList<SourceData>();
        for(SourceData sourceData : (List<SourceData>) pcGetallSourceData(this)) list.add(sourceData);
        return list;
    }
    
    /**
     *  Get the last object of the collection allSourceData
     *  @return SourceData object
     */
    public SourceData getLastSourceData() {
        
        // Returns null for both a null list and an empty list.
        if (pcGetallSourceData(this) != null && pcGetallSourceData(this).size() > 0) {
            return (SourceData)pcGetallSourceData(this).get(pcGetallSourceData(this).size() -1);
        }else{
            return null;
        }
    }
    
    // Returns this alert's SourceData except the last one, then the last SourceData of each other
    // alert in the same complex group whose sequence number equals that of this alert's last
    // SourceData, and then this alert's last SourceData. For example, with own data [A, B, C]
    // where C has sequence 3, and group members ending in D (sequence 3) and E (sequence 2), the
    // result is [A, B, D, C].
    public java.util.List getAllComplexSourceData() {
        java.util.List list = new java.util.ArrayList();
        SourceData lastSourceData = null;
        int size = pcGetallSourceData(this).size();
        
        for(int i = 0; i < size ; i++) {
            // The loop copies every element except the last and holds the last one back, so that
            // it can be appended after the group members.
            if(i == (size-1)){
                lastSourceData = (SourceData)pcGetallSourceData(this).get(i);
                break;
            } else {
                list.add(pcGetallSourceData(this).get(i));
            }
        }
        
        List ipas = null;
        // Group id 0 skips the query, so a non-complex alert yields only its own data.
        if(pcGetcomplexGroupId(this) != 0)ipas = getAllComplexInprocessAlerts(pcGetcomplexGroupId(this));
        
        if (ipas != null) {
            for(int i = 0; i < ipas.size(); i++) {
                InprocessAlert ipa = (InprocessAlert)ipas.get(i);
                // This alert is itself returned by the group query, so it is excluded by comparing
                // identities.
                if (!ipa.getIdentity().equals(this.getIdentity())) {
                    int seq1 = getLastSourceData().getSequenceNum();
                    SourceData sd = ipa.getLastSourceData();
                    if (sd != null) {
                        int seq2 = sd.getSequenceNum();
                        if (seq1 == seq2)
                            list.add(sd);
                    }
                }
            }
        }
       
        if (lastSourceData != null) {
            list.add(lastSourceData);
        }
        return list;
    }

    // Reads only from the first SourceData. The list must be non-empty and the key must exist
    // there; otherwise dataElement is null and the getValue call throws NullPointerException.
    public String getSourceDataElementValue(String key) {
        DataElement dataElement = ((SourceData)(pcGetallSourceData(this).get(0))).getData(key);
        return (String)dataElement.getValue();
    }
    
    private void assignOwnerToSourceData() {
        if(pcGetallSourceData(this) != null) {
            for(SourceData sourceData : (List<SourceData>) pcGetallSourceData(this)) {
                // Gives each child a back-reference to this alert; the constructors rely on this
                // call.
                sourceData.assignOwner(this);
            }
        }
    }
    
    public void addSourceData(SourceData sourceData) {
        // Appends to the managed list itself. Unlike the constructors, it does not call
        // assignOwner on the new element.
        pcGetallSourceData(this).add(sourceData);
    }
    
    public void assignTriggerSource(TriggerSource triggerSource) {
        // A null trigger source changes nothing; otherwise every SourceData receives the same
        // trigger source.
        if(triggerSource != null) {
            for(SourceData sourceData : (List<SourceData>) pcGetallSourceData(this)) {
                sourceData.setTriggerSource(triggerSource);
            }
        }
    }

    public static boolean isValidExpression(Expression expression) {
        // True only for a non-null LogicalOperator, the kind of expression the first constructor
        // accepts as nextExpression.
        if(expression != null && expression instanceof LogicalOperator) {
            return true;
        } else {
            return false;
        }
    }
    
    public long getTimestamp() {
        return pcGettimestamp(this);
    }
    
    public void setTimestamp(long timestamp) {
        pcSettimestamp(this, timestamp);
    }

    public static void deleteAllInprocessAlerts() {
        // Loads every alert row and removes all of them in one transaction while holding the
        // shared lock.
        synchronized(InprocessAlert.getSyncObject()) {
            LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), InprocessAlert.class);
            List list = query.execute();
            deleteAllList(list);
        }
    }
    
    // An empty list returns without beginning a transaction. Otherwise, all removals share one
    // begin and commit on the current entity manager, and the cascade also removes each alert's
    // SourceData.
    private static void deleteAllList(List list) {
        if(list.size() > 0) {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            dsm.getTransaction().begin();
            for (Object obj : list) {
            	dsm.remove(obj);
            }
            dsm.getTransaction().commit();
        }        
    }
    
    public static void deleteAnyAlertDefinitionId(String alertDefId) {
        synchronized(InprocessAlert.getSyncObject()) {
            List list = getAllInprocessAlerts(alertDefId);
            deleteAllList(list);
        }
    }
    
    public static void deleteComplexInprocessAlerts(long complexGroupId) {
        synchronized(InprocessAlert.getSyncObject()) {
            List list = getAllComplexInprocessAlerts(complexGroupId);
            deleteAllList(list);
        }
    }
    
    // No ordering is added, so the order of the results is whatever the query returns.
    public static List getAllInprocessAlerts(String alertDefId) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), InprocessAlert.class);
        query.appendEQ("alertDefId",alertDefId);
        return query.execute();
    }
    
    public static List<InprocessAlert> getAllComplexInprocessAlerts(long complexGroupId) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), InprocessAlert.class);
        query.appendEQ("complexGroupId",complexGroupId);
        // Ascending timestamp order gives the oldest group member first.
        query.appendAscendingOrder("timestamp");
        return query.execute();
    }
    
    // Queries by this alert's own group id, so the stored state of this alert is checked as well.
    // An empty result returns true, and for group id 0 it checks every alert that has no group.
    public boolean areAllSatisfied() {
        List<InprocessAlert> list = getAllComplexInprocessAlerts(pcGetcomplexGroupId(this));
        for (InprocessAlert ipa : list) {
            if (!ipa.isSatisfied())
                return false;
        }
        return true;
    }

    public static InprocessAlert getFirstInprocessAlert(String alertDefId) {
        // The first element of an unordered query, so which alert counts as first is not defined
        // here.
        List<InprocessAlert> list = getAllInprocessAlerts(alertDefId);
        if(list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * Get the number of Inprocess Alerts in the system
     * @return number of rows in alertsInprocessAlerts
     */
    public static long getAllInprocessAlertsCount() {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        // Counts the rows of the whole table, across all definitions.
        return DataStoreUtil.getTableRecordCount(dsm, InprocessAlert.class);
    }
    
    public static InprocessAlertMetaData getAllMetaData(String alertDefId, boolean bExpressions, boolean bTimers, boolean bActions, boolean bExpressionsText) 
    {
        // Resolves the id to its AlertDefinition first; an id that is not a number throws
        // NumberFormatException in getAlertDefinition, and an unknown id yields an empty result.
        return getAllMetaData(getAlertDefinition(alertDefId), bExpressions, bTimers, bActions, bExpressionsText);
    }
    
    // Walks a trigger chain from the definition's initial trigger. Each pass loads the link rows
    // for the current trigger id, then the TriggerSourceDefinition each row points to, and adds
    // the parts selected by the flags. The next trigger id found in a row drives the next pass. A
    // missing link or definition returns the metadata collected so far.
    public static InprocessAlertMetaData getAllMetaData(AlertDefinition ad, boolean bExpressions, boolean bTimers, boolean bActions, boolean bExpressionsText) 
    {
        InprocessAlertMetaData alertMetaData = new InprocessAlertMetaData();
        if (ad == null) {
            logger.warn("AlertDefId not valid; default empty AlertDefinition object being generated.");
            return alertMetaData;
        }
        if (ad.getInitialTrigger() == null) {
            logger.warn("AlertDefId not valid due to bad initial trigger; default empty AlertDefinition object being generated.");
            return alertMetaData;
        }
        String triggerOID = ad.getInitialTrigger().getId();
        do {
            LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), TriggerTriggerSourceDefinition.class);
            // Trigger ids are Strings here, so each must parse as a long; the query compares a
            // Long against triggerOID.
            query.appendEQ("triggerOID", new Long(triggerOID));
            List list = query.execute();
            // Cleared so that the do-while ends unless some row in this pass supplies a next
            // trigger; if several rows supply one, the last row wins.
            triggerOID = null;
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                TriggerTriggerSourceDefinition ttsd = (TriggerTriggerSourceDefinition) iter.next();
                if (ttsd == null) {
                    logger.warn("Did not find TriggerTriggerSourceDefinition object for id=" + triggerOID);
                    return alertMetaData;
                }
                if (logger.isDebugEnabled()) logger.debug("Found TriggerTriggerSourceDefinition object for id=" + triggerOID);
                String triggerSourceDefOID = ttsd.getTriggerSrcDefOID();
                TriggerSourceDefinition tsd = PersistenceUtil.currentEntityManager().find(TriggerSourceDefinition.class, new Long(triggerSourceDefOID));
                if (tsd == null) {
                    logger.warn("Did not find TriggerSourceDefinition object for id=" + triggerSourceDefOID);
                    return alertMetaData;
                }
                if (logger.isDebugEnabled()) logger.debug("Found TriggerSourceDefinition object for id=" + triggerSourceDefOID);
                Object obj = tsd.getTriggerSource();
                // Event sources contribute their expression only when bExpressions is set, and a
                // missing expression ends the walk early.
                if (obj instanceof EventSource) {
                    if(bExpressions) {
                        EventSource es = (EventSource) obj;
                        Expression expression = es.getExpression();
                        if (expression == null) {
                            logger.warn("Did not find Expression object for id=" + triggerSourceDefOID);
                            return alertMetaData;
                        } else logger.debug("Found Expression object for id=" + triggerSourceDefOID);
                        alertMetaData.add(expression);
                    }
                } else {
                    // Any source that is not an EventSource is cast to TimeLapseSource, so when
                    // bTimers is set, another source type throws ClassCastException.
                    if(bTimers) alertMetaData.add((TimeLapseSource) obj);
                    if(bActions) alertMetaData.add(tsd.getAlertActions());
                }
                // The next trigger's condition text is added only when both a next trigger exists
                // and bExpressionsText is set.
                if (tsd.getNextTrigger() != null) {
                    triggerOID = tsd.getNextTrigger().getId();
                    if(bExpressionsText) {
                        Trigger trigger = tsd.getNextTrigger();
                        if (trigger != null) {
                            alertMetaData.add(trigger.getConditionString());
                        }                    
                    }
                }
            }
            if (logger.isDebugEnabled()) logger.debug("Setting ***next*** triggerOID to " + triggerOID);
        } while (triggerOID != null && triggerOID.length() > 0);

        return alertMetaData;
    }
    
    /**
     * Get associated AlertDefinition object
     * @return AlertDefinition object
     */
    public AlertDefinition getAlertDefinition() {
        // Parses the stored alertDefId as a Long key; find returns null when no definition has
        // that id.
        return PersistenceUtil.currentEntityManager().find(AlertDefinition.class, new Long(pcGetalertDefId(this)));
    }
    
    /**
     * Get associated AlertDefinition object
     * @return AlertDefinition object
     */
    public static AlertDefinition getAlertDefinition(String alertDefId) 
    {
        return PersistenceUtil.currentEntityManager().find(AlertDefinition.class, new Long(alertDefId));
    }
    
    /**
     * Retrieves the alert definition id for this InprocessAlert
     * @return String alertDefinitionId
     */
    public String getAlertDefId() {
        return pcGetalertDefId(this);
    }
    
    public int getSequenceNum() {
        return pcGetsequenceNum(this);
    }
    
    public void setSequenceNum(int sequenceNum) {
        pcSetsequenceNum(this, sequenceNum);
    }
    
    // Follows the chain from the initial trigger, adding each trigger's condition text in chain
    // order, and stops when no source definition names a next trigger. getAlertDefinition must not
    // return null here.
    public List<String> getAllAlertDefConditions() {
        List<String> alertDefConditions = new ArrayList<String>();
        Trigger trigger = getAlertDefinition().getInitialTrigger();
        Collection col = null;
        while (trigger != null) {
            alertDefConditions.add(trigger.getConditionString());
            col = trigger.getTriggerSourceDefinitions();
            trigger = getNextTrigger(col);
        }
        return alertDefConditions;
    }
    
    // Returns the first non-null next trigger in the collection's iteration order, or null when
    // none has one.
    private Trigger getNextTrigger(Collection triggerSources) {
        Trigger trigger;
        
        for (Iterator i = triggerSources.iterator(); i.hasNext(); ) {
            TriggerSourceDefinition def = (TriggerSourceDefinition)i.next();
            trigger = def.getNextTrigger();
            if (trigger != null)
                return trigger;
        }
        return null;
    }
    
    public static InprocessAlert find(long oid)
	{
        // Primary-key lookup that returns null when no row matches; the key goes through the
        // validator helper first.
        return PersistenceUtil.currentEntityManager().find(InprocessAlert.class, FortifyValidator.getValidLong(oid));
	}
    
    // A bounded first-in, first-out history: after the eleventh put, the first id is dropped, so
    // at most ten ids are kept.
    public static void putDeletedIdentity(Long id) {
        deletedIPAs.addLast(id);
        if (deletedIPAs.size() > 10)
            deletedIPAs.removeFirst();
    }
    
    public static boolean getDeletedIdentity(Long id) {
        // Matching uses Long.equals, so only an id of equal value counts.
        return deletedIPAs.contains(id);
    }
    
    public static void putUpdatedIdentity(Long id, int seqNum) {
        // Key format is id|seqNum; for example, id 42 with sequence 3 is stored as 42|3, and
        // getUpdatedIdentity builds the same string to look it up.
        updatedIPAs.addLast(id+"|"+seqNum);
        if (updatedIPAs.size() > 10)
            updatedIPAs.removeFirst();
    }
    
    public static boolean getUpdatedIdentity(Long id, int seqNum) {
        return updatedIPAs.contains(id+"|"+seqNum);
    }

    // A static int defaults to 0 and nothing in this class assigns it, so absolute field numbers
    // equal the indexes into pcFieldNames.
    private static int pcInheritedFieldCount;
    // The position of each name is its field number, used by every switch and pc accessor below.
    // Names, types, flags, the count of 11 and all switch cases must stay in the same order.
    private static String[] pcFieldNames = new String[] 
        {"alertDefId", "allSourceData", "complexGroupId", "jpaId", "jpaVersion", 
        "nextDocTypeId", "nextLinkedByValue", "satisfied", "sequenceNum", "timestamp", 
        "uniqueId"};
    // Types of the managed fields, listed in the same order as pcFieldNames.
    private static Class[] pcFieldTypes = new Class[] 
        {java.lang.String.class, java.util.List.class, Long.TYPE, Long.TYPE, 
        Integer.TYPE, java.lang.String.class, java.lang.String.class, Boolean.TYPE, 
        Integer.TYPE, Long.TYPE, java.lang.String.class};
    // One flag byte per managed field in the same order, passed unchanged to PCRegistry.
    private static byte[] pcFieldFlags = new byte[] 
        {26, 5, 26, 26, 21, 26, 26, 26, 26, 26, 26};
    // Registers this class's field metadata and a template instance with OpenJPA when the class
    // loads; pcPCSuperclass is left null, so no persistent superclass is declared.
    private static Class pcPCSuperclass; static {
        PCRegistry.register (InprocessAlert.class, pcFieldNames, pcFieldTypes,
            pcFieldFlags, pcPCSuperclass, "InprocessAlert", new InprocessAlert ());
    }
    // Set whenever the version is assigned through pcReplaceField or pcSetjpaVersion; pcIsDetached
    // uses it when no state manager is attached.
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;

//pcGetEnhancementContractVersion family methods

public int pcGetEnhancementContractVersion () {
    // The persistence-capable contract version this class reports to OpenJPA.
    return 2;
}

//InprocessAlert family methods
    
    public InprocessAlert()
    {
    }

    // Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError; used to
    // fill inprocessAlertClass lazily.
    static Class class$ (String s) {
        try
        {
            return Class.forName (s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        } 
    }

//PersistenceCapable managing methods

static Class inprocessAlertClass; 
    // Resets every managed field to its Java default; pcNewInstance calls it when clear is true.
    protected void pcClearFields() {
        this.alertDefId = null;
        this.allSourceData = null;
        this.complexGroupId = 0L;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.nextDocTypeId = null;
        this.nextLinkedByValue = null;
        this.satisfied = false;
        this.sequenceNum = 0;
        this.timestamp = 0L;
        this.uniqueId = null;
    }

    public java.lang.Object pcFetchObjectId() {
        return ((this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId());
    }
    
    // Makes a new instance bound to sm and copies the key from oid, which must be a LongId.
    public PersistenceCapable pcNewInstance(StateManager sm, java.lang.Object oid, boolean clear) {
        InprocessAlert result = new InprocessAlert();
        if (clear) 
        result.pcClearFields ();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        InprocessAlert result = new InprocessAlert();
        if (clear) 
        result.pcClearFields ();
        result.pcStateManager = sm;
        return result;
    }
    
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames.
        return 11;
    }

    // Pulls one field's value from the state manager using its absolute number. For example, var 4
    // sets jpaVersion and also marks pcVersionInit. A number below the inherited count, or above
    // 10, throws IllegalArgumentException.
    public void pcReplaceField(int var) {
        int fieldNumber = var - pcInheritedFieldCount;
        if (fieldNumber < 0) 
            throw new IllegalArgumentException (); 
        switch (fieldNumber) {
            case 0:this.alertDefId = pcStateManager.replaceStringField ((PersistenceCapable) this, var);
            return;
            case 1:this.allSourceData = (List) pcStateManager.replaceObjectField ((PersistenceCapable) this, var);
            return;
            case 2:this.complexGroupId = pcStateManager.replaceLongField ((PersistenceCapable) this, var);
            return;
            case 3:this.jpaId = pcStateManager.replaceLongField ((PersistenceCapable) this, var);
            return;
            case 4:this.jpaVersion = pcStateManager.replaceIntField ((PersistenceCapable) this, var);
            this.pcVersionInit = true;
            return;
            case 5:this.nextDocTypeId = pcStateManager.replaceStringField ((PersistenceCapable) this, var);
            return;
            case 6:this.nextLinkedByValue = pcStateManager.replaceStringField ((PersistenceCapable) this, var);
            return;
            case 7:this.satisfied = pcStateManager.replaceBooleanField ((PersistenceCapable) this, var);
            return;
            case 8:this.sequenceNum = pcStateManager.replaceIntField ((PersistenceCapable) this, var);
            return;
            case 9:this.timestamp = pcStateManager.replaceLongField ((PersistenceCapable) this, var);
            return;
            case 10:this.uniqueId = pcStateManager.replaceStringField ((PersistenceCapable) this, var);
            return;
        }
        throw new IllegalArgumentException ();
    }
    
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) 
        pcReplaceField(fields[i]);
    }

    // Hands one field's current value to the state manager, with the same numbering and bounds as
    // pcReplaceField.
    public void pcProvideField(int var) {
        int fieldNumber = var - pcInheritedFieldCount;
        if (fieldNumber < 0) 
            throw new IllegalArgumentException (); 
        switch (fieldNumber) {
            case 0:pcStateManager.providedStringField ((PersistenceCapable) this, var, this.alertDefId);
            return;
            case 1:pcStateManager.providedObjectField ((PersistenceCapable) this, var, this.allSourceData);
            return;
            case 2:pcStateManager.providedLongField ((PersistenceCapable) this, var, this.complexGroupId);
            return;
            case 3:pcStateManager.providedLongField ((PersistenceCapable) this, var, this.jpaId);
            return;
            case 4:pcStateManager.providedIntField ((PersistenceCapable) this, var, this.jpaVersion);
            return;
            case 5:pcStateManager.providedStringField ((PersistenceCapable) this, var, this.nextDocTypeId);
            return;
            case 6:pcStateManager.providedStringField ((PersistenceCapable) this, var, this.nextLinkedByValue);
            return;
            case 7:pcStateManager.providedBooleanField ((PersistenceCapable) this, var, this.satisfied);
            return;
            case 8:pcStateManager.providedIntField ((PersistenceCapable) this, var, this.sequenceNum);
            return;
            case 9:pcStateManager.providedLongField ((PersistenceCapable) this, var, this.timestamp);
            return;
            case 10:pcStateManager.providedStringField ((PersistenceCapable) this, var, this.uniqueId);
            return;
        }
        throw new IllegalArgumentException ();
    }
    
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) 
        pcProvideField(fields[i]);
    }

    // Copies raw field values from o with no state-manager notification; the allSourceData list
    // reference is shared, not duplicated.
    protected void pcCopyField(com.elronor.alerts.InprocessAlert o, int var) {
        int fieldNumber = var - pcInheritedFieldCount;
        if (fieldNumber < 0) 
            throw new IllegalArgumentException (); 
        switch (fieldNumber) {
            case 0:this.alertDefId = o.alertDefId;
            return;
            case 1:this.allSourceData = o.allSourceData;
            return;
            case 2:this.complexGroupId = o.complexGroupId;
            return;
            case 3:this.jpaId = o.jpaId;
            return;
            case 4:this.jpaVersion = o.jpaVersion;
            return;
            case 5:this.nextDocTypeId = o.nextDocTypeId;
            return;
            case 6:this.nextLinkedByValue = o.nextLinkedByValue;
            return;
            case 7:this.satisfied = o.satisfied;
            return;
            case 8:this.sequenceNum = o.sequenceNum;
            return;
            case 9:this.timestamp = o.timestamp;
            return;
            case 10:this.uniqueId = o.uniqueId;
            return;
        }
        throw new IllegalArgumentException ();
    }
    
    // Both instances must share the same state manager, and it must be non-null.
    public void pcCopyFields(java.lang.Object instance, int[] fields) {
        com.elronor.alerts.InprocessAlert param 
        = (com.elronor.alerts.InprocessAlert) instance;
        if (param.pcStateManager != this.pcStateManager) 
            throw new IllegalArgumentException (); 
        if (this.pcStateManager == null) 
            throw new IllegalStateException (); 
        for (int i = 0; i < fields.length; i++) 
        pcCopyField(param, fields[i]);
    }

    public Object pcGetGenericContext() {
        return ((this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext());
    }

    public boolean pcIsDeleted () {
        return((this.pcStateManager == null) ? false : this.pcStateManager.isDeleted());
    }

    // Runs RedefinitionHelper.dirtyCheck before asking the state manager, so that isDirty reflects
    // current field values.
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) 
            return false; 
        StateManager instance = this.pcStateManager;
        RedefinitionHelper.dirtyCheck (instance);
        return instance.isDirty ();
    }

    public boolean pcIsNew() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isNew());
    }

    public boolean pcIsPersistent() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isPersistent());
    }
    
    public boolean pcIsTransactional() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isTransactional());
    }
    
    public boolean pcSerializing() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.serializing());
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) 
            return; 
        this.pcStateManager.dirty (fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a state manager, the version comes from the field boxed as an Integer.
        return ((this.pcStateManager == null) ? (new java.lang.Integer (this.jpaVersion)) : this.pcStateManager.getVersion());
    }
    
    // If a state manager is already attached, it decides the replacement through
    // replaceStateManager; otherwise sm is installed directly.
    public synchronized void pcReplaceStateManager(StateManager sm) 
         throws                    java.lang.SecurityException {
        if (this.pcStateManager != null) { 
            this.pcStateManager = this.pcStateManager.replaceStateManager (sm); 
            return;
        } 
        com.elronor.alerts.InprocessAlert result = this;
        result.pcStateManager = sm;
    }

//PersistenceCapable identity methods

    
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        // The key is generated by the provider, so copying key fields into an object id is
        // unsupported here and always throws.
        throw new InternalException ();
    }
    
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException ();
    }
    
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        // oid must be a LongId; its id becomes jpaId.
        this.jpaId = ((LongId) oid).getId();
    }
    
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        // Field number 3 is jpaId in pcFieldNames.
        fc.storeLongField (3 + pcInheritedFieldCount, ((LongId) oid).getId());
    }
    
    public Object pcNewObjectIdInstance() {
        // Caches the class in inprocessAlertClass on first use and wraps the current jpaId.
        return new LongId(inprocessAlertClass == null ? (inprocessAlertClass = class$("com.elronor.alerts.InprocessAlert")): inprocessAlertClass, this.jpaId);
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // oid must be a String, which LongId turns into the id value.
        return new LongId(inprocessAlertClass == null ? (inprocessAlertClass = class$("com.elronor.alerts.InprocessAlert")): inprocessAlertClass, ((String) oid));
    }
    
//field manipulation methods
    
    private final static java.lang.String pcGetalertDefId(InprocessAlert objPC) {
        // Each pcGet method reads the field directly when no state manager is attached; otherwise
        // it first calls accessingField with the absolute field number, so an unloaded field can
        // be loaded.
        if (objPC.pcStateManager == null) 
            return objPC.alertDefId; 
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 0);
        return objPC.alertDefId;
    } 
        
    private final static void pcSetalertDefId(InprocessAlert objPC, java.lang.String value) {
        // Each pcSet method writes the field directly when no state manager is attached; otherwise
        // it passes the old and new values to the state manager, which records the change and
        // stores the value.
        if (objPC.pcStateManager == null) 
        { 
            objPC.alertDefId = value; 
            return;
        } 
        objPC.pcStateManager.settingStringField (objPC, pcInheritedFieldCount + 0, 
        objPC.alertDefId, value, 0);
    }
    
    private final static java.util.List pcGetallSourceData(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.allSourceData; 
        // For the lazy allSourceData list, this call is what triggers loading when the alert is
        // managed.
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 1);
        return objPC.allSourceData;
    } 
        
    private final static void pcSetallSourceData(InprocessAlert objPC, java.util.List value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.allSourceData = value; 
            return;
        } 
        objPC.pcStateManager.settingObjectField (objPC, pcInheritedFieldCount + 1, 
        objPC.allSourceData, value, 0);
    }
    
    private final static long pcGetcomplexGroupId(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.complexGroupId; 
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 2);
        return objPC.complexGroupId;
    } 
        
    private final static void pcSetcomplexGroupId(InprocessAlert objPC, long value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.complexGroupId = value; 
            return;
        } 
        objPC.pcStateManager.settingLongField (objPC, pcInheritedFieldCount + 2, 
        objPC.complexGroupId, value, 0);
    }
    
    private final static long pcGetjpaId(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.jpaId; 
        // Field 3, the primary key.
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 3);
        return objPC.jpaId;
    } 
        
    private final static void pcSetjpaId(InprocessAlert objPC, long value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.jpaId = value; 
            return;
        } 
        objPC.pcStateManager.settingLongField (objPC, pcInheritedFieldCount + 3, 
        objPC.jpaId, value, 0);
    }
    
    private final static int pcGetjpaVersion(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.jpaVersion; 
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 4);
        return objPC.jpaVersion;
    } 
        
    private final static void pcSetjpaVersion(InprocessAlert objPC, int value) {
        if (objPC.pcStateManager == null) 
        { 
            // Setting the version without a state manager also marks pcVersionInit, which
            // pcIsDetached checks.
            objPC.jpaVersion = value; 
            objPC.pcVersionInit = true;
            return;
        } 
        objPC.pcStateManager.settingIntField (objPC, pcInheritedFieldCount + 4, 
        objPC.jpaVersion, value, 0);
    }
    
    private final static java.lang.String pcGetnextDocTypeId(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.nextDocTypeId; 
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 5);
        return objPC.nextDocTypeId;
    } 
        
    private final static void pcSetnextDocTypeId(InprocessAlert objPC, java.lang.String value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.nextDocTypeId = value; 
            return;
        } 
        objPC.pcStateManager.settingStringField (objPC, pcInheritedFieldCount + 5, 
        objPC.nextDocTypeId, value, 0);
    }
    
    private final static java.lang.String pcGetnextLinkedByValue(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.nextLinkedByValue; 
        // Field 6; determineNextLinkedByValue writes it through pcSetnextLinkedByValue, so the
        // change is recorded.
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 6);
        return objPC.nextLinkedByValue;
    } 
        
    private final static void pcSetnextLinkedByValue(InprocessAlert objPC, java.lang.String value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.nextLinkedByValue = value; 
            return;
        } 
        objPC.pcStateManager.settingStringField (objPC, pcInheritedFieldCount + 6, 
        objPC.nextLinkedByValue, value, 0);
    }
    
    private final static boolean pcGetsatisfied(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.satisfied; 
        // Field 7, read by isSatisfied and areAllSatisfied.
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 7);
        return objPC.satisfied;
    } 
        
    private final static void pcSetsatisfied(InprocessAlert objPC, boolean value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.satisfied = value; 
            return;
        } 
        objPC.pcStateManager.settingBooleanField (objPC, pcInheritedFieldCount + 7, 
        objPC.satisfied, value, 0);
    }
    
    private final static int pcGetsequenceNum(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.sequenceNum; 
        // Field 8; getAllComplexSourceData compares SourceData sequence numbers, not this field.
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 8);
        return objPC.sequenceNum;
    } 
        
    private final static void pcSetsequenceNum(InprocessAlert objPC, int value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.sequenceNum = value; 
            return;
        } 
        objPC.pcStateManager.settingIntField (objPC, pcInheritedFieldCount + 8, 
        objPC.sequenceNum, value, 0);
    }
    
    private final static long pcGettimestamp(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.timestamp; 
        // Field 9, the column that group queries order by.
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 9);
        return objPC.timestamp;
    } 
        
    private final static void pcSettimestamp(InprocessAlert objPC, long value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.timestamp = value; 
            return;
        } 
        objPC.pcStateManager.settingLongField (objPC, pcInheritedFieldCount + 9, 
        objPC.timestamp, value, 0);
    }
    
    private final static java.lang.String pcGetuniqueId(InprocessAlert objPC) {
        if (objPC.pcStateManager == null) 
            return objPC.uniqueId; 
        // Field 10, the last index in pcFieldNames.
        objPC.pcStateManager.accessingField (pcInheritedFieldCount + 10);
        return objPC.uniqueId;
    } 
        
    private final static void pcSetuniqueId(InprocessAlert objPC, java.lang.String value) {
        if (objPC.pcStateManager == null) 
        { 
            objPC.uniqueId = value; 
            return;
        } 
        objPC.pcStateManager.settingStringField (objPC, pcInheritedFieldCount + 10, 
        objPC.uniqueId, value, 0);
    }
    
    @Override
    public Boolean pcIsDetached() {
    	// Checks run in order: an attached state manager answers directly; otherwise a detached
    	// state other than DESERIALIZED, a nonzero version, or pcVersionInit each mean detached.
    	// If none applies, null is returned to mean unknown; for example, a new unsaved object
    	// with version 0 gets null.
    	if( pcStateManager != null) {
    		if( pcStateManager.isDetached()) {
    			return true;
    		} else {
    			return false;
    		}
    	} else if( pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED ) {
    		return true;
    	} else if ( jpaVersion != 0) {
    		return true;
    	} else if ( pcVersionInit == true ) {
    		return true;
    	} else {
    		return null;
    	}
    	
    }

    // Detached state read by pcIsDetached, written first by writeExternal when no state manager is
    // attached, and restored by readExternal.
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
		return pcDetachedState;
	}

    public void pcSetDetachedState(Object obj) {
		pcDetachedState = obj;
	}

	// Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
	// manager, then the 11 fields in pcFieldNames order. Any change to one method must be mirrored
	// in the other.
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
         pcReadUnmanaged(in);
         pcSetDetachedState(in.readObject());
         // The second object is the state manager slot, which is null when written without one, so
         // the replace installs null.
         pcReplaceStateManager((StateManager)(in.readObject()));
         alertDefId = (String) in.readObject();
         allSourceData = (List) in.readObject();
         if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized (1);
         complexGroupId = in.readLong();
         jpaId = in.readLong();
         jpaVersion = in.readInt();
         nextDocTypeId = (String) in.readObject();
         nextLinkedByValue = (String) in.readObject();
         satisfied = in.readBoolean();
         sequenceNum = in.readInt();
         timestamp = in.readLong();
         uniqueId = (String) in.readObject();
	}

    // Hook for extra unmanaged data; it is empty here and must stay in step with pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	public void writeExternal(ObjectOutput out) throws IOException {
         pcWriteUnmanaged(out);
         // When the state manager's writeDetached returns true, it has written the object itself
         // and the field writes below are skipped.
         if (pcStateManager != null) {
             if (pcStateManager.writeDetached(out))
                 return;
         } else {
             // Without a state manager, the detached state is written first and a null placeholder
             // follows, so both readObject calls in readExternal line up.
             out.writeObject(pcGetDetachedState());
             out.writeObject(null);
         }
         out.writeObject(alertDefId);
         out.writeObject(allSourceData);
         out.writeLong(complexGroupId);
         out.writeLong(jpaId);
         out.writeInt(jpaVersion);
         out.writeObject(nextDocTypeId);
         out.writeObject(nextLinkedByValue);
         out.writeBoolean(satisfied);
         out.writeInt(sequenceNum);
         out.writeLong(timestamp);
         out.writeObject(uniqueId);
	}

	// Hook for extra unmanaged data, written before everything else; it is empty here.
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}

}

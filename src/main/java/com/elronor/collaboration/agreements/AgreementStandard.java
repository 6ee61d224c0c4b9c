package com.elronor.collaboration.agreements;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Base class for classes that hold standard-specific information for an agreement.
 */
@Entity
@Table(name = "AgreementStandards")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
        justification = "these are OpenJpa findbug errors")
public abstract class AgreementStandard extends AbstractPersistableObject implements Copyable,
        PersistenceCapable, Externalizable {

    /**
     * The JPA identifier.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue long jpaId;

    /**
     * The JPA version identifier.
     */
    @Version
    @Column(name = "JdoVersion")
    int jpaVersion;

    /**
     * The standard that defines the agreement.
     */
    @Column(name = "StandardFormat")
    String standard;

    /**
     * User defined name of the standard.
     */
    @Column(name = "Name")
    String name;

    /**
     * Indicates if the standard is complete.
     */
    @Column(name = "IsComplete")
    boolean isComplete;

    /**
     * flag to differentiate between a transport being used to deliver document service.
     */
    @Column(name = "UseDocumentService")
    protected boolean useDocumentService;

    /**
     * document specific transport to be used to deliver specific document types this is only used
     * if useDocumentService is true.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "DocumentServiceOID")
    protected DocumentService documentService;

    /**
     * Defines the community.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "CommunityOID")
    LocalParty community;

    /**
     * Defines community routing id.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "CommunityRoutingIdOID")
    RoutingId communityRoutingId;

    /**
     * The document agreements for this standard.
     */
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY,
            mappedBy = "owningAgreementStandard")
    @ElementDependent(true)
    protected List<DocumentAgreement> documentAgreements = new ArrayList<DocumentAgreement>();

    /**
     * The grouping agreements for this standard.
     */
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY,
            mappedBy = "owningAgreementStandard")
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    protected List<GroupingAgreement> groupingAgreements = new ArrayList<GroupingAgreement>();

    /**
     * The <code>Agreement</code> that owns this object.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningAgreementOID")
    Agreement owningAgreement;

    /**
     * Constructor.
     */
    public AgreementStandard() {

        super();
    }

    /**
     * Constructor.
     * 
     * @param owningAgreement the <code>Agreement</code> this object belongs to.
     */
    public AgreementStandard(Agreement owningAgreement) {

        super();
        // The document and grouping lists start as empty ArrayLists through their field
        // initializers, in both constructors.
        this.owningAgreement = owningAgreement;
    }

    /**
     * Gets the reference to the owning <code>Agreement</code>. This may return <code>null</code>.
     * 
     * @return the owning <code>Agreement</code>
     */
    public Agreement getOwningAgreement() {

        return pcGetowningAgreement(this);
    }

    /**
     * Sets the reference to the owning <code>Agreement</code>. This may be set to <code>null</code>.
     * 
     * @param owningAgreement the owning <code>Agreement</code>
     */
    public void setOwningAgreement(Agreement owningAgreement) {

        // Routed through the state manager accessor so the change is tracked when the object is
        // managed.
        pcSetowningAgreement(this, owningAgreement);
    }

    /**
     * The JPA identifier.
     * 
     * @return the JPA identifier
     */
    public long getJpaId() {

        return pcGetjpaId(this);
    }

    /**
     * The JPA version identifier.
     * 
     * @return the JPA version identifier
     */
    public int getJpaVersion() {

        return pcGetjpaVersion(this);
    }

    /**
     * Get the standard format this agreement will perform the communications in.
     * 
     * @return the standard this agreement will communicate in.
     */
    public String getStandard() {

        return pcGetstandard(this);
    }

    /**
     * Set the standard format for this agreement.
     * 
     * @param standard the standard this communications agreement will be in
     */
    public void setStandard(String standard) {

        pcSetstandard(this, standard);
    }

    /**
     * Get the user defined name of this standard agreement.
     * 
     * @return the user defined name
     */
    public String getName() {

        return pcGetname(this);
    }

    /**
     * Set the user defined name of this agreement.
     * 
     * @param name the user defined name of the agreement
     */
    public void setName(String name) {

        pcSetname(this, name);
    }

    /**
     * Get the document service this agreement will use.
     * 
     * @return the document service of this standard agreement
     */
    public DocumentService getDocumentService() {

        return pcGetdocumentService(this);
    }

    /**
     * Set the document service used for this agreement.
     * 
     * @param documentService the document service used for this agreement
     */
    public void setDocumentService(DocumentService documentService) {

        pcSetdocumentService(this, documentService);
    }

    /**
     * Gets the flag that signifies this document service given by the agreement is used.
     * 
     * @return <code>true</code> if the documentService is used; <code>false</code> otherwise
     * @see #getDocumentService()
     */
    public boolean isUseDocumentService() {

        return pcGetuseDocumentService(this);
    }

    /**
     * Whether this document service is used.
     * 
     * @param useDocumentService <code>true</code> if the document service is used
     * @see #setDocumentService(DocumentService)
     */
    public void setUseDocumentService(boolean useDocumentService) {

        pcSetuseDocumentService(this, useDocumentService);
    }

    /**
     * Get the <code>DocumentAgreement</code>s for this agreement standard.
     * 
     * @return the document agreement list
     */
    public List<DocumentAgreement> getDocumentAgreements() {

        // A read-only view of the live list, so later changes show through it. Callers must use
        // the add and remove methods to change it.
        return Collections.unmodifiableList(pcGetdocumentAgreements(this));
    }

    /**
     * Set the document agreements for this agreement standard.
     * 
     * @param documentAgreements the document agreement list
     */
    public void setDocumentAgreements(List<DocumentAgreement> documentAgreements) {

        // The existing list instance is cleared and refilled rather than replaced, so the field
        // keeps the list the state manager already tracks. The owner of the added items is not set
        // here, unlike addDocumentAgreement.
        pcGetdocumentAgreements(this).clear();
        pcGetdocumentAgreements(this).addAll(documentAgreements);
    }

    /**
     * Add a <code>DocumentAgreement</code> to the <code>AgreementStandard</code> and set the property
     * {@link DocumentAgreement#setOwningAgreementStandard(AgreementStandard)} for it.
     * 
     * @param documentAgreement the document agreement to add
     * @return <code>true</code> if successful
     */
    public boolean addDocumentAgreement(DocumentAgreement documentAgreement) {

        // The item's owner is set before it is added. The list is the mappedBy side, so the
        // relation is stored through the item's owningAgreementStandard; adding to the list alone
        // would not record it.
        documentAgreement.setOwningAgreementStandard(this);
        return pcGetdocumentAgreements(this).add(documentAgreement);
    }

    /**
     * Removes a <code> DocumentAgreement</code> from the DocumentAgreement list.
     * 
     * @param documentAgreementToRemove the document agreement to be removed
     * @return <code>true</code> if successful
     */
    public boolean removeDocumentAgreement(DocumentAgreement documentAgreementToRemove) {

        //We need to determine the removal the DocumentAgreement from the correct object
        //instance in the DA List:

        for (Iterator<DocumentAgreement> iter = pcGetdocumentAgreements(this).iterator();
                iter.hasNext();) {

            DocumentAgreement documentAgreement = iter.next();
            // Matches by jpaId rather than by reference or equals. The first entry whose id equals
            // the argument's id is removed, and only that one.
            if (documentAgreement.getJpaId() == documentAgreementToRemove.getJpaId()) {

                // The element is removed through the iterator so the list can be modified while it
                // is being traversed. The list is element-dependent in OpenJPA, so a removed
                // element is deleted as well as unlinked.
                iter.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Determines if the <code>Agreement</code> has the specified docVersion and type combination.
     * 
     * @param docVersion the document version
     * @param type the type of document
     * @return <code>true</code> if this combination is found, <code>false</code> otherwise
     */
    protected boolean hasDocumentVersionAndType(String docVersion, String type) {

        List<DocumentAgreement> docAgreements = pcGetdocumentAgreements(this);

        for (DocumentAgreement documentAgreement : docAgreements) {

            // Disabled agreements are ignored. As a result, isDocAgreementUnique reports true when
            // the only matching agreement is disabled.
            if (documentAgreement.isEnabled()) {

                String chkDocType = documentAgreement.getType();
                String chkDocVer = documentAgreement.getVersion();

                if (chkDocType.equals(type) && chkDocVer.equals(docVersion)) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets list of <code>DocumentAgreement</code>s given a document version.
     * 
     * @param version the version to filter on
     * @return A list of document agreements filtered on the version
     */
    public List<DocumentAgreement> getDocumentAgreementsByVersion(String version) {

        List<DocumentAgreement> docAgreements = new ArrayList<DocumentAgreement>();

        for (DocumentAgreement documentAgreement : (List<DocumentAgreement>) pcGetdocumentAgreements(this)) {

            // Disabled agreements are included, unlike in hasDocumentVersionAndType. The result is
            // a new modifiable list, empty when nothing matches.
            if (documentAgreement.getVersion().equals(version)) {

                docAgreements.add(documentAgreement);
            }
        }

        return docAgreements;
    }

    /**
     * Gets the <code>DocumentAgreement</code> with the specified document name.
     * 
     * @param name the document name to look for
     * @return the document agreement or <code>null</code> if not found
     */
    public DocumentAgreement getDocumentAgreementByName(String name) {

        List<DocumentAgreement> docAgreements = pcGetdocumentAgreements(this);

        for (DocumentAgreement documentAgreement : docAgreements) {

            // The argument is compared with getDocument(), not with a name. The match is exact and
            // case-sensitive, and the first match is returned.
            String chkDocument = documentAgreement.getDocument();

            if (chkDocument.equals(name)) {

                return documentAgreement;
            }
        }

        return null;
    }

    /**
     * Determines if the <code>DocumentAgreement</code> document version, document type combination is
     * unique.
     * 
     * @param docVersion the document version
     * @param docType the <code>DocumentAgreement</code> type
     * @return <code>true</code> if the input document version, type combination is unique
     */

    public boolean isDocAgreementUnique(String docVersion, String docType) {

        return !(hasDocumentVersionAndType(docVersion, docType));
    }

    /**
     * Get the <code>GroupingAgreement</code>s for this agreement standard.
     * 
     * @return the grouping agreement list
     */
    public List<GroupingAgreement> getGroupingAgreements() {

        return Collections.unmodifiableList(pcGetgroupingAgreements(this));
    }

    /**
     * Set the <code>GroupingAgreement</code>s for this agreement standard.
     * 
     * @param groupingAgreements the grouping agreement list
     */
    public void setGroupingAgreements(List<GroupingAgreement> groupingAgreements) {

        // The existing list is refilled in place, as in setDocumentAgreements. The Sequence order
        // column persists each item's list position.
        pcGetgroupingAgreements(this).clear();
        pcGetgroupingAgreements(this).addAll(groupingAgreements);
    }

    /**
     * Adds a <code>GroupingAgreement</code> to the AgreementStandard and sets the property
     * {@link GroupingAgreement#setOwningAgreementStandard(AgreementStandard)} for it.
     * 
     * @param groupingAgreement the grouping agreement to add
     * @return <code>true</code> if successful
     */
    public boolean addGroupingAgreement(GroupingAgreement groupingAgreement) {

        groupingAgreement.setOwningAgreementStandard(this);
        return pcGetgroupingAgreements(this).add(groupingAgreement);
    }

    /**
     * Adds a <code>GroupingAgreement</code> to the groupingAgreements at the specified index.
     * 
     * @param groupingAgreement the <code>GroupingAgreement</code> to add
     * @param index the index in the collection where the <code>GroupingAgreement</code> should be
     *            added
     * @see #addGroupingAgreement(GroupingAgreement) for further details
     */
    public void addGroupingAgreement(GroupingAgreement groupingAgreement, int index) {

        groupingAgreement.setOwningAgreementStandard(this);
        // index must be between 0 and size inclusive, or List.add throws. The owner has already
        // been set at that point.
        pcGetgroupingAgreements(this).add(index, groupingAgreement);
    }

    /**
     * Removes the specified <code> GroupingAgreement </code> from the grouping agreement list.
     * 
     * @param groupingAgreement the grouping agreement to remove
     * @return <code>true</code> if successful
     */
    public boolean removeGroupingAgreement(GroupingAgreement groupingAgreement) {

        // Matches with equals, unlike removeDocumentAgreement, which matches on jpaId. The removed
        // item's owner reference is left unchanged.
        return pcGetgroupingAgreements(this).remove(groupingAgreement);
    }

    /**
     * Get <code>GroupingAgreement</code> given its normalizedName.
     * 
     * @param name the normalizedname (lowercase)
     * @return the grouping agreement or <code>null</code> if not found
     */
    public GroupingAgreement getGroupingAgreement(String name) {

        for (GroupingAgreement groupingAgreement : (List<GroupingAgreement>) pcGetgroupingAgreements(this)) {

            // The comparison is case-insensitive. A null name is treated as "", so it matches only
            // a grouping whose name is empty. The first match is returned.
            if (groupingAgreement.getName().toLowerCase().equals(name == null ? "" : name
                    .toLowerCase())) {

                return groupingAgreement;
            }
        }

        return null;
    }

    /**
     * Clear all grouping agreements.
     */
    public void clearGroupingAgreements() {

        // Each item is detached through the iterator before remove() is called on it, which allows
        // modification during traversal.
        for (Iterator<GroupingAgreement> iter = pcGetgroupingAgreements(this).iterator(); iter.hasNext();) {

            GroupingAgreement groupingAgreement = iter.next();
            iter.remove();
            groupingAgreement.remove();
        }
    }

    /**
     * Method <code>isTransportComplete</code> determines if the transport has been set for the
     * AgreementStandard.
     * 
     * @return boolean completion status
     */
    public boolean isTransportComplete() {

        // Transport counts as complete only when both the community and its routing id are set.
        return pcGetcommunity(this) != null && pcGetcommunityRoutingId(this) != null;
    }

    /**
     * Method <code>isOutboundComplete</code> determines if the outbound setup is complete for the
     * AgreementStandard.
     * 
     * @return boolean completion status
     */
    public boolean isOutboundComplete() {

        // The base class always reports complete. Subclasses may override this, and isComplete
        // calls it for "Outbound" checks.
        return true;
    }

    /**
     * Method <code>isInboundComplete</code> determines if the inbound setup is complete for the
     * AgreementStandard.
     * 
     * @return boolean completion status
     */
    public boolean isInboundComplete() {

        return true;
    }

    /**
     * Method <code>isIdentificationComplete</code> determines if the identification has been set for
     * the AgreementStandard.
     * 
     * @return boolean completion status
     */
    public boolean isIdentificationComplete() {

        return true;
    }

    /**
     * Method <code>setCompletionState</code> will set the boolean that represents if the agreement
     * standard is complete.
     * 
     * @param type the type of completeness check
     */
    public void setCompletionState(String type) {

        // Stores a snapshot of isComplete(type). It is not recomputed when fields change later.
        this.setIsComplete(isComplete(type));
    }

    /**
     * Method <code>isComplete</code> determines if the transport and identification details has been
     * set for the AgreementStandard.
     * 
     * @param type the type of completeness check
     * @return boolean completion status
     */
    public boolean isComplete(String type) {

        boolean isDocAgComplete, isGroupComplete;
        // The checks run in a fixed order and stop at the first failure: identification,
        // transport, agreement attributes, document agreements, groupings, then the
        // direction-specific check. Only "Inbound" or "Outbound", matched exactly, trigger a
        // direction check.
        boolean isStandardComplete = false;
        // now we are checking all of the inherited complete information
        if (!isIdentificationComplete()) {

            return isStandardComplete;
        }
        if (!isTransportComplete()) {

            return isStandardComplete;
        }
        if (!areAgreementAttributesComplete()) {

            return isStandardComplete;
        }
        isDocAgComplete = areDocAgreementsComplete(type);
        if (!isDocAgComplete) {

            return isStandardComplete;
        }
        isGroupComplete = isGroupingComplete(type);
        if (!isGroupComplete) {

            return isStandardComplete;
        }

        if (type.equals("Inbound")) {

            if (!isInboundComplete()) {

                return isStandardComplete;
            }
        }
        if (type.equals("Outbound")) {

            if (!isOutboundComplete()) {

                return isStandardComplete;
            }
        }

        isStandardComplete = true;
        return isStandardComplete;
    }

    /**
     * Determines if all the attributes for this agreement are complete.
     * 
     * @return <code>true</code> if the attributes are complete, <code>false</code> otherwise
     */
    private boolean areAgreementAttributesComplete() {

        // Needs an owning agreement; this is reached from isComplete only after the identification
        // and transport checks pass.
        return !(this.getOwningAgreement().isARequiredAttributeValueMissing());
    }

    /**
     * Determined if the groupings for this standard are complete.
     * 
     * @param type the type of completeness check
     * @return boolean completion status
     */
    public boolean isGroupingComplete(String type) {

        // this should be overridden in the subclasses if there is a determination needed
        return true;
    }

    /**
     * Determined if the <code>DocumentAgreement</code>s for this standard are complete.
     * 
     * @param type the type of completeness check
     * @return boolean completion status
     */
    public boolean areDocAgreementsComplete(String type) {

        // Outbound is always accepted here. Any other type, including null, requires at least one
        // agreement that is both complete and enabled. For example, one complete but disabled
        // agreement plus one enabled but incomplete agreement gives false.
        if ("Outbound".equals(type)) {

            // this should be overridden in the subclasses if there is a determination needed
            return true;
        } else {

            List<DocumentAgreement> docAgreements = this.getDocumentAgreements();
            // An empty list is never complete for a non-outbound check.
            if (docAgreements.size() == 0) {

                return false;
            }
            for (DocumentAgreement docAgreement : docAgreements) {

                if (docAgreement.isComplete() && docAgreement.isEnabled()) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the boolean that represents if the agreement standard is complete.
     * 
     * @return boolean completion status
     */
    public boolean getIsComplete() {

        return pcGetisComplete(this);
    }

    /**
     * Set the boolean that represents if the agreement standard is complete.
     * 
     * @param complete the complete status
     */
    public void setIsComplete(boolean complete) {

        pcSetisComplete(this, complete);
    }

    /**
     * Gets the <code>LocalParty</code> community.
     * 
     * @return the community
     */
    public LocalParty getCommunity() {

        return pcGetcommunity(this);
    }

    /**
     * Sets the <code>LocalParty</code> community.
     * 
     * @param community the <code>LocalParty</code> community
     */
    public void setCommunity(LocalParty community) {

        pcSetcommunity(this, community);
    }

    /**
     * Gets the community return <code>RoutingId</code>.
     * 
     * @return the community return <code>RoutingId</code>
     */
    public RoutingId getCommunityRoutingId() {

        return pcGetcommunityRoutingId(this);
    }

    /**
     * Sets the community return <code>RoutingId</code>.
     * 
     * @param communityRoutingId the community return <code>RoutingId</code>
     */
    public void setCommunityRoutingId(RoutingId communityRoutingId) {

        pcSetcommunityRoutingId(this, communityRoutingId);
    }

    /**
     * An outbound agreement is associated with this AgreementStandard in order to send the
     * Acknowledgment envelope. This outbound agreement can be the same as the outbound agreement with
     * the same community and partner routing Ids or a different agreement separately defined for
     * sending the ack envelope back.
     * 
     * @return the Outbound Agreement to be used for sending out an acknowledgment
     */
    public Agreement getOutboundAgreementForAckEnvelope() {

        return null;
    }

    /**
     * An outbound agreement is associated with this AgreementStandard in order to send the
     * Acknowledgment envelope. This outbound agreement can be the same as the outbound agreement with
     * the same community and partner routing Ids or a different agreement that is defined for
     * sending the ack envelope back.
     * 
     * @param obAgr the Outbound Agreement to be used for sending out an acknowledgment for this
     *            inbound flow envelope
     */
    public void setOutboundAgreementForAckEnvelope(Agreement obAgr) {

    //nothing here used in subclasses for now
    }

    /**
     * All the attributes that are used to identify an agreement are returned from this method.
     * The information returned in this method is used for comparing objects when loading new
     * agreements. The integer values of each of the identifiers are consolidated to compute the
     * hashcode, which perhaps returns a unique integer identifier for the combination of attributes.
     * The actual type of Identification is different depending on usage. It can include community
     * name, version, partner identification etc.
     * <p>
     * This method should be overridden in the subclasses to include the relevant attribute.
     * 
     * @return the hashcode representing the unique identifiers of the agreement
     */
    public abstract int getIdentificationHashCode();

    /**
     * All the attributes that are used to envelope the Agreement are returned from this method. The
     * integer value of each of the identifiers are consolidated to compute the hashcode, which
     * perhaps returns a unique integer identifier for the combination of fields that, together with
     * the identification fields, will make the standards header envelope structure.
     * <p>
     * This method should be overridden in the subclasses to include the relevant attributes.
     * 
     * @return the hashcode representing the unique identifiers of the AgreementStandard
     */
    public abstract int computeEnvelopingHashCode();

    /**
     * Copy all data into the specified object parameter. The simple fields are straight copied to the
     * other object.
     * 
     * @param other Object to be copied into
     */
    public void copyInto(Object other) {

        if (other == null) {

            return;
        }

        // Any other type throws a ClassCastException. A null target does nothing.
        AgreementStandard theCopy = (AgreementStandard)other;

        // jpaId, jpaVersion and owningAgreement are not copied. The document service, community
        // and routing id are shared by reference, not duplicated.
        pcSetstandard(theCopy, pcGetstandard(this));
        pcSetisComplete(theCopy, pcGetisComplete(this));
        pcSetname(theCopy, pcGetname(this));
        pcSetuseDocumentService(theCopy, pcGetuseDocumentService(this));
        pcSetdocumentService(theCopy, pcGetdocumentService(this));
        pcSetcommunity(theCopy, pcGetcommunity(this));
        pcSetcommunityRoutingId(theCopy, pcGetcommunityRoutingId(this));

        // Child agreements are copied one by one and added through the add methods, so each copy's
        // owner becomes theCopy. They are appended to whatever theCopy already holds.
        for (DocumentAgreement docAgreement : (List<DocumentAgreement>) pcGetdocumentAgreements(this)) {

            @SuppressWarnings("unchecked")
            DocumentAgreement docAgrCopy = (DocumentAgreement)docAgreement.copy();
            theCopy.addDocumentAgreement(docAgrCopy);
        }

        for (GroupingAgreement groupingAgreement : (List<GroupingAgreement>) pcGetgroupingAgreements(this)) {

            @SuppressWarnings("unchecked")
            GroupingAgreement groupingAgreementCopy = (GroupingAgreement)groupingAgreement.copy();
            theCopy.addGroupingAgreement(groupingAgreementCopy);
        }
    }

    /**
     * This method returns a hashcode for the grouping agreements with this particular standard
     * agreement.
     * 
     * @return the hashcode representing the unique identifiers of the grouping agreements for this
     *         standard
     */
    public int getGroupingAgreementHashCode() {

        // HashCodeBuilder starts at 17 and multiplies by 37 per appended value, so the result
        // depends on list order. An empty list gives 17, and items with hashes a and b give
        // (17*37+a)*37+b.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();

        for (GroupingAgreement groupingAgreement : (List<GroupingAgreement>) pcGetgroupingAgreements(this)) {

            hashCodeBuilder.append(groupingAgreement.getGroupingIdHashCode());
        }

        return hashCodeBuilder.toHashCode();
    }

    /**
     * This method returns a hashcode for the document agreements with this particular standard
     * agreement.
     * 
     * @return the hashcode representing the unique identifiers of the document agreements for this
     *         standard
     */
    public int getDocumentAgreementHashCode() {

        // Same scheme as getGroupingAgreementHashCode. Reordering the document agreements changes
        // the result, and an empty list gives 17.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();

        for (DocumentAgreement documentAgreement : (List<DocumentAgreement>) pcGetdocumentAgreements(this)) {

            hashCodeBuilder.append(documentAgreement.getDocumentAgreementHashCode());
        }

        return hashCodeBuilder.toHashCode();
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return the object string
     */
    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        result.append(" Name:").append(this.getName());
        result.append(" Standard:").append(this.getStandard());
        result.append(" IsComplete:").append(this.getIsComplete());
        result.append(" useDocumentService:").append(this.isUseDocumentService());
        // The service is printed only when useDocumentService is true. Otherwise "NONE" is shown,
        // even if a service is set.
        result.append(" Document Service:").append(
                this.isUseDocumentService() && this.getDocumentService() != null ? this
                        .getDocumentService().toString() : "NONE");
        result.append(" Community:").append(
                this.getCommunity() != null ? this.getCommunity().toString() : "NONE");
        result.append(" Community Routing id:").append(
                this.getCommunityRoutingId() != null ? this.getCommunityRoutingId().toString()
                        : "NONE");

        result.append(" Document Agreements:");
        if (pcGetdocumentAgreements(this).size() == 0) {

            result.append("NONE");
        }
        for (DocumentAgreement docAgreement : (List<DocumentAgreement>) pcGetdocumentAgreements(this)) {

            result.append(docAgreement.toString());
        }

        result.append(" Grouping Agreements:");
        if (pcGetgroupingAgreements(this).size() == 0) {

            result.append("NONE");
        }
        for (GroupingAgreement groupingAgreement : (List<GroupingAgreement>) pcGetgroupingAgreements(this)) {

            result.append(groupingAgreement.toString());
        }

        return result.toString();
    }

    // OpenJPA enhancement support: field metadata, state manager hooks and serialization.

    private static int pcInheritedFieldCount;

    // The twelve managed fields are numbered by their position in this list, which is
    // alphabetical. The same index must be used in pcFieldTypes, pcFieldFlags, every switch below,
    // the accessor offsets and the serialization order; adding a field means changing all of them
    // together, plus pcGetManagedFieldCount.
    private static String[] pcFieldNames = { "community", "communityRoutingId",
            "documentAgreements", "documentService", "groupingAgreements", "isComplete", "jpaId",
            "jpaVersion", "name", "owningAgreement", "standard", "useDocumentService" };
    // The cache fields read here are declared further down without initializers. Static
    // initializers run in textual order, so the classes stored here are not reset afterwards.
    // Giving those fields an initializer would overwrite the cached values.
    private static Class[] pcFieldTypes = {
            AgreementStandard.localPartyClass != null ? AgreementStandard.localPartyClass :
                (AgreementStandard.localPartyClass = classForName("com.elronor.collaboration.LocalParty")),
            AgreementStandard.routingIdClass != null ? AgreementStandard.routingIdClass :
                (AgreementStandard.routingIdClass = classForName("com.elronor.collaboration.RoutingId")),
            AgreementStandard.listClass != null ? AgreementStandard.listClass :
                (AgreementStandard.listClass = classForName("java.util.List")),
            AgreementStandard.documentServiceClass != null ? AgreementStandard.documentServiceClass :
                (AgreementStandard.documentServiceClass = classForName("com.elronor.collaboration.messagingprofile.DocumentService")),
            AgreementStandard.listClass != null ? AgreementStandard.listClass :
                (AgreementStandard.listClass = classForName("java.util.List")), Boolean.TYPE, Long.TYPE, Integer.TYPE,
            AgreementStandard.stringClass != null ? AgreementStandard.stringClass :
                (AgreementStandard.stringClass = classForName("java.lang.String")),
            AgreementStandard.agreementClass != null ? AgreementStandard.agreementClass :
                (AgreementStandard.agreementClass = classForName("com.elronor.collaboration.agreements.Agreement")),
            AgreementStandard.stringClass != null ? AgreementStandard.stringClass :
                (AgreementStandard.stringClass = classForName("java.lang.String")), Boolean.TYPE };
    private static byte[] pcFieldFlags = { 21, 21, 5, 21, 5, 26, 26, 21, 26, 21, 26, 26 };
    private static Class pcPCSuperclass;

    static {
        // This must run after the three arrays above have been initialized. A null superclass is
        // registered, so no persistent parent contributes fields.
        PCRegistry.register(
                AgreementStandard.agreementStandardClass != null ? AgreementStandard.agreementStandardClass :
                    (AgreementStandard.agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")),
                AgreementStandard.pcFieldNames, AgreementStandard.pcFieldTypes, AgreementStandard.pcFieldFlags,
                AgreementStandard.pcPCSuperclass, "AgreementStandard", null);
    }

    protected transient boolean pcVersionInit;

    protected transient StateManager pcStateManager;

    static Class localPartyClass;

    static Class routingIdClass;

    static Class listClass;

    static Class documentServiceClass;

    static Class stringClass;

    static Class agreementClass;

    static Class agreementStandardClass;

    private transient Object pcDetachedState;

    public int pcGetEnhancementContractVersion() {

        return 2;
    }

    // ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked Error, so this can
    // be called from static field initializers. A missing class therefore fails class
    // initialization.
    static Class classForName(String name) {

        try {

            return Class.forName(name);
        } catch (ClassNotFoundException e) {

            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {

        // The lists become null here. A new instance, by contrast, starts with empty ArrayLists
        // from the field initializers.
        community = null;
        communityRoutingId = null;
        documentAgreements = null;
        documentService = null;
        groupingAgreements = null;
        isComplete = false;
        jpaId = 0;
        jpaVersion = 0;
        name = null;
        owningAgreement = null;
        standard = null;
        useDocumentService = false;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
            boolean clear) {

        // The class is abstract, so both pcNewInstance overloads throw instead of creating an
        // instance.
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {

        throw new UserException();
    }

    protected static int pcGetManagedFieldCount() {

        // This must equal the length of pcFieldNames (12).
        return 12;
    }

    public void pcReplaceField(int field) {

        // pcInheritedFieldCount is never assigned in this class, so it stays 0. Absolute field
        // numbers therefore equal the local indexes 0 to 11, and a number below 0 or above 11
        // throws.
        int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {

        case 0:
            community = (LocalParty)pcStateManager.replaceObjectField(this, field);
            return;
        case 1:
            communityRoutingId = (RoutingId) pcStateManager.replaceObjectField(this, field);
            return;
        case 2:
            documentAgreements = (List)pcStateManager.replaceObjectField(this, field);
            return;
        case 3:
            documentService = (DocumentService) pcStateManager.replaceObjectField(this, field);
            return;
        case 4:
            groupingAgreements = (List)pcStateManager.replaceObjectField(this, field);
            return;
        case 5:
            isComplete = pcStateManager.replaceBooleanField(this, field);
            return;
        case 6:
            jpaId = pcStateManager.replaceLongField(this, field);
            return;
        case 7:
            jpaVersion = pcStateManager.replaceIntField(this, field);
            // Records that a version was supplied even if its value is 0. pcIsDetached relies on
            // this flag.
            this.pcVersionInit = true;
            return;
        case 8:
            name = pcStateManager.replaceStringField(this, field);
            return;
        case 9:
            owningAgreement = (Agreement)pcStateManager.replaceObjectField(this, field);
            return;
        case 10:
            standard = pcStateManager.replaceStringField(this, field);
            return;
        case 11:
            useDocumentService = pcStateManager.replaceBooleanField(this, field);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {

        for (int i = 0; i < fields.length; i++) pcReplaceField(fields[i]);
    }

    public void pcProvideField(int field) {

        int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {

        case 0:
            pcStateManager.providedObjectField(this, field, community);
            return;
        case 1:
            pcStateManager.providedObjectField(this, field, communityRoutingId);
            return;
        case 2:
            pcStateManager.providedObjectField(this, field, documentAgreements);
            return;
        case 3:
            pcStateManager.providedObjectField(this, field, documentService);
            return;
        case 4:
            pcStateManager.providedObjectField(this, field, groupingAgreements);
            return;
        case 5:
            pcStateManager.providedBooleanField(this, field, isComplete);
            return;
        case 6:
            pcStateManager.providedLongField(this, field, jpaId);
            return;
        case 7:
            pcStateManager.providedIntField(this, field, jpaVersion);
            return;
        case 8:
            pcStateManager.providedStringField(this, field, name);
            return;
        case 9:
            pcStateManager.providedObjectField(this, field, owningAgreement);
            return;
        case 10:
            pcStateManager.providedStringField(this, field, standard);
            return;
        case 11:
            pcStateManager.providedBooleanField(this, field, useDocumentService);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {

        for (int i = 0; i < fields.length; i++) pcProvideField(fields[i]);
    }

    protected void pcCopyField(AgreementStandard source, int field) {

        field -= pcInheritedFieldCount;
        if (field < 0) throw new IllegalArgumentException();
        switch (field) {

        case 0:
            community = source.community;
            return;
        case 1:
            communityRoutingId = source.communityRoutingId;
            return;
        case 2:
            documentAgreements = source.documentAgreements;
            return;
        case 3:
            documentService = source.documentService;
            return;
        case 4:
            groupingAgreements = source.groupingAgreements;
            return;
        case 5:
            isComplete = source.isComplete;
            return;
        case 6:
            jpaId = source.jpaId;
            return;
        case 7:
            jpaVersion = source.jpaVersion;
            return;
        case 8:
            name = source.name;
            return;
        case 9:
            owningAgreement = source.owningAgreement;
            return;
        case 10:
            standard = source.standard;
            return;
        case 11:
            useDocumentService = source.useDocumentService;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] fields) {

        AgreementStandard other = (AgreementStandard)obj;
        // Both objects must share the same non-null state manager, otherwise an exception is
        // thrown before anything is copied.
        if (other.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();
        if (this.pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < fields.length; i++) pcCopyField(other, fields[i]);
    }

    public Object pcGetGenericContext() {

        if (this.pcStateManager == null) return null;
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {

        if (this.pcStateManager == null) return null;
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {

        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {

        if (this.pcStateManager == null) return false;
        StateManager sm = this.pcStateManager;
        // A dirty check runs before the manager is asked, so changes made to fields directly are
        // also reported.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {

        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {

        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {

        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {

        if (this.pcStateManager == null) return false;
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {

        if (this.pcStateManager == null) return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {

        return this.pcStateManager;
    }

    public Object pcGetVersion() {

        // These Integer constructor calls and the null return in pcIsDetached are what the
        // class-level FindBugs suppressions cover.
        if (this.pcStateManager == null) return new Integer(jpaVersion);
        return this.pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {

        // Once a state manager is attached, the current one decides what replaces it. The argument
        // is installed directly only when none is set.
        if (this.pcStateManager != null) this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {

        // Copying key fields into an object id is not supported for this class. Both overloads
        // throw.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {

        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {

        LongId o = (LongId)oid;
        // Index 6 is jpaId. oid must be a LongId, otherwise a ClassCastException is thrown.
        fc.storeLongField(6 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {

        LongId o = (LongId)oid;
        jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {

        // oid must be a String form of the id. Any other type throws a ClassCastException.
        return new LongId(
                AgreementStandard.agreementStandardClass != null ? AgreementStandard.agreementStandardClass :
                    (AgreementStandard.agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")),
                (String)oid);
    }

    public Object pcNewObjectIdInstance() {

        return new LongId(
                AgreementStandard.agreementStandardClass != null ? AgreementStandard.agreementStandardClass :
                    (AgreementStandard.agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")),
                jpaId);
    }

    private static final LocalParty pcGetcommunity(final AgreementStandard 
            inst) {

        // With no state manager, the field is read directly. Otherwise accessingField is called
        // first so the manager can load a lazy field before its value is returned. Every pcGet
        // accessor follows this pattern.
        if (inst.pcStateManager == null) return inst.community;
        int index = 0 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.community;
    }

    private static final void pcSetcommunity(final AgreementStandard inst,
            final LocalParty val) {

        if (inst.pcStateManager == null) {

            inst.community = val;
            return;
        }
        // With a state manager attached, the field is not assigned here. The old and new values go
        // to the manager, which tracks the change. Every pcSet accessor follows this pattern.
        inst.pcStateManager.settingObjectField(inst, 0 + pcInheritedFieldCount,
                inst.community, val, 0);
    }

    private static final RoutingId pcGetcommunityRoutingId(
            final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.communityRoutingId;
        int index = 1 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.communityRoutingId;
    }

    private static final void pcSetcommunityRoutingId(
            final AgreementStandard inst, final RoutingId val) {

        if (inst.pcStateManager == null) {

            inst.communityRoutingId = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, 1 + pcInheritedFieldCount,
                inst.communityRoutingId, val, 0);
    }

    protected static final List pcGetdocumentAgreements(
            final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.documentAgreements;
        int index = 2 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.documentAgreements;
    }

    protected static final void pcSetdocumentAgreements(
            final AgreementStandard inst, final List val) {

        if (inst.pcStateManager == null) {

            inst.documentAgreements = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, 2 + pcInheritedFieldCount,
                inst.documentAgreements, val, 0);
    }

    protected static final DocumentService pcGetdocumentService(
            final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.documentService;
        int index = 3 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.documentService;
    }

    protected static final void pcSetdocumentService(
            final AgreementStandard inst, final DocumentService val) {

        if (inst.pcStateManager == null) {

            inst.documentService = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, 3 + pcInheritedFieldCount,
                inst.documentService, val, 0);
    }

    protected static final List pcGetgroupingAgreements(
            final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.groupingAgreements;
        int index = 4 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.groupingAgreements;
    }

    protected static final void pcSetgroupingAgreements(
            final AgreementStandard inst, final List val) {

        if (inst.pcStateManager == null) {

            inst.groupingAgreements = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, 4 + pcInheritedFieldCount,
                inst.groupingAgreements, val, 0);
    }

    private static final boolean pcGetisComplete(final AgreementStandard 
            inst) {

        if (inst.pcStateManager == null) return inst.isComplete;
        int index = 5 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.isComplete;
    }

    private static final void pcSetisComplete(final AgreementStandard inst,
            final boolean val) {

        if (inst.pcStateManager == null) {

            inst.isComplete = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, 5 + pcInheritedFieldCount,
                inst.isComplete, val, 0);
    }

    private static final long pcGetjpaId(final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.jpaId;
        int index = 6 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(final AgreementStandard inst,
            final long val) {

        if (inst.pcStateManager == null) {

            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, 6 + pcInheritedFieldCount,
                inst.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.jpaVersion;
        int index = 7 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion(final AgreementStandard inst,
            final int val) {

        // As in pcReplaceField, setting the version without a manager also marks it as initialized
        // for pcIsDetached.
        if (inst.pcStateManager == null) {

            inst.jpaVersion = val;
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, 7 + pcInheritedFieldCount,
                inst.jpaVersion, val, 0);
    }

    private static final String pcGetname(final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.name;
        int index = 8 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.name;
    }

    private static final void pcSetname(final AgreementStandard inst,
            final String val) {

        if (inst.pcStateManager == null) {

            inst.name = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, 8 + pcInheritedFieldCount,
                inst.name, val, 0);
    }

    private static final Agreement pcGetowningAgreement(
            final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.owningAgreement;
        int index = 9 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.owningAgreement;
    }

    private static final void pcSetowningAgreement(
            final AgreementStandard inst, final Agreement val) {

        if (inst.pcStateManager == null) {

            inst.owningAgreement = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, 9 + pcInheritedFieldCount,
                inst.owningAgreement, val, 0);
    }

    private static final String pcGetstandard(final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.standard;
        int index = 10 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.standard;
    }

    private static final void pcSetstandard(final AgreementStandard inst,
            final String val) {

        if (inst.pcStateManager == null) {

            inst.standard = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, 10 + pcInheritedFieldCount,
                inst.standard, val, 0);
    }

    protected static final boolean pcGetuseDocumentService(
            final AgreementStandard inst) {

        if (inst.pcStateManager == null) return inst.useDocumentService;
        int index = 11 + pcInheritedFieldCount;
        inst.pcStateManager.accessingField(index);
        return inst.useDocumentService;
    }

    protected static final void pcSetuseDocumentService(
            final AgreementStandard inst, final boolean val) {

        if (inst.pcStateManager == null) {

            inst.useDocumentService = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, 11 + pcInheritedFieldCount,
                inst.useDocumentService, val, 0);
    }

    public Boolean pcIsDetached() {

        if (pcStateManager != null) {

            if (pcStateManager.isDetached()) return Boolean.TRUE;
            else return Boolean.FALSE;
        }
        // The state here has three values. TRUE is returned when there is a state manager that
        // reports detached, when there is detached state other than the DESERIALIZED marker, or
        // when a version has been seen. FALSE is returned only from an attached state manager.
        // null means the state cannot be determined: no manager, no detached state, version 0 and
        // no version ever set.
        if (pcGetDetachedState() != null && pcGetDetachedState() 
                != PersistenceCapable.DESERIALIZED) return Boolean.TRUE;
        if (jpaVersion != 0) return Boolean.TRUE;
        if (pcVersionInit) return Boolean.TRUE;
        return null;
    }

    public Object pcGetDetachedState() {

        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {

        pcDetachedState = state;
    }

    public void readExternal(ObjectInput oin) throws IOException,
            ClassNotFoundException {

        // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, then the fields in pcFieldNames order.
        pcReadUnmanaged(oin);
        pcSetDetachedState(oin.readObject());
        pcReplaceStateManager((StateManager)oin.readObject());
        community = (LocalParty)oin.readObject();
        communityRoutingId = (RoutingId)oin.readObject();
        documentAgreements = (List)oin.readObject();
        // Indexes 2 and 4 are the two List fields, documentAgreements and groupingAgreements,
        // passed to the state manager after they are read.
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(2);
        documentService = (DocumentService)oin.readObject();
        groupingAgreements = (List)oin.readObject();
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(4);
        isComplete = oin.readBoolean();
        jpaId = oin.readLong();
        jpaVersion = oin.readInt();
        name = (String)oin.readObject();
        owningAgreement = (Agreement)oin.readObject();
        standard = (String)oin.readObject();
        useDocumentService = oin.readBoolean();
    }

    protected void pcReadUnmanaged(ObjectInput oin) throws IOException,
            ClassNotFoundException {

    }

    public void writeExternal(ObjectOutput oout) throws IOException {

        // Subclasses write their unmanaged data first through this hook. pcReadUnmanaged must read
        // the same data back first.
        pcWriteUnmanaged(oout);
        if (pcStateManager != null) {

            // When the state manager reports that it wrote the object itself, the field values are
            // not appended.
            if (pcStateManager.writeDetached(oout)) return;
        } else {

            // Without a state manager, a null is written in the state manager slot so that
            // readExternal's two leading readObject calls still line up.
            oout.writeObject(pcGetDetachedState());
            oout.writeObject(null);
        }
        oout.writeObject(community);
        oout.writeObject(communityRoutingId);
        oout.writeObject(documentAgreements);
        oout.writeObject(documentService);
        oout.writeObject(groupingAgreements);
        oout.writeBoolean(isComplete);
        oout.writeLong(jpaId);
        oout.writeInt(jpaVersion);
        oout.writeObject(name);
        oout.writeObject(owningAgreement);
        oout.writeObject(standard);
        oout.writeBoolean(useDocumentService);
    }

    protected void pcWriteUnmanaged(ObjectOutput oout) throws IOException {

    }
}

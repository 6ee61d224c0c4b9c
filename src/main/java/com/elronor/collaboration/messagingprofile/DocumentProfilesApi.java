package com.elronor.collaboration.messagingprofile;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.DocumentProfileAttribute;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import javax.persistence.EntityManager;

/**
 * The Document Profiles Api provides static jpa api calls that relate to documentprofiles and (documentprofile)outputs.
 */
public class DocumentProfilesApi {

    /**
     * Only static query helpers are offered, so instances are never created.
     */
    private DocumentProfilesApi() {

    }

    /**
     * Gets all Document Profiles (ordered by document).
     * 
     * @return Collection A collection containing all document profiles
     */
    public static Collection<DocumentProfile> getAllDocumentProfiles() {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("cast")
        LegacyQuery<DocumentProfile> query = PersistenceUtil.createLegacyQuery(entityManager, (Class<DocumentProfile>) DocumentProfile.class);

        // Results come back sorted ascending by the document property.
        query.appendAscendingOrder("document");
        
        // The untyped query result is returned as a collection checked against the profile type.
        return CollectionUtil.asCheckedCollection(query.execute());
    }

    /**
     * Returns a DocumentProfile matching the long OID.
     * 
     * @param oid the requested long OID
     * @return DocumentProfile matching the long OID.
     */
    public static DocumentProfile getDocumentProfileByOid(long oid) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        // Standard JPA find returns null when no profile has this primary key.
        return entityManager.find(DocumentProfile.class, Long.valueOf(oid));
    }

    /**
     * Returns a collection of all DocumentProfiles that use the given document service.
     * 
     * @param docService - the DocumentService where profiles should use
     * @return Collection of DocumentProfile that use the given document service.
     */
    public static Collection<DocumentProfile> getDocumentProfilesUsingDocumentService(DocumentService docService) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("cast")
        LegacyQuery<DocumentProfile> query = PersistenceUtil.createLegacyQuery(entityManager, (Class<DocumentProfile>) DocumentProfile.class);

        // Only profiles whose documentService equals the given service are returned.
        query.appendEQ("documentService", docService);
        
        return CollectionUtil.asCheckedCollection(query.execute());
    }

    /**
     * Returns a collection of all DocumentProfileOutput that use the given exchange point.
     * 
     * @param ep - the ExchangePoint where profile outputs should use
     * @return Collection of DocumentProfileOutput that use the given exchange point.
     */
    public static Collection<DocumentProfileOutput> getDocumentProfilesOutputUsingExchangePoint(ExchangePoint ep) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("cast")
        LegacyQuery<DocumentProfileOutput> query = PersistenceUtil
                .createLegacyQuery(entityManager, (Class<DocumentProfileOutput>) DocumentProfileOutput.class);
        // Matches outputs by their deliveryExchange property, not by profile.
        query.appendEQ("deliveryExchange", ep);
        return CollectionUtil.asCheckedCollection(query.execute());
    }

    /**
     * Returns a DocumentProfile object that contains the DocumentProfileOutput.
     * 
     * @param dpo DocumentProfileOutput under query.
     * @return DocumentProfile that contains the DocumentProfileOutput.
     */
    public static DocumentProfile getDocumentProfileByDocumentProfileOutput(DocumentProfileOutput dpo) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("cast")
        LegacyQuery<DocumentProfile> query = PersistenceUtil.createLegacyQuery(entityManager, (Class<DocumentProfile>) DocumentProfile.class);
        // Selects the profile whose documentProfileOutputs collection holds this output; findOnly
        // expects a single owning profile.
        query.appendCollectionContains("documentProfileOutputs", dpo);
        return query.findOnly();
    }
    /**
     * Returns a collection of all DocumentProfileAttribute objects with the given label and, optionally, value.  
     * 
     * @param attName label of key field
     * @param attValue value used to match attribute value, if this value is null or empty(an empty string or a string containing 
     * only whitespace characters), then there is no value to match
     * @return Collection - containing the matching DocumentProfileAttribute objects
     */
    public static Collection<DocumentProfileAttribute> getDocumentProfileAttributes(String attName, String attValue) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<DocumentProfileAttribute> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentProfileAttribute.class);
        query.appendEQ("label", attName);
        // A null, empty or whitespace-only value adds no value condition, so every attribute with
        // the label matches, e.g. label "X" with value " " returns all "X" attributes.
        if (!StringUtil.isNullEmptyOrBlank(attValue)) {
            // Conditions are appended in sequence, so the AND must come before the second
            // condition.
            query.appendAnd();
            query.appendEQ("value", attValue);
        }
        return query.execute();
    }
    
    /**
     * Returns a collection of all DocumentProfile objects that use the document and type specified
     * 
     * @param document document name to match
     * @param type type of document to match
     * @param mpOid owning messaging profile to match
     * @return Collection containing DocumentProfile objects that use the document and type specified
     */
    public static Collection<DocumentProfile> getDocumentProfileByDocumentAndType(String document, String type, MessagingProfile mpOid) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        @SuppressWarnings("cast")
        LegacyQuery<DocumentProfile> query = PersistenceUtil.createLegacyQuery(entityManager, (Class<DocumentProfile>) DocumentProfile.class);

        // All three conditions must match: document, type and owning messaging profile.
        query.appendEQ("document", document);        
        query.appendAnd();
        query.appendEQ("type", type);        
        query.appendAnd();
        query.appendEQ("owningMessagingProfile", mpOid);        

        return CollectionUtil.asCheckedCollection(query.execute());
    }    

}

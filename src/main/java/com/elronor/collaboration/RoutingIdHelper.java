/*
 * Decides whether a routing id is still referenced by collaboration configuration. It runs a
 * case-insensitive lookup of messaging ids and exact-match queries on agreement standards,
 * agreement infos, document agreement outputs and metadata profile outputs, all through the entity
 * manager returned by PersistenceUtil.currentEntityManager. The public in-use checks OR together
 * the non-emptiness of the getter results, so evaluation stops at the first getter that finds a
 * reference. Some getters also call others and append their results, so the same AgreementInfo
 * query can run several times in one check.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.agreements.DocumentAgreementApi;
import com.elronor.collaboration.agreements.DocumentAgreementOutput;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.collaboration.messagingids.MessagingIdApi;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileOutputs;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

public class RoutingIdHelper {
    
    /**
     * Converts the messaging id's routing id string with RoutingId.getRoutingId, then reports it
     * in use if any of these holds: an agreement uses it on its communication tab, a local party
     * has local usages, remote usages exist, or another messaging id shares it. The local check
     * runs only for a local party, but the remote check runs for every party. A local party is
     * therefore checked against both the "routingId" and "partnerRoutingId" metadata profile
     * fields.
     */
    public static boolean isLinkedRoutingIdInUse(Party party, MessagingId messagingId) {
        RoutingId routingId = RoutingId.getRoutingId(messagingId.getRoutingId());
        return !MessagingIdApi.getAllAgreementsUsingRoutingIdInCommunicationTab(messagingId).isEmpty() 
        || (party.isLocal() && isLocalRoutingIdInUse(routingId))
        || isRemoteRoutingIdInUse(routingId) || isRoutingIdLinkedToSecondaryMessagingId(messagingId);
    }
    
    // True when more than one messaging id shares this routing id (case-insensitive).
    public static boolean isRoutingIdLinkedToSecondaryMessagingId(MessagingId messagingId) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery<MessagingId> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingId.class);
        // The count is taken over every stored messaging id with this routing id. If the passed id
        // is stored, it matches itself, so a count of one means nothing else shares it; "Abc" plus
        // "ABC" gives two and returns true.
        query.appendUpperEQ("routingId", messagingId.getRoutingId().toUpperCase());
        Collection<MessagingId> messagingIds = query.execute();
        return messagingIds.size() > 1;
    }

    /**
     * Differs from the local check in two ways: it skips the community-routing-id agreement
     * standards, and it matches metadata profile outputs on "partnerRoutingId" rather than
     * "routingId".
     */
    public static boolean isRemoteRoutingIdInUse(RoutingId routingId) {
        return !getAgreementsUsingRoutingId(routingId).isEmpty() 
            || !getDocumentAgreementInfosUsingRoutingId(routingId).isEmpty()
            || !getDocumentAgreementUsingRoutingId(routingId).isEmpty() 
            || !getMetadataProfileUsingRoutingId("partnerRoutingId", routingId).isEmpty()
            || !getMetadataProfileInfosUsingRoutingId(routingId).isEmpty()
            || !getDocumentAgreementOutputUsingRoutingId(routingId).isEmpty() ;
    }
    
    private static Collection<MessagingId> getMessagingIdByRoutingId(String routingId) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        LegacyQuery<MessagingId> query = PersistenceUtil.createLegacyQuery(entityManager, MessagingId.class);
        // A null routing id string throws NullPointerException here, before any query runs.
        query.appendUpperEQ("routingId", routingId.toUpperCase());

        return query.execute();
    }
    
    /**
     * Gathers agreements two ways: through each messaging id carrying this routing id, and through
     * inbound agreements that override the routing id. Outbound agreements using the default
     * messaging id are added only for a messaging id flagged as default.
     */
    public static Collection<Agreement> getAgreementsUsingRoutingId(RoutingId routingId) {
        Collection<MessagingId> messagingIds = getMessagingIdByRoutingId(routingId.getId());
        Collection<Agreement> agreements = MessagingIdApi.getIBAgreementsUsingOverrideRoutingId(routingId);
        // When both lookups are empty, a fresh empty list is returned and no set is built.
        if (messagingIds.isEmpty() && agreements.isEmpty()) {
            return new ArrayList<Agreement>();
        }

        // The set merges agreements reached by several messaging ids or paths, relying on
        // Agreement equality, so each one appears once.
        Set<Agreement> agreementSet = new HashSet<Agreement>();

        for (MessagingId messagingId : messagingIds) {
            agreementSet.addAll(MessagingIdApi.getIBAgreementsUsingThisMessagingID(messagingId));
            agreementSet.addAll(MessagingIdApi.getOBAgreementsUsingThisMessagingID(messagingId));
            if (messagingId.isDefaultMessagingID()) {
                agreementSet.addAll(MessagingIdApi.getOBAgreementsUsingDefaultMessagingID(messagingId));
            }
        }
        if (!agreements.isEmpty()) {
            agreementSet.addAll(MessagingIdApi.getIBAgreementsUsingOverrideRoutingId(routingId));
        }

        // Copied into a list whose order follows HashSet iteration and is therefore unspecified.
        return new ArrayList<Agreement>(agreementSet);

    }   
    
    /**
     * Matches AgreementInfo rows on transportReceiverRoutingId and maps each to its document
     * agreement. Infos whose mapping returns null are dropped, so the result can be shorter than
     * the number of matching infos.
     */
    private static Collection<DocumentAgreement> getDocumentAgreementInfosUsingRoutingId(RoutingId routingId) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
        query.appendEQ("transportReceiverRoutingId", routingId);

        Collection<AgreementInfo> agreementInfos = query.execute();
        Collection<DocumentAgreement> documentAgreements = new ArrayList<DocumentAgreement>();

        if (agreementInfos.isEmpty()) {
            return documentAgreements;
        }

        for (AgreementInfo agreementInfo : agreementInfos) {
            DocumentAgreement queriedDa = DocumentAgreementApi.getDocumentAgreementFromAgreementInfo(agreementInfo);
            if (null != queriedDa) {
                documentAgreements.add(queriedDa);
            }
        }
        return documentAgreements;
    }
    
    /**
     * Each matching output adds exactly one entry, even when the mapping returns null. The list
     * size therefore equals the number of matching outputs, and any match makes the in-use checks
     * true.
     */
    public static Collection<DocumentAgreement> getDocumentAgreementOutputUsingRoutingId(RoutingId routingId) {
        Collection<DocumentAgreement> documentAgreements = new ArrayList<DocumentAgreement>();
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        LegacyQuery<DocumentAgreementOutput> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreementOutput.class);
        query.appendEQ("transportReceiverRoutingId", routingId);

        Collection<DocumentAgreementOutput> documentAgreementOutputs = query.execute();
        for (DocumentAgreementOutput documentAgreementOutput : documentAgreementOutputs) {
            documentAgreements.add(DocumentAgreementApi.getDocumentAgreementFromDocumentAgreementOutput(documentAgreementOutput));
        }
        return documentAgreements;
    }
    
    /**
     * Output-based document agreements are kept only when non-null, then the info-based ones are
     * appended. There is no de-duplication, so a document agreement reachable through both an
     * output and an info appears twice.
     */
    public static Collection<DocumentAgreement> getDocumentAgreementUsingRoutingId(RoutingId routingId) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        LegacyQuery<DocumentAgreementOutput> query = PersistenceUtil.createLegacyQuery(entityManager, DocumentAgreementOutput.class);
        query.appendEQ("transportReceiverRoutingId", routingId);

        Collection<DocumentAgreementOutput> documentAgreementOutputs = query.execute();
        Collection<DocumentAgreement> documentAgreements = new ArrayList<DocumentAgreement>();
        if (!documentAgreementOutputs.isEmpty()) {
            for (DocumentAgreementOutput documentAgreementOutput : documentAgreementOutputs) {
                DocumentAgreement queriedDa = DocumentAgreementApi.getDocumentAgreementFromDocumentAgreementOutput(documentAgreementOutput);
                if (null != queriedDa) {
                    documentAgreements.add(queriedDa);
                }
            }
        }
        // The in-use checks also call getDocumentAgreementInfosUsingRoutingId on its own, so the
        // info query can run twice in one evaluation.
        documentAgreements.addAll(getDocumentAgreementInfosUsingRoutingId(routingId));
        return documentAgreements;
    }
    
    /**
     * Same AgreementInfo query as getDocumentAgreementInfosUsingRoutingId, but each info is mapped
     * to a metadata profile, and null mappings are skipped.
     */
    private static Collection<MetadataProfile> getMetadataProfileInfosUsingRoutingId(RoutingId routingId) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        LegacyQuery<AgreementInfo> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementInfo.class);
        query.appendEQ("transportReceiverRoutingId", routingId);

        Collection<AgreementInfo> agreementInfos = query.execute();
        Collection<MetadataProfile> metadataProfiles = new ArrayList<MetadataProfile>();

        if (agreementInfos.isEmpty()) {
            return metadataProfiles;
        }

        for (AgreementInfo agreementInfo : agreementInfos) {
            MetadataProfile queriedMp = MetadataProfileApi.getMetadataProfileFromAgreementInfo(agreementInfo);
            if (null != queriedMp) {
                metadataProfiles.add(queriedMp);
            }
        }
        return metadataProfiles;
    }
    
    /**
     * routingIdType names the MetadataProfileOutputs field compared against the routing id; the
     * callers here pass "routingId" for local usage and "partnerRoutingId" for remote usage.
     */
    public static Collection<MetadataProfile> getMetadataProfileUsingRoutingId(String routingIdType, RoutingId routingId) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();

        LegacyQuery<MetadataProfileOutputs> query = PersistenceUtil.createLegacyQuery(entityManager, MetadataProfileOutputs.class);
        query.appendEQ(routingIdType, routingId);
        Collection<MetadataProfileOutputs> metadataProfileOutputsCollection = query.execute();
        Collection<MetadataProfile> metadataProfiles = new ArrayList<MetadataProfile>();
        if (!metadataProfileOutputsCollection.isEmpty()) {
            for (MetadataProfileOutputs metadataProfileOutput : metadataProfileOutputsCollection) {
                // As with document agreement outputs, there is no null check, so each matching
                // output contributes one entry.
                metadataProfiles.add(MetadataProfileApi.getMetadataProfileByMetadataProfileOutput(metadataProfileOutput));
            }
        }
        // Info-based profiles are always matched on transportReceiverRoutingId, whatever
        // routingIdType was given.
        metadataProfiles.addAll(getMetadataProfileInfosUsingRoutingId(routingId));
        return metadataProfiles;
    }

    /**
     * The community-routing-id agreement standards are checked first, then the same getters as the
     * remote check, with metadata profile outputs matched on "routingId".
     */
    public static boolean isLocalRoutingIdInUse(RoutingId routingId) {
        return !getAgreementUsingRoutingId(routingId).isEmpty() 
            || !getAgreementsUsingRoutingId(routingId).isEmpty() 
            || !getDocumentAgreementInfosUsingRoutingId(routingId).isEmpty()
            || !getDocumentAgreementUsingRoutingId(routingId).isEmpty() 
            || !getMetadataProfileUsingRoutingId("routingId", routingId).isEmpty()
            || !getMetadataProfileInfosUsingRoutingId(routingId).isEmpty()
            || !getDocumentAgreementOutputUsingRoutingId(routingId).isEmpty();
    }
    
    /**
     * Returns the owning agreement of each AgreementStandard whose communityRoutingId equals the
     * routing id. Two standards with the same owner yield that agreement twice.
     */
    public static Collection<Agreement> getAgreementUsingRoutingId(RoutingId routingId) {
        
        EntityManager entityManager  = PersistenceUtil.currentEntityManager();        
        
        LegacyQuery<AgreementStandard> query = PersistenceUtil.createLegacyQuery(entityManager, AgreementStandard.class);
        query.appendEQ("communityRoutingId", routingId);

        Collection<AgreementStandard> agreementStandards = query.execute();
        Collection<Agreement> agreementCollection = new ArrayList<Agreement>();
        
        for (AgreementStandard agreementStandard : agreementStandards) {
            agreementCollection.add(agreementStandard.getOwningAgreement());
        }
        
        return agreementCollection;
    }
}

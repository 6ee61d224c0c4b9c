/*
 * Declares the JPA named JPQL queries and named native SQL queries for the collaboration entities.
 * All of them are attached by annotation to one mapped superclass. Many of their names are exposed
 * here as String constants, so callers can look a query up by name through the entity manager
 * without retyping the string. The class carries no data of its own: it implements OpenJPA's
 * PersistenceCapable contract with zero managed fields and registers itself with PCRegistry when
 * first initialized. Its status methods delegate to an attached StateManager or return a default
 * when none is attached. The agreement lookups form one family whose members differ only in which
 * filters, joins and parameters they use.
 */
package com.elronor.collaboration;

import javax.persistence.MappedSuperclass;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.QueryHint;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class holds all persistence-related declarations necessary for Collaboration object
 * association.  This includes named queries.
 * 
 * @note When adding named queries, append them to the constants in a matching fashion.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"},
        justification="false findbugs alerts for 'pcIsDetached' at line -1")
@MappedSuperclass
@NamedQueries
(
    {
        //P2k ExchangePoint
        @NamedQuery(
            name = "ExchangePointByFriendlyName",
            query = "SELECT ep FROM ExchangePoint ep WHERE ep.friendlyName = :friendlyName"
        ),
        @NamedQuery(
            name = "ExchangePointFriendlyNameCount",
            query = "SELECT Count(ep) FROM ExchangePoint ep WHERE ep.friendlyName = :friendlyName"
        ),
        @NamedQuery(
            name = "ExchangePointFriendlyNameCountExcludeThis",
            query = "SELECT Count(ep) FROM ExchangePoint ep WHERE ep.friendlyName = :friendlyName AND ep.jpaId <> :id"
        ),
        @NamedQuery(
            name = "ExchangePointFriendlyNameLikeCount",
            query = "SELECT Count(ep) FROM ExchangePoint ep WHERE ep.friendlyName LIKE :friendlyName"
        ),
        @NamedQuery(
            name = "ExchangePointsAssociatedWithDocumentService",
            query = "SELECT ep FROM ExchangePoint ep WHERE ep.documentService = :documentService ORDER BY ep.friendlyName"
        ),
        //P2k DocumentType
        @NamedQuery(
            name = "DocumentTypeByName",
            query = "SELECT x FROM DocumentType x WHERE x.name = :name OR x.altName = :name"
        ),
        //P2k DocumentIdentifier
        @NamedQuery(
            name = "DocumentIdentifierByTag",
            query = "SELECT x FROM DocumentIdentifier x WHERE x.tag = :tag ORDER BY x.sequence"
        ),
        //P2k HttpServerExchangePoint
        @NamedQuery(
            name = "HttpServerExchangePointByPortAndPath",
            query = "SELECT x FROM HttpServerExchangePoint x WHERE x.serverSettings.localPort = :port AND x.path = :path",
            hints = { 
                @QueryHint(name="openjpa.hint.OptimizeResultCount", value="1"),
                @QueryHint(name="openjpa.FetchPlan.ReadLockMode", value="WRITE"),
                }
         ),
        //P2k PropertyFieldValue
        @NamedQuery(
                name = "PropertyFieldValuesByPropertyField",
                query = "SELECT x FROM PropertyFieldValue x WHERE x.propertyField = :propertyField"
            ),
        @NamedQuery(
            name = "EdifactMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p" 
                + " FROM EdifactMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT,
            query = "SELECT DISTINCT a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da"
                + " JOIN a.senderParty sp"
                + " JOIN a.receiverParty rp "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND ("
                + "   (da.type = :docType "
                + "   AND (da.version=:docVersion "
                + "   OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT'))  "
                + "    OR "
                + " (da.type = 'GATEWAY' "
                + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                + " AND sp.partyName=:senderName AND rp.partyName=:receiverName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_SENDER_NULL,
            query = "SELECT DISTINCT  a FROM Agreement a "
                + "JOIN a.agreementStandard ast "
                + " JOIN FETCH a.agreementStandard  "
                + "JOIN ast.documentAgreements da "
                + "JOIN a.receiverParty rp  "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete "
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type "
                + " AND ("
                + "   (da.type = :docType  "
                + "  AND (da.version=:docVersion "
                + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT')) "
                + "     OR "
                + " (da.type = 'GATEWAY' "
                + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                + " AND a.senderParty IS NULL AND rp.partyName=:receiverName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_RECEIVER_NULL,
            query = "SELECT  DISTINCT a FROM Agreement a "
                + "JOIN a.agreementStandard ast "
                + "JOIN FETCH a.agreementStandard "
                + "JOIN ast.documentAgreements da "
                + "JOIN a.senderParty sp  "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete "
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type "
                + " AND ("
                + "   (da.type = :docType  "
                + "  AND (da.version=:docVersion "
                + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT')) "
                + "     OR "
                + " (da.type = 'GATEWAY' "
                + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                + " AND a.receiverParty IS NULL AND sp.partyName=:senderName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_SENDER_RECEIVER_NULL,
            query = "SELECT DISTINCT  a FROM Agreement a "
                + "JOIN a.agreementStandard ast "
                + " JOIN FETCH a.agreementStandard"
                + " JOIN ast.documentAgreements da  "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete "
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type "
                + " AND ("
                + "   (da.type = :docType  "
                + "  AND (da.version=:docVersion "
                + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT')) "
                + "     OR "
                + " (da.type = 'GATEWAY' "
                + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                + " AND a.senderParty is NULL "
                + " AND a.receiverParty is NULL "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION,
            query = "SELECT  DISTINCT a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da"
                + " JOIN a.senderParty sp"
                + " JOIN a.receiverParty rp "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                + " AND sp.partyName=:senderName AND rp.partyName=:receiverName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_NULL,
            query = "SELECT  DISTINCT a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da"
                + " JOIN a.receiverParty rp "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                + " AND a.senderParty IS NULL AND rp.partyName=:receiverName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION_RECEIVER_NULL,
            query = "SELECT DISTINCT  a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da"
                + " JOIN a.senderParty sp "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                + " AND a.receiverParty IS NULL AND sp.partyName=:senderName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_RECEIVER_NULL,
            query = "SELECT DISTINCT  a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                + " AND a.senderParty is NULL "
                + " AND a.receiverParty is NULL "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE,
            query = "SELECT DISTINCT  a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da"
                + " JOIN a.senderParty sp"
                + " JOIN a.receiverParty rp "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.version=:docVersion "
                + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                + " AND sp.partyName=:senderName AND rp.partyName=:receiverName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_NULL,
            query = "SELECT  DISTINCT a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da"
                + " JOIN a.receiverParty rp "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.version=:docVersion "
                + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                + " AND a.senderParty IS NULL AND rp.partyName=:receiverName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE_RECEIVER_NULL,
            query = "SELECT DISTINCT  a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da"
                + " JOIN a.senderParty sp "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.version=:docVersion "
                + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                + " AND a.receiverParty IS NULL AND sp.partyName=:senderName "
        ),
        @NamedQuery(
            name = CollaborationNamedQueries.FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_RECEIVER_NULL,
            query = "SELECT DISTINCT  a FROM Agreement a"
                + " JOIN a.agreementStandard ast"
                + " JOIN FETCH a.agreementStandard "
                + " JOIN ast.documentAgreements da "
                + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                + " AND da.enabled=:docAgreementEnabled AND a.standard=:standard"
                + " AND a.type=:type"
                + " AND (da.version=:docVersion "
                + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                + " AND a.senderParty is NULL "
                + " AND a.receiverParty is NULL "
        ),
        @NamedQuery(
                name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT,
                query = "SELECT DISTINCT  a FROM Agreement a "
                    + "JOIN a.agreementStandard ast "
                    + "JOIN FETCH a.agreementStandard "
                    + " JOIN ast.documentAgreements da"
                    + " JOIN a.senderParty sp"
                    + " JOIN a.receiverParty rp "
                    + " WHERE a.standard=:standard"
                    + " AND a.type=:type "
                    + " AND ("
                    + "   (da.type = :docType  "
                    + "  AND (da.version=:docVersion "
                    + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT')) "
                    + "     OR "
                    + " (da.type = 'GATEWAY' "
                    + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                    + " AND sp.partyName=:senderName AND rp.partyName=:receiverName "
            ),
            @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_SENDER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a "
                        + "JOIN a.agreementStandard ast "
                        + " JOIN FETCH a.agreementStandard  "
                        + "JOIN ast.documentAgreements da "
                        + "JOIN a.receiverParty rp  "
                        + " WHERE  a.standard=:standard"
                        + " AND a.type=:type "
                        + " AND ("
                        + "   (da.type = :docType  "
                        + "  AND (da.version=:docVersion "
                        + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT')) "
                        + "     OR "
                        + " (da.type = 'GATEWAY' "
                        + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                        + " AND a.senderParty IS NULL AND rp.partyName=:receiverName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a "
                        + "JOIN a.agreementStandard ast "
                        + "JOIN FETCH a.agreementStandard "
                        + "JOIN ast.documentAgreements da "
                        + "JOIN a.senderParty sp  "
                        + " WHERE  a.standard=:standard"
                        + " AND a.type=:type "
                        + " AND ("
                        + "   (da.type = :docType  "
                        + "  AND (da.version=:docVersion "
                        + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT')) "
                        + "     OR "
                        + " (da.type = 'GATEWAY' "
                        + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                        + " AND a.receiverParty IS NULL AND sp.partyName=:senderName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_SENDER_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a "
                        + "JOIN a.agreementStandard ast "
                        + " JOIN FETCH a.agreementStandard"
                        + " JOIN ast.documentAgreements da  "
                        + " WHERE  a.standard=:standard"
                        + " AND a.type=:type "
                        + " AND ("
                        + "   (da.type = :docType  "
                        + "  AND (da.version=:docVersion "
                        + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT')) "
                        + "     OR "
                        + " (da.type = 'GATEWAY' "
                        + " AND (da.version='GATEWAY-X12' OR da.version='GATEWAY-EDIFACT')))"
                        + " AND a.senderParty is NULL "
                        + " AND a.receiverParty is NULL "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da"
                        + " JOIN a.senderParty sp"
                        + " JOIN a.receiverParty rp "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                        + " AND sp.partyName=:senderName AND rp.partyName=:receiverName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da"
                        + " JOIN a.receiverParty rp "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                        + " AND a.senderParty IS NULL AND rp.partyName=:receiverName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da"
                        + " JOIN a.senderParty sp "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                        + " AND a.receiverParty IS NULL AND sp.partyName=:senderName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.type=:docType OR da.type = 'GATEWAY')"
                        + " AND a.senderParty is NULL "
                        + " AND a.receiverParty is NULL "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da"
                        + " JOIN a.senderParty sp"
                        + " JOIN a.receiverParty rp "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.version=:docVersion "
                        + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                        + " AND sp.partyName=:senderName AND rp.partyName=:receiverName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da"
                        + " JOIN a.receiverParty rp "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.version=:docVersion "
                        + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                        + " AND a.senderParty IS NULL AND rp.partyName=:receiverName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da"
                        + " JOIN a.senderParty sp "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.version=:docVersion "
                        + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                        + " AND a.receiverParty IS NULL AND sp.partyName=:senderName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN ast.documentAgreements da "
                        + " WHERE a.standard=:standard"
                        + " AND a.type=:type"
                        + " AND (da.version=:docVersion "
                        + "  OR da.version='GENERIC-X12' OR da.version='GENERIC-EDIFACT') "
                        + " AND a.senderParty is NULL "
                        + " AND a.receiverParty is NULL "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_AGREEMENT,
                    query = "SELECT  DISTINCT a FROM Agreement a"
                        + " JOIN a.agreementStandard ast"
                        + " JOIN FETCH a.agreementStandard "
                        + " JOIN a.senderParty sp"
                        + " JOIN a.receiverParty rp "
                        + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete"
                        + " AND a.standard=:standard"
                        + " AND a.type=:type "
                        + " AND sp.partyName=:senderName AND rp.partyName=:receiverName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_AGREEMENT_SENDER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a "
                        + "JOIN a.agreementStandard ast "
                        + " JOIN FETCH a.agreementStandard  "
                        + "JOIN a.receiverParty rp  "
                        + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete "
                        + " AND a.standard=:standard"
                        + " AND a.type=:type "
                        + " AND a.senderParty IS NULL AND rp.partyName=:receiverName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_AGREEMENT_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a "
                        + "JOIN a.agreementStandard ast "
                        + "JOIN FETCH a.agreementStandard "
                        + "JOIN a.senderParty sp  "
                        + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete "
                        + " AND a.standard=:standard"
                        + " AND a.type=:type "
                        + " AND a.receiverParty IS NULL AND sp.partyName=:senderName "
                ),
                @NamedQuery(
                    name = CollaborationNamedQueries.FIND_AGREEMENT_SENDER_RECEIVER_NULL,
                    query = "SELECT  DISTINCT a FROM Agreement a "
                        + "JOIN a.agreementStandard ast "
                        + " JOIN FETCH a.agreementStandard"
                        + " WHERE a.enabled=:agreementEnabled AND ast.isComplete=:complete "
                        + " AND a.standard=:standard"
                        + " AND a.type=:type "
                        + " AND a.senderParty is NULL "
                        + " AND a.receiverParty is NULL "
                ),
        
        //Messaging id queries
        @NamedQuery(
            name = "EdifactMessagingId.findPartyFromPartnerId",
            query = "SELECT DISTINCT p"
                + " FROM EdifactMessagingId m "
                + " JOIN m.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p"
                + " WHERE m.enabled = true and p.enabled=true "
                + " AND m.interchangePartnerId = :interchangePartnerId"),
        @NamedQuery(
            name = "EdifactMessagingId.findPartyFromPartnerIdAndCodeQualifier",
            query = "SELECT DISTINCT p"
                + " FROM EdifactMessagingId m "
                + " JOIN m.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p"
                + " WHERE m.enabled = true and p.enabled=true "
                + " AND m.interchangePartnerId = :interchangePartnerId"
                + " AND m.idCodeQualifier = :idCodeQualifier"),
        @NamedQuery(
            name = "EdifactMessagingId.findPartyFromPartnerIdAndCodeQualifierAndInternalId",
            query = "SELECT DISTINCT p"
                + " FROM EdifactMessagingId m "
                + " JOIN m.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p"
                + " WHERE m.enabled = true and p.enabled=true "
                + " AND m.interchangePartnerId = :interchangePartnerId"
                + " AND m.idCodeQualifier = :idCodeQualifier"
                + " AND m.interchangeInternalId = :interchangeInternalId"),
        @NamedQuery(
            name = "EdifactMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM EdifactMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "EdifactMessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM EdifactMessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
        @NamedQuery(
            name = "HL7MessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM HL7MessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "HL7MessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM HL7MessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromNumberPortType",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true "
                + " AND mi.partnerNumber = :partnerNumber"
                + " AND mi.partnerPort = :partnerPort"
                + " AND mi.partnerType = :partnerType"),
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromNumberPort",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true "
                + " AND mi.partnerNumber = :partnerNumber"
                + " AND mi.partnerPort = :partnerPort"),
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromNumber",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true"
                + " AND mi.partnerNumber = :partnerNumber"),
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromPortType",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true  and p.enabled=true "
                + " AND mi.partnerPort = :partnerPort"
                + " AND mi.partnerType = :partnerType"),
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromPort",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true "
                + " AND p.enabled=true "
                + " AND mi.partnerPort = :partnerPort"), 
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromType",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true "
                + " AND p.enabled=true "
                + " AND mi.partnerType = :partnerType"),
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromNumberType",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true  and p.enabled=true "
                + " AND mi.partnerNumber = :partnerNumber"
                + " AND mi.partnerType = :partnerType"), 
        @NamedQuery(
            name = "IdocMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM IdocMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "IdocMessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM IdocMessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
        @NamedQuery(
            name = "InhouseMessagingId.findPartyFromRoutingIdAlt",
            query = "SELECT DISTINCT p"
                + " FROM InHouseMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "InHouseMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT me.associatedParty from MessagingIdExtension me" 
                + " WHERE me.associatedParty.enabled=true AND me.messagingIds IN " 
                    + "    (SELECT mid FROM InHouseMessagingId mid WHERE mid.enabled=true AND mid.routingId=:routingId)"),
        @NamedQuery(
            name = "InHouseMessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM InHouseMessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
        @NamedQuery(
            name = "NachaMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM NachaMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled = true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "NachaMessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM NachaMessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
        @NamedQuery(
            name = "MessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM MessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true"
                + " AND mi.routingId=:routingId"),
        @NamedQuery(
            name = "MessagingId.findAllPartiesFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM MessagingId mi "
                + " JOIN mi.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p"
                + " WHERE mi.routingId=:routingId"),
        @NamedQuery(
            name = "MessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM MessagingId m "
                + " WHERE UPPER(m.routingId)=:routingId"),
        @NamedQuery(
            name = "MessagingId.findAllMessagingIdsFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM MessagingId m "
                + " WHERE m.routingId=:routingId"),
        @NamedQuery(
            name = "MessagingId.findEnabledMessagingIdForPartyByName",
            query = "select mi from MessagingId mi " 
                + " join mi.owningMessagingIdExtension me "
                + " where me.associatedParty.partyName=:partyName "  
                + " and UPPER(mi.name)=:messagingIdName and mi.enabled=true"),
        @NamedQuery(
            name = "MessagingId.findMessagingIdsForPartyByType",
            query = "select mi from MessagingId mi " 
                + " join mi.owningMessagingIdExtension me "
                + " where me.associatedParty.partyName=:partyName "  
                + " and mi.className=:messagingIdClass"),
            
        @NamedQuery(
            name = "TradacomsMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM TradacomsMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true AND p.enabled=true AND mi.routingId=:routingId"),
        @NamedQuery(
            name = "TradacomsMessagingId.findPartyFromCodeName",
            query = "SELECT DISTINCT p"
                + " FROM TradacomsMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true"
                + " AND mi.transmissionCode = :transmissionCode"
                + " AND mi.transmissionName = :transmissionName"),
        @NamedQuery(
            name = "TradacomsMessagingId.findPartyFromCode",
            query = "SELECT DISTINCT p"
                + " FROM TradacomsMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true"
                + " AND mi.transmissionCode = :transmissionCode"),
        @NamedQuery(
            name = "TradacomsMessagingId.findPartyFromName",
            query = "SELECT DISTINCT p"
                + " FROM TradacomsMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true"
                + " AND mi.transmissionName = :transmissionName"),
        @NamedQuery(
            name = "TradacomsMessagingId.findPartyFromCodeOrName",
            query = "SELECT DISTINCT p"
                + " FROM TradacomsMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true"
                + " AND ( mi.transmissionCode = :transmissionCode "
                + " OR  mi.transmissionName = :transmissionName )"),
        @NamedQuery(
            name = "TradacomsMessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM TradacomsMessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
         @NamedQuery(
            name = "XMLMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM XMLMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "XMLMessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM XMLMessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
        @NamedQuery(
            name = "VdaMessagingId.findPartyFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM VdaMessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "VdaMessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM VdaMessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),

        @NamedQuery(
            name = "X12MessagingId.findPartyFromRoutingIdJoin",
            query = "SELECT DISTINCT p"
                + " FROM X12MessagingId mi"
                + " JOIN mi.owningMessagingIdExtension me"
                + " JOIN me.associatedParty p"
                + " WHERE mi.enabled=true and p.enabled=true and mi.routingId=:routingId"),
        @NamedQuery(
            name = "X12MessagingId.findPartyFromRoutingIdSubquery",
            query = "SELECT DISTINCT me.associatedParty from MessagingIdExtension me" 
                + " WHERE me.associatedParty.enabled=true AND me.messagingIds IN (SELECT mid FROM X12MessagingId mid WHERE mid.enabled=true AND mid.routingId=:routingId)"),

        @NamedQuery(
            name = "X12MessagingId.findPartyFromParty",
            query = "SELECT DISTINCT mi"
                + " FROM X12MessagingId mi"
                + " WHERE mi.routingId=:routingId AND mi.enabled=true AND mi.owningMessagingIdExtension.associatedParty=:party "),
        @NamedQuery(
            name = "X12MessagingId.findAllPartiesFromRoutingId",
            query = "SELECT DISTINCT p"
                + " FROM X12MessagingId mi "
                + " JOIN mi.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p"
                + " WHERE mi.routingId=:routingId"),
        @NamedQuery(
            name = "X12MessagingId.findPartyFromInterchangeIdAndQualifier",
            query = "SELECT DISTINCT p"
                + " FROM X12MessagingId m "
                + " JOIN m.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p "
                + " WHERE m.enabled = true "
                + " AND p.enabled = true"
                + " AND m.interchangeId = :interchangeId "
                + " AND m.interchangeIdQualifier = :qualifier"),
        @NamedQuery(
            name = "X12MessagingId.findPartyFromInterchangeId",
            query = "SELECT DISTINCT p"
                + " FROM X12MessagingId m "
                + " JOIN m.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p "
                + " WHERE m.enabled = true "
                + " AND p.enabled = true"
                + " AND m.interchangeId = :interchangeId "),
        @NamedQuery(
            name = "X12MessagingId.findAllPartiesFromInterchangeIdAndQualifier",
            query = "SELECT DISTINCT p"
                + " FROM X12MessagingId m "
                + " JOIN m.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p "
                + " WHERE m.interchangeId = :interchangeId "
                + " AND m.interchangeIdQualifier = :qualifier"),
        @NamedQuery(
            name = "X12MessagingId.findAllPartiesFromInterchangeId",
            query = "SELECT DISTINCT p"
                + " FROM X12MessagingId m "
                + " JOIN m.owningMessagingIdExtension me "
                + " JOIN me.associatedParty p "
                + " WHERE m.interchangeId = :interchangeId "),
        @NamedQuery(
            name = "X12MessagingId.findMessagingIdFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM X12MessagingId m "
                + " WHERE m.enabled=true and m.routingId=:routingId"),
        @NamedQuery(
            name = "X12MessagingId.findAllMessagingIdsFromInterchangeIdAndQualifier",
            query = "SELECT DISTINCT m"
                + " FROM X12MessagingId m"
                + " WHERE m.interchangeId=:interchangeId"
                + " AND m.interchangeIdQualifier = :qualifier"),
        @NamedQuery(
                    name = "X12MessagingId.findAllMessagingIdsFromInterchangeId",
                    query = "SELECT DISTINCT m"
                    + " FROM X12MessagingId m"
                    + " WHERE m.interchangeId=:interchangeId "),
        @NamedQuery(
            name = "X12MessagingId.findAllMessagingIdsFromRoutingId",
            query = "SELECT DISTINCT m"
                + " FROM X12MessagingId m "
                + " WHERE  m.routingId=:routingId"),
            
        @NamedQuery(
            name = "ExchangePoints.findAs4PollingExchangesFromRemoteExchange",
            query = "SELECT e FROM AS4PollingExchangePoint e "
                + "WHERE e.remoteAS4ExchangePoint=:remoteAS4ExchangePoint "),
        @NamedQuery(
                name = "ExchangePoints.findEbicsPollingExchangesFromRemoteExchange",
                query = "SELECT e FROM EbicsPollingExchangePoint e "
                    + "WHERE e.remoteEbicsExchangePoint=:remoteEbicsExchangePoint "),
        @NamedQuery(
                name = "ExchangePoints.findPesitPollingExchangesFromRemoteExchange",
                query = "SELECT e FROM PesitPollingExchangePoint e "
                    + "WHERE e.remotePesitExchangePoint=:remotePesitExchangePoint "),
        @NamedQuery(
                name = "ExchangePoints.findPesitExchangeFromRemotePartner",
                query = "SELECT e.jpaId FROM PesitExchangePoint e "
                    + "WHERE e.party.jpaId=:partnerOID"),
        @NamedQuery(
            name = "ExchangePoints.findOftpPollingExchangeFromRemoteExchange",
            query = "SELECT o FROM OftpPollingExchangePoint o WHERE o.remoteOftpExchangePointToPoll=:remoteOftpExchangePointToPoll "),
        @NamedQuery(
            name = "ExchangePoints.findOftpSharedExchangeFromRemoteExchange",
            query = "SELECT o FROM OftpSharedExchangePoint o WHERE o.sharedOftpExchangePointToPoll=:sharedOftpExchangePointToPoll "),
        @NamedQuery(
                name = "ExchangePoints.findOftpExchangeFromRemotePartnerAndVersion",
                query = "SELECT o.jpaId From OftpExchangePoint o "
                    + "WHERE o.version = :version "
                    + "and o.party.jpaId=:partnerOID"),
        @NamedQuery(
            name = "PluggableExchangePoint.findByType",
            query = "SELECT result FROM PluggableExchangePoint result WHERE result.definitionName = :definitionName"),
        @NamedQuery(
            name = "PluggableExchangePoint.findByName",
            query = "SELECT pep FROM PluggableExchangePoint pep join fetch pep.settings WHERE pep.friendlyName = :FriendlyName"),
        @NamedQuery(
            name = "WTParty.findWebTraderPartyFromUserId",
            query = "SELECT DISTINCT w FROM WebTraderParty w JOIN w.userIds u WHERE "
                + " LOWER(TRIM(u))=:userId"),
        @NamedQuery(
            name = "WTParty.findAllPartiesIgnoreRestrictionsWithName",
            query = "SELECT DISTINCT w FROM Party w WHERE w.jpaId <> :partnerId " 
                + " AND  w.partyNameLowercased LIKE :partyName"
                + " AND  ("    
                + "(w.authorizationParties IN (SELECT x.authorizationParties FROM WebTraderParty x "
                + " WHERE x.jpaId=:partnerId ))"
                +" OR  (w.jpaId IN (SELECT x.authorizationParties FROM WebTraderParty x"
                    + " WHERE x.jpaId=:partnerId))"
                            + "    AND w.jpaId NOT IN (SELECT x.sponsor FROM WebTraderParty x where x.jpaId=:partnerId)) "
                + "ORDER BY w.partyName"),
            @NamedQuery(
                name = "WTParty.findAllPartiesIgnoreRestrictions",
                query = "SELECT DISTINCT w FROM Party w WHERE w.jpaId <> :partnerId " 
                    + " AND w.authorizationParties IN " 
                        + " (SELECT x.authorizationParties FROM WebTraderParty x WHERE x.jpaId=:partnerId )"
                    + " OR  (w.jpaId IN (SELECT x.authorizationParties FROM WebTraderParty x WHERE x.jpaId=:partnerId)"
                            + "    AND w.jpaId NOT IN (SELECT x.sponsor FROM WebTraderParty x where x.jpaId=:partnerId)) "
                    + "ORDER BY w.partyName"),
        @NamedQuery(
            name = "WTParty.findAllPartiesNoRestrictionsWithName",
            query = "SELECT DISTINCT p FROM Party p "
                + "WHERE  p.jpaId <> :partnerId AND  p.partyNameLowercased LIKE :partyName " 
                + " AND (p.jpaId IN"
                    + " (SELECT w FROM WebTraderParty w"
                        + " WHERE w.restrictedTrading=false"
                        + " AND  w.authorizationParties IN"
                            + " (SELECT x.authorizationParties FROM WebTraderParty x "
                            +"  WHERE x.jpaId=:partnerId ))"
                    + " OR p.jpaId IN (SELECT r FROM RemoteParty r" //remote parties are always OK
                        + " WHERE  (r.authorizationParties IN"
                            +" (SELECT x.authorizationParties FROM WebTraderParty x"
                            + "  WHERE x.jpaId=:partnerId ))) "
                    +" OR  ( p.jpaId IN (SELECT x.authorizationParties FROM WebTraderParty x "
                            + " WHERE x.jpaId=:partnerId)"
                            + "    AND p.jpaId NOT IN (SELECT x.sponsor FROM WebTraderParty x where x.jpaId=:partnerId)) "
                    + ")"
                    +"ORDER BY p.partyName"),
        @NamedQuery(
                name = "WTParty.findAllPartiesNoRestrictions",
                query = "SELECT DISTINCT p FROM Party p "
                    + "WHERE p.jpaId <> :partnerId AND " 
                    + " p.jpaId IN"
                        + " (SELECT w FROM WebTraderParty w"
                            + " WHERE  w.restrictedTrading=false"
                            + " AND  w.authorizationParties IN (SELECT x.authorizationParties " 
                            + " FROM WebTraderParty x WHERE x.jpaId=:partnerId ))"
                        + " OR p.jpaId IN"
                            + " (SELECT r FROM RemoteParty r" //remote parties are always OK
                            + "  WHERE (r.authorizationParties IN (SELECT x.authorizationParties"
                            + " FROM WebTraderParty x WHERE  x.jpaId=:partnerId ))) "
                        + " OR  ( p.jpaId IN (SELECT x.authorizationParties FROM WebTraderParty x "
                            + " WHERE x.jpaId=:partnerId)"
                            + "    AND p.jpaId NOT IN (SELECT x.sponsor FROM WebTraderParty x where x.jpaId=:partnerId)) "
                        +" ORDER BY p.partyName"),
         @NamedQuery(
              name = "WTParty.findSponsoringCommunityWithName",
              query = "SELECT DISTINCT w FROM Party w WHERE "
                          + "w.partyNameLowercased LIKE :partyName "
                          + "AND (   "
                          + " ( w.jpaId IN (SELECT x.authorizationParties FROM WebTraderParty x "
                          + " WHERE x.jpaId=:partnerId) "
                          + " AND w.jpaId NOT IN (SELECT x.sponsor FROM WebTraderParty x where x.jpaId=:partnerId)) "    
                          + ")"
                          + " ORDER BY w.partyName"),
            @NamedQuery(
                name = "WTParty.findSponsoringCommunity",
                query = "SELECT DISTINCT w FROM Party w WHERE "
                    + " ( w.jpaId IN (SELECT x.authorizationParties FROM WebTraderParty x "
                    + " WHERE x.jpaId=:partnerId)"
                    + "  AND w.jpaId NOT IN (SELECT x.sponsor FROM WebTraderParty x where x.jpaId=:partnerId)) " 
                    + " ORDER BY w.partyName"),

        @NamedQuery(
                name = "AS4InboundGroup.findInboundGroupByGroupId",
                query = "SELECT ig FROM AS4InboundGroup ig "
                    + "WHERE ig.sequenceId = :sequenceId"),
        @NamedQuery(
                name = "DmzZone.findDmzZoneByName",
                query = "SELECT dm FROM DmzZone dm WHERE dm.name = :name"),
        @NamedQuery(
        name = "HttpsServerExchangePoint.findExchangePointByPortPath",
        query = "SELECT ep FROM HttpsServerExchangePoint ep "
                       + "WHERE ep.serverSettings.localPort = :port "
                       + " AND ep.path = :path "),      
            @NamedQuery(
               name = "Integrator.findIntegratorByTeNodeName",
               query = "SELECT i FROM IntegratorInstance i WHERE i.teNodeName = :teNodeName"),  
        
        //Routing Id 
            @NamedQuery(
               name = "RoutingId.findRoutingIdByIdType",
               query = "SELECT rt FROM RoutingId rt WHERE rt.idLowercased = :id AND rt.type = :type"), 
            @NamedQuery(
               name = "RoutingId.findRoutingIdByIdOwningPartyNotNull",
               query = "SELECT rt FROM RoutingId rt WHERE rt.idLowercased = :id AND rt.owningParty IS NOT NULL"), 
            @NamedQuery(
               name = "RoutingId.findRoutingIdById",
               query = "SELECT rt FROM RoutingId rt WHERE rt.idLowercased = :id"), 
            @NamedQuery(
               name = "RoutingId.findAllRoutingIds",
               query = "SELECT rt FROM RoutingId rt"),
        
        //SequenceMessages
           @NamedQuery(
                 name = "SequenceMessage.findSequenceMessageBySeqMsgType", 
                 query ="SELECT sm FROM SequenceMessage sm WHERE sm.sequence = :sequence AND sm.message = :message AND sm.type = :type "), 
           @NamedQuery(
                 name = "SequenceMessage.findSequenceMessageBySoapMsgIdType", 
                 query ="SELECT sm FROM SequenceMessage sm WHERE sm.soapMessageId = :soapMessageId AND sm.type = :type "), 
           @NamedQuery(
                 name = "SequenceMessage.findSequenceMessageBySoapMsgId", 
                 query ="SELECT sm FROM SequenceMessage sm WHERE sm.soapMessageId = :soapMessageId "),
        @NamedQuery( 
                name = "User.UserFindUserByUserId", 
                query ="SELECT u FROM User u WHERE LOWER(u.userId) = :userId"),
        @NamedQuery(
                name = "IntegrationDeliveryCriteria.findByPartyAndBusinessProtocol", 
                query ="SELECT integrationDelivery.criteria FROM IntegrationDelivery integrationDelivery "
                    + "WHERE integrationDelivery.owningParty.jpaId = :owningPartyId "
                    + "AND integrationDelivery.criteria.businessProtocolId = :businessProtocolId"),
        @NamedQuery( 
                name = "EdiintMS.FindMSByUserId", 
                query ="SELECT emms FROM EdiintMessageSecurity emms JOIN emms.emailUsers users WHERE users.jpaId = :userId"),
        @NamedQuery( 
                name = "EmailMS.FindMSByUserId", 
                query ="SELECT emms FROM EmailMessageSecurity emms JOIN emms.emailUsers users WHERE users.jpaId = :userId"),
        @NamedQuery( 
            name = "EdiintMS.FindMSByPartyUserId", 
            query ="SELECT emms FROM com.elronor.collaboration.BusinessProtocol bp, EdiintMessageSecurity emms JOIN bp.exchangePoint ep JOIN emms.emailUsers users "
                + "WHERE ep.party = :localParty AND emms MEMBER OF bp.messageSecurity AND users.jpaId = :userId"),    
        @NamedQuery( 
            name = "EmailMS.FindMSByPartyUserId", 
            query ="SELECT emms FROM com.elronor.collaboration.BusinessProtocol bp, EmailMessageSecurity emms JOIN bp.exchangePoint ep JOIN emms.emailUsers users "
                + "WHERE ep.party = :localParty AND emms MEMBER OF bp.messageSecurity AND users.jpaId = :userId"),    
             @NamedQuery( 
            name = "EmailBP.findPartnerDeliveryExchangePointByLocalParty",
            query ="SELECT email FROM com.elronor.collaboration.Email email, com.elronor.collaboration.LocalParty lp JOIN email.exchangePoint ep JOIN ep.party party "
                + "WHERE lp = :localParty AND party MEMBER OF lp.authorizedParties"),
             @NamedQuery( 
            name = "AS1BP.findPartnerDeliveryExchangePointByLocalParty",
            query ="SELECT as1 FROM com.elronor.collaboration.AS1 as1, com.elronor.collaboration.LocalParty lp JOIN as1.exchangePoint ep JOIN ep.party party "
                + "WHERE lp = :localParty AND party MEMBER OF lp.authorizedParties"),
            
          @NamedQuery(
            name = "FindServerSettings",
            query = "SELECT ep.jpaId "
                   + "FROM ServerExchangePoint ep "
                   + "WHERE ep.serverSettings.jpaId = :ssId"),
    }
)
/*
 * EmailUser.UserFindUserByPartnerId selects the exchange points whose email users all belong
 * to the given partner: the partner's user count per exchange point must equal the total user
 * count of that exchange point.
 */
@NamedNativeQueries
(
    {
        @NamedNativeQuery(
            name = "EdiintUser.UserFindUserByExchangePointId",
            query = "SELECT user1.PartyOID FROM  BusinessProtocols bp"
                + " JOIN ExchangePoints ep ON bp.ExchangePointOID = ep.OID"
                + " JOIN EdiintMessageSecurity edms ON bp.MessageSecurityOID = edms.OID"
                + " JOIN EdiintMSEmailUsers emseu ON edms.OID = emseu.EdiintMessageSecurityOID"
                + " JOIN EmailUsers user1 ON emseu.EmailUserOID=user1.OID"
                + " LEFT JOIN SponsoredParties sp ON user1.PartyOID=sp.OID"
                + " WHERE (ep.OID=?1 OR ep.PrivateExchangePointOID=?1) AND user1.Enabled=1"
                + " AND (sp.OID IS NULL OR (sp.OID IS NOT NULL AND sp.SponsorPartyOID IS NOT NULL))"
                + " AND ?2 LIKE user1.EmailAddressPattern ESCAPE ?3"
                + " ORDER BY user1.EmailRank DESC"),
        @NamedNativeQuery(
            name = "EmailUser.UserFindUserByExchangePointId",
            query = "SELECT user1.PartyOID FROM  BusinessProtocols bp"
                + " JOIN ExchangePoints ep ON bp.ExchangePointOID = ep.OID"
                + " JOIN EmailMessageSecurity edms ON bp.MessageSecurityOID = edms.OID"
                + " JOIN EmailMessageSecurityEmailUsers emseu ON edms.OID = emseu.EmailMessageSecurityOID"
                + " JOIN EmailUsers user1 ON emseu.EmailUserOID=user1.OID"
                + " LEFT JOIN SponsoredParties sp ON user1.PartyOID=sp.OID "
                + " WHERE (ep.OID=?1 OR ep.PrivateExchangePointOID=?1) AND user1.Enabled=1"
                + " AND (sp.OID IS NULL OR (sp.OID IS NOT NULL AND sp.SponsorPartyOID IS NOT NULL))"
                + " AND ?2 LIKE user1.EmailAddressPattern ESCAPE ?3"
                + " ORDER BY user1.EmailRank DESC"),
        @NamedNativeQuery(
            name = "EmailUser.UserFindUserByPartnerId",
            query = "SELECT * FROM ExchangePoints result WHERE result.OID IN ("
                + "SELECT T1.OID  FROM (\t SELECT ep.OID AS OID, count(user1.EmailAddress) AS PUsers"
                + " FROM  BusinessProtocols bp "
                + " JOIN ExchangePoints ep ON bp.ExchangePointOID = ep.OID OR  bp.ExchangePointOID = ep.PrivateExchangePointOID"
                + " JOIN EdiintMessageSecurity edms ON bp.MessageSecurityOID = edms.OID "
                + " JOIN EdiintMSEmailUsers emseu ON edms.OID = emseu.EdiintMessageSecurityOID "
                + " JOIN EmailUsers user1 ON emseu.EmailUserOID=user1.OID "
                + " LEFT JOIN SponsoredParties sp ON user1.PartyOID=sp.OID "
                + " WHERE (sp.OID IS NULL OR (sp.OID IS NOT NULL AND sp.SponsorPartyOID IS NOT NULL)) "
                + " AND  user1.OID IN ( SELECT innerUser.OID FROM EmailUsers innerUser WHERE innerUser.PartyOID=?1 AND emseu.EmailUserOID=innerUser.OID )"
                + " GROUP BY ep.OID ) T1"
                + " LEFT JOIN (\t SELECT ep.OID AS OID, count(user1.EmailAddress) AS EPUsers"
                + " FROM  BusinessProtocols bp "
                + " JOIN ExchangePoints ep ON bp.ExchangePointOID = ep.OID OR  bp.ExchangePointOID = ep.PrivateExchangePointOID"
                + " JOIN EdiintMessageSecurity edms ON bp.MessageSecurityOID = edms.OID "
                + " JOIN EdiintMSEmailUsers emseu ON edms.OID = emseu.EdiintMessageSecurityOID "
                + " JOIN EmailUsers user1 ON emseu.EmailUserOID=user1.OID "
                + " LEFT JOIN SponsoredParties sp ON user1.PartyOID=sp.OID "
                + " WHERE (sp.OID IS NULL OR (sp.OID IS NOT NULL AND sp.SponsorPartyOID IS NOT NULL)) "
                + " GROUP BY ep.OID ) T2 ON T1.OID = T2.OID WHERE T2.EPUsers -T1.PUsers = 0"
                + " UNION "
                + "SELECT T3.OID  FROM (\t SELECT ep.OID AS OID, count(user1.EmailAddress) AS PUsers"
                + " FROM  BusinessProtocols bp "
                + " JOIN ExchangePoints ep ON bp.ExchangePointOID = ep.OID OR  bp.ExchangePointOID = ep.PrivateExchangePointOID"
                + " JOIN EmailMessageSecurity edms ON bp.MessageSecurityOID = edms.OID "
                + " JOIN EmailMessageSecurityEmailUsers emseu ON edms.OID = emseu.EmailMessageSecurityOID "
                + " JOIN EmailUsers user1 ON emseu.EmailUserOID=user1.OID "
                + " LEFT JOIN SponsoredParties sp ON user1.PartyOID=sp.OID  "
                + " WHERE (sp.OID IS NULL OR (sp.OID IS NOT NULL AND sp.SponsorPartyOID IS NOT NULL)) "
                + " AND  user1.OID IN ( SELECT innerUser.OID FROM EmailUsers innerUser WHERE innerUser.PartyOID=?1 AND emseu.EmailUserOID=innerUser.OID )"
                + " GROUP BY ep.OID ) T3"
                + " LEFT JOIN (\t SELECT ep.OID AS OID, count(user1.EmailAddress) AS EPUsers"
                + " FROM  BusinessProtocols bp "
                + " JOIN ExchangePoints ep ON bp.ExchangePointOID = ep.OID OR  bp.ExchangePointOID = ep.PrivateExchangePointOID"
                + " JOIN EmailMessageSecurity edms ON bp.MessageSecurityOID = edms.OID "
                + " JOIN EmailMessageSecurityEmailUsers emseu ON edms.OID = emseu.EmailMessageSecurityOID "
                + " JOIN EmailUsers user1 ON emseu.EmailUserOID=user1.OID "
                + " LEFT JOIN SponsoredParties sp ON user1.PartyOID=sp.OID  "
                + " WHERE (sp.OID IS NULL OR (sp.OID IS NOT NULL AND sp.SponsorPartyOID IS NOT NULL)) "
                + " GROUP BY ep.OID ) T4 ON T3.OID = T4.OID WHERE T4.EPUsers -T3.PUsers = 0 )"),
    }
)
public final class CollaborationNamedQueries implements PersistenceCapable {
    /**
     * Named query to retrieve enabled and complete agreements with a matching document agreement
     */
    public static final String FIND_AGREEMENT_DOC_AGREEMENT ="Agreement.findAgreementDocAgreement";

    // Same filters and document-agreement match as FIND_AGREEMENT_DOC_AGREEMENT, but for
    // agreements with no sender party. The sender join is dropped and a.senderParty IS NULL is
    // required. The inner joins of the full query discard agreements whose sender is null, which
    // is why these agreements need a query of their own. This query has no senderName parameter,
    // so callers bind receiverName as the only party name; JPA's setParameter throws
    // IllegalArgumentException for a name the query does not contain.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_SENDER_NULL ="Agreement.findAgreementDocAgreementSenderNull";

    // Receiver-less twin of the full query: it binds senderName but not receiverName, and requires
    // a.receiverParty IS NULL. A document agreement qualifies in either of two ways. The first is
    // that its type equals docType and its version is docVersion, GENERIC-X12 or GENERIC-EDIFACT.
    // The second is that its type is GATEWAY with version GATEWAY-X12 or GATEWAY-EDIFACT. Example
    // with docType INVOICE and docVersion V2: (INVOICE, V2) and (INVOICE, GENERIC-EDIFACT)
    // qualify, (INVOICE, V1) does not, (GATEWAY, GATEWAY-X12) qualifies whatever docType is, and
    // (GATEWAY, V2) does not.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_RECEIVER_NULL ="Agreement.findAgreementDocAgreementReceiverNull";

    // No party joins at all, so neither senderName nor receiverName is a parameter, and both party
    // references must be null. Across this family, DISTINCT matters because joining
    // documentAgreements yields one row per qualifying document agreement, so one agreement could
    // otherwise appear several times. JOIN FETCH loads agreementStandard together with each
    // agreement. The enabled and complete flags are parameters, not literals, so the caller picks
    // the values it binds.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_SENDER_RECEIVER_NULL ="Agreement.findAgreementDocAgreementSenderReceiverNull";

    // Drops the version test: a document agreement qualifies when its type equals docType or is
    // GATEWAY, whatever its version, and docVersion is not a parameter. Example with docType
    // INVOICE: (INVOICE, V1) and (GATEWAY, any version) qualify, while (ORDER, GENERIC-X12) does
    // not. Parameters are agreementEnabled, complete, docAgreementEnabled, standard, type,
    // docType, senderName and receiverName.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION ="Agreement.findAgreementDocAgreementNoVersion";

    // No-version variant for agreements without a sender: it binds receiverName, omits senderName
    // and docVersion, and requires a.senderParty IS NULL. It matches on document type, with
    // GATEWAY always accepted.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_NULL ="Agreement.findAgreementDocAgreementNoVersionSenderNull";

    // No-version variant for agreements without a receiver: it binds senderName, omits
    // receiverName and docVersion, and requires a.receiverParty IS NULL. It uses the same
    // type-or-GATEWAY match as the no-version query.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION_RECEIVER_NULL ="Agreement.findAgreementDocAgreementNoVersionReceiverNull";

    // No-version variant with both parties null. It takes no party names and no docVersion, so its
    // parameters are only the three flags, standard, type and docType.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_RECEIVER_NULL ="Agreement.findAgreementDocAgreementNoVersionSenderReceiverNull";

    // Drops the type test: any document agreement whose version is docVersion, GENERIC-X12 or
    // GENERIC-EDIFACT qualifies, and docType is not a parameter. The GATEWAY branch is absent
    // here. Example with docVersion V2: (ORDER, V2) and (GATEWAY, GENERIC-X12) qualify, but
    // (GATEWAY, GATEWAY-X12) does not, unlike in the no-version and full queries. Both party names
    // are bound.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE ="Agreement.findAgreementDocAgreementNoType";

    // No-type variant for agreements without a sender. It binds receiverName and docVersion but
    // neither senderName nor docType, and requires a.senderParty IS NULL.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_NULL ="Agreement.findAgreementDocAgreementNoTypeSenderNull";

    // No-type variant for agreements without a receiver. It binds senderName and docVersion but
    // neither receiverName nor docType. The FIND_AGREEMENT constants further down name four
    // queries that skip documentAgreements entirely and match only the flags, standard, type and
    // parties.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE_RECEIVER_NULL ="Agreement.findAgreementDocAgreementNoTypeReceiverNull";

    // Last of the twelve queries that filter on the enabled, complete and
    // document-agreement-enabled flags. It has no party joins and takes only the three flags,
    // standard, type and docVersion. The twelve FIND_ALL_ constants below name twins of these
    // twelve queries in which those three flag conditions and their parameters are removed.
    public static final String FIND_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_RECEIVER_NULL ="Agreement.findAgreementDocAgreementNoTypeSenderReceiverNull";

    /**
     * Named query to retrieve agreements regardless of their enabled
     * and complete state
     */
    public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT ="Agreement.findAllAgreementDocAgreement";
    
    /*
     * Named query to retrieve agreements
     * without sender.
     */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_SENDER_NULL ="Agreement.findAllAgreementDocAgreementSenderNull";

        /*
         * Named query to retrieve agreements
         * without receiver.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_RECEIVER_NULL ="Agreement.findAllAgreementDocAgreementReceiverNull";

        /*
         * Named query to retrieve agreements
         * without sender or receiver.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_SENDER_RECEIVER_NULL ="Agreement.findAllAgreementDocAgreementSenderReceiverNull";

        /*
         * Named query to retrieve agreements
         * without version.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION ="Agreement.findAllAgreementDocAgreementNoVersion";

        /*
         * Named query to retrieve agreements
         * without version or sender.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_NULL ="Agreement.findAllAgreementDocAgreementNoVersionSenderNull";

        /*
         * Named query to retrieve agreements
         * without version or receiver.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION_RECEIVER_NULL ="Agreement.findAllAgreementDocAgreementNoVersionReceiverNull";

        /*
         * Named query to retrieve agreements
         * without version, sender or receiver.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_VERSION_SENDER_RECEIVER_NULL ="Agreement.findAllAgreementDocAgreementNoVersionSenderReceiverNull";

        /*
         * Named query to retrieve agreements
         * without document type.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE ="Agreement.findAllAgreementDocAgreementNoType";

        /*
         * Named query to retrieve agreements
         * without document type or sender.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_NULL ="Agreement.findAllAgreementDocAgreementNoTypeSenderNull";

        /*
         * Named query to retrieve agreements
         * without document type or receiver.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE_RECEIVER_NULL ="Agreement.findAllAgreementDocAgreementNoTypeReceiverNull";

        /*
         * Named query to retrieve agreements
         * without document type, sender or receiver.
         */
        public static final String FIND_ALL_AGREEMENT_DOC_AGREEMENT_NO_TYPE_SENDER_RECEIVER_NULL ="Agreement.findAllAgreementDocAgreementNoTypeSenderReceiverNull";
    
        /**
         * Named query to retrieve agreement even if standard has an incomplete document type
         */
        public static final String FIND_AGREEMENT  ="Agreement.findAgreement";

        /**
         * Named query to retrieve agreement without a sender party 
         * and even if standard has an incomplete document type
         */
        public static final String FIND_AGREEMENT_SENDER_NULL  ="Agreement.findAgreementSenderNull";
        

        /**
         * Named 
         * query 
         * to 
         * retrieve 
         * agreement 
         * without 
         * a 
         * receiver 
         * party 
         * and 
         * even 
         * if 
         * standard
         * has 
         * an 
         * incomplete 
         * document 
         * type
         */
        public static final String FIND_AGREEMENT_RECEIVER_NULL  ="Agreement.findAgreementReceiverNull";
            

        /**
         * Named query 
         * to 
         * retrieve
         * no
         * sender
         * or 
         * receiver
         * party
         * and 
         * even 
         * if 
         * standard 
         * has 
         * an 
         * incomplete 
         * document 
         * type
         */
        public static final String FIND_AGREEMENT_SENDER_RECEIVER_NULL  ="Agreement.findAgreementSenderReceiverNull";
        
    /**
     * Named query to retrieve parties
     */
    public static final String MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "MessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve all parties
     */
    public static final String MESSAGING_ID_FIND_ALL_PARTIES_FROM_ROUTING_ID = "MessagingId.findAllPartiesFromRoutingId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "MessagingId.findMessagingIdFromRoutingId";

    /**
     * Named query to retrieve Messaging Ids
     */
    public static final String MESSAGING_ID_FIND_ALL_MESSAGING_IDS_FROM_ROUTING_ID = "MessagingId.findAllMessagingIdsFromRoutingId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String MESSAGING_ID_FIND_ENABLED_MSGID_FOR_PARTY_BY_NAME = "MessagingId.findEnabledMessagingIdForPartyByName";

    /**
     * Named query to retrieve MessagingId
     */
    public static final String MESSAGING_ID_FIND_MSGIDS_FOR_PARTY_BY_TYPE = "MessagingId.findMessagingIdsForPartyByType";

    /**
     * Named query to retrieve parties
     */
    public static final String EDIFACT_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "EdifactMessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String EDIFACT_MESSAGING_ID_FIND_PARTY_FROM_PARTNER_ID = "EdifactMessagingId.findPartyFromPartnerId";

    /**
     * Named query to retrieve parties
     */
    public static final String EDIFACT_MESSAGING_ID_FIND_PARTY_FROM_PARTNER_ID_AND_CODE_QUALIFIER = "EdifactMessagingId.findPartyFromPartnerIdAndCodeQualifier";

    /**
     * Named query to retrieve parties
     */
    public static final String EDIFACT_MESSAGING_ID_FIND_PARTY_FROM_PARTNER_ID_AND_CODE_QUALIFIER_AND_INTERNAL_ID = "EdifactMessagingId.findPartyFromPartnerIdAndCodeQualifierAndInternalId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String EDIFACT_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "EdifactMessagingId.findMessagingIdFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String HL7_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "HL7MessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve MessagingId
     */
    public static final String HL7_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "HL7MessagingId.findMessagingIdFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "IdocMessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve MessagingId
     */
    public static final String IDOC_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "IdocMessagingId.findMessagingIdFromRoutingId";
    
    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_NUMBER_PORT_TYPE = "IdocMessagingId.findPartyFromNumberPortType";

    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_NUMBER_PORT = "IdocMessagingId.findPartyFromNumberPort";

    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_NUMBER = "IdocMessagingId.findPartyFromNumber";

    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_PORT_TYPE = "IdocMessagingId.findPartyFromPortType";

    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_PORT = "IdocMessagingId.findPartyFromPort";

    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_TYPE = "IdocMessagingId.findPartyFromType";

    /**
     * Named query to retrieve parties
     */
    public static final String IDOC_MESSAGING_ID_FIND_PARTY_FROM_NUMBER_TYPE = "IdocMessagingId.findPartyFromNumberType";

    /**
     * Named query to retrieve parties
     */
    public static final String INHOUSE_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "InHouseMessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String INHOUSE_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID_ALT = "InhouseMessagingId.findPartyFromRoutingIdAlt";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String INHOUSE_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "InHouseMessagingId.findMessagingIdFromRoutingId";
    
    /**
     * Named query to retrieve parties
     */
    public static final String NACHA_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "NachaMessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String NACHA_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "NachaMessagingId.findMessagingIdFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String TRADACOMS_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "TradacomsMessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String TRADACOMS_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "TradacomsMessagingId.findMessagingIdFromRoutingId";
    
    /**
     * Named query to retrieve parties
     */
    public static final String TRADACOMS_MESSAGING_ID_FIND_PARTY_FROM_CODE_NAME = "TradacomsMessagingId.findPartyFromCodeName";

    /**
     * Named query to retrieve parties
     */
    public static final String TRADACOMS_MESSAGING_ID_FIND_PARTY_FROM_CODE = "TradacomsMessagingId.findPartyFromCode";

    /**
     * Named query to retrieve parties
     */
    public static final String TRADACOMS_MESSAGING_ID_FIND_PARTY_FROM_NAME = "TradacomsMessagingId.findPartyFromName";

    /**
     * Named query to retrieve parties
     */
    public static final String TRADACOMS_MESSAGING_ID_FIND_PARTY_FROM_CODE_OR_NAME = "TradacomsMessagingId.findPartyFromCodeOrName";

    /**
     * Named query to retrieve parties
     */
    public static final String VDA_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "VdaMessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String VDA_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "VdaMessagingId.findMessagingIdFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String X12_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "X12MessagingId.findPartyFromRoutingIdSubquery";

    /**
     * Named query to retrieve parties
     */
    public static final String X12_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID_ALT = "X12MessagingId.findPartyFromRoutingIdJoin";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String X12_MESSAGING_ID_FIND_FROM_PARTY = "X12MessagingId.findPartyFromParty";
    
    /**
     * Named query to retrieve all parties
     */
    public static final String X12_MESSAGING_ID_FIND_ALL_PARTIES_FROM_ROUTING_ID = "X12MessagingId.findAllPartiesFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String X12_MESSAGING_ID_FIND_PARTY_FROM_INTERCHANGE_ID_AND_QUALIFIER = "X12MessagingId.findPartyFromInterchangeIdAndQualifier";

    /**
     * Named query to retrieve parties
     */
    public static final String X12_MESSAGING_ID_FIND_PARTY_FROM_INTERCHANGE_ID = "X12MessagingId.findPartyFromInterchangeId";

    /**
     * Named query to retrieve all parties
     */
    public static final String X12_MESSAGING_ID_FIND_ALL_PARTIES_FROM_INTERCHANGE_ID_AND_QUALIFIER = "X12MessagingId.findAllPartiesFromInterchangeIdAndQualifier";

    /**
     * Named query to retrieve all parties
     */
    public static final String X12_MESSAGING_ID_FIND_ALL_PARTIES_FROM_INTERCHANGE_ID = "X12MessagingId.findAllPartiesFromInterchangeId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String X12_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "X12MessagingId.findMessagingIdFromRoutingId";

    /**
     * Named query to 
     * retrieve 
     * MessagingIds
     * */
    public static final String X12_MESSAGING_ID_FIND_ALL_MESSAGING_IDS_FROM_INTERCHANGE_ID_AND_QUALIFIER = "X12MessagingId.findAllMessagingIdsFromInterchangeIdAndQualifier";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String X12_MESSAGING_ID_FIND_ALL_MESSAGING_IDS_FROM_INTERCHANGE_ID = "X12MessagingId.findAllMessagingIdsFromInterchangeId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String X12_MESSAGING_ID_FIND_ALL_MESSAGING_IDS_FROM_ROUTING_ID = "X12MessagingId.findAllMessagingIdsFromRoutingId";

    /**
     * Named query to retrieve parties
     */
    public static final String XML_MESSAGING_ID_FIND_PARTY_FROM_ROUTING_ID = "XMLMessagingId.findPartyFromRoutingId";

    /**
     * Named query to retrieve MessagingIds
     */
    public static final String XML_MESSAGING_ID_FIND_MESSAGING_ID_FROM_ROUTING_ID = "XMLMessagingId.findMessagingIdFromRoutingId";

    /**
     * Named query to retrieve Party from userId
     */
    public static final String WT_PARTY_FIND_WEBTRADER_PARTY_FROM_USERID = "WTParty.findWebTraderPartyFromUserId";

    /**
     * Named query to retrieve Sponsoring Communities for subCommunity
     */
    public static final String WT_PARTY_FIND_SPONSORING_COMMUNITY = "WTParty.findSponsoringCommunity";

    /**
     * Named query to retrieve Sponsoring Communities for subCommunity using a wildcard search
     */
    public static final String WT_PARTY_FIND_SPONSORING_COMMUNITY_WITH_NAME = "WTParty.findSponsoringCommunityWithName";

    /**
     * Named query to retrieve 
     * all 
     * trading 
     * partners
     */
    public static final String WT_PARTY_FIND_ALL_PARTIES_WITH_NO_RESTRICTIONS = "WTParty.findAllPartiesNoRestrictions";

    /**
     * Named query to retrieve 
     * all 
     * trading 
     * partners 
     * using 
     * a 
     * wildcard 
     * search
     */
    public static final String WT_PARTY_FIND_ALL_PARTIES_WITH_NO_RESTRICTIONS_WITH_NAME = "WTParty.findAllPartiesNoRestrictionsWithName";

    /**
     * Named query to retrieve ALL parties ignoring the restrictedTrading flag
     */
    public static final String WT_PARTY_FIND_ALL_PARTIES_IGNORE_RESTRICTIONS = "WTParty.findAllPartiesIgnoreRestrictions";

    /**
     * Named query to retrieve all parties ignoring
     *  the restrictedTrading flag. Use wild card search.
     */
    public static final String WT_PARTY_FIND_ALL_PARTIES_IGNORE_RESTRICTIONS_WITH_NAME = "WTParty.findAllPartiesIgnoreRestrictionsWithName";

    /**
     * Named query to find AS4 Polling Exchange Points
     */
    public static final String AS4_POLLING_EXCHANGES_FROM_REMOTE_EXCHANGE = "ExchangePoints.findAs4PollingExchangesFromRemoteExchange";
    /**
     * Named query to find EBICS Polling Exchange Points
     */
    public static final String EBICS_POLLING_EXCHANGES_FROM_REMOTE_EXCHANGE = "ExchangePoints.findEbicsPollingExchangesFromRemoteExchange";
    /**
     * Named query to find PeSIT Polling Exchange Points
     */
    public static final String PESIT_POLLING_EXCHANGES_FROM_REMOTE_EXCHANGE = "ExchangePoints.findPesitPollingExchangesFromRemoteExchange";
    /**
     * Named query to find PeSIT Exchange Points by Remote Party
     */
    public static final String PESIT_EXCHANGE_FROM_REMOTE_PARTNER = "ExchangePoints.findPesitExchangeFromRemotePartner";
    /**
     * Named query to find OFTP Polling Exchange Points
     */
    public static final String OFTP_POLLING_EXCHANGE_FROM_REMOTE_EXCHANGE = "ExchangePoints.findOftpPollingExchangeFromRemoteExchange";
    /**
     * Named query to find SHARED OFTP Exchange Points by remote partner
     */
    public static final String OFTP_SHARED_EXCHANGE_FROM_REMOTE_EXCHANGE = "ExchangePoints.findOftpSharedExchangeFromRemoteExchange";
    
    /**
     * Named query to find OFTP Exchange point by partner and version
     */
    public static final String OFTP_EXCHANGE_FROM_REMOTE_PARTNER_AND_VERSION =
            "ExchangePoints.findOftpExchangeFromRemotePartnerAndVersion";
    

    /** Named query to pluggable exchange points by structure definition name */
    public static final String PLUGGABLE_EXCHANGE_POINT_FIND_BY_TYPE 
        = "PluggableExchangePoint.findByType";

    /** 
     * Named query to pluggable exchange points by pluggable exchange point name
     */ 
    public static final String PLUGGABLE_EXCHANGE_POINT_FIND_BY_NAME 
        = "PluggableExchangePoint.findByName";

    /**
     * Named query to find Integration Delivery Criteria given a Party and a Business Protocol.
     * This method takes two in, the partyId, which is the owning Party in integration Delivery, and
     * the businessProtocolId, which is the business protocol associated with the integration
     * delivery.
     */
    public static final String INTEGRATION_DELIVERY_CRITERIA_FIND_BY_PARTY_AND_BUSINESS_PROTOCOL =
            "IntegrationDeliveryCriteria.findByPartyAndBusinessProtocol";

    /**
     * Named query to find inbound group
     */
    public static final String AS4_INBOUND_GROUP_FIND_AS4_INBOUND_GROUP_BY_GROUP_ID = "AS4InboundGroup."
            + "findInboundGroupByGroupId";
            
    /**
     * Named query to find dmz zone
     */
    public static final String DMZ_ZONE_FIND_DMZ_ZONE_BY_NAME = "DmzZone.findDmzZoneByName";

    /**
     * Named query to find routing Id using RoutingId and type of id
     */
    public static final String ROUTING_ID_FIND_ROUTING_ID_BY_ID_TYPE = "RoutingId.findRoutingIdByIdType";

    /**
     * Named query to find routing Id using id and party not null
     */
    public static final String ROUTING_ID_FIND_ROUTING_ID_BY_ID_OWNING_PARTY_NOT_NULL = "RoutingId."
            + "findRoutingIdByIdOwningPartyNotNull";
            
    /**
     * Named query to find routing Id using id
     */
    public static final String ROUTING_ID_FIND_ROUTING_ID_BY_ID = "RoutingId.findRoutingIdById";   
    
    /**
     * Named query to find All routing Ids
     */
    public static final String ROUTING_ID_FIND_ALL_ROUTING_IDS = "RoutingId.findAllRoutingIds";              

    /**
     * Named query to find HTTPS server exchange points by port and path.
     */
    public static final String HTTPS_SERVER_EXCHANGE_POINT_FIND_EXCHANGE_POINT_BY_PORT_PATH =
            "HttpsServerExchangePoint.findExchangePointByPortPath";

    // Selects Email business protocols whose exchange point belongs to a party listed in the given
    // local party's authorizedParties. The LocalParty range variable is pinned by identity to the
    // single parameter localParty, so the cross join with LocalParty contributes exactly that one
    // row.
    public static final String PD_EMAIL_BP_FIND_BY_LOCAL_PARTY = "EmailBP.findPartnerDeliveryExchangePointByLocalParty";

    // AS1 counterpart of the Email query above, with the same single localParty parameter and the
    // same authorizedParties membership test on the exchange point's party.
    public static final String PD_AS1_BP_FIND_BY_LOCAL_PARTY = "AS1BP.findPartnerDeliveryExchangePointByLocalParty";

    /**
     * Named query to find integrator by node
     */
    public static final String INTEGRATOR_FIND_INTEGRATOR_BY_TE_NODE_NAME = "Integrator.findIntegratorByTeNodeName";

    /** Named query to find sequence message by sequence, message and sequence message type. **/
    public static final String SEQUENCE_MESSAGE_FIND_SEQUENCE_MESSAGE_BY_SEQ_MSG_TYPE = 
        "SequenceMessage.findSequenceMessageBySeqMsgType";
    
    /** Named query to find sequence message by soapMessageId and sequence message type. **/
    public static final String SEQUENCE_MESSAGE_FIND_SEQUENCE_MESSAGE_BY_SOAP_MSG_ID_TYPE = 
        "SequenceMessage.findSequenceMessageBySoapMsgIdType";
    
    /** Named query to find sequence message by soapMessageId. **/
    public static final String SEQUENCE_MESSAGE_FIND_SEQUENCE_MESSAGE_BY_SOAP_MSG_ID = 
        "SequenceMessage.findSequenceMessageBySoapMsgId";
    
    // The query lowercases the stored userId but not the parameter, so callers must pass the id
    // already in lower case. Example: a stored 'JSmith' is found with 'jsmith' but not with
    // 'JSmith'.
    public static final String USER_FIND_USER_BY_USER_ID = "User.UserFindUserByUserId";
    // Names the native query that returns ranked party OIDs for an EDIINT exchange point. Being
    // native, it takes positional parameters 1 to 3 (exchange point OID, address, escape
    // character) instead of named ones, and yields raw column values rather than entities.
    public static final String EDIINT_USER_FIND_BY_EXCHANGE_POINT_ID = "EdiintUser.UserFindUserByExchangePointId";
    // Email-security counterpart of the query above. It reads the EmailMessageSecurity and
    // EmailMessageSecurityEmailUsers tables and takes the same three positional parameters in the
    // same order.
    public static final String EMAIL_USER_FIND_BY_EXCHANGE_POINT_ID = "EmailUser.UserFindUserByExchangePointId";
    // T1 counts, per exchange point, the EDIINT-secured users owned by party ?1, and T2 counts all
    // such users; a point is kept when the counts are equal. T3 and T4 repeat this for
    // Email-secured users, and UNION merges both OID sets before whole ExchangePoints rows are
    // returned. A point is reached through its own OID or its PrivateExchangePointOID. Example: a
    // point with 3 users, 2 owned by ?1, gives 3 - 2 = 1 and is dropped; with all 3 owned it gives
    // 0 and is kept. A point with none of ?1's users has no T1 row.
    public static final String EMAIL_USER_FIND_INCOMPLETE_EXCHANGE_POINT_BY_PARTNER = "EmailUser.UserFindUserByPartnerId";
    // Returns every EDIINT message-security object whose emailUsers collection holds the user with
    // jpaId userId. The inner join means objects with no email users are never returned.
    public static final String EDIINT_MS_FIND_BY_USER_ID = "EdiintMS.FindMSByUserId";
    // Email message-security counterpart of the query above, with the same userId parameter
    // matched against emailUsers.
    public static final String EMAIL_MS_FIND_BY_USER_ID = "EmailMS.FindMSByUserId";
    // Narrows the EDIINT user lookup to message-security objects that are members of some
    // BusinessProtocol's messageSecurity collection, where that protocol's exchange point belongs
    // to localParty. It binds localParty and userId.
    public static final String EDIINT_MS_FIND_BY_PARTY_AND_USER_ID = "EdiintMS.FindMSByPartyUserId";
    // Email counterpart of the party-scoped lookup above, binding the same localParty and userId
    // parameters.
    public static final String EMAIL_MS_FIND_BY_PARTY_AND_USER_ID = "EmailMS.FindMSByPartyUserId";
    
    /** Named query to find Server Settings associated with a Server Exchange Point **/
    public static final String FIND_SERVER_SETTINGS =
        "FindServerSettings";
    
    //
    // OpenJPA enhancement fields and methods
    // 

	private static int pcInheritedFieldCount;
    // Names of the managed fields handed to PCRegistry. The array is empty because this class
    // persists nothing. pcFieldTypes and pcFieldFlags are kept the same length so that entry i of
    // each describes the same field.
    private static String[] pcFieldNames = new String[0];
    // Java types of the managed fields, index-aligned with pcFieldNames; empty for the same
    // reason.
    private static Class[] pcFieldTypes = new Class[0];
    // Per-field flag bytes, index-aligned with the two arrays above; an empty array means there is
    // no field to flag.
    private static byte[] pcFieldFlags = new byte[0];
    // Persistent superclass passed to PCRegistry. Nothing in this class assigns it, so
    // registration happens with null.
    private static Class pcPCSuperclass;
    // Manager that owns this instance while it is managed. Null means unmanaged, and the status
    // methods below test it for null first and fall back to null or false. It is transient, so
    // Java serialization does not carry it.
    protected transient StateManager pcStateManager;
    // Cache for this class's Class object, filled on first use inside the static initializer. It
    // is static and package-private, so one value is shared by all instances.
    static Class collaborationNamedQueriesClass;
    // Detached-state marker written by pcSetDetachedState and read by pcIsDetached; transient like
    // the manager field.
    private transient Object pcDetachedState;
    
    static {
    	// Runs once, when the class is initialized. The ternary fills the class cache through
    	// loadClass the first time. It then hands PCRegistry the class, the three empty metadata
    	// arrays, the null superclass, the alias string and a freshly built instance, which is why
    	// the private constructor is still reached from inside the class. A failure inside
    	// loadClass stops initialization of the whole class.
    	PCRegistry.register
    	(
            (collaborationNamedQueriesClass != null)
                ? collaborationNamedQueriesClass
                : (collaborationNamedQueriesClass = loadClass("com.elronor.collaboration.CollaborationNamedQueries")),
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
			pcPCSuperclass,
			"CollaborationNamedQueries", new CollaborationNamedQueries()
        );
    }
    
    // Private, so only this class creates instances: the static initializer builds one for the
    // registry and the two pcNewInstance overloads build the rest. There are no fields to set up.
    private CollaborationNamedQueries()
    {
    }
    
    // Returns a fixed contract number that the runtime can read for this class; the value depends
    // on no instance state.
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    
    // Wraps Class.forName so the lookup can sit inside an expression in the static initializer. A
    // static initializer may not throw the checked ClassNotFoundException, so the failure is
    // rethrown as the unchecked NoClassDefFoundError.
    static Class loadClass(String className)
    {
        try
        {
            // Called from this class'className own static initializer with its own name. The class is
            // already being initialized by this thread, so the call returns at once without
            // running the initializer again.
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception)
        {
            // Only the message of the original exception is kept. Because this is an Error, it
            // leaves the static initializer unwrapped and the class is left unusable. Later
            // attempts to use the class also fail with NoClassDefFoundError.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    // Resets managed fields to their defaults before a new instance is populated. With no managed
    // fields there is nothing to reset, yet both pcNewInstance overloads still call it when clear
    // is true.
    protected void pcClearFields()
    {
    }
    
    // Builds a fresh managed instance in three steps: optional clearing, then attaching the state
    // manager, then copying key fields from the object id. With no key fields the last step does
    // nothing, so oid may be any value, null included.
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // A new object is built each time; the receiver is only used to reach this method and is
        // left untouched.
        CollaborationNamedQueries result = new CollaborationNamedQueries();
        // Fields are reset only when clear is true. False leaves them at constructor defaults,
        // which for this class amounts to the same state.
        if (clear)
        {
            // Called on the new object, not on the receiver.
            result.pcClearFields();
        }
        // Assigned directly rather than through pcReplaceStateManager, because the new object has
        // no previous manager that would have to approve the change.
        result.pcStateManager = sm;
        // Runs after the manager is attached. Its empty body means the id adds nothing to the new
        // instance.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same steps as the three-argument overload minus the object-id step. The runtime gets a new
    // instance already bound to sm.
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
    	// Again a new object; the receiver keeps its own manager and state.
    	CollaborationNamedQueries result = new CollaborationNamedQueries();
        // Clearing is requested by the caller and has no visible effect for this field-less class.
        if (clear)
        {
            result.pcClearFields();
        }
        // Direct assignment with no replaceStateManager handshake, as in the other overload.
        result.pcStateManager = sm;
        return result;
    }

	// Number of fields this class adds on top of inherited ones. Because it is zero, the range of
	// valid local field indexes is empty and every index given to the field methods below is out
	// of range.
	protected static int pcGetManagedFieldCount()
	{
		return 0;
	}

	// Asks the state manager for a new value of field i. Indexes arrive as absolute field numbers,
	// so the inherited count is subtracted first to get a local index. The switch has only a
	// default branch, so every index throws IllegalArgumentException. Example: nothing here
	// assigns pcInheritedFieldCount, so it stays 0; i = 0 stays 0 and lands in default.
	@Override
	public void pcReplaceField(int i)
	{
		// Turns an absolute field number into a local one; a negative result is also possible and
		// equally falls through to default.
		i -= pcInheritedFieldCount;
		switch (i)
		{
		// No case labels exist because there are no local fields to replace.
		default:
			throw new IllegalArgumentException();
		}
	}

	// Applies pcReplaceField to each listed index in order. A non-empty array throws on its first
	// element, while an empty array returns normally with no effect.
	@Override
	public void pcReplaceFields(int[] fields)
	{
		// The loop itself checks no indexes; each one is validated, and rejected, by
		// pcReplaceField.
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	// Hands the value of field i to the state manager. It uses the same index arithmetic as
	// pcReplaceField and has the same outcome: every index throws IllegalArgumentException.
	@Override
	public void pcProvideField(int i)
	{
		// Same conversion from absolute to local field number as in pcReplaceField.
		i -= pcInheritedFieldCount;
		switch (i)
		{
		// No local field can be provided, so every index falls through to this branch.
		default:
			throw new IllegalArgumentException();
		}
	}

	// Provides each listed field in order. An empty array is the only input that returns without
	// an exception.
	@Override
	public void pcProvideFields(int[] fields)
	{
		// Indexes are validated one by one in pcProvideField, and the first one stops the loop.
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	// Copies field i from that into this instance. Index handling mirrors pcReplaceField, so it
	// throws for every index and never reads that.
	protected void pcCopyField(CollaborationNamedQueries that, int i)
	{
		// Converts to a local index before the switch, as the other field methods do.
		i -= pcInheritedFieldCount;
		switch (i)
		{
		// No field to copy, so every index ends in the exception below.
		default:
			throw new IllegalArgumentException();
		}
	}
    
    // Checks run in a fixed order. The cast fails with ClassCastException for another type, and a
    // null other fails with NullPointerException when its manager is read. Different managers give
    // IllegalArgumentException, and a shared but null manager gives IllegalStateException. The
    // loop runs only after all of these pass. Example: two unmanaged instances both hold null,
    // pass the first test and fail the second.
    @Override
    public void pcCopyFields(Object other, int[] fields)
    {
    	// The cast runs before any check, so a wrong type fails here before the manager comparison
    	// is reached.
    	CollaborationNamedQueries copy = (CollaborationNamedQueries) other;
		// Copying is allowed only between instances owned by the same manager.
		if (copy.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		// Runs after the equality test, so it catches the case where both managers are null.
		if (pcStateManager == null)
			throw new IllegalStateException();
		// Each index is handed to pcCopyField, which rejects it; only an empty array completes.
		for (int i = 0; i < fields.length; i++)
			pcCopyField(copy, fields[i]);
    }

    // Returns the manager's generic context. The result starts as null and is overwritten only
    // when a manager exists, so an unmanaged instance reports null instead of throwing.
    @Override
    public Object pcGetGenericContext()
    {
        // Default for the unmanaged case.
        Object result = null;
        if (pcStateManager == null)
            result = null;
        else
            result = pcStateManager.getGenericContext();
        return result;
    }

    // Returns the object id as held by the manager. There are no key fields, so the instance
    // cannot supply an id itself and the manager is the only source; an unmanaged instance yields
    // null.
    @Override
    public Object pcFetchObjectId()
    {
        // Null stands for no id when no manager is attached.
        Object result = null;
        if (pcStateManager == null)
            result = null;
        else
            result = pcStateManager.fetchObjectId();
        return result;
    }

    // Reports whether the manager has marked this instance deleted. Unmanaged instances are never
    // reported as deleted.
    @Override
    public boolean pcIsDeleted()
    {
        // Default for the unmanaged case, where deletion cannot have been recorded.
        boolean result = false;
        if (pcStateManager == null)
            result = false;
        else
            result = pcStateManager.isDeleted();
        return result;
    }

    // Reports whether the managed instance has unsaved changes; unmanaged instances answer false.
    @Override
    public boolean pcIsDirty()
    {
        boolean result = false;
        if (pcStateManager == null)
            result = false;
        else
        {
            // The manager is read once into a local, so both calls below use the same object even
            // if pcReplaceStateManager swaps the field meanwhile.
            StateManager sm = pcStateManager;
            // RedefinitionHelper.dirtyCheck runs before isDirty is asked, so the answer reflects
            // whatever that check records.
            RedefinitionHelper.dirtyCheck(sm);
            // The final answer comes from the manager, after the check above has run.
            result = sm.isDirty();
        }
        return result;
    }

    // Reports whether the manager holds this instance as newly created; unmanaged instances answer
    // false.
    @Override
    public boolean pcIsNew()
    {
        // Default for the unmanaged case.
        boolean result = false;
        if (pcStateManager == null)
            result = false;
        else
            result = pcStateManager.isNew();
        return result;
    }

    // Reports whether the instance is persistent according to its manager. Without a manager it is
    // treated as not persistent.
    @Override
    public boolean pcIsPersistent()
    {
        // Default for the unmanaged case.
        boolean result = false;
        if (pcStateManager == null)
            result = false;
        else
            result = pcStateManager.isPersistent();
        return result;
    }

    // Reports whether the manager includes this instance in a transaction; unmanaged instances
    // answer false.
    @Override
    public boolean pcIsTransactional()
    {
        // Default for the unmanaged case.
        boolean result = false;
        if (pcStateManager == null)
            result = false;
        else
            result = pcStateManager.isTransactional();
        return result;
    }

    // Reports whether the manager is currently serializing this instance, and false when none is
    // attached. It follows the same null-then-delegate pattern as the status methods above.
    public boolean pcSerializing()
    {
        // Default for the unmanaged case.
        boolean result = false;
        if (pcStateManager == null)
            result = false;
        else
            result = pcStateManager.serializing();
        return result;
    }

    // Forwards the field name to the manager so it can record a change. Unmanaged instances ignore
    // the call without error.
    @Override
    public void pcDirty(String fieldName)
    {
        if (pcStateManager == null) return;
        else pcStateManager.dirty(fieldName);
    }

    // Returns the raw field without any check, so callers must handle null for unmanaged
    // instances.
    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    // Returns the version object held by the manager, or null for an unmanaged instance.
    @Override
    public Object pcGetVersion()
    {
        // Null stands for no version when no manager is attached.
        Object result = null;
        if (pcStateManager == null)
            result = null;
        else
            result = pcStateManager.getVersion();
        return result;
    }

    // Synchronized on the instance so two concurrent replacements cannot interleave. When a
    // manager is attached, it decides the outcome: the return value of its
    // replaceStateManager(sm), not sm itself, becomes the new field value. Without a manager, sm
    // is stored directly.
    @Override
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
    {
        if (pcStateManager != null) pcStateManager = pcStateManager.replaceStateManager(sm);
        else pcStateManager = sm;
    }

	// No key fields exist, so nothing is written into the object id and the supplier is never
	// read.
	@Override
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fv, Object o)
	{
	}

	// Same as the overload above without a supplier: the object id is left as it is.
	@Override
	public void pcCopyKeyFieldsToObjectId(Object o)
	{
	}

	// Nothing is read from the object id or handed to the consumer.
	@Override
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object o)
	{
	}

	// Invoked by the three-argument pcNewInstance after the manager is attached. Its empty body
	// means a null or foreign id cannot fail there.
	public void pcCopyKeyFieldsFromObjectId(Object o)
	{
	}

	// No id class is defined, so no id instance can be built. Callers receive null and must not
	// dereference it.
	@Override
	public Object pcNewObjectIdInstance()
	{
		return null;
	}

	// The argument is ignored whatever its type, and null is returned as in the no-argument form.
	@Override
	public Object pcNewObjectIdInstance(Object o)
	{
		return null;
	}

    // Gives a three-valued answer. An attached manager decides outright. Without one, a non-null
    // detached state other than the DESERIALIZED marker means TRUE. Otherwise the answer would be
    // FALSE only if the detached state were definitive, and else it is null, meaning unknown.
    // Example: a freshly built, unmanaged instance has no detached state and returns null.
    @Override
    public Boolean pcIsDetached()
    {
        // The manager's answer is boxed into the shared Boolean constants, so it is never null on
        // this path.
        if (pcStateManager != null)
            return (pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE;
        else if (pcGetDetachedState() != null && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
            return Boolean.TRUE;
        else if (pcisDetachedStateDefinitive())
            return Boolean.FALSE;
        // Reached by every unmanaged instance whose detached state is null or the DESERIALIZED
        // marker.
        return null;        
    }

    // Returns false, so the branch in pcIsDetached that would answer FALSE for an unmanaged
    // instance never fires.
    private boolean pcisDetachedStateDefinitive()
    {
        return false;
    }

    // Returns whatever pcSetDetachedState last stored, or null if it was never called.
    @Override
    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    // Stores the marker read by pcIsDetached. Any non-null value other than DESERIALIZED makes an
    // unmanaged instance report itself detached.
    @Override
    public void pcSetDetachedState(Object state)
    {
        // Replaces the previous marker. Passing null resets an unmanaged instance to the unknown
        // answer in pcIsDetached.
        this.pcDetachedState = state;
    }
}

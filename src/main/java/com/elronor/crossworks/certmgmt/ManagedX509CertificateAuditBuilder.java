/*
 * Adds details of a certificate's owning party to the audit record built for that changed
 * certificate. After the default builder has run, postBuild finds the instance of the certificate
 * managed by a separate entity manager. It then queries for a party whose certificate references
 * contain the certificate's id as a string. It copies that party's id, type and name into the
 * record's additional attributes. When no party matches, the record is returned unchanged.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.collaboration.CollaborationAuditUtil;
import com.elronor.collaboration.Party;
import com.elronor.persistence.audit.AuditAttributeMap;
import com.elronor.persistence.audit.AuditedObject;
import com.elronor.persistence.audit.DefaultAuditedObjectBuilder;
import com.elronor.persistence.audit.ExpressionEvaluator;
import com.elronor.persistence.providers.jpa.openjpa.audit.AuditedObjectState;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class ManagedX509CertificateAuditBuilder extends DefaultAuditedObjectBuilder {
  private static final String CERT_PARTY_OWNER_QUERY =
      "SELECT p FROM Party p WHERE :certificateId MEMBER OF p.certificateRefs";

  @Override
  protected AuditedObject postBuild(AuditedObject auditedObject, AuditedObjectState auditedObjectState, ExpressionEvaluator evaluator) {
    ManagedX509Certificate cert = (ManagedX509Certificate) auditedObjectState.getChangedObject();
    addOwnershipAttributes(auditedObject, cert);
    return auditedObject;
  }

  private void addOwnershipAttributes(AuditedObject auditedObject,
      ManagedX509Certificate cert) {
    EntityManager em = PersistenceUtil.createEntityManager();
    // The owner lookup uses its own entity manager, which is closed in the finally block below.
    try {
      // Swaps in the instance managed by em, so the id used in the query comes from that instance.
      cert = PersistenceUtil.getManagedInstance(em, cert);
      Party party = findOwner(em, cert);
      if (party == null) {
        return;
      }
      AuditAttributeMap epAttributes = auditedObject.getAdditionalAttributes();
      epAttributes.put("ownerId", String.valueOf(party.getJpaId()));
      epAttributes.put("ownerType", CollaborationAuditUtil.getType(party));
      epAttributes.put("ownerFriendlyName", party.getPartyName());
    } finally {
      em.close();
    }
  }

  private Party findOwner(EntityManager em, ManagedX509Certificate cert) {
    TypedQuery<Party> query = em.createQuery(CERT_PARTY_OWNER_QUERY, Party.class);
    query.setParameter("certificateId", cert.getId().toString());
    
    List<Party> results = query.getResultList();
    // More than one party can match; only the first in query order is used, and an empty result
    // means no owner.
    return results.isEmpty() ? null : results.get(0);
  }
}

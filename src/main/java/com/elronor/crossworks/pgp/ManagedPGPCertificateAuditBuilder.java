package com.elronor.crossworks.pgp;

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

/**
 * ManagedPGPCertificateAuditBuilder adds ownership information to the extended properties.
 */
public class ManagedPGPCertificateAuditBuilder
  extends DefaultAuditedObjectBuilder
{
  /**
   * Query used to find the PGP certificate's owner, given the certificate ID.
   */
  private static final String PGP_CERT_PARTY_OWNER_QUERY =
      "SELECT p FROM Party p WHERE :certificateId MEMBER OF p.pgpCertificateRefs";

  /**
   * Adds ownership attributes to the AuditedObject.
   * 
   * @param obj The AuditedObject to add ownership attributes to.
   * @param aos The data state, which data gets audited
   * @param evaluator an expression evaluator bean
   * @return The AuditedObject including ownership attributes
   */
  protected AuditedObject postBuild(
    AuditedObject obj, AuditedObjectState aos, ExpressionEvaluator evaluator)
  {
    // The changed object is cast without a check, so this builder only handles
    // ManagedPGPCertificate audits; any other type throws ClassCastException.
    ManagedPGPCertificate cert = (ManagedPGPCertificate) aos.getChangedObject();
    addOwnershipAttributes(obj, cert);
    return obj;
  }

  /**
   * Add ownership attributes to the AuditedObject.
   * 
   * @param obj The AuditedObject to add ownership attributes to.
   * @param cert The certificate to look up the ownership attributes for:
   *             owner id, type, and friendly name.
   */
  private void addOwnershipAttributes(AuditedObject obj, ManagedPGPCertificate cert)
  {
    // Create an entity manager
    EntityManager em = PersistenceUtil.createEntityManager();
    try
    {
      // Rebinds the certificate to an instance from this entity manager, which is used for the
      // owner query and closed in the finally block.
      cert = PersistenceUtil.getManagedInstance(em, cert);

      // Find the owner of the certificate
      Party party = findOwner(em, cert);
      if (party == null)
      {
        // With no owning party, no owner attributes are added; the finally block still closes the
        // entity manager.
        return;
      }

      AuditAttributeMap epAttributes = obj.getAdditionalAttributes();
      epAttributes.put("ownerId", String.valueOf(party.getJpaId()));
      epAttributes.put("ownerType", CollaborationAuditUtil.getType(party));
      epAttributes.put("ownerFriendlyName", party.getPartyName());
    }
    finally
    {
      em.close();
    }
  }

  /**
   * Find the owner of the certificate.
   * 
   * @param em An entity manager.
   * @param cert A PGP certificate.
   * @return The Party found owning the certificate.
   */
  private Party findOwner(EntityManager em, ManagedPGPCertificate cert)
  {
    TypedQuery<Party> query = em.createQuery(PGP_CERT_PARTY_OWNER_QUERY, Party.class);
    // The certificate ID is matched in its string form against the party's certificate references.
    query.setParameter("certificateId", cert.getId().toString());
    List<Party> results = query.getResultList();
    // If several parties reference the certificate, the first result is used; no match gives null.
    return results.isEmpty() ? null : results.get(0);
  }
}

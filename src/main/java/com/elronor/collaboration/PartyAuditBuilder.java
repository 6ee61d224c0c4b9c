/*
 * Rewrites the audit record of a changed Party so that collection- and id-valued fields hold
 * readable bracketed name lists instead of raw objects. After the default builder has produced the
 * audited object, postBuild walks its fields. It matches five field names and replaces both the
 * original and the new value with strings. Certificate ids are resolved to friendly names through
 * the X.509 or PGP certificate managers. A failed lookup is logged and falls back to the raw id,
 * so one unresolvable certificate does not stop the audit entry from being built.
 */
package com.elronor.collaboration;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.PGPCertificateId;
import com.elronor.persistence.audit.AuditedField;
import com.elronor.persistence.audit.AuditedObject;
import com.elronor.persistence.audit.DefaultAuditedObjectBuilder;
import com.elronor.persistence.audit.ExpressionEvaluator;
import com.elronor.persistence.providers.jpa.openjpa.audit.AuditedObjectState;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class PartyAuditBuilder extends DefaultAuditedObjectBuilder {
  private static final Logger logger = Logger.getLogger(PartyAuditBuilder.class);

  @Override
  protected AuditedObject postBuild(final AuditedObject auditedObject, final AuditedObjectState auditedObjectState,
                                    final ExpressionEvaluator evaluator)
  {
    // The changed object must be a Party or null. It is only tested for null here, and the field
    // values come from the audited object itself.
    final Party party = (Party) auditedObjectState.getChangedObject();
    addAttributes(auditedObject, party);
    return auditedObject;
  }

  private void addAttributes(final AuditedObject auditedObject, final Party party) {
    if (party == null) {
      return;
    }

    for (final AuditedField auditedField : auditedObject.getAuditedFields()) {

      // Fields whose names match none of the five cases keep their original values unchanged.
      if ("authorizationParties".equals(auditedField.getName())) {
        handleAuthorizationParties(auditedField);
      } else if ("certificateRefs".equals(auditedField.getName())) {
        handleCertificateRefs(auditedField);
      } else if ("pgpCertificateRefs".equals(auditedField.getName())) {
        handlePgpCertificateRefs(auditedField);
      } else if ("defaultEncryptionCertId".equals(auditedField.getName())) {
        handleDefaultEncryptionCertId(auditedField);
      } else if ("defaultPgpCertId".equals(auditedField.getName())) {
        handleDefaultPgpCertId(auditedField);
      }
    }
  }

  private void handleAuthorizationParties(final AuditedField auditedField) {
    // These unchecked casts require both values to be null or collections of LocalParty. Anything
    // else fails when the loop in getLocalPartyNames runs.
    final Collection<LocalParty> originalParties = (Collection<LocalParty>) auditedField.getOriginalValue();
    final Collection<LocalParty> newParties = (Collection<LocalParty>) auditedField.getNewValue();
    final String originalPartyNames = getLocalPartyNames(originalParties);
    final String newPartyNames = getLocalPartyNames(newParties);
    auditedField.setOriginalValue(originalPartyNames);
    auditedField.setNewValue(newPartyNames);
  }

  private void handleCertificateRefs(final AuditedField auditedField) {
    // Each element is a certificate id string, which is resolved to a name through the X.509
    // lookup.
    final Collection<String> originalCertRefs = (Collection<String>) auditedField.getOriginalValue();
    final Collection<String> newCertRefs = (Collection<String>) auditedField.getNewValue();
    final String originalCertNames = getCertificateNames(originalCertRefs);
    final String newCertNames = getCertificateNames(newCertRefs);
    auditedField.setOriginalValue(originalCertNames);
    auditedField.setNewValue(newCertNames);
  }

  private void handlePgpCertificateRefs(final AuditedField auditedField) {
    // This is the same shape as the X.509 case, but the ids are resolved through the PGP
    // certificate manager.
    final Collection<String> originalCertRefs = (Collection<String>) auditedField.getOriginalValue();
    final Collection<String> newCertRefs = (Collection<String>) auditedField.getNewValue();
    final String originalCertNames = getPgpCertificateNames(originalCertRefs);
    final String newCertNames = getPgpCertificateNames(newCertRefs);
    auditedField.setOriginalValue(originalCertNames);
    auditedField.setNewValue(newCertNames);
  }

  private void handleDefaultEncryptionCertId(final AuditedField auditedField) {
    final Object originalEncryptionCertId = auditedField.getOriginalValue();
    final Object newEncryptionCertId = auditedField.getNewValue();
    String originalCertNames = null;
    String newCertNames = null;

    // A null id stays null rather than becoming "[]", so an unset default stays distinct from an
    // empty list. A present id is wrapped in a one-element list, so it goes through the same
    // lookup and becomes a bracketed single name.
    if (originalEncryptionCertId != null) {
      originalCertNames = getCertificateNames(Collections.singletonList((String) originalEncryptionCertId));
    }

    if (newEncryptionCertId != null) {
      newCertNames = getCertificateNames(Collections.singletonList((String) newEncryptionCertId));
    }

    auditedField.setOriginalValue(originalCertNames);
    auditedField.setNewValue(newCertNames);
  }

  private void handleDefaultPgpCertId(final AuditedField auditedField) {
    final Object originalEncryptionCertId = auditedField.getOriginalValue();
    final Object newEncryptionCertId = auditedField.getNewValue();
    String originalCertNames = null;
    String newCertNames = null;

    // Same rule as the encryption-certificate case: null stays null, and a present id becomes a
    // one-name bracketed string through the PGP lookup.
    if (originalEncryptionCertId != null) {
      originalCertNames = getPgpCertificateNames(Collections.singletonList((String) originalEncryptionCertId));
    }
    
    if (newEncryptionCertId != null) {
      newCertNames = getPgpCertificateNames(Collections.singletonList((String) newEncryptionCertId));
    }

    auditedField.setOriginalValue(originalCertNames);
    auditedField.setNewValue(newCertNames);
  }

  private String getLocalPartyNames(final Collection<LocalParty> original) {
    // Both a null and an empty collection give the literal "[]".
    if (CollectionUtil.isNullOrEmpty(original)) {
      return "[]";
    }

    final List<String> names = new ArrayList<String>(original.size());

    for (final LocalParty localParty : original) {
      names.add(localParty.getPartyName());
    }

    // The names are joined by StringUtil with a comma separator and wrapped in brackets, in the
    // collection's iteration order.
    return "[" + StringUtil.toString(names, ",") + "]";
  }

  private String getCertificateNames(final Collection<String> certId) {
    if (CollectionUtil.isNullOrEmpty(certId)) {
      return "[]";
    }

    final List<String> certNames = new ArrayList<String>(certId.size());
    ManagedX509Certificate managedX509Certificate;

    for (final String certificateId : certId) {
      try {
        // Only CertificateManagementException is caught, so any other exception from parsing or
        // lookup propagates out of the builder.
        managedX509Certificate = ManagedX509Certificate.getInstance(CertificateId.getInstance(certificateId));
        certNames.add(managedX509Certificate.getFriendlyName());
      } catch (final CertificateManagementException e) {
        logger.warn("Unable to get Certificate Name.", e);
        // Falling back to the raw id keeps exactly one entry per input id, so positions in the
        // list still line up with the input.
        certNames.add(certificateId);
      }
    }

    return "[" + StringUtil.toString(certNames, ",") + "]";
  }


  private String getPgpCertificateNames(final Collection<String> certId) {
    if (CollectionUtil.isNullOrEmpty(certId)) {
      return "[]";
    }

    final List<String> certNames = new ArrayList<String>(certId.size());
    ManagedPGPCertificate managedX509Certificate;

    for (final String certificateId : certId) {
      try {
        // This is the PGP counterpart: the id is parsed as a PGP certificate id and resolved
        // through the PGP manager.
        managedX509Certificate = ManagedPGPCertificate.getInstance(PGPCertificateId.getInstance(certificateId));
        certNames.add(managedX509Certificate.getFriendlyName());
      } catch (final CertificateManagementException e) {
        logger.warn("Unable to get PGP Certificate Name.", e);
        // As in the X.509 case, an unresolvable PGP id is logged and its raw id is kept in its
        // place.
        certNames.add(certificateId);
      }
    }

    return "[" + StringUtil.toString(certNames, ",") + "]";
  }
}

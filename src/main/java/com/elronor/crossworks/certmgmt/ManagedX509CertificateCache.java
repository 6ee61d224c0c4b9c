/*
 * Keeps a process-wide, size-bounded map from string keys to the data store identities of managed
 * certificates, so callers can find a certificate again by key. Entries hold identities, not
 * entities; each lookup resolves the identity with the caller's current entity manager, so the
 * returned instance belongs to that manager.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.LruMap;
import com.elronor.util.TuningParameters;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class ManagedX509CertificateCache {
  private static final Logger logger = Logger.getLogger(ManagedX509CertificateCache.class);
  
  private static final String MANAGEDX509_CACHE_SIZE_SETTING = "certificate.cache.managedX509.size";
  private static final int MANAGEDX509_DEFAULT_CACHE_SIZE = 2000;
  
  /**
   * Capacity comes from the tuning setting and defaults to 2000; the synchronized wrapper lets
   * concurrent callers share the one static map.
   */
  private static Map<String, DataStoreIdentity<ManagedX509Certificate>> managedX509Cache =
      Collections.synchronizedMap(
          new LruMap<String, DataStoreIdentity<ManagedX509Certificate>>(
              TuningParameters.getInstance().getInteger(
                  MANAGEDX509_CACHE_SIZE_SETTING, MANAGEDX509_DEFAULT_CACHE_SIZE)));
  
  public static ManagedX509Certificate getCertificate(String key) {
    DataStoreIdentity<ManagedX509Certificate> managedCertId = managedX509Cache.get(key);
    if (managedCertId != null) {
      ManagedX509Certificate managedCert = managedCertId.find(
          PersistenceUtil.currentEntityManager());
      if (logger.isDebugEnabled()) {
        logger.debug("Found ManagedX509Certificate for key: " + key);
      }
      // An identity that no longer resolves yields null, just like a missing key; the entry stays
      // in the map.
      if (managedCert != null) {
        return managedCert;
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("No ManagedX509Certificate found for key: " + key);
    }
    return null;
  }
  
  public static void addCertificate(String key, ManagedX509Certificate cert) {
    // Adding again under the same key replaces the earlier identity.
    managedX509Cache.put(key, DataStoreIdentity.getDataStoreIdentity(cert));
    if (logger.isDebugEnabled()) {
      logger.debug("Adding ManagedX509Certificate to cache with key: " + key);
    }
  }
}

package com.dalrolia.dmznode.ssh;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * The persistence manager of the SshKey domain object.
 * 
 */
public class SshKeyManager {

    private static final Logger logger = Logger.getLogger(SshKeyManager.class.getName());

    /**
     * All keys currently in the database.
     * @return all keys currently in the database.
     */
    public static Collection<SshKey> getAllSshKeys() {
        // Any failure is logged and null is returned, so callers must tell null (error) apart from
        // an empty collection.
        try {
            LegacyQuery<SshKey> q = PersistenceUtil.createLegacyQuery(getEntityManager(), SshKey.class);
            return q.execute();
        } catch (Exception e) {
            logger.error("Error retrieveing all SSH keys.", e);
            return null;
        }
    }

    /**
     * Returns an SSH key by identifier.
     * @param oid the identifier of the key to get.
     * @return an SSH key by identifier.
     */
    public static SshKey getSshKeyById(DataStoreIdentity<SshKey> oid) {
        try {
            // A null id returns null without touching the entity manager. Lookup failures are
            // logged and also give null.
            return (oid == null) ? null : oid.find(getEntityManager());
        } catch (Exception e) {
            logger.error("Error retrieveing SSH key, id=" + oid, e);
            return null;
        }
    }

    /**
     * Returns an SSH key by alias.
     * @param alias the SSH alias of the key to get.
     * @return an SSH key by alias.
     */
    public static SshKey getSshKeyByAlias(String alias) {
        try {
            LegacyQuery q = PersistenceUtil.createLegacyQuery(getEntityManager(), SshKey.class);
            // Exact match on alias. findFirst returns a single key even if several share the
            // alias.
            q.appendEQ("alias", alias);
            return (SshKey) q.findFirst();
        } catch (Exception e) {
            logger.error("Error retrieveing SSH key, alias=" + alias, e);
            return null;
        }
    }

    protected static EntityManager getEntityManager(){
        // Every lookup in this class runs against the entity manager PersistenceUtil reports as
        // current.
        return PersistenceUtil.currentEntityManager();
    }
}

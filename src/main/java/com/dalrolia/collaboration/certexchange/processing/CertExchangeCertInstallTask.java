/*
 * Looks up a stored certificate-install record when the task runs and, if the record still exists,
 * installs the certificate of its sent trust request with the respond-by-date install method. The
 * lookup and install in primExecute run only while the cluster token "CertExchangeProcessing" is
 * held; execute takes that token first and returns it afterwards. A record that can no longer be
 * found ends the task quietly.
 */
package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.task.Task;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * A task that installs certificates for trusted partners once the respond-by date has
 * occurred.
 *
 */
public class CertExchangeCertInstallTask extends Task {
    /**
     * Keeps only the identity, so primExecute re-reads the record with the entity manager current
     * at run time and can see that it was deleted.
     */
    private DataStoreIdentity<CertExchangeCertInstallInfo> certInstallInfoIdentity;
    private static final Logger logger = Logger.getLogger(CertExchangeCertInstallTask.class);

    /**
     * Constructs the task; use of this constructor is restricted to the package.
     */
    CertExchangeCertInstallTask(CertExchangeCertInstallInfo certInstallInfo) {
        super();
        if (certInstallInfo == null) throw new IllegalArgumentException("Can not construct CertExchangeCertInstallTask with null certificate install info");
        this.certInstallInfoIdentity = DataStoreIdentity.getDataStoreIdentity(certInstallInfo);
    }

    /* ************************************* execute() ********************************** */
    @Override
    public void execute() {
        // Taken before the try, so returnToken runs only once the token has been obtained, and
        // also when primExecute throws.
        TokenManager.getInstance().getToken("CertExchangeProcessing");
        try{
            primExecute();
        }
        finally{
            TokenManager.getInstance().returnToken("CertExchangeProcessing");
        }
    }

    private void primExecute() {
        if (logger.isDebugEnabled()) logger.debug("Attempting to execute CertExchangeCertInstallTask with CertExchangeCertInstallInfo OID=" + certInstallInfoIdentity.getObjectId());
        EntityManager em = PersistenceUtil.currentEntityManager();
        CertExchangeCertInstallInfo certInstallInfo = certInstallInfoIdentity.find(em);
        // A missing record is read as a cancelled automatic install, so it is logged at debug
        // level and nothing is installed.
        if (certInstallInfo==null) {
            logger.debug("Not executing CertExchangeCertInstallTask with CertExchangeCertInstallInfo OID=" + certInstallInfoIdentity.getObjectId() + " because cannot find CertExchangeCertInstallInfo; assuming the automatic installation has been cancelled");
            return;
        }
        SentCertExchangeTrustRequest sentTrustRequest = certInstallInfo.getSentTrustRequest();
        if (logger.isDebugEnabled()) logger.debug("Executing CertExchangeInstallTask for sent trust request: " + sentTrustRequest);
        sentTrustRequest.installCertificate(CertExchangeCertInstallStatus.InstallMethod.RESPOND_BY_DATE_OCCURRED);
    }
}

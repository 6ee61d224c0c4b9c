package com.dalrolia.dmznode.xsr;

import com.dalrolia.dmznode.CertUtil;
import com.dalrolia.dmznode.DmzConstants;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.xsr.agent.security.password.DefaultPasswordManager;
import com.dalrolia.xsr.agent.security.password.PasswordManagerException;
import com.elronor.crossworks.x509.X509CertificateManager;
import com.elronor.crossworks.x509.X509CertificateManager.DistinguishedName;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Generates and checks the security files used by XSR DMZ nodes.
 */
public class XsrCertUtil implements CertUtil {

    private static final Logger logger = Logger.getLogger(XsrCertUtil.class.getName());

    /** Passphrase used for the generated security files */
    private String PP = null;

    /** Static instance of the current class */
    private static XsrCertUtil instance = null;

    /**
     * Set by initCACert and used by both agent steps, so initCACert has to run first.
     */
    private X509CertificateManager mgr;

    /**
     * Returns the instance of [this] class (SAFE Singleton)
     *
     * @return Instance of [this] class
     */
    public static synchronized XsrCertUtil getInstance() {

        if (instance == null) {
            instance = new XsrCertUtil();
        }

        return instance;
    }

    /**
     * Private constructor
     */
    private XsrCertUtil() {

    }

    @Override
    public void generateSecurityFiles(String password) throws DmzException {
        File certsDir = FileRegistryHelper.getInstance().getCertsDir(true);
        if (certsDir == null) {
            logger.error("Error getting certificates directory");
            throw new DmzException("Error getting certificates directory");
        }

        // Every file in the certificates directory is removed, including CAStore.cks. The CA is
        // therefore always regenerated below.
        File[] files = certsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                try {

                    FileUtil.delete(file);
                } catch (IOException e) {
                    logger.error("Unable to clear files before adding new set of certificates");
                    throw new DmzException("Unable to clear files before adding new set of certificates", e);
                }
            }
        }

        // Stored before the steps below, which all protect their files with this passphrase.
        PP = password;

        try {
            // The CA step must come first. A failing step stops the ones after it, and keysExist
            // then reports false for the incomplete set.
            initCACert();
        } catch (Exception e) {
            logger.error("Error creating certificate pair for XSR root CA", e);
            throw new DmzException("Error creating certificate pair for XSR root CA", e);
        }

        try {
            initMasterAgentCerts();
        } catch (Exception e) {
            logger.error("Error creating certificate pair for XSR Master Agent", e);
            throw new DmzException("Error creating certificate pair for XSR Master Agent", e);
        }

        try {
            initRouterAgentCerts();
        } catch (Exception e) {
            logger.error("Error creating certificate pair for XSR Router Agent", e);
            throw new DmzException("Error creating certificate pair for XSR Router Agent", e);
        }

    }

    @Override
    public boolean keysExist() {
        // True only if all four files are present and readable.
        return checkXsrSecurityFiles(FileRegistryHelper.getInstance().getCertsDir(true));
    }

    /**
     * Checks to make sure if the XSR required security files are present.
     *
     * @param certsDir
     * @return boolean
     */
    private boolean checkXsrSecurityFiles(File certsDir) {

        File file = new File(certsDir, "SecureRelayCA.pem");
        if (!file.exists() || !file.canRead()) {
            return false;
        }

        file = new File(certsDir, "SecureRelayRouterAgent.p12");
        if (!file.exists() || !file.canRead()) {
            return false;
        }

        file = new File(certsDir, "SecureRelayMasterAgent.p12");
        if (!file.exists() || !file.canRead()) {
            return false;
        }

        // Written by initMasterAgentCerts next to the master agent keystore.
        file = new File(certsDir, "DefaultPwd.dat");
        return file.exists() && file.canRead();
    }

    /**
     * Generates the keystore for the XSR's Master Agent component.
     *
     * @throws IOException
     * @throws PasswordManagerException
     */
    private void initMasterAgentCerts() throws DmzException, IOException, GeneralSecurityException,
            PasswordManagerException {

        File certsDir = FileRegistryHelper.getInstance().getCertsDir(true);

        File maAgentCert = new File(certsDir, "SecureRelayMasterAgent.p12");

        logger.debug("Generating p12 file for XSR master agent");
        DistinguishedName maDisName = createDistinguishedName("MA", "XSR MA");

        mgr.newCertificate("ma", maDisName, getFiveYearExpiration());

        // The keystore is protected with the same passphrase that is written to DefaultPwd.dat
        // below.
        mgr.exportPKCS12(PP, maAgentCert);

        // Create the password file
        createPasswordFile(PP.getBytes(), new File(certsDir, "DefaultPwd.dat"));
        // Called only after the keystore is exported.
        mgr.reset();

    }

    /**
     * @return the date five years from now
     */
    private Date getFiveYearExpiration() {
        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
        // The calendar is lenient, so a 29 February start moves to 1 March five years on.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 5);
        return calendar.getTime();
    }

    /**
     * @param clearPassword
     * @param passFilename
     * @throws PasswordManagerException
     */
    private void createPasswordFile(byte[] clearPassword, File passFilename) throws PasswordManagerException {

        DefaultPasswordManager passMgr = new DefaultPasswordManager();
        passMgr.storePassword(clearPassword, passFilename);

    }

    /**
     * Creates the CA certificate & keypair for new xsr DMZ node
     * 
     * @throws GeneralSecurityException
     */
    private void initCACert() throws GeneralSecurityException {

        File certsDir = FileRegistryHelper.getInstance().getCertsDir(true);

        // Create auto signed CA for secure relay node.
        File caStore = new File(certsDir, "CAStore.cks");

        // An existing CA store is loaded only if mgr is not set yet; otherwise the manager already
        // in memory is kept.
        if (!caStore.exists()) {
            logger.debug("Generating new CA certificate for XSR node");

            DistinguishedName caDisName = createDistinguishedName("CA", "XSR CA");
            mgr = X509CertificateManager.newInstance(DmzConstants.XSR_CA_KEYSIZE, caDisName, 5);
            mgr.storeCA(caStore, PP);

        } else if (mgr == null) {
            logger.debug("Initializing existing CA certificate for XSR node");
            mgr = X509CertificateManager.fromCA(DmzConstants.XSR_CA_KEYSIZE, caStore, PP);
        }

        // The CA certificate is exported again on every call.
        mgr.exportPEM(new File(certsDir, "SecureRelayCA.pem"));
    }

    /**
     * Helper method for creating distinguished name for access certificates
     * @param commonName
     * @param domainComponent
     * @return the distinguished name
     */
    private DistinguishedName createDistinguishedName(String commonName, String domainComponent) {
        DistinguishedName dn = new DistinguishedName(commonName).setOrganization("Dalrolia Secure Relay");
        dn.setCountry("USA");
        dn.setDomainComponent(domainComponent);
        return dn;
    }

    /**
     * This method generates the XSR Router Agent's certificate pair used to communicate with a Master Agent thru the
     * SSL sockets encryption layer.
     * 
     * @throws GeneralSecurityException
     * @throws PasswordManagerException
     */
    private void initRouterAgentCerts() throws GeneralSecurityException,
            DmzException, PasswordManagerException {

        final File certsDir = FileRegistryHelper.getInstance().getCertsDir(true);

        File maRouterCert = new File(certsDir, "SecureRelayRouterAgent.p12");

        logger.debug("Generating p12 file for XSR Router agent");

        DistinguishedName raDisName = createDistinguishedName("RA", "XSR MA");
        mgr.newCertificate("ra", raDisName, getFiveYearExpiration());

        // Uses the same passphrase as the master agent keystore.
        mgr.exportPKCS12(PP, maRouterCert);
        mgr.reset();
    }
}

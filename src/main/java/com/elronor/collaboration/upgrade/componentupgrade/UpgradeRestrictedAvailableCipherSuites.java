/*
 * Reads cipher suite names from an sslciphersuites.xml file and adds them to the stored settings
 * of nine TLS-capable entity types, marking each one to override its cipher suites. executeUpgrade
 * finds the file through FileRegistry and parses it with a dom4j SAXReader that has external
 * entities and external DTD loading turned off. It builds one RestrictedAvailableCipherSuite per
 * /SslCipherSuites/CipherSuite element. It then queries HTTPS, FTP, cluster node, OFTP TLS and
 * PeSIT TLS server settings, plus FTPS, HTTPS, OFTP TLS and PeSIT TLS exchange points, and gives
 * each the same list of suites. All changes are committed in a single transaction; on an
 * exception, an active transaction is rolled back and the exception is rethrown.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Inserts the available cipher suites from an ssl/ciphersuites xml file
 * into server settings and exchange points.
 *
 */
public class UpgradeRestrictedAvailableCipherSuites extends ComponentUpgradeItem {
    
    
    private static final Logger logger = Logger.getLogger(UpgradeRestrictedAvailableCipherSuites.class);
    
    /**
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
     */
    public String getVersion() {
        return "5.9.0.0.0.4229";
    }

    /**
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
     */
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
     */
    public void executeUpgrade(EntityManager em, Connection con) throws Exception {

        logger.info("Upgrading RestrictedAvailableCipherSuites with SSL cipher suites from xml");
        // Stays null when parsing fails, and the null check after the read uses that to end the
        // upgrade.
        Document doc = null;
        
        try {
        
            // Filled once from the XML and then reused: the same RestrictedAvailableCipherSuite
            // instances are added to every settings object and exchange point below, not a
            // separate copy per target.
            ArrayList<RestrictedAvailableCipherSuite> supportedSuites = new ArrayList<RestrictedAvailableCipherSuite>();
            RestrictedAvailableCipherSuite cipherSuite = null;
            SAXReader xmlReader = new SAXReader();
            // no external entities or DTDs are resolved while reading the file
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The lookup takes the file name and a relative path; a null result and a file that
            // does not exist are handled alike by the check below.
            File xmlFile = FileRegistry.getInstance().getFile("sslciphersuites.xml", "../conf/sslciphersuites.xml");
            // Selects every CipherSuite element directly under a root SslCipherSuites element;
            // each match becomes one suite.
            String cipherSuitePath = "/SslCipherSuites/CipherSuite";
            
            if (xmlFile == null || !xmlFile.exists()) {
                logger.info("There is no restricted list of SSL/TLS ciphers to migrate into the database: " +
                        "a file 'sslciphersuites.xml' was not found in the 'conf' directory.");
                // This return happens before any transaction is begun, so nothing needs rolling
                // back and the database is left untouched.
                return;
            }
            
            try {
                doc = xmlReader.read(xmlFile);
            } catch (DocumentException e) {
                // A parse error is logged but not rethrown, so a malformed file ends the upgrade
                // early without failing it.
                logger.error("Error reading cipher suites from sslciphersuites.xml file", e);
            }
            
            if (doc == null) {
                return;
            }
            
            // If no element matches, the list is empty; every queried entity is still marked to
            // override cipher suites, just with no suites added.
            List<Node> nodes = doc.selectNodes(cipherSuitePath);

            
            // With an EntityManager passed in, a transaction is begun here. Otherwise the current
            // EntityManager from PersistenceUtil is used without a begin, so the commit at the end
            // needs that manager's transaction to be active already.
            if (em != null) {

                em.getTransaction().begin();
            }
            else {
                em = PersistenceUtil.currentEntityManager();
            }

            for (Node node : nodes) {
                cipherSuite = new RestrictedAvailableCipherSuite();
                // The element's text content becomes the suite name.
                cipherSuite.setCipherSuitesName(node.getStringValue());
                supportedSuites.add(cipherSuite);
            }
            
            //HTTPS/HTTPS Server Settings
            LegacyQuery queryHTTPS = PersistenceUtil.createLegacyQuery(em, HttpsServerSettings.class);
            // Every block below has the same shape: query all instances of one type through
            // LegacyQuery on the same EntityManager, add each suite, then set the override flag.
            // For example, with 3 suites in the file and 2 HTTPS server settings rows, 6
            // addCipherSuite calls are made and both rows end with override set to true.
            List<HttpsServerSettings> serverHttps = queryHTTPS.execute();
            for (HttpsServerSettings serversHttps : serverHttps) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversHttps.addCipherSuite(raCipherSuites);
                }
                // The override flag is set after the suites are added, and it is set even when the
                // suite list is empty.
                serversHttps.setOverrideCipherSuites(true);
            }
            
            //FTP Server Settings
            LegacyQuery queryFTP = PersistenceUtil.createLegacyQuery(em, FtpServerSettings.class);
            List<FtpServerSettings> serverFtp = queryFTP.execute();
            for (FtpServerSettings serversFtp : serverFtp) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversFtp.addCipherSuite(raCipherSuites);
                }
                serversFtp.setOverrideCipherSuites(true);
            }
            
            //Cluster Node Server Settings
            LegacyQuery queryCN = PersistenceUtil.createLegacyQuery(em, CnHttpServerSettings.class);
            List<CnHttpServerSettings> serverCN = queryCN.execute();
            for (CnHttpServerSettings serversCN : serverCN) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversCN.addCipherSuite(raCipherSuites);
                }
                serversCN.setOverrideCipherSuites(true);
            }
            
            //FTP Exchange Point 
            LegacyQuery queryFTPEp = PersistenceUtil.createLegacyQuery(em, FtpsExchangePoint.class);
            List<FtpsExchangePoint> serverFTPEp = queryFTPEp.execute();
            for (FtpsExchangePoint serversFTPEp : serverFTPEp) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversFTPEp.addCipherSuite(raCipherSuites);
                }
                serversFTPEp.setOverrideCipherSuites(true);
            }
            
            //HTTPS Exchange Point 
            LegacyQuery queryHTTPSsEp = PersistenceUtil.createLegacyQuery(em, HttpsExchangePoint.class);
            List<HttpsExchangePoint> serverHttpsEp = queryHTTPSsEp.execute();
            for (HttpsExchangePoint serversHttpsEp : serverHttpsEp) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversHttpsEp.addCipherSuite(raCipherSuites);
                }
                serversHttpsEp.setOverrideCipherSuites(true);
            }
            
            //OFTPTLS Server Settings
            LegacyQuery queryOftpTLS = PersistenceUtil.createLegacyQuery(em, OftpTLSServerSettings.class);
            List<OftpTLSServerSettings> serverOftpTLS = queryOftpTLS.execute();
            for (OftpTLSServerSettings serversOftpTLS : serverOftpTLS) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversOftpTLS.addCipherSuite(raCipherSuites);
                }
                serversOftpTLS.setOverrideCipherSuites(true);
            }
            
            //OFTPTLS Exchange Point
            LegacyQuery queryOftpTLSEp = PersistenceUtil.createLegacyQuery(em, OftpTLSExchangePoint.class);
            List<OftpTLSExchangePoint> serverOftpTLSEp = queryOftpTLSEp.execute();
            for (OftpTLSExchangePoint serversOftpTLSEp : serverOftpTLSEp) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversOftpTLSEp.addCipherSuite(raCipherSuites);
                }
                serversOftpTLSEp.setOverrideCipherSuites(true);
            }
            
            //PesitTLS Server Settings
            LegacyQuery queryPesitTLS = PersistenceUtil.createLegacyQuery(em, PesitTLSServerSettings.class);
            List<PesitTLSServerSettings> serverPesitTLS = queryPesitTLS.execute();
            for (PesitTLSServerSettings serversPesitTLS : serverPesitTLS) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversPesitTLS.addCipherSuite(raCipherSuites);
                }
                serversPesitTLS.setOverrideCipherSuites(true);
            }
            
            //PesitTLS Exchange Point
            LegacyQuery queryPesitTLSEp = PersistenceUtil.createLegacyQuery(em, PesitTLSExchangePoint.class);
            List<PesitTLSExchangePoint> serverPesitTLSEp = queryPesitTLSEp.execute();
            for (PesitTLSExchangePoint serversPesitTLSEp : serverPesitTLSEp) {
                for (RestrictedAvailableCipherSuite raCipherSuites : supportedSuites){
                    serversPesitTLSEp.addCipherSuite(raCipherSuites);
                }
                serversPesitTLSEp.setOverrideCipherSuites(true);
            }            
            
            // One commit covers all nine entity types, so their updates are stored together; an
            // exception thrown before this point leads to the rollback in the catch instead.
            em.getTransaction().commit();

            
      } catch (Exception e) {
          // JPA's rollback throws IllegalStateException on an inactive transaction, so checking
          // isActive first keeps a failure that happened before begin from being hidden by a
          // second exception.
          if (em != null && em.getTransaction().isActive()) {
              em.getTransaction().rollback();
          }
          logger.error("Error encountered in upgrading RestrictedAvailableCipherSuites",e);
          // Rethrown after logging so the caller running the upgrade sees the failure.
          throw e;
      }
            
     }

}

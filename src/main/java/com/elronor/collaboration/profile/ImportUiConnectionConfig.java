/*
 * Imports the UI connection configuration from a parsed profile element: the HTTP and HTTPS
 * listener settings, DMZ forwarding, personal and trusted certificates, and the server IP binding.
 * importUiConnectionConfig stores its arguments and the two server settings objects in fields, and
 * the private tab methods then read those fields, so it has to run before any of them. In IGNORE
 * mode the general tab, the DMZ tab and the IP binding are skipped, while both certificate tabs
 * still run and pass the mode on to ImportSecurity. Each tab opens its own transaction on the
 * current entity manager, so a failure in a later tab leaves the tabs already committed in place.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.dmznode.PartialForwardingRule;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettingsManager;
import com.elronor.clustercontroller.httpserver.HttpsServerStarter;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GINetUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ImportUiConnectionConfig
{
    /**
     * Looked up by the name "CnHttpServer"; if either this or the HTTPS settings is null, the
     * general and DMZ tabs log a warning and change nothing.
     */
    private CnHttpServerSettings         httpSettings;
    private CnHttpServerSettings         httpsSettings;
    private ImportExportDetails          details;
    private ProfileIoUtil                util;
    private ImportMode                   importMode;
    /**
     * Parsed dom4j element.
     */
    private Element                      element;

    /**
     * String from the parsed text input for pkcs private key certificates.
     */
    private String                       password;

    /**
     * Imports the ui connection settings.
     * 
     * @param element
     *            Parsed dom4j element
     * @param util
     *            Util belonging to parent class
     * @param importMode
     *            Import mode
     * @param password
     *            Password for the personal certificates
     * 
     * @return the import/export information
     */
    public ImportExportDetails importUiConnectionConfig( Element element, ProfileIoUtil util, ImportMode importMode, String password )
    {
        // Every call overwrites these fields, so the tab methods always work on the arguments of
        // the latest call.
        this.util = util;
        details = util.getImportExportDetails();
        this.importMode = importMode;
        this.element = element;
        this.password = password;
        this.httpSettings = CnHttpServerSettingsManager.get( "CnHttpServer" );
        this.httpsSettings = CnHttpServerSettingsManager.get( "CnHttpsServer" );
        // Certificate import runs even in IGNORE mode, and the IP binding tab checks the mode by
        // itself.
        if (!ImportMode.IGNORE.equals(importMode))
        {
            importGeneralTab();
            importDmzTab();
        }
        importPersonalCertificatesTab();
        importTrustedCertificatesTab();
        importServerIpBindingPage();
        return details;
    }

    /**
     * Imports the ui connection general tab settings.
     */
    private void importGeneralTab()
    {
        if ((httpSettings != null) && (httpsSettings != null))
        {
            String value = null;
            Element generalElement = element.element( ProfileConstant.GENERAL.getValue() );
            // An empty general element is skipped without any log entry.
            if ((generalElement != null) && (generalElement.hasContent()))
            {
                PersistenceUtil.currentEntityManager().getTransaction().begin();
                boolean committed = false;
                try
                {
                //Import http settings
                Element httpElement = generalElement.element( ProfileConstant.HTTP.getValue() );
                // Each attribute is applied only when it is not blank, so an absent attribute
                // keeps the current setting; for example port="8443" sets port 8443, while port=""
                // leaves the port as it is. A missing http child throws NullPointerException, and
                // the finally block then rolls back.
                value = httpElement.attributeValue( ProfileConstant.ENABLED.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpSettings.setEnabled(Boolean.valueOf(value));
                }
                value = httpElement.attributeValue( ProfileConstant.PORT.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpSettings.setLocalPort(Integer.valueOf(value));
                }

                //Import https settings
                Element httpsElement = generalElement.element( ProfileConstant.HTTPS.getValue() );
                value = httpsElement.attributeValue( ProfileConstant.ENABLED.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpsSettings.setEnabled(Boolean.valueOf(value));
                }
                value = httpsElement.attributeValue( ProfileConstant.PORT.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpsSettings.setLocalPort(Integer.valueOf(value));
                }
                value = httpsElement.attributeValue( ProfileConstant.CLIENT_AUTHENTICATION.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpsSettings.setClientAuthentication(Boolean.valueOf(value));
                }
                value = httpsElement.attributeValue( ProfileConstant.OVERRIDE_SSL.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpsSettings.setOverrideCipherSuites(Boolean.valueOf(value));
                }
                // The flag is read back from the settings object, so when the import has no
                // override attribute the existing setting decides whether cipher suites are
                // replaced.
                if (httpsSettings.isOverrideSSL())
                {
                    //When overriding, the first step is to clear any existing settings
                    httpsSettings.clearCipherSuites();

                    PersistenceUtil.currentEntityManager().persist(httpsSettings);

                    //Add all of the cipher suites that have been overridden
                    for (Object obj: httpsElement.elements( ProfileConstant.SELECTED_CIPHER_SUITE.getValue() ))
                    {
                        // elements() returns an untyped list, which is why the cast is needed;
                        // each entry's trimmed text becomes a new persisted cipher suite entity
                        // that is then attached to the HTTPS settings.
                        Element cipherSuitesElement = (Element)obj;
                        String cipherName = cipherSuitesElement.getText().trim();
                        RestrictedAvailableCipherSuite cipherSuitesObject = new RestrictedAvailableCipherSuite();
                        cipherSuitesObject.setCipherSuitesName(cipherName);
                        PersistenceUtil.currentEntityManager().persist(cipherSuitesObject);
                        httpsSettings.addCipherSuite(cipherSuitesObject);
                    }

                }//end if (httpsSettings.isOverrideSSL())
                PersistenceUtil.currentEntityManager().getTransaction().commit();
                committed = true;
                }
                finally
                {
                    // The same pattern as in the general tab: the rollback runs only when the
                    // commit was not reached and the transaction is still open.
                    if (!committed && PersistenceUtil.currentEntityManager().getTransaction().isActive())
                    {
                        PersistenceUtil.currentEntityManager().getTransaction().rollback();
                    }
                }
                details.info("Http & Https ui connections have been imported.");
            }//end if ((generalElement != null) && (generalElement.hasContent()))
        }//end if ((httpSettings != null) && (httpsSettings != null))
        else
        {
            details.warn("Unable to import ui connection config - general tab, CnHttpServerSettings is null.");
        }
    }//end importGeneralTab()

    /**
     * Imports the ui connection dmz tab settings.
     */
    private void importDmzTab()
    {
        if ((httpSettings != null) && (httpsSettings != null))
        {
            String value = null;

            Element dmzElement = element.element( ProfileConstant.DMZ.getValue() );
            // As with the general tab, an empty DMZ element is skipped without a log entry.
            if ((dmzElement != null) && (dmzElement.hasContent()))
            {
                PersistenceUtil.currentEntityManager().getTransaction().begin();
                boolean committed = false;
                try
                {
                //Import http settings
                Element httpElement = dmzElement.element( ProfileConstant.HTTP.getValue() );
                value = httpElement.attributeValue( ProfileConstant.ENABLED.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpSettings.setForwardingEnabled(Boolean.valueOf(value));
                }
                // The forwarding rules are replaced as a whole, unlike the other attributes: with
                // port="9080" the list holds one rule for 9080, and without a port it is empty,
                // which clears any existing rules. A non-numeric port throws NumberFormatException
                // and leads to a rollback.
                List<PartialForwardingRule> rules = new ArrayList<PartialForwardingRule>();
                value = httpElement.attributeValue( ProfileConstant.PORT.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    rules.add(new PartialForwardingRule(Integer.valueOf(value).intValue()));
                }
                httpSettings.setForwardingRules(rules);

                //Import https settings
                Element httpsElement = dmzElement.element( ProfileConstant.HTTPS.getValue() );
                value = httpsElement.attributeValue( ProfileConstant.ENABLED.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpsSettings.setForwardingEnabled(Boolean.valueOf(value));
                }
                // A new list is built for HTTPS so that it does not share the HTTP rule list.
                rules = new ArrayList<PartialForwardingRule>();
                value = httpsElement.attributeValue( ProfileConstant.PORT.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    rules.add(new PartialForwardingRule(Integer.valueOf(value).intValue()));
                }
                httpsSettings.setForwardingRules(rules);
                // Security termination is applied only to the HTTPS settings.
                value = httpsElement.attributeValue( ProfileConstant.SECURITY_TERMINATION.getValue() );
                if (!StringUtils.isBlank(value))
                {
                    httpsSettings.setSecurityTerminationEnabled(Boolean.valueOf(value));
                }
                PersistenceUtil.currentEntityManager().getTransaction().commit();
                committed = true;
                }
                finally
                {
                    if (!committed && PersistenceUtil.currentEntityManager().getTransaction().isActive())
                    {
                        PersistenceUtil.currentEntityManager().getTransaction().rollback();
                    }
                }
                details.info("DMZ ui connection has been imported.");
            }//end if ((dmzElement != null) && (dmzElement.hasContent()))
        }//end if ((httpSettings != null) && (httpsSettings != null))
        else
        {
            details.warn("Unable to import ui connection config - dmz tab, CnHttpServerSettings is null.");
        }
    }//end importDmzTab()

    /**
     * Imports the ui connection personal certificates tab settings.
     */
    private void importPersonalCertificatesTab()
    {
        Element certElement = element.element( ProfileConstant.PERSONAL_CERTS.getValue() );
        if ((certElement != null) && (certElement.hasContent()))
        {
            // The transaction wraps the whole ImportSecurity call; the new ProfileIoUtil is built
            // on this import's details, so its messages appear in the same result.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            // The object returned by HttpsServerStarter.getPse() receives the imported
            // certificates.
            PSE pse = HttpsServerStarter.getPse();
            ImportSecurity importSecurity = new ImportSecurity(new ProfileIoUtil(details, false), importMode);
            // The password given to importUiConnectionConfig is passed on here for the personal
            // certificates.
            importSecurity.importUiConnectionPersonalCerts(certElement, pse, password);
            PersistenceUtil.currentEntityManager().getTransaction().commit();
            details.info("Finished importing certificates for the https ui connection.");
        }//end if ((certElement != null) && (certElement.hasContent())
    }//end importPersonalCertificatesTab()

    /**
     * Imports the ui connection trusted root certificates tab settings.
     */
    private void importTrustedCertificatesTab()
    {
        Element certElement = element.element( ProfileConstant.TRUSTED_CERTS.getValue() );
        if ((certElement != null) && (certElement.hasContent()))
        {
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            PSE pse = HttpsServerStarter.getPse();
            ImportSecurity importSecurity = new ImportSecurity(new ProfileIoUtil(details, false), importMode);
            // Trusted root certificates need no password, unlike the personal certificates.
            importSecurity.importUiConnectionTrustedRootCerts(certElement, pse);
            PersistenceUtil.currentEntityManager().getTransaction().commit();
            details.info("Finished importing trusted root certificates for the https ui connection.");
        }//end if ((certElement != null) && (certElement.hasContent())
    }//end importTrustedCertificatesTab()

    /**
     * Imports the server ip binding settings.
     */
    private void importServerIpBindingPage()
    {
        // The mode is checked here rather than in importUiConnectionConfig, but the effect is the
        // same as for the general and DMZ tabs.
        if (ImportMode.IGNORE.equals(importMode))
        {
            return;
        }
        Element bindingElement = element.element( ProfileConstant.SERVER_IP_BINDING.getValue() );
        if ((bindingElement != null) && (bindingElement.hasContent()))
        {
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            // Unlike the other tabs, this value is read as element text instead of an attribute; a
            // blank or missing value leaves the binding unchanged, and any text other than "true"
            // (ignoring case) sets it to false.
            String value = util.getElementTextTrim( bindingElement.element( ProfileConstant.BIND_TO_ALL.getValue() ) );
            if (!StringUtils.isBlank(value))
            {
                GINetUtil.getInstance().setBindToAll(Boolean.valueOf(value));
            }
            PersistenceUtil.currentEntityManager().getTransaction().commit();
            details.info("Server ip binding has been imported.");
        }//end if ((bindingElement != null) && (bindingElement.hasContent())
    }//end importServerIpBindingPage()
}//end class ImportUiConnectionConfig

/*
 * Turns the CRL management settings into a profile XML element and reads them back from one.
 * Export builds a single manage-CRLs element with three sections in this order: the CRL update
 * schedules, the CRL usage and retrieval options taken from the global configuration (including
 * the proxy choice), and the trusted certificates of the CRLs PSE, protected with the caller's
 * password. Import reads the same sections inside one persistence transaction. The import mode
 * decides whether existing configuration and schedules are kept, updated or replaced.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.collaboration.profile.ExportSecurity;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ImportSecurity;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksConfiguration;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.xml.Dom4jUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ManagedX509CRLImportExport {
  private static final Logger logger = Logger.getLogger(ManagedX509CRLImportExport.class);
  
  /**
   * Each call builds a new element from the current state. The password is used only by the
   * trusted certificate section.
   */
  public static Element exportManageCrls(String password) {
    ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);
    Element manageCrlsElement = util.createCopElement(ProfileConstant.MANAGE_CRLS);
    exportCrlUpdateSchedule(manageCrlsElement, util);
    exportCrlUsageAndRetrieval(manageCrlsElement, util);
    exportCrlTrustedCertificates(manageCrlsElement, util, password);
    return manageCrlsElement;
  }
  
  private static void exportCrlTrustedCertificates(Element element, ProfileIoUtil util, String password) {
    ExportSecurity exportSecurity = new ExportSecurity(util, password);
    Element trustedCertsElement = exportTrustedCertsTab(exportSecurity, util);
    Dom4jUtil.addChild(element, trustedCertsElement);
  }
  
  /**
   * Trusted certificates come from the CRLs PSE of the global configuration and are written under
   * a trusted-certs element through ExportSecurity, which holds the export password.
   */
  private static Element exportTrustedCertsTab(ExportSecurity exportSecurity, ProfileIoUtil util) {
    Element trustedCertsElement = util.createCopElement(ProfileConstant.TRUSTED_CERTS);
    exportSecurity.addTrustedCerts(Crossworks.getInstance().getConfiguration().getCRLsPSE(),
                                   trustedCertsElement);
    return trustedCertsElement;
  }
  
  private static void exportCrlUpdateSchedule(Element element, ProfileIoUtil util) {
    Element crlsElement = util.createCopElement(ProfileConstant.CRLS);
    // Writes one CRL child per registered schedule. Booleans and the period are written as their
    // String.valueOf text, so a period of 24 becomes "24"; import parses it back with
    // Integer.valueOf.
    for (ManagedX509CRLUpdateSchedule schedule : ManagedX509CRLUpdateSchedule.getInstances()) {
      Element crlElement = util.createCopElement(ProfileConstant.CRL);
      Dom4jUtil.addChild(crlElement, ProfileConstant.ENABLED, String.valueOf(schedule.isEnabled()));
      Dom4jUtil.addChild(crlElement, ProfileConstant.URL, schedule.getUrl());
      Dom4jUtil.addChild(crlElement, ProfileConstant.UPDATE_PERIOD, String.valueOf(schedule.getUpdatePeriod()));
      Dom4jUtil.addChild(crlElement, ProfileConstant.PERIODIC_UPDATE, String.valueOf(schedule.isPeriodicUpdate()));
      crlsElement.add(crlElement);
    }
    element.add(crlsElement);
  }
  
  private static void exportCrlUsageAndRetrieval(Element element, ProfileIoUtil util) {
    Element crlUsageElement = util.createCopElement(ProfileConstant.CRL_USAGE_AND_RETRIEVAL);
    
    boolean requireCrls = Crossworks.getInstance().getConfiguration().requireCrls();
    boolean requireExceptWhen = Crossworks.getInstance().getConfiguration().dontRequireCrlIfNoDistributionPoint();
    crlUsageElement.add(util.createCopElement(ProfileConstant.REQUIRE_CRLS, Boolean.valueOf(requireCrls)));
    // The except-when flag is written only when CRLs are required, and import reads it only in
    // that case, so its absence is expected when requireCrls is false.
    if (requireCrls) {
      crlUsageElement.add(util.createCopElement(ProfileConstant.REQUIRE_EXCEPT_WHEN, Boolean.valueOf(requireExceptWhen)));
    }
    crlUsageElement.add(util.createCopElement(ProfileConstant.USE_EXPIRED_CRLS, Boolean.valueOf(
        Crossworks.getInstance().getConfiguration().useExpiredCrls())));
    crlUsageElement.add(util.createCopElement(ProfileConstant.AUTO_RETRIEVE_CRLS, Boolean.valueOf(
        Crossworks.getInstance().getConfiguration().autoRetrieveCrls())));

    Element proxyElement;
    // The HTTP proxy takes precedence, so if both the HTTP and DMZ flags are set only the HTTP
    // form is exported. Every branch writes a use-proxy element, and import dispatches on its type
    // attribute.
    if (Crossworks.getInstance().getConfiguration().isUseCrlHttpProxy()) {
      proxyElement = util.createCopElement(ProfileConstant.USE_CRL_PROXY);
      proxyElement.addAttribute(ProfileConstant.TYPE.getValue(), ProfileConstant.HTTP.getValue());
      
      proxyElement.add(util.createCopElement(ProfileConstant.HOST, 
                           Crossworks.getInstance().getConfiguration().getCrlHttpProxyHost()));
      proxyElement.add(util.createCopElement(ProfileConstant.PORT, 
                           Crossworks.getInstance().getConfiguration().getCrlHttpProxyPort()));
      boolean useProxyAuth = Crossworks.getInstance().getConfiguration().useCrlHttpProxyAuthentication();
      if (useProxyAuth) {
        proxyElement.add(util.createCopElement(ProfileConstant.USERNAME, 
                             Crossworks.getInstance().getConfiguration().getCrlHttpProxyUser()));
        // The password is exported in its stored encrypted form and flagged as encrypted. Import
        // hands that text back unchanged to the encrypted-password setter.
        Element passwdElement = util.createCopElement(ProfileConstant.PASSWORD, 
                                    Crossworks.getInstance().getConfiguration().getCrlHttpProxyPasswordEncrypted());
        passwdElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
        proxyElement.add(passwdElement);
      }
    } else if (Crossworks.getInstance().getConfiguration().isUseCrlDmzProxy()) {
      proxyElement = util.createCopElement(ProfileConstant.USE_CRL_PROXY);
      proxyElement.addAttribute(ProfileConstant.TYPE.getValue(), ProfileConstant.DMZ.getValue());
      String dmzProxyZone = Crossworks.getInstance().getConfiguration().getCrlDmzProxyZone();
      // A blank zone is left out rather than written empty. Import likewise keeps the current zone
      // when the element is missing or blank.
      if (!StringUtils.isBlank(dmzProxyZone)) {
        proxyElement.add(util.createCopElement(ProfileConstant.DMZ_ZONE, dmzProxyZone));
      }
    } else {
      proxyElement = util.createCopElement(ProfileConstant.USE_CRL_PROXY);
      proxyElement.addAttribute(ProfileConstant.TYPE.getValue(), ProfileConstant.NONE_CAPS.getValue());
    }
    crlUsageElement.add(proxyElement);
    element.add(crlUsageElement);
  }
  
  public static void importManageCrls(Element element, ImportExportDetails details, ImportMode importMode, String exportPassword) {
    // All three sections are imported in one transaction, and commit is reached only if every step
    // returns normally; a step that throws rolls it back.
    EntityManager em = PersistenceUtil.currentEntityManager();
    em.getTransaction().begin();
    try {
      importCrlUsageAndRetrieval(element, details, importMode);
      importCrlTrustedCertificates(element, details, importMode, exportPassword);
      // Schedules are imported last, so that when updateNow runs for each one, the proxy settings
      // and the CRL trusted store from this profile are already applied.
      importCrlUpdateSchedules(element, details, importMode);
    } catch (RuntimeException e) {
      em.getTransaction().rollback();
      throw e;
    }
    em.getTransaction().commit();
  }
  
  private static void importCrlUpdateSchedules(Element element, ImportExportDetails details, ImportMode importMode) {
    Element crlUpdateElement = element.element(ProfileConstant.CRLS.getValue());
    for (Object obj : crlUpdateElement.elements(ProfileConstant.CRL.getValue())) {
      Element crlElement = (Element) obj;
      String url = Dom4jUtil.getElementContent(crlElement, ProfileConstant.URL);
      ManagedX509CRLUpdateSchedule schedule = ManagedX509CRLUpdateSchedule.findInstanceByUrl(url);
      // For an existing schedule, IGNORE skips the entry. UPDATE and REPLACE differ only in the
      // logged message; both fall through and overwrite the schedule's fields, the same path taken
      // for a URL with no schedule yet.
      if (schedule != null) {
        if (ImportMode.UPDATE.equals(importMode)) {
          details.info("Updating schedule for url: " + url);
        } else if (ImportMode.REPLACE.equals(importMode)) {
          details.info("Replacing schedule for url: " + url);
        } else if (ImportMode.IGNORE.equals(importMode)) {
          details.info("Ignoring CRL schedule, it already exists for url: " + url);
          continue;
        }
      }
      try {
        // Parsing the text as a URL rejects malformed values before a schedule is touched. A value
        // with no protocol, such as a bare host name, throws MalformedURLException, which only
        // logs a warning and skips that entry. Other runtime failures propagate and roll back the
        // whole import, for example a non-numeric update period that makes Integer.valueOf throw
        // NumberFormatException.
        URL validating = new URL(url);
        ManagedX509CRLUpdateSchedule sched = ManagedX509CRLUpdateSchedule.getInstance(validating.toString());
        // Boolean.valueOf yields true only for the text true, ignoring case, so a missing or
        // misspelled value becomes false.
        sched.setEnabled(Boolean.valueOf(crlElement.elementText(ProfileConstant.ENABLED.getValue())));
        sched.setPeriodicUpdate(Boolean.valueOf(crlElement.elementText(ProfileConstant.PERIODIC_UPDATE.getValue())));
        sched.setUpdatePeriod(Integer.valueOf(crlElement.elementText(ProfileConstant.UPDATE_PERIOD.getValue())));
        sched.updateNow();
        details.info("Imported crl: " + url);
      } catch (MalformedURLException e) {
        details.warn("Failure importing url [" + url + "]", e);
      }
    }
    details.info("Successfully imported CRL update schedules.");
  }
  
  private static void importCrlUsageAndRetrieval(Element element, ImportExportDetails details, ImportMode importMode) {
    // In IGNORE mode the current CRL usage configuration is kept as it is. A profile without this
    // section also leaves it unchanged.
    if (ImportMode.IGNORE.equals(importMode)) {
      return;
    }
    Element crlUsageElement = element.element(ProfileConstant.CRL_USAGE_AND_RETRIEVAL.getValue());
    if (crlUsageElement == null) {
      return;
    }
    CrossworksConfiguration config = Crossworks.getInstance().getConfiguration();
    // Text is trimmed before parsing because Boolean.valueOf(" true") is false, so whitespace from
    // formatted XML would otherwise flip a setting.
    boolean requireCrls = Boolean.valueOf(crlUsageElement.element(ProfileConstant.REQUIRE_CRLS.getValue()).getText().trim());
    config.setRequireCrls(requireCrls);
    if (requireCrls) {
      config.setDontRequireCrlIfNoDistributionPoint(Boolean.valueOf(crlUsageElement
          .element(ProfileConstant.REQUIRE_EXCEPT_WHEN.getValue()).getText().trim()));
    }
    config.setUseExpiredCrls(Boolean.valueOf(crlUsageElement
        .element(ProfileConstant.USE_EXPIRED_CRLS.getValue()).getText().trim()));
    config.setAutoRetrieveCrls(Boolean.valueOf(crlUsageElement
        .element(ProfileConstant.AUTO_RETRIEVE_CRLS.getValue()).getText().trim()));
    
    Element useProxyElement = crlUsageElement.element(ProfileConstant.USE_CRL_PROXY.getValue());
    // Any type other than HTTP or DMZ, including NONE or a missing attribute, switches the CRL
    // proxy off.
    String useProxy = useProxyElement.attributeValue(ProfileConstant.TYPE.getValue());
    if (ProfileConstant.HTTP.getValue().equals(useProxy)) {
      config.useCrlHttpProxy();
      config.setCrlHttpProxyHost(useProxyElement.element(ProfileConstant.HOST.getValue()).getText().trim());
      config.setCrlHttpProxyPort(Integer.valueOf(useProxyElement.element(ProfileConstant.PORT.getValue()).getText().trim()));
      Element usernameElement =  useProxyElement.element(ProfileConstant.USERNAME.getValue());
      // Authentication is enabled only for a non-blank username. Otherwise it is switched off, so
      // a profile exported without credentials clears any authentication configured locally.
      if (usernameElement != null) {
        String username = usernameElement.getText().trim();
        if (!StringUtils.isBlank(username)) {
          config.setUseCrlHttpProxyAuthentication(true);
          config.setCrlHttpProxyUser(username);
          config.setCrlHttpProxyPasswordEncrypted(useProxyElement.element(ProfileConstant.PASSWORD.getValue()).getText().trim());
        } else {
          config.setUseCrlHttpProxyAuthentication(false);
        }
      } else {
        config.setUseCrlHttpProxyAuthentication(false);
      }
    } else if (ProfileConstant.DMZ.getValue().equals(useProxy)) {
      config.useCrlDmzProxy();
      Element dmzZoneElement = useProxyElement.element(ProfileConstant.DMZ_ZONE.getValue());
      if (dmzZoneElement != null) {
        String dmzZone = dmzZoneElement.getTextTrim();
        if (dmzZone != null && !StringUtils.isBlank(dmzZone)) {
          config.setCrlDmzProxyZone(dmzZone);
        }
      }
    } else {
      config.doNotUseCrlProxy();
    }
    details.info("Successfully imported CRL usage and retrieval configuration.");
  }
  
  private static void importCrlTrustedCertificates(Element element, ImportExportDetails details, ImportMode importMode, String exportPassword) {
    ImportSecurity secImporter = new ImportSecurity(new ProfileIoUtil(details, false), importMode);
    // REPLACE empties the CRLs trusted store before importing. If the deletion fails, the error is
    // only logged and the import still proceeds.
    if (importMode == ImportMode.REPLACE) {
      PSE crlsPSE = Crossworks.getInstance().getConfiguration().getCRLsPSE();
      try {
        crlsPSE.delete();
      } catch (CertificateManagementException e) {
        logger.error("Could not delete the CRLs trusted store for replacement");
      }
    }
    secImporter.importCRLsPSE(element, exportPassword);
  }
  
}

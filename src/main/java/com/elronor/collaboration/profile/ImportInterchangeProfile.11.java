package com.elronor.collaboration.profile;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.tokenmanager.TokenTimeoutException;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.MillisFormat;
import com.elronor.util.file.FileRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.persistence.EntityManager;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Abstract base for profile imports. It holds the per-import state and provides helpers that
 * resolve values from import XML, preferring the imported value, then the current stored value,
 * then a default. The encoding warning concerns console input read through InputStreamReader with
 * the platform default charset.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {
  /**
   * Provides logging capabilities for ImportInterchangeProfile
   */
  private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);
  /**
   * The default location of the FileRegistry file
   */
  public static final File DEFAULT_FILE_REGISTRY = new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml");
  /**
   * Holds the party for this import.
   */
  protected Party party;
  /**
   * Holds the ImportExportDetails instance associated with this import.
   */
  protected ImportExportDetails details;
  /**
   * Holds the importPartyType of the party.
   */
  protected String importPartyType;
  /**
   * Holds the file that is being imported.
   */
  protected File importFile;
  /**
   * Utility helpers for parsing import file XML elements.
   */
  protected ProfileIoUtil util;
  /**
   * Holds a flag indicating this is an Integration event.
   */
  protected boolean isIntegration = false;
  /**
   * Holds a flag indicating that this is part of a consumer/integration import.
   */
  protected boolean isConsumer = false;

  /**
   * helper method -- converts a transport element name to a prettified capitalized format
   * 
   * @param transportElementName the name of the transport element
   * @return the big name format of the transport
   */
  protected String getNiceTransportName(final String transportElementName) {
    // transportElementName must be non-null. Matching is exact and case-sensitive. The first
    // matching constant wins, so two constants with the same value would always yield the earlier
    // name.
    if (transportElementName.equals(ProfileConstant.API_TRANSPORT.getValue())) {
      return "API";
    }
    if (transportElementName.equals(ProfileConstant.APISERVER_TRANSPORT.getValue())) {
      return "API Server";
    }
    if (transportElementName.equals(ProfileConstant.AS4_HTTP_TRANSPORT.getValue())) {
      return "AS4 HTTP";
    }
    if (transportElementName.equals(ProfileConstant.AS4_HTTPS_TRANSPORT.getValue())) {
      return "AS4 HTTPS";
    }
    if (transportElementName.equals(ProfileConstant.AS4_POLLING_HTTP_TRANSPORT.getValue())) {
      return "AS4 Polling";
    }
    if (transportElementName.equals(ProfileConstant.B2BI_TRANSPORT.getValue())) {
      return "B2Bi";
    }
    if (transportElementName.equals(ProfileConstant.B2BI_SERVER_TRANSPORT.getValue())) {
      return "B2Bi Server";
    }
    if (transportElementName.equals(ProfileConstant.EBICS_TRANSPORT.getValue())) {
      return "EBICS";
    }
    if (transportElementName.equals(ProfileConstant.EBICS_POLLING_TRANSPORT.getValue())) {
      return "EBICS Polling";
    }
    if (transportElementName.equals(ProfileConstant.FILE_TRANSPORT.getValue())) {
      return "File system";
    }
    if (transportElementName.equals(ProfileConstant.FTP_TRANSPORT.getValue())) {
      return "FTP";
    }
    if (transportElementName.equals(ProfileConstant.FTP_TRANSPORT_CI.getValue())) {
      return "Embedded FTP";
    }
    if (transportElementName.equals(ProfileConstant.HTTP_TRANSPORT.getValue())) {
      return "HTTP";
    }
    if (transportElementName.equals(ProfileConstant.HTTP_TRANSPORT_CI.getValue())) {
      return "Embedded HTTP";
    }
    if (transportElementName.equals(ProfileConstant.JMS_TRANSPORT.getValue())) {
      return "JMS";
    }
    if (transportElementName.equals(ProfileConstant.MQSERIES_TRANSPORT.getValue())) {
      return "MQSeries";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_TRANSPORT.getValue())) {
      return "Oftp";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_TRANSPORT_CI.getValue())) {
      return "Embedded Oftp";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_POLLING_TRANSPORT.getValue())) {
      return "Oftp Polling";
    }
    if (transportElementName.equals(ProfileConstant.OFTP_SHARED_TRANSPORT.getValue())) {
      return "Oftp Shared";
    }
    if (transportElementName.equals(ProfileConstant.PESIT_TRANSPORT.getValue())) {
      return "Pesit";
    }
    if (transportElementName.equals(ProfileConstant.PESIT_TRANSPORT_CI.getValue())) {
      return "Embedded PeSIT";
    }
    if (transportElementName.equals(ProfileConstant.PESIT_POLLING_TRANSPORT.getValue())) {
      return "Pesit Polling";
    }
    if (transportElementName.equals(ProfileConstant.PLUGGABLE_TRANSPORT_CI.getValue())) {
      return "Pluggable";
    }
    if (transportElementName.equals(ProfileConstant.PLUGGABLE_SERVER_TRANSPORT_CI.getValue())) {
      return "Pluggable Server";
    }
    if (transportElementName.equals(ProfileConstant.SFTP_TRANSPORT.getValue())) {
      return "SFTP";
    }
    if (transportElementName.equals(ProfileConstant.SFTP_TRANSPORT_CI.getValue())) {
      return "Embedded SFTP";
    }
    if (transportElementName.equals(ProfileConstant.SMTP_TRANSPORT.getValue())) {
      return "SMTP";
    }
    if (transportElementName.equals(ProfileConstant.SMTP_TRANSPORT_CI.getValue())) {
      return "Embedded SMTP";
    }
    if (transportElementName.equals(ProfileConstant.WEBDAV_TRANSPORT.getValue())) {
      return "WebDAV";
    }
    if (transportElementName.equals(ProfileConstant.WEBDAV_TRANSPORT_CI.getValue())) {
      return "WebDAV Server";
    }
    if (transportElementName.equals(ProfileConstant.X420_TRANSPORT.getValue())) {
      return "x420";
    }
    if (transportElementName.equals(ProfileConstant.X420_SUBSYSTEM_TRANSPORT_CI.getValue())) {
      return "x420 Subsystem Server";
    }
    if (transportElementName.equals(ProfileConstant.X435_TRANSPORT.getValue())) {
      return "x435";
    }
    if (transportElementName.equals(ProfileConstant.X435_SUBSYSTEM_TRANSPORT_CI.getValue())) {
      return "x435 Subsystem Server";
    }
    if (transportElementName.equals(ProfileConstant.XIB_TRANSPORT.getValue())) {
      return "XIB";
    }
    // Unknown transport: fall back to the element name itself.
    if (logger.isDebugEnabled()) {
      logger.debug("getNiceTransportName needs to be updated with a friendly name for: " + transportElementName);
    }
    // An unknown name is returned unchanged, so a non-null input always yields a non-null label.
    return transportElementName;
  }

  /**
   * parse the string into a proper port number based on expected port ranges
   * 
   * @param portStr New port string
   * @return parsed port number
   */
  protected int parsePort(final String portStr) {
    // Null, non-numeric, zero and negative input all give -1. Only the lower bound is checked, so
    // "70000" comes back as 70000. Surrounding spaces make parseInt fail, so " 21" gives -1 while
    // "21" gives 21.
    if (portStr == null) {
      return -1;
    }

    try {
      final int port = Integer.parseInt(portStr);
      return port < 1 ? -1 : port;
    } catch (NumberFormatException e) {
      return -1;
    }

  }

  /**
   * Create an <code>ExchangePointSecurity</code> to reflect the supplied credentials.
   * 
   * @param upw <code>UsernamePasswordCredentials</code> to associate with the created <code>Credentials</code>.
   * @return new <code>ExchangePointSecurity</code>
   */
  protected ExchangePointSecurity createExchangePointSecurity(final UsernamePasswordCredentials upw) {
    // A null upw still yields a security object with empty Credentials rather than null
    // credentials.
    final ExchangePointSecurity security = new ExchangePointSecurity();
    if (upw == null) {
      security.setCredentials(new Credentials());
    } else {
      security.setCredentials(new Credentials(upw));
    }
    return security;
  }

  /**
   * @return the base auto import directory based on the FileRegistry.
   */
  private static File getBaseAutoImportDir() {
    final FileRegistry registry = FileRegistry.getInstance();
    try {
      // An initialization failure is ignored. The lookup below runs against whatever state the
      // singleton registry already has.
      registry.initialize(DEFAULT_FILE_REGISTRY, false);
    } catch (final FileRegistry.InitializationException e) { /* Nothing to do! */}
    return registry.getFile("autoImport");
  }

  /**
   * Acquires the UI_Action_Serializer serialization token, waiting up to 15 minutes.
   */
  protected void getToken() throws ProfileException {
    // 15 minutes converts to 900,000 ms.
    final long TOKEN_WAIT_TIMEOUT_MILLIS = java.util.concurrent.TimeUnit.MILLISECONDS.convert(15, java.util.concurrent.TimeUnit.MINUTES);

    if (logger.isDebugEnabled()) {
      logger.debug("Getting UI_Action_Serializer serialization token; timeout=" + new MillisFormat().format(TOKEN_WAIT_TIMEOUT_MILLIS) + ", file=" + importFile);
    }
    try {
      // This blocks until the token is free or the timeout passes. The token name must match the
      // one used in returnToken.
      TokenManager.getInstance().getToken("UI_Action_Serializer", TOKEN_WAIT_TIMEOUT_MILLIS);
    } catch (TokenTimeoutException e) {
      // The timeout is kept as the cause, and the message names the file so the stalled import can
      // be identified.
      throw new ProfileException("Timeout waiting on token UI_Action_Serializer while attempting to process import file: " + importFile, e);
    }
  }

  /**
   * Returns the UI_Action_Serializer serialization token.
   */
  protected void returnToken() {
    if (logger.isDebugEnabled()) {
      logger.debug("Returning UI_Action_Serializer serialization token; file=" + importFile);
    }
    try {
      // Throwable is caught and logged, so a failure to return the token never propagates. When
      // called from a finally block, it cannot replace an exception already in flight.
      TokenManager.getInstance().returnToken("UI_Action_Serializer");
    } catch (Throwable t) {
      logger.error("Error returning UI_Action_Serializer token while processing file '" + importFile + "'; " + t, t);
    }

  }

  /**
   * Gets user input from the command line.
   * 
   * @param prompt Prompt text shown to the user.
   * @return User input
   */
  protected static String prompt(final String prompt) {
    con("-> " + prompt + ": ");
    // This may return null; see readCon.
    return readCon();
  }

  /**
   * Reads user input from the console.
   * 
   * @return The console input entered by the user.
   */
  private static String readCon() {
    try {
      // The reader is not closed, because closing it would close System.in for later prompts.
      final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      final String line = br.readLine();
      // Returns null at end of input and also after an IOException. Otherwise the line is trimmed.
      return line == null ? null : line.trim();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Prints a message to the console.
   * 
   * @param msg Message to print to the console.
   */
  protected static void con(final String msg) {
    System.out.println(msg);
  }

  /**
   * Helper method to provide the shared Entity Manager for database access.
   * 
   * @return The current entity manager.
   */
  protected EntityManager getEntityManager() {
    return PersistenceUtil.currentEntityManager();
  }

  /**
   * This method checks to see if the contact is empty.
   * 
   * @param contact - the contact being validated
   * @return true is the contact is empty, false otherwise
   */
  protected boolean isContactEmpty(final Contact contact) {
    boolean retVal = true;

    // A name of exactly "empty" counts as no name. A contact named "empty" with blank email, phone
    // and notes is therefore empty. contact must be non-null.
    if (!StringUtils.isBlank(contact.getName()) && !"empty".equals(contact.getName())) {
      retVal = false;
    }
    if (!StringUtils.isBlank(contact.getEmail())) {
      retVal = false;
    }
    if (!StringUtils.isBlank(contact.getPhone())) {
      retVal = false;
    }
    if (!StringUtils.isBlank(contact.getNotes())) {
      retVal = false;
    }

    return retVal;
  }

  /**
   * Check to see if any contact in the list is NOT empty.
   * 
   * @param contactList The list of contacts being validated
   * @return true if there are populated contacts, false otherwise
   */
  protected boolean containsPopulatedContact(final List<Contact> contactList) {
    // An empty list gives false. A null list throws NullPointerException.
    for (final Contact contact : contactList) {
      if (!isContactEmpty(contact)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Safely parse an integer attribute.
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The integer value to be used.
   */
  protected Integer useImportCurrentOrDefaultIntegerAttribute(final Element element, final ProfileConstant attributeName, final Integer currentValue, final Integer defaultValue) {
    Integer retVal = null;
    final String value = element.attributeValue(attributeName.getValue());

    // Precedence is the import value, then currentValue, then defaultValue. An unparsable value
    // such as "1.5" is only debug-logged and then falls back. If both fallbacks are null, the
    // result is null.
    if (StringUtils.isNotBlank(value)) {
      try {
        retVal = Integer.parseInt(value);
      } catch (final NumberFormatException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + element.getName() + "' contained '" + value + "' instead of an integer", e);
        }
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse an integer element text.
   * 
   * @param element the element possibly including the child element
   * @param elementName the name of the child element
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The integer value to be used.
   */
  protected Integer useImportCurrentOrDefaultIntegerElement(final Element element, final ProfileConstant elementName, final Integer currentValue, final Integer defaultValue) {
    Integer retVal = null;
    final String value = util.getChildElementTextTrim(element, elementName, false);

    if (StringUtils.isNotBlank(value)) {
      try {
        retVal = Integer.parseInt(value);
      } catch (final NumberFormatException e) {
        // Unlike the attribute variant, a bad element value is reported to the import details as a
        // warning before falling back.
        details.warn("Unable to parse integer value for element " + elementName.getValue(), e);
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse an float attribute.
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The float value to be used.
   */
  protected Float useImportCurrentOrDefaultFloatAttribute(final Element element, final ProfileConstant attributeName, final Float currentValue, final Float defaultValue) {
    Float retVal = null;
    final String value = element.attributeValue(attributeName.getValue());

    if (StringUtils.isNotBlank(value)) {
      try {
        // Float.parseFloat also accepts forms like "1e3", "2.5f" and "NaN", and these are used as
        // given.
        retVal = Float.parseFloat(value);
      } catch (final NumberFormatException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Attribute '" + attributeName.getValue() + "' under element '" + element.getName() + "' contained '" + value + "' instead of a float", e);
        }
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse a boolean attribute .
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The boolean value to be used.
   */
  protected Boolean useImportCurrentOrDefaultBooleanAttribute(final Element element, final ProfileConstant attributeName, final Boolean currentValue, final Boolean defaultValue) {
    Boolean retVal = null;
    final String value = element.attributeValue(attributeName.getValue());

    if (StringUtils.isNotBlank(value)) {
      // Only exact lowercase "true" or "false" is recognized. A value such as "TRUE" or "yes"
      // falls back to current or default without any log.
      if ("true".equals(value)) {
        retVal = true;
      } else if ("false".equals(value)) {
        retVal = false;
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely parse a boolean child element text.
   * 
   * @param element the element possibly including the child element
   * @param childElementName the name of the child element
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param defaultValue the default value that should be used if the value is not supplied from another source.
   * @return The boolean value to be used.
   */
  protected Boolean useImportCurrentOrDefaultBooleanElement(final Element element, final ProfileConstant childElementName, final Boolean currentValue, final Boolean defaultValue) {
    Boolean retVal = null;
    String value = null;
    final Element childElement = element.element(childElementName.getValue());

    if (childElement != null) {
      // Text is trimmed before comparing, so " true " counts. A missing child leaves value null,
      // which is logged and then falls back.
      value = childElement.getText().trim();
    }

    if ("true".equals(value)) {
      retVal = true;
    } else if ("false".equals(value)) {
      retVal = false;
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Child element '" + childElementName.getValue() + "' under element '" + element.getName() + "' contained '" + value + "' instead of 'true' or 'false'.");
      }
    }

    if (retVal == null) {
      if (currentValue != null) {
        retVal = currentValue;
      } else {
        retVal = defaultValue;
      }
    }

    return retVal;
  }

  /**
   * Safely extract an attribute string value.
   * 
   * @param element the element possibly including the attribute
   * @param attributeName the name of the attribute
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param valueRequired controls whether a missing value is reported as a warning.
   * @return The value to be used, or "" if none is available.
   */
  protected String useImportOrCurrentStringAttribute(final Element element, final ProfileConstant attributeName, final String currentValue, final boolean valueRequired) {
    String retVal = null;
    final String importValue = element.attributeValue(attributeName.getValue());

    // Whitespace-only values count as missing at both levels. The result is never null: with no
    // import or current value it is "". The import value is returned untrimmed.
    if (StringUtils.isNotBlank(importValue)) {
      retVal = importValue;
    } else if (StringUtils.isNotBlank(currentValue)) {
      retVal = currentValue;
    } else {
      if (valueRequired) {
        details.warn("Required element missing: " + attributeName.getValue());
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Element not present: " + attributeName.getValue());
        }
      }
      retVal = "";
    }

    return retVal;
  }

  /**
   * Safely extract a child element string value.
   * 
   * @param element the element possibly including the child element
   * @param childElementName the name of the child element
   * @param currentValue the CI value (usually the value previously stored in the database)
   * @param valueRequired controls whether a missing value is reported as a warning.
   * @return The value to be used, or "" if none is available.
   */
  protected String useImportOrCurrentStringElement(final Element element, final ProfileConstant childElementName, final String currentValue, final boolean valueRequired) {
    String retVal = null;
    final String importValue = util.getChildElementTextTrim(element, childElementName, false);

    // This follows the same rule as the attribute variant. It uses the import text, then a
    // non-blank currentValue, else "". A warning is issued only when valueRequired.
    if (StringUtils.isNotBlank(importValue)) {
      retVal = importValue;
    } else if (StringUtils.isNotBlank(currentValue)) {
      retVal = currentValue;
    } else {
      if (valueRequired) {
        details.warn("Required element missing: " + childElementName.getValue());
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Element not present: " + childElementName.getValue());
        }
      }
      retVal = "";
    }

    return retVal;
  }

  protected boolean isWSIntegrationPickup() {
    // True only when both the consumer and integration flags are set.
    return isConsumer && isIntegration;
  }

  protected boolean isWSCommunityPickup() {
    // This is an exact, case-sensitive match. A null importPartyType gives false.
    return isConsumer && "community".equals(importPartyType);
  }

  private boolean isLocalParty(final Party party) {
    // This is null-safe: a null party is not local.
    return party != null && party.isLocal();
  }

  private void addIntegrationX509Credentials(final Credentials credentials, final String transportType) {
    // Any other transport type returns here with the credentials unchanged.
    if (!MQSeriesSslExchangePoint.TRANSPORT_TYPE.equals(transportType)) { // Use only for MQSeriesSSL transport
      return;
    }
    final X509CertificateCredentials x509Cr = new X509CertificateCredentials();
    final PSE pse = PSE.getIntegrationPse();
    // A missing integration PSE only warns. X509 credentials are still attached, with no PSE ids
    // set.
    if (pse != null) {
      x509Cr.setPseId(pse.getId());
      // Primary and secondary PSE both point at the same integration PSE.
      x509Cr.setSecondaryPseId(pse.getId());
    } else {
      details.warn("Null returned when getting Integration PSE!");
    }
    credentials.setX509CertificateCredentials(x509Cr);
  }

  private void addPartyX509Credentials(final Credentials credentials, final SocketSecurity socketSecurity, final String transportType) {

    // X509 credentials are set for local parties and for FTP and FTPS transports
    if (party != null && (party.isLocal() || FtpExchangePoint.TRANSPORT_TYPE.equals(transportType) || FtpsExchangePoint.TRANSPORT_TYPE.equals(transportType))) {
      final X509CertificateCredentials x509 = new X509CertificateCredentials();

      if (socketSecurity != null) {
        // Without socket security, the authenticate flag stays at the X509CertificateCredentials
        // default.
        x509.setAuthenticate(socketSecurity.isAuthenticated());
      }

      if (party.isLocal()) {
        x509.setCertificateId(party.getDefaultSslCert());
        // The cast relies on isLocal() being true only for LocalParty instances. Any other local
        // Party type would throw ClassCastException here. getTransportsPse() must also return
        // non-null.
        x509.setPseId(((LocalParty) party).getTransportsPse().getId());
      }

      // This replaces any X509 credentials already on the supplied Credentials.
      credentials.setX509CertificateCredentials(x509);
    }
  }

}

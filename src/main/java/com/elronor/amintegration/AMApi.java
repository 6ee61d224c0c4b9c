package com.elronor.amintegration;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.haboob.util.InstallerUtil;
import com.dalrolia.haboob.util.NetUtil;
import com.dalrolia.passport.am.api.v2.service.external.PassportConnectionException;
import com.dalrolia.passport.am.api.v2.service.external.PublicPassportClientServiceProvider;
import com.dalrolia.passport.am.core.AMException;
import com.dalrolia.passport.am.core.ProtocolException;
import com.dalrolia.passport.am.core.object.AMUserInfo;
import com.dalrolia.passport.am.core.object.AMUserName;
import com.dalrolia.passport.am.core.service.ServiceException;
import com.dalrolia.passport.api.network.NetworkException;
import com.dalrolia.passport.log.message.ServerMessages;
import com.dalrolia.passport.security.password.PasswordFormat;
import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettingsManager;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.SessionExpiredException;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Passport API based utility class that exposes Passport API as static methods.
 */
public class AMApi {
  private static final Logger logger = Logger.getLogger(AMApi.class);
  
  private static String componentGroup;
  private static String componentName;
  private static String componentId;
  private static String componentVersion;
  private static String apiHostName;
  private static Integer apiPort;
  private static ArrayList<String> urls = new ArrayList<String>();
  private static PublicPassportClientServiceProvider publicPassportClientServiceProvider;
  private static boolean isSSOIntegrated;
  private static boolean isAMIntegrated;
  private static String theSharedSecret;
  private static final String CSD_FILE = 
    System.getProperty("cyclone.confDir", "../extras/PassPort/") + "csd_file.xml";
  private static final String LICENSED_CSD_FILE = 
    System.getProperty("cyclone.confDir", "../extras/PassPort/") + "licensed_csd_file.xml";  
  private static final String SHARED_SECRET = "sharedSecret";
  private static final String COMPONENT_CSD_PATH = "componentCSDPath";
  private static final String INTERCHANGE_MACHINE_NAME = "interchangeMachineName";
  private static final String AM_API_INITIALIZATION_TOKEN = AMApi.class.getName();
  private static Document csdDocument;
  private static ArrayList<String> licensedFeatures = new ArrayList<String>();
  
  /**
   * Constructor.  Explicitly declared as private since this is a utility class.
   */
  private AMApi() {
  }
  
  /**
   * Safe to call repeatedly: it only builds the provider while none exists, and it does nothing at
   * all unless the integrationPassPortAM license is enabled. Failures are logged, never thrown, so
   * callers check isPublicPassportClientServiceProviderInitialized afterwards.
   */
  public static synchronized void startup() {
    if(LicenseManager.getInstance().isEnabled("integrationPassPortAM")) {
      if (logger.isInfoEnabled()) {
        logger.info("Starting AMApi");
      }
      
      // The cluster token is taken before the try block, and the finally block returns it even
      // when initialization throws, so a failed attempt does not keep it held.
      TokenManager.getInstance().getToken(AM_API_INITIALIZATION_TOKEN);
      
      try {
        // Configuration is re-read on every call until a provider exists. Once initialization
        // succeeds, later calls change nothing.
        if (!isPublicPassportClientServiceProviderInitialized()) {
          getAMConfiguration();

          // With neither AM nor SSO integration configured, the provider stays null, and login
          // will then throw ConfigurationException.
          if (isAMIntegrated || isSSOIntegrated) {
            publicPassportClientServiceProvider = initialize();
            if(logger.isInfoEnabled()) {
              logger.info("Successful AMApi initialization");
            }
          } else {
            if(logger.isDebugEnabled()) {
              logger.debug("No AMApi initialization configured");
            }
          }
        }
      } catch(Exception e) {
          logger.error("Error initializing AMApi.", e);
      } finally {
        TokenManager.getInstance().returnToken(AM_API_INITIALIZATION_TOKEN);
      }
    }
  }
  
  /**
   * 
   * @return true if this component is enabled AM, false otherwise.
   */
  public static boolean isPublicPassportClientServiceProviderInitialized() {
    return publicPassportClientServiceProvider != null;
  }
  
  /**
   * 
   * @return PublicPassportClientServiceProvider for this component.
   */
  public static PublicPassportClientServiceProvider getPublicPassportClientServiceProvider() {
    return publicPassportClientServiceProvider;
  }
  
  /**
   * 
   * @return componentGroup of this component.
   */
  public static String getComponentGroup() {
    return componentGroup;
  }
  
  /**
   * 
   * @return componentName of this component.
   */
  public static String getComponentName() {
    return componentName;
  }
  
  /**
   * 
   * @return true if this component is enabled AM, false otherwise.
   */
  public static boolean isAMApiInitialized() {
    return isAMIntegrated || isSSOIntegrated;
  }
  
  /**
   * Logs in to Passport. Attempts to log in based on userId and password supplied. 
   * @param userId UserId
   * @param password Password in clear text.
   * @return Subject
   * @throws LoginException
   * @throws PassportConnectionException
   * @throws ConfigurationException
   */
  public static Subject login(String userId, String password) 
      throws LoginException, PassportConnectionException, ConfigurationException {
    if(userId == null) {
      throw new IllegalArgumentException("Null value not allowed for userId");
    }
    
    if(password == null) {
      throw new IllegalArgumentException("Null value not allowed for password");
    }

    if (publicPassportClientServiceProvider == null) {
      throw new ConfigurationException("Login not allowed with null publicPassportClientServiceProvider");
    }

    // A userId with '@' is split into user and domain, so "u@d" logs in as "u" in domain "d".
    // Without '@', the component group is used as the domain.
    if (userId.contains("@")) {
      return publicPassportClientServiceProvider.login(AMApi.getUser(userId), AMApi.getDomain(userId), password);
    } else {
      return publicPassportClientServiceProvider.login(userId, AMApi.getComponentGroup(), password);
    }
  }

  /**
   * Returns AMUserInfo for userId from cookie passed.
   * @param cookieFromJar Cookie.
   * @param suppressException if true, a failure is logged and null is returned. If false, a failure is logged
   * and an AuthenticationException is thrown.
   * @return AMUserInfo
   * @throws AuthenticationException if the user info cannot be retrieved and suppressException is false.
   */
  public static AMUserInfo getAMUserInfo(Cookie cookieFromJar, boolean suppressException) 
    throws AuthenticationException {
    // cookieFromJar must not be null here; it is dereferenced for the userId.
    return AMApi.getAMUserInfo(cookieFromJar.getUserId(), cookieFromJar, suppressException);
  }
  
  /**
   * Returns AMUserInfo for userId, cookie and component group.
   * @param userId UserId
   * @param cookieFromJar Cookie.
   * @param suppressException if true, a failure is logged and null is returned. If false, a failure is logged
   * and an AuthenticationException is thrown.
   * @return AMUserInfo
   * @throws AuthenticationException if the user info cannot be retrieved and suppressException is false.
   */
  public static AMUserInfo getAMUserInfo(String userId, Cookie cookieFromJar, boolean suppressException) 
      throws AuthenticationException {
    try {
      AMUserInfo userInfo = null;
      
      PublicPassportClientServiceProvider ppcsp = 
        AMApi.getPublicPassportClientServiceProvider();

      // A domain in the userId takes precedence over the cookie's domain. The component group is
      // the fallback only when there is neither.
      if (userId.contains("@")) {
        userInfo = ppcsp.getUserInfo(AMApi.getUser(userId),
                                                       AMApi.getDomain(userId));
      } else {
        if (cookieFromJar != null) {
          userInfo = ppcsp.getUserInfo(userId, cookieFromJar.getDomain());
        } else {
          // UserId does not contain a domain.  Just pass the userId with the component group.
          userInfo = AMApi.getPublicPassportClientServiceProvider().getUserInfo(userId, AMApi.getComponentGroup());
        }
      }
      return userInfo;
    } catch (ServiceException se) {
      String msg = "ServiceException: Unable to get AMUserInfo for userId " + userId;
      // The IRRETRIEVABLE_EXTERNALSTORE_DATA message always yields null, whatever
      // suppressException is, and is logged only at debug level.
      if (se.getMsgEntry() != null 
        && se.getMsgEntry().getId() == ServerMessages.IRRETRIEVABLE_EXTERNALSTORE_DATA.getId()) {
        if (logger.isDebugEnabled()) {
          logger.debug(msg + ": returning null", se);
        }
        return null;
      } else if (suppressException) {
        logger.error(msg, se);
      } else {
        logger.error(msg, se);
        throw new AuthenticationException(msg, se);
      }
    } catch (PassportConnectionException pce) {
      String msg = "PassportConnectionException: Unable to get AMUserInfo for userId " + userId;
      if (pce.getMsgEntry() != null 
        && pce.getMsgEntry().getId() == ServerMessages.IRRETRIEVABLE_EXTERNALSTORE_DATA.getId()) {
        if (logger.isDebugEnabled()) {
          logger.debug(msg + ": returning null", pce);
        }
        return null;
      } else if (suppressException) {
        logger.error(msg, pce);
      } else {
        logger.error(msg, pce);
        throw new AuthenticationException(msg, pce);
      }
    }
    // Reached only when suppressException is true and the failure was logged as an error.
    return null;
  }

  /**
   * Calls getAMUserInfo method and checks if that was successful. 
   * Returns true if getAMUserInfo was successful. false otherwise.
   * @param userId UserId to be used.
   * @return true if successfully able to get AMUserInfo, false otherwise.
   */
  public static boolean isValidUser(String userId) {
    if (publicPassportClientServiceProvider == null) {
      return false;
    }
    try {
        // suppressException is false, so every failure path ends in false: either a null result or
        // a caught AuthenticationException.
        return (AMApi.getAMUserInfo(userId, null, false) != null);
    } catch (AuthenticationException ae) {
      return false;
    }
  }
  
  /**
   * Converts AMUserName object into a String. Concatenates all non-null entries along with spaces.
   * @param amUserName UserName to be converted into String.
   * @return Converted UserName as a String. Will include civility, firstName, middleName and lastName.
   */
  public static String toString(AMUserName amUserName) {
    // Example: civility null, firstName "A", middleName null, lastName "B" gives "A B". All parts
    // null gives "".
    StringBuilder sb = new StringBuilder();
    // Concatenate AMUserName parts with spaces
    if(amUserName.getCivility() != null) {
      sb.append(amUserName.getCivility()).append(' ');
    }
    if(amUserName.getFirstName() != null) {
      sb.append(amUserName.getFirstName()).append(' ');
    }
    if(amUserName.getMiddleName() != null) {
      sb.append(amUserName.getMiddleName()).append(' ');
    }
    if(amUserName.getLastName() != null) {
      sb.append(amUserName.getLastName()).append(' ');
    }
    // Remove trailing space.
    if(sb.length() > 0) {
      sb.deleteCharAt(sb.length()-1);
    }
    return sb.toString();
  }
  
  /**
   * Read the Passport integration configuration.
   */
  private static void getAMConfiguration() {
    PassPortIntegrationConfiguration passPortIC = PassPortIntegrationConfiguration.getInstance();
    
    isAMIntegrated = passPortIC.isAmIntegrated();

    // A null setting leaves the value from an earlier call in place. The two integration flags are
    // always overwritten.
    if (passPortIC.getAmComponentGroup() != null) {
      componentGroup = passPortIC.getAmComponentGroup();
    }
  
    if (passPortIC.getAmComponentName() != null) {
      componentName = passPortIC.getAmComponentName();
    }

    if (passPortIC.getAmComponentId() != null) {
      componentId = passPortIC.getAmComponentId();
    }

    if (passPortIC.getAmComponentVersion() != null) {
      componentVersion = passPortIC.getAmComponentVersion();
    }

    if (passPortIC.getFirstServerHostName() != null) {
      apiHostName = passPortIC.getFirstServerHostName();
    }

    if (passPortIC.getAmPort() != null) {
      apiPort = passPortIC.getAmPort();
    }

    if (passPortIC.getSharedSecret() != null) {
      theSharedSecret = passPortIC.getSharedSecret();
    }

    isSSOIntegrated = passPortIC.isSsoIntegrated();
  }
  
  /**
   * Initialize publicPassportClientServiceProvider.
   * @return Initialized PublicPassportClientServiceProvider.
   */
  private static PublicPassportClientServiceProvider initialize() throws Exception {
    PublicPassportClientServiceProvider publicPassportClientServiceProvider = null;

    HashMap<String, String> config = new HashMap<String, String>();
    // apiPort must have been set by getAMConfiguration before this point; its toString result
    // becomes the securedServerPort entry.
    config.put("serverHostNames", AMApi.apiHostName);
    config.put("securedServerPort", AMApi.apiPort.toString());
    config.put("componentGroup", componentGroup);
    config.put("componentName", componentName);
    config.put("componentInstance", componentId);
    config.put("componentVersion", componentVersion);

    String decryptedSharedSecret;
    try {
      InstallerUtil   installerUtil   = InstallerUtil.getInstance();
      decryptedSharedSecret = installerUtil.decrypt(AMApi.theSharedSecret, false);
    } catch (Exception e) {
      // The wrapped message carries the cause's message and its full stack trace.
      StringBuilder sb = formatErrorMessage(e);
      throw new Exception("Unable to decrypt password: " + sb, e);
    }
    config.put(SHARED_SECRET, decryptedSharedSecret);
    
    // Adjust CSD file based on what licensed features are configured
    try {
      // Order matters: the CSD is read, features are collected, the combination is validated,
      // unlicensed entries are pruned, and the result is written. The provider is then pointed at
      // the licensed copy rather than the original CSD file.
      readCsdFile();
      getLicensedFeatures();
      if (!isLicenseValid()) {
        throw new Exception("Illegal license configuration.");
      }
      removeUnLicensedPermissions();
      createLicensedCsdFile();
      config.put(COMPONENT_CSD_PATH, LICENSED_CSD_FILE);
    } catch(Exception e) {
      logger.error("Exception processing licensed CSD file: ",e);
      throw e;
    }
    
    String long_interchange_machineName = NetUtil.getInstance().getLongNetworkName();
    config.put(INTERCHANGE_MACHINE_NAME, long_interchange_machineName);
    // SSO callback URLs are built only when SSO integration is on; otherwise urls is passed as it
    // stands.
    if (AMApi.isSSOIntegrated) {
      AMApi.urls.clear();
      AMApi.createURL(long_interchange_machineName);
    }

    if(logger.isDebugEnabled()) {
      logger.debug("Instantiating PassPortAMCallBackHandler...");
    }
    
    PassPortAMCallBackHandler passPortAMCallBackHandler = 
      new PassPortAMCallBackHandler(config, urls);
    
    // Disable the deprecated API call warning threshold.
    System.setProperty("com.dalrolia.passport.api.v2.ApiClient.DEPRECATED_CALL_THRESHOLD", Integer.toString(-1));

    try {
      if(logger.isDebugEnabled()) {
        logger.debug("Instantiating PublicPassportClientServiceProvider...");
      }

      // Each failure below is logged with its type and rethrown unchanged; startup catches and
      // logs it again.
      publicPassportClientServiceProvider =
        new PublicPassportClientServiceProvider(passPortAMCallBackHandler);
    } catch (com.dalrolia.passport.api.config.ConfigurationException e) {
      logger.error(
          "ConfigurationException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (AMException e) {
      logger.error(
          "AMException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (ProtocolException e) {
      logger.error(
          "ProtocolException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (NetworkException e) {
      logger.error(
          "NetworkException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (NoSuchAlgorithmException e) {
      logger.error(
          "NoSuchAlgorithmException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (KeyStoreException e) {
      logger.error(
          "KeyStoreException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (CertificateException e) {
      logger.error(
          "CertificateException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (UnrecoverableKeyException e) {
      logger.error(
          "UnrecoverableKeyException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    } catch (IOException e) {
      logger.error(
          "IOException during instantiation of PublicPassportClientServiceProvider.", e);
      throw e;
    }

    return publicPassportClientServiceProvider;
  }

  /**
   * Create URLs required for Passport Single Sign On integration.
   * @param interchange_machineName Name of the machine running PassPort AM API stack.
   * @throws UnknownHostException 
   * @throws MalformedURLException 
   */
  private static void createURL(String interchange_machineName) throws UnknownHostException, MalformedURLException {
    CnHttpServerSettings settings = CnHttpServerSettingsManager.get("CnHttpsSsoServer");
    int port = settings.getLocalPort();
    String localPort = Integer.toString(port);
    String url = "https://" + interchange_machineName + ":" + localPort;
    URL aURL = null;
    try {
        aURL = new URL(url);
    } catch (MalformedURLException murle) {
        logger.error("MalformedURLException during URL instantiation.", murle);
        throw murle;
    }

    AMApi.urls.add(aURL.toString());
  }
  
  /**
   * Extract user value from this user's email address.
   * @param userId
   * @return the part before the last '@', or the whole userId if there is none
   */
  public static String getUser(String userId) {
    // Splits at the last '@': "u@d" gives "u".
    int i = userId.lastIndexOf('@');
    
    return (i >= 0 ? userId.substring(0, i) : userId);
  }
  
  /**
   * Extract domain value from this user's email address. 
   * @param userId
   * @return the part after the last '@', or null if there is none
   */
  public static String getDomain(String userId) {
    // Splits at the last '@': "u@d" gives "d". With no '@', the result is null.
    int i = userId.lastIndexOf('@');

    return (i >= 0 ? userId.substring(i + 1) : null);
  }
  
  /**
   * @return the names of all domains known to Passport
   */
  public static Set<String> getDomainsFromPassport() 
    throws SessionExpiredException, ConfigurationException {
    // One retry of startup is attempted. If the provider is still missing afterwards, the call
    // fails with ConfigurationException.
    if(!AMApi.isPublicPassportClientServiceProviderInitialized()) {
      logger.warn("AMApi not initialized! Attempting retry of startup...");
      AMApi.startup();
      if(!AMApi.isPublicPassportClientServiceProviderInitialized()) {
        throw new ConfigurationException("Retry of AMApi initialization failed.");
      }
    }
    
    PublicPassportClientServiceProvider ppcsp = 
      AMApi.getPublicPassportClientServiceProvider();
    
    Map<String,PasswordFormat> domainMap = null;
    
    try {
      domainMap = ppcsp.getDomains();
    } catch (AMException e) {
      String msg = "AMException while getting all domains";
      logger.error(msg, e);
      throw new SessionExpiredException(msg, e);
    } catch (ProtocolException e) {
      String msg = "ProtocolException while getting all domains";
      logger.error(msg, e);
      throw new SessionExpiredException(msg, e);
    } catch (NetworkException e) {
      String msg = "NetworkException while getting all domains";
      logger.error(msg, e);
      throw new SessionExpiredException(msg, e);
    }
    
    // The returned set is the key set of the map from getDomains.
    return domainMap.keySet();
  }
  
  /**
   * Method to create error message format
   * 
   * @param e Exception
   * @return errormessage StringBuilder
   */
  private static StringBuilder formatErrorMessage(Exception e) {
    // Layout: a line with the message, one line per stack frame, then a blank line.
    StringBuilder sb = new StringBuilder("\nError: " + e.getMessage() + "\n");

    StackTraceElement[] stackTrace = e.getStackTrace();
    for (StackTraceElement aStackTrace : stackTrace) {
      sb.append(aStackTrace.toString()).append("\n");
    }    
    sb.append("\n");
    return sb;
  }

  /**
   * Get the licensed features to configure the CSD 
   */
  private static void getLicensedFeatures() {
    // Illegal license configuration, treat no licensed features as invalid
    if (LicenseManager.getInstance().isActivator()) {
      // Nothing is added here, so isLicenseValid then rejects the configuration as empty.
      logger.warn("Illegal license configuration detected with Activator enabled");
      return;
    }
    // Interchange is mandatory for all other licensed features
    if (LicenseManager.getInstance().isCsosLicensed()) {
      licensedFeatures.add("interchange");
      if (LicenseManager.getInstance().isEnabled( "csosOrderSigning")) {
        licensedFeatures.add("csosOrderSigning");
      }
    } else if (LicenseManager.getInstance().isTeLicensed()) {
      licensedFeatures.add("interchange");
    }
    if (LicenseManager.getInstance().isB2BiLicensed()) {
      licensedFeatures.add("b2bi");
    }
    if (LicenseManager.getInstance().isWebTraderLicensed()) {
      licensedFeatures.add("webtrader");
    }
    
    if (LicenseManager.getInstance().isEpedigreeLicensed()) {
      licensedFeatures.add("ePedigree");
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Licensed features with Passport privileges in CSD file: "+licensedFeatures.toString());
    }
  } 
  
  ///////////////////////////////////////////////////////////////
  //Please modify this method to add more compatibility checks///
  ///////////////////////////////////////////////////////////////
  /**
   * Check if the license is valid (eg do not allow invalid combinations to be configured)
   */
  private static boolean isLicenseValid() {
    // Rules: at least one feature, "interchange" must be present, and csosOrderSigning may not be
    // combined with b2bi.
    if (licensedFeatures.isEmpty()) {
      logger.error("There were no valid licensed features detected");
      return false;
    }
    if (!licensedFeatures.contains("interchange")) {
      logger.error("Interchange is a required license feature but was not detected in the license");
      return false;
    }
    if (licensedFeatures.contains("csosOrderSigning") && licensedFeatures.contains("b2bi")) {
      logger.error("Illegal license combination: Cannot configure CSOS and B2Bi");
      return false;
    }
    return true;
  } 
  
  /////////////////////////////////////////////////////////
  //Please modify this method to add more unlicensed features///
  /////////////////////////////////////////////////////////
  private static void removeUnLicensedPermissions() {
    // Each feature missing from licensedFeatures adds its permission prefixes to this list. The
    // list is then removed both from Resource names and from Privilege resource attributes.
    ArrayList<String> listOfPermissions = new ArrayList<String>();

    if (!licensedFeatures.contains("csosOrderSigning")) {
      if (logger.isDebugEnabled()) {
        logger.debug("Removing CSOS permissions from CSD");
      }
      listOfPermissions.add("ui:csos.approveOrders");
    } 
    
    if (!licensedFeatures.contains("webtrader")) {
      if (logger.isDebugEnabled()) {
        logger.debug("Removing WebTrader permissions and PreDefined Role from CSD");
      }  
      listOfPermissions.addAll(Arrays.asList("ui:webtrader.manage", "ui:webtrader.manage.passwords", "ui:webtraderuser.login"));
      // The WebTrader predefined role is removed along with its permissions, by the same
      // exact-or-prefix match.
      Element parentElement = csdDocument.getRootElement().element("PreDefinedRoleDefinition");
      removeElement(parentElement,"PreDefinedRole","name","WebTrader_SSO_Role");
    } 
    
    if (!licensedFeatures.contains("b2bi")) {
      if (logger.isDebugEnabled()) {
        logger.debug("Removing B2Bi permissions from CSD");
      }
      listOfPermissions.addAll(Arrays.asList("ui:b2bi", "ui:viewApplications", "ui:manageApplications", "ui:mapdeployer"));;
    }
    
    if (!licensedFeatures.contains("ePedigree")) {
      if (logger.isDebugEnabled()) {
        logger.debug("Removing ePedigree permissions from CSD");
      }
      listOfPermissions.add("ui:pedigree");
    } 
    
    // With every feature licensed, the list is empty and the CSD is written unchanged.
    if (listOfPermissions.size() > 0) {
      // Convert the list of permissions into an array
      String[] permissions = new String[listOfPermissions.size()];
      permissions = listOfPermissions.toArray(permissions);

      remove(permissions, "ResourceDefinition", "Resource", "name");
      remove(permissions, "PrivilegeDefinition", "Privilege", "resource");
    }
  }

  /**
   * Remove resource permissions that begin with the passed in resources and elements
   */
  private static void remove(String[] permissions, String parentName, String childName, String attributeName) {
    Element parentElement = csdDocument.getRootElement().element(parentName);
    for (String permission : permissions) {
      removeElement(parentElement, childName, attributeName, permission);
    }
  }

  /**
   * Remove XML elements that begin with the passed in aValue
   */
  private static void removeElement(Element parentElement, String childName, String attributeName, String aValue) {
    for (Iterator iter = parentElement.elements(childName).iterator(); iter.hasNext();) {
      Element childElement = (Element)iter.next();
      Attribute attribute = childElement.attribute(attributeName);
      // Every matching child is removed, not only the first.
      if (shouldRemoveElement(attribute, aValue)) {
        parentElement.remove(childElement);
      }
    }
  }
  
  /**
   * Determines if the XML element should be removed
   */
  private static boolean shouldRemoveElement(Attribute attribute, String aValue) {
    // Matching is by equality ignoring case, or by a case-sensitive prefix. For example, "ui:b2bi"
    // also removes "ui:b2bi.view". Null attributes, values or patterns never match.
    return attribute != null && attribute.getValue() != null && aValue != null
           && (aValue.equalsIgnoreCase(attribute.getValue()) || attribute.getValue().startsWith(aValue));
  }

  /**
   * Read in CSD file
   */
  private static void readCsdFile() throws FileNotFoundException, DocumentException {
    SAXReader saxReader;        
    InputStream in = null;
    try {     
      if (logger.isDebugEnabled()) {
        logger.debug("Reading CSD file from : "+ CSD_FILE);
      }  
      in = new FileInputStream(CSD_FILE);
      saxReader = new SAXReader();
      // Each call replaces csdDocument with a fresh parse of CSD_FILE, so pruning always starts
      // from the unmodified file.
      csdDocument = saxReader.read(in);
    } finally {
      // Runs even when parsing fails, so the file handle is not left open.
      IoUtil.close(in);
    }
  }
 
  /**
   * Create a licensed CSD -- for Passport self registration
   */
  private static void createLicensedCsdFile() throws IOException {
    XMLWriter output = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Creating licensed CSD file for Passport self registration:"+LICENSED_CSD_FILE);
      }
      
      File licensedCsdFile = new File(LICENSED_CSD_FILE);
      // Any earlier licensed copy is deleted before writing. A failed write can therefore leave no
      // licensed file.
      FileUtil.delete(licensedCsdFile);
      output = new XMLWriter(new FileOutputStream(LICENSED_CSD_FILE)); 
      output.write(csdDocument);
    } finally {
      if ( output != null) {
        // Closing the XMLWriter also finishes the write. It runs even when writing throws.
        output.close();
      }
    }
  }
}

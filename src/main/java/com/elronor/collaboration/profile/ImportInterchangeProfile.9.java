package com.elronor.collaboration.profile;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePointException;
import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.util.PersistenceUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile 
{
  private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);
  
  protected Party             party;

  protected ImportExportDetails               details;
  protected ImportMode                        importMode = ImportMode.IGNORE;
  
  protected ProfileIoUtil                     util;
  
  /**
   * Accumulates across every importAvailableSSLCiphers call on this instance.
   */
  protected Set<String> rejectedAvailableCiphers = new HashSet<String>();

  
  /**
   * Holds the results of the last importGenericFtpSettings call; each call overwrites these
   * fields.
   */
  private String ftpUrl;
  private String ftpInboxDir;
  private String ftpTempFileExtension;
  private boolean ftpUseInbox;
  private boolean ftpUseDebounce;
  
  private void importUserCommands(Element transportElement,
                                  FtpExchangePoint pt)
  {
    Element userCommandsElement = transportElement.element( ProfileConstant.USER_COMMANDS.getValue() );
    if( userCommandsElement == null )
    {
      return;
    }
    
    List<String> userCmds = new ArrayList< String>();
    for(Iterator it = userCommandsElement
             .elementIterator( ProfileConstant.USER_COMMAND.getValue() );
        it.hasNext(); )
    {
      Element cmdElement = (Element)it.next();
      if( cmdElement == null )
      {
        continue;
      }
      String cmd = cmdElement.getText().trim();
      // Commands that are blank after trimming are skipped.
      if( StringUtils.isBlank( cmd ) )
      {
        continue;
      }
      
      if( logger.isDebugEnabled() )
      {
        logger.debug( "Importing FTP user command: " + cmd );
      }
      
      userCmds.add( cmd );
    }

    // With no usable commands, setUserCommands is never called and the exchange point keeps
    // whatever commands it had.
    if( userCmds.size() != 0 )
    {
      pt.setUserCommands( userCmds );
    } 
  }
    
  protected BusinessProtocol[] importSftpCommon( Element transportElement,
                                                 boolean isIntegration, 
                                                 boolean isConsumer,
                                                 String parseType, 
                                                 Element xmlRoutings )
  {
    SftpExchangePoint pt = buildSftpExchangePoint(transportElement, isIntegration, isConsumer);
    if(pt != null )
    {
      BusinessProtocol[] bps = getAndAssociateBizProtocols(isConsumer, pt, parseType,
                                                           xmlRoutings, transportElement,
                                                           isIntegration);
      return processExchangePoints(bps[0].getExchangePoint(), details, importMode);
    }
    else
    {
      //some problem occurs while building the exchange point return limited bizprotocol array
      return new BusinessProtocol[0];
    }

  }

  protected SftpExchangePoint buildSftpExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) 
  {
    SftpExchangePoint pt = new SftpExchangePoint();
    retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);
    
    // Fills the ftp* fields read on the next lines, so it must run first. Passing false gives the
    // "sftp" scheme.
    importGenericFtpSettings( transportElement, false );
    pt.setUrl(ftpUrl);
    pt.setUseInbox(ftpUseInbox);
    pt.setInboxPath(ftpInboxDir);
    pt.setTempFileExtension(ftpTempFileExtension);
    pt.setUseDebounce(ftpUseDebounce);
    
    if( isConsumer )
    {
      importFilter(transportElement, pt);
    }
    
    try
    {
      // Unset attributes fall back to 32768 here. The settings that follow fall back to the
      // exchange point's current values, so its own defaults survive.
      pt.setBlockSize(util.getAttributeIntValue(transportElement,
          ProfileConstant.MAXIMUM_BLOCK_SIZE, 32768));
      pt.setEncodedHostPublicKey(util.getChildElementText(transportElement,
          ProfileConstant.ENCODED_HOST_PUBLIC_KEY, true));
      pt.setIntegration(isIntegration);
    
      pt.setReadTimeout(util.getAttributeSecsValue(transportElement,
          ProfileConstant.READ_TIMEOUT_SECS, pt.getReadTimeout()));
    
      pt.setPreserveFilename(util.getAttributeBoolValue(transportElement, 
                                                    ProfileConstant.PRESERVE_FILENAME,
                                                    pt.preserveFilename()));
      pt.setOverwriteIfDuplicate(util.getAttributeBoolValue(transportElement,
          ProfileConstant.OVERWRITE_IF_DUPLICATE,
          pt.overwriteIfDuplicate()));
      pt.setFixOutputFilenames(util.getAttributeBoolValue(transportElement,
          ProfileConstant.FIX_OUTPUT_FILE_NAMES,
          pt.fixOutputFilenames()));
      
      
      // Must run before the authentication flags below, because hasUsernamePasswordCredentials
      // reads the credentials set here.
      addSecurity(pt, 
                  util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
                  util.getPassword(transportElement),
                  null,
                  null);

      pt.setPublicKeyAuthentication(util.getAttributeBoolValue(transportElement,
          ProfileConstant.PUBLIC_KEY_AUTH, false ) );
      // Defaults to true when the attribute is absent.
      pt.setDeleteAfterDownload( 
          util.getAttributeBoolValue(transportElement, 
              ProfileConstant.DELETE_AFTER_DOWNLOAD, true));
      pt.setHostBasedAuthentication( util.getAttributeBoolValue( transportElement, ProfileConstant.HOST_BASED_AUTH, false ) );
      // Password authentication is on when the attribute says true, or when the attribute is
      // absent and the exchange point already carries a non-blank username. This relies on
      // addSecurity having run first.
      pt.setPasswordAuthentication( 
              util.getAttributeBoolValue(transportElement, 
                  ProfileConstant.PASSWORD_AUTH, false)
                  || 
                  (transportElement.attributeValue(ProfileConstant.PASSWORD_AUTH.getValue()) == null && this.hasUsernamePasswordCredentials( pt )));

      // If no authentication method ended up enabled but a username exists, password
      // authentication is forced on, so an exchange point with a username always keeps at least
      // one method.
      if( this.isEitherPassAuthOrKeypairAuth( pt ) )
      {
        pt.setPasswordAuthentication( true );
      }
      //check if there is anything from attr or element
      String keyUser = util.getChildElementTextTrim(transportElement, ProfileConstant.KEY_USER_NAME_ELEMENT, false);
      // The element form of the key user name takes precedence. The attribute is used only when
      // the element text is blank.
      if(StringUtils.isBlank(keyUser))
      {
        keyUser = transportElement.attributeValue( ProfileConstant.KEY_USER_NAME.getValue() );
      }
      pt.setKeyUserName(keyUser);
    
      addPrivateSecurity(pt, transportElement);
      // Raw consumption properties apply only to consumers whose party is absent or not local.
      if( isConsumer && ( party == null || !party.isLocal() ) )
      {
        addRawConsumptionProperties(pt);
      }
      
      // Boolean.parseBoolean yields false for a missing value or for anything other than "true"
      // (case-insensitive).
      pt.setOverrideSSH(Boolean.parseBoolean(util.getChildElementTextTrim(transportElement, ProfileConstant.OVERRIDE_SSH, false))); 
    
      importSshCipherSuites(transportElement, pt); 
      
      // Integration exchange points never get an owning party.
      if( !pt.isIntegration() && party != null )
      {
        pt.setOwningParty( party );
      }
      
      // Persisting is the last step inside the try, so an SftpExchangePointException thrown
      // earlier leaves nothing persisted here.
      PersistenceUtil.currentEntityManager().persist( pt );
    }
    catch(SftpExchangePointException e)
    {
      this.details.warn("SFTP transport not imported: " + e);
      // A null result makes importSftpCommon return an empty array instead of failing the whole
      // import.
      pt = null;
    }
    return pt;
  }
  
  private boolean isEitherPassAuthOrKeypairAuth( SftpExchangePoint pt )
  {
    return (!pt.isPasswordAuthentication() && !pt.isPublicKeyAuthentication() && !pt.isHostBasedAuthentication() && this.hasUsernamePasswordCredentials( pt ));
  }

  private void importFilter(Element transportElement, SftpExchangePoint pt)
  {
    Element filter = transportElement.element(ProfileConstant.FILTER.getValue());
    pt.setFilterOption(util.getAttributeBoolValue(filter, ProfileConstant.FILTER_CONDITION, false));
    pt.setFilterConditions(util.getChildElementTextTrim(filter, ProfileConstant.FILTER_PATTERN, false));
    pt.setNegativeFilterOption(util.getChildElementBoolValue(filter, 
        ProfileConstant.FILTER_NEGATIVE, false));
  }
  
  /**
   * Imports the selected, available ciphers, to the database. Associates the
   * selected ciphers to the {@link SftpExchangePoint}
   */
  private void importSshCipherSuites( Element transportElement, SftpExchangePoint pt )
  {
    this.importAvailableCiphers(transportElement);
    this.importSelectedCiphers(transportElement, pt);
  }

  /**
   * Persists each available SSH cipher of the transport element that is not yet known.
   **/
  private void importAvailableCiphers( Element transportElement ) 
  {
    Element availableCiphersElement = transportElement.element( ProfileConstant.RESTRICTED_AVAILABLE_SSH_CIPHERS.getValue() );
    if (availableCiphersElement != null)
    {    
      List<Node> availableCipherSuites = availableCiphersElement.elements();
      
      if ( availableCipherSuites != null )
      {
        for ( Node availableSSHCiphersString : availableCipherSuites )
        {
          // Only names not yet stored are persisted. A known name leaves the stored entity
          // untouched.
          if(RestrictedAvailableCiphers.getByName(availableSSHCiphersString.getStringValue()) == null )
          {
            //import the Restricted Available Ciphers element and persist. 
            RestrictedAvailableCiphers cipherObject = new RestrictedAvailableCiphers();
            cipherObject.setCipherSuitesName(availableSSHCiphersString.getStringValue());          
            PersistenceUtil.currentEntityManager().persist( cipherObject );
          }
        }
      }
    }
  }

  /**
   * Imports the selected ciphers and associates them to the
   * {@link SftpExchangePoint}
   **/
  private void importSelectedCiphers(Element transportElement, SftpExchangePoint pt)
  {
    Element selectedSSHCiphersElement = transportElement.element( ProfileConstant.SELECTED_SSH_CIPHERS.getValue() );
    if (selectedSSHCiphersElement != null)
    {

      List<Node> selectedSSHCiphers = selectedSSHCiphersElement.elements();
      if ( selectedSSHCiphers != null )
      {
        for ( Node selectedSSHCiphersString : selectedSSHCiphers )
        {
          // Unlike the SSL path, no FIPS check is applied here. An unknown name becomes a new,
          // unpersisted entity that is attached to the exchange point.
          RestrictedAvailableCiphers cipherObject = RestrictedAvailableCiphers.getByName(selectedSSHCiphersString.getStringValue());
          if ( cipherObject == null )
          {
            cipherObject = new RestrictedAvailableCiphers();
            cipherObject.setCipherSuitesName(selectedSSHCiphersString.getStringValue());            
          }
          pt.addCipherSuite( cipherObject );
        }
      }
    }
  }
  
  /**
   * Imports the Restricted Available Ciphers Suites element and persist.
   * 
   * @param availableCiphersElement 
   *            {@link RestrictedAvailableCipherSuite} element.
   */ 
  protected void importAvailableSSLCiphers(Element availableCiphersElement)
  {
    if ( availableCiphersElement != null )
    {
      List<Node> availableCipherSuites = availableCiphersElement.elements();

      if ( availableCipherSuites != null )
      {
        for ( Node availableSSLCipherSuitesString : availableCipherSuites )
        {
          // Names already known are skipped before any filtering, so a known "_DHE_" cipher is
          // never added to the rejected set. Names without "RSA", or containing "NULL" or "ECDH_",
          // are dropped silently. "TLS_ECDHE_RSA_..." passes this check because it contains
          // "ECDHE_", not "ECDH_".
          if ( RestrictedAvailableCipherSuite.getByName(availableSSLCipherSuitesString.getStringValue()) == null 
            && !isCipherNullOrEcdh(availableSSLCipherSuitesString.getStringValue()) )
          {
            // In FIPS mode, new "_DHE_" names are collected for a warning instead of being
            // persisted.
            if (isFipsUnsupportedCipher(availableSSLCipherSuitesString.getStringValue()))
            {
              rejectedAvailableCiphers.add(availableSSLCipherSuitesString.getStringValue());
              continue;
            }
            // import and persist
            RestrictedAvailableCipherSuite cipherSuitesObject = new RestrictedAvailableCipherSuite();
            cipherSuitesObject.setCipherSuitesName(availableSSLCipherSuitesString.getStringValue());
            PersistenceUtil.currentEntityManager().persist( cipherSuitesObject );
          }
        }
      }
    }
  }

  /**
   * Imports the selected cipher and returns it as a {@link RestrictedAvailableCipherSuite},
   * or null if it is not supported in FIPS mode
   **/
  protected RestrictedAvailableCipherSuite importSelectedSSlCipher(Node selectedSSLCipherSuitesString)
  {
    // A name already known is returned even in FIPS mode. Only an unknown "_DHE_" name gives null.
    RestrictedAvailableCipherSuite cipherSuitesObject = RestrictedAvailableCipherSuite
      .getByName(selectedSSLCipherSuitesString.getStringValue());

    if ( cipherSuitesObject == null )
    {
      if (isFipsUnsupportedCipher(selectedSSLCipherSuitesString.getStringValue()))
      {
        return null;
      }
      // The new object is not persisted here.
      cipherSuitesObject = new RestrictedAvailableCipherSuite();
      cipherSuitesObject.setCipherSuitesName(selectedSSLCipherSuitesString.getStringValue());
    }
    return cipherSuitesObject;
  }

  protected void warnRejectedSelectedCiphers(Set<String> rejectedSelectedCiphers, String transportInfo, boolean emptyOverride)
  {
    // An empty set produces no warning at all. Each rejected name is followed by "; ".
    if (!rejectedSelectedCiphers.isEmpty())
    {
      StringBuilder warnMessage = new StringBuilder("Unsupported FIPS ciphers not imported to the selected list for ");
      warnMessage.append(transportInfo);
      warnMessage.append(": ");
      for (String rejectedCipher : rejectedSelectedCiphers)
      {
        warnMessage.append(rejectedCipher);
        warnMessage.append("; ");
      }
      if (emptyOverride)
      {
        warnMessage.append("\nThere are no more valid ciphers selected for override. Please review configuration for this Transport Server.");
      }
      details.warn(warnMessage.toString());
    }
  }

  private boolean isCipherNullOrEcdh(String cipher)
  {
    // Also returns true for any name without "RSA", not only for NULL or ECDH names.
    return (!cipher.contains("RSA") || cipher.contains("NULL") || cipher.contains("ECDH_"));
  }

  private boolean isFipsUnsupportedCipher(String cipher)
  {
    return Crossworks.getInstance().isFipsMode() && cipher.contains("_DHE_");
  }

  private boolean hasUsernamePasswordCredentials( ExchangePoint ep )
  {
    // Any missing link (security, credentials, username credentials) or a blank username yields
    // false.
    ExchangePointSecurity eps = ep.getExchangePointSecurity();
    if ( eps == null )
    {
      return false;
    }
    Credentials credentials = eps.getCredentials();
    if( credentials == null )
    {
      return false;
    }
    UsernamePasswordCredentials upc = credentials.getUsernamePasswordCredentials();
    return upc != null ? StringUtils.isNotBlank( upc.getUsername() ) : false;
  }
  
  private void importGenericFtpSettings(Element transportElement, boolean isFtp) 
  {
    String host = util.getChildElementTextTrim( transportElement, ProfileConstant.HOST, true );
    String ftpPickupDir = util.getChildElementTextTrim( transportElement, ProfileConstant.PICKUP_DIR, true );
    
    Element tempDirElement = transportElement.element( "TempDir" );
    
    if( tempDirElement == null )
    {
      if( logger.isDebugEnabled() )
      {
        logger.debug( "Expected element missing for FTP transport: TempDir; using defaults" );  
      }
      ftpInboxDir = "inbox";
      ftpUseInbox = true;
    }
    else
    {
      ftpInboxDir = tempDirElement.getText().trim();
      // The text "N/A" is treated like an unnamed directory and falls back to "inbox".
      if( "N/A".equals( ftpInboxDir ) )
      {
        ftpInboxDir = "inbox";
      }
      // Only use="false" turns the inbox off; a missing or other value keeps it on.
      ftpUseInbox = !"false".equals( tempDirElement.attributeValue( "use" ) );
    }    
    
    // Debounce is on only when the pickup directory differs from the inbox directory. For example,
    // pickup "inbox" with no TempDir element gives inbox "inbox", so debounce is off.
    ftpUseDebounce = !ftpPickupDir.equals( ftpInboxDir );
    
    int port = util.getChildElementIntValue( transportElement, ProfileConstant.PORT, 21 );
    
    StringBuilder baseUrl = new StringBuilder(); 
    baseUrl.append( isFtp ? "ftp" : "sftp" )
           .append( "://" )
           .append( host )
           .append( ":" )
           .append( port );

    if( StringUtils.isNotBlank( ftpPickupDir ) )
    {
      baseUrl.append( "/" )
             .append( ftpPickupDir );
    }

    ftpUrl = baseUrl.toString();
    ftpTempFileExtension = util.getChildElementTextTrim( transportElement, ProfileConstant.TEMP_FILE_EXT, false );
    if( ftpTempFileExtension.isEmpty() )
    {
      ftpTempFileExtension = ".tmp";
    }
  }
  
  private BusinessProtocol[] getAndAssociateBizProtocols(boolean isConsumer,
                                                 ExchangePoint pt,
                                                 String parseType,
                                                 Element xmlRoutings, 
                                                 Element transportElement, 
                                                 boolean isIntegration)
  {
    if( logger.isDebugEnabled() )
    {
      logger.debug("in getAndAssociateBizProtocols [" + pt.getFriendlyName() +
                                         "], isConsumer [" + isConsumer + 
                                         "], parseType [" + parseType + 
                                         "], isIntegration [" + isIntegration + "]" );
    }
    // Consumers get pickup parsing rules instead of business protocols, so the caller receives an
    // empty array.
    if( isConsumer )
    {
      // Ignore bizprotocols; set pickup parsing rules.
      util.setPickupParsingRules( pt, parseType, xmlRoutings );
      //return an empty bizprotocol array
      return new BusinessProtocol[0];
    }
    else
    {
      String transportId = transportElement.attributeValue( "transportId" );
      // Integration transports fall back to the raw protocol. Otherwise there is no default.
      String defaultBizProtocol = isIntegration ? ProfileConstant.RAW_PROTOCOL.getValue() : null;
      BusinessProtocol[] bps = getBizProtocols( transportId, defaultBizProtocol );
      addExchangePointToBusinessProtocols( pt, bps, isIntegration );
      return bps;
    }
  }
  
  protected void addExchangePointToBusinessProtocols( ExchangePoint pt, BusinessProtocol[] bps )
  {
    this.addExchangePointToBusinessProtocols( pt, bps, false );
  }

  protected void addExchangePointToBusinessProtocols( ExchangePoint pt, BusinessProtocol[] bps, boolean isIntegration )
  {
    // A null or empty array does nothing, and addBusinessProtocolProperties is not called either.
    if( bps == null || bps.length < 1 )
    {
      return;
    }
    
    // The first protocol takes the given exchange point itself. Its consumption properties are
    // stamped with that protocol's type and version.
    bps[0].setIntegration(isIntegration);
    bps[0].setExchangePoint( pt );
    if(pt.getConsumptionProps() != null)
    {
      pt.getConsumptionProps().setBusinessProtocolType(bps[0].getType());
      pt.getConsumptionProps().setBusinessProtocolVersion(bps[0].getVersion());  
    }
    PersistenceUtil.currentEntityManager().persist( bps[0] );
    PersistenceUtil.currentEntityManager().persist( pt );
    if( logger.isDebugEnabled() )
    {
      logger.debug( "exchange [" + pt.getFriendlyName() + ":" + pt.getTransportType() +
                    "] added to protocol [" + bps[0].getName() + ":" + bps[0].getType() + "]" );
    }
    
    // every further protocol gets its own copy of the exchange point
    for( int i = 1; i < bps.length; i++ )
    {
      // Each further protocol gets its own copy. For example, three protocols mean the original
      // plus two copies, and six persists in total.
      ExchangePoint theCopy = (ExchangePoint)pt.copy();
      bps[i].setIntegration(isIntegration);
      bps[i].setExchangePoint( theCopy );
      PersistenceUtil.currentEntityManager().persist( bps[i] );
      PersistenceUtil.currentEntityManager().persist( theCopy );
    }
    addBusinessProtocolProperties();
  }
  
  protected BusinessProtocol[] importMQCommon( Element transportElement, 
                                      boolean isIntegration, 
                                      boolean isConsumer,
                                      String parseType, 
                                      Element xmlRoutings )
  {

    MQSeriesExchangePoint pt = buildMQSeriesExchangePoint(transportElement, isIntegration, isConsumer);
    // The protocol array is not used here. The result comes from processExchangePoints on the
    // built exchange point.
    getAndAssociateBizProtocols(isConsumer, pt, parseType,
                                xmlRoutings, transportElement, isIntegration);
    return processExchangePoints( pt, details, importMode);
  }


}

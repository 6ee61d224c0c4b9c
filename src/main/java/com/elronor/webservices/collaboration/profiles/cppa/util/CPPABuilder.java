package com.elronor.webservices.collaboration.profiles.cppa.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.util.Url;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPAParser;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyId;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportClientSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportServerSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.StatusValueType;
import com.elronor.webservices.soap.security.EncryptionType;
import com.ibm.xml.dsig.KeyInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 *
 * This class creates a CPA (instance of CollaborationProtocolAgreement) that is used
 * during the Self Registration process to represent an agreement between a local
 * party and a remote party.
 * <p/>
 * The CPA is built from a CPA template. The local party information is filled into the
 * template's first PartyInfo and the remote party information into its second PartyInfo.
 * <p/>
 * CPA Template Annotations
 * <p/>
 * The template may contain top level XML comments of the form tag="value" (single or double
 * quotes) with one of the following two tags. If one of them is set, the other must be set too.
 * <pre>
 * &#64;CycloneCPATemplate-ExternalSSLTerminationCertificate="cert id"
 *     The certId of a Certificate element in the template. That certificate is used as the
 *     local SSL server certificate instead of the community's own.
 *
 * &#64;CycloneCPATemplate-ExternalSSLTerminationEndpoint="URL"
 *     An HTTPS URL, for example of a load balancer that terminates the SSL connection.
 *     It is used as the only local transport endpoint.
 *
 *     An example:
 *     &lt;!-- &#64;CycloneCPATemplate-ExternalSSLTerminationCertificate="ABC" --&gt;
 *     &lt;!-- &#64;CycloneCPATemplate-ExternalSSLTerminationEndpoint="https://gateway.example/receive/quote" --&gt;
 * </pre>
 */
public class CPPABuilder {
   /*
   * Cyclone Specific CPA Template Annotation Tag.
   * A CPA Template comment can contain this
   * Externally-Specified SSL Certificate Annotation containing a reference to a certificate
   * specified in the CPA Template used for this CPABuilder object.
   */
   public static final String CYCLONE_CPA_TEMPLATE_COMMENT_SSL_CERT_TAG = "@CycloneCPATemplate-ExternalSSLTerminationCertificate";

   /*
   * Cyclone Specific CPA Template Annotation Tag.
   * A CPA Template comment can contain this
   * Externally-Specified SSL Endpoint Annotation containing an HTTPS URL to an external
   * SSL Termination device like a switch or an SSL accelerator.
   */
   public static final String CYCLONE_CPA_TEMPLATE_COMMENT_SSL_ENDPOINT_TAG = "@CycloneCPATemplate-ExternalSSLTerminationEndpoint";

   private CollaborationProtocolAgreement cpa;
   private String templatePath;
   private String templateName;
   /**
    * After construction these two are either both null or both set; see
    * setCPATemplateCycloneCommentTags.
    */
   private String externalSSLTerminationCertRef = null;
   private String externalSSLTerminationEndpoint = null;
   /**
    * The template certificate named by externalSSLTerminationCertRef, from whichever PartyInfo
    * holds it; null when no external SSL termination is set.
    */
   private Certificate externalSSLTerminationCert = null;
   /**
    * Set only by the URL constructor; the annotation lookup reads the template from it.
    */
   private URL templateUrl = null;
   /**
    * Created on first use and reused for both annotation lookups, each of which reads the template
    * again.
    */
   private SAXReader saxReader = null;

   /**
    * Constructor
    * @param templatePath File path to the location of the CPA template to be used
    * @throws CPPABuilderException
    */
   public CPPABuilder( String templatePath ) throws CPPABuilderException {
      try {
         // templatePath must be assigned before parseCpaTemplate runs, because the annotation
         // lookup reads the template through this field.
         this.templatePath = templatePath;
         // templateName is only used by createCPAId, as the fallback when the template has no
         // cpaId.
         this.templateName = getTemplateFilename( templatePath );
         parseCpaTemplate( new FileInputStream( templatePath ) );
      } catch( Exception e ) {
         throw new CPPABuilderException( e );
      }
   }

   /**
    * Constructor
    * @param templatePath URL path to the location of the CPA template to be used
    * @throws CPPABuilderException
    */
   public CPPABuilder( URL templatePath ) throws CPPABuilderException {
      try {
         this.templateUrl = templatePath;
         this.templateName = getTemplateFilename( templatePath.getFile() );
         parseCpaTemplate( templatePath.openStream() );
      } catch( Exception e ) {
         throw new CPPABuilderException( e );
      }
   }

   /**
    * This method extract the CPA Template found at the specified input stream
    * @param stream Input stream of CPA XML template located at templatePath
    * @throws CPPABuilderException
    * 
    */
   protected void parseCpaTemplate( InputStream stream ) throws CPPABuilderException {
      try {
         CPAParser parser = new CPAParser( stream, true );
         this.cpa = parser.getCPA();
         setCPATemplateCycloneCommentTags();
      } catch( Exception e ) {
         throw new CPPABuilderException( e );
      }
   }

   /**
    * This method checks for relevant cyclone comment tags and sets them
    * @throws CPPABuilderException 
    */
   private void setCPATemplateCycloneCommentTags() throws CPPABuilderException {
      externalSSLTerminationCertRef = getCPATemplateSpecialCommentValue( CYCLONE_CPA_TEMPLATE_COMMENT_SSL_CERT_TAG );
      externalSSLTerminationEndpoint = getCPATemplateSpecialCommentValue( CYCLONE_CPA_TEMPLATE_COMMENT_SSL_ENDPOINT_TAG );
      // Both tags absent means no external SSL termination. Exactly one present is rejected, so
      // afterwards the two fields are either both null or both set.
      if( (externalSSLTerminationCertRef == null && externalSSLTerminationEndpoint != null) ||
            (externalSSLTerminationEndpoint == null && externalSSLTerminationCertRef != null) ) {
         throw new CPPABuilderException( "If an external SSL termination setup is specified in the " +
               "CPA template, then the CPA must have valid " +
               "@CycloneCPATemplate-ExternalSSLTerminationCertificate and " +
               "@CycloneCPATemplate-ExternalSSLTerminationEndpoint tags. Either one of the two was not set correctly." );
      }

      if( externalSSLTerminationEndpoint != null && !new Url( externalSSLTerminationEndpoint ).isHttps() ) {
            throw new CPPABuilderException( "If you make use of the CPA template annotations " +
               "you must use a HTTPS exchange point @CycloneCPATemplate-ExternalSSLTerminationEndpoint tag." );
      }

      // lets make sure the cpa template contains the certificate
      if( externalSSLTerminationCertRef != null ) {
         // The referenced certificate may be in any PartyInfo of the template. It is kept here for
         // fillInCertificates.
         for( Object party : this.cpa.getPartyInfos() ) {
            externalSSLTerminationCert = ((PartyInfo)party).getCertificate( externalSSLTerminationCertRef );
            if( externalSSLTerminationCert != null ) {
               break;
            }
         }
         if( externalSSLTerminationCert == null ) {
            throw new CPPABuilderException( "The certificate referenced in \"" + externalSSLTerminationCertRef +
                  "\" of the CPA template could not be found in the CPA template. Please make sure the reference " +
                  "is pointing to a valid certificate." );
         }
      }
   }

   /**
    * This method looks at the top level comment nodes of the template CPA
    * looking for a comment matching the flag value. If it matches, this method
    * parses its value and returns the value in between the quotes.
    * Make sure if you use this method that the comment tag conforms to
    * flagTag="comment value"
    * Make sure you use single or double quotes around the value.
    * @param flag the annotation tag to look for
    * @return the quoted value of the tag, or null if no comment contains it
    */
   private String getCPATemplateSpecialCommentValue( String flag ) throws CPPABuilderException {
      if( saxReader == null ) {
            saxReader = new SAXReader();
      }
      Document doc = null;
      try {
         // External general and parameter entities are not resolved while the template comments
         // are read.
         saxReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         saxReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
         // The template is read again, separately from the stream that CPAParser consumed: from
         // templateUrl when the URL constructor was used, otherwise from templatePath as a local
         // file path.
         doc = templateUrl != null ? saxReader.read( templateUrl ) : saxReader.read( new File( templatePath ) );
      } catch( Exception e ) {
         throw new CPPABuilderException( "Unable to retrieve the CPA template. " + e.toString() );
      }
      // Both quote characters are accepted on either side, so 'ABC" also matches. The greedy group
      // runs to the last quote in the comment, and matches() must cover the whole comment text.
      // Because '.' does not match line breaks here, a tag in a comment that spans several lines
      // is not found. The flag is put into the pattern unescaped; the two tag constants contain no
      // regex metacharacters. Example: the comment text '
      // @CycloneCPATemplate-ExternalSSLTerminationCertificate = "ABC" ' yields ABC.
      Pattern pattern = Pattern.compile( ".*" + flag + "\\s*=\\s*['\"](.*)['\"].*" );
      Matcher matcher = null;
      // Evaluated against the Document, "comment()" selects only comments outside the root
      // element; comments nested inside CPA elements are ignored.
      List comments = doc.selectNodes( "comment()" );
      for( Object comment : comments ) {
         matcher = pattern.matcher( ((Comment)comment).getText() );
         if( matcher.matches() ) {
            // The first top-level comment that matches wins; later comments with the same tag are
            // ignored.
            return matcher.group( 1 );
         }
      }
      return null;
   }

   /**
    * This is the primary method for constructing a CPA that can be used during
    * SelfRegestrationClient and SelfRegistrationServer operations.
    * <p/>
    * This method uses the LocalParty object and the SelfRegistrationInfo object
    * to create a CPA that can be used and exchanged during the Self Registration process.
    *
    * @param localParty       The LocalParty of the Crossworks MFT Community that will be used to generate the CPA
    * @param remoteParty      The SelfRegistrationInfo object of the Partner with whom the CPA will define an agreement
    * @return a CollaborationProtocolAgreement object that can be included in a SelfRegistrationClientRequest or a
    *         SelfRegistrationClientResponse
    * @throws CPPABuilderException generic build exception class for the CPABuilder class
    */
   public CollaborationProtocolAgreement buildCPA( LocalParty localParty, SelfRegistrationInfo remoteParty )
         throws CPPABuilderException {
      if( localParty == null ) throw new CPPABuilderException( "localParty is null" );
      if( remoteParty == null ) throw new CPPABuilderException( "remoteParty is null" );
      if( StringUtil.isNullEmptyOrBlank( remoteParty.getPartyName() ) )
         throw new CPPABuilderException( "remoteParty.partyName is null or empty" );

      // Order matters. setCPAId reads the template's cpaId before overwriting it. The local
      // PartyInfo must be filled before the remote one, because fillInLocalPartyInfo may reduce
      // the list to the template's first two entries, and fillInRemotePartyInfo then takes index
      // 1.
      setCPAId( localParty, remoteParty );

      setStatus();

      fillInLocalPartyInfo( localParty );

      fillInRemotePartyInfo( remoteParty );

      // The builder's own cpa field is returned and changed in place. A second buildCPA call works
      // on the already filled agreement and finds PartyInfos by their new party names.
      return cpa;
   }

   /**
    * Extracts the filename from the templatePath
    */
   private String getTemplateFilename( String templatePath ) {
      String filename = templatePath;
      if( !StringUtil.isNullEmptyOrBlank( templatePath ) ) {
         // The pattern is a single backslash, so Windows separators become '/'. Example:
         // C:\tpl\quote.xml gives quote. Only when a separator exists and a dot follows it is the
         // name shortened; quote.xml with no directory is returned unchanged.
         String scrubbed = new Regex( "\\\\", "/" ).apply( templatePath );
         int lastSep = scrubbed.lastIndexOf( "/" );
         if( lastSep != -1 && lastSep < scrubbed.length() + 1 ) {
            String temp = scrubbed.substring( lastSep + 1 );
            if( temp != null ) {
               int dot = temp.lastIndexOf( "." );
               if( dot != -1 && dot < temp.length() + 1 ) {
                  filename = temp.substring( 0, dot );
               }
            }
         }
      }
      return filename;
   }

   /**
    * The Cyclone implementation of the SelfRegistration process only allows for unique CPAs between a local
    * party and a remote party.
    * <p/>
    * The cpaID is produced in the following format
    * localPartyName_remotePartyName_templateCpaId_cpa
    * (the template file name is used when the template has no cpaId). If CPAs already exist for the
    * two parties, a counter is appended until the cpaID is unique.
    *
    * @throws CPPABuilderException
    */
   protected void setCPAId( LocalParty localParty, SelfRegistrationInfo remoteParty ) throws CPPABuilderException {
      try {
         // don't leave a trailing _ when no template name is set
         StringBuilder cpaId = new StringBuilder( createCPAId( cpa.getCpaId(), localParty, remoteParty ) );

         //Query Cpa.getCpa() during each iteration of the loop to ensure the cpa is unique 
         String[] cpaIds = CPPAUtil.getCPAIdsForParties( localParty, remoteParty.getPartyName() );

         //if there is a cpa for this remote party and local party, increment count and 
         //append count to cpaId until unique cpaId generated
         if( cpaIds.length > 0 ) {
            //starting count would be 1 plus existing cpas for this local and remote party
            int count = cpaIds.length+1;
            int baseLength = cpaId.length();
            // The counter starts one past the number of CPAs already recorded for the two parties.
            // Example: two existing CPAs for Acme_Corp_Beta_T1_cpa give a first try of
            // Acme_Corp_Beta_T1_cpa3.
            do{
              cpaId.setLength( baseLength );
              cpaId.append( count );
              count++;
            } while( Cpa.getCpa( cpaId.toString() )!=null );        
         }
         cpa.setCpaId( cpaId.toString() );
      } catch( Exception e ) {
         throw new CPPABuilderException( "setCPAId caught Exception: " + e.getMessage(), e );
      }
   }

   private String createCPAId( String templateCpaId, LocalParty localParty, SelfRegistrationInfo remoteParty ) {
      StringBuilder buf = new StringBuilder();
      buf.append( normalizePartyName( localParty.getPartyName() ) );
      buf.append( "_" );
      buf.append( normalizePartyName( remoteParty.getPartyName() ) );
      // The template cpaId takes precedence over the template file name; with neither set the id
      // is just local_remote_cpa.
      if( !StringUtil.isNullEmptyOrBlank( templateCpaId ) ) {
         buf.append( "_" ).append( templateCpaId );
      } else if( !StringUtil.isNullEmptyOrBlank( templateName ) ) {
         buf.append( "_" ).append( templateName );
      }
      buf.append( "_cpa" );
      return buf.toString();
   }

   protected void setStatus() {
      // The status is always set to agreed, whatever the template says.
      cpa.setStatus( StatusValueType.STATUS_AGREED );
   }

   /**
    * this call will coalese the LocalParty information into the PartyInfo object
    * containing the local trading partner entity information
    * <p/>
    * NOTE: if the CPA has no PartyInfo with the local party name, the "first" partyInfo object from the
    * parsed cpa template file is used and its party name is changed to the local party name
    *
    * @param localParty the local CyclonePartner object to be used as the local tradingPartner information for this CPA
    * @throws CPPABuilderException
    */
   protected void fillInLocalPartyInfo( LocalParty localParty ) throws CPPABuilderException {

      try {
         // first check to see if the local PartyInfo has already be created
         PartyInfo partyInfo = cpa.getPartyInfo( localParty.getPartyName() );
         if( partyInfo == null ) {
            // if not then we get the "first" PartyInfo object we parsed from the CPA template file
            // and overwrite the partyName with the localParty partyName
            partyInfo = cpa.getPartyInfo( 0 );
            // set it first then add it back in after all the others removed
            PartyInfo remotePartyInfo = cpa.getPartyInfo( 1 );
            //possible to have many localPartyInfos in a CPA template so re-initialize CPA
            cpa.removeAllPartyInfos();
            partyInfo.setPartyName( localParty.getPartyName() );
            // Re-added in this order, so the local PartyInfo is at index 0 and the remote one at
            // index 1 afterwards.
            cpa.addPartyInfo( partyInfo );
            cpa.addPartyInfo( remotePartyInfo );
         }
         // now fill in this PartyInfo with the appropriate values
         fillInPartyIds( partyInfo, localParty );
         // Transports are filled before certificates because the certificate steps use
         // containsSSLTransport and update the TransportClientSecurity and TransportServerSecurity
         // elements that buildTransport creates.
         fillInPartyRefs( partyInfo, localParty.getPartyName() );
         fillInTransports( partyInfo, localParty );
         fillInCertificates( partyInfo, localParty );
      } catch( CPPABuilderException cb ) {
         throw cb;
      } catch( Exception e ) {
         throw new CPPABuilderException( "fillInLocalPartyInfo caught Exception: " + e.getMessage(), e );
      }
   }

   /**
    * This call will coalese the SelfRegistrationInfo information into the remote trading partner entity information
    * <p/>
    * This presumes that the second partyinfo is the Remote Trading Partner party info object
    *
    * @param remoteParty The SelfRegistrationInfo of the Partner trading in this CPA agreement
    * @throws CPPABuilderException
    */
   protected void fillInRemotePartyInfo( SelfRegistrationInfo remoteParty ) throws CPPABuilderException {

      try {
         // first check to see if the remote PartyInfo has already be created
         PartyInfo partyInfo = cpa.getPartyInfo( remoteParty.getPartyName() );
         if( partyInfo == null ) {
            partyInfo = cpa.getPartyInfo( 1 );
            // Removed under its template name before renaming, then added back under the remote
            // party name, which moves it to the end of the list.
            cpa.removePartyInfo( partyInfo.getPartyName() );
            partyInfo.setPartyName( remoteParty.getPartyName() );
            cpa.addPartyInfo( partyInfo );
         }
         fillInPartyIds( partyInfo, remoteParty );
         fillInPartyRefs( partyInfo, remoteParty.getPartyName() );
         fillInTransports( partyInfo, remoteParty );
         fillInCertificates( partyInfo, remoteParty );
      } catch( CPPABuilderException cb ) {
         throw cb;
      } catch( Exception e ) {
         throw new CPPABuilderException( "fillInRemotePartyInfo caught Exception: " + e.getMessage(), e );
      }
   }

   ////////////// Fill In Party Specific Methods for both PartyInfo types /////////////////////
   protected void fillInPartyIds( PartyInfo partyInfo, LocalParty localParty ) {
      // Template PartyIds are discarded and replaced with the local party's routing ids, keeping
      // their id and type.
      partyInfo.removeAllPartyIds();
      for( RoutingId routingId : localParty.getRoutingIds() ) {
         partyInfo.addPartyId( new PartyId( routingId.getId(), routingId.getType() ) );
      }
   }

   protected void fillInPartyIds( PartyInfo partyInfo, SelfRegistrationInfo remoteParty ) {
      // The remote party's PartyId objects are added as they are, replacing all template PartyIds.
      partyInfo.removeAllPartyIds();
      for( PartyId partyId : remoteParty.getPartyIds() ) {
         partyInfo.addPartyId( partyId );
      }
   }

   /**
    * The OASIS spec states:    "The <PartyRef> provides a binding between the party name
    * and a directory mechanism"
    * <br/>
    * If the PartyInfo has no partyRef yet, one of the form http://<partyName> is added,
    * using the party name of the PartyInfo.
    */
   protected void fillInPartyRefs( PartyInfo partyInfo, String partyName ) {
      // Existing template PartyRefs are kept. The new ref uses the PartyInfo's current name, which
      // has already been set to the party name.
      if( partyInfo.getPartyRefs().size() == 0 ) {
         partyInfo.addPartyRef( new PartyRef( "http://" + partyInfo.getPartyName() ) );
      }
   }

   protected void fillInCertificates( PartyInfo partyInfo, LocalParty localParty )
         throws CertificateManagementException, CPPABuilderException {
      Certificate sslCert = null;

      if( externalSSLTerminationCertRef != null ) {
            // external ssl termination is in use, take the template certificate found while
            // parsing so it can be used as the SSL server certificate
         sslCert = externalSSLTerminationCert;
      }

      partyInfo.removeAllCertificates();
      partyInfo.removeAllSecurityDetails();
      String prefix = normalizePartyName( localParty.getPartyName() );
      // The encryption cert goes first, so its call to addSecurityDetailsRefEntry creates the
      // "<prefix>_SecurityDetails" entry that the later certificates join as trust anchors. With
      // prefix Acme_Corp the ids are Acme_Corp_EncryptionCert, Acme_Corp_SSLClientCert,
      // Acme_Corp_SSLServerCert and Acme_Corp_SigningCert.
      fillInEncryptionCert( partyInfo, localParty, prefix );
      fillInClientSSLCert( partyInfo, localParty, prefix );
      fillInServerSSLCert( partyInfo, localParty, prefix, sslCert );
      fillInSigningCert( partyInfo, localParty, prefix );
   }

   /**
    * Adds the local encryption certificate to the partyInfo
    * <p/>
    * Loops through all the docExchange elements
    * and fills in the Receiver Binding which has the digital envelope
    * entry where an encryption certificateRef indicates the encryption certificate
    * to be exchanged during key exchanges for encrypt/decrypt
    *
    * @param partyInfo  the partyInfo object to fill the encryptionCert entry
    * @param localParty the localParty to be referenced as the local community
    * @param certPrefix prefix for the certificate ids
    */
   private void fillInEncryptionCert( PartyInfo partyInfo, LocalParty localParty, String certPrefix )
         throws CertificateManagementException, CPPABuilderException {

      CertificateId encCertId = localParty.getDefaultEncryptionCert();
      if( encCertId == null ) {

         // we don't have an encryption cert for the default community
         if( containsDigitalEnvelope( partyInfo ) ) {
            throw new CPPABuilderException( "CPA Template contains DocExchange/EbxmlReceiverBinding/DigitalEnvelope " +
                  "elements and the Community " + localParty.getPartyName() + " default Encryption certificate is null" );
         }
         // else don't fill in the sections and let the application handle it
      } else {
         // there is a localParty encryption cert
         String certId = certPrefix + "_EncryptionCert";
         addCertificateEntry( partyInfo, encCertId, certId );
         addSecurityDetailsRefEntry( partyInfo, certPrefix, certId );
         ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance( encCertId );
         X509Certificate x509Cert = managedCert.getCertificate();
         // The receiver envelope gets the encryption certificate ref. The sender envelope's
         // security details ref is set to null.
         updateDocExchangesDigEnvelope( partyInfo, x509Cert, certId, null );
      }
   }

   private void fillInClientSSLCert( PartyInfo partyInfo, LocalParty localParty, String certPrefix )
         throws CertificateManagementException, CPPABuilderException {

      // if the local partner is initiating an HTTPS outbound or exchange we must have
      // a certificate sent over during the client handshake
      // so the we will use the LocalParty SSL Certificate
      CertificateId sslCertId = localParty.getDefaultSslCert();
      if( sslCertId == null ) {

         // we do not have a local ssl certificate if we are making an endpoint call
         if( containsSSLTransport( partyInfo ) ) {
            throw new CPPABuilderException( "CPA Template contains SSL Transports and the Community " + localParty.getPartyName() + " default SSL certificate is null" );
         }
         // else don't fill in the sections and let the application handle it
         // if we do not have a outbound there may not be a ssl cert used by the localParty.
      } else {
         // there is a localParty ssl client cert
         String certId = certPrefix + "_SSLClientCert";
         addCertificateEntry( partyInfo, sslCertId, certId );
         addSecurityDetailsRefEntry( partyInfo, certPrefix, certId );
         updateSSLSenderTransport( partyInfo, certId );
      }
   }

   /**
    * adds the config relevant sections to the ssl server terminator
    *
    * @param partyInfo
    * @param localParty
    * @param certPrefix
    * @param cert       derived from CPA Template IF extern SSL Term is indicated
    * @throws CertificateManagementException
    * 
    */
   private void fillInServerSSLCert( PartyInfo partyInfo, LocalParty localParty, String certPrefix, Certificate cert )
         throws CertificateManagementException, CPPABuilderException {
      String certId = certPrefix + "_SSLServerCert";

      if( externalSSLTerminationCertRef != null ) {
         // add the template certificate to be used during the external SSL Termination process
         addCertificateEntry( partyInfo, cert, certId );
      } else {
         // Without external termination, the server certificate comes from the first public ebXML
         // business protocol whose exchange point is enabled and of HTTPS server type. The casts
         // in getSslServerCertId depend on that transport type check.
         CertificateId sslCertId = getSslServerCertId( localParty );
         if( sslCertId == null ) {
            // we don't have a local ssl server cert
            if( containsSSLTransport( partyInfo ) ) {
               throw new CPPABuilderException( "CPA Template contains SSL Transports and the Community " + localParty.getPartyName() + " default SSL Server Certificate is null" );
            }
            // else don't fill in the sections and let the application handle it
            return;
         }

         // otherwise there is a localParty ssl server cert, and we are NOT using an external handler
         addCertificateEntry( partyInfo, sslCertId, certId );
      }

      // if we are using external ssl termination, or  we have a valid local ssl server cert, lets move to add it to the
      // CPA
      addSecurityDetailsRefEntry( partyInfo, certPrefix, certId );
      updateSSLReceiverTransport( partyInfo, certId );
   }

   private CertificateId getSslServerCertId( LocalParty localParty) {
      return getSslServerCertId( getFirstEnabledEbxmlHttps( localParty));
   }

   private Ebxml getFirstEnabledEbxmlHttps(LocalParty localParty) {
      Collection<BusinessProtocol> bps = localParty.getPublicBusinessProtocols();
      Iterator<BusinessProtocol> iter = bps.iterator();
      while( iter.hasNext() ) {
         BusinessProtocol bp = iter.next();
         if( "ebXML".equals(bp.getType()) && bp.getExchangePointIfEnabled() != null
               && HttpsServerExchangePoint.TRANSPORT_TYPE.equals(bp.getExchangePointIfEnabled().getTransportType()))
            return ((Ebxml)bp);
      }
      return null;
   }

   private CertificateId getSslServerCertId( BusinessProtocol bp) {
      if( bp == null ) return null;
      HttpsServerExchangePoint exchangePoint = (HttpsServerExchangePoint)bp.getExchangePointIfEnabled();
      HttpsServerSettings serverSettings = (HttpsServerSettings)exchangePoint.getServerSettings();
      return serverSettings.getCertificateId();
   }

   private void fillInSigningCert( PartyInfo partyInfo, LocalParty localParty, String certPrefix )
         throws CertificateManagementException {

      // there is a localParty signing cert
      CertificateId signCertId = localParty.getDefaultSigningCert();
      // No signing cert is not an error, unlike the encryption and SSL certs. The non-repudiation
      // sections are then left as the template has them.
      if( signCertId != null ) {
         String certId = certPrefix + "_SigningCert";
         addCertificateEntry( partyInfo, signCertId, certId );

         ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance( signCertId );
         X509Certificate x509Cert = managedCert.getCertificate();
         addSecurityDetailsRefEntry( partyInfo, certPrefix, certId );
         updateDocExchangesNonRepudiation( partyInfo, x509Cert, certId, null );
      }
   }

   /**
    * Fills in a single partnerCert entry
    * <p/>
    * This is the crux of a CPA update
    *
    * @param partyInfo
    * @param remoteParty
    * @throws CertificateManagementException
    * 
    */
   protected void fillInCertificates( PartyInfo partyInfo, SelfRegistrationInfo remoteParty )
         throws CertificateManagementException, CPPABuilderException {

      partyInfo.removeAllCertificates();
      partyInfo.removeAllSecurityDetails();
      String prefix = normalizePartyName( remoteParty.getPartyName() );
      // One partner certificate serves every purpose: encryption, non-repudiation and, for an
      // HTTPS URL, the SSL client and server references. Example: partner Beta Inc gets certId
      // Beta_Inc_Cert.
      X509Certificate pubCert = remoteParty.getPublicCertificate();
      if( pubCert == null ) {
         // if we do not find a partner certificate then we must do the following
         // IF any SSL transports go out to an external host there should be a certificate in play
         // if any DigEnvelope exchange element is used, then a certificate is needed (encryption cert)

         if( containsSSLTransport( partyInfo ) ) {
            throw new CPPABuilderException( "CPA Template contains SSL Transports and the Partner " + remoteParty.getPartyName() + " default SSL certificate is null" );
         }
         if( containsDigitalEnvelope( partyInfo ) ) {
            throw new CPPABuilderException( "CPA Template contains DocExchange/EbxmlReceiverBinding/DigitalEnvelope " +
                  "elements and the Partner " + remoteParty.getPartyName() + " default Encryption certificate is null" );
         }
         // else don't fill in the sections and let the application handle it
      } else {

         // the pubCert is the partner cert that will be used for regular outbound encryption ex.
         String certId = prefix + "_Cert";
         addCertificateEntry( partyInfo, pubCert, certId );
         addSecurityDetailsRefEntry( partyInfo, prefix, certId );
         updateDocExchangesDigEnvelope( partyInfo, pubCert, certId, null );
         updateDocExchangesNonRepudiation( partyInfo, pubCert, certId, null );

         Url url = new Url( remoteParty.getUrl().toExternalForm() );
         // The remote transports are built from the same URL, so SSL security elements exist
         // exactly when this URL is HTTPS.
         if( url.isHttps() ) {
            // the partner certificate is also used for the SSL transports
            updateSSLSenderTransport( partyInfo, certId );
            updateSSLReceiverTransport( partyInfo, certId );
         }
      }
   }

   /*
   * The DocExchange section is where the exchanged "Document" has ebXMLSenderBinding and
   * ebXMLReceiverBinding entries that outline what and how message exchanges occur.
   * Updates the nonRepudiation entries of all receiverBinding and senderBinding entries.
   */
   protected void updateDocExchangesNonRepudiation( PartyInfo partyInfo,
                                                    X509Certificate x509Cert,
                                                    String certId,
                                                    String securityDetailsId ) {

      Collection<DocExchange> docExchanges = partyInfo.getDocExchanges();
      for( DocExchange docExchange : docExchanges ) {
         EbXMLReceiverBinding recBinding = docExchange.getEbXMLReceiverBinding();
         EbXMLSenderBinding sendBinding = docExchange.getEbXMLSenderBinding();
         // The receiver side is given the security details id and the sender side the certificate
         // id. Callers here pass null for the id, so ReceiverNonRepudiation gets a null
         // SigningSecurityDetailsRef.
         fillInReceiverBindingNonRepudiation( recBinding, x509Cert, securityDetailsId );
         fillInSenderBindingNonRepudiation( sendBinding, x509Cert, certId );
      }
   }

   /*
   * Updates the digital envelope entries of all receiverBinding and senderBinding entries
   * in the DocExchanges
   */
   protected void updateDocExchangesDigEnvelope( PartyInfo partyInfo, X509Certificate x509Cert, String certId, String securityDetailsId ) {

      Collection<DocExchange> docExchanges = partyInfo.getDocExchanges();
      for( DocExchange docExchange : docExchanges ) {
         EbXMLReceiverBinding recBinding = docExchange.getEbXMLReceiverBinding();
         EbXMLSenderBinding sendBinding = docExchange.getEbXMLSenderBinding();
         fillInReceiverBindingDigEnvelope( recBinding, certId );
         fillInSenderBindingDigEnvelope( sendBinding, securityDetailsId );
      }
   }

   /**
    * Inspects all DocExchange elements
    * If any contain a ReceiverDigitalEnvelope return true, otherwise return false
    *
    * @param partyInfo
    * @return true if any DocExchange has a ReceiverDigitalEnvelope
    */
   private boolean containsDigitalEnvelope( PartyInfo partyInfo ) {

      boolean hasDigEnv = false;
      Collection<DocExchange> docExchanges = partyInfo.getDocExchanges();
      for( DocExchange docExchange : docExchanges ) {
         // Every DocExchange is expected to have an EbXMLReceiverBinding, since the result is
         // dereferenced without a null check.
         EbXMLReceiverBinding recBinding = docExchange.getEbXMLReceiverBinding();
         if( recBinding.getReceiverDigitalEnvelope() != null ) {
            hasDigEnv = true;
         }
      }
      return hasDigEnv;
   }

   private void fillInReceiverBindingNonRepudiation( EbXMLReceiverBinding recBinding, X509Certificate certificate, String securityDetailsId ) {
      ReceiverNonRepudiation nonRep = recBinding.getReceiverNonRepudiation();
      if( nonRep == null ) return;
      String protocol = nonRep.getProtocol();
      // Any protocol other than XML-DSig is replaced. The hash function is only defaulted when
      // blank, so a template hash is kept. The signature algorithm list is always replaced by one
      // entry.
      if( StringUtil.isNullEmptyOrBlank( protocol ) || !"http://www.w3.org/2000/09/xmldsig#".equals( protocol ) ) {
         nonRep.setProtocol( "http://www.w3.org/2000/09/xmldsig#" );
      }
      String hashFunc = nonRep.getHashFunction();
      if( StringUtil.isNullEmptyOrBlank( hashFunc ) ) {
         nonRep.setHashFunction( "http://www.w3.org/2000/09/xmldsig#sha1" );
      }
      nonRep.setSigningSecurityDetailsRef( securityDetailsId );
      nonRep.removeAllSignatureAlgorithms();
      nonRep.addSignatureAlgorithm( new SignatureAlgorithm( getAlgorithmString( certificate ) ) );
   }

   private void fillInReceiverBindingDigEnvelope( EbXMLReceiverBinding recBinding, String certId ) {
      ReceiverDigitalEnvelope digEnv = recBinding.getReceiverDigitalEnvelope();
      if( digEnv == null ) return;
      String protocol = digEnv.getProtocol();
      // Only a non-XMLENC protocol is replaced, and the protocol version is set only in that case.
      if( StringUtil.isNullEmptyOrBlank( protocol ) || !EncryptionType.getEncryptionType( protocol ).equals( EncryptionType.XMLENC ) ) {
         digEnv.setProtocol( "http://www.w3.org/2001/04/xmlenc#" );
         digEnv.setProtocolVersion( "1.0" );
      }

      digEnv.setEncryptionCertificateRef( certId );
      digEnv.removeAllEncryptionAlgorithms();
      // Any template algorithms are replaced by a single triple-DES CBC entry. 168 is the key
      // strength of three 56-bit DES keys.
      EncryptionAlgorithm encAlg = new EncryptionAlgorithm( AlgorithmIdentifier.des_EDE3_CBC.getAlgorithm().getName() );
      encAlg.setMinimumStrength( 168 );
      encAlg.setOid( AlgorithmIdentifier.des_EDE3_CBC.getAlgorithm().getID() );
      encAlg.setW3c( "http://www.w3.org/2001/04/xmlenc#tripledes-cbc" );
      encAlg.setEnumerationType( "encenum" );
      digEnv.addEncryptionAlgorithm( encAlg );
   }

   /*
    * updates tags that are relevant to a sender nonRepudiation element
    */
   private void fillInSenderBindingNonRepudiation( EbXMLSenderBinding sendBinding, X509Certificate certificate, String certId ) {
      SenderNonRepudiation nonRep = sendBinding.getSenderNonRepudiation();
      if( nonRep == null ) return;
      String protocol = nonRep.getProtocol();
      if( StringUtil.isNullEmptyOrBlank( protocol ) || !"http://www.w3.org/2000/09/xmldsig#".equals( protocol ) ) {
         nonRep.setProtocol( "http://www.w3.org/2000/09/xmldsig#" );
      }
      String hashFunc = nonRep.getHashFunction();
      if( StringUtil.isNullEmptyOrBlank( hashFunc ) ) {
         nonRep.setHashFunction( "http://www.w3.org/2000/09/xmldsig#sha1" );
      }
      nonRep.setSigningCertificateRef( certId );
      nonRep.removeAllSignatureAlgorithms();
      nonRep.addSignatureAlgorithm( new SignatureAlgorithm( getAlgorithmString( certificate ) ) );
   }

   /**
    * Method only fills in if the SenderDigitalEnvelope exists
    *
    * @param sendBinding
    * @param securityDetailsId
    */
   private void fillInSenderBindingDigEnvelope( EbXMLSenderBinding sendBinding, String securityDetailsId ) {
      SenderDigitalEnvelope digEnv = sendBinding.getSenderDigitalEnvelope();
      if( digEnv == null ) return;
      String protocol = digEnv.getProtocol();
      if( StringUtil.isNullEmptyOrBlank( protocol ) || !EncryptionType.getEncryptionType( protocol ).equals( EncryptionType.XMLENC ) ) {
         digEnv.setProtocol( "http://www.w3.org/2001/04/xmlenc#" );
         digEnv.setProtocolVersion( "1.0" );
      }
      digEnv.setEncryptionSecurityDetailsRef( securityDetailsId );
      digEnv.removeAllEncryptionAlgorithms();
      EncryptionAlgorithm encAlg = new EncryptionAlgorithm( AlgorithmIdentifier.des_EDE3_CBC.getAlgorithm().getName() );
      encAlg.setMinimumStrength( 168 );
      encAlg.setOid( AlgorithmIdentifier.des_EDE3_CBC.getAlgorithm().getID() );
      encAlg.setW3c( "http://www.w3.org/2001/04/xmlenc#tripledes-cbc" );
      encAlg.setEnumerationType( "encenum" );
      digEnv.addEncryptionAlgorithm( encAlg );
   }

   /**
    * Matching is by substring of the lower-cased key algorithm name, with rsa checked before dsa.
    * For a key that matches neither, null is returned and passed on to SignatureAlgorithm.
    */
   private String getAlgorithmString( X509Certificate cert ) {

      String sigAlg = null;
      String alg = cert.getPublicKey().getAlgorithm();
      alg = alg.toLowerCase();
      if( alg.contains( "rsa" ) ) {
         sigAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
      } else if( alg.contains( "dsa" ) ) {
         sigAlg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
      }
      return sigAlg;
   }

   /**
    * Builds the local transports.
    * <p/>
    * Without external SSL termination, a transport is added for every public ebXML business protocol
    * of the local party, and the delivery channels use the transport of the first one. An exception is
    * thrown if the local party has no public ebXML business protocol.
    * <p/>
    * With external SSL termination, a single transport is built from the external SSL termination endpoint.
    */
   protected void fillInTransports( PartyInfo partyInfo, LocalParty localParty ) throws CPPABuilderException {
      partyInfo.removeAllTransports();

      if( externalSSLTerminationEndpoint == null ) {
         Collection<BusinessProtocol> bps = localParty.getPublicBusinessProtocols();
         // An empty collection fails here. A collection with no ebXML entry fails in the loop once
         // its last element is reached and nothing was updated.
         if( bps.size() == 0 ) {
            throw new CPPABuilderException( "LocalParty " + localParty.getPartyName() + " must have at least one public ebXML DeliveryExchange configured" );
         }

         // now we/re here we loop through the collection until we get a valid ebxml!!
         Iterator<BusinessProtocol> it = bps.iterator();
         int count = 1;
         boolean updated = false;
         while( it.hasNext() ) {
            BusinessProtocol bp = it.next();
            if( bp.getType().equals( "ebXML" ) ) {
               // Every ebXML protocol adds a transport, whether or not its exchange point is
               // enabled, but only the first one's transport id is written into the delivery
               // channels.
               Transport transport = buildTransport( localParty, bp.getExchangePoint() );
               partyInfo.addTransport( transport );

               //update the delivery exchange for the first ebxml protocol with the transport id
               if( count == 1 ) {
                  updateDeliveryExchangesTransportId( partyInfo, transport.getTransportId() );
                  updated = true;
               }
               count++;
            } else if( !it.hasNext() && !updated ) {
               //throw exception if no more bp's and no ebxml updated
               throw new CPPABuilderException( "LocalParty " + localParty.getPartyName() + " must have at least one public ebXML DeliveryExchange configured" );
            }
         }
      } else {
         // The endpoint was checked to be HTTPS while the template was parsed, so this single
         // transport always carries client and server security elements.
         Transport transport = buildTransport( localParty.getPartyName(), new Url( this.externalSSLTerminationEndpoint ) );
         partyInfo.addTransport( transport );
         updateDeliveryExchangesTransportId( partyInfo, transport.getTransportId() );
      }
   }

   /**
    * This will simply build a CPA transport based on the Url of the partner
    *
    * @param partyInfo
    * @param remoteParty
    */
   protected void fillInTransports( PartyInfo partyInfo, SelfRegistrationInfo remoteParty ) {
      partyInfo.removeAllTransports();
      Transport transport = buildTransport( remoteParty );
      partyInfo.addTransport( transport );
      updateDeliveryExchangesTransportId( partyInfo, transport.getTransportId() );
   }

   protected Transport buildTransport( LocalParty localParty, ExchangePoint ep ) {
      return buildTransport( localParty.getPartyName(), new Url( getURL( ep ) ) );
   }

   private String getURL( ExchangePoint ep ) {
      // For exchange points of the HttpServerExchangePoint type, the transport uses the remote URL
      // rather than the exchange point's own URL.
      return ep instanceof HttpServerExchangePoint ?
            ep.getRemoteUrl() : ep.getUrl();
   }

   protected Transport buildTransport( SelfRegistrationInfo remoteParty ) {
      return buildTransport( remoteParty.getPartyName(), new Url( remoteParty.getUrl().toExternalForm() ) );
   }

   protected Transport buildTransport( String partyName, Url url ) {
      Transport transport = new Transport();
      // Example: party name "Acme Corp" with an https URL gives the transport id Acme_Corp_HTTPS.
      transport.setTransportId( normalizePartyName( partyName ) + "_" + url.getScheme().toUpperCase() );

      TransportSender ts = new TransportSender();
      String protocol = getProtocolElementValue( url );
      String version = getProtocolVersionAttributeValue( url );

      ts.setTransportProtocol( protocol );
      ts.setTransportProtocolVersion( version );

      TransportReceiver tr = new TransportReceiver();
      tr.setTransportProtocol( protocol );
      tr.setTransportProtocolVersion( version );
      // Only the receiver carries the endpoint; the sender carries just protocol and version.
      tr.addEndpoint( new Endpoint( url.getSpec() ) );

      // These empty security elements are what containsSSLTransport and the updateSSL methods
      // later detect and fill in.
      if( url.isHttps() ) {
         ts.setTransportClientSecurity( new TransportClientSecurity() );
         tr.setTransportServerSecurity( new TransportServerSecurity() );
      }
      transport.setTransportSender( ts );
      transport.setTransportReceiver( tr );
      return transport;
   }

   private String getProtocolElementValue( Url url ) {
      // HTTPS is written as protocol HTTP, with the security elements below standing for the SSL
      // layer. Email URLs become SMTP, and any other scheme is written upper-cased. HTTP and HTTPS
      // get version 1.1, everything else 1.0.
      return url.isEmail() ?
            "SMTP" : url.isHttps() ?
                  "HTTP" : url.getScheme().toUpperCase();
   }

   private String getProtocolVersionAttributeValue( Url url ) {
      return url.isHttp() || url.isHttps() ? "1.1" : "1.0";
   }

   /**
    * Update all the existing Transports with the Clientcertificate ref id
    *
    * @param partyInfo
    * @param certId
    */
   protected void updateSSLSenderTransport( PartyInfo partyInfo, String certId ) {
      updateSSLSenderTransport( partyInfo, certId, null );
   }

   protected void updateSSLSenderTransport( PartyInfo partyInfo, String certId, String securityDetailsId ) {
      Collection<Transport> transports = partyInfo.getTransports();
      for( Transport transport : transports ) {
         TransportClientSecurity tcs = transport.getTransportSender().getTransportClientSecurity();
         // Only transports whose sender has client security are touched. The server security
         // details ref is written only when non-blank; otherwise the template value is kept.
         if( tcs != null ) {
            tcs.setClientCertificateRef( certId );
            if( !StringUtil.isNullEmptyOrBlank( securityDetailsId ) ) {
               tcs.setServerSecurityDetailsRef( securityDetailsId );
            }
            tcs.setTransportSecurityProtocol( "SSL" );
            tcs.setTransportSecurityProtocolVersion( "3.0" );
         }
      }
   }

   /*
   * Update All the existing Transports with the appropriate serverCertificate
   */
   protected void updateSSLReceiverTransport( PartyInfo partyInfo, String certId ) {
      updateSSLReceiverTransport( partyInfo, certId, null );
   }

   protected void updateSSLReceiverTransport( PartyInfo partyInfo, String certId, String securityDetailsId ) {
      Collection<Transport> transports = partyInfo.getTransports();
      for( Transport transport : transports ) {
         TransportServerSecurity tss = transport.getTransportReceiver().getTransportServerSecurity();
         if( tss != null ) {
            // Unlike the sender side, the client security details ref is always overwritten, with
            // null when none is given.
            tss.setClientSecurityDetailsRef( securityDetailsId );
            tss.setServerCertificateRef( certId );
            tss.setTransportSecurityProtocol( "SSL" );
            tss.setTransportSecurityProtocolVersion( "3.0" );
         }
      }
   }

   protected boolean containsSSLTransport( PartyInfo partyInfo ) {
      boolean hasSSL = false;
      Collection<Transport> transports = partyInfo.getTransports();
      for( Transport transport : transports ) {
         TransportServerSecurity tss = transport.getTransportReceiver().getTransportServerSecurity();
         TransportClientSecurity tcs = transport.getTransportSender().getTransportClientSecurity();
         // A transport counts as SSL when either its sender or its receiver has a security
         // element.
         if( tss != null || tcs != null ) hasSSL = true;
      }
      return hasSSL;
   }

   protected void updateDeliveryExchangesTransportId( PartyInfo partyInfo, String transportId ) {
      Collection<DeliveryChannel> deliveryChannels = partyInfo.getDeliveryChannels();
      for( DeliveryChannel channel : deliveryChannels ) {
         // All delivery channels share a single transport id; the last call wins.
         channel.setTransportId( transportId );
      }
   }

   /**
    * updates all the deliveryChannels with the appropriate docExchangeId references
    *
    * @param partyInfo
    */
   protected void updateDeliveryExchangesDocExchangeId( PartyInfo partyInfo, String docExchangeId ) {
      Collection<DeliveryChannel> deliveryChannels = partyInfo.getDeliveryChannels();
      for( DeliveryChannel channel : deliveryChannels ) {
         channel.setDocExchangeId( docExchangeId );
      }
   }

   /**
    * Adds the certificate as a trust anchor to the first SecurityDetails entry,
    * creating the entry if there is none, and returns its security id
    */
   protected String addSecurityDetailsRefEntry( PartyInfo partyInfo, String prefix, String certId ) {
      SecurityDetails details = null;
      Iterator sd = partyInfo.getSecurityDetails().iterator();
      // Only the first SecurityDetails entry is used. The prefix is used only when an entry has to
      // be created, and an existing trust anchor with the same certId is not added twice.
      if( sd.hasNext() ) {
         details = (SecurityDetails)sd.next();
         Iterator ta = details.getTrustAnchorCertificateRefs().iterator();
         if( findTrustAnchorMatch( ta, certId ) ) return details.getSecurityId();
         else details.addTrustAnchorCertificateRef( certId );
      } else {
         details = new SecurityDetails();
         details.setSecurityId( prefix + "_SecurityDetails" );
         details.addTrustAnchorCertificateRef( certId );
         partyInfo.addSecurityDetails( details );
      }
      return details.getSecurityId();
   }

   private boolean findTrustAnchorMatch( Iterator trustAnchors, String certId ) {
      while( trustAnchors.hasNext() ) {
         if( certId.equals( trustAnchors.next() ) ) return true;
      }
      return false;
   }

   protected void addCertificateEntry( PartyInfo partyInfo, Certificate cert, String id )
         throws CertificateManagementException {

      // The Certificate element passed in is renamed and attached as it is, keeping its existing
      // KeyInfo.
      cert.setCertId( id );
      partyInfo.addCertificate( cert );
   }

   protected void addCertificateEntry( PartyInfo partyInfo, CertificateId certId, String id )
         throws CertificateManagementException {
      X509Certificate cert = ManagedX509Certificate.getInstance( certId ).getCertificate();
      addCertificateEntry( partyInfo, cert, id );
   }

   protected void addCertificateEntry( PartyInfo partyInfo, X509Certificate x509Cert, String id )
         throws CertificateManagementException {
      KeyInfo keyInfo = KeyInfoWriter.getInstance().buildKeyInfo( x509Cert );

      // An existing entry with the same id is reused, and only its KeyInfo is replaced, so the
      // same certId never appears twice in the PartyInfo.
      Certificate cert = partyInfo.getCertificate( id );
      if( cert == null ) {
         cert = new Certificate();
         cert.setCertId( id );
         partyInfo.addCertificate( cert );
      }
      cert.setKeyInfo( keyInfo );
   }

   /*
    * Holds a compiled pattern and the replacement applied to all of its matches.
    */
   private class Regex {

      private String regex;
      private String replacement;
      private Pattern pattern;

      public Regex( String regex, String replacement ) {
         this.regex = regex;
         this.replacement = replacement;
         this.pattern = Pattern.compile( this.regex );
      }

      public String getRegex() {
         return regex;
      }

      public String getReplacement() {
         return replacement;
      }

      public Pattern getPattern() {
         return pattern;
      }

      public String apply( String input ) {
         // replaceAll treats '$' and '\' in the replacement specially; the replacements used in
         // this class ("/" and "_") contain neither.
         return getPattern().matcher( input ).replaceAll( getReplacement() );
      }

      @Override
      public boolean equals( Object o ) {
         if( this == o ) return true;
         if( !(o instanceof Regex) ) return false;

         Regex regexHolder = (Regex)o;

         // Equality and hash use only regex and replacement; the compiled pattern is derived from
         // regex.
         return regex.equals( regexHolder.regex ) && replacement.equals( regexHolder.replacement );
      }

      @Override
      public int hashCode() {
         int result = regex.hashCode();
         result = 29 * result + replacement.hashCode();
         return result;
      }
   }

   private String normalizePartyName( String partyName ) {
      // Only plain spaces become underscores; other characters, including tabs, are kept. Example:
      // "Acme Corp" becomes Acme_Corp.
      Regex regex = new Regex( " ", "_" );
      return regex.apply( partyName );
   }
}

/*
 * Holds the persisted settings of one SFTP exchange point and checks whether they form a complete
 * configuration. The settings cover the read timeout, inbox and filename handling, the expected
 * host key, the authentication choices, block size, an ordered cipher list and a metadata
 * hierarchy. Public getters and setters route each managed field through a static pcGet/pcSet
 * accessor. That accessor touches the field directly when no OpenJPA StateManager is attached, and
 * otherwise tells the manager first. The manager addresses a field by the superclass's managed
 * field count plus its position in pcFieldNames, and the switch methods, pcClearFields and
 * writeExternal/readExternal all follow that same order.
 */
package com.elronor.collaboration.transport.sftp;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyUtil;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.CredentialsException;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataMappingSupport;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.tradingengine.transport.ftp.FtpConstants;
import com.elronor.tradingengine.transport.sftp.AuthenticationType;
import com.elronor.util.UnitOfTime;
import com.elronor.util.Url;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * This class represents an SFTP exchange point.
 */
@Entity
@Table(name = "SftpExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class SftpExchangePoint extends ExchangePoint implements FtpConstants, CipherSuiteConfigurable,
   MetadataMappingSupport, PersistenceCapable, Externalizable {

   /**
    * The Default value of the SFTP port.
    */
   public static final int DEFAULT_PORT = 22;

   /**
    * The transport type for SFTP.
    */
   public static final String TRANSPORT_TYPE = ExchangePointType.SFTP.name();

   /**
    * The read timeout (in milliseconds).
    */
   @Column(name = "ReadTimeout")
   private long readTimeoutMs = 30000L;

   /**
    * <code>true</code> if filename should be preserved when uploading. <code>false</code> indicates
    * a randomly generated filename should be used.
    */
   @Column(name = "PreserveFilename")
   private boolean preserveFilename = true;

   /**
    * <code>true</code> if files are to be overwritten in case the target file already exists on the
    * server.
    */
   @Column(name = "OverwriteIfDuplicate")
   private boolean overwriteIfDuplicate = false;

   /**
    * <code>true</code> if the exchange point should apply the given filter conditions when
    * consuming messages, <code>false</code> otherwise (in which case all messages are consumed).
    */
   @Column(name = "FilterOption")
   private boolean filterOption = false;

   /**
    * <code>true</code> if the exchange point should apply the given filter conditions negatively,
    * and <code>false</code> otherwise (in which case the given filters are considered positive).
    */
   @Column(name = "NegativeFilterOption")
   private boolean negativeFilterOption = false;

   /**
    * <code>true</code> if debouncing should be used.
    */
   @Column(name = "UseDebounce")
   private boolean useDebounce = true;

   /**
    * Whether or not to fix output filenames.
    */
   @Column(name = "FixOutputFilenames")
   private boolean fixOutputFilenames = false;

   /**
    * <code>true</code> if an intermediate inbox is required.
    */
   @Column(name = "UseInbox")
   private boolean useInbox = true;

   /**
    * The path of the intermediate inbox.
    */
   @Column(name = "InboxPath")
   private String inboxPath = "inbox";

   /**
    * A unique temporary extension to use on inbox files.
    */
   @Column(name = "TempFileExtension")
   private String tempFileExtension = ".tmp";

   /**
    * The expected host public key in base64 encoding.
    */
   @Column(name = "EncodedHostPublicKey")
   private String encodedHostPublicKey;

   /**
    * The condition for filtering.
    */
   @Column(name = "FilterConditions")
   private String filterConditions = DEFAULT_FILTER_CONDITIONS;

   /**
    * Which SSH/SFTP Authentication method will be used for authentication.
    */
   @Column(name = "AuthenticationType")
   @Enumerated(EnumType.STRING)
   private AuthenticationType authenticationType = null;

   /**
    * User name stored for key-based authentication.
    */
   @Column(name = "KeyUserName")
   private String keyUserName = null;

   /**
    * Alias of the private key that lives in the SSH keystore.
    */
   private transient String sshKeyAlias = null;

   /**
    * <code>true</code> if we should attempt PASSWORD authentication.
    */
   @Column(name = "PasswordAuthentication")
   private boolean passwordAuthentication = false;

   /**
    * <code>true</code> if we should attempt PUBLIC KEY authentication.
    */
   @Column(name = "PublicKeyAuthentication")
   private boolean publicKeyAuthentication = false;

   /**
    * <code>true</code> if we should attempt HOST-BASED authentication.
    */
   @Column(name = "HostBasedAuthentication")
   private boolean hostBasedAuthentication = false;

   /**
    * The maximum size of data blocks that can be exchanged with the server.
    */
   @Column(name = "BlockSize")
   private int blockSize = 32768;

   /**
    * true if delete after download, otherwise false
    */
   @Column(name = "DeleteAfterDownload")
   private boolean deleteAfterDownload = true;

   /**
    * override sshCiphers
    */
   @Column(name = "OverrideSSH")
   private boolean overrideSSH;

   /**
    * Ordered cipher entries kept in the SelectedSSHCiphers join table, where the Sequence column
    * preserves list order across loads. New entries are cascaded on persist, and the list is
    * fetched lazily, so code should read it through pcGetciphers, which lets an attached
    * StateManager load it first. It starts as an empty list and becomes null only through
    * pcClearFields.
    */
   @JoinTable(name = "SelectedSSHCiphers", joinColumns = { @JoinColumn(name = "ServerOID") }, inverseJoinColumns = { @JoinColumn(name = "SSHCipherOID") })
   @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
   @OrderColumn(name = "Sequence")
   private List<RestrictedAvailableCiphers> ciphers = new ArrayList<RestrictedAvailableCiphers>();

   /**
    * The metadata hierarchy to use for configuring inbound directories.
    */
   @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
   @Column(name = "MetadataName")
   @CollectionTable(name = "SftpMetadataHierarchy", joinColumns = { @JoinColumn(name = "SftpExchangePointsOID") })
   @OrderColumn(name = "Sequence")
   @ElementDependent(true)
   private List<String> metadataHierarchy = new ArrayList<String>(0);

   /**
    * @return TRANSPORT_TYPE
    */
   @Override
   public String getTransportType() {
      return TRANSPORT_TYPE;
   }

   /**
    * Builds a fresh instance, which starts with the field initializer defaults, and lets copyInto
    * overwrite both the inherited and the SFTP-specific settings with this object's values.
    */
   @Override
   public Object copy() {

      SftpExchangePoint theCopy = new SftpExchangePoint();
      copyInto(theCopy);
      return theCopy;
   }

   /**
    * A null destination is ignored silently. Any other destination that is not an
    * SftpExchangePoint fails with ClassCastException at the cast below, after the superclass has
    * already copied its part. Values are read through this object's getters and written through
    * the destination's pcSet accessors, so a destination attached to a StateManager is told of
    * each change.
    */
   @Override
   public void copyInto(Object destination) {

      if (destination == null) {
         return;
      }

      super.copyInto(destination);

      SftpExchangePoint theCopy = (SftpExchangePoint) destination;
      // The timeout is copied as the raw millisecond count rather than through getReadTimeout, so
      // no UnitOfTime object is created on the way.
      pcSetreadTimeoutMs(theCopy, pcGetreadTimeoutMs(this));
      pcSetoverwriteIfDuplicate(theCopy, overwriteIfDuplicate());
      pcSetpreserveFilename(theCopy, preserveFilename());
      pcSetuseDebounce(theCopy, useDebounce());
      pcSetuseInbox(theCopy, useInbox());
      pcSetinboxPath(theCopy, getInboxPath());
      pcSetfixOutputFilenames(theCopy, fixOutputFilenames());
      pcSettempFileExtension(theCopy, getTempFileExtension());
      pcSetencodedHostPublicKey(theCopy, getEncodedHostPublicKey());

      pcSetpasswordAuthentication(theCopy, isPasswordAuthentication());
      pcSetpublicKeyAuthentication(theCopy, isPublicKeyAuthentication());
      pcSethostBasedAuthentication(theCopy, isHostBasedAuthentication());

      pcSetfilterConditions(theCopy, getFilterConditions());
      pcSetfilterOption(theCopy, shouldFilter());

      pcSetnegativeFilterOption(theCopy, shouldNegativeFilter());

      pcSetauthenticationType(theCopy, getAuthenticationType());
      pcSetkeyUserName(theCopy, getKeyUserName());
      // sshKeyAlias is transient and absent from pcFieldNames, so it has no pcSet accessor and is
      // assigned directly. This is the only path in the class that carries it to another object.
      theCopy.sshKeyAlias = sshKeyAlias;

      pcSetblockSize(theCopy, getBlockSize());
      pcSetdeleteAfterDownload(theCopy, isDeleteAfterDownload());

      // Each cipher entry is duplicated through its own copy method and appended to the
      // destination's list, so the two exchange points do not share one entry object. A
      // destination that already holds ciphers keeps them, with the copies added after them. The
      // null check covers a list that pcClearFields has set to null.
      if (getCipherSuites() != null) {
         for (RestrictedAvailableCiphers restrictedCiphers : getCipherSuites()) {
            theCopy.getCipherSuites().add((RestrictedAvailableCiphers) restrictedCiphers.copy());
         }
      }
      pcSetoverrideSSH(theCopy, isOverrideSSH());
      // The hierarchy is wrapped in a new ArrayList before being handed over, so the destination
      // does not receive the same list object that this exchange point holds.
      pcSetmetadataHierarchy(theCopy, new ArrayList<String>(getMetadataHierarchy()));
   }

   /**
    * @return The read timeout.
    */
   public UnitOfTime getReadTimeout() {

      // The value is stored as a long millisecond count, 30000 by default, that is 30 seconds, and
      // is wrapped in a new UnitOfTime on every call.
      return UnitOfTime.createMilliseconds(pcGetreadTimeoutMs(this));
   }

   /**
    * @return <code>true</code> if filename should be preserved when uploading. <code>false</code>
    *         indicates a randomly generated filename should be used.
    */
   public boolean preserveFilename() {

      return pcGetpreserveFilename(this);
   }

   /**
    * @return <code>true</code> if files are to be overwritten in case the target file already
    *         exists on the server.
    */
   public boolean overwriteIfDuplicate() {

      return pcGetoverwriteIfDuplicate(this);
   }

   /**
    * @return <code>true</code> if the exchange point should apply the filter conditions when
    *         consuming messages, <code>false</code> otherwise (in which case the filter conditions
    *         will be ignored and all messages will be consumed).
    */
   public boolean shouldFilter() {

      // Besides reporting the setting, this flag decides in createFingerprint whether the filter
      // conditions and the negative flag contribute to the fingerprint.
      return pcGetfilterOption(this);
   }

   /**
    * @return <code>true</code> if the exchange point should apply the filter conditions
    *         negatively, <code>false</code> otherwise (in which case the conditions will be
    *         applied in the normal positive sense).
    */
   public boolean shouldNegativeFilter() {

      // Within this class, this flag only affects createFingerprint, and only when shouldFilter is
      // true.
      return pcGetnegativeFilterOption(this);
   }

   /**
    * @return The filter conditions.
    */
   public String getFilterConditions() {

      // Defaults to DEFAULT_FILTER_CONDITIONS, taken from FtpConstants, which this class
      // implements.
      return pcGetfilterConditions(this);
   }

   /**
    * @return <code>true</code> if debouncing should be used.
    */
   public boolean useDebounce() {

      return pcGetuseDebounce(this);
   }

   /**
    * @return Whether or not to fix output filenames.
    */
   public boolean fixOutputFilenames() {

      return pcGetfixOutputFilenames(this);
   }

   /**
    * @return <code>true</code> if an intermediate inbox is required.
    */
   public boolean useInbox() {

      return pcGetuseInbox(this);
   }

   /**
    * @return The path of the intermediate inbox.
    */
   public String getInboxPath() {

      // Defaults to "inbox". isComplete rejects a blank path only while useInbox is true, so a
      // blank path is accepted when the inbox is switched off.
      return pcGetinboxPath(this);
   }

   /**
    * @return The temporary extension used on inbox files.
    */
   public String getTempFileExtension() {

      // setTempFileExtension guarantees a leading dot. Values placed by copyInto, readExternal or
      // the StateManager bypass that setter and come back exactly as stored.
      return pcGettempFileExtension(this);
   }

   /**
    * @return Host public key in base64 encoding
    */
   public String getEncodedHostPublicKey() {

      // isComplete requires this to be non-blank. Non-blank values set through
      // setEncodedHostPublicKey have passed SshKeyUtil verification.
      return pcGetencodedHostPublicKey(this);
   }

   /**
    * @return the authenticationType
    */
   public AuthenticationType getAuthenticationType() {

      // Null until set. The value is persisted by enum constant name, so renaming a constant
      // changes which constant existing rows map to.
      return pcGetauthenticationType(this);
   }

   /**
    * @return the keyUserName
    */
   public String getKeyUserName() {

      // isComplete requires this to be non-blank whenever public key authentication is enabled.
      return pcGetkeyUserName(this);
   }

   /**
    * Returns true if password authentication is allowed.
    * 
    * @return the passwordAuthentication.
    */
   public boolean isPasswordAuthentication() {

      // isComplete requires at least one of the password, public key and host-based flags to be
      // true. All three default to false.
      return pcGetpasswordAuthentication(this);
   }

   /**
    * Returns true if public key authentication is allowed.
    * 
    * @return the publicKeyAuthentication.
    */
   public boolean isPublicKeyAuthentication() {

      return pcGetpublicKeyAuthentication(this);
   }

   /**
    * Returns true if host-based authentication is allowed.
    * 
    * @return the hostBasedAuthentication.
    */
   public boolean isHostBasedAuthentication() {

      return pcGethostBasedAuthentication(this);
   }

   /**
    * @return true if should delete after download, otherwise false
    */
   public boolean isDeleteAfterDownload() {
      return pcGetdeleteAfterDownload(this);
   }

   /**
    * @return Returns the blockSize.
    */
   public int getBlockSize() {

      // Defaults to 32768 bytes, that is 32 KiB.
      return pcGetblockSize(this);
   }

   /**
    * @return The host portion from the exchange point url.
    */
   public String getHostFromUrl() {

      // Each call parses the whole URL from getUrlSpecifically again. Nothing is cached, so a URL
      // change shows up on the next call.
      Url url = new Url(getUrlSpecifically());
      return url.getHost();
   }

   /**
    * @return The port portion from the exchange point url.
    */
   public String getPortFromUrl() {

      Url url = new Url(getUrlSpecifically());
      // The port comes back as text through String.valueOf, so an integer port of 22 becomes "22".
      return String.valueOf(url.getPort());
   }

   /**
    * @return The path from the exchange point url.
    */
   public String getPathFromUrl() {

      Url url = new Url(getUrlSpecifically());
      return url.getPath();
   }

   /**
    * Checks run in a fixed order and return false at the first one that fails. The order is:
    * positive timeout, inbox path when the inbox is used, host key present, private key when
    * public key authentication is on, host in the URL, at least one authentication method, and key
    * user name for public key authentication. Only then is the superclass asked. For example,
    * useInbox true with inboxPath "  " fails at the second check even if everything else is set.
    */
   @Override
   public boolean isComplete() {

      if (pcGetreadTimeoutMs(this) <= 0) {
         return false;
      }
      if (pcGetuseInbox(this) && StringUtils.isBlank(pcGetinboxPath(this))) {
         return false;
      }
      if (StringUtils.isBlank(pcGetencodedHostPublicKey(this))) {
         return false;
      }
      // Because the && short-circuits, isPrivateKeyConfigured and its credential lookup run only
      // when public key authentication is enabled.
      if (isPublicKeyAuthentication() && !isPrivateKeyConfigured()) {
         return false;
      }
      // URL parsing happens here, after the cheaper field checks have already passed.
      if (StringUtils.isBlank(getHostFromUrl()) || StringUtils.isBlank(getPortFromUrl())) {
         return false;
      }
      if (!isPasswordAuthentication() && !isPublicKeyAuthentication() && !isHostBasedAuthentication()) {
         return false;
      }
      if (isPublicKeyAuthentication() && StringUtils.isBlank(pcGetkeyUserName(this))) {
         return false;
      }
      // The inherited completeness check runs last. Any SFTP-level failure above returns false
      // before the superclass is consulted.
      return super.isComplete();
   }

   /**
    * @return true if a private key is configured, false otherwise.
    */
   private boolean isPrivateKeyConfigured() {

      // An exchange point with an owning party counts as configured.
      if (getOwningParty() != null) {
         // With an owning party set, the credentials are not inspected at all.
         return true;
      }

      // check the private key.
      ExchangePointSecurity security = getExchangePointSecurity();
      // Without an owning party, the key must come from this exchange point's own security
      // credentials.
      Credentials credentials = security.getCredentials();
      if (credentials == null) {
         return false;
      }

      // Get the private key.
      PrivateKeyCredentials keyCreds = credentials.getPrivateKeyCredentials();
      if (keyCreds == null) {
         return false;
      }
      // Reading the encoded key can throw CredentialsException. That case, like a blank key,
      // counts as no key configured, so isComplete reports false instead of propagating an error.
      try {
         String privateKey = keyCreds.getEncodedClientPrivateKey();
         if (StringUtils.isNotBlank(privateKey)) {
            return true;
         }
      }
      catch (CredentialsException e) {
         return false;
      }

      return false;
   }

   @Override
   public boolean supportsMultipleMessagesPerConnection() {

      // Returns true unconditionally for SFTP exchange points.
      return true;
   }

   @Override
   public void accept(ExchangePointVisitor visitor) throws VisitException {

      // Double dispatch: the visitor's SFTP-specific method receives this object, so visitors need
      // no type checks of their own.
      visitor.visitSftpExchangePoint(this);
   }

   @Override
   protected int createFingerprint() {

      // The fingerprint is built only from the URL, the user name from the settings and, when
      // filtering is on, the filter conditions plus the negative flag. For example, two exchange
      // points with the same URL and user and filtering off get equal fingerprints even if their
      // conditions differ. Once filtering is on, changing either the conditions or the negative
      // flag changes the value. Timeouts, inbox settings and keys never affect it.
      HashCodeBuilder builder = new HashCodeBuilder().append(getUrl()).append(getUsernameFromSettings());
      if (shouldFilter()) {
         builder.append(getFilterConditions()).append(shouldNegativeFilter());
      }
      return builder.toHashCode();
   }

   @Override
   public String getUrlForDisplay() {

      // A null URL is shown as an empty string, so display code need not handle null.
      return getUrl() == null ? "" : getUrl();
   }

   /**
    * Sets whether this exchange point uses its own list of SSH ciphers.
    * 
    * @param over The overrideSSH flag to set.
    */
   public void setOverrideSSH(boolean over) {
      pcSetoverrideSSH(this, over);
   }

   /**
    * @return the overrideSSH
    */
   public boolean isOverrideSSH() {
      return pcGetoverrideSSH(this);
   }

   /**
    * Returns the list field itself, not a copy, so callers that add or remove entries change this
    * exchange point's cipher configuration directly.
    */
   public List<RestrictedAvailableCiphers> getCipherSuites() {
      return pcGetciphers(this);
   }

   /**
    *
    * @return returns an array of String of ciphers
    */
   public String[] getCiphersAsArray() {
      // Collects one name per non-null entry, in list order, into a new array. A list holding [A,
      // null, B] yields a two-element array with the names of A and B. Changing the returned array
      // does not touch the stored list.
      List<String> restrictedCiphers = new ArrayList<String>();
      for (RestrictedAvailableCiphers restrictedAvailableCiphers : (List<RestrictedAvailableCiphers>) pcGetciphers(this)) {
         if (restrictedAvailableCiphers != null) {
            restrictedCiphers.add(restrictedAvailableCiphers.getCipherSuitesName());
         }
      }
      return restrictedCiphers.toArray(new String[restrictedCiphers.size()]);
   }

   /**
    * This method will add the specified Cipher to the list of ciphers currently associated with the
    * exchange point. An exception will be thrown if the cipher to be added is null.
    *
    *
    */
   @Override
   public boolean addCipherSuite(final CipherSuite cipher) {
      // A null cipher is rejected with IllegalArgumentException before the list is touched. Any
      // CipherSuite that is not a RestrictedAvailableCiphers fails the cast with
      // ClassCastException. No duplicate check is made, and the result is whatever the list's add
      // reports.
      boolean status = false;
      if (cipher == null) {
         throw new IllegalArgumentException("The Cipher cannot be null");
      }
      status = pcGetciphers(this).add((RestrictedAvailableCiphers) cipher);
      return status;
   }

   /**
    * This method will remove the specified cipher from list of ciphers currently associated with
    * exchange point. If the specified cipher is null or cannot be found in the list of ciphers,
    * then the method will return false, else return true.
    *
    *
    */
   @Override
   public boolean removeCipherSuite(final CipherSuite cipher) {
      // Relies on the list's remove(Object), which drops only the first element equal to the
      // argument and returns false when no element matches.
      return pcGetciphers(this).remove(cipher);
   }

   /**
    * This method will remove all ciphers from list of ciphers currently associated with exchange
    * point.
    */
   @Override
   public void clearCipherSuites() {
      // Empties the existing list in place instead of replacing it, so references obtained earlier
      // from getCipherSuites see the empty list.
      pcGetciphers(this).clear();
   }

   /**
    * @return the sshKeyAlias
    */
   public String getSshKeyAlias() {
      // The alias is not persisted and not written by writeExternal. It is lost when the object is
      // reloaded or deserialized, and only copyInto carries it to another instance.
      return sshKeyAlias;
   }

   /**
    * @param sshKeyAlias the sshKeyAlias to set
    */
   public void setSshKeyAlias(String sshKeyAlias) {
      this.sshKeyAlias = sshKeyAlias;
   }

   @Override
   public void setOverrideCipherSuites(boolean override) {
      // Both CipherSuiteConfigurable methods map onto the overrideSSH field, so the interface view
      // and setOverrideSSH/isOverrideSSH always agree.
      setOverrideSSH(override);
   }

   @Override
   public boolean isOverrideCipherSuites() {
      return isOverrideSSH();
   }

   @Override
   public List<String> getMetadataHierarchy() {
      // Once setMetadataHierarchy has run, this returns a non-null list. A list loaded by the
      // StateManager or cleared by pcClearFields is returned as it stands.
      return pcGetmetadataHierarchy(this);
   }

   /**
    * @param metadataHierarchy The metadata hierarchy to use for configuring inbound directories.
    */
   @Override
   public void setMetadataHierarchy(final List<String> metadataHierarchy) {
      // Null is replaced by an empty list, so getMetadataHierarchy does not return null after this
      // call.
      final List<String> localMetadataHierarchy;
      if (metadataHierarchy == null) {
         localMetadataHierarchy = new ArrayList<String>(0);
      }
      else {
         localMetadataHierarchy = metadataHierarchy;
      }

      pcSetmetadataHierarchy(this, localMetadataHierarchy);
      // The change entry stores the list's text form, for example [region, partner] for a
      // two-entry list, or [] when null was passed.
      addChange("setMetadataHierarchy", localMetadataHierarchy.toString());
   }

   @Override
   public boolean doesSupportDirectoryMapping() {

      // Returns true unconditionally. The metadata hierarchy above holds the names used to
      // configure the inbound directories.
      return true;
   }

   /**
    * The timeout is stored as milliseconds, so 45 seconds becomes 45000. A null argument throws
    * NullPointerException before anything is stored. The change entry records the UnitOfTime
    * object itself rather than the millisecond count.
    */
   public void setReadTimeout(UnitOfTime readTimeout) {
      pcSetreadTimeoutMs(this, (int) readTimeout.toMilliseconds());
      addChange("SetReadTimeout", readTimeout);
   }

   public void setPreserveFilename(boolean value) {
      pcSetpreserveFilename(this, value);
      addChange("SetPreserveFilename", value);
   }

   public void setOverwriteIfDuplicate(boolean overwriteIfDuplicate) {
      pcSetoverwriteIfDuplicate(this, overwriteIfDuplicate);
      addChange("SetOverwriteIfDuplicate", overwriteIfDuplicate);
   }

   /**
    * The change entry records the value read back through pcGetfilterOption after the set, rather
    * than the argument.
    */
   public void setFilterOption(boolean option) {
      pcSetfilterOption(this, option);
      addChange("SetFilterOption", pcGetfilterOption(this));
   }

   public void setNegativeFilterOption(boolean option) {
      pcSetnegativeFilterOption(this, option);
      addChange("SetNegativeFilterOption", pcGetnegativeFilterOption(this));
   }

   public void setFilterConditions(String conds) {
      pcSetfilterConditions(this, conds);
      addChange("SetFilterConditions", conds);
   }

   /**
    * Unlike the setters above, this setter and the following ones up to setBlockSize record no
    * change entry.
    */
   public void setUseDebounce(boolean value) {
      pcSetuseDebounce(this, value);
   }

   public void setFixOutputFilenames(boolean value) {
      pcSetfixOutputFilenames(this, value);
   }

   public void setUseInbox(boolean value) {
      pcSetuseInbox(this, value);
   }

   public void setInboxPath(String inboxPath) {
      pcSetinboxPath(this, inboxPath);
   }

   /**
    * Ensures a leading dot: "tmp" is stored as ".tmp", ".part" is kept as is, and an empty string
    * becomes ".". A null argument throws NullPointerException from startsWith.
    */
   public void setTempFileExtension(String tempFileExtension) {
      final String localExtension =
         tempFileExtension.startsWith(".") ?
            tempFileExtension
         :
            "." + tempFileExtension;
      pcSettempFileExtension(this, localExtension);
   }

   /**
    * @param encodedHostPublicKey the host public key in base64 encoding
    */
   public void setEncodedHostPublicKey(String encodedHostPublicKey) throws SftpExchangePointException {
      // Null or blank keys skip verification and are stored as given, which isComplete then
      // reports as incomplete. A non-blank key must pass SshKeyUtil.verifySshPublicKey. If it
      // fails, the exception is thrown before the field is written, so the previous key stays in
      // place.
      if (StringUtils.isNotBlank(encodedHostPublicKey)) {
         try {
            SshKeyUtil.verifySshPublicKey(encodedHostPublicKey);
         }
         catch (SshKeyException e) {
            throw new SftpExchangePointException("Not a RSA or DSA public key." + e);
         }
      }
      pcSetencodedHostPublicKey(this, encodedHostPublicKey);
   }

   /**
    * @param keyUserName the keyUserName to set
    */
   public void setKeyUserName(String keyUserName) {
      pcSetkeyUserName(this, keyUserName);
   }

   /**
    * Sets if password authentication is allowed.
    * 
    * @param passwordAuthentication is allowed.
    */
   public void setPasswordAuthentication(boolean passwordAuthentication) {
      pcSetpasswordAuthentication(this, passwordAuthentication);
   }

   /**
    * Sets if public key authentication is allowed.
    * 
    * @param publicKeyAuthentication is allowed.
    */
   public void setPublicKeyAuthentication(boolean publicKeyAuthentication) {
      pcSetpublicKeyAuthentication(this, publicKeyAuthentication);
   }

   /**
    * Sets if host-based authentication is allowed.
    * 
    * @param hostBasedAuthentication is allowed.
    */
   public void setHostBasedAuthentication(boolean hostBasedAuthentication) {
      pcSethostBasedAuthentication(this, hostBasedAuthentication);
   }

   /**
    * @param deleteAfterDownload if true, the file will be deleted after download. otherwise, it
    *           won't be deleted
    */
   public void setDeleteAfterDownload(boolean deleteAfterDownload) {
      pcSetdeleteAfterDownload(this, deleteAfterDownload);
   }

   /**
    * @param blockSize The blockSize to set.
    */
   public void setBlockSize(int blockSize) {
      // No range check is made, so zero or negative sizes are stored as given.
      pcSetblockSize(this, blockSize);
      addChange("SetBlockSize", blockSize);
   }

   // -------------------------------------------------------------------------
   // Persistence code
   // -------------------------------------------------------------------------

   static Class exchangePointClass;

   /**
    * Class objects used by the static tables below start as null. Each is filled through
    * classForName the first time an initializer needs it and is reused afterwards.
    */
   static Class authenticationTypeClass;

   static Class listClass;

   static Class stringClass;

   /**
    * The number of fields managed by ExchangePoint and its ancestors. A field at position p in
    * pcFieldNames has the absolute index pcInheritedFieldCount + p, so readTimeoutMs, at position
    * 18, sits 18 places after the last inherited field.
    */
   private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();

   /**
    * Names are in alphabetical order, and this order defines every relative index used in the
    * accessors, the switch statements, pcClearFields and the serialized field order. A new field
    * must be inserted here together with its type entry, its flag byte, its switch cases and the
    * count in pcGetManagedFieldCount.
    */
   private static String[] pcFieldNames = new String[] { "authenticationType", "blockSize", "ciphers",
         "deleteAfterDownload", "encodedHostPublicKey", "filterConditions", "filterOption", "fixOutputFilenames",
         "hostBasedAuthentication", "inboxPath", "keyUserName", "metadataHierarchy", "negativeFilterOption",
         "overrideSSH", "overwriteIfDuplicate", "passwordAuthentication", "preserveFilename",
         "publicKeyAuthentication", "readTimeoutMs", "tempFileExtension", "useDebounce", "useInbox" };

   /**
    * One type per name in pcFieldNames, in the same order. Primitives use their TYPE constants and
    * reference types use the cached Class objects, which the ternaries fill on first need.
    */
   private static Class[] pcFieldTypes =
      new Class[] {
         authenticationTypeClass != null ? authenticationTypeClass : (authenticationTypeClass =
               classForName("com.elronor.tradingengine.transport.sftp.AuthenticationType")),
         Integer.TYPE, listClass != null ? listClass : (listClass = classForName("java.util.List")),
         Boolean.TYPE, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
         stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), Boolean.TYPE,
         Boolean.TYPE, Boolean.TYPE,
         stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
         stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
         listClass != null ? listClass : (listClass = classForName("java.util.List")), Boolean.TYPE, Boolean.TYPE,
         Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Long.TYPE,
         stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), Boolean.TYPE,
         Boolean.TYPE };

   /**
    * One flag byte per field in pcFieldNames order, handed to PCRegistry unchanged. The two list
    * fields, ciphers and metadataHierarchy, carry a different value from the other fields.
    */
   private static byte[] pcFieldFlags = new byte[] { 26, 26, 5, 26, 26, 26, 26, 26, 26, 26, 26, 5, 26, 26, 26, 26, 26,
         26, 26, 26, 26, 26 };

   static Class sftpExchangePointClass;

   /**
    * The persistence-capable superclass, recorded so the registry can link this class's fields
    * after ExchangePoint's.
    */
   private static Class pcPCSuperclass = exchangePointClass != null ? exchangePointClass
         : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint"));

   static {
      // Registers this class with OpenJPA's PCRegistry when the class is initialized, passing the
      // field tables, the superclass, the alias "SftpExchangePoint" and a fresh instance. Java
      // runs static initializers in textual order, so this block must stay below pcFieldNames,
      // pcFieldTypes, pcFieldFlags and pcPCSuperclass or it would pass nulls.
      PCRegistry.register(
         (sftpExchangePointClass != null ? sftpExchangePointClass : (sftpExchangePointClass =
            classForName("com.elronor.collaboration.transport.sftp.SftpExchangePoint"))), pcFieldNames,
         pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SftpExchangePoint", new SftpExchangePoint());
   }

   /**
    * A missing class becomes NoClassDefFoundError, an unchecked Error. The static initializers can
    * therefore call this without handling a checked exception, and class initialization fails if a
    * type cannot be found.
    */
   static Class classForName(String name) {

      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   protected transient boolean pcVersionInit;

   public int pcGetEnhancementContractVersion() {

      return 2;
   }

   protected static int pcGetManagedFieldCount() {

      // The 22 must equal the number of entries in pcFieldNames; the two change together.
      return 22 + ExchangePoint.pcGetManagedFieldCount();
   }

   /**
    * Resets every managed field to the Java zero value, not to the declared defaults. For example,
    * readTimeoutMs becomes 0 rather than 30000, useInbox becomes false, and both lists become
    * null. Inherited fields are cleared first by the superclass.
    */
   protected void pcClearFields() {

      super.pcClearFields();

      authenticationType = null;
      blockSize = 0;
      ciphers = null;
      deleteAfterDownload = false;
      encodedHostPublicKey = null;
      filterConditions = null;
      filterOption = false;
      fixOutputFilenames = false;
      hostBasedAuthentication = false;
      inboxPath = null;
      keyUserName = null;
      metadataHierarchy = null;
      negativeFilterOption = false;
      overrideSSH = false;
      overwriteIfDuplicate = false;
      passwordAuthentication = false;
      preserveFilename = false;
      publicKeyAuthentication = false;
      readTimeoutMs = 0L;
      tempFileExtension = null;
      useDebounce = false;
      useInbox = false;
   }

   /**
    * Creates an instance bound to the given StateManager, cleared only when clear is true. Its key
    * fields are then filled from the object id passed as obj through the inherited
    * pcCopyKeyFieldsFromObjectId.
    */
   public PersistenceCapable pcNewInstance(StateManager stateManager, Object obj, boolean clear) {

      SftpExchangePoint newInstance = new SftpExchangePoint();

      if (clear) {
         newInstance.pcClearFields();
      }

      newInstance.pcStateManager = stateManager;
      newInstance.pcCopyKeyFieldsFromObjectId(obj);
      return newInstance;
   }

   /**
    * Same as above, but without an object id, so key fields keep whatever the constructor or the
    * clear left in them.
    */
   public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {

      SftpExchangePoint newInstance = new SftpExchangePoint();

      if (clear) {
         newInstance.pcClearFields();
      }

      newInstance.pcStateManager = stateManager;
      return newInstance;
   }

   /**
    * Converts the absolute index to this class's relative one. A negative result means an
    * inherited field, which is passed to the superclass. For instance, if 40 fields were
    * inherited, index 58 gives relative 18 and readTimeoutMs is loaded through replaceLongField.
    * An index past case 21 throws IllegalArgumentException.
    */
   public void pcReplaceField(int fieldIndex) {

      int relativeFieldIndex = fieldIndex - pcInheritedFieldCount;
      if (relativeFieldIndex < 0) {
         super.pcReplaceField(fieldIndex);
         return;
      }


      switch (relativeFieldIndex) {
         case 0:
            authenticationType = (AuthenticationType) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 1:
            blockSize = pcStateManager.replaceIntField(this, fieldIndex);
            return;
         case 2:
            ciphers = (List) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 3:
            deleteAfterDownload = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 4:
            encodedHostPublicKey = pcStateManager.replaceStringField(this, fieldIndex);
            return;
         case 5:
            filterConditions = pcStateManager.replaceStringField(this, fieldIndex);
            return;
         case 6:
            filterOption = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 7:
            fixOutputFilenames = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 8:
            hostBasedAuthentication = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 9:
            inboxPath = pcStateManager.replaceStringField(this, fieldIndex);
            return;
         case 10:
            keyUserName = pcStateManager.replaceStringField(this, fieldIndex);
            return;
         case 11:
            metadataHierarchy = (List) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
         case 12:
            negativeFilterOption = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 13:
            overrideSSH = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 14:
            overwriteIfDuplicate = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 15:
            passwordAuthentication = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 16:
            preserveFilename = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 17:
            publicKeyAuthentication = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 18:
            readTimeoutMs = pcStateManager.replaceLongField(this, fieldIndex);
            return;
         case 19:
            tempFileExtension = pcStateManager.replaceStringField(this, fieldIndex);
            return;
         case 20:
            useDebounce = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
         case 21:
            useInbox = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
      }
      throw new IllegalArgumentException();
   }

   public void pcReplaceFields(int[] fieldIndices) {

      int numFields = fieldIndices.length;
      // Indices are applied in array order. An invalid one throws midway, leaving the fields
      // before it already replaced.
      for (int i = 0; i < numFields; i++)
         pcReplaceField(fieldIndices[i]);

   }

   /**
    * Mirror of pcReplaceField: hands the current value of the field at the given index to the
    * StateManager through the typed provided call that matches its declared type.
    */
   public void pcProvideField(int fieldIndex) {

      int relativeFieldIndex = fieldIndex - pcInheritedFieldCount;
      if (relativeFieldIndex < 0) {
         super.pcProvideField(fieldIndex);
         return;
      }


      switch (relativeFieldIndex) {
         case 0:
            pcStateManager.providedObjectField(this, fieldIndex, authenticationType);
            return;
         case 1:
            pcStateManager.providedIntField(this, fieldIndex, blockSize);
            return;
         case 2:
            pcStateManager.providedObjectField(this, fieldIndex, ciphers);
            return;
         case 3:
            pcStateManager.providedBooleanField(this, fieldIndex, deleteAfterDownload);
            return;
         case 4:
            pcStateManager.providedStringField(this, fieldIndex, encodedHostPublicKey);
            return;
         case 5:
            pcStateManager.providedStringField(this, fieldIndex, filterConditions);
            return;
         case 6:
            pcStateManager.providedBooleanField(this, fieldIndex, filterOption);
            return;
         case 7:
            pcStateManager.providedBooleanField(this, fieldIndex, fixOutputFilenames);
            return;
         case 8:
            pcStateManager.providedBooleanField(this, fieldIndex, hostBasedAuthentication);
            return;
         case 9:
            pcStateManager.providedStringField(this, fieldIndex, inboxPath);
            return;
         case 10:
            pcStateManager.providedStringField(this, fieldIndex, keyUserName);
            return;
         case 11:
            pcStateManager.providedObjectField(this, fieldIndex, metadataHierarchy);
            return;
         case 12:
            pcStateManager.providedBooleanField(this, fieldIndex, negativeFilterOption);
            return;
         case 13:
            pcStateManager.providedBooleanField(this, fieldIndex, overrideSSH);
            return;
         case 14:
            pcStateManager.providedBooleanField(this, fieldIndex, overwriteIfDuplicate);
            return;
         case 15:
            pcStateManager.providedBooleanField(this, fieldIndex, passwordAuthentication);
            return;
         case 16:
            pcStateManager.providedBooleanField(this, fieldIndex, preserveFilename);
            return;
         case 17:
            pcStateManager.providedBooleanField(this, fieldIndex, publicKeyAuthentication);
            return;
         case 18:
            pcStateManager.providedLongField(this, fieldIndex, readTimeoutMs);
            return;
         case 19:
            pcStateManager.providedStringField(this, fieldIndex, tempFileExtension);
            return;
         case 20:
            pcStateManager.providedBooleanField(this, fieldIndex, useDebounce);
            return;
         case 21:
            pcStateManager.providedBooleanField(this, fieldIndex, useInbox);
            return;
      }
      throw new IllegalArgumentException();
   }

   public void pcProvideFields(int[] fieldIndices) {

      int numFields = fieldIndices.length;
      // As in pcReplaceFields, a bad index stops the loop after the earlier fields have been
      // provided.
      for (int i = 0; i < numFields; i++)
         pcProvideField(fieldIndices[i]);

   }

   /**
    * Copies one field from instance by plain assignment, with no StateManager notification. List
    * fields end up shared by reference between the two objects, unlike in copyInto, which
    * duplicates them.
    */
   protected void pcCopyField(SftpExchangePoint instance, int fieldNumber) {

      int i = fieldNumber - pcInheritedFieldCount;
      if (i < 0) {
         super.pcCopyField(instance, fieldNumber);
         return;
      }


      switch (i) {
         case 0:
            authenticationType = instance.authenticationType;
            return;
         case 1:
            blockSize = instance.blockSize;
            return;
         case 2:
            ciphers = instance.ciphers;
            return;
         case 3:
            deleteAfterDownload = instance.deleteAfterDownload;
            return;
         case 4:
            encodedHostPublicKey = instance.encodedHostPublicKey;
            return;
         case 5:
            filterConditions = instance.filterConditions;
            return;
         case 6:
            filterOption = instance.filterOption;
            return;
         case 7:
            fixOutputFilenames = instance.fixOutputFilenames;
            return;
         case 8:
            hostBasedAuthentication = instance.hostBasedAuthentication;
            return;
         case 9:
            inboxPath = instance.inboxPath;
            return;
         case 10:
            keyUserName = instance.keyUserName;
            return;
         case 11:
            metadataHierarchy = instance.metadataHierarchy;
            return;
         case 12:
            negativeFilterOption = instance.negativeFilterOption;
            return;
         case 13:
            overrideSSH = instance.overrideSSH;
            return;
         case 14:
            overwriteIfDuplicate = instance.overwriteIfDuplicate;
            return;
         case 15:
            passwordAuthentication = instance.passwordAuthentication;
            return;
         case 16:
            preserveFilename = instance.preserveFilename;
            return;
         case 17:
            publicKeyAuthentication = instance.publicKeyAuthentication;
            return;
         case 18:
            readTimeoutMs = instance.readTimeoutMs;
            return;
         case 19:
            tempFileExtension = instance.tempFileExtension;
            return;
         case 20:
            useDebounce = instance.useDebounce;
            return;
         case 21:
            useInbox = instance.useInbox;
            return;
      }
      throw new IllegalArgumentException();
   }

   /**
    * Both objects must be attached to the same, non-null StateManager. Otherwise
    * IllegalArgumentException or IllegalStateException is thrown before any field is copied. A
    * source of another type fails at the cast.
    */
   public void pcCopyFields(Object source, int[] fieldNumbers) {

      SftpExchangePoint sourceInstance = (SftpExchangePoint) source;
      if (sourceInstance.pcStateManager != pcStateManager)
         throw new IllegalArgumentException();

      if (pcStateManager == null)
         throw new IllegalStateException();

      int numFields = fieldNumbers.length;
      for (int i = 0; i < numFields; i++)
         pcCopyField(sourceInstance, fieldNumbers[i]);

   }

   /**
    * Every pcGet accessor follows this pattern. A new or detached object with no StateManager
    * reads the field directly. Otherwise accessingField is called first with the absolute index,
    * so the manager can load the field before its value is returned, which matters for the lazily
    * fetched lists.
    */
   private static final AuthenticationType pcGetauthenticationType(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.authenticationType;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
      return instance.authenticationType;
   }

   /**
    * Every pcSet accessor follows this pattern. With a StateManager attached, the field is not
    * assigned here: the manager receives the absolute index with the old and new values, and
    * updating the field is left to it.
    */
   private static final void pcSetauthenticationType(SftpExchangePoint instance, AuthenticationType val) {

      if (instance.pcStateManager == null) {
         instance.authenticationType = val;
         return;
      }
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.authenticationType,
         val, 0);
   }

   /**
    * Relative index 1 matches blockSize's position in pcFieldNames and its cases in the switch
    * methods.
    */
   private static final int pcGetblockSize(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.blockSize;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
      return instance.blockSize;
   }

   private static final void pcSetblockSize(SftpExchangePoint instance, int val) {

      if (instance.pcStateManager == null) {
         instance.blockSize = val;
         return;
      }
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.blockSize, val, 0);
   }

   /**
    * The ciphers list is fetched lazily, so the accessingField call here is what lets an attached
    * manager load it before getCipherSuites or getCiphersAsArray iterate over it.
    */
   private static final List pcGetciphers(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.ciphers;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
      return instance.ciphers;
   }

   private static final void pcSetciphers(SftpExchangePoint instance, List val) {

      if (instance.pcStateManager == null) {
         instance.ciphers = val;
         return;
      }
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.ciphers, val, 0);
   }

   private static final boolean pcGetdeleteAfterDownload(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.deleteAfterDownload;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
      return instance.deleteAfterDownload;
   }

   private static final void pcSetdeleteAfterDownload(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.deleteAfterDownload = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 3, instance.deleteAfterDownload,
         val, 0);
   }

   /**
    * Relative index 4 must stay in step with encodedHostPublicKey's position in pcFieldNames,
    * since isComplete and copyInto both reach the key through this accessor.
    */
   private static final String pcGetencodedHostPublicKey(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.encodedHostPublicKey;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
      return instance.encodedHostPublicKey;
   }

   private static final void pcSetencodedHostPublicKey(SftpExchangePoint instance, String val) {

      if (instance.pcStateManager == null) {
         instance.encodedHostPublicKey = val;
         return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.encodedHostPublicKey,
         val, 0);
   }

   private static final String pcGetfilterConditions(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.filterConditions;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
      return instance.filterConditions;
   }

   private static final void pcSetfilterConditions(SftpExchangePoint instance, String val) {

      if (instance.pcStateManager == null) {
         instance.filterConditions = val;
         return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.filterConditions, val, 0);
   }

   private static final boolean pcGetfilterOption(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.filterOption;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
      return instance.filterOption;
   }

   private static final void pcSetfilterOption(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.filterOption = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 6, instance.filterOption, val, 0);
   }

   private static final boolean pcGetfixOutputFilenames(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.fixOutputFilenames;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
      return instance.fixOutputFilenames;
   }

   private static final void pcSetfixOutputFilenames(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.fixOutputFilenames = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 7, instance.fixOutputFilenames, val,
         0);
   }

   private static final boolean pcGethostBasedAuthentication(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.hostBasedAuthentication;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
      return instance.hostBasedAuthentication;
   }

   private static final void pcSethostBasedAuthentication(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.hostBasedAuthentication = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 8, instance.hostBasedAuthentication,
         val, 0);
   }

   /**
    * isComplete reads the inbox path through this accessor, at relative index 9, only when
    * useInbox is true.
    */
   private static final String pcGetinboxPath(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.inboxPath;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 9);
      return instance.inboxPath;
   }

   private static final void pcSetinboxPath(SftpExchangePoint instance, String val) {

      if (instance.pcStateManager == null) {
         instance.inboxPath = val;
         return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 9, instance.inboxPath, val, 0);
   }

   private static final String pcGetkeyUserName(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.keyUserName;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 10);
      return instance.keyUserName;
   }

   private static final void pcSetkeyUserName(SftpExchangePoint instance, String val) {

      if (instance.pcStateManager == null) {
         instance.keyUserName = val;
         return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 10, instance.keyUserName, val, 0);
   }

   /**
    * The metadata hierarchy is also lazily fetched, so access through this accessor gives the
    * manager the chance to load it.
    */
   private static final List pcGetmetadataHierarchy(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.metadataHierarchy;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 11);
      return instance.metadataHierarchy;
   }

   private static final void pcSetmetadataHierarchy(SftpExchangePoint instance, List val) {

      if (instance.pcStateManager == null) {
         instance.metadataHierarchy = val;
         return;
      }
      instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 11, instance.metadataHierarchy, val,
         0);
   }

   private static final boolean pcGetnegativeFilterOption(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.negativeFilterOption;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 12);
      return instance.negativeFilterOption;
   }

   private static final void pcSetnegativeFilterOption(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.negativeFilterOption = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 12, instance.negativeFilterOption,
         val, 0);
   }

   private static final boolean pcGetoverrideSSH(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.overrideSSH;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 13);
      return instance.overrideSSH;
   }

   private static final void pcSetoverrideSSH(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.overrideSSH = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 13, instance.overrideSSH, val, 0);
   }

   private static final boolean pcGetoverwriteIfDuplicate(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.overwriteIfDuplicate;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 14);
      return instance.overwriteIfDuplicate;
   }

   private static final void pcSetoverwriteIfDuplicate(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.overwriteIfDuplicate = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 14, instance.overwriteIfDuplicate,
         val, 0);
   }

   private static final boolean pcGetpasswordAuthentication(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.passwordAuthentication;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 15);
      return instance.passwordAuthentication;
   }

   private static final void pcSetpasswordAuthentication(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.passwordAuthentication = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 15, instance.passwordAuthentication,
         val, 0);
   }

   private static final boolean pcGetpreserveFilename(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.preserveFilename;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 16);
      return instance.preserveFilename;
   }

   private static final void pcSetpreserveFilename(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.preserveFilename = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 16, instance.preserveFilename, val,
         0);
   }

   private static final boolean pcGetpublicKeyAuthentication(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.publicKeyAuthentication;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 17);
      return instance.publicKeyAuthentication;
   }

   private static final void pcSetpublicKeyAuthentication(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.publicKeyAuthentication = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 17,
         instance.publicKeyAuthentication, val, 0);
   }

   /**
    * readTimeoutMs is the only long among this class's fields, so its setter pairs with
    * settingLongField and its switch cases use the long variants.
    */
   private static final long pcGetreadTimeoutMs(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.readTimeoutMs;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 18);
      return instance.readTimeoutMs;
   }

   private static final void pcSetreadTimeoutMs(SftpExchangePoint instance, long val) {

      if (instance.pcStateManager == null) {
         instance.readTimeoutMs = val;
         return;
      }
      instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 18, instance.readTimeoutMs, val, 0);
   }

   private static final String pcGettempFileExtension(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.tempFileExtension;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 19);
      return instance.tempFileExtension;
   }

   private static final void pcSettempFileExtension(SftpExchangePoint instance, String val) {

      if (instance.pcStateManager == null) {
         instance.tempFileExtension = val;
         return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 19, instance.tempFileExtension, val,
         0);
   }

   private static final boolean pcGetuseDebounce(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.useDebounce;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 20);
      return instance.useDebounce;
   }

   private static final void pcSetuseDebounce(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.useDebounce = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 20, instance.useDebounce, val, 0);
   }

   /**
    * Relative index 21 is the last position in pcFieldNames; a field added after it would take
    * index 22 and raise the count in pcGetManagedFieldCount.
    */
   private static final boolean pcGetuseInbox(SftpExchangePoint instance) {

      if (instance.pcStateManager == null) {
         return instance.useInbox;
      }
      instance.pcStateManager.accessingField(pcInheritedFieldCount + 21);
      return instance.useInbox;
   }

   private static final void pcSetuseInbox(SftpExchangePoint instance, boolean val) {

      if (instance.pcStateManager == null) {
         instance.useInbox = val;
         return;
      }
      instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 21, instance.useInbox, val, 0);
   }

   /**
    * This class holds no unmanaged data of its own, so both methods only delegate. They run first
    * in readExternal and writeExternal, which keeps the superclass's part of the stream in step.
    */
   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {

      super.pcReadUnmanaged(in);
   }

   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {

      super.pcWriteUnmanaged(out);
   }

   /**
    * Must read in exactly the order writeExternal writes: unmanaged data, detached state,
    * StateManager, inherited fields in alphabetical order, then this class's fields in
    * pcFieldNames order. Fields are assigned directly, so no change entries or accessor
    * notifications occur, and sshKeyAlias stays null.
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

      pcReadUnmanaged(in);
      // These two reads pair with the detached state and the null placeholder that writeExternal
      // writes when no StateManager is attached.
      pcSetDetachedState(in.readObject());
      pcReplaceStateManager((StateManager) in.readObject());
      this.className = (String) in.readObject();
      this.consumptionProps = (ConsumptionProperties) in.readObject();
      this.dmzZone = (DmzZone) in.readObject();
      this.doBackup = in.readBoolean();
      this.documentService = (DocumentService) in.readObject();
      this.enabled = in.readBoolean();
      this.fingerprint = in.readInt();
      this.friendlyName = (String) in.readObject();
      this.friendlyUrl = (String) in.readObject();
      this.holdMessagesForPickup = in.readBoolean();
      this.inlinePostProcessors = (InlineProcessorList) in.readObject();
      this.inlineProcessors = (InlineProcessorList) in.readObject();
      this.integration = in.readBoolean();
      this.isSequenced = in.readBoolean();
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.maxConcurrentConnections = in.readInt();
      this.maxConsumableFileSize = in.readLong();
      this.maxMessagesPerConnection = in.readInt();
      this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
      this.notifyListeners = in.readBoolean();
      this.owningProtocol = (BusinessProtocol) in.readObject();
      this.party = (Party) in.readObject();
      this.postProcessingScript = (String) in.readObject();
      this.privateExchangePoint = (ExchangePoint) in.readObject();
      this.remoteUrl = (String) in.readObject();
      this.restrictConsumableFileSize = in.readBoolean();
      this.retries = in.readInt();
      this.schedule = (List) in.readObject();
      // proxyDetachedDeserialized is called right after each list-valued field (schedule, ciphers,
      // metadataHierarchy) is read, each time with its own fixed argument, and only when a
      // StateManager was restored above.
      if (pcStateManager != null) {
         pcStateManager.proxyDetachedDeserialized(28);
      }
      this.security = (ExchangePointSecurity) in.readObject();
      this.sequenceTimeout = in.readLong();
      this.url = (String) in.readObject();
      this.useCommunityMessageDelivery = in.readBoolean();

      // This class's own fields start here, after all inherited ones, in the same order as
      // pcFieldNames.
      this.authenticationType = (AuthenticationType) in.readObject();
      this.blockSize = in.readInt();
      this.ciphers = (List) in.readObject();
      if (pcStateManager != null) {
         pcStateManager.proxyDetachedDeserialized(35);
      }
      this.deleteAfterDownload = in.readBoolean();
      this.encodedHostPublicKey = (String) in.readObject();
      this.filterConditions = (String) in.readObject();
      this.filterOption = in.readBoolean();
      this.fixOutputFilenames = in.readBoolean();
      this.hostBasedAuthentication = in.readBoolean();
      this.inboxPath = (String) in.readObject();
      this.keyUserName = (String) in.readObject();
      this.metadataHierarchy = (List) in.readObject();
      if (pcStateManager != null) {
         pcStateManager.proxyDetachedDeserialized(44);
      }
      this.negativeFilterOption = in.readBoolean();
      this.overrideSSH = in.readBoolean();
      this.overwriteIfDuplicate = in.readBoolean();
      this.passwordAuthentication = in.readBoolean();
      this.preserveFilename = in.readBoolean();
      this.publicKeyAuthentication = in.readBoolean();
      this.readTimeoutMs = in.readLong();
      this.tempFileExtension = (String) in.readObject();
      this.useDebounce = in.readBoolean();
      this.useInbox = in.readBoolean();
   }

   /**
    * If an attached StateManager writes the detached form itself, which writeDetached signals by
    * returning true, nothing more is written. Without a manager, the detached state and a null
    * standing in for the manager are written so that readExternal's first two readObject calls
    * line up. Field values are read directly rather than through the pcGet accessors, so lazy
    * fields are written as currently held.
    */
   public void writeExternal(ObjectOutput out) throws IOException {

      pcWriteUnmanaged(out);
      if (pcStateManager != null) {
         if (pcStateManager.writeDetached(out))
            return;
      }
      else {
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      // Inherited fields follow in alphabetical order, matching readExternal line by line.
      out.writeObject(className);
      out.writeObject(consumptionProps);
      out.writeObject(dmzZone);
      out.writeBoolean(doBackup);
      out.writeObject(documentService);
      out.writeBoolean(enabled);
      out.writeInt(fingerprint);
      out.writeObject(friendlyName);
      out.writeObject(friendlyUrl);
      out.writeBoolean(holdMessagesForPickup);
      out.writeObject(inlinePostProcessors);
      out.writeObject(inlineProcessors);
      out.writeBoolean(integration);
      out.writeBoolean(isSequenced);
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeInt(maxConcurrentConnections);
      out.writeLong(maxConsumableFileSize);
      out.writeInt(maxMessagesPerConnection);
      out.writeObject(metadataTemplateConsumption);
      out.writeBoolean(notifyListeners);
      out.writeObject(owningProtocol);
      out.writeObject(party);
      out.writeObject(postProcessingScript);
      out.writeObject(privateExchangePoint);
      out.writeObject(remoteUrl);
      out.writeBoolean(restrictConsumableFileSize);
      out.writeInt(retries);
      out.writeObject(schedule);
      out.writeObject(security);
      out.writeLong(sequenceTimeout);
      out.writeObject(url);
      out.writeBoolean(useCommunityMessageDelivery);

      // This class's fields are written in pcFieldNames order. A new field must be added here and
      // in readExternal at the same position, with the same primitive or object call, or every
      // later value is misread.
      out.writeObject(this.authenticationType);
      out.writeInt(this.blockSize);
      out.writeObject(this.ciphers);
      out.writeBoolean(this.deleteAfterDownload);
      out.writeObject(this.encodedHostPublicKey);
      out.writeObject(this.filterConditions);
      out.writeBoolean(this.filterOption);
      out.writeBoolean(this.fixOutputFilenames);
      out.writeBoolean(this.hostBasedAuthentication);
      out.writeObject(this.inboxPath);
      out.writeObject(this.keyUserName);
      out.writeObject(this.metadataHierarchy);
      out.writeBoolean(this.negativeFilterOption);
      out.writeBoolean(this.overrideSSH);
      out.writeBoolean(this.overwriteIfDuplicate);
      out.writeBoolean(this.passwordAuthentication);
      out.writeBoolean(this.preserveFilename);
      out.writeBoolean(this.publicKeyAuthentication);
      out.writeLong(this.readTimeoutMs);
      out.writeObject(this.tempFileExtension);
      out.writeBoolean(this.useDebounce);
      out.writeBoolean(this.useInbox);
   }
}

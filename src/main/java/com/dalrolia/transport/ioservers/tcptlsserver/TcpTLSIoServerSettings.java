/*
 * Holds TLS settings on top of the TCP server settings: the server certificate, kept only as a
 * persistence identity, a client-auth flag, protocols, cipher suites and an override flag.
 * validate adds the certificate requirement to the base checks, and buildFieldsString extends the
 * base text with the certificate identity and the client-auth flag.
 */
package com.dalrolia.transport.ioservers.tcptlsserver;

import com.dalrolia.transport.ioservers.IoServerSettingsException;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

/**
 * TcpTLSIoServerSettings contains settings for <code>TcpTLSIoServerImpl</code>
 *
 */
public class TcpTLSIoServerSettings extends TcpIoServerSettings
{
   private static final String CLASS_NAME = "TcpTLSIoServerSettings";
   /**
    * Only the identity is stored; the certificate itself is fetched through
    * PersistenceUtil.currentEntityManager() each time it is read.
    */
   private DataStoreIdentity<PersonalX509Certificate> personalCertificateId;
   private boolean clientAuth;
   /**
    * This stays null until setProtocols is called and is passed as-is to the TLS negotiation.
    */
   String[] protocols;
   private boolean overrideSSL;
   private String[] sslCiphersSuites;

   public PersonalX509Certificate getPersonalCertificate() throws IoServerSettingsException
   {
      // With no identity set, this returns null without touching persistence.
      if (personalCertificateId == null) {
         return null;
      }
      return personalCertificateId.find(PersistenceUtil.currentEntityManager());
   }

   public void setPersonalCertificate(PersonalX509Certificate personalCertificate)
   {
      if (personalCertificate == null) {
         // Clearing the identity makes getPersonalCertificate return null, so validate will then
         // fail.
         personalCertificateId = null;
      } else {
         personalCertificateId = DataStoreIdentity.getDataStoreIdentity(personalCertificate);
      }
   }

   /**
    * Returns if client authentication is enabled.
    */
   public boolean isClientAuth()
   {
      return clientAuth;
   }

   /**
    * Sets if client authentication must be enabled.
    */
   public void setClientAuth(boolean clientAuth)
   {
      this.clientAuth = clientAuth;
   }

   /**
    * Validates the TCPTLS server settings.
    * @see com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings#validate()
    */
   @Override
   public void validate() throws IoServerSettingsException
   {
      super.validate();
      // This also fails when an identity is set but find returns null, because the getter passes
      // that null through.
      if (getPersonalCertificate() == null)
      {
         throw new IoServerSettingsException("TcpTLSIoServerSettings requires X509 Certificate");
      }
   }

   @Override
   protected void appendClassName(StringBuilder sb)
   {
      sb.append(CLASS_NAME);
   }

   @Override
   protected void buildFieldsString(StringBuilder sb)
   {
      super.buildFieldsString(sb);

      // The identity is printed rather than the certificate, so building the string needs no data
      // store lookup.
      sb.append(", personalCertificate=").append(this.personalCertificateId);
      sb.append(", clientAuth=").append(clientAuth);

   }

   public String[] getProtocols() {
      return protocols;
   }

   public void setProtocols(String[] protocols) {
      // The caller's array reference is kept, so later changes to that array are seen here.
      this.protocols = protocols;
   }

   public boolean isOverrideSSL() {
      return overrideSSL;
   }

   public void setOverrideSSL(boolean overrideSSL) {
      this.overrideSSL = overrideSSL;
   }

   /**
    * Returns SSL cipher suites array.
    */
   public String[] getSSLCiphersSuites()
   {
       return sslCiphersSuites;
   }

   /**
    * Set SSL cipher suites array.
    */
   public void setSSLCiphersSuites(String[] ciphers)
   {
       // As with protocols, the array reference is stored directly and handed to
       // SSLSecurity.setSsl on each connection.
       sslCiphersSuites = ciphers;
   }
}

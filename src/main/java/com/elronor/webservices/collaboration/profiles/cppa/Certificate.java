package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.AbstractPersistableObject;
import com.ibm.xml.dsig.KeyInfo;

import java.io.Externalizable;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.util.LongId;

/**
 * JPA entity for one CPA certificate element. It keeps the element's own certId and the id of the
 * matching certificate imported into the Crossworks certificate store. All field access goes
 * through the OpenJPA PersistenceCapable contract below, so state changes are tracked while a
 * state manager is attached.
 */
@Entity
@Table(name = "CpaCertificates")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Certificate extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
  /** Self-referencing class logger */
  private static final Logger logger = Logger.getLogger(Certificate.class);

  // Java Data Object (JDO) object ID
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  // Java Data Object (JDO) version property
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;
  
  @Column(name = "CertId")
  private String certId;
  
  @Column(name = "ValenceCertId")
  private String valenceCertId;

  // No persistent superclass is registered, so absolute field numbers equal the local indexes 0 to
  // 3 used by every switch below.
  private static int pcInheritedFieldCount = 0;
  static java.lang.Class stringClass;
  // The index of each name here is the field number used in pcReplaceField, pcProvideField,
  // pcCopyField and the pcGet/pcSet accessors. Reordering this list without changing all of those
  // moves values into the wrong fields.
  private static java.lang.String[] pcFieldNames = new java.lang.String[] {"certId", "jpaId", "jpaVersion", "valenceCertId"};
  // The types must line up position by position with pcFieldNames. The String class is loaded once
  // and cached in stringClass.
  private static java.lang.Class[] pcFieldTypes = new java.lang.Class[] {(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Long.TYPE, Integer.TYPE, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))};
  private static byte[] pcFieldFlags = new byte[] {26, 26, 21, 26};
  private static java.lang.Class pcPCSuperclass = null;
  protected transient boolean pcVersionInit;
  protected transient org.apache.openjpa.enhance.StateManager pcStateManager;
  static java.lang.Class certificateClass;
  private transient Object pcDetachedState;

  // Static initializers run in textual order, so the field arrays above must be declared before
  // this block registers them. A prototype instance built with the no-arg constructor is
  // registered with them.
  static
  {
    org.apache.openjpa.enhance.PCRegistry.register((certificateClass != null) ? certificateClass : (certificateClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.Certificate")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Certificate", new Certificate());
  }

  /**
   * Empty no-arg constructor to support IoC and persistence
   */
  public Certificate()
  {
    super();
  }

  /**
   * @param certificate the CPA certificate element to parse
   * @throws CpaException if the certificate cannot be parsed
   */
  public Certificate(com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate certificate)
      throws CpaException
  {
    this();

    parseCertificate(certificate);
  }

  /**
   * @return the JPA object id
   */
  public long getJpaId()
  {
    return pcGetjpaId(this);
  }

  /**
   * @return the JPA version
   */
  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  /**
   * @return the certId
   */
  public String getCertId()
  {
    return pcGetcertId(this);
  } 

  // When a state manager is attached, the write goes through it so the change is tracked.
  public void setCertId(String certId)
  {
    pcSetcertId(this, certId);
  }

  // Rebuilds the id from the string that setCertificateId(CertificateId) or the KeyInfo import
  // stored.
  public CertificateId getCertificateId()
  {
    return CertificateId.getInstance(pcGetvalenceCertId(this));
  }

  // A null certificate throws NullPointerException here.
  public void setCertificateId(CertificateId certificate)
  {
    pcSetvalenceCertId(this, certificate.toString());
  }

  /**
   * @param certificate the CPA certificate element to parse
   * @throws CpaException if the certificate cannot be parsed
   */
  protected void parseCertificate(com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate certificate)
      throws CpaException
  {
    // set the certificate's id
    pcSetcertId(this, certificate.getCertId());

    // also parse the KeyInfo associated with this certificate to get
    // the Certificate itself
    try
    {
      // A CpaException, such as a missing KeyInfo, propagates unchanged. Any other failure is
      // wrapped so callers only see CpaException.
      setCertificateId(certificate.getKeyInfo());
    }
    catch (CpaException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CpaException("parseCertificate failed", e);
    }
  }

  /**
   * @param keyInfo
   * @throws CpaException
   * @throws CertificateEncodingException
   * @throws CodingException
   * @throws CertStoreException
   */
  private void setCertificateId(KeyInfo keyInfo) throws CpaException,
      CertificateEncodingException, CodingException, CertStoreException
  {
    // a KeyInfo is required
    if (keyInfo == null)
    {
      throw new CpaException("No KeyInfo present in Certificate element");
    }

    KeyInfo.X509Data[] x509data = keyInfo.getX509Data();

    // With no X509Data, nothing is imported and valenceCertId keeps its previous value.
    if ((x509data != null) && (x509data.length > 0))
    {
      // Gain a reference to the CertificateStore. This will be used
      // for importing Certificates.
      CertificateStore certStore = Crossworks.getInstance()
          .getCertificateStore();

      // iterate through the X509Data objects...
      for (int i = 0; i < x509data.length; i++)
      {
        X509Certificate[] jCerts = x509data[i].getCertificates();

        // If the X509Data carries no certificates, they are looked up in the store. The issuer
        // name and serial number pair is tried first, and the subject name is tried only when that
        // finds nothing.
        if (jCerts == null)
        {
          // try to get the certs by Issuer Name and Serial number
          Collection certsCollection = getCertsByIssuerNameSerialNum(x509data[i]);

          // no match, search by Subject
          if (certsCollection.size() == 0)
          {
            certsCollection = getCertsBySubjectName(x509data[i]);
          }

          int size = certsCollection.size();
          // The lookup result is copied into an array so both paths share the import loop below.
          // An empty result gives a zero-length array and no imports.
          jCerts = new X509Certificate[size];

          Object[] objs = certsCollection.toArray();

          for (int k = 0; k < size; k++)
          {
            jCerts[k] = (X509Certificate) objs[k];
          }
        }

        if (logger.isDebugEnabled())
        {
          logger.debug("KeyInfo contained "
              + ((jCerts != null) ? jCerts.length : 0) + " Certificates");
        }

        // each X509Data can contain many Certificates. Iterate the
        // data and store all required Certs...
        if (jCerts != null)
        {
          for (int j = 0; j < jCerts.length; j++)
          {
            X509Certificate jCert = jCerts[j];

            // import the decoded certificate into the CertificateStore
            ManagedX509Certificate managedCert = certStore
                .addCertificate(new com.elronor.crossworks.x509.X509Certificate(
                    jCert.getEncoded()));

            if (logger.isDebugEnabled())
            {
              logger.debug("Importing Certificate: "
                  + jCert.getSubjectDN().getName());
            }

            // the first certificate is set as the 'given' certificate...
            if ((i == 0) && (j == 0) && (managedCert.getId() != null))
            {
              // Only the first certificate of the first X509Data becomes this entity's certificate
              // id. Every later certificate is imported into the store but not referenced here. If
              // the first one has no id, valenceCertId is not set at all.
              pcSetvalenceCertId(this, managedCert.getId().toString());
            }
          }
        }
      }
    }
  }

  /**
   * @param x509data
   * @return the certificates matching the first issuer name and serial number found
   * @throws CpaCertificateException
   */
  protected Collection<com.elronor.crossworks.x509.X509Certificate> getCertsByIssuerNameSerialNum(
      KeyInfo.X509Data x509data) throws CpaCertificateException
  {
    Collection<com.elronor.crossworks.x509.X509Certificate> certsCollection = new LinkedList<com.elronor.crossworks.x509.X509Certificate>();

    try
    {
      String[] names = x509data.getIssuerNames();
      java.math.BigInteger[] serialNumbers = x509data.getSerialNumbers();

      CertificateStore certStore = Crossworks.getInstance()
          .getCertificateStore();

      // If there is no Issuer Name OR Serial number we cannot proceed
      if ((names != null) && (serialNumbers != null))
      {
        // Names and serial numbers are paired by index. Entries past the shorter array are
        // ignored.
        for (int j = 0; (j < names.length) && (j < serialNumbers.length); j++)
        {
          if ((names[j] != null) || (serialNumbers[j] != null))
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("Searching for ManagedX509Certificate for Issuer: "
                  + names[j] + " and SerialNumber: "
                  + serialNumbers[j].toString(10));
            }

            ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
            certSelector.setIssuer(names[j]);
            certSelector.setSerialNumber(serialNumbers[j]);

            Collection mgdCerts = certStore.getCertificates(certSelector);

            if (logger.isDebugEnabled())
            {
              logger.debug("Found " + mgdCerts.size() + " for Issuer: "
                  + names[j] + " and SerialNumber: "
                  + serialNumbers[j].toString(10));
            }

            if ((mgdCerts != null) && (mgdCerts.size() > 0))
            {
              for (Object cert : mgdCerts)
              {
                certsCollection.add(((ManagedX509Certificate) cert
                      ).getCertificate());
              }

              // The method returns on the first pair that matches anything, so later pairs are
              // never searched.
              return certsCollection;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Every failure, including store errors, is reported as CpaCertificateException.
      throw new CpaCertificateException(
          "getCertsByIssuerNameSerialNum caught Exception: " + e.getMessage(),
          e);
    }

    // An empty list, not null, means no pair matched. The caller relies on this for size().
    return certsCollection;
  }

  /**
   * @param x509data
   * @return the certificates matching the first subject name found
   * @throws CpaCertificateException
   */
  protected Collection getCertsBySubjectName(KeyInfo.X509Data x509data)
      throws CpaCertificateException
  {
    Collection certsCollection = new LinkedList();

    try
    {
      String[] subNames = x509data.getSubjectNames();

      if (subNames != null)
      {
        for (String subName : subNames)
        {
          if (subName != null)
          {
            ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
            certSelector.setSubject(subName);

            certsCollection = Crossworks.getInstance().getCertificateStore()
                .getCertificates(certSelector);

            // The first subject name with at least one match wins. Otherwise the last, possibly
            // empty, result is returned.
            if (certsCollection.size() > 0)
            {
              return certsCollection;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new CpaCertificateException(
          "getCertsBySubjectName caught Exception: " + e.getMessage(), e);
    }

    return certsCollection;
  }

  /**
   * Static method to validate the certificate associated with the given
   * certificate id, using the given PSE. Note: the PSE is intended to support
   * certificate path validation, the parameter being a context containing the
   * certificate path validation definition.
   * 
   * @param certId
   * @param pse
   * @return the validated certificate
   * @throws CertificateManagementException
   * @throws CertificateValidationException
   * @throws CpaException
   */
  public static X509Certificate getValidCertificate(CertificateId certId,
      PSE pse) throws CertificateManagementException,
      CertificateValidationException, CpaException
  {
    // The certificate is taken from the managed store entry for certId, then validated before it
    // is returned.
    ManagedX509Certificate managedCert = ManagedX509Certificate
          .getInstance(certId);

    X509Certificate cert = managedCert.getCertificate();

    // The description string from validateCertificate is discarded here. Only the exception
    // matters.
    validateCertificate(cert, pse);

    return cert;
  }

  /**
   * Static method to validate the given certificate, using the given PSE.
   * Note: the PSE is intended to support certificate path validation, the
   * parameter being a context containing the certificate path validation
   * definition.
   * 
   * @param cert
   * @param pse
   * @return a description of the validated certificate
   * @throws CpaCertificateException
   * @throws CertificateValidationException
   */
  public static String validateCertificate(X509Certificate cert, PSE pse)
      throws CpaCertificateException, CertificateValidationException
  {
    try
    {
      StringBuilder buf = new StringBuilder();

      // get the certificate path validator from the PSE
      CertificatePathValidator validator = pse.getCertificatePathValidator();

      // perform certificate validation
      validator.validate(cert);

      buf.append("\tCertificate Information:\n");
      buf.append("\t\tVersion: ").append(cert.getVersion()).append("\n");

      // This is a constant, because execution only reaches here if validate returned without
      // throwing.
      String validity = "OK";
      buf.append("\t\tValidity: ").append(validity).append("\n");

      buf.append("\t\tSubjectDN: ").append(cert.getSubjectDN())
          .append("\n");

      buf.append("\t\tIssuerDN: ").append(cert.getIssuerDN()).append("\n");

      buf.append("\t\tSerial#: ").append(cert.getSerialNumber()).append(
          "\n");

      // The result is one tab-indented block, for example "\tCertificate
      // Information:\n\t\tVersion: 3\n\t\tValidity: OK\n..." followed by SubjectDN, IssuerDN and
      // Serial#.
      String results = buf.toString();

      logger.debug(results);

      return results;
    }
    catch (CertificateValidationException certException)
    {
      // A validation failure propagates unwrapped, so callers can tell a rejected certificate
      // apart from other errors, which are wrapped below.
      throw certException;
    }
    catch (Exception e)
    {
      throw new CpaCertificateException(
          "validateCertificate caught Exception: " + e.getMessage(), e);
    }
  }

    public int pcGetEnhancementContractVersion()
    {
      return 2;

    }


    // ClassNotFoundException becomes NoClassDefFoundError, an unchecked Error, so this can be
    // called from static field initializers.
    static Class loadClass(java.lang.String name)
    {
      try
      {
        return java.lang.Class.forName(name);
      }
      catch (java.lang.ClassNotFoundException e)
      {
        throw new java.lang.NoClassDefFoundError(e.getMessage());
      }
    }



    protected void pcClearFields()
    {
      this.certId = null;
      this.jpaId = 0L;
      this.jpaVersion = 0;
      this.valenceCertId = null;
    }



    // With clear true, the new instance's fields are reset to defaults before jpaId is
    // taken from the object id. oid must be a LongId.
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear)
    {
      Certificate result = new Certificate();
      if (clear)
        result.pcClearFields();
      result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
    }



    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear)
    {
      Certificate result = new Certificate();
      if (clear)
        result.pcClearFields();
      result.pcStateManager = sm;
      return result;
    }



    protected static int pcGetManagedFieldCount()
    {
      return 4;
    }



    // Writes into field index the value the state manager supplies. Numbers outside 0 to 3
    // throw IllegalArgumentException.
    public void pcReplaceField(int index)
    {
      int i = index - pcInheritedFieldCount;
      if (i < 0)
        throw new java.lang.IllegalArgumentException();
      switch (i)
      {
        case 0:
          this.certId = this.pcStateManager.replaceStringField(this, index);
          return;
        case 1:
          this.jpaId = this.pcStateManager.replaceLongField(this, index);
          return;
        case 2:
          this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
          // Records that a version was loaded, so pcIsDetached can report true even when the
          // version is 0.
          this.pcVersionInit = true;
          return;
        case 3:
          this.valenceCertId = this.pcStateManager.replaceStringField(this, index);
          return;
      }
      throw new java.lang.IllegalArgumentException();
    }



    public void pcReplaceFields(int[] fields)
    {
      for (int i = 0; i < fields.length; ++i)
        pcReplaceField(fields[i]);
    }



    // The reverse of pcReplaceField: hands the current value of field index to the state
    // manager.
    public void pcProvideField(int index)
    {
      int i = index - pcInheritedFieldCount;
      if (i < 0)
        throw new java.lang.IllegalArgumentException();
      switch (i)
      {
        case 0:
          this.pcStateManager.providedStringField(this, index, this.certId);
          return;
        case 1:
          this.pcStateManager.providedLongField(this, index, this.jpaId);
          return;
        case 2:
          this.pcStateManager.providedIntField(this, index, this.jpaVersion);
          return;
        case 3:
          this.pcStateManager.providedStringField(this, index, this.valenceCertId);
          return;
      }
      throw new java.lang.IllegalArgumentException();
    }



    public void pcProvideFields(int[] fields)
    {
      for (int i = 0; i < fields.length; ++i)
        pcProvideField(fields[i]);
    }


    protected void pcCopyField(Certificate obj, int index)
    {
      int i = index - pcInheritedFieldCount;
      if (i < 0)
        throw new java.lang.IllegalArgumentException();
      switch (i)
      {
        case 0:
          this.certId = obj.certId;
          return;
        case 1:
          this.jpaId = obj.jpaId;
          return;
        case 2:
          this.jpaVersion = obj.jpaVersion;
          return;
        case 3:
          this.valenceCertId = obj.valenceCertId;
          return;
      }
      throw new java.lang.IllegalArgumentException();
    }



    public void pcCopyFields(Object obj, int[] fields)
    {
      Certificate other = (Certificate)obj;
      // Copying is only allowed between instances under the same, non-null state manager.
      if (other.pcStateManager != this.pcStateManager)
        throw new java.lang.IllegalArgumentException();
      if (this.pcStateManager == null)
        throw new java.lang.IllegalStateException();
      for (int i = 0; i < fields.length; ++i)
        pcCopyField(other, fields[i]);
    }



    public Object pcGetGenericContext()
    {
      return (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext();
    }



    public Object pcFetchObjectId()
    {
      return (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId();
    }



    public boolean pcIsDeleted()
    {
      return (this.pcStateManager == null) ? false : this.pcStateManager.isDeleted();
    }



    public boolean pcIsDirty()
    {
      if (this.pcStateManager == null)
        return false;
      org.apache.openjpa.enhance.StateManager sm = this.pcStateManager;
      // Changes made by direct field writes are detected here before isDirty is asked.
      org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
    }



    public boolean pcIsNew()
    {
      return (this.pcStateManager == null) ? false : this.pcStateManager.isNew();
    }



    public boolean pcIsPersistent()
    {
      return (this.pcStateManager == null) ? false : this.pcStateManager.isPersistent();
    }



    public boolean pcIsTransactional()
    {
      return (this.pcStateManager == null) ? false : this.pcStateManager.isTransactional();
    }



    public boolean pcSerializing()
    {
      return (this.pcStateManager == null) ? false : this.pcStateManager.serializing();
    }



    public void pcDirty(java.lang.String fieldName)
    {
      if (this.pcStateManager == null)
        return;
      this.pcStateManager.dirty(fieldName);
    }



    public org.apache.openjpa.enhance.StateManager pcGetStateManager()
    {
      return this.pcStateManager;
    }



    public Object pcGetVersion()
    {
      // Without a state manager, the raw version field is reported, boxed.
      return (this.pcStateManager == null) ? new java.lang.Integer(this.jpaVersion) : this.pcStateManager.getVersion();
    }



    // An attached manager chooses its replacement. Synchronized so concurrent replacements do not
    // interleave.
    public synchronized void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager sm)
        throws java.lang.SecurityException
    {
      if (this.pcStateManager != null)
      {
        this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
      }
      else
        this.pcStateManager = sm;
    }



    public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs, Object oid)
    {
      throw new org.apache.openjpa.util.InternalException();
    }



    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
      throw new org.apache.openjpa.util.InternalException();
    }



    public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fc, Object oid)
    {
      // The object id must be a LongId. Its value is stored as field 1 (jpaId).
      LongId id = (LongId)oid;
      fc.storeLongField(1 + pcInheritedFieldCount, id.getId());
    }



    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
      LongId id = (LongId)oid;
      this.jpaId = id.getId();
    }



    // The key must be the String form of the id. Any other type throws ClassCastException.
    public Object pcNewObjectIdInstance(Object oid)
    {
      return new LongId((certificateClass != null) ? certificateClass : (certificateClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.Certificate")), (String)oid);
    }



    public Object pcNewObjectIdInstance()
    {
      return new LongId((certificateClass != null) ? certificateClass : (certificateClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.Certificate")), this.jpaId);
    }



    // Reads tell an attached state manager the field is being accessed, so it can load or track it
    // before the value is returned.
    private static final String pcGetcertId(Certificate instance)
    {
      if (instance.pcStateManager == null)
        return instance.certId;
      int i = pcInheritedFieldCount + 0;
      instance.pcStateManager.accessingField(i);
      return instance.certId;
    }



    // Writes pass both the old and new value to the state manager, so it can mark the field dirty.
    private static final void pcSetcertId(Certificate instance, String val)
    {
      if (instance.pcStateManager == null)
      {
        instance.certId = val;
        return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.certId, val, 0);
    }



    private static final long pcGetjpaId(Certificate instance)
    {
      if (instance.pcStateManager == null)
        return instance.jpaId;
      int i = pcInheritedFieldCount + 1;
      instance.pcStateManager.accessingField(i);
      return instance.jpaId;
    }



    private static final void pcSetjpaId(Certificate instance, long val)
    {
      if (instance.pcStateManager == null)
      {
        instance.jpaId = val;
        return;
      }
      instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.jpaId, val, 0);
    }



    private static final int pcGetjpaVersion(Certificate instance)
    {
      if (instance.pcStateManager == null)
        return instance.jpaVersion;
      int i = pcInheritedFieldCount + 2;
      instance.pcStateManager.accessingField(i);
      return instance.jpaVersion;
    }



    // When unmanaged, this also marks the version as initialised for pcIsDetached.
    private static final void pcSetjpaVersion(Certificate instance, int val)
    {
      if (instance.pcStateManager == null)
      {
        instance.jpaVersion = val;
        instance.pcVersionInit = true;
        return;
      }
      instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.jpaVersion, val, 0);
    }



    private static final String pcGetvalenceCertId(Certificate instance)
    {
      if (instance.pcStateManager == null)
        return instance.valenceCertId;
      int i = pcInheritedFieldCount + 3;
      instance.pcStateManager.accessingField(i);
      return instance.valenceCertId;
    }



    private static final void pcSetvalenceCertId(Certificate instance, String val)
    {
      if (instance.pcStateManager == null)
      {
        instance.valenceCertId = val;
        return;
      }
      instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.valenceCertId, val, 0);
    }

    // Three-valued: TRUE or FALSE when known, null when this instance cannot tell.
    public Boolean pcIsDetached()
    {
      if (this.pcStateManager != null)
      {
        if (this.pcStateManager.isDetached())
          return java.lang.Boolean.TRUE;
        return java.lang.Boolean.FALSE;
      }
      // Detached state counts unless it is only the DESERIALIZED marker.
      if ((pcGetDetachedState() != null) && (pcGetDetachedState() != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED))
        return java.lang.Boolean.TRUE;
      // A nonzero or explicitly set version means the object was persisted before, so it is
      // treated as detached.
      if (this.jpaVersion != 0)
        return java.lang.Boolean.TRUE;
      if (this.pcVersionInit)
        return java.lang.Boolean.TRUE;
      return null;
    }

    public Object pcGetDetachedState()
    {
      return this.pcDetachedState;
    }



    public void pcSetDetachedState(Object state)
    {
      this.pcDetachedState = state;
    }

    /**
     * Externalizable <code>readExternal</code> method implementation, invoked by
     * Java Serialization to read the state of an object from the supplied
     * object input.
     * 
     * @param in The input to read serialized data from
     * @throws IOException On error during read
     * @throws ClassNotFoundException May be thrown while reading non-managed
     * fields
     */
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
      // Read order must match writeExternal exactly: unmanaged data, detached state, state
      // manager, then certId, jpaId, jpaVersion, valenceCertId.
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in
          .readObject());
      this.certId = ((java.lang.String) in.readObject());
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.valenceCertId = ((java.lang.String) in.readObject());
    }

    /**
     * Externalizable pcReadUnmanaged hook for subclasses.
     * 
     * @param in The input to read serialized data from
     * @throws IOException On error during read
     * @throws ClassNotFoundException May be thrown while reading non-managed
     * fields
     */
    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
    }

    /**
     * Externalizable <code>writeExternal</code> method implementation, invoked
     * by Java Serialization to write the state of this object to the supplied
     * object output.
     * 
     * @param out The output to write serialized data to
     * @throws IOException On error during write
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
    {
      pcWriteUnmanaged(out);
      if (this.pcStateManager != null)
      {
        // If the state manager writes the detached form itself, none of the fields below are
        // written.
        if (this.pcStateManager.writeDetached(out))
          return;
      }
      else
      {
        out.writeObject(pcGetDetachedState());
        // A null state manager is written in its slot, so readExternal reads the same number of
        // objects.
        out.writeObject(null);
      }
      out.writeObject(this.certId);
      out.writeLong(this.jpaId);
      out.writeInt(this.jpaVersion);
      out.writeObject(this.valenceCertId);
    }

    /**
     * Externalizable pcWriteUnmanaged hook for subclasses.
     * 
     * @param out The output to write serialized data to
     * @throws IOException On error during write
     */
    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
        throws java.io.IOException
    {
    }
  
}

/*
 * Looks up certificates in the Crossworks certificate store from the X509Data entries of an XML
 * Signature KeyInfo. getCertificateFromKeyInfo walks each X509Data entry that carries no embedded
 * certificates and calls findCertificate. findCertificate tries issuer plus serial number, then
 * subject name, then subject key identifier, and stops at the first non-empty result. Every search
 * goes through the store that Crossworks.getInstance() hands out, and the class holds no state
 * besides constants and a logger.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.xml.util.Namespace;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.util.Base64;

import java.math.BigInteger;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class XmldsigUtil {

  /**
   * The logger is named by the class's full name given as a string, so log configuration for this
   * class keys on that name.
   */
  static Logger logger = Logger.getLogger("com.elronor.webservices.soap.security.xmldsig.XmldsigUtil");

  /**
   * Unprefixed local names of XML Signature elements and of the Algorithm attribute, paired with
   * the namespace constants below.
   */
  public final static String XMLDSIG_SIGNATURE_METHOD = "SignatureMethod";
  public final static String XMLDSIG_DIGEST_METHOD    = "DigestMethod";
  public final static String XMLDSIG_DIGEST_VALUE     = "DigestValue";
  public final static String XMLDSIG_SIGNATURE        = "Signature";
  public final static String XMLDSIG_SIGNED_INFO      = "SignedInfo";
  public final static String XMLDSIG_REFERENCE        = "Reference";
  public final static String XMLDSIG_ALGORITHM        = "Algorithm";
  public final static String XMLDSIG_NAMESPACE_URI    = "http://www.w3.org/2000/09/xmldsig#";
  /**
   * Namespace object for the signature URI above, obtained through Namespace.get.
   */
  public final static Namespace XMLDSIG_NAMESPACE     = Namespace.get(XMLDSIG_NAMESPACE_URI);

  /**
   * Search the certificate store for the certificates identified in the X509Data
   * elements of the specified KeyInfo.
   * 
   * For an X509Data element without certificates the lookup order is:
   *   1. X509IssuerSerial
   *   2. X509SubjectName
   *   3. X509SKI
   * @param   keyInfo    the information to use to find the certificate.
   * @return  always null; the found certificate is not returned.
   * @throws SecureSOAPMessageException if a certificate cannot be found or the lookup fails.
   */
  public  
  static 
  ManagedX509Certificate getCertificateFromKeyInfo(KeyInfo keyInfo) 
    throws SecureSOAPMessageException
  {

    try
    {
      KeyInfo.X509Data[] x509Data;
      
      x509Data = keyInfo.getX509Data();

      // A KeyInfo whose X509Data is null or empty skips every lookup and reaches the null return
      // without error.
      if ( x509Data != null && x509Data.length > 0 ) 
      {
        logger.debug("The KeyInfo has one or more X509Data elements.");
        
        for ( int i = 0; i < x509Data.length; i++ ) 
        {
          X509Certificate[] certs = x509Data[i].getCertificates();

          // Check if there is a cert in this element.
          if ( certs == null || certs.length == 0 ) 
          {
            Collection certsCollection = findCertificate(x509Data[i]);
            
            if (certsCollection.size() == 0 ) 
            {
              // This is thrown inside the try, so the catch below wraps it again, and callers see
              // it prefixed with the getCertificateFromKeyInfo message.
              throw new SecureSOAPMessageException("Unable to find certificate: " + x509Data[i]);
            }
          }
          
        }
        
      }
    }
    catch (Exception e)
    {
      throw new SecureSOAPMessageException("getCertificateFromKeyInfo caught Exception: " + e.getMessage(), e);
    }

    return ( ManagedX509Certificate )null;
    
  }
  
  public  
  static 
  Collection findCertificate(KeyInfo.X509Data x509Data) 
    throws CertStoreException, CertificateManagementException, SecureSOAPMessageException
  {
    
    // If issuer and serial find nothing, the subject name is tried, then the subject key
    // identifier; each step runs only when the one before gave an empty collection.
    Collection certsCollection = getCertsByIssuerNameSerialNum(x509Data);
    
    if (certsCollection.size() == 0)
    {
      certsCollection = getCertsBySubjectName(x509Data);
      
      if (certsCollection.size() == 0 )
        certsCollection = getCertsBySubjectKeyIdentifier( x509Data );
    }
    
    
    // The subject key search can return null, so this keeps callers from ever receiving null; the
    // shared empty list is immutable.
    return certsCollection == null || certsCollection.size() == 0?Collections.EMPTY_LIST:certsCollection;
  }
  
  
  // Search the certificate store for one with a SubjectKeyIdentifier that matches the one specified.
  private  
  static 
  Collection getCertsBySubjectKeyIdentifier(KeyInfo.X509Data x509Data)
    throws CertStoreException, CertificateManagementException
  {

    // Only the first SKI entry is used and any further entries are ignored.
    Object[] skis = x509Data.getSKIs();

    if ( skis.length > 0 )
    {

      byte[] derSki = ( byte[] )skis[0];
      // The SKI bytes are Base64 text and are decoded before being wrapped for comparison.
      SubjectKeyIdentifier ski = new SubjectKeyIdentifier(Base64.decode(derSki));
  
      CertificateStore certStore = Crossworks.getInstance().getCertificateStore();  
  
      // Select a certificate by looking for one with a SubjectKeyIdentifier that matches 
      // the one specified.  
      Collection certsCollection = certStore.getCertificates(null);
    
      // Step through certs looking for a SubjectKeyIdentifier that matches.  
      Iterator certs = certsCollection.iterator();
      while ( certs.hasNext() ) 
      {
        ManagedX509Certificate managedCert = (ManagedX509Certificate)certs.next(); 
        SubjectKeyIdentifier tempSki = managedCert.getCertificate().getSubjectKeyIdentifier();
        
        // Certificates without the extension are skipped, and the first equal identifier wins.
        if ( tempSki != null && tempSki.equals(ski) ) 
        {
          // Return cert.
          ArrayList list = new ArrayList();
          list.add( managedCert );
          return list;
        }
      }
    }

    // Returns null rather than an empty list when nothing matches; findCertificate turns that into
    // an empty list.
    return( ( Collection )null );
  }

  
  @SuppressWarnings("unchecked")
  protected
  static
  Collection getCertsByIssuerNameSerialNum(KeyInfo.X509Data x509Data)
    throws SecureSOAPMessageException
  {
    // Starts empty so that, when no issuer names or serial numbers are given, the method returns
    // an empty collection rather than null.
    Collection certsCollection = new LinkedList();
    
    try{
      // If we have specified a DN, then set the issuer.
      String[] names = x509Data.getIssuerNames();
      // If we have specified a serial number, then we'll get the serial number.
      BigInteger[] serialNumbers = x509Data.getSerialNumbers();
      BigInteger serialNum = null;
      CertificateStore certStore = getCertificateStore();
  
      // Issuer names and serial numbers are paired by index, and no search happens unless both
      // arrays are present.
      if ( names != null  && serialNumbers != null)
      {
        for (int j=0; j<names.length; j++)
        {
          // With more names than serial numbers, serialNum keeps the last value set. For example,
          // with three names and two serials, the third name is searched with serialNumbers[1].
          if (j < serialNumbers.length)
            serialNum = serialNumbers[j];

          // An entry is skipped only when both parts are null, so the selector may get one null
          // part.
          if ( names[j] != null || serialNum != null )
          {  
              ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
              certSelector.setIssuer(names[j]);
              certSelector.setSerialNumber(serialNum);
              // Each query replaces certsCollection, so without a match the method returns
              // whatever the last query gave.
              certsCollection = certStore.getCertificates(certSelector);
            
            if (certsCollection != null && certsCollection.size() > 0)
              return certsCollection;
          }
        }  
      }

    } catch (Exception e){
     // Any failure, including store errors, is rewrapped with this method's name in the message.
     throw new SecureSOAPMessageException("getCertsByIssuerNameSerialNum caught Exception: " + e.getMessage(), e); 
    }
     
    return certsCollection;
  }
  

  @SuppressWarnings("unchecked")
  protected
  static
  Collection getCertsBySubjectName(KeyInfo.X509Data x509Data)
    throws SecureSOAPMessageException
  {
	  
	Collection certsCollection = new LinkedList();
	  
    try{
      // Subject names are tried in order, and the first one whose selector finds anything decides
      // the result.
      String[] subNames = x509Data.getSubjectNames();

      if ( subNames != null )
      {
        for (int i=0; i<subNames.length; i++)
        {
          if ( subNames[i] != null )
          {  
              ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
              certSelector.setSubject(subNames[i]);

              certsCollection = getCertificateStore().getCertificates(certSelector);
              
              if (certsCollection.size() > 0)
                return certsCollection;
              
          }
        }
      }
      
    } catch (Exception e){
     throw new SecureSOAPMessageException("getCertsBySubjectName caught Exception: " + e.getMessage(), e); 
    }
    
    return certsCollection;
  }




  /**
   * Each call fetches the shared store from the Crossworks singleton instead of caching it.
   */
  public 
  static 
  CertificateStore getCertificateStore()
  {
    return Crossworks.getInstance().getCertificateStore();
  }
  
}

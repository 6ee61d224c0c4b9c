package com.elronor.crossworks.x509;

import com.dalrolia.xpp.provider.XPPCertPathBuilderResult;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificatePath;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The X509CertificatePath represents a collection or an ordered list of
 * X509Certificates. The collection can be populated with non-ordered 
 * certificates and the idea is that the caller wants them to in the correct
 * order so that a CertPath or whatever may be created for use in the validation
 * of the certificate chain. In addition, the X509CertificatePath implements
 * the CertificatePath so that it may be validated by the CertificatePathValidator.
 */
public class X509CertificatePath implements CertificatePath 
{
   /**List of certificates that should be validated*/
   protected List<X509Certificate> certChain = new ArrayList<X509Certificate>();
   
   /**Ordering policy for the certificate path*/
   protected X509CertificateOrderPolicy orderPolicy;
   
   /**Class logger*/
   private static final Logger logger = Logger.getLogger(X509CertificatePath.class);

   /**
    * Default Contructor set to UserFirst certificate order
    */
   public X509CertificatePath()
   {
      // Every constructor chains here, so orderPolicy is never null.
      orderCertificatesUserFirst();
   }
   
   /**
    * Constructor that provides the X509CertificatePath a list of certificates
    * to be held.  X509CertificatePath is set to UserFirst certificate ordering.
    * 
    * @param certArray initial array of user certificates 
    */
   public X509CertificatePath(X509Certificate[] certArray)
   {
      this();
      addCertificates(certArray);
   }

   /**
    * Constructor that provides the X509CertificatePath a list of certificates
    * to be held.  X509CertificatePath is set to UserFirst certificate ordering.
    * 
    * @param certs initial collection of certificates 
    */
   public X509CertificatePath(Collection<? extends Certificate> certs)
   {
      this();
      addCertificates(certs);
   }
   
   /**
    * Convert a CertPathBuilderResult into an X509CertificatePath. This is
    * to pull the trustAnchor into the path as well as the certificates
    * of the built CertPath
    * 
    * @param builderResult CertPathBuilderResult to convert
    */
   public X509CertificatePath(CertPathBuilderResult builderResult)
   {
      this();
      // Any other builder result type leaves the path empty.
      if (builderResult instanceof PKIXCertPathBuilderResult)
      {
         populateFrom((PKIXCertPathBuilderResult)builderResult);
      }
      else if (builderResult instanceof XPPCertPathBuilderResult)
      {
         populateFrom((XPPCertPathBuilderResult)builderResult);
      }
   }
   
   /**
    * Contructor that provides the X509CertificatePath a CertPath
    * to be held.
    * 
    * @param certPath CertPath to be added
    */
   public X509CertificatePath(CertPath certPath)
   {
      this();
      addCertificates(certPath.getCertificates());
   }

   /**
    * Add a collection of certificates to the certificate chain
    * 
    * @param certs The collection of certificates to add
    */
   public void addCertificates(Collection<? extends Certificate> certs)
   {
      for (Certificate cert : certs)
      {
         // Each certificate is converted with X509Certificate.from before it is stored.
         addCertificate(X509Certificate.from(cert));
      }
   }

   /**
    * Add a certificate to the certificate chain.
    * 
    * @param cert The certificate to add
    */  
   public void addCertificate(X509Certificate cert)
   {
      // The order of addition is kept, and toArray, validation and encoding all use it. Unlike
      // addTrustAnchor, duplicates are not filtered here.
      certChain.add(cert);
   }
   
   /**
    * Add an array of certificates to be validated to the X509CertificatePath.
    * 
    * @param certArray certificates to be validated
    */
   public void addCertificates(X509Certificate[] certArray)
   {
      // Arrays.asList returns a List, so this call goes to the Collection overload rather than
      // back to itself.
      addCertificates(Arrays.asList(certArray));
   }
   
   /**
    * Add certificates for a certPathBuilder result to the certificate chain.
    * @param certPathBuilderResult result whose CertPath certificates are added
    */
   public void addCertificates(CertPathBuilderResult certPathBuilderResult)
   {
      addCertificates(certPathBuilderResult.getCertPath().getCertificates());
   }

   /**
    * Add the trusted certificate of a trust anchor to the end of the
    * cert chain, unless the chain already contains it.
    * 
    * @param trustAnchor The trust anchor to add
    */
   public void addTrustAnchor(TrustAnchor trustAnchor)
   {
      if (trustAnchor == null || trustAnchor.getTrustedCert() == null)
      {
         logger.warn("Not adding null trust anchor to X509 certificate path");
         return;
      }

      X509Certificate cert = X509Certificate.from(trustAnchor.getTrustedCert());
      // Skipped when an equal certificate is already in the chain, so a path that already ends
      // with its anchor is not doubled.
      if (!certChain.contains(cert))
      {
         certChain.add(cert);
      }
   }
   
   /**
    * @return the element at the specified index.
    */   
   public X509Certificate elementAt(int index)
   {
      // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
      return certChain.get(index);
   }
   
   /**
    * Set the certificate path ordering such that the user certificate 
    * is first in the list
    * 
    * @return this certificate path
    */
   public X509CertificatePath orderCertificatesUserFirst()
   {
      // A new policy object is created, so isCompletePath reads false until the next ordering.
      orderPolicy = new X509CertificateUserFirstOrderPolicy();
      return this;
   }

    /**
    * Set the certificate path ordering such that the user certificate 
    * is last in the list
    * 
    * @return this certificate path
    */
   public X509CertificatePath orderCertificatesUserLast()
   {
      orderPolicy = new X509CertificateUserLastOrderPolicy();
      return this;
   }
   
   /** 
    * Returns the number of certificates. 
    */
   public int size()
   {
      return certChain.size();
   }
   
   /**
    * Validate the X509CertificatePath. This passes the certificates, in
    * the order they were added, to a CertificatePathValidator. 
    * 
    * @param validator The CertificatePathValidator to use for the validation
    * 
    * @throws CertificateValidationException CertificateValidationException is thrown if there 
    *         is a problem validation the array of certificates.
    */
   public void validateUsing(CertificatePathValidator validator) 
         throws CertificateValidationException 
   {
      // The validator receives the certificates in insertion order, not in policy order.
      validator.validate(toArray());
   }
   
   public X509Certificate[] toArray()
   {
      return certChain.toArray(new X509Certificate[certChain.size()]);
   }

   /**
    * Get the ordered X509 certificates stored in the X509CertificatePath
    * 
    * @return List of order certificates
    */
   public List<X509Certificate> getOrderedCertificates()
   {
      // Orders on every call without changing certChain, and sets what isCompletePath reports.
      return orderPolicy.order(certChain);
   }
   
   
   public X509Certificate[] getOrderedCertificatesAsArray() {
      List<X509Certificate> orderedCertificates = getOrderedCertificates();
      return orderedCertificates.toArray(new X509Certificate[orderedCertificates.size()]);
   }
   
   public String toString() 
   {
      StringBuffer buf = new StringBuffer();
      buf.append("X509CertificatePath: [\n");
      for (int i = 0; i < certChain.size(); i++)
      {
         buf.append("Certificate [").append(i).append("]:\n")
            .append(certChain.get(i)).append("\n");
      }  
      buf.append("]");
      return buf.toString();
   }

   // CertificatePath methods
   
   /**
    * Encode the certificates in the path to the stream.
    * Defaults to PKCS#7 encoding
    */
   public void writeTo(OutputStream out) throws IOException
   {
      try
      {
         out.write(getEncoded());
      } catch (CertificateEncodingException e)
      {
         // Wrapped with the cause kept, so writeTo only declares IOException.
         throw (IOException) 
            new IOException("Error writing certificate path to stream").initCause(e);
      }
   }

   public byte[] getEncoded() throws CertificateEncodingException
   {
      return getPKCS7Encoded();
   }

   /**
    * Encode the certificates in the path in PKCS#7
    * 
    * @return PKCS#7 encoded certificate path
    * @throws CertificateEncodingException if there is an error encoding 
    * the certificate path
    */
   protected byte[] getPKCS7Encoded() throws CertificateEncodingException
   {
      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // Certificates go into the PKCS#7 structure in insertion order.
         CertificatesOnly certsOnly = new CertificatesOnly(toArray());
         certsOnly.writeTo(baos);
         return baos.toByteArray();
      } catch (CrossworksMessageException e)
      {
         throw (CertificateEncodingException) 
            new CertificateEncodingException(
               "Error writing certificate path in PKCS#7 format to the stream").initCause(e);
      } catch (IOException e)
      {
         throw (CertificateEncodingException) 
            new CertificateEncodingException(
               "IO error writing certificate path"
                  + " in PKCS#7 format to the stream").initCause(e);
      }
   }

   /**
    * Encode the certificates in the path in PKI Path format
    * 
    * @return PkiPath encoded certificate path
    * @throws CertificateEncodingException if there is an error encoding 
    * the certificate path
    */
   protected byte[] getPkiPathEncoded() throws CertificateEncodingException
   {
      try
      {
         PkiPath pkiPath = new PkiPath(this);
         return pkiPath.getEncoded();
      } catch (CodingException e)
      {
         throw (CertificateEncodingException) 
            new CertificateEncodingException(
               "Error writing certificate path in PkiPath format to the stream").initCause(e);
      }
   }

   public List<X509Certificate> getCertificates()
   {
      // Side effect: this switches the path to user-first ordering and replaces any user-last
      // choice for later calls.
      return orderCertificatesUserFirst().getOrderedCertificates();
   }
   
   /**
    * Determine if the certificate path that is passed to this policy is
    * a complete path, i.e., contains the root CA certificate.  This
    * method should be called after an order of the certificate path
    * has been performed 
    * 
    * @return true if the certificate path is complete; false otherwise 
    */
   public boolean isCompletePath() 
   {
      // Reports the most recent ordering by the current policy, and false before any ordering.
      return orderPolicy.isCompletePath();
   }
   
    
   /**
    * Protected method to populate list from a PKIXCertPathBuilderResult
    */
   protected void populateFrom(PKIXCertPathBuilderResult builderResult)
   {
      // A built PKIX CertPath leaves out the trust anchor, so the anchor's certificate is appended
      // after the path's certificates.
      addCertificates(builderResult);
      addTrustAnchor(builderResult.getTrustAnchor());
   }
   
   /**
    * Protected method to populate list from a XPPCertPathBuilderResult
    */
   protected void populateFrom(XPPCertPathBuilderResult builderResult)
   {
      addCertificates(builderResult);
      addTrustAnchor(builderResult.getTrustAnchor());
   }
}

/*
 * Builds an XMLDSIG KeyInfo element from a certificate file and writes it to a file or to standard
 * output. writeKeyInfo picks a route by file extension: a single certificate is parsed and checked
 * for validity, while a .p7b/.p7c bundle is read, ordered as a path, and turned into one X509Data
 * entry per certificate. Both routes end in a buildKeyInfo overload, which wraps each certificate
 * through buildX509Data and sets the key value from a certificate's public key. The element is
 * then rendered into a new DOM document, given a default namespace declaration, and serialized.
 * main initializes Crossworks before any certificate work starts.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.XmldsigConstants;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.KeyInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This class is a command line tool that writes out an XMLDSIG KeyInfo element. 
 * Can be used to generate a KeyInfo element from a certificate file 
 * (single certificate or a .p7b/.p7c chain).
 */
public class KeyInfoWriter {


   private static final Logger logger = 
      Logger.getLogger("com.elronor.webservices.collaboration.profiles.cppa.util.KeyInfoWriter");

   /**
    * Created on the first getInstance call and reused for every later call.
    */
   private static KeyInfoWriter writer;
   
   private KeyInfoWriter() { }
   
   public static KeyInfoWriter getInstance() {
      if (writer == null) {
         writer = new KeyInfoWriter();
      }
      return writer;
   }

   /**
    * A null, empty or blank certificatePath fails at once; a null, blank or "stdout" (any case)
    * outputFile sends the XML to standard output, interleaved with the progress messages printed
    * here.
    */
   public void writeKeyInfo(String certificatePath, String outputFile) throws IOException, CodingException, CertificateExpiredException, CertificateNotYetValidException, ParserConfigurationException, CrossworksMessageException {
      if (StringUtil.isNullEmptyOrBlank(certificatePath)) {
         throw new IllegalArgumentException("certificatePath is null");
      }
      
      KeyInfo keyInfo = null;
      
      System.out.println("Loading certificate " + certificatePath);
      
      // The extension test is case-insensitive, so a file named chain.P7B is parsed as a chain.
      if (!isP7B(certificatePath)) {
         X509Certificate cert = new X509Certificate(certificatePath);
         
         System.out.println("Certificate " + certificatePath + " loaded and parsed");
         
         // Throws CertificateExpiredException or CertificateNotYetValidException before anything
         // is written; the .p7b/.p7c route makes no such check.
         cert.checkValidity();  
         
         System.out.println("Building XMLDSIG KeyInfo element from certificate " + cert.getSubjectDN().toString());
         
         keyInfo = buildKeyInfo(cert);
      } else {
         keyInfo = buildP7BKeyInfo(certificatePath);
      }

      Document document = XMLDomDocumentFactory.getInstance().createXmlDocument(false, true);
      Element keyInfoElem = keyInfo.getKeyInfoElement(document);

      // Declares the XMLDSIG namespace as the element's default namespace, so the serialized
      // element carries its namespace.
      keyInfoElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XmldsigConstants.XMLDSIG_NAMESPACE.getURI());

      System.out.println("Writing XMLDSIG KeyInfo element to output file path " + outputFile);
      
      // Example: outputFile "STDOUT" matches equalsIgnoreCase, so os stays System.out and no file
      // is created.
      OutputStream os = System.out;
      
      if (!StringUtil.isNullEmptyOrBlank(outputFile) && !outputFile.equalsIgnoreCase("stdout")) {
         os = new FileOutputStream(outputFile);
      }

      try {
         XMLUtil.writeTo(keyInfoElem, os);
      } finally {
         // System.out is left open so the final println and any later console output still work.
         if (os != System.out) {
            os.close();
         }
      }

      System.out.println("XMLDSIG KeyInfo element write operation complete");
   }

   /**
    * Looks the certificate up through ManagedX509Certificate by its id, then builds exactly as for
    * a single certificate.
    */
   public KeyInfo buildKeyInfo(CertificateId certificateId) throws CertificateManagementException {
      ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(certificateId);
      return buildKeyInfo(managedCert.getCertificate());
   }
   
   public KeyInfo buildKeyInfo(X509Certificate cert) { 
      if (cert == null) {
         throw new IllegalArgumentException("cert is null");
      }
      
      KeyInfo keyInfo = new KeyInfo();
      
      KeyInfo.X509Data x5data = buildX509Data(cert);
      
      keyInfo.setX509Data(new KeyInfo.X509Data[] { x5data });

      // The KeyValue is the public key of the same certificate placed in the X509Data.
      keyInfo.setKeyValue(cert.getPublicKey());
      
      return keyInfo;
   }


   public KeyInfo buildKeyInfo(X509Certificate[] certs) { 
      if (certs == null || certs.length == 0) {
         throw new IllegalArgumentException("cert is null or empty");
      }

      KeyInfo keyInfo = new KeyInfo();
      
      // Entries keep the input order; a chain of three certificates yields three X509Data entries,
      // with index 0 also supplying the key value.
      KeyInfo.X509Data[] x509datas = new KeyInfo.X509Data[certs.length];
      KeyInfo.X509Data x5data = null;
      for (int i = 0; i < certs.length; i++) {
         x5data = buildX509Data(certs[i]);
         x509datas[i] = x5data;

         // the key value is taken from the first certificate of the ordered chain
         if (i == 0) {
            keyInfo.setKeyValue(certs[i].getPublicKey());
         }
      }
      
      keyInfo.setX509Data(x509datas);

      return keyInfo;
   }

   private KeyInfo buildP7BKeyInfo(String certificatePath) throws FileNotFoundException, CrossworksMessageException, CodingException, IOException {
      // The stream is closed in the finally block even when the PKCS#7 content cannot be parsed.
      FileInputStream fis = new FileInputStream(certificatePath);
      X509Certificate[] certs;
      try {
         CertificatesOnly certsOnly = new CertificatesOnly(fis);
         certs = certsOnly.getCertificates();
      } finally {
         fis.close();
      }
      // The certificates from the bundle are put into path order here, and buildKeyInfo takes the
      // key value from element 0 of that order.
      X509CertificatePath certPath = new X509CertificatePath(certs);
      certs = certPath.getOrderedCertificatesAsArray();
      return buildKeyInfo(certs);
   }  
   
   private boolean isP7B(String certificatePath) {
      // Example: "ca.P7C" lower-cases to "ca.p7c" and matches; a blank path returns false before
      // any lower-casing.
      return (!StringUtil.isNullEmptyOrBlank(certificatePath) &&
            (certificatePath.toLowerCase().endsWith(".p7b") || certificatePath.toLowerCase().endsWith(".p7c")));
   }
   
   private KeyInfo.X509Data buildX509Data(X509Certificate cert) {
      KeyInfo.X509Data x5data = new KeyInfo.X509Data();
      x5data.setCertificate(cert);      
      x5data.setParameters(cert, true, true, true);
      return x5data;
   }
   

   public static void main(String[] args) {
      // Exactly two arguments are required; otherwise usage is printed and main returns without
      // calling System.exit.
      if (args.length != 2) {
         System.out.println("Usage: java com.elronor.webservices.collaboration.profiles.cppa.util.KeyInfoWriter certificatePath outputFilePath");
         return;
      }

      try {
         // Crossworks must be initialized before certificates are parsed; the observer descriptors
         // are set to an empty list.
         Crossworks.getInstance().initialize();

         Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList());
         
         KeyInfoWriter writer = KeyInfoWriter.getInstance();
         writer.writeKeyInfo(args[0], args[1]);
         
         // Exits with status 0 only on success; on any exception the stack trace is printed and
         // main simply returns.
         System.exit(0);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

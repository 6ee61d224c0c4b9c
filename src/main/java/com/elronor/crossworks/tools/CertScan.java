/*
 * Scans certificate files and directories named on the command line, runs a fixed set of
 * per-certificate and chain checks, and prints a line for each finding plus final totals. Each
 * path goes from scan through scanDirectory or scanFile to the two scanCerts overloads. The byte
 * overload parses either a single certificate or a certificates-only message and passes an ordered
 * array to the array overload. That overload runs scanCert on each certificate, then checks
 * adjacent pairs as issued-issuer links. Every finding goes through reportInfo, reportWarning or
 * reportError, which share the three counters that run prints at the end.
 */
package com.elronor.crossworks.tools;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.InsaneX509CertificateException;
import com.elronor.crossworks.x509.RDN;
import com.elronor.crossworks.x509.UnverifiedSelfSignedX509CertificateException;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.crossworks.x509.extensions.BasicConstraints;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.PolicyConstraints;
import com.elronor.crossworks.x509.extensions.V3Extension;
import com.elronor.util.file.FileRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class CertScan
{
    /**
     * Running totals for the whole invocation, incremented only by the report methods and printed
     * once by run after all arguments are scanned.
     */
    private int infoCount;
    private int warningCount;
    private int errorCount;
    /**
     * Extensions this scanner accepts as critical; any other critical extension found in a
     * certificate is reported as an error by checkCriticalExtensions.
     */
    private Set<ObjectID> supportedCriticalExtensions;


    private static final Logger logger = Logger.getLogger("com.elronor.crossworks.tools.CertScan");

    private CertScan()
    {
        initialize();
    }

    /**
     * Scans each argument in turn and catches every Throwable so that a crash is logged and
     * printed rather than propagated.
     */
    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("Usage: CertScan < file>...");
            return;
        }

        try
        {
            new CertScan().run(args);
        }
        catch (Throwable e)
        {
            String msg = "Caught unexpected exception";
            logger.warn(msg, e);
            System.out.println(msg + ": " + e);
        }

        // The exit status is 0 whether or not errors were counted, so callers must read the
        // printed totals to see the outcome.
        System.exit(0);
    }

    private void initialize()
    {
        FileRegistry registry = FileRegistry.getInstance();

        try
        {
            // The config directory property is concatenated directly with the file name, so a
            // value without a trailing separator produces a wrong path. A failed registry load is
            // ignored and scanning continues.
            registry.initialize(new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml"), false);
        }
        catch (FileRegistry.InitializationException e) {}  //nop

        Crossworks.getInstance().initialize();

        // Built here because the constructor calls initialize, so the set is filled before any
        // scan runs.
        supportedCriticalExtensions = new HashSet<ObjectID>();
        supportedCriticalExtensions.add(ObjectID.basicConstraints);
        supportedCriticalExtensions.add(ObjectID.keyUsage);
        supportedCriticalExtensions.add(ObjectID.policyConstraints);
    }

    private void run(String[] args)
    {
        for (String arg: args)  scan(new File(arg));

        System.out.println();
        System.out.println("   Infos: " + infoCount);
        System.out.println("Warnings: " + warningCount);
        System.out.println("  Errors: " + errorCount);
    }

    /**
     * Command-line paths reach scanFile whatever their extension. Only entries found inside
     * directories pass through the extension filter.
     */
    private void scan(File file)
    {
        if (logger.isDebugEnabled()) logger.debug("Scanning: " + file);

        if (!file.exists())
        {
            String msg = "Unable to scan " + file + ":  it does not exist.";
            logger.warn(msg);
            System.out.println(msg);
        }
        else if (file.isDirectory()) scanDirectory(file);
        else if (file.isFile()) scanFile(file);
        else
        {
            String msg = "Unable to scan " + file + ": it is not a directory or normal file.";
            logger.warn(msg);
            System.out.println(msg);
        }
    }

    private void scanDirectory(File dir)
    {
        if (logger.isDebugEnabled()) logger.debug("Scanning directory: " + dir);

        File[] files = dir.listFiles(new CertificateFilenameFilter());
        // listFiles returns null on an I/O error or when the path cannot be listed, and an empty
        // array for an empty directory, which simply scans nothing.
        if (files == null)
        {
            String msg = "Unable to scan directory " + dir + ": unknown I/O error";
            logger.warn(msg);
            System.out.println(msg);
            return;
         }

        for (File file: files) scan(file);
    }

    private void scanFile(File file)
    {
        if (logger.isDebugEnabled()) logger.debug("Scanning file: " + file);

        if (!file.exists())
        {
            String msg = "Unable to scan file " + file + ": it does not exist.";
            logger.warn(msg);
            System.out.println(msg);
            return;
        }

        InputStream stream = null;
        try {
            // Any exception from opening or parsing is caught below, so one unreadable or
            // malformed file is reported and the remaining arguments are still scanned.
            stream = new FileInputStream(file);
            scanCerts(stream, file.toString());
        }
        catch (Exception e)
        {
            String msg = "Unable to scan file " + file;
            logger.warn(msg, e);
            System.out.println(msg + ": " + e);
        }
        finally
        {
            try
            {
                if (stream != null) stream.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * The whole stream is read into memory first so the same bytes can be parsed twice: once as a
     * lone certificate and, if that fails, as a certificates-only message.
     */
    private void scanCerts(InputStream stream, String fileName) throws IOException, CodingException, CrossworksMessageException
    {
        X509Certificate[] x509Certs = new X509Certificate[1];
        byte[] streamValue = Util.readStream(stream);
        try
        {
            // A CodingException here is the signal to try the other format. A CodingException from
            // the fallback parse propagates to scanFile and is reported there.
            x509Certs[0] = new X509Certificate(streamValue);
        }
        catch (CodingException e)
        {  // not a single cert, maybe a certificates-only file
            CertificatesOnly certsOnly = new CertificatesOnly(new ByteArrayInputStream(streamValue));
            x509Certs = certsOnly.getCertificates();

            // try and order them.  If successful use them.
            X509CertificatePath path = new X509CertificatePath(certsOnly.getCertificates());
            // User-first order puts each certificate just before its issuer, which is the index
            // i-1 / i pairing that the chain checks in the array overload assume. If ordering
            // drops certificates, the lengths differ and the parsed order is kept.
            X509Certificate[] certpath = path.orderCertificatesUserFirst().getOrderedCertificatesAsArray();
            // only use ordered path if it contains the same number of certs.
            if (certpath.length == x509Certs.length) x509Certs = certpath;
        }

        scanCerts(x509Certs, fileName);
    }

    /**
     * A single-certificate file still runs the chain checks, but only the self-signed integrity
     * check in checkIntegrity can fire for it.
     */
    private void scanCerts(X509Certificate[] certs, String fileName)
    {
        System.out.println(">>> Scanning " + certs.length + (certs.length == 1 ? " certificate " : " certificates") + " in " + fileName);

        for (X509Certificate cert : certs)
        {
            try
            {
                // Each certificate's checks are isolated, so a failure in one certificate is
                // printed without a counter change and the others are still checked.
                scanCert(cert);
            }
            catch (Throwable t)
            {
                logger.warn("Unexpected exception while scanning certificate issued to \"" + cert.getSubject() + "\" in " + fileName + ".", t);
                System.out.println("\tError: Unexpected exception while scanning certificate issued to \"" + cert.getSubject() + "\": " + t);
            }
        }

        // These chain checks run outside the per-certificate try block, so an unchecked exception
        // from them propagates to scanFile's handler.
        checkIntegrity(certs);
        checkValidityPeriods(certs);
        checkKeyUsage(certs);
    }

    private void scanCert(X509Certificate cert)
    {
        checkValidityPeriod(cert);
        checkValidity(cert);
        checkCriticalExtensions(cert);
        checkEmptyAttributeValues(cert);
        checkBasicConstraints(cert);
        checkPrivateKeyUsagePeriod(cert);
        checkPolicyMappings(cert);
        checkNameConstraints(cert);
        checkPolicyConstraints(cert);
        checkCrlDistributionPoints(cert);
        checkSanity(cert);
    }

    private void checkValidityPeriod(X509Certificate cert)
    {
        // Fires when notBefore is later than notAfter. Such a certificate usually also gets one or
        // both expiry errors from checkValidity.
        if (cert.getNotBefore().compareTo(cert.getNotAfter()) > 0)
            reportError("Certificate issued to \"" + cert.getSubject() + "\" has invalid validity period of " + cert.getNotBefore() + " to " + cert.getNotAfter() + ".");
    }

    private void checkValidity(X509Certificate cert)
    {
        // Compared against the clock at scan time, so the same file can produce different results
        // on different days.
        Date now = new Date();

        if (now.compareTo(cert.getNotBefore()) < 0)
            reportError("Certificate issued to \"" + cert.getSubject() + "\" is not valid until " + cert.getNotBefore() + ".");
        if (now.compareTo(cert.getNotAfter()) > 0)
            reportError("Certificate issued to \"" + cert.getSubject() + "\" expired on " + cert.getNotAfter() + ".");
    }

    private void checkCriticalExtensions(X509Certificate cert)
    {
        Set<String> oidStrings = cert.getCriticalExtensionOIDs();
        // A null set is treated as having no critical extensions at all.
        if (oidStrings == null) return;

        for (String oidString: oidStrings)
        {
            // Membership in the supported set depends on ObjectID equality, so each string is
            // converted before lookup.
            ObjectID oid = new ObjectID(oidString);
            if (!supportedCriticalExtensions.contains(oid))
                reportError("Certificate issued to \"" + cert.getSubject() + "\" contains unsupported critical extension: " + oid.getName() + ".");
        }

        // Neither identifier extension is in the supported set, so a certificate with either
        // marked critical gets both the unsupported-extension error above and this warning.
        if (oidStrings.contains(ObjectID.authorityKeyIdentifier.getID()))
            reportWarning("Certificate issued to \"" + cert.getSubject() + "\" contains Authority Key Identifier extension marked critical. (RFC 3280, section 4.2.1.1)");
        if (oidStrings.contains(ObjectID.subjectKeyIdentifier.getID()))
            reportWarning("Certificate issued to \"" + cert.getSubject() + "\" contains Subject Key Identifier extension marked critical. (RFC 3280, section 4.2.1.2)");
    }

    private void checkEmptyAttributeValues(X509Certificate cert)
    {
        if (hasEmptyAttributeValues(cert.getIssuer()))
            reportInfo("Certificate issued to \"" + cert.getSubject() + "\" contains issuer name with one or more empty attribute values: " + cert.getIssuer());
        if (hasEmptyAttributeValues(cert.getSubject()))
            reportInfo("Certificate issued to \"" + cert.getSubject() + "\" contains subject name with one or more empty attribute values: " + cert.getSubject());
    }

    /**
     * Walks every RDN and each attribute type within it. A null value is skipped, and only a
     * zero-length string counts as empty. It returns at the first empty value found.
     */
    private boolean hasEmptyAttributeValues(X500Name name)
    {
        for (Iterator i = name.getRDNs().iterator(); i.hasNext(); )
        {
            RDN rdn = (RDN)i.next();
            for (Enumeration e = rdn.enumerateOIDs(); e.hasMoreElements(); )
            {
                //noinspection RedundantCast
                ObjectID oid = (ObjectID)e.nextElement();
                String value = rdn.getAVA(oid);
                if (value != null && value.length() == 0) return true;
            }
        }
        return false;
    }

    private void checkBasicConstraints(X509Certificate cert)
    {
        BasicConstraints basicConstraints = (BasicConstraints)cert.getExtension(ObjectID.basicConstraints);
        KeyUsage keyUsage = (KeyUsage)cert.getExtension(ObjectID.keyUsage);

        // Flags an end-entity certificate, where Basic Constraints says not CA, whose Key Usage
        // still allows certificate signing. A missing Key Usage extension never triggers this.
        if (basicConstraints != null && !basicConstraints.isCA() &&
                keyUsage != null && keyUsage.isKeyCertSign())
            reportWarning("Non-CA certificate issued to \"" + cert.getSubject() + "\" can be used to sign other certificates. " + "(RFC 3280, section 4.2.1.10)");

        // Uses cert.isCA() rather than the extension's flag. It fires only when a signing CA
        // carries Basic Constraints but leaves it non-critical.
        if (cert.isCA() && keyUsage != null && keyUsage.isKeyCertSign() &&
                basicConstraints != null && !basicConstraints.isCritical())
            reportWarning("CA certificate issued to \"" + cert.getSubject() + "\" and used to sign other certificates has non-critical Basic Constraints extension. " + "(RFC 3280, section 4.2.1.10)");

        // A negative path length is treated as no constraint. A value of 0 or more warns unless
        // the certificate is a CA and Key Usage allows certificate signing.
        if (basicConstraints != null && basicConstraints.getPathLenConstraint() >= 0 &&
                (!basicConstraints.isCA() || keyUsage == null || !keyUsage.isKeyCertSign()))
            reportWarning("Certificate issued to \"" + cert.getSubject() + "\" has path length constraint but is not a CA certificate used to sign other certificates. " + "(RFC 3280, section 4.2.1.10)");
    }

    private void checkSanity(X509Certificate cert)
    {
        // A self-signed certificate that could not be verified is deliberately not reported. Any
        // other sanity failure becomes an error carrying the library's message.
        try {
            cert.checkSanity();
        }
        catch (UnverifiedSelfSignedX509CertificateException e) {}  //ignore this exception
        catch (InsaneX509CertificateException e)
        {
            reportError(e.getMessage());
        }
    }

    private void checkValidityPeriods(X509Certificate[] certs)
    {
        // Compares every adjacent pair, with certs[i-1] as issued and certs[i] as issuer, without
        // checking that the pair really are issuer and issued.
        for (int i = 1; i < certs.length; i++)
        {
            X509Certificate cert1 = certs[i-1];
            X509Certificate cert2 = certs[i];

            // Example: if the issued certificate starts a day before its issuer starts, or ends a
            // day after its issuer ends, one info line is reported for that pair.
            if (cert1.getNotBefore().compareTo(cert2.getNotBefore()) < 0 ||
                    cert1.getNotAfter().compareTo(cert2.getNotAfter()) > 0)
                reportInfo("Certificate issued to \"" + cert1.getSubject() + "\" by certificate issued to \"" + cert2.getSubject() + "\" has validity period of " + cert1.getNotBefore() + " to " + cert1.getNotAfter() + " that conflicts with issuer validity period of " + cert2.getNotBefore() + " to " + cert2.getNotAfter() + ".");
        }
    }

    private void checkKeyUsage(X509Certificate[] certs)
    {
        for (int i = 1; i < certs.length; i++)
        {
            X509Certificate cert1 = certs[i-1];
            X509Certificate cert2 = certs[i];

            // Unlike the validity check, this one applies only when the pair really are issuer and
            // issued, and warns when the issuer has no Key Usage extension.
            if (cert1.isIssuedBy(cert2) && (cert2.getExtension(ObjectID.keyUsage)) == null)
                reportWarning("Certificate issued to \"" + cert2.getSubject() + "\" that issued certificate to \"" + cert1.getSubject() + "\" does not contain Key Usage extension. " + "(RFC 3280, section 4.2.1.3)");
        }
    }

    private void checkIntegrity(X509Certificate[] certs)
    {
        // Each certificate is verified against the next one. Pairs that are not issuer and issued
        // return early in the two-argument overload.
        for (int i = 1; i < certs.length; i++) checkIntegrity(certs[i-1], certs[i]);
        // The last certificate in user-first order is the top of the chain, so a self-signed one
        // is verified against its own key.
        if (certs.length > 0 && certs[certs.length-1].isSelfSigned()) checkIntegrity(certs[certs.length-1], certs[certs.length-1]);
    }

    private void checkIntegrity(X509Certificate issued, X509Certificate issuer)
    {
        // Pairs that are not actually issuer and issued are silently skipped, so a mis-ordered
        // file produces no signature errors.
        if (!issued.isIssuedBy(issuer)) return;

        try
        {
            // Only a SignatureException becomes a reported error. Anything else verify throws
            // propagates out of the chain checks.
            issued.verify(issuer.getPublicKey());
        }
        catch (SignatureException e)
        {
            reportError("Certificate issued to \"" + issued.getSubject() + "\" cannot be verified using certificate issued to \"" + issuer.getSubject() + "\": " + e);
        }
    }

    private void checkPrivateKeyUsagePeriod(X509Certificate cert)
    {
        V3Extension extension = cert.getExtension(ObjectID.privateKeyUsagePeriod);
        if (extension == null) return;

        reportInfo("Certificate issued to \"" + cert.getSubject() + "\" contains a Private Key Usage Period extension. " + "(RFC 3280, section 4.2.1.4)");
        if (extension.isCritical())
            reportWarning("Certificate issued to \"" + cert.getSubject() + "\" contains a Private Key Usage Period extension that is marked critical. " + "(RFC 3280, section 4.2.1.11)");
    }

    private void checkPolicyMappings(X509Certificate cert)
    {
        V3Extension extension = cert.getExtension(ObjectID.policyMappings);
        if (extension == null) return;

        // Both conditions are checked separately, so a critical mapping in a non-CA certificate
        // yields one info and one warning.
        if (!cert.isCA())
            reportInfo("Non-CA certificate issued to \"" + cert.getSubject() + "\" contains a Policy Mappings extension. " + "(RFC 3280, section 4.2.1.6)");
        if (extension.isCritical())
            reportWarning("Certificate issued to \"" + cert.getSubject() + "\" contains a Policy Mappings extension that is marked critical. " + "(RFC 3280, section 4.2.1.6)");
    }

    private void checkNameConstraints(X509Certificate cert)
    {
        V3Extension extension = cert.getExtension(ObjectID.nameConstraints);
        if (extension == null) return;

        // Two separate warnings: the extension in a non-CA certificate, and the extension left
        // non-critical.
        if (!cert.isCA()) reportWarning("Non-CA certificate issued to \"" + cert.getSubject() + "\" contains a Name Constraints extension. " + "(RFC 3280, section 4.2.1.11)");
        if (!extension.isCritical())
            reportWarning("Certificate issued to \"" + cert.getSubject() + "\" contains a Name Constraints extension that is not marked critical. " + "(RFC 3280, section 4.2.1.11)");
    }

    private void checkPolicyConstraints(X509Certificate cert)
    {
        V3Extension extension = cert.getExtension(ObjectID.policyConstraints);
        if (extension == null) return;

        if (!cert.isCA())
            reportInfo("Non-CA certificate issued to \"" + cert.getSubject() + "\" contains a Policy Constraints extension. " + "(RFC 3280, section 4.2.1.12");
        PolicyConstraints policyConstraints = (PolicyConstraints)extension;
        // A value of -1 in both fields means neither sub-field is present, so the extension
        // constrains nothing and is warned as empty.
        if (policyConstraints.getRequireExplicitPolicy() == -1 && policyConstraints.getInhibitPolicyMapping() == -1)
            reportWarning("Certificate issued to \"" + cert.getSubject() + "\" contains an empty Policy Constraints extension. " + "(RFC 3280, section 4.2.1.12");
    }

    private void checkCrlDistributionPoints(X509Certificate cert)
    {
        V3Extension extension = cert.getExtension(ObjectID.crlDistributionPoints);
        if (extension == null) return;

        if (extension.isCritical())
            reportInfo("Certificate issued to \"" + cert.getSubject() + "\" contains a CRL Distribution Points extension that is marked critical. " + "(RFC 3280, section 4.2.1.14");
    }

    /**
     * The three report methods share one pattern: print a tab-indented tagged line and increment
     * the matching counter read by run.
     */
    private void reportInfo(String msg)
    {
        System.out.println("\tInfo: " + msg);
        infoCount++;
    }

    private void reportWarning(String msg)
    {
        System.out.println("\tWarning: " + msg);
        warningCount++;
    }

    private void reportError(String msg)
    {
        System.out.println("\tError: " + msg);
        errorCount++;
    }

    class CertificateFilenameFilter implements FilenameFilter
    {
       /**
        * Matches extensions case-insensitively, so "ROOT.CER" is accepted. Subdirectories are also
        * accepted so that scanDirectory's recursion can descend into them.
        */
       public boolean accept(File dir, String name)
       {
           String lcName = name.toLowerCase();
           return lcName.endsWith(".cer") || lcName.endsWith(".crt") || lcName.endsWith(".der") ||
                   lcName.endsWith(".p7b") || lcName.endsWith(".p7c") || new File(dir, name).isDirectory();
       }
   }
}

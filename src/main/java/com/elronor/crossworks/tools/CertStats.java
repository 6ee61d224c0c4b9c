package com.elronor.crossworks.tools;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.AuthorityKeyIdentifier;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ElapsedTime;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.SignatureException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class examines all certificates in the database and generates statistics about them. 
 */
public class CertStats {
    // Command-line options
    boolean doExport = false;
    boolean doClean = false;
    boolean doCross = false;
    
    /**
     * These flags are filled in by run() from probe queries, and they default to false until then.
     */
    boolean hasSubjectKeyIdentifierColumn;
    boolean hasNewEncodedCertColumn;
    
    // Directory to which certificates are exported
    File exportDirRoot;
    File exportDirCA;
    File exportDirCARoot;
    File exportDirCAIntermediate;
    File exportDirUser;
    File exportDirUserSelfSigned;
    File exportDirUserEndEntity;
    
    // Writer for results file
    PrintStream resultsFilePrintStream;

    // Counts
    int countTotal = 0;
    int countCA = 0;
    int countCARoot = 0;
    int countCAIntermediate = 0;
    int countUser = 0;
    int countUserSelfSigned = 0;
    int countUserEndEntity = 0;
    
    // Per-certificate-type statistics
    Statistics statsCARoot = new Statistics("CA Root");
    Statistics statsCAIntermediate = new Statistics("CA Intermediate");
    Statistics statsUserSelfSigned = new Statistics("User Self-Signed");
    Statistics statsUserEndEntity = new Statistics("User End-Entity");
    
    // Persistence-related
    Connection connection;
    
    // Set of cross certificate sets
    List<List<X509Certificate>> crossCertificateSets = new ArrayList<List<X509Certificate>>();
    
    /**
     * These names must match the database schema exactly, because they are built into raw SQL
     * strings.
     */
    static String TABLE_CERTIFICATES = "CERTS";
    static String COL_COUNT = "COUNT(*)";
    static String COL_OID = "OID";
    static String COL_ID = "ID";
    static String COL_ISSUER_NAME = "ISSUERNAME";
    static String COL_SERIAL_NUMBER = "SERIALNUMBER";
    static String COL_SUBJECT_NAME = "SUBJECTNAME";
    static String COL_ENCODED_CERT_OLD = "ENCODEDCERT";
    static String COL_ENCODED_CERT_NEW = "ENCODEDCERT2";
    static String COL_FRIENDLY_NAME = "FRIENDLYNAME";
    static String COL_KEY_USAGE = "KEYUSAGE";
    static String COL_SUBJECT_COMMON_NAME = "SUBJECTCOMMONNAME";
    static String COL_SUBJECT_EMAIL_ADDRESS = "SUBJECTEMAILADDRESS";
    static String COL_SELF_SIGNED = "SELFSIGNED";
    static String COL_JDO_VERSION = "JDOVERSION";
    static String COL_ISSUER_COMMON_NAME = "ISSUERCOMMONNAME";
    static String COL_SUBJECT_KEY_IDENTIFIER = "SUBJECTKEYIDENTIFIER";
    
    // Command-line options
    static String OPTION_EXPORT = "-export";
    static String OPTION_CLEAN = "-clean";
    static String OPTION_FILE = "-file";
    static String OPTION_CROSS = "-cross";
    
    // For dumping to PrintStreams, a string of spaces for indenting 
    static String INDENT = "    ";
    
    // How many processed certificates between printing a '.'
    static int PROGRESS_COUNT = 50;
    
    private static final Logger logger = Logger.getLogger(CertStats.class.getName());

    /**
     * The main method for CertStats.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
    public static void main(String[] args) {
        try {
            new CertStats().run(args);
        } catch (Throwable e){
            String msg = "Caught unexpected exception";
            logger.warn(msg, e);
            System.out.println(msg + ": " + e);
        }
        
        // The exit status is 0 even when run() failed. The failure is only logged and printed.
        System.exit(0);
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
    CertStats(){
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
            // If initialization fails, the program exits with a nonzero status before any database
            // work.
            System.exit(-1);
        }
    }
    
    /**
     * Initializes the FileRegistry, Crossworks and LicenseManager.
     */
    void initialize() throws FileRegistry.InitializationException, LicenseException {
        FileRegistry registry = FileRegistry.getInstance();
        // The confDir property is concatenated directly, so it must end with a path separator, as
        // the default "../conf/" does.
        registry.initialize(new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml"), 
                false);
        Crossworks.getInstance().initialize();
        // The license is initialized only if something else has not already done so.
        if(!LicenseManager.getInstance().isInitialized()){
            LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
        }
    }
    
    /**
     * Collects and dumps the statistics.
     */
    void run(String[] args) throws Exception {
        parseArgs(args);
        if(doExport){
            buildExportDirs();
        }
        
        // The column flags must be set before any certificate is read. getCertificate and the
        // issuer lookups choose columns and queries from them.
        connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
        hasSubjectKeyIdentifierColumn = hasSubjectKeyIdentifierColumn();
        hasNewEncodedCertColumn = hasNewEncodedCertColumn();
        // The count comes from a separate query and is shown only for progress. The rows processed
        // afterwards may differ if the table changes.
        printFlush(System.out, "Collecting statistics for " + countCertificates() + " certificates");
        ElapsedTime.start();
        gatherStatistics(System.out);
        String elapsed = ElapsedTime.getCurrent().toString();
        System.out.println("\nCollected statistics in " + elapsed);
        dumpStatistics(System.out);
        
        if(resultsFilePrintStream != null){
            resultsFilePrintStream.println("Collected statistics in " + elapsed);
            dumpStatistics(resultsFilePrintStream);
        }
        
        // The cross check is a second full pass over the table. It runs only with -cross and after
        // the statistics have been dumped.
        if(doCross){
            printFlush(System.out, "\nChecking for cross certificates");
            ElapsedTime.start();
            checkForCrossCertificates(System.out);
            elapsed = ElapsedTime.getCurrent().toString();
            System.out.println("\nChecked for cross certificates in " + elapsed);
            dumpCrossCertificateSets(System.out);
            
            if(resultsFilePrintStream != null){
                resultsFilePrintStream.println("\nChecked for cross certificates in " + elapsed);
                dumpCrossCertificateSets(resultsFilePrintStream);
            }
        }
        
        // The connection and results file are closed only after both passes and all dumps have
        // finished.
        DBUtil.close(connection);
        IoUtil.close(resultsFilePrintStream);
    }
 
    /**
     * Parses the command-line arguments.
     */
    void parseArgs(String[] args){
        for(int i = 0; i < args.length; i++){
            if(OPTION_EXPORT.equalsIgnoreCase(args[i])){
                // usage() exits the process, so args[++i] below never reads past the end.
                if(i + 1 >= args.length){
                    usage();
                }
                
                doExport = true;
                exportDirRoot = new File(args[++i]);
            } else if(OPTION_FILE.equalsIgnoreCase(args[i])){
                if(i + 1 >= args.length){
                    usage();
                }
                
                File file = new File(args[++i]);
                // An existing non-file path is skipped. The results then go only to standard
                // output unless another -file option follows.
                if(file.exists() && !file.isFile()){
                    String error = "Unable to dump statistics to existing non-file " + file;
                    System.out.println(error);
                    logger.error(error);
                    continue;
                }
                
                try{
                    // An existing file is truncated.
                    resultsFilePrintStream = new PrintStream(new FileOutputStream(file));
                } catch(Exception e){
                    String error = "Unable to dump statistics to " + file;
                    System.out.println(error + ": " + e);
                    logger.error(error, e);
                }

            } else if(OPTION_CLEAN.equalsIgnoreCase(args[i])){
                doClean = true;
            } else if(OPTION_CROSS.equalsIgnoreCase(args[i])){
                doCross = true;
            }
        }
    }
    
    /**
     * Builds the export directory tree, disabling export if a directory cannot be used.
     */
    void buildExportDirs(){
        exportDirCA = new File(exportDirRoot, "ca");
        exportDirCARoot = new File(exportDirCA, "root");
        exportDirCAIntermediate = new File(exportDirCA, "intermediate");
        exportDirUser = new File(exportDirRoot, "user");
        exportDirUserSelfSigned = new File(exportDirUser, "selfsigned");
        exportDirUserEndEntity = new File(exportDirUser, "endentity");
        
        // Make sure we can create the export directories, otherwise warn and disable exporting 
        if(!checkExportDirectory(exportDirRoot)){
            return;
        }
        
        // Cleaning happens after the root is known to be usable and before the subdirectories are
        // recreated. Only the ca and user trees are deleted, and anything else under the root is
        // left in place.
        if(doClean){
            cleanDirectory(exportDirCA);
            cleanDirectory(exportDirUser);
        }
        
        // mkdir creates only one level, so parents must be checked before their children. The &&
        // chain stops at the first failure. That failure has already cleared doExport, and the
        // later directories are not created.
        boolean b = 
            checkExportDirectory(exportDirCA) &&
            checkExportDirectory(exportDirCARoot) &&
            checkExportDirectory(exportDirCAIntermediate) &&
            checkExportDirectory(exportDirUser) &&
            checkExportDirectory(exportDirUserSelfSigned) &&
            checkExportDirectory(exportDirUserEndEntity);
    }
    
    /**
     * Deletes the specified directory, if possible.
     */
    void cleanDirectory(File dir){
        try {FileUtil.delete(dir);} catch(Exception e) {
            String error = "Error deleting export directory " + dir;
            System.out.println(error + ": " + e);
            logger.error(error, e);
        }
    }
    
    /**
     * Returns a boolean indicating whether or not certificates can be exported
     * into the specified directory.
     */
    boolean checkExportDirectory(File exportDir){
        if(exportDir.exists() && !exportDir.isDirectory()){
            String error = "Export directory " + exportDir + " exists but is not a directory. " +
                "Proceeding without export.";
            System.out.println(error);
            logger.error(error);
            doExport = false;
            return false;
        }
        // An existing directory is accepted as is. Any directory that cannot be created turns off
        // export for the whole run.
        if(!exportDir.exists() && !exportDir.mkdir()){
            String error = "Unable to create export directory " + exportDir + ". " +
                "Proceeding without export.";
            System.out.println(error);
            logger.error(error);
            doExport = false;
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns the number of certificates in the database.
     */
    int countCertificates() throws SQLException {
        ResultSet resultSet = query("SELECT COUNT(*) FROM " + TABLE_CERTIFICATES);
        resultSet.next();
        int count = resultSet.getInt(1);
        resultSet.getStatement().close();
        return count;
    }
    
    /**
     * Returns a boolean indicating whether or not the CERTS table has the new
     * SubjectKeyIdentifier column.
     */
    boolean hasSubjectKeyIdentifierColumn(){
        ResultSet resultSet = null;
        try{
            // This is a probe for the column. Any SQLException, whatever its cause, is taken to
            // mean the column is absent.
            resultSet = query("SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " + 
                    COL_SUBJECT_KEY_IDENTIFIER + " = '1'");
        } catch(SQLException skiException){
            return false;
        } finally {
            if(resultSet != null){
                try {
                    resultSet.getStatement().close();
                } catch (SQLException e) { /* Ignore */ }
            }
        }
        return true;    
    }
    
    /**
     * Returns a boolean indicating whether or not the CERTS table has the new
     * EncodedCert2 column.
     */
    boolean hasNewEncodedCertColumn(){
        ResultSet resultSet = null;
        try{
            // This is a probe for the column. Any SQLException is taken to mean the column is
            // absent, and certificates are then read from the base64 ENCODEDCERT column.
            resultSet = query("SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " + 
                    COL_ENCODED_CERT_NEW + " IS NULL");
        } catch(SQLException skiException){
            return false;
        } finally {
            if(resultSet != null){
                try {
                    resultSet.getStatement().close();
                } catch (SQLException e) { /* Ignore */ }
            }
        }
        return true;    
    }
    
    /**
     * Retrieves all certificates from the database and counts their statistics.
     */
    void gatherStatistics(PrintStream progressStream) 
            throws SQLException, IOException, CodingException {
        ResultSet resultSet = query("SELECT * FROM " + TABLE_CERTIFICATES);
        
        int count = 0;
        while(resultSet.next()){
            // The increment happens after the test, so the first row prints a dot. For example,
            // 120 rows print dots at rows 0, 50 and 100, three in all.
            if(count++ % PROGRESS_COUNT == 0 && progressStream != null){
                printFlush(progressStream, ".");
            }
            
            processCertificate(getCertificate(resultSet));             
        }
        
        resultSet.getStatement().close();
    }

    /**
     * Dumps statistics for all certificates.
     */
    void dumpStatistics(PrintStream ps){
        // The noun is singular only for exactly one, so zero prints as "0 Certificates".
        ps.println(countTotal + " Certificate" + (countTotal == 1 ? "" : "s"));

        ps.println(INDENT + countCA + " CA Certificate" + (countCA == 1 ? "" : "s"));

        ps.println(INDENT + INDENT +
            countCARoot + " Root Certificate" + (countCARoot == 1 ? "" : "s"));
        dumpStatistics(ps, statsCARoot, INDENT + INDENT + INDENT);

        ps.println(INDENT + INDENT +
            countCAIntermediate + " Intermediate Certificate" + (countCAIntermediate == 1 ? "" : "s"));
        dumpStatistics(ps, statsCAIntermediate, INDENT + INDENT + INDENT);

        ps.println(INDENT + countUser + " User Certificate" + (countUser == 1 ? "" : "s"));

        ps.println(INDENT + INDENT +
            countUserSelfSigned + " Self-Signed Certificate" + (countUserSelfSigned == 1 ? "" : "s"));
        dumpStatistics(ps, statsUserSelfSigned, INDENT + INDENT + INDENT);

        ps.println(INDENT + INDENT +
            countUserEndEntity + " End-Entity Certificate" + (countUserEndEntity == 1 ? "" : "s"));
        dumpStatistics(ps, statsUserEndEntity, INDENT + INDENT + INDENT);
    }

    /**
     * Dumps the specified statistics.
     */
    void dumpStatistics(PrintStream ps, Statistics stats, String indent){
        ps.println(indent +
                stats.countSubjectKeyIdentifier + " with subject key identifier");
         
        ps.println(indent +
                stats.countAuthorityKeyIdentifier + " with authority key identifier");
         
        ps.println(indent +
                INDENT + stats.countAkiKeyIdentifier + " with key identifier");
         
        ps.println(indent +
                INDENT + stats.countAkiIssuerName + " with issuer name");
         
        ps.println(indent +
                INDENT + stats.countAkiSerialNumber + " with issuer serial number");
         
        ps.println(indent +
                INDENT + stats.countAkiNoInfo + " with no information");
        
        // This total equals the sum of the "found via" counts below it, because each found issuer
        // is counted once here and once in one bucket.
        ps.println(indent + 
                stats.countIssuerFound + " issuer" + 
                (stats.countIssuerFound == 1 ? "" : "s") + " found");
         
        ps.println(indent +
                INDENT + stats.countIssuerFoundViaSubjectKeyIdentifier + 
                    " found via subject key identifier");
         
        ps.println(indent +
                INDENT + stats.countIssuerFoundViaAkiIssuer + 
                    " found via issuer name from authority key identifier");
         
        ps.println(indent +
                INDENT + stats.countIssuerFoundViaAkiSerialNumber + 
                    " found via issuer serial number from authority key identifier");
         
        ps.println(indent +
                INDENT + stats.countIssuerFoundViaAkiIssuerAndSerialNumber +
                    " found via issuer name and serial number from authority key identifier");
         
        ps.println(indent +
                INDENT + stats.countIssuerFoundViaSubjectName + 
                    " found via subject name match");
         
        ps.println(indent +
                INDENT + stats.countIssuerFoundViaSubjectCommonName + 
                    " found via subject common name");
         
        ps.println(indent +
                INDENT + stats.countIssuerFoundViaSubject + 
                    " found via subject");
    }
    
    /**
     * Retrieves all certificates from the database and checks each to see 
     * if it has any cross-certifying certificates (the CA certifying the entity has
     * also issued a certificate to that CA, or another CA has issued certificates 
     * to both the CA certifying the entity and the CA that has a certificate issued by the CA
     * certifying the entity, etc).  Records these in cross certification sets.
     */
    void checkForCrossCertificates(PrintStream progressStream) 
        throws SQLException, IOException, CodingException {
        ResultSet resultSet = query("SELECT * FROM " + TABLE_CERTIFICATES);
        int count = 0;
        while(resultSet.next()){
            // Progress follows the same rule as gatherStatistics, with one dot for every
            // PROGRESS_COUNT rows starting with the first.
            if(count++ % PROGRESS_COUNT == 0 && progressStream != null){
                printFlush(progressStream, ".");
            }
            checkForCrossCertificates(getCertificate(resultSet));
        }
        resultSet.getStatement().close();
    }
    
    /**
     * Checks the certificate to see if it includes a cross certificate.
     */
    void checkForCrossCertificates(X509Certificate cert) {
        // A self-signed certificate is its own issuer, so it cannot form a cross pair with another
        // certificate.
        if(cert.isSelfSigned()){
            return;
        }
        
        List<X509Certificate> issuers = findIssuers(cert);
        Iterator<X509Certificate> iterator = issuers.iterator();
        while(iterator.hasNext()){
            X509Certificate issuer = iterator.next();
            // A cross pair needs both directions. Each certificate's issuer must be the other's
            // subject, and each signature must verify with the other's key.
            if(!cert.getIssuer().equals(issuer.getSubject()) ||
               !cert.getSubject().equals(issuer.getIssuer())){
                // Cannot be a cross certificate
                iterator.remove();
                continue;
            }
            
            try {
                cert.verify(issuer.getPublicKey());
                issuer.verify(cert.getPublicKey());
            } catch (SignatureException e){
                iterator.remove();
            }
        }
        
        if(issuers.isEmpty()){
            return;
        }
        
        // This certificate and the following are cross certificates
        kloop: for(X509Certificate issuer : issuers){
            // Make sure this pair of cross certificates has not already been recorded
            for(List<X509Certificate> list : crossCertificateSets){
                if(list.contains(cert) && list.contains(issuer)){
                    continue kloop;
                }
            }
            
            List<X509Certificate> crossCertificateSet = new ArrayList<X509Certificate>();
            crossCertificateSet.add(cert);
            crossCertificateSet.add(issuer);
            addRelativesToCertificates(cert, crossCertificateSet);
            addRelativesToCertificates(issuer, crossCertificateSet);
            crossCertificateSets.add(crossCertificateSet);
        }
            
        return;
    }
    
    /**
     * Adds the certificate's relatives to the certificates list, and recurses to add
     * their relatives and so on.  That is, if the certificate's issuer has another
     * certificate issued by a separate party, that third certificate will be added
     * to the list; if the certificate's subject has issued any other certificates,
     * those will be added to the list, etc. 
     */
    void addRelativesToCertificates(X509Certificate cert, List<X509Certificate> certificates) {
        List<X509Certificate> issuers = findIssuers(cert);
        for(X509Certificate issuer : issuers){
            // The contains check must come before the recursive call. Cross-certified pairs issue
            // each other, so without it the walk would cycle forever. The walk ends once every
            // relative reachable through issuers and issued certificates is in the list.
            if(!certificates.contains(issuer)){
                certificates.add(issuer);
                addRelativesToCertificates(issuer, certificates);
            }
        }
        
        // After the upward walk through issuers, this walks down through every certificate this
        // subject has signed.
        List<X509Certificate> allIssue = findIssue(cert);
        for(X509Certificate issue : allIssue){
            if(!certificates.contains(issue)){
                certificates.add(issue);
                addRelativesToCertificates(issue, certificates);
            }
        }
    }
    
    /**
     * Dumps sets of cross certificates.
     */
    void dumpCrossCertificateSets(PrintStream ps) {
        int size = crossCertificateSets.size();
        ps.println(size + " Set" + (size == 1  ? "" : "s") + " of Cross Certificates");
        
        int setNumber = 1;
        for(List<X509Certificate> crossCertificateSet : crossCertificateSets){
            size = crossCertificateSet.size();
            ps.println(INDENT + "Cross Certificate set " + setNumber++ + " contains " + 
                    size + " certificate" + (size == 1 ? "" : "s") + ':');
            dumpCrossCertificateSet(ps, INDENT + INDENT, crossCertificateSet);
        }
    }

    /**
     * Dumps a single set of cross certificates.
     */
    void dumpCrossCertificateSet(PrintStream ps, String indent, 
                List<X509Certificate> crossCertificateSet){
        int certNumber = 1;
        for(X509Certificate certificate : crossCertificateSet){
            ps.println(indent + "Certificate " + certNumber++ + ":");
            dumpCertificate(ps, indent + INDENT, certificate);
        }
    }
    
    /**
     * Dumps a certificate by printing its string representation a line at a time.
     */
    void dumpCertificate(PrintStream ps, String indent, X509Certificate certificate){
        // toString() may span many lines, so each line is indented separately to keep nesting
        // visible in the dump.
        BufferedReader reader = new BufferedReader(new StringReader(certificate.toString()));
        try {
            String line;
            while((line = reader.readLine()) != null){
                ps.println(indent + line);
            }
        } catch (IOException e){
            logger.error("Unexpected exception while reading certificate string", e);
        }
    }
    
    /**
     * Classifies the certificate, counts its statistics and exports it if requested.
     */
    void processCertificate(X509Certificate cert){
        countTotal++;
        KeyUsage keyUsage = (KeyUsage)cert.getExtension(ObjectID.keyUsage);
        
        // Determine if this is a CA or user certificate
        Statistics statistics;
        File exportDir;
        // A certificate counts as a CA only if it has a key usage extension that allows
        // certificate or CRL signing. A certificate with no key usage extension is always a user
        // certificate.
        if(keyUsage != null && (keyUsage.isKeyCertSign() || keyUsage.isCrlSign())){
            countCA++;
            // Within each group, self-signed decides between root and intermediate, or between
            // self-signed and end-entity.
            if(cert.isSelfSigned()){
                countCARoot++;
                statistics = statsCARoot;
                exportDir = exportDirCARoot;
            } else {
                countCAIntermediate++;
                statistics = statsCAIntermediate;
                exportDir = exportDirCAIntermediate;
            }
        } else {
            countUser++;
            if(cert.isSelfSigned()){
                countUserSelfSigned++;
                statistics = statsUserSelfSigned;
                exportDir = exportDirUserSelfSigned;
            } else {
                countUserEndEntity++;
                statistics = statsUserEndEntity;
                exportDir = exportDirUserEndEntity;
            }
        }
        
        // Start stats
        countStatistics(cert, statistics);
        // End stats
        
        // Start export
        if(doExport){
            exportCert(cert, exportDir);
        }
        // End export
    }

    /**
     * Gathers statistics of the specified certificate.
     */
    void countStatistics(X509Certificate cert, Statistics statistics) {
        // Check subject key identifier
        SubjectKeyIdentifier ski =
            (SubjectKeyIdentifier)cert.getExtension(ObjectID.subjectKeyIdentifier);
        if(ski != null){
            statistics.countSubjectKeyIdentifier++;
        }
        
        // Check authority key identifier
        AuthorityKeyIdentifier aki =
            (AuthorityKeyIdentifier)cert.getExtension(ObjectID.authorityKeyIdentifier);
        if(aki != null){
            statistics.countAuthorityKeyIdentifier++;
            if(aki.getKeyIdentifier() != null){
                statistics.countAkiKeyIdentifier++;
            }
            if(aki.getGeneralName() != null){
                statistics.countAkiIssuerName++;
            }
            if(aki.getSerialNumber() != null){
                statistics.countAkiSerialNumber++;
            }
            // The three AKI sub-counts can overlap, so they need not add up to
            // countAuthorityKeyIdentifier. This one counts only extensions that carry none of the
            // three fields.
            if(aki.getKeyIdentifier() == null &&
               aki.getGeneralName() == null &&
               aki.getSerialNumber() == null){
                statistics.countAkiNoInfo++;
            }
        }
        
        // Find issuer
        findIssuer(cert, statistics);
    }

    /**
     * Returns all certificates whose subject matches the certificate's issuer and
     * whose key verifies the certificate's signature.
     */
    List<X509Certificate> findIssuers(X509Certificate cert) {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        List<X509Certificate> potentialIssuers;
        try {
            // Use SQL to short-circuit searching all certificates

            // Try searching on subject key identifier in authority key identifier,
            // but only if the ski column exists in the database
            String query;
            AuthorityKeyIdentifier aki = 
                (AuthorityKeyIdentifier)cert.getExtension(ObjectID.authorityKeyIdentifier);
            if(aki != null && aki.getKeyIdentifier() != null
                    && hasSubjectKeyIdentifierColumn){
                // The key identifier bytes are read as a positive number and written as lowercase
                // hex with no leading zeros. For example, bytes 0x0A 0xFF give "aff". The
                // SUBJECTKEYIDENTIFIER column must hold the same form, or no row will match.
                query = "SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
                    COL_SUBJECT_KEY_IDENTIFIER + " = '" + 
                    new BigInteger(1, aki.getKeyIdentifier()).toString(16) +
                    "'";
                
            // Try searching on serial number in authority key identifier 
            } else if(aki != null && aki.getSerialNumber() != null){
                // The serial number is matched as lowercase hex without leading zeros, so
                // SERIALNUMBER must be stored in that form.
                query = "SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
                    COL_SERIAL_NUMBER + " = '" + aki.getSerialNumber().toString(16) + "'";
            
            // Use common name
            } else if(cert.getIssuer().getCommonName() != null){
                query = "SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
                    COL_SUBJECT_COMMON_NAME + " = '" + escapeSingleQuotes(
                            cert.getIssuer().getCommonName()) + "'";
            
            // Then try matching on subject name
            } else {
                // SUBJECTNAME holds a base64-encoded name. Only a byte-identical encoding of the
                // issuer name will match, even when the names are equal.
                query = "SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
                COL_SUBJECT_NAME + " = '" + cert.getIssuer().toBase64() + "'";
            }

            potentialIssuers = getCertificates(query(query));
            // If the narrowed query finds nothing, every certificate in the table is loaded into
            // memory. The subject and signature checks below then do the real filtering.
            if(potentialIssuers.isEmpty()){
                // Try all certificates
                query = "SELECT * FROM " + TABLE_CERTIFICATES;
                potentialIssuers = getCertificates(query(query));
            }
        } catch(RuntimeException e){
            // Any failure yields an empty list. Callers then treat the certificate as having no
            // issuer or cross partner.
            logger.error("Unable to find issuers for " + cert, e);
            // Return the empty issuer list
            return issuers;
        } catch (Exception e) {
            logger.error("Unable to find issuers for " + cert, e);
            // Return the empty issuer list
            return issuers;
        }
        
        // A subject-name match alone is not enough. Only a certificate whose public key verifies
        // this certificate's signature is returned.
        for(X509Certificate potentialIssuer : potentialIssuers){
            // If issuer of certificate matches subject of potential issuer
            if(cert.getIssuer().equals(potentialIssuer.getSubject())){
                // Verify certificate (of course, subject name match does *not* guarantee a match)
                try {
                    cert.verify(potentialIssuer.getPublicKey());
                    // Success!
                    issuers.add(potentialIssuer);
                } catch (SignatureException e){
                    // Verification failed; continue checking
                }
            }
        }
        
        return issuers;
    }

    /**
     * Returns all certificates signed by the certificate's subject.
     */
    List<X509Certificate> findIssue(X509Certificate cert) {
        List<X509Certificate> issue = new ArrayList<X509Certificate>();
        try {
            String query = "SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
                COL_ISSUER_NAME + " = '" + cert.getSubject().toBase64() + "'";
            List<X509Certificate> potentialIssue = getCertificates(query(query));
            
            for(X509Certificate temp : potentialIssue){
                // Verify using key of issuer
                try {
                    temp.verify(cert.getPublicKey());
                    // Success!
                    issue.add(temp);
                } catch (SignatureException e){
                    // Verification failed; continue checking
                }
            }
        } catch (Exception e) {
            // Error selecting certificates from database
            logger.error("Unable to find issue of issuer<" + cert.getIssuer() + 
                    ">, subject<" + cert.getSubject() + '>', e);
        }
        
        return issue;
    }
    
    /**
     * Doubling single quotes keeps the value inside a SQL string literal. For example, "Partner's
     * CA" becomes "Partner''s CA".
     */
    String escapeSingleQuotes(String string){
        return string.replace("'", "''");
    }
    
    /**
     * Identifies the issuer of the certificate and records the method by which it was found. 
     */
    void findIssuer(X509Certificate cert, Statistics statistics){
        try {
            // Try searching on subject key identifier in authority key identifier,
            // but only if the ski column exists in the database
            AuthorityKeyIdentifier aki = 
                (AuthorityKeyIdentifier)cert.getExtension(ObjectID.authorityKeyIdentifier);
            // The strategies run from most to least specific, and the first verified match
            // returns. Each certificate therefore adds at most one to countIssuerFound and to
            // exactly one of the "found via" counts. An exception stops all later strategies for
            // this certificate.
            if(aki != null && aki.getKeyIdentifier() != null && 
                    hasSubjectKeyIdentifierColumn){
                if(findIssuerViaSubjectKeyIdentifier(cert, statistics)){
                    return;
                }
            }
            
            // Try searching on issuer/serial number in authority key identifier 
            if(aki != null && (aki.getGeneralName() != null || aki.getSerialNumber() != null)){
                if(findIssuerViaAuthorityKeyIdentifier(cert, statistics)){
                    return;
                }
            }
            
            // Try searching on subject name
            if(findIssuerViaSubjectNameMatch(cert, statistics)){
                return;
            }
            
            // Try searching on subject common name
            String issuerCommonName = cert.getIssuer().getCommonName();
            if(!StringUtils.isBlank(issuerCommonName)){
                if(findIssuerViaSubjectCommonNameMatch(cert, issuerCommonName, statistics)){
                    return;
                }
            }
            
            // Lastly, try searching on the entire subject
            if(findIssuerViaSubjectMatch(cert, statistics)){
                return;
            }
        } catch (Exception e) {
            String error = "Error finding issuer for " + statistics.name + " issuer<" + 
                cert.getIssuer() + ">, subject<" + cert.getSubject() + '>';
            System.out.println(error + ": " + e);
            logger.error(error, e);
        }        
    }
    
    /**
     * Searches the database for an issuer using the subject key identifier in the
     * certificate's authority key identifier. 
     */
    boolean findIssuerViaSubjectKeyIdentifier(X509Certificate cert, 
            Statistics statistics) throws SQLException, IOException, CodingException {
        AuthorityKeyIdentifier aki = 
            (AuthorityKeyIdentifier)cert.getExtension(ObjectID.authorityKeyIdentifier);
        byte keyIdentifier[] = aki.getKeyIdentifier();
        // This uses the same unsigned, lowercase, leading-zero-free hex form as findIssuers. Bytes
        // 0x00 0x1B give "1b", so the stored column must drop leading zeros the same way.
        String skiString = new BigInteger(1, keyIdentifier).toString(16);
        String query = "SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
            COL_SUBJECT_KEY_IDENTIFIER + " = '" + skiString + "'";
        
        List<X509Certificate> potentialIssuers =
            getCertificates(query(query));
        for(X509Certificate potentialIssuer : potentialIssuers){
            // Verify using key of issuer
            try {
                cert.verify(potentialIssuer.getPublicKey());
                // Success!
                statistics.countIssuerFound++;
                statistics.countIssuerFoundViaSubjectKeyIdentifier++;
                return true;
            } catch (Exception e){
                // Verification failed; continue checking
            }
        }
        
        // We were not able to verify the certificate signature
        logger.info("Unable to find subject key identifier match for " +
                statistics.name + " issuer<" + cert.getIssuer() + ">, subject<" +
                cert.getSubject() + ", ski<" + skiString + ">, query<" + query + '>');
        return false;
    }
    
    /**
     * Searches the database for an issuer using the Issuer (General Name) and/or
     * the Serial Number in the certificate's authority key identifier. 
     */
    boolean findIssuerViaAuthorityKeyIdentifier(X509Certificate cert, 
            Statistics statistics) throws CodingException, SQLException, IOException {
        AuthorityKeyIdentifier aki = 
            (AuthorityKeyIdentifier)cert.getExtension(ObjectID.authorityKeyIdentifier);
        GeneralName issuer = aki.getGeneralName();
        BigInteger serialNumber = aki.getSerialNumber();
        boolean hasIssuer = false;
        boolean hasSerialNumber = false;
        List<X509Certificate> potentialIssuers;
        boolean firstWhere = true;
        StringBuilder sb = new StringBuilder("SELECT * FROM " + TABLE_CERTIFICATES + " WHERE ");
        // Only an X.500 directory name in the authority key identifier is used for the subject
        // match. Other general-name forms are left out of the query.
        if(issuer != null && issuer.getName() instanceof X500Name){
            hasIssuer = true;
            if(!firstWhere){
                sb.append(" AND ");
            }
            sb.append(COL_SUBJECT_NAME).append(" = '").
                append(((X500Name)issuer.getName()).toBase64()).append("'");
            firstWhere = false;
        }
        if(serialNumber != null){
            hasSerialNumber = true;
            if(!firstWhere){
                sb.append(" AND ");
            }
            sb.append(COL_SERIAL_NUMBER).append(" = '").
                append(serialNumber.toString(16)).append("'");
            firstWhere = false;
        }
        String query = sb.toString();
        
        potentialIssuers = getCertificates(query(query));
        
        for(X509Certificate potentialIssuer : potentialIssuers){
            // Verify using key of issuer
            try {
                cert.verify(potentialIssuer.getPublicKey());
                // Success!
                statistics.countIssuerFound++;
                // The bucket depends on which identifiers made up the query, not on which one
                // matched. A query built from both counts only under issuer-and-serial.
                if(hasIssuer){
                    if(hasSerialNumber){
                        statistics.countIssuerFoundViaAkiIssuerAndSerialNumber++; 
                    } else {
                        statistics.countIssuerFoundViaAkiIssuer++;
                    }
                } else {
                    if(hasSerialNumber){
                        statistics.countIssuerFoundViaAkiSerialNumber++;
                    }
                }
                return true;
            } catch (Exception e){
                // Verification failed; continue checking
            }
        }
        
        logger.info("Unable to find authority key identifier match for " +
                statistics.name + " issuer<" + cert.getIssuer() + ">, subject<" +
                cert.getSubject() + ", aki<" + aki + ">, query<" + query + '>');
        return false;
    }
    
    /**
     * Searches the database for an issuer by matching the specified certificate's issuer
     * with other certificates' subject.
     */
    boolean findIssuerViaSubjectNameMatch(X509Certificate cert, 
            Statistics statistics) throws CodingException, SQLException, IOException {
        List<X509Certificate> potentialIssuers =
            getPotentialIssuersViaSubjectNameMatch(cert); 

        for(X509Certificate potentialIssuer : potentialIssuers){
            // Verify using key of issuer
            try {
                cert.verify(potentialIssuer.getPublicKey());
                // Success!
                statistics.countIssuerFound++;
                statistics.countIssuerFoundViaSubjectName++;
                return true;
            } catch (Exception e){
                // Verification failed; continue checking
            }
        }
        
        logger.info("Unable to find subject name match for " +
                statistics.name + " issuer<" + cert.getIssuer() + ">, subject<" +
                cert.getSubject() + '>');
        return false;
    }
    
    /**
     * Returns all certificates with subject name matching issuer name of the 
     * specified certificate
     */
    ArrayList<X509Certificate> getPotentialIssuersViaSubjectNameMatch(X509Certificate cert)
            throws SQLException, CodingException, IOException{
        return getCertificates(query("SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
            COL_SUBJECT_NAME + " = '" + cert.getIssuer().toBase64() + "'"));
    }

    /**
     * Returns certificates retrieved from a database query.
     */
    ArrayList<X509Certificate> getCertificates(ResultSet resultSet) 
            throws SQLException, IOException, CodingException{
        ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
        
        while(resultSet.next()){
            certificates.add(getCertificate(resultSet));
        }
        // Closing the Statement also closes this ResultSet. All certificates are decoded before
        // that happens.
        resultSet.getStatement().close();
        
        return certificates;
    }
    
    /**
     * Returns the certificate at the current row of the result set.
     */
    X509Certificate getCertificate(ResultSet resultSet) 
            throws SQLException, CodingException, IOException {
        if(hasNewEncodedCertColumn){
            // Blob positions start at 1. The length is cast to int, so a certificate is read in a
            // single call.
            Blob blob = resultSet.getBlob(COL_ENCODED_CERT_NEW);
            return new X509Certificate(blob.getBytes(1, (int)blob.length()));
        }
        
        // The older column stores the DER certificate as base64 text.
        return new X509Certificate(Base64.decode(resultSet.getString(COL_ENCODED_CERT_OLD)));
    }
    
    /**
     * Searches the database for an issuer by matching the specified certificate's issuer
     * common name with other certificates' subject common name.
     */
    boolean findIssuerViaSubjectCommonNameMatch(X509Certificate cert, 
            String issuerCommonName, Statistics statistics) throws SQLException, IOException, 
            CodingException {
        ResultSet resultSet = query("SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " +
            COL_SUBJECT_COMMON_NAME + " = '" + escapeSingleQuotes(issuerCommonName) + "'");

        List<X509Certificate> potentialIssuers =
            getPotentialIssuersViaSubjectCommonNameMatch(cert, issuerCommonName); 

        for(X509Certificate potentialIssuer : potentialIssuers){
            // Verify using key of issuer
            try {
                cert.verify(potentialIssuer.getPublicKey());
                // Success!
                statistics.countIssuerFound++;
                statistics.countIssuerFoundViaSubjectCommonName++;
                logger.info("Found issuer via subject common name match for " +
                        statistics.name + " issuer<" + cert.getIssuer() + ">, subject<" +
                        cert.getSubject() + "> (base64 subject: cert=" + cert.getIssuer().toBase64() +
                        ", db=" + resultSet.getString(COL_SUBJECT_NAME));
                return true;
            } catch (RuntimeException e){
            } catch (Exception e){
                // Verification failed; continue checking
            }
        }
        
        logger.info("Unable to find subject common name match for " +
                statistics.name + " issuer<" + cert.getIssuer() + ">, subject<" +
                cert.getSubject() + '>');

        resultSet.getStatement().close();
        
        return false;
    }
    
    /**
     * Returns all certificates with subject common name matching issuer common name of the 
     * specified certificate
     */
    ArrayList<X509Certificate> getPotentialIssuersViaSubjectCommonNameMatch(
            X509Certificate cert, String issuerCommonName) 
            throws SQLException, IOException, CodingException{
        return getCertificates(query("SELECT * FROM " + TABLE_CERTIFICATES + " WHERE " + 
                COL_SUBJECT_COMMON_NAME + " = '" + escapeSingleQuotes(issuerCommonName) + "'"));
    }
    
    /**
     * Searches the database for an issuer by matching each certificate's subject
     * with the specified certificate's issuer. 
     */
    boolean findIssuerViaSubjectMatch(X509Certificate cert, 
            Statistics statistics) throws SQLException, IOException, CodingException {
        // Search through all certificates
        ResultSet resultSet = query("SELECT * FROM " + TABLE_CERTIFICATES);
        while(resultSet.next()){
            X509Certificate potentialIssuer = getCertificate(resultSet);
            if(cert.getIssuer().equals(potentialIssuer.getSubject())){
                // Verify certificate
                try {
                    cert.verify(potentialIssuer.getPublicKey());
                    // Success!
                    statistics.countIssuerFound++;
                    statistics.countIssuerFoundViaSubject++;
                    logger.info("Found issuer via subject match for " +
                            statistics.name + " issuer<" + cert.getIssuer() + ">, subject<" +
                            cert.getSubject() + "> (base64 subject: cert=" + cert.getIssuer().toBase64() +
                            ", db=" + resultSet.getString(COL_SUBJECT_NAME));
                    return true;
                } catch (RuntimeException e){
                } catch (Exception e){
                    // Verification failed; continue checking
                }
            }
        }
        
        logger.info("Unable to find subject match for " +
                statistics.name + " issuer<" + cert.getIssuer() + ">, subject<" +
                cert.getSubject() + '>');

        resultSet.getStatement().close();
        
        return false;
    }

    /**
     * Exports a single certificate.  Builds up a filename from the certificate's subject
     * and adds an increasing four-digit suffix until it finds a non-existing filename
     * to use.
     */
    void exportCert(X509Certificate cert, File exportDir){
        // The file name comes from the common name, then the organizational unit, then the
        // organization. getExportFile uses "cert" when all three are null.
        String filename = cert.getSubject().getCommonName();
        if(filename == null){
            filename = cert.getSubject().getAVA(ObjectID.organizationalUnit);
        }
        if(filename == null){
            filename = cert.getSubject().getAVA(ObjectID.organization);
        }
        File file = getExportFile(exportDir, filename);
        
        FileOutputStream fos = null;
        try {
            // A failed write is reported and the run continues with the next certificate. The
            // stream is always closed.
            fos = new FileOutputStream(file);
            cert.writeTo(fos);
        } catch (Exception e){
            String error = "Unable to export certificate to " + file;
            System.out.println(error + ": " + e);
            logger.error(error, e);
        } finally {
            IoUtil.close(fos);
        }
    }
    
    /**
     * Returns a nonexistent file to which a certificate will be exported.
     */
    File getExportFile(File dir, String filename) {
        if(filename == null){
            filename = "cert";
        }
        // Each run of punctuation or whitespace becomes a single underscore. For example, "Root
        // CA, Test." becomes "Root_CA_Test_", so the result is always a plain file name.
        Pattern pattern = Pattern.compile("[\\p{Punct}\\s]+");
        Matcher matcher = pattern.matcher(filename);
        String baseName = matcher.replaceAll("_");
        String number = "";
        int count = 0;
        
        // Appends a four-digit suffix until the name is unused. The first free name is tried
        // without any suffix. For example, the tenth clash gives "000" + 10 = "00010", and its
        // last four characters make "_0010".
        while(new File(dir, baseName + number + ".cer").exists()){
            number = "000" + ++count;
            number = "_" + number.substring(number.length() - 4);
        }
        
        return new File(dir, baseName + number + ".cer");
    }
    
    /**
     * Queries the database.  The caller should close the ResultSet's Statement
     * when finished with the ResultSet.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value = {"OBL_UNSATISFIED_OBLIGATION", "ODR_OPEN_DATABASE_RESOURCE"}, 
            justification = "All users of the returned ResultSet close the underlying Statement.")
    ResultSet query(String sql) throws SQLException {
        // Each call opens a new Statement. The caller must close it through
        // resultSet.getStatement().close().
        return connection.createStatement().executeQuery(sql);
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "We really do want to exit.")
    void usage(){
        System.err.println("usage: CertStats [-export <dir>] [-clean] [-file < file>] [-cross]");
        System.exit(1);
    }

    /**
     * Prints a string to the PrintStream.  Flushes the string after printing it to
     * ensure it is printed immediately by those printing output that does not end
     * with an end-of-line.
     */
    void printFlush(PrintStream ps, String string){
        ps.print(string);
        ps.flush();
    }
    
    /**
     * A set of statistics counts.
     */
    static class Statistics {
        String name;
        
        int countSubjectKeyIdentifier = 0;
        int countAuthorityKeyIdentifier = 0;
        
        int countAkiKeyIdentifier = 0;
        int countAkiIssuerName = 0;
        int countAkiSerialNumber = 0;
        int countAkiNoInfo = 0;
        
        int countIssuerFound = 0;
        int countIssuerFoundViaSubjectKeyIdentifier = 0;
        int countIssuerFoundViaAkiIssuer = 0;
        int countIssuerFoundViaAkiSerialNumber = 0;
        int countIssuerFoundViaAkiIssuerAndSerialNumber = 0;
        
        int countIssuerFoundViaSubjectName = 0;
        int countIssuerFoundViaSubjectCommonName = 0;
        int countIssuerFoundViaSubject = 0;

        Statistics(String name){
            this.name = name;
        }
    }
}

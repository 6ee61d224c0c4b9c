/*
 * Command-line tool that imports each file whose name ends in .pfx, in any letter case, from one
 * directory into the personal security environment named "CSOS Pilot". Beside each such file it
 * writes a .der export of the imported certificate and a .p7b export of the certificate's path.
 * The constructor brings up the file registry, persistence schema, Crossworks and the license
 * manager before any file is touched. run then parses the directory and password, processes the
 * directory's direct children and prints how many files succeeded. A file that fails is logged and
 * skipped, so the count covers successful imports only.
 */
package com.elronor.crossworks.tools;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.SchemaLoader;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Certificate import tool
 */
public class CsosPilotCertTool {

	private File pfxDir;

	private String pfxPassword;

	private PSE pse;
	/**
	 * Incremented only after both exports of a file have been written; read once by run for the
	 * summary line.
	 */
	private int count_files = 0;

	private static final Logger logger = Logger.getLogger(CsosPilotCertTool.class.getName());

	public static void main(String[] args) {
		
		try {			
			new CsosPilotCertTool().run(args);
		} catch (Throwable e) {
			String msg = "Caught unexpected exception";
			logger.warn(msg, e);
			System.out.println(msg + ": " + e);
		}
		// Status 0 is returned whether or not run threw, so failures show only in the log and on
		// standard output.
		System.exit(0);
	}

	CsosPilotCertTool() {
		try {
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
			// Any initialization failure ends the JVM with exit status -1 before run is ever
			// called.
			System.exit(-1);
		}
	}

	void initialize() throws FileRegistry.InitializationException, LicenseException, IOException, SAXException, SQLException {
		
		// Initialize FileRegistry
		FileRegistry registry = FileRegistry.getInstance();
		// The directory comes from the cyclone.confDir system property, default ../conf/, and
		// filereg.xml is appended with no separator, so a property value needs its own trailing
		// separator.
		registry.initialize(new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml"), false);

		// Inititialize Persistence storage
		new SchemaLoader().start();
		
		// Initialize CrossWorks
		Crossworks.getInstance().initialize();
		
		// Guarded so that a license manager already initialized by an earlier step is not
		// initialized a second time.
		if (!LicenseManager.getInstance().isInitialized()) {
			LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
		}
		
		pse = PSE.getInstance("CSOS Pilot");
	}

	void run(String[] args) throws Exception {
		parseArgs(args);
		processDir(pfxDir);
		System.out.println("Processed " + count_files + " files:");
	}

	void processCaCertChain(File caCertChain) {
		Crossworks.getInstance().getCertificateStore().addCertificates(caCertChain);
		System.out.println("Imported CA certificates from " + caCertChain);
	}

	void processDir(File rootDir) {
		// listFiles returns only direct children, so .pfx files in subdirectories are never found.
		File[] pfxFiles = rootDir.listFiles(new PfxFilter());
		for (File pfxFile : pfxFiles) {
			processPfxFile(pfxFile);
		}
		
		// ignore nested directories
	}

	void processPfxFile(File pfxFile) {
		File pfxFileDir = pfxFile.getParentFile();
		String pfxFileName = pfxFile.getName();
		// Strips the last four characters, the extension PfxFilter matched: "alice.PFX" gives
		// "alice", so the outputs are alice.der and alice.p7b in the same directory.
		String baseFileName = pfxFileName.substring(0, pfxFileName.length() - 4); // remove .pfx
		System.out.println("Processing " + pfxFileName + "...");

		InputStream pfxStream = null;
		OutputStream derStream = null;
		OutputStream p7bStream = null;
		try {
			pfxStream = new FileInputStream(pfxFile);
			
			// The one password from the command line is used for every file in the directory.
			PersonalX509Certificate personalCert = pse.importPersonalCertificate(pfxStream, pfxPassword);

			derStream = new FileOutputStream(new File(pfxFileDir, baseFileName + ".der"));
			// FileOutputStream truncates an existing file, so earlier .der and .p7b exports are
			// overwritten.
			personalCert.getManagedCertificate().exportDER(derStream);

			p7bStream = new FileOutputStream(new File(pfxFileDir, baseFileName + ".p7b"));
			personalCert.getManagedCertificate().exportPath(p7bStream);

			count_files++;
			
		} catch (Exception e) {
			String msg = "Unexpected exception processing " + pfxFile;
			logger.error(msg, e);
			System.out.println(msg + ": " + e);
			// A failure after the .der was written leaves that file in place, and the count is not
			// increased.
			return;
		} finally {
			// Runs on success and on failure alike, closing whichever streams were opened before
			// the step that failed.
			IoUtil.close(pfxStream);
			IoUtil.close(derStream);
			IoUtil.close(p7bStream);
		}
		
	}

	void parseArgs(String[] args) {
		// usage exits the JVM, so a wrong argument count never reaches the indexing below.
		if (args.length != 2) {
			usage();
		}
		pfxDir = new File(args[0]);
		if (!pfxDir.exists() || !pfxDir.isDirectory()) {
			System.err.println(args[0] + " does not exist or is not a directory!");
			System.exit(1);
		}
		pfxPassword = args[1];
	}


	void usage() {
		System.err.println("usage: CsosPilotCertTool <pfx-dir> <pfx-password>");
		System.exit(1);
	}

	class PfxFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// Matches the name ending only, ignoring case; a directory with such a name also
			// passes.
			return name.toLowerCase().endsWith(".pfx");
		}
	}
}

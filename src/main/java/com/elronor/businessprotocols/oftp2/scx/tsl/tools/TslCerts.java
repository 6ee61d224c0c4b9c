/*
 * Command-line tool that reads a trust service status list from the file named by the first
 * argument and writes each certificate in it as a decoded binary file into the directory named by
 * the second. main checks the arguments and prepares the directory, then run parses the list and
 * walks through providers, then their services, then each service's encoded certificates, and
 * finally the list's signing certificate. Every write goes through writeBase64Data, which resolves
 * names against the outDir field, so run sets that field before any parsing.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.tools;

import com.elronor.businessprotocols.oftp2.scx.tsl.TslException;
import com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProvider;
import com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProviderService;
import com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceStatusList;
import com.elronor.util.codec.Base64;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A class that will parse a Trust Service List
 * and output the certificates defined within it.
 */
public class TslCerts {

	private File outDir;
	/**
	 * Any character other than letters, digits, hyphen, dot and underscore becomes an underscore
	 * in file names, so "Root CA/1" becomes "Root_CA_1".
	 */
	private static final Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\-\\._]");
	private static final String USAGE = "Usage: " + TslCerts.class.getSimpleName() + " <tslFile> <outputDir>";
	private static final Logger logger = Logger.getLogger(TslCerts.class);

	public static void main(String[] args) {
		// usage ends the JVM, so no later step runs with bad arguments.
		if (args.length != 2) usage();

		InputStream in = null;
		try {
			in = new FileInputStream(args[0]);
		} catch (FileNotFoundException e) {
			// A missing input file is reported only through the usage text.
			usage();
		}

		File outDir = new File(args[1]);
		if (!outDir.exists() && !outDir.mkdirs()) {
			System.err.println("Unable to create output directory " + outDir.getPath());
			usage();
		}

		if (!outDir.isDirectory()) {
			System.err.println(outDir.getPath() + " is not a directory");
			usage();
		}

		try {
			(new TslCerts()).run(in, outDir);
			System.exit(0);
		} catch (Exception e) {
			System.err.println("Unexpected error: " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void usage() {
		System.out.println(USAGE);
		System.exit(1);
	}

	private TslCerts() {
	}

	private void run(InputStream in, File outDir) throws TslException {
		this.outDir = outDir;
		TrustServiceStatusList tsl = TrustServiceStatusList.getInstance(in);
		parseTsl(tsl);
	}

	private void parseTsl(TrustServiceStatusList tsl) {
		for (TrustServiceProvider tsp : tsl.getTrustServiceProviders()) {
			parseTrustServiceProvider(tsp);
		}

		// The signing certificate is written after all provider certificates.
		parseSignature(tsl);
	}

	private void parseTrustServiceProvider(TrustServiceProvider tsp) {
		String tspName = pattern.matcher(tsp.getName()).replaceAll("_");

		for (TrustServiceProviderService tspService : tsp.getServices()) {
			parseTspService(tspService, tspName);
		}
	}

	private void parseTspService(TrustServiceProviderService tspService, String tspName) {
		String serviceName = pattern.matcher(tspService.getName()).replaceAll("_");
		// Suffixes restart at 'a' for each service, so three certificates give names ending
		// _a.cer, _b.cer and _c.cer.
		char suffix = 'a';

		for (String encodedCert : tspService.getEncodedCerts()) {
			// File Format: <providerName>_<serviceName>_<identifier>.cer
			writeBase64Data(encodedCert, tspName + '_' + serviceName + '_' + suffix++ + ".cer");
		}
	}

	private void parseSignature(TrustServiceStatusList tsl) {
		// Lists without a signing certificate produce no Signing.cer.
		if (tsl.getEncodedSigningCertificate() == null) return;
		writeBase64Data(tsl.getEncodedSigningCertificate(), "Signing.cer");
	}

	private void writeBase64Data(String data, String fileName) {
		OutputStream out = null;

		File outFile = new File(outDir, fileName);
		// Errors are logged and printed but not rethrown, so one failed certificate does not stop
		// the remaining writes.
		try {
			out = new FileOutputStream(outFile);
			out.write(Base64.decode(data));
		}
		catch (Exception e) {
			String msg = "Error writing to " + outFile.getPath();
			logger.error(msg, e);
			System.err.println(msg + ": " + e);
		}
		finally {
			IoUtil.close(out);
		}
	}
}

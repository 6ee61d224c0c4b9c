/*
 * Prints every configured party as one line of quoted key=value pairs, grouped as communities,
 * partners and web traders, to the console or to a file named with -file. The constructor first
 * makes sure the license manager is initialized. main then runs go, which parses the arguments,
 * warns about a Derby data store, writes the three groups through getPartyInfo and exits the JVM.
 * outputFile and pw are set only when a file was named, and getPartyInfo and con2 check outputFile
 * to choose between console and file, so group headings appear only on the console.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PartyInfoTool {

	private static final Logger logger = Logger.getLogger(PartyInfoTool.class);

	private PartyManager partyManager = PartyManagerFactory.getPartyManager();

	private File outputFile;
	private PrintWriter pw;

	/**
	 * Any failure while initializing the license prints the stack trace and ends the JVM with
	 * status -1, so go never runs without an initialized license manager.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "this is a command line tool, exit is allowed.")
	public PartyInfoTool() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private void init() throws LicenseException {
		if (!LicenseManager.getInstance().isInitialized()) {
			LicenseManager.getInstance().initialize(
					ClusterLicense.defaultLicenseFile);
		}
	}

	public static void main(String[] args) throws PartyManagerException, IOException {

		new PartyInfoTool().go(args);

	}

	private void go(String[] args) throws PartyManagerException, IOException {

		if (args.length > 0) {
			// A "?" anywhere in the first argument, such as "-?" or "/?", shows help and exits.
			// Only the first two arguments are examined.
			if (args[0].indexOf("?") != -1) {
				Help();
			} else if ("-file".equals(args[0])) {
				// exit calls System.exit, so a missing path never reaches new File.
				if (args.length < 2) {
					exit(1,
							"Output file path must be specified following -file option; invoke with ? for help");
				}

				outputFile = new File(args[1]);
			} else {
				exit(1,
						"Invalid option: " + args[0]
								+ "; invoke with ? for help");
			}
		}

		derbyCheck();

		if (outputFile != null) {
			con("Writing party information to: " + outputFile);
			// PrintWriter(File) creates the file or truncates an existing one. It throws
			// FileNotFoundException if the file cannot be opened, and that exception leaves main.
			pw = new PrintWriter(outputFile);
		}

		try {
			con2("-------- COMMUNITIES --------");
			getPartyInfo(partyManager.getLocalParties(), "community", false);
			con2("-------- PARTNERS --------");
			getPartyInfo(partyManager.getRemoteParties(), "partner", false);
			con2("-------- WEB TRADERS --------");
			getPartyInfo(partyManager.getWebTraderParties(), "webtrader", true);
		} finally {
			// Closing happens in finally, so the file is released even when a party lookup throws.
			IoUtil.close(pw);
		}

		if (pw != null) {
			con("Done");
		}
		exit(0, null);
	}

	private void getPartyInfo(Collection parties, String partyType,
			boolean isWebTrader) {
		if (outputFile == null) {
			con("TOTAL: " + parties.size());
		} else {
			con("Writing " + partyType + " parties; total=" + parties.size());
		}

		// Each element is cast to Party, and also to WebTraderParty when isWebTrader is true.
		for (Iterator iter = parties.iterator(); iter.hasNext();) {
			Party party = (Party) iter.next();
			Contact contact = party.getContact();
			// Empty strings are the defaults for a party without a contact, so every key is still
			// printed.
			String name = "", phone = "", email = "", notes = "";
			String user = "n/a";

			if (isWebTrader) {
				user = ((WebTraderParty) party).getDefaultContactId() == null ? "n/a"
						: ((WebTraderParty) party).getDefaultContactId();
			}

			if (contact != null) {
				name = contact.getName();
				phone = contact.getPhone();
				email = contact.getEmail();
				notes = contact.getNotes();
			}

			BusinessProtocol proto;

			// Local and sponsored parties report their default public protocol, and any other
			// party uses getDefaultBusinessProtocol. A missing protocol prints as "null".
			if (party.isLocal()) {
				proto = ((LocalParty) party).getDefaultPublicBusinessProtocol();
			} else if (party.isSponsored()) {
				proto = ((SponsoredParty) party)
						.getDefaultPublicBusinessProtocol();
			} else {
				proto = party.getDefaultBusinessProtocol();
			}

			String bizProtocol = proto != null ? proto.getType() : null;

			String line = "party=" + q(party.getPartyName()) + ", type="
					+ q(partyType) + ", isPeer="
					+ q("" + party.isPeer()) + ", routingId="
					+ q("" + party.getDefaultRoutingId())
					+ ", bizProtocol=" + q(bizProtocol) + ", userId=" + q(user)
					+ ", name=" + q(name) + ", email=" + q(email) + ", phone="
					+ q(phone) + ", notes=" + q(notes);

			if (outputFile == null) {
				con(line);
			} else {
				pw.println(line);
			}

		}
	}

	private String q(String str) {
		// String concatenation turns null into the text null, so q(null) yields "null".
		return '"' + str + '"';
	}

	private void derbyCheck() {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking database configuration...");
		}

		DataStoreConfiguration dsConfig = new DataStoreConfiguration();
		DataStoreConfiguration.ConnectionInfo connectionInfo = dsConfig.getConnectionInfo();
		String id = connectionInfo.getId();

		if (StringUtil.isNullEmptyOrBlank(id)) {
			con("*** Error checking database configuration");
		}

		else if (id.toLowerCase().indexOf("derby") != -1) {
			con("*** WARNING: Single-connection Derby database detected.");
			con("If the tool fails, run stopServer and try again.");
		}
	}

	private void Help() {
		con("Use this program to display information about configured parties.");
		con("Options are as follows (case ignored):");
		con("  -file output_file_path");
		con("");
		con("If the -file option is not specified, output is written to the console.");
		exit(0, null);
	}

	// console output (the regular kind):
	private static void con(String msg) {
		System.out.println(msg);
	}

	private void con2(String msg) {
		if (outputFile == null) {
			con(msg);
		}
	}

	/**
	 * A null or blank message exits silently. The codes are 0 for help or completion and 1 for bad
	 * arguments.
	 */
	private static void exit(int code, String msg) {
		if (!StringUtil.isNullEmptyOrBlank(msg)) {
			con(msg);
		}

		System.exit(code);
	}
}

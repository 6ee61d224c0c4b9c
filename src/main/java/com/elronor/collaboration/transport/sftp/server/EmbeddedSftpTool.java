package com.elronor.collaboration.transport.sftp.server;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.collaboration.AS3;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicyManager;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GINetUtil;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * <ul>
 * <li>This tool allows customers to create or delete SFTP embedded server
 * exchange points</li>
 * </ul>
 */
public final class EmbeddedSftpTool implements Runnable {
	private static final Logger logger = Logger
			.getLogger(EmbeddedSftpTool.class);
	String[] mainArgs = null;

	private EmbeddedSftpTool(String[] args) {
		this.mainArgs = args;
	}

	/**
	 * @param args
	 *            The argument
	 * @throws InterruptedException
	 *             When the background thread is interrupted
	 */
	public static void main(String[] args) throws InterruptedException {
		// help() never returns because it exits with status 1, so the argument reads below only
		// run with exactly three arguments: user, protocol or "delete", and namespace.
		if (args.length != 3) {
			help("*** You must supply three arguments");
		}

		if (args[1].equalsIgnoreCase("as3") == false
				&& args[1].equalsIgnoreCase("securefile") == false
				&& args[1].equalsIgnoreCase("delete") == false) {
			help("*** You must specify a valid business protocol");
		}

		con("Embedded SFTP tool: sshUser=" + args[0] + ", businessProtocol="
				+ args[1]);

		// Run the tool on an evented thread and wait for it to finish
		EmbeddedSftpTool eft = new EmbeddedSftpTool(args);
		EventedThread et = new EventedThread(eft);
		et.start();
		// run() ends the process with System.exit from the worker thread, so main does not
		// continue past this join.
		et.join();
	}

	private static void help(String msg) {
		con(msg);
		con("This tool allows you to create or delete SFTP embedded server exchange points");
		con("Required arguments: sshUser biz");
		con("Where:");
		con("  sshUser = ssh username (must match a community routing ID), or \"all\" to automatically assign users based on the default routing ID of each configured community.");
		con("  biz = \"as3\", \"securefile\", or \"delete\" to delete the exchange point (or points if \"all\" specified)");
		// Passing null prints nothing because con skips null.
		exit(null, 1);
	}

	/**
	 * Deletes or creates exchange points according to the command line
	 * arguments, then exits the JVM
	 */
	@Override
	public void run() {
		// Any Throwable is logged and ends the process with status 1. "Success" and status 0 are
		// reached only when no exception escapes.
		try {
			if (mainArgs[1].equalsIgnoreCase("delete")) {
				delete(mainArgs[0]);
			} else {
				create(mainArgs[0], mainArgs[1], mainArgs[2]);
			}
		} catch (Throwable t) {
			logger.error(t);
			exit(t.toString(), 1);
		}

		exit("Success", 0);
	}

	/**
	 * The commandline parameter will be a sshUser name so delete an SFTP
	 * embedded exchange point with the sshUser name
	 * 
	 * @param username
	 *            The user name of the SFTP embedded exchange point being
	 *            deleted
	 */
	private void delete(String username) {

		LegacyQuery<SftpEmbeddedServerExchangePoint> query = PersistenceUtil
				.createLegacyQuery(PersistenceUtil.currentEntityManager(),
						SftpEmbeddedServerExchangePoint.class);

		Collection<SftpEmbeddedServerExchangePoint> pts = query.execute();

		// Exits with status 1 before any transaction is begun.
		if (pts == null || pts.size() == 0) {
			exit("No SFTP embedded server exchange points found", 1);
		}

		// One transaction covers every removal; it is committed after the loop and rolled back if
		// a removal fails.
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		try {
			SshUser sshUser;
			BusinessProtocol bp;

			for (SftpEmbeddedServerExchangePoint pt : pts) {

				sshUser = pt.getFirstSubdirectory().getSshUser();

				if (sshUser == null) {
					con("Skipping exchange point because SshUser is null: "
							+ pt);
					continue;
				}

				bp = BusinessProtocol.getInstance(pt);
				if (bp == null) {
					con("Skipping exchange point because it has no associated business protocol: "
							+ pt);
					continue;
				}

				// "all" is matched ignoring case, but a specific name must equal the SshUser name
				// exactly. With a specific name, only the first matching exchange point is
				// removed.
				if (username.equalsIgnoreCase("all")) {
					con("Deleting SFTP embedded exchange point for sshUser="
							+ sshUser.getName());
					bp.remove();
				} else if (sshUser.getName().equals(username)) {
					con("Deleting SFTP embedded exchange point for sshUser="
							+ username);
					bp.remove();
					break;
				}
			}
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		} finally {
			if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			}
		}
	}

	/**
	 * Does exchange point creation
	 * 
	 * @param username
	 *            The ssh user name
	 * @param businessProtocol
	 *            The as3 or secure file param
	 * @param namespace
	 *            The namespace param
	 * @throws PartyManagerException
	 *             When the party manager fails
	 * @throws SshServerException
	 *             When the SSH server fails
	 */
	private void create(String username, String businessProtocol,
			String namespace) throws PartyManagerException, SshServerException {

		// With "all", each non-peer local party's default routing ID is used as the SSH user name.
		// Each createExchange commits its own transaction, so parties handled before a failure
		// stay created.
		if (username.equalsIgnoreCase("all")) {
			Collection<LocalParty> parties = PartyManagerFactory
					.getPartyManager().getNonPeerLocalParties();

			if (parties == null || parties.size() == 0) {
				exit("No local parties found", 1);
			}

			for (LocalParty party : parties) {
				createExchange(party.getDefaultRoutingId().getId(),
						businessProtocol, namespace);
			}

		} else {
			createExchange(username, businessProtocol, namespace);
		}
	}

	private void createExchange(String username, String businessProtocol,
			String namespace) throws SshServerException {

		SshUserManager ssm = new SshUserManager(namespace);

		// An existing user is skipped before any transaction starts, so reruns with "all" only add
		// what is missing.
		if (ssm.doesExist(username)) {
			con("SFTP embedded server exchange point for sshUser=" + username
					+ " already exists");
			return;
		}

		con("Creating SFTP embedded server exchange point; sshUser=" + username
				+ ", businessProtocol=" + businessProtocol);

		PersistenceUtil.currentEntityManager().getTransaction().begin();
		try {

			String sshUsername = SshUser.beautifyUsername(username);

			Ediint biz = null;

			// Protocol names are compared ignoring case, matching the check in main.
			if (businessProtocol.equalsIgnoreCase("as3")) {
				biz = new AS3();
			} else if (businessProtocol.equalsIgnoreCase("securefile")) {
				biz = new ASx();
			} else {
				exit("Not yet implemented", 1);
			}

			// Make sure a valid, local party is defined
			LocalParty localParty = (LocalParty) PartyManagerFactory
					.getPartyManager().getPartyByRoutingId(username);

			if (localParty == null) {
				exit("Unable to find local party for routing Id=" + username, 1);
			}

			SshEmbeddedServerSettings settings = SshEmbeddedServerSettings
					.getInstance();
			settings.setNamespace(namespace);
			settings.setName("EmbeddedSftpTool_EMBEDDED_SSH");
			settings.setLocalPort(4022);

			SftpEmbeddedServerExchangePoint pt = new SftpEmbeddedServerExchangePoint();

			SshUser sshUser = new SshUser(localParty, namespace, sshUsername,
					sshUsername, PasswordPolicyManager.getDefaultPolicy());

			// The user gets the root "/" as its only subdirectory.
			pt.addSftpSubdirectory(new SftpSubdirectory(sshUser, "/"));
			pt.setRemoteUrl("sftp://" + sshUsername + ":"
					+ GINetUtil.getInstance().getLongNetworkName());
			pt.setServerSettings(settings);
			pt.setExchangePointSecurity(new ExchangePointSecurity());
			pt.setDoBackup(true);
			pt.setEnabled(true);

			// The name is populated before the first persist, and the point is persisted before
			// the protocol references it.
			ExchangePointManager.getInstance().populateExchangePointName(pt);
			pt.persist();

			biz.setEnabled(true);
			biz.setExchangePoint(pt);
			biz.setIntegration(false);
			biz.persist();

			localParty.addPublicBusinessProtocol(biz);

			// This runs after biz is persisted because the consumption properties copy its type
			// and version. The point is persisted again to store them.
			addConsumerExchangePoint(pt, biz);

			PersistenceUtil.currentEntityManager().getTransaction().commit();
		} catch (IOException | PartyManagerException e) {
			exit("Error creating SFTP embedded server exchange point: " + e, 1);
		} finally {
			if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
				PersistenceUtil.currentEntityManager().getTransaction().rollback();
			}
		}
	}

	/**
	 * Adds the consumption settings for the exchange point based on the
	 * business protocol.
	 * 
	 * @param privateExchangePoint
	 *            The private exchange point
	 * @param biz
	 *            The business protocol
	 */
	private static void addConsumerExchangePoint(
			ExchangePoint privateExchangePoint, BusinessProtocol biz) {
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType(biz.getType());
		props.setBusinessProtocolVersion(biz.getVersion());
		privateExchangePoint.setConsumptionProps(props);

		privateExchangePoint.persist();
	}

	/**
	 * Generates output to console and logger
	 * 
	 * @param msg
	 *            The message to output
	 */
	private static void con(String msg) {
		// Null messages are ignored, so exit(null, ...) prints nothing.
		if (msg != null) {
			System.out.println(msg);
			logger.info(msg);
		}
	}

	/**
	 * Outputs a message and exits the JVM
	 * 
	 * @param msg
	 *            The message
	 * @param exitCode
	 *            The exit code
	 */
	private static void exit(String msg, int exitCode) {
		con(msg);
		System.exit(exitCode);
	}
}

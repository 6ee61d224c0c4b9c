package com.dalrolia.dmznode;

import com.dalrolia.dmznode.cluster.HostsUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class allows for methods that manipulate lists of PartialForwardingRule
 * to be placed in the same place for easier use.
 */
public class PartialForwardingRuleManager {
	private static final String CLASS_NAME = "PartialForwardingRuleManager";

	private static final Logger logger = Logger.getLogger(PartialForwardingRuleManager.class.getName());

	/** The maximum valid port that can be used for a forwarding rule */
	public static final int MAX_PORT = 65535;

	/** The minimum port that can be used for a forwarding rule. */
	public static final int MIN_PORT = 1024;

	/**
	 * All forwarding targets in the system, since we need to make sure ports
	 * across all of them are unique.
	 */
	private List<ForwardingTarget> allForwardingTargets;

	/**
	 * Constructor.
	 * 
	 * @param allForwardingTargets
	 *            All forwarding targets in the system, since we need to make
	 *            sure ports across all of them are unique.
	 */
	public PartialForwardingRuleManager(List<ForwardingTarget> allForwardingTargets) {
		super();
		// Checked only when assertions are enabled.
		assert (allForwardingTargets != null);
		this.allForwardingTargets = allForwardingTargets;
	}

	/**
	 * Getter for the display string version of the forwarding ports.
	 * 
	 * @return A string with all the ports in use right now, for use in display
	 *         string.
	 */
	public String getForwardingPortsInUseForDisplay() {
		final SortedSet<Integer> usedPorts = getForwardingPortsInUse();
		// An empty set gives an empty string; otherwise, e.g., {8080, 9001} becomes "8080, 9001".
		return (usedPorts.isEmpty()) ? "" : buildPortDisplayString(usedPorts);
	}

	/**
	 * Little helper method that builds a comma separated string from a set of
	 * integers.
	 * 
	 * @param usedPorts
	 *            All ports being used.
	 * @return A properly comma separated set of ports for display on a page.
	 */
	private String buildPortDisplayString(SortedSet<Integer> usedPorts) {
		final StringBuilder builder = new StringBuilder();
		for (Integer fromPort : usedPorts) {
			// If not the first port, make sure that a comma is added at the
			// end.
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(fromPort);
		}
		return builder.toString();
	}

	/**
	 * Getter for list of forwarding ports that are in use by any rule on the
	 * system.
	 * 
	 * @return The ports being used across all rules for all forwarders on the
	 *         system.
	 */
	public synchronized SortedSet<Integer> getForwardingPortsInUse() {
		// The TreeSet keeps ports ascending and drops duplicates. Each call builds a fresh set, so
		// callers may modify it.
		final SortedSet<Integer> ports = new TreeSet<Integer>();
		for (ForwardingTarget forwardingTarget : allForwardingTargets) {
			for (PartialForwardingRule rule : forwardingTarget.getSortedForwardingRules()) {
				ports.add(rule.getFromPort());
			}
		}
		return ports;
	}

	/**
	 * Getter for the display string version of the forwarding ports, allowing
	 * an exclusion. This is mainly for web app validation when updating a rule.
	 * 
	 * @param excludedPort
	 *            This port will be excluded from this list.
	 * @return A string with all the ports in use right now, for use in display
	 *         string.
	 */
	public String getForwardingPortsInUseForDisplay(int excludedPort) {
		final SortedSet<Integer> usedPorts = getForwardingPortsInUse(excludedPort);
		return (usedPorts.isEmpty()) ? "" : buildPortDisplayString(usedPorts);
	}

	/**
	 * Getter for list of forwarding ports that are in use by any rule on the
	 * system.
	 * 
	 * @param excludedPort
	 *            The port to exclude.
	 * @return The ports being used across all rules for all forwarders on the
	 *         system.
	 */
	public synchronized SortedSet<Integer> getForwardingPortsInUse(int excludedPort) {
		final SortedSet<Integer> ports = new TreeSet<Integer>();
		for (ForwardingTarget forwardingTarget : allForwardingTargets) {
			for (PartialForwardingRule rule : forwardingTarget.getSortedForwardingRules()) {
				// Every rule with this port is skipped, on any target, e.g. ports {8080, 9001}
				// excluding 8080 give {9001}.
				if (excludedPort != rule.getFromPort()) {
					ports.add(rule.getFromPort());
				}
			}
		}

		return ports;
	}

	/**
	 * Getter for whether fromPort is in use in the system forwarders.
	 * 
	 * @param fromPort
	 *            Port to check.
	 * @return True if port is in use by any rule of any forwarding target.
	 */
	public synchronized boolean isForwardingPortInUse(int fromPort) {
		// Rebuilds the whole port set on each call, scanning every rule of every target.
		return getForwardingPortsInUse().contains(Integer.valueOf(fromPort));
	}

	/**
	 * Tells how many rules this target requires.
	 * 
	 * @param forwardingTarget
	 *            The target.
	 * @return The number of partial rules that must be associated with this
	 *         target.
	 * @throws DmzException
	 *             If the unique host names cannot be determined.
	 */
	public static synchronized int getRequiredRuleCount(ForwardingTarget forwardingTarget) throws DmzException {
		// One rule is required per unique host name.
		return HostsUtil.getUniqueHostNames(forwardingTarget).size();
	}

	/**
	 * Checks to see how many rules are missing from the current forwarding
	 * target. A negative value means there are too many rules.
	 * 
	 * @return The number of rules missing.
	 * @throws DmzException
	 *             If the unique host names cannot be determined.
	 */
	public static synchronized int getMissingRuleCount(ForwardingTarget forwardingTarget) throws DmzException {
		// For example, 3 unique hosts and 1 rule give 2; 1 host and 3 rules give -2.
		return getRequiredRuleCount(forwardingTarget) - forwardingTarget.getSortedForwardingRules().size();
	}

	/**
	 * Going through all targets in the system, return true if any of their
	 * rules need to be updated.
	 * 
	 * @return True if any enabled target has too many or too few rules.
	 * @throws DmzException
	 */
	public synchronized boolean anyRulesNeedUpdate() throws DmzException {

		for (ForwardingTarget forwardingTarget : allForwardingTargets) {
			// Disabled targets are skipped even if their rule count is off. The first mismatch
			// found ends the scan.
			if (forwardingTarget.isForwardingEnabled() && getMissingRuleCount(forwardingTarget) != 0) {

				if (logger.isDebugEnabled()) {
					logger.debug("There are too many or too few forwarding rules for at least one forwarding target: "
							+ forwardingTarget);
				}
				return true;
			}
		}

		logger.debug("The forwarding rules do not need updating for any forwarding targets");
		return false;
	}

	/**
	 * This method makes sure that the given forwarding target has exactly as
	 * many rules as it needs. This method will add new rules so that extra
	 * rules can simply be sporadically removed. This method will also not
	 * reset any rule ports that currently exist to help prevent inadvertent
	 * port re-use.
	 * 
	 * This method begins and commits its own transaction.
	 * 
	 * @param forwardingTarget
	 *            The target of interest.
	 * @return True if updates happened. False if no changes were detected.
	 * @throws DmzException
	 *             If the required rule count cannot be determined or no free
	 *             port is left.
	 */
	public synchronized boolean updateRulesTr(ForwardingTarget forwardingTarget) throws DmzException {
		final EntityManager em = PersistenceUtil.currentEntityManager();
		// The transaction belongs to the thread's current entity manager; updateRules itself
		// neither begins nor commits one.
		em.getTransaction().begin();
		boolean committed = false;
		try {
			final boolean updated = updateRules(forwardingTarget);
			em.getTransaction().commit();
			committed = true;
			return updated;
		} finally {
			// Roll back if the update did not complete. After a commit, a nested one included,
			// the transaction is left to its owner.
			if (!committed && em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
		}
	}

	/**
	 * This method makes sure that the given forwarding target has exactly as
	 * many rules as it needs. This method will add new rules so that extra
	 * rules can simply be sporadically removed. This method will also not
	 * reset any rule ports that currently exist to help prevent inadvertent
	 * port re-use.
	 * 
	 * This method should always be called within a transaction, as it's always
	 * sensible to update all rules at once with a transaction so it will work
	 * or not work as one sure piece.
	 * 
	 * @param forwardingTarget
	 *            The target of interest.
	 * @return True if updates happened. False if no changes were detected.
	 * @throws DmzException
	 *             If the required rule count cannot be determined or no free
	 *             port is left.
	 */
	public synchronized boolean updateRules(ForwardingTarget forwardingTarget) throws DmzException {
		assert (forwardingTarget != null);

		int missingRuleCount = getMissingRuleCount(forwardingTarget);
		if (missingRuleCount == 0) {
			return false;
		}

		List<PartialForwardingRule> sortedForwardingRules = forwardingTarget.getSortedForwardingRules();

		if (missingRuleCount > 0) {
			logger.debug("Adding " + missingRuleCount + " rules");

			// Add the new rules. To help prevent re-using ports, we only start
			// from the target's default port when it has no rules yet;
			// otherwise we start right after the highest port in use.

			int basePort;
			if (sortedForwardingRules.isEmpty()) {
				basePort = forwardingTarget.getDefaultPort();
			} else {
				// Find the highest port number already in use, and add on to
				// that.
				PartialForwardingRule highestForwardingRule = sortedForwardingRules
						.get(sortedForwardingRules.size() - 1);
				// Relies on the list being in ascending port order, so the last entry holds the
				// highest port, e.g. a highest port of 9000 gives a base of 9001.
				basePort = highestForwardingRule.getFromPort() + 1;
			}

			int portHunter = basePort;
			// Past MAX_PORT we wrap around to MIN_PORT in order to find any
			// available port.
			do {
				// For example, 65535 is followed by 65536, which resets to 1024. Wrapping never
				// reaches ports below MIN_PORT.
				if (portHunter > MAX_PORT) {
					portHunter = MIN_PORT;
				}

				// Each port is tried at most once per pass, so new rules get distinct ports, and
				// ports used by any target are skipped.
				if (!isForwardingPortInUse(portHunter)) {
					PartialForwardingRule newPartialForwardingRule = new PartialForwardingRule(portHunter);
					logger.debug("Adding new rule: " + newPartialForwardingRule);
					sortedForwardingRules.add(newPartialForwardingRule);
					missingRuleCount--;

					if (missingRuleCount == 0) {
						forwardingTarget.setForwardingRules(sortedForwardingRules);
						return true;
					}
				}
				portHunter++;
			} while (portHunter != basePort);

			// No free port was found in the whole range.
			throw new DmzException("Ran out of suggested DMZ ports");
		} else if (missingRuleCount < 0) {
			// We have too many rules; just remove the last ones.
			final int excessRuleCount = Math.abs(missingRuleCount);
			logger.debug("Removing " + excessRuleCount + " rules");
			for (int i = 0; i < excessRuleCount; i++) {
				// Removes from the end, so with the list in ascending order the highest ports go
				// first and the lower rules keep their ports.
				sortedForwardingRules.remove(sortedForwardingRules.size() - 1);
			}
		}
		// Reached only from the removal branch; the adding branch either returns or throws.
		forwardingTarget.setForwardingRules(sortedForwardingRules);
		return true;
	}
}

/*
 * Deletes LockedOutUser rows whose lockout period has passed and that report canReap, through the
 * current thread's entity manager. The lockout length is static state shared by all callers, 15
 * minutes by default and settable in whole minutes. reap measures each row's timestamp plus that
 * length against a single current time and removes all qualifying rows in one transaction, logging
 * and rolling back on failure.
 */
package com.elronor.cachet.security;

import com.elronor.cachet.security.session.LockedOutUser;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class LockOutReaper {

	private static final long MINUTE = 1000L * 60L;
	/**
	 * Held in milliseconds; the default is 900000.
	 */
	private static long lockoutLength = MINUTE * 15L;
	private static Logger logger = Logger.getLogger(LockOutReaper.class.getName());

	public static int getLockoutLength() {
		return (int) (lockoutLength / MINUTE);
	}

	/**
	 * Zero or negative values are ignored and the previous length stays; the multiplication is
	 * done in long, so large minute counts do not overflow int.
	 */
	public static void setLockoutLength(final int minutes) {
		if (minutes > 0) {
			lockoutLength = MINUTE * minutes;
			logger.debug("Set lockout length to: " + lockoutLength);
		}
	}

	/**
	 * Removes the lockouts whose lockout period has expired and that can be
	 * reaped.
	 */
	public static void reap() {

		final EntityManager em = PersistenceUtil.currentEntityManager();

		// Captured once so every row is judged against the same instant.
		final long currentTime = System.currentTimeMillis();
		logger.debug("scanning for locked out users, lockout time to live: " + lockoutLength / MINUTE + " minute(s)");
		final LegacyQuery lockedoutUsers = PersistenceUtil.createLegacyQuery(em, LockedOutUser.class);
		final Collection<LockedOutUser> candidates = lockedoutUsers.execute();
		final ArrayList<LockedOutUser> doomed = new ArrayList<LockedOutUser>();

		for (final Iterator<LockedOutUser> it = candidates.iterator(); it.hasNext();) {
			final LockedOutUser user = it.next();
			// For a timestamp T and 15 minutes, freeingTime is T + 900000; at exactly that
			// millisecond the lockout counts as expired because of the >=.
			final long freeingTime = user.getTimestamp() + lockoutLength;
			logger.debug("currentTime: " + new Date(currentTime) + " lockout time: " + new Date(user.getTimestamp()) + " lockout freed time: "
					+ new Date(freeingTime));
			if (currentTime >= freeingTime) {
				// Expired rows whose canReap is false are kept and not logged.
				if (user.canReap()) {
					logger.debug("found an expired lock out, userid " + user.getUserId());
					doomed.add(user);
				}
			} else {
				logger.debug("found an unexpired lockout, userid: " + user.getUserId());
			}
		}

		// Skips opening a transaction when nothing qualifies.
		if (!doomed.isEmpty()) {
			logger.debug("removing " + doomed.size() + " expired lockouts");
			try {

				em.getTransaction().begin();
				PersistenceUtil.removeAll(em, doomed);
				em.getTransaction().commit();
			} catch (final Exception e) {
				logger.error(null, e);
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
			}
		}
	}
}

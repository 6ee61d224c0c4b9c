package com.elronor.persistence.upgrade;

import com.elronor.crossworks.Crossworks;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.jdbc.dbmaint.meta.InstalledUpgrades;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.lang.reflect.Constructor;
import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Subclasses supply fully qualified UpgradeItem class names through getItems. executeUpgrades runs
 * them in array order and stops at the first failure, so later items stay unrun until the next
 * attempt.
 */
public abstract class UpgradeExecuter {
	private static final Logger logger = Logger.getLogger( UpgradeExecuter.class );

	/**
	 * Get a list of upgrade items to execute, each item is a class that
	 * contains version and upgrade specific information
	 *
	 * @return a list of upgrade items to execute.
	 * @throws UpgradeException - if there is a problem getting the list of upgrade items.
	 */
	public abstract String[] getItems() throws UpgradeException;

	/**
	 * Executes a list of upgrade items.
	 *
	 * @throws UpgradeException - if there is a problem executing an upgrade item.
	 */
	public void executeUpgrades() throws UpgradeException {
		String[] items = getItems();
		// Items read stored certificates and keys through the Crossworks providers, which a node
		// process installs before its start (NodeExec) but the single VM and the command line don't.
		Crossworks.getInstance().initializeSecurityProviders();
		for (int i=0; i<items.length; i++) {
			String item = items[i];

			Connection conn = null;
			EntityManager entityManager = PersistenceUtil.currentEntityManager();
			try {
				Class clazz = Class.forName(item);
				// Each item class needs a public no-argument constructor. Without one,
				// getConstructor throws and the whole run ends with an UpgradeException.
				Constructor constructor = clazz.getConstructor((Class[]) null);
				UpgradeItem upgradeItem = (UpgradeItem)constructor.newInstance((Object[]) null);

				conn = InterchangeDataSource.getInstance().getConnection();
				if (upgradeItem.shouldUpgrade(conn)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Upgrade class (" + item + ") is about to run.");
					}
					// An item runs only when shouldUpgrade is true and it is not yet recorded as
					// installed. It is recorded only after executeUpgrade returns, so a failed
					// item is attempted again on the next run.
					if (InstalledUpgrades.getInstance().hasUpgradeRan(item) == false) {
						long startTime = System.currentTimeMillis();
						upgradeItem.executeUpgrade(entityManager, conn);
						long endTime = System.currentTimeMillis();
						InstalledUpgrades.getInstance().installUpgrade(item, startTime, endTime);
						if (logger.isDebugEnabled()) {
							logger.debug("Completed running upgrade item (" + item
									+ ") in " + (endTime-startTime) + " ms.");
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Upgrade class (" + item + ") already ran, skipping.");
						}
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Upgrade class (" + item + ") does not need to run.");
					}
				}
			} catch (Exception e) {
				// Any failure, including class loading before conn is assigned, rolls back and
				// rethrows, which ends the loop.
				GIDBUtil.rollback(conn);
				logger.error("Error executing upgrade class: " + item, e);
				throw new UpgradeException(e);
			} finally {
				// A new connection and entity manager are taken for each item and closed whether
				// or not the item ran.
				GIDBUtil.close(conn);
				if (entityManager != null) {
					entityManager.close();
				}
			}
		}
	}

	/**
	 * Helper Method
	 *   Helper method used to dynamically load a class containing an upgrade list.
	 *
	 * @param className - class which implements the UpgradeItemsInterface.
	 * @return provider of an upgrade list.
	 * @throws UpgradeException - if there is a problem loading the upgrade list.
	 */
	public UpgradeItemsInterface loadItemsClass( String className ) throws UpgradeException
	{
		try {
			// Resolves through the concrete subclass's class loader rather than the caller's
			// default.
			Class clazz = Class.forName( className, true, getClass().getClassLoader() );
			Constructor constructor = clazz.getConstructor((Class[]) null);
			return (UpgradeItemsInterface) constructor.newInstance( (Object[]) null );
		}catch( Exception e ) {
			logger.error("Error loading upgrade class: " + className, e );
			throw new UpgradeException(e);
		}
	}
}

package com.elronor.persistence.upgrade;

/**
 * Interface to represent a class which provide an upgrade list.
 */
public interface UpgradeItemsInterface
{
	/** Fully qualified UpgradeItems class for the Common component */
	public static final String COMMON_UPGRADE_ITEMS_CLASS = "com.elronor.common.upgrade.UpgradeItems";

	/** Fully qualified UpgradeItems class for the TradingEngine component */
	public static final String TE_UPGRADE_ITEMS_CLASS = "com.elronor.tradingengine.upgrade.UpgradeItems";

	/** Fully qualified UpgradeItems class for the TxDirector component */
	public static final String TX_UPGRADE_ITEMS_CLASS = "com.elronor.txm.upgrade.UpgradeItems";

	/** Fully qualified UpgradeItems class for Submit2Tx integration upgrade */
	public static final String SUBMIT2TX_UPGRADE_ITEMS_CLASS = "com.elronor.te2txIntegration.upgrade.UpgradeItems";

	/**
	 * <p>
	 * Return list of UpgradeItem's that must run before
	 * the component schema upgrading takes place.
	 * </p>
	 * @return a list of UpgradeItem's
	 * @throws UpgradeException if the list cannot be retrieved
	 */
	public String[] getPreUpgradeItems() throws UpgradeException;

	/**
	 * <p>
	 * Return list of UpgradeItem's that must run after
	 * the component schema upgrading takes place.
	 * </p>
	 * @return a list of UpgradeItem's
	 * @throws UpgradeException if the list cannot be retrieved
	 */
	public String[] getPostUpgradeItems() throws UpgradeException;

	/**
	 * <p>
	 * Return list of UpgradeItem's that must run
	 * in between the component schema upgrading takes place
	 * </p>
	 * @return a list of UpgradeItem's
	 * @throws UpgradeException if the list cannot be retrieved
	 */
	public String[] getComponentUpgradeItems() throws UpgradeException;
}

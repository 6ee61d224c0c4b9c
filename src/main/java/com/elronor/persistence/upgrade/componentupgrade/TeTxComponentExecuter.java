/*
 * Collects the component upgrade item entries for the licensed products. Each of three fixed
 * UpgradeItems classes is loaded through loadItemsClass, and its getComponentUpgradeItems list is
 * appended only when LicenseManager reports the matching license. The result keeps the order TE,
 * TX, then TETX, and holds no common entries.
 */
package com.elronor.persistence.upgrade.componentupgrade;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.upgrade.UpgradeExecuter;

import java.util.ArrayList;
import java.util.Arrays;

public class TeTxComponentExecuter extends UpgradeExecuter {

	/**
	 * Assembles the TE, TX and TETX component upgrade items
	 * 
	 * @throws UpgradeException if an error occurs reading upgrade items
	 */
	public String[] getItems() throws UpgradeException
	{
		ArrayList<String> upgradeItems = new ArrayList<String>();
		if (LicenseManager.getInstance().isTeLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.tradingengine.upgrade.UpgradeItems").getComponentUpgradeItems())); 
		} 
		if (LicenseManager.getInstance().isTxLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.txm.upgrade.UpgradeItems").getComponentUpgradeItems()));
		}
		
		// This license is checked on its own, not implied by the two checks above. If none of the
		// three licenses holds, an empty array is returned.
		if (LicenseManager.getInstance().isTeTxLicensed()) {
			upgradeItems.addAll(Arrays.asList(loadItemsClass("com.elronor.te2txIntegration.upgrade.UpgradeItems").getComponentUpgradeItems()));
		}

		return upgradeItems.toArray(new String[upgradeItems.size()]);
	}
}

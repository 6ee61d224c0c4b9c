package com.elronor.persistence.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.UpgradeException;
import com.elronor.persistence.upgrade.UpgradeExecuter;

import java.util.ArrayList;
import java.util.Arrays;

public class CommonComponentExecuter extends UpgradeExecuter {

	/**
	 * Assembles the common component upgrade items
	 * 
	 * @throws UpgradeException if an error occurs reading upgrade items
	 */
	public String[] getItems() throws UpgradeException
	{
		// Only the common items are loaded here, with no license check. The returned array keeps
		// the order of the loaded items.
		String[] common = loadItemsClass("com.elronor.common.upgrade.UpgradeItems").getComponentUpgradeItems();
		ArrayList<String> upgradeItems = new ArrayList<String>();
		upgradeItems.addAll(Arrays.asList(common));

		return upgradeItems.toArray(new String[upgradeItems.size()]);
	}
}

package com.elronor.clustercontroller.controlnode.startup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every core service the node starts by name is a ServiceStarter it can load, whatever the licence allows. */
public class ServiceStarterItemTest {

	@Test
	public void everyStarterLoadsAsAServiceStarter() throws Exception {
		for (boolean te : new boolean[] { true, false }) {
			for (ServiceStarterItem item : ServiceStarterItem.getServiceStarterItems()) {
				String name = item.getStarterName(te, false);
				if (name != null) {
					Class<?> starter = Class.forName(name, false, getClass().getClassLoader());
					assertTrue(name, ServiceStarter.class.isAssignableFrom(starter));
					starter.getConstructor();
				}
			}
		}
	}
}

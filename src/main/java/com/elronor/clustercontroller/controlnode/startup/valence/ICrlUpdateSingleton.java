package com.elronor.clustercontroller.controlnode.startup.valence;

import com.dalrolia.cluster.singleton.ISingleton;

/**
 * Public Interface for the CrlUpdateSingleton.
 */
public interface ICrlUpdateSingleton extends ISingleton {

}

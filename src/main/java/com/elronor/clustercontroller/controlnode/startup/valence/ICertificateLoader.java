package com.elronor.clustercontroller.controlnode.startup.valence;

import com.dalrolia.cluster.singleton.ISingleton;

/**
 * Public Interface for CertificateLoader.
 */
public interface ICertificateLoader extends ISingleton,Runnable {

}

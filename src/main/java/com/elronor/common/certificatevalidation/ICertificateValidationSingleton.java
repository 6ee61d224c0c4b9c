/*
 * Marker type that the cluster singleton's getInstance result is cast to.
 */
package com.elronor.common.certificatevalidation;

import com.dalrolia.cluster.singleton.ISingleton;

public interface ICertificateValidationSingleton extends ISingleton {
}

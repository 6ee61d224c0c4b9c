/*
 * Marker interface giving the type that CertificateValidationSingleton.getInstance returns.
 */
package com.elronor.tradingengine.certificatevalidation;

import com.dalrolia.cluster.singleton.ISingleton;

public interface ICertificateValidationSingleton extends ISingleton{
}

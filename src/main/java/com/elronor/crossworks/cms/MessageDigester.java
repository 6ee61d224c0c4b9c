/*
 * Supplies a digest computed with the algorithm its caller names.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;

public interface MessageDigester {

  public byte[] getDigest(AlgorithmIdentifier algID);

}

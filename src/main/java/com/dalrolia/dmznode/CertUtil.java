package com.dalrolia.dmznode;

/**
 * This interface provides methods to be invoked by a SSH (i.e. Maverick) or XSR based
 * DMZ node (Secure Transport).
 *
 */
public interface CertUtil {

  /**
   * Checks if keys for the DMZ node were generated.
   * @return <b>true</b>, if the key files exist.
   * <b>false</b> otherwise.
   */
  public boolean keysExist();

  /** 
   * Generates the security files for the DMZ node.
   * @param clusterId - a uniquifier used to generate keys based on cluster.
   * @throws DmzException
   */
  public void generateSecurityFiles(String clusterId) throws DmzException;

}

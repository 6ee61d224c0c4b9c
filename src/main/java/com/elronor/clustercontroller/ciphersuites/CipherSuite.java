package com.elronor.clustercontroller.ciphersuites;

/**
 * Provides a common interface for database objects that contain a single field,
 * a string representation of a cipher suite.
 */
public interface CipherSuite
{

    /**
     * Gets the name of the cipher suite.
     *
     * @return name of the cipher suite
     */
    public String getCipherSuitesName();

    /**
     * Sets the name of the cipher suite.
     *
     * @param cipherSuitesName
     * the name of the cipher suite
     */
    public void setCipherSuitesName(String cipherSuitesName);
}

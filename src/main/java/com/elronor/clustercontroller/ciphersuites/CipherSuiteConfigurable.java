/*
 * Lets an owner decide whether to override cipher suites and keeps its own add, remove and clear
 * operations on the chosen set.
 */
package com.elronor.clustercontroller.ciphersuites;

public interface CipherSuiteConfigurable
{

    public void setOverrideCipherSuites(boolean overrideCipherSuites);

    public boolean isOverrideCipherSuites();

    public void clearCipherSuites();

    public boolean addCipherSuite(CipherSuite cipherSuite);

    public boolean removeCipherSuite(CipherSuite cipherSuite);
}

/*
 * Converts configured termination security settings into the agent's TLS or SSH parameter objects,
 * and accepts a list of cipher suites to use for encryption.
 */
package com.dalrolia.dmznode;

import com.dalrolia.xsr.agent.parameters.TerminationSecurityParameters;

public interface TerminationSecurityParams
{
    public TerminationSecurityParameters.TerminationSecurityParametersTLS toTlsTermSecParams();

    public TerminationSecurityParameters.TerminationSecurityParametersSSH toSshTermSecParams();

    public void setCipherSuites(String[] ciphersSuite);
}

// Stand-in for the DMZ router agent library (no router agent is reachable here): security settings
// of a terminated connection, as sent to the router agent.
package com.dalrolia.xsr.agent.parameters;

import com.dalrolia.niocore.security.ssl.CipherSuite;
import com.dalrolia.niocore.security.ssl.TLSVersion;
import com.dalrolia.ssh.SSHAuthentication;
import com.dalrolia.ssh.SSHCompression;
import com.dalrolia.ssh.SSHEncryption;
import com.dalrolia.ssh.SSHKeyExchange;
import com.dalrolia.ssh.SSHMAC;
import com.dalrolia.ssh.SSHPublicKeyAlgorithm;
import com.dalrolia.xsr.agent.cfg.SecurityPolicy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class TerminationSecurityParameters implements Serializable {

    /** Settings that the general provider service needs to build the key and trust managers. */
    private final HashMap<String, String> providerParams;

    protected TerminationSecurityParameters(HashMap<String, String> providerParams) {
        this.providerParams = providerParams;
    }

    public HashMap<String, String> getProviderParams() {
        return providerParams;
    }

    public static class TerminationSecurityParametersTLS extends TerminationSecurityParameters {
        private final Collection<CipherSuite> cipherSuites;
        private final Collection<TLSVersion> versions;
        private SecurityPolicy clientAuthPolicy = SecurityPolicy.DISABLED;

        public TerminationSecurityParametersTLS(HashMap<String, String> params, Collection<CipherSuite> cipherSuites) {
            this(params, cipherSuites, new ArrayList<TLSVersion>());
        }

        public TerminationSecurityParametersTLS(HashMap<String, String> params, Collection<CipherSuite> cipherSuites,
                                                Collection<TLSVersion> versions) {
            super(params);
            this.cipherSuites = cipherSuites;
            this.versions = versions;
        }

        public Collection<CipherSuite> getCipherSuites() {
            return cipherSuites;
        }

        public Collection<TLSVersion> getVersions() {
            return versions;
        }

        public SecurityPolicy getClientAuthPolicy() {
            return clientAuthPolicy;
        }

        public void setClientAuthPolicy(SecurityPolicy clientAuthPolicy) {
            this.clientAuthPolicy = clientAuthPolicy;
        }

        public String toString() {
            return "TLS" + getProviderParams() + " suites=" + cipherSuites + " versions=" + versions
                    + " clientAuth=" + clientAuthPolicy;
        }
    }

    public static class TerminationSecurityParametersSSH extends TerminationSecurityParameters {
        private final List<SSHKeyExchange> kexAlgos = new ArrayList<SSHKeyExchange>();
        private final List<SSHCompression> compressionAlgos = new ArrayList<SSHCompression>();
        private final List<SSHMAC> macAlgos = new ArrayList<SSHMAC>();
        private final List<SSHPublicKeyAlgorithm> publicKeyAlgos = new ArrayList<SSHPublicKeyAlgorithm>();
        private final List<SSHEncryption> encryptionAlgos = new ArrayList<SSHEncryption>();
        private Collection<SSHAuthentication> authMethods;
        private String username;
        private String password;
        private boolean allAuthenticationMethodsRequired;

        public TerminationSecurityParametersSSH(HashMap<String, String> params) {
            super(params);
        }

        public void addKexAlgo(SSHKeyExchange algo) {
            kexAlgos.add(algo);
        }

        public void addCompressionAlgo(SSHCompression algo) {
            compressionAlgos.add(algo);
        }

        public void addMacAlgo(SSHMAC algo) {
            macAlgos.add(algo);
        }

        public void addPublicKeyAlgo(SSHPublicKeyAlgorithm algo) {
            publicKeyAlgos.add(algo);
        }

        public void addEncryptionAlgo(SSHEncryption algo) {
            encryptionAlgos.add(algo);
        }

        public List<SSHKeyExchange> getKexAlgos() {
            return kexAlgos;
        }

        public List<SSHCompression> getCompressionAlgos() {
            return compressionAlgos;
        }

        public List<SSHMAC> getMacAlgos() {
            return macAlgos;
        }

        public List<SSHPublicKeyAlgorithm> getPublicKeyAlgos() {
            return publicKeyAlgos;
        }

        public List<SSHEncryption> getEncryptionAlgos() {
            return encryptionAlgos;
        }

        public Collection<SSHAuthentication> getAuthMethods() {
            return authMethods;
        }

        public void setAuthMethods(Collection<SSHAuthentication> authMethods) {
            this.authMethods = authMethods;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean isAllAutheticationMethodsRequired() {
            return allAuthenticationMethodsRequired;
        }

        public void setAllAutheticationMethodsRequired(boolean required) {
            this.allAuthenticationMethodsRequired = required;
        }

        public String toString() {
            return "SSH kex=" + kexAlgos + " enc=" + encryptionAlgos + " mac=" + macAlgos + " auth=" + authMethods;
        }
    }
}

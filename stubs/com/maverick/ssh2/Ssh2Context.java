// SSH replacement (no registry serves the original library): the client's algorithm settings, applied to an Apache MINA SSHD client.
package com.maverick.ssh2;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.OptionalFeature;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.core.CoreModuleProperties;

public class Ssh2Context {

    private final ComponentFactory ciphersCS = supportedCiphers();
    private final ComponentFactory ciphersSC = supportedCiphers();
    /**
     * Nothing reads the compression lists when the client is set up, so editing them changes
     * nothing here, unlike the real library, where they set the compression methods offered.
     */
    private final ComponentFactory compressionsCS = compressions();
    private final ComponentFactory compressionsSC = compressions();
    private BannerDisplay bannerDisplay;
    private int socketTimeout;
    private int idleConnectionTimeoutSeconds;
    private int partialMessageTimeout;
    private String preferredPublicKey;

    public Ssh2Context() throws SshException {
    }

    /** The ciphers both MINA SSHD and this JVM support, in MINA's order of preference. */
    public static ComponentFactory supportedCiphers() {
        ComponentFactory f = new ComponentFactory();
        for (BuiltinCiphers c : BaseBuilder.DEFAULT_CIPHERS_PREFERENCE) {
            if (c.isSupported()) {
                f.add(c.getName(), null);
            }
        }
        return f;
    }

    private static ComponentFactory compressions() {
        ComponentFactory f = new ComponentFactory();
        f.add("none", null);
        f.add("zlib", null);
        f.add("zlib@openssh.com", null);
        return f;
    }

    private static String names(List<? extends OptionalFeature> features) {
        StringBuilder sb = new StringBuilder();
        for (OptionalFeature f : features) {
            if (f.isSupported()) {
                sb.append(sb.length() > 0 ? "," : "").append(((org.apache.sshd.common.NamedResource) f).getName());
            }
        }
        return sb.toString();
    }

    public ComponentFactory supportedCiphersCS() { return ciphersCS; }
    public ComponentFactory supportedCiphersSC() { return ciphersSC; }
    public ComponentFactory supportedCompressionsCS() { return compressionsCS; }
    public ComponentFactory supportedCompressionsSC() { return compressionsSC; }
    public String getCiphersCS() { return ciphersCS.list(null); }
    public String getCiphersSC() { return ciphersSC.list(null); }
    public String getMacsCS() { return names(BaseBuilder.DEFAULT_MAC_PREFERENCE); }
    public String getMacsSC() { return names(BaseBuilder.DEFAULT_MAC_PREFERENCE); }
    public String getKeyExchanges() { return names(BaseBuilder.DEFAULT_KEX_PREFERENCE); }
    public String getPreferredCompressionCS() { return "none"; }
    public String getPreferredCompressionSC() { return "none"; }

    /**
     * The host key and login signatures, those of the key types the product reads first: RSA, whose key type
     * stands for its signatures rsa-sha2-512, rsa-sha2-256 and ssh-rsa, then DSA; a preferred DSA key leads.
     */
    public String getPublicKeys() {
        ComponentFactory f = new ComponentFactory();
        for (String name : ("rsa-sha2-512,rsa-sha2-256,ssh-rsa,ssh-dss," + names(BaseBuilder.DEFAULT_SIGNATURE_PREFERENCE)).split(",")) {
            f.add(name, null);
        }
        return f.list("ssh-rsa".equals(preferredPublicKey) ? null : preferredPublicKey);
    }

    public void setBannerDisplay(BannerDisplay bannerDisplay) { this.bannerDisplay = bannerDisplay; }
    public BannerDisplay getBannerDisplay() { return bannerDisplay; }
    public void setSocketTimeout(int ms) { this.socketTimeout = ms; }
    public int getSocketTimeout() { return socketTimeout; }
    public void setIdleConnectionTimeoutSeconds(int seconds) { this.idleConnectionTimeoutSeconds = seconds; }
    public void setPartialMessageTimeout(int ms) { this.partialMessageTimeout = ms; }
    public void setPreferredPublicKey(String algorithm) { this.preferredPublicKey = algorithm; }

    /** Applies the ciphers, host key preference and timeouts to a MINA client before it starts. */
    void configure(SshClient client) {
        // Both directions get one cipher list, the client-to-server names in order that also
        // appear server-to-client, unlike the real library, which offers each direction its own
        // list.
        List<NamedFactory<Cipher>> ciphers = new ArrayList<NamedFactory<Cipher>>();
        for (String name : ciphersCS.names()) {
            BuiltinCiphers c = BuiltinCiphers.fromFactoryName(name);
            if (c != null && c.isSupported() && ciphersSC.contains(name)) {
                ciphers.add(c);
            }
        }
        if (!ciphers.isEmpty()) {
            client.setCipherFactories(ciphers);
        }
        List<NamedFactory<Signature>> signatures = new ArrayList<NamedFactory<Signature>>();
        for (String name : getPublicKeys().split(",")) {
            BuiltinSignatures s = BuiltinSignatures.fromFactoryName(name);
            if (s != null && s.isSupported()) {
                signatures.add(s);
            }
        }
        client.setSignatureFactories(signatures);
        if (idleConnectionTimeoutSeconds > 0) {
            CoreModuleProperties.IDLE_TIMEOUT.set(client, Duration.ofSeconds(idleConnectionTimeoutSeconds));
        }
        if (partialMessageTimeout > 0) {
            CoreModuleProperties.NIO2_READ_TIMEOUT.set(client, Duration.ofMillis(Math.max(partialMessageTimeout, socketTimeout)));
        }
    }
}

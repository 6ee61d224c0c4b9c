/*
 * Holds the SSH settings for a DMZ termination and converts them into the agent's
 * TerminationSecurityParametersSSH. Each constructor stores its mode's fields and then reads
 * algorithm lists from a fresh Ssh2Context, splitting each one at commas into an array. Tunnel
 * mode takes the server-to-client lists and client secure mode takes the client-to-server lists.
 * setCipherSuites can later replace the encryption list, and toSshTermSecParams maps every list
 * entry to an algorithm object. Fields the chosen constructor does not set stay null, 0 or false
 * and are passed on as they are.
 */
package com.dalrolia.dmznode;

import com.dalrolia.ssh.SSHAuthentication;
import com.dalrolia.ssh.SSHCompression;
import com.dalrolia.ssh.SSHEncryption;
import com.dalrolia.ssh.SSHKeyExchange;
import com.dalrolia.ssh.SSHMAC;
import com.dalrolia.ssh.SSHPublicKeyAlgorithm;
import com.dalrolia.xsr.agent.parameters.TerminationSecurityParameters;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class TerminationSecurityParamsSSH implements TerminationSecurityParams
{
    private String user;
    private String password;
    private String host;
    private byte[] publicKey;
    private String sshPrivateKeyAlias;
    private int localPort;

    /**
     * Null at construction, so the initializers always fill it from the context's cipher list;
     * setCipherSuites may later replace it with a list from the caller.
     */
    private Collection<String> encryptionCiphers;

    private String[] keyExchange;
    private String[] compression;
    private String[] hmac;
    private String[] publicKeyAlgorithm;

    private Collection<SSHAuthentication> authMethods;
    private String rsaKeyType;
    private String rsaKeyName;
    private String dsaKeyType;
    private String dsaKeyName;
    /**
     * Set only by the tunnel-mode constructor; it stays false in client secure mode.
     */
    private boolean allAuthenticationMethodsRequired;

    /**
     * Constructor in tunnel mode
     */
    public TerminationSecurityParamsSSH(String rsaKeyType, String rsaKeyName, String dsaKeyType, String dsaKeyName, String sshPrivateKeyAlias, int localPort,
                                        Collection<SSHAuthentication> authMethods, boolean allAuthenticationMethodRequired)
        throws DmzException
    {
        super();
        this.rsaKeyType = rsaKeyType;
        this.rsaKeyName = rsaKeyName;
        this.dsaKeyType = dsaKeyType;
        this.dsaKeyName = dsaKeyName;
        this.sshPrivateKeyAlias = sshPrivateKeyAlias;
        this.localPort = localPort;
        this.authMethods = authMethods;
        this.allAuthenticationMethodsRequired = allAuthenticationMethodRequired;
        // Runs after the fields are stored, so a DmzException from the context leaves no instance
        // behind.
        initializeSC();
    }

    /**
     * Constructor in Client Secure mode
     */
    public TerminationSecurityParamsSSH(String user, String password, String host, byte[] publicKey, String sshPrivateKeyAlias, Collection<SSHAuthentication> authMethods)
        throws DmzException
    {
        super();
        this.user = user;
        this.password = password;
        this.host = host;
        this.publicKey = publicKey;
        this.sshPrivateKeyAlias = sshPrivateKeyAlias;
        this.authMethods = authMethods;
        initializeCS();
    }

    /**
     * Fills the algorithm arrays from the client-to-server lists; key exchanges and public keys
     * have no direction. The array holds key exchanges, public keys and MACs, in that order.
     */
    private void initializeCS()
        throws DmzException
    {
        Ssh2Context ctx = null;
        try {
            ctx = new Ssh2Context();
        } catch (SshException e) {
            // Wraps the SSH library's checked exception so that both constructors only declare
            // DmzException.
            throw new DmzException(e);
        }
        String keyexchANDcompressANDhmac[] = new String[3];
        keyexchANDcompressANDhmac[0] = ctx.getKeyExchanges();
        keyexchANDcompressANDhmac[1] = ctx.getPublicKeys();
        keyexchANDcompressANDhmac[2] = ctx.getMacsCS();
        String ciphers = ctx.getCiphersCS();
        String preferredCompression = ctx.getPreferredCompressionCS();
        // Compression names come from the list call on the supported set, which is given the
        // preferred compression, and are then split like the other lists.
        String supportedCompressionCS = ctx.supportedCompressionsCS().list(preferredCompression);
        // Splitting "a,b" gives two entries; an empty string gives a one-element array holding an
        // empty string.
        keyExchange = keyexchANDcompressANDhmac[0].split(",");
        publicKeyAlgorithm = keyexchANDcompressANDhmac[1].split(",");
        compression = supportedCompressionCS.split(",");
        hmac = keyexchANDcompressANDhmac[2].split(",");
        // Arrays.asList returns a fixed-size list, so this default can be replaced but not added
        // to.
        if (encryptionCiphers == null || encryptionCiphers.isEmpty())
            encryptionCiphers = Arrays.asList(ciphers.split(","));
    }

    /**
     * Same steps as initializeCS, but the ciphers, MACs and compression come from the
     * server-to-client lists, which tunnel mode uses.
     */
    private void initializeSC()
        throws DmzException
    {
        Ssh2Context ctx = null;
        try {
            ctx = new Ssh2Context();
        } catch (SshException e) {
            throw new DmzException(e);
        }
        String keyexchANDcompressANDhmac[] = new String[3];
        keyexchANDcompressANDhmac[0] = ctx.getKeyExchanges();
        keyexchANDcompressANDhmac[1] = ctx.getPublicKeys();
        keyexchANDcompressANDhmac[2] = ctx.getMacsSC();
        
        String ciphers = ctx.getCiphersSC();
        String preferredCompression = ctx.getPreferredCompressionSC();
        String supportedCompressionSC = ctx.supportedCompressionsSC().list(preferredCompression);
        
        keyExchange = keyexchANDcompressANDhmac[0].split(",");
        publicKeyAlgorithm = keyexchANDcompressANDhmac[1].split(",");
        compression = supportedCompressionSC.split(",");
        hmac = keyexchANDcompressANDhmac[2].split(",");
 
        if (encryptionCiphers == null || encryptionCiphers.isEmpty())
            encryptionCiphers = Arrays.asList(ciphers.split(","));
    }

    @Override
    public TerminationSecurityParameters.TerminationSecurityParametersSSH toSshTermSecParams()
    {
        // Scalar settings go in as strings, and null values go in as null. localPort is always
        // written, as "0" in client secure mode.
        HashMap<String, String> sshTermSecParams = new HashMap<String, String>();

        sshTermSecParams.put("rsaKeyType", rsaKeyType); //$NON-NLS-1$
        sshTermSecParams.put("rsaKeyName", rsaKeyName); //$NON-NLS-1$
        sshTermSecParams.put("dsaKeyType", dsaKeyType); //$NON-NLS-1$
        sshTermSecParams.put("dsaKeyName", dsaKeyName); //$NON-NLS-1$

        sshTermSecParams.put("sshPrivateKeyAlias", sshPrivateKeyAlias); //$NON-NLS-1$
        // The host key bytes become a String in the platform default charset.
        sshTermSecParams.put("sshHostPublicKey", publicKey == null ? null : new String(publicKey)); //$NON-NLS-1$
        sshTermSecParams.put("sshHost", host); //$NON-NLS-1$

        sshTermSecParams.put("localPort", String.valueOf(localPort)); //$NON-NLS-1$

        TerminationSecurityParameters.TerminationSecurityParametersSSH termSecParamSSH = new TerminationSecurityParameters.TerminationSecurityParametersSSH(sshTermSecParams);

        // Each of the five loops maps tags to algorithm objects and drops any tag that fromTag
        // rejects with IllegalArgumentException. For example, a list of "a" and "b" where only "a"
        // is known adds just "a".
        for (String kexSupported : keyExchange) {
            try {
                SSHKeyExchange algo = SSHKeyExchange.fromTag(kexSupported);
                termSecParamSSH.addKexAlgo(algo);
            } catch (IllegalArgumentException e) {
                // skip tags unknown to this agent
            }
        }

        for (String compressionSupported : compression) {
            try {
                SSHCompression algo = SSHCompression.fromTag(compressionSupported);
                termSecParamSSH.addCompressionAlgo(algo);
            } catch (IllegalArgumentException e) {
                // skip tags unknown to this agent
            }
        }

        for (String macSupported : hmac) {
            try {
                SSHMAC algo = SSHMAC.fromTag(macSupported);
                termSecParamSSH.addMacAlgo(algo);
            } catch (IllegalArgumentException e) {
                // skip tags unknown to this agent
            }
        }

        for (String pkaSupported : publicKeyAlgorithm) {
            try {
                SSHPublicKeyAlgorithm algo = SSHPublicKeyAlgorithm.fromTag(pkaSupported);
                termSecParamSSH.addPublicKeyAlgo(algo);
            } catch (IllegalArgumentException e) {
                // skip tags unknown to this agent
            }
        }

        // Uses the caller's suites if setCipherSuites replaced the list, otherwise the context
        // defaults.
        for (String encSupported : encryptionCiphers) {
            try {
                SSHEncryption algo = SSHEncryption.fromTag(encSupported);
                termSecParamSSH.addEncryptionAlgo(algo);
            } catch (IllegalArgumentException e) {
                // skip tags unknown to this agent
            }
        }

        // Username and password are null in tunnel mode, and the auth methods are handed over as
        // the same collection reference.
        termSecParamSSH.setAuthMethods(authMethods);
        termSecParamSSH.setUsername(user);
        termSecParamSSH.setPassword(password);
        termSecParamSSH.setAllAutheticationMethodsRequired(allAuthenticationMethodsRequired);

        return termSecParamSSH;
    }

    @Override
    public TerminationSecurityParameters.TerminationSecurityParametersTLS toTlsTermSecParams()
    {
        // SSH settings have no TLS form here, so callers receive null.
        return null;
    }

    @Override
    public void setCipherSuites(String[] ciphersSuite)
    {
        // A null or empty array leaves the current list unchanged. Otherwise the filtered array
        // replaces it completely. isUnsupportedCipher returns false for every input, so for
        // example {"x","y"} becomes a two-entry list.
        if (ciphersSuite != null && ciphersSuite.length > 0) {
            ArrayList<String> suites = new ArrayList<String>();
            for (String ciphersuite : ciphersSuite) {
                if (!TerminationSecurityParamsSSH.isUnsupportedCipher(ciphersuite)) {
                    suites.add(ciphersuite);
                }
            }
            encryptionCiphers = suites;
        }
    }   

    public static boolean isUnsupportedCipher(String selectedCiphersString)
    {
        return false;
    }

    @Override
    public String toString()
    {
        // A null user selects the tunnel-mode fields, meaning the key types, names and local port.
        // Otherwise user, host and alias are printed. The password is never printed.
        return "TerminationSecurityParamsSSH{" + //$NON-NLS-1$
            ((user == null) ? ("rsaKeyType=" + rsaKeyType + ", rsaKeyName=" + rsaKeyName + ", dsaKeyType=" + dsaKeyType + ", dsaKeyName=" + dsaKeyName
                + ", localPort=" + localPort + ", authMethods=" + authMethods + '}') : ("user=" + user + //$NON-NLS-1$ //$NON-NLS-2$
                    ", host=" + host + ", sshPrivateKeyAlias=" + sshPrivateKeyAlias + //$NON-NLS-1$ //$NON-NLS-2$
                    ", authMethods=" + authMethods + '}')); //$NON-NLS-1$
    }
}

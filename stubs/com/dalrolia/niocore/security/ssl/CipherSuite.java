// Replacement for the NIO core library: a TLS cipher suite that this JVM's JSSE supports.
package com.dalrolia.niocore.security.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

public final class CipherSuite {

    private static Set<String> supported;

    private final String name;

    private CipherSuite(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static synchronized Set<String> supported() {
        if (supported == null) {
            try {
                supported = new HashSet<String>(Arrays.asList(
                        SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("No default SSLContext", e);
            }
        }
        return supported;
    }

    /** Takes the standard suite name; names that JSSE does not support are refused. */
    public static CipherSuite fromString(String name) {
        if (name == null || !supported().contains(name)) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return new CipherSuite(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CipherSuite && ((CipherSuite) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

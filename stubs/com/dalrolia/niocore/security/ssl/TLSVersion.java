// Replacement for the NIO core library: TLS protocol versions under their JSSE names.
package com.dalrolia.niocore.security.ssl;

public enum TLSVersion {
    SSLv2Hello("SSLv2Hello"), SSLv3("SSLv3"), TLSv1("TLSv1"), TLSv1_1("TLSv1.1"), TLSv1_2("TLSv1.2"), TLSv1_3("TLSv1.3");

    private final String jsseName;

    TLSVersion(String jsseName) {
        this.jsseName = jsseName;
    }

    public String getName() {
        return jsseName;
    }

    /** Accepts the JSSE name ("TLSv1.2") or the constant's name ("TLSv1_2"). */
    public static TLSVersion fromString(String name) {
        for (TLSVersion v : values()) {
            if (v.jsseName.equalsIgnoreCase(name) || v.name().equalsIgnoreCase(name)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown TLS version: " + name);
    }

    @Override
    public String toString() {
        return jsseName;
    }
}

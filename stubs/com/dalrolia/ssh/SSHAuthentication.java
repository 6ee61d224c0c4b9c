// Replacement for the SSH library: user authentication methods (RFC 4252 names).
package com.dalrolia.ssh;

public enum SSHAuthentication {
    PASSWORD("password"), PUBLICKEY("publickey"), HOSTBASED("hostbased");

    private final String tag;

    SSHAuthentication(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}

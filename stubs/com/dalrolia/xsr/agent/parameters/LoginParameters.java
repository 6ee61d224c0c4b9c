// Stand-in for the DMZ router agent library (no router agent is reachable here): a sign-in that a
// router agent asks the master to check.
package com.dalrolia.xsr.agent.parameters;

import com.dalrolia.xsr.agent.cfg.Protocol;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class LoginParameters implements Serializable {

    public abstract static class LoginMethod implements Serializable {
    }

    public static class LoginMethodCookie extends LoginMethod {
        private final String cookie;

        public LoginMethodCookie(String cookie) {
            this.cookie = cookie;
        }

        public String getCookie() {
            return cookie;
        }

        public String toString() {
            return "cookie";
        }
    }

    public static class LoginMethodUserOnly extends LoginMethod {
        private final String username;

        public LoginMethodUserOnly(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public String toString() {
            return "user";
        }
    }

    public static class LoginMethodUserPass extends LoginMethod {
        private final String username;
        private final String password;

        public LoginMethodUserPass(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String toString() {
            return "user/password";
        }
    }

    public static class LoginMethodUserPassUrl extends LoginMethod {
        private final String username;
        private final String password;
        private final String url;

        public LoginMethodUserPassUrl(String username, String password, String url) {
            this.username = username;
            this.password = password;
            this.url = url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getUrl() {
            return url;
        }

        public String toString() {
            return "user/password/url";
        }
    }

    private final int srHandle;
    private final LoginMethod loginMethod;
    private final Protocol protocol;
    private final InetSocketAddress remoteAddr;
    private final InetSocketAddress recallAddr;
    private final boolean ipAddressPartnerMatch;

    public LoginParameters(int srHandle, LoginMethod loginMethod, Protocol protocol, InetSocketAddress remoteAddr,
                           InetSocketAddress recallAddr, boolean ipAddressPartnerMatch) {
        this.srHandle = srHandle;
        this.loginMethod = loginMethod;
        this.protocol = protocol;
        this.remoteAddr = remoteAddr;
        this.recallAddr = recallAddr;
        this.ipAddressPartnerMatch = ipAddressPartnerMatch;
    }

    public int getSrHandle() {
        return srHandle;
    }

    public LoginMethod getLoginMethod() {
        return loginMethod;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public InetSocketAddress getRemoteAddr() {
        return remoteAddr;
    }

    public InetSocketAddress getRecallAddr() {
        return recallAddr;
    }

    public boolean isIpAddressPartnerMatch() {
        return ipAddressPartnerMatch;
    }
}

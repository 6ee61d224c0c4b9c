// Stand-in for the DMZ router agent library (no router agent is reachable here): an invalid IP
// address or range.
package com.dalrolia.xsr.agent.ipaddress;

public class IPAddressException extends Exception {
    public IPAddressException(String message) {
        super(message);
    }

    public IPAddressException(String message, Throwable cause) {
        super(message, cause);
    }
}

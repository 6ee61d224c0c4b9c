// Stand-in for the DMZ router agent library (no router agent is reachable here): the password file
// cannot be written or read.
package com.dalrolia.xsr.agent.security.password;

public class PasswordManagerException extends Exception {
    public PasswordManagerException(String message) {
        super(message);
    }

    public PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}

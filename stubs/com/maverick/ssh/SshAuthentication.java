// SSH replacement (no registry serves the original library): an authentication method a client offers; results of SshClient.authenticate.
package com.maverick.ssh;

public interface SshAuthentication {

    int COMPLETE = 1;
    int FAILED = 2;
    int FURTHER_AUTHENTICATION_REQUIRED = 3;
    int CANCELLED = 4;

    void setUsername(String username);

    String getUsername();

    String getMethod();
}

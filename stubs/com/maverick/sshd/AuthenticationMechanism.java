// SSH replacement (no registry serves the original library): an additional user authentication method a server can offer.
package com.maverick.sshd;

import java.io.IOException;

public interface AuthenticationMechanism {

    void init(TransportProtocol transport, AuthenticationProtocol authentication, byte[] sessionId) throws IOException;

    boolean startRequest(String username, byte[] msg) throws IOException;

    boolean processMessage(byte[] msg) throws IOException;

    String getMethod();
}

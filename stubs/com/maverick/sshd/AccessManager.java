// SSH replacement (no registry serves the original library): decides which connections, users, channels and forwardings the server allows.
package com.maverick.sshd;

import java.net.SocketAddress;

public interface AccessManager {

    boolean canConnect(String username);

    boolean canConnect(SocketAddress address);

    boolean canOpenChannel(byte[] sessionId, String username, Channel channel);

    boolean canStartShell(byte[] sessionId, String username);

    boolean canExecuteCommand(byte[] sessionId, String username, String cmd);

    boolean canStartSubsystem(byte[] sessionId, String username, String subsystem);

    boolean canForward(byte[] sessionId, String username, ForwardingChannel channel, boolean isLocal);

    boolean canListen(byte[] sessionId, String username, String bindAddress, int bindPort);

    String[] getRequiredAuthentications(byte[] sessionId, String username);
}

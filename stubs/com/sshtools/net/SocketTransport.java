package com.sshtools.net;

public class SocketTransport {
}

package com.sshtools.net;

public class ForwardingClient {
}

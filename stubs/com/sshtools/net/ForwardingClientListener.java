package com.sshtools.net;

public interface ForwardingClientListener {
}

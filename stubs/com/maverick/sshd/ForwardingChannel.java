package com.maverick.sshd;

public class ForwardingChannel {
}

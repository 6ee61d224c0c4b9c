package com.maverick.sshd;

public class TransportProtocol {
}

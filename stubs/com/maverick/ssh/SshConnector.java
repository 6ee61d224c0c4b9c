package com.maverick.ssh;

public class SshConnector {
}

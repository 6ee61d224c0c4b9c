package com.maverick.ssh.components.standalone;

public class TripleDesCbc {
}

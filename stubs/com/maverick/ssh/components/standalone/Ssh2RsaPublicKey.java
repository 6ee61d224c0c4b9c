package com.maverick.ssh.components.standalone;

public class Ssh2RsaPublicKey {
}

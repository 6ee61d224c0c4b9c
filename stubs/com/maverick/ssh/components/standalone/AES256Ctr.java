package com.maverick.ssh.components.standalone;

public class AES256Ctr {
}

package com.maverick.sshd;

public class SftpFile {
}

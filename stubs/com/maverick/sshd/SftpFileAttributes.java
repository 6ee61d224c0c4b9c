package com.maverick.sshd;

public class SftpFileAttributes {
}

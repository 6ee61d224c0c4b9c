package com.sshtools.sftp;

public class SftpClient {
}

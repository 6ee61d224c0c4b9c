package com.maverick.sftp;

public class SftpFile {
}

package com.maverick.sshd;

public class SftpSubsystem {
}

package com.maverick.sshd;

public interface AccessManager {
}

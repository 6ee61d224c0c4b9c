package com.maverick.sshd;

public abstract class SessionChannel {
}

package com.maverick.sshd;

public interface UserInterface {
}

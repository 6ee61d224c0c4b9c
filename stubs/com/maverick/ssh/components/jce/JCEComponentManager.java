package com.maverick.ssh.components.jce;

public class JCEComponentManager {
}

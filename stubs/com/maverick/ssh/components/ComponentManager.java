package com.maverick.ssh.components;

public abstract class ComponentManager {
}

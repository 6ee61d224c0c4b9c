package com.maverick.nio;

public abstract class Daemon {
}

package com.maverick.nio;

public class DaemonContext {
}

package com.maverick.ssh;

public class ChannelOpenException extends Exception {
    public ChannelOpenException(String message) { super(message); }
}

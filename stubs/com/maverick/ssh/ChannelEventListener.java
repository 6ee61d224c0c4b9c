package com.maverick.ssh;

public interface ChannelEventListener {
}

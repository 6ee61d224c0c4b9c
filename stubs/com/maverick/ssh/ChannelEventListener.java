// SSH replacement (no registry serves the original library): told when a channel closes.
package com.maverick.ssh;

public interface ChannelEventListener {

    void channelClosed(Object channel);
}

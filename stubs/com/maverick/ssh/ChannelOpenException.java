// SSH replacement (no registry serves the original library): a channel the other side refused to open.
package com.maverick.ssh;

public class ChannelOpenException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChannelOpenException(String message) {
        super(message);
    }
}

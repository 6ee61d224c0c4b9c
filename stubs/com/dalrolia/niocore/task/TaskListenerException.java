// Replacement for the NIO core library: failure of a task listener.
package com.dalrolia.niocore.task;

public class TaskListenerException extends Exception {
    public TaskListenerException(String message) {
        super(message);
    }

    public TaskListenerException(String message, Throwable cause) {
        super(message, cause);
    }
}

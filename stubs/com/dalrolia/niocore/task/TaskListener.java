// Replacement for the NIO core library: told when a task has run.
package com.dalrolia.niocore.task;

public interface TaskListener {
    void onTaskCompletion(Task task) throws TaskListenerException;
}

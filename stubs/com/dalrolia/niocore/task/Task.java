// Replacement for the NIO core library: a named piece of work whose listener is told when it ends.
package com.dalrolia.niocore.task;

import org.apache.log4j.Logger;

public class Task {

    private static final Logger log = Logger.getLogger(Task.class.getName());

    private final Runnable work;
    private final TaskListener listener;
    private final String name;
    private volatile boolean done;

    public Task(Runnable work, TaskListener listener, String name) {
        this.work = work;
        this.listener = listener;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDone() {
        return done;
    }

    public void run() {
        try {
            work.run();
        } finally {
            done = true;
            if (listener != null) {
                try {
                    listener.onTaskCompletion(this);
                } catch (TaskListenerException e) {
                    log.error("Task listener failed for " + name, e);
                }
            }
        }
    }
}

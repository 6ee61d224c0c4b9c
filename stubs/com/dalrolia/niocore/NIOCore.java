// Replacement for the NIO core library: runs timers on java.util.Timer and tasks on a thread pool.
package com.dalrolia.niocore;

import com.dalrolia.niocore.task.Task;
import com.dalrolia.niocore.task.TaskListener;
import com.dalrolia.niocore.timer.Timer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NIOCore {

    private final java.util.Timer timers = new java.util.Timer("NIOCore-timers", true);
    private final ExecutorService tasks = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "NIOCore-task");
        t.setDaemon(true);
        return t;
    });

    /** Runs the work on the pool and tells the listener when it is done. */
    public Task addTask(Runnable work, TaskListener listener, String name) {
        Task task = new Task(work, listener, name);
        tasks.execute(task::run);
        return task;
    }

    /** Schedules the timer; it fires its listener once its delay has passed. */
    public void addTimer(Timer timer) {
        timers.schedule(timer.newTimerTask(), Math.max(0L, timer.getDelayMillis()));
    }

    public void removeTimer(Timer timer) {
        timer.cancel();
    }

    public void shutdown() {
        timers.cancel();
        tasks.shutdownNow();
    }
}

package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.actions.formatters.AlertFormatter;
import com.elronor.alerts.tasks.TaskFilter;
import com.elronor.alerts.tasks.TaskManager;

import java.util.Collection;

/**
 * This action only creates a task if no task with the same title
 * already exists.
 */
public class SingletonTaskAction extends TaskAction {
    /**
     * This constructor creates a new SingletonTaskAction
     * @param title The title of the task
     * @param type The type of the task
     * @param formatter An optional formatter to manipulate the data
     */
    public SingletonTaskAction(String title, String type, AlertFormatter formatter) {
        super(title, type, formatter);
    }

    
    /**
     * Synchronized so two concurrent calls on this instance cannot both find no task with this
     * title and both create one; calls on other instances are not covered.
     */
    @Override
    public synchronized void invoke(ActiveAlert alertEntry) {
        TaskManager mgr = TaskManager.getInstance();
        Collection tasks =
           mgr.getTasks(new TaskFilter().setTitle(getTitle()));
        // A task with this title already exists, so nothing is created.
        if(tasks.size() <= 0) {
            super.invoke(alertEntry);
        }
    }

    /**
     * The same check for an in-process alert.
     */
    @Override
    public synchronized void invoke(InprocessAlert alertEntry) {
        if(TaskManager.getInstance().getTasks(new TaskFilter().setTitle(getTitle())).size() <= 0) {
            super.invoke(alertEntry);
        }
    }
}

/*
 * Keeps the end of a time selection from falling before its start when a spinner changes, then has
 * the current time manager recompute the selected duration.
 */
package com.elronor.util.file.logviewer.time;

import com.elronor.util.file.logviewer.ComponentManager;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EndSelectionChangeListener implements ChangeListener {

  private JSpinner startSpinner;
  private JSpinner endSpinner;

  public EndSelectionChangeListener(JSpinner startSpinner, JSpinner endSpinner) {
    this.startSpinner = startSpinner;
    this.endSpinner = endSpinner;
  }

  public void stateChanged(ChangeEvent e) {
    Date start = (Date) startSpinner.getValue();
    Date end = (Date) endSpinner.getValue();
    // The comparison is strict, so equal times pass; a start of 10:00 with an end of 09:30 sets
    // the end to 10:00.
    if (start.getTime() > end.getTime()) {
      endSpinner.setValue(start);
    }
    ComponentManager.getCurrentTimeManager().updateSelectedDuration();
  }

}

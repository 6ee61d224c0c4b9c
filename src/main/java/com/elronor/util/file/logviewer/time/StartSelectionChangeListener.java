/*
 * Keeps the start of a time selection from passing its end when a spinner changes, then has the
 * current time manager recompute the selected duration.
 */
package com.elronor.util.file.logviewer.time;

import com.elronor.util.file.logviewer.ComponentManager;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StartSelectionChangeListener implements ChangeListener {

  private JSpinner startSpinner;
  private JSpinner endSpinner;

  public StartSelectionChangeListener(JSpinner startSpinner, JSpinner endSpinner) {
    this.startSpinner = startSpinner;
    this.endSpinner = endSpinner;
  }

  public void stateChanged(ChangeEvent e) {
    Date start = (Date) startSpinner.getValue();
    Date end = (Date) endSpinner.getValue();
    // The comparison is strict, so equal times pass; a start of 11:00 with an end of 10:00 sets
    // the start back to 10:00.
    if (start.getTime() > end.getTime()) {
      startSpinner.setValue(end);
    }
    ComponentManager.getCurrentTimeManager().updateSelectedDuration();
  }

}

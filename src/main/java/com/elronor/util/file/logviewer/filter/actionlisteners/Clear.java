/*
 * Empties the filter list, refreshes the preview and marks the Filters tab as not in use.
 */
package com.elronor.util.file.logviewer.filter.actionlisteners;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.sharedcomponents.SortedSetListModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JList;

public class Clear implements ActionListener
{
  private final JList filterList;
  public Clear(JList filterList)
  {
    this.filterList = filterList;
  }

  public void actionPerformed(ActionEvent e)
  {
    SortedSetListModel dataModel = (SortedSetListModel)filterList.getModel();
    dataModel.clear();
    // The preview is refreshed after the model is emptied, so the display no longer applies any
    // filter.
    ComponentManager.getCurrentPreviewManager().update();

    ComponentManager.setCurrentManagerTabNotInUse("Filters");
  }
}

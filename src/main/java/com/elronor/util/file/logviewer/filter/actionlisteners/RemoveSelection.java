/*
 * Removes the selected filters from the list, refreshes the preview, and sets the Filters tab's
 * in-use flag by whether any filters remain.
 */
package com.elronor.util.file.logviewer.filter.actionlisteners;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.sharedcomponents.SortedSetListModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JList;

public class RemoveSelection implements ActionListener
{
  private final JList filterList;

  public RemoveSelection(JList filterList)
  {
    this.filterList = filterList;
  }

  public void actionPerformed(ActionEvent e)
  {
    // remove the currently selected filters
    SortedSetListModel dataModel = (SortedSetListModel)filterList.getModel();
    // The selected indices are read before clearSelection runs; in the other order the selection
    // would be empty and nothing would be removed.
    dataModel.removeAll(filterList.getSelectedIndices());
    filterList.clearSelection();

    ComponentManager.getCurrentPreviewManager().update();

    // With no filters left the tab is marked not in use, otherwise in use.
    if (dataModel.getSize() == 0)
    {
      ComponentManager.setCurrentManagerTabNotInUse("Filters");
    }
    else
    {
      ComponentManager.setCurrentManagerTabInUse("Filters");
    }
  }
}

package com.elronor.util.file.logviewer.file.actionlisteners;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.file.FileListModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JList;

public class MoveSelection implements ActionListener
{
  private JList sourceList, destinationList;

  public MoveSelection(JList sourceList, JList destinationList)
  {
    this.sourceList = sourceList;
    this.destinationList = destinationList;
  }

  /**
   * Move selected files from the source list to the destination list.
   */
  public void actionPerformed(ActionEvent e)
  {
    // This must run before the selections are cleared below, because getFiles reads the selected
    // indices.
    Collection files = getFiles();
    setFiles(files);

    sourceList.clearSelection();
    destinationList.clearSelection();
    // The set of files on display changed, so the preview is rebuilt.
    ComponentManager.getCurrentPreviewManager().update(); // update the preview display
  }

  /**
   * Take note of the files in the list and remove them from the list.
   */
  private Collection getFiles()
  {
    if (sourceList == null)
    {
      return Collections.EMPTY_LIST;
    }
    int[] selectedIndices = sourceList.getSelectedIndices(); // remember which files were selected
    FileListModel sourceModel = (FileListModel) sourceList.getModel();
    // With no rows selected the index array is empty and nothing moves.
    return sourceModel.removeAll(selectedIndices);
  }

  /**
   * Add files to the given JList's data model.
   */
  private void setFiles(Collection files)
  {
    if (destinationList == null)
    {
      // Without a destination list the files removed from the source are dropped, not moved.
      return;
    }
    FileListModel destinationModel = (FileListModel) destinationList.getModel();
    destinationModel.addAll(files);
  }
}

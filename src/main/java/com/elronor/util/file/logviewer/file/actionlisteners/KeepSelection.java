package com.elronor.util.file.logviewer.file.actionlisteners;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.file.FileListModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JList;

public class KeepSelection implements ActionListener
{
  private JList sourceList, destinationList;

  public KeepSelection(JList sourceList, JList destinationList)
  {
    this.sourceList = sourceList;
    this.destinationList = destinationList;
  }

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
   * Keep the selected files in the list and remove all others.
   * @return Collection object containing the files handed on to the destination list.
   */
  private Collection getFiles()
  {
    if (sourceList == null)
    {
      return Collections.EMPTY_LIST;
    }
    int[] selectedIndices = sourceList.getSelectedIndices(); // remember which files were selected
    FileListModel sourceModel = (FileListModel) sourceList.getModel();
    // Whatever retainAll returns is added to the destination list, so only the selected files stay
    // in the source.
    return sourceModel.retainAll(selectedIndices);
  }

  /**
   * Add files to the given JList's data model.
   */
  private void setFiles(Collection files)
  {
    if (destinationList == null)
    {
      // Without a destination list the files taken from the source are simply dropped.
      return;
    }
    FileListModel destinationModel = (FileListModel) destinationList.getModel();
    destinationModel.addAll(files);
  }
}

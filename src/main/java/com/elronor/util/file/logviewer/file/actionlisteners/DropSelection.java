package com.elronor.util.file.logviewer.file.actionlisteners;

import com.elronor.util.file.logviewer.file.FileListModel;
import com.elronor.util.file.logviewer.parse.ParserManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JList;

public class DropSelection implements ActionListener
{
  private JList sourceList;

  public DropSelection(JList sourceList)
  {
    this.sourceList = sourceList;
  }

  /**
   * Remove selected files from the given JList data model and deregister all
   * corresponding parse results.
   */
  public void actionPerformed(ActionEvent e)
  {
    Collection files = getFiles();
    if (files == null)
    {
      return;
    }

    // The selection is cleared only after getFiles, because getFiles reads the selected indices.
    sourceList.clearSelection();

    Iterator fileIterator = files.iterator();
    ArrayList droppedFileNames = new ArrayList(files.size());
    while (fileIterator.hasNext())
    {
      File file = (File) fileIterator.next();
      // Parse results are keyed by file name, the same key Add uses to skip files already parsed.
      droppedFileNames.add(file.getName());
    }
    ParserManager.getInstance().dropParseResults(droppedFileNames);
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
    // With no rows selected the index array is empty and nothing is removed.
    return sourceModel.removeAll(selectedIndices);
  }
}

package com.elronor.util.file.logviewer.file.actionlisteners;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.LogViewer;
import com.elronor.util.file.logviewer.file.FileManager;
import com.elronor.util.file.logviewer.parse.ParserManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JList;

public class Add implements ActionListener
{
  private JList selectedList;
  private JList deselectedList;

  public Add(JList selectedList, JList deselectedList)
  {
    this.selectedList = selectedList;
    this.deselectedList = deselectedList;
  }

  /**
   * Let the user choose log files, parse them in the background and add them to the current
   * file manager; all other file managers get them as deselected files.
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    Collection files = getFiles();
    if (files == null || files.isEmpty())
    {
      return;  // nothing to do
    }

    // Parsing runs on its own thread so this handler returns at once; the file lists below are
    // updated without waiting for parse results.
    startParserThread(files);

    selectedList.clearSelection();
    deselectedList.clearSelection();

    Collection otherFileManagers = ComponentManager.getOtherFileManagers();
    Iterator fileManagerIterator = otherFileManagers.iterator();
    while (fileManagerIterator.hasNext())
    {
      FileManager fileManager = (FileManager) fileManagerIterator.next();
      fileManager.addDeselectedFiles(files);
    }

    ComponentManager.getCurrentFileManager().addFiles(files);
  }

  private Collection getFiles()
  {
    //  start the chooser in the configured default directory
    File defaultDirectory = ComponentManager.getCurrentSettingsManager().getDefaultDir();

    JFileChooser chooser = new JFileChooser(defaultDirectory);
    chooser.setDialogTitle("Select log4j files:");
    chooser.setMultiSelectionEnabled(true); // allow multiple files to be added at once

    int returnValue = chooser.showOpenDialog(LogViewer.getInstance());
    if (returnValue != JFileChooser.APPROVE_OPTION)  // dialog was not approved
    {
      // null stands for a cancelled dialog; the caller treats it like an empty choice.
      return null;
    }
    // Copied into a LinkedList because the list from Arrays.asList is fixed-size and its iterator
    // cannot remove.
    LinkedList files = new LinkedList(Arrays.asList(chooser.getSelectedFiles())); //  convert from File[] to collection

    Iterator newFileIterator = files.iterator();
    while (newFileIterator.hasNext())
    {
      File newFile = (File) newFileIterator.next();
      // Matching is by file name only, so files with the same name in different directories count
      // as already parsed and are dropped.
      if (ParserManager.getInstance().hasParseResults(newFile.getName())) // if we have already parsed the log file
      {
        newFileIterator.remove(); // remove it
      }
    }
    return files;
  }

  private void startParserThread(final Collection files)
  {
    Thread parserThread = new Thread()
    {
      public void run()
      {
        ParserManager.getInstance().parse(files);
      }
    };
    parserThread.setName("ParserThread");
    // A daemon thread, so an unfinished parse does not keep the JVM running on exit.
    parserThread.setDaemon(true);
    parserThread.start();
  }
}

/*
 * Reads a filter string from the text field and adds it to the sorted filter list model. The
 * Filters tab is then marked as in use.
 */
package com.elronor.util.file.logviewer.filter.actionlisteners;

import com.dalrolia.util.StringUtil;
import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.sharedcomponents.SortedSetListModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JList;
import javax.swing.JTextField;

public class Add implements ActionListener
{
  private final JList filterList;
  private final JTextField newFilterField;

  public Add(JTextField newFilterField, JList filterList)
  {
    this.filterList = filterList;
    this.newFilterField = newFilterField;
  }

  public void actionPerformed(ActionEvent e)
  {
    String newFilter = newFilterField.getText();
    // The field is emptied before the blank check, so a blank or whitespace entry is still cleared
    // from the field even though nothing is added.
    newFilterField.setText("");
    if (StringUtil.isNullEmptyOrBlank(newFilter))
    {
      return;
    }

    SortedSetListModel dataModel = (SortedSetListModel)this.filterList.getModel();
    dataModel.add(newFilter);

    ComponentManager.setCurrentManagerTabInUse("Filters");
  }
}

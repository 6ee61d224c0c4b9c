/*
 * Shows a Keep/Remove popup when the right mouse button is pressed over the level column of the
 * preview table. The chosen item passes that cell's level to the current level manager, which
 * either keeps only that level or moves it to the deselected levels.
 */
package com.elronor.util.file.logviewer.level;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;

public class LevelColumnPopupMenu extends MouseAdapter
{
  private final static String KEEP = "Keep";
  private final static String REMOVE = "Remove";

  private JTable previewTable;
  private JPopupMenu popup = new JPopupMenu();

  /**
   * Set by mousePressed and read later by the popup listener to find the clicked cell; column
   * changes on every press on the table, row only when the popup is shown.
   */
  private int row;
  private int column;

  public LevelColumnPopupMenu(JTable previewTable)
  {
    this.previewTable = previewTable;

    // One listener serves both items and tells them apart by the action command, which for a
    // JMenuItem defaults to its text.
    ActionListener menuListener = new PopupActionListener();
    JMenuItem item;

    popup.add(item = new JMenuItem(KEEP));
    item.addActionListener(menuListener);
    popup.add(item = new JMenuItem(REMOVE));
    item.addActionListener(menuListener);

    popup.setBorder(new BevelBorder(BevelBorder.RAISED));
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    column = previewTable.columnAtPoint(e.getPoint());
    // column 3 holds the log level
    if (column == 3 && e.getButton() == MouseEvent.BUTTON3)
    {
      row = previewTable.rowAtPoint(e.getPoint());
      popup.show(previewTable, e.getX(), e.getY());
    }
  }

  private class PopupActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // The cell value is cast to String, so the level column must hold strings.
      String level = (String)previewTable.getValueAt(row, column);
      if (e.getActionCommand() == KEEP)
      {
        ComponentManager.getCurrentLevelManager().retain(level);
      }
      else if (e.getActionCommand() == REMOVE)
      {
        ComponentManager.getCurrentLevelManager().remove(level);
      }
    }
  }
}

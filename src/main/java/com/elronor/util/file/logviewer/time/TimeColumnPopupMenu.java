/*
 * Adds a right-click menu to the time column of a preview table that makes a clicked cell's date
 * the start or end of the current time selection. mousePressed stores the clicked row and column
 * in fields, and the inner listener reads them later to fetch that cell, so a press must come
 * before any menu choice.
 */
package com.elronor.util.file.logviewer.time;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;

public class TimeColumnPopupMenu extends MouseAdapter {

  private static final String SET_START = "Set as start time";
  private static final String SET_END = "Set as end time";

  private JTable previewTable;
  private JPopupMenu popup = new JPopupMenu();
  private int row;
  private int column;

  public TimeColumnPopupMenu(JTable previewTable) {
    this.previewTable = previewTable;

    ActionListener menuListener = new PopupActionListener();
    JMenuItem item;
    popup.add(item = new JMenuItem(SET_START));
    item.addActionListener(menuListener);
    popup.add(item = new JMenuItem(SET_END));
    item.addActionListener(menuListener);
    popup.setBorder(new BevelBorder(BevelBorder.RAISED));
  }

  public void mousePressed(MouseEvent e) {
    // The column is stored on every press, but the row is stored and the menu shown only for a
    // right-button press in column 1.
    column = previewTable.columnAtPoint(e.getPoint());
    //1 is the time column
    if (column == 1 && (e.getButton() == MouseEvent.BUTTON3)) {
      row = previewTable.rowAtPoint(e.getPoint());
      popup.show(previewTable, e.getX(), e.getY());
    }
  }

  private class PopupActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Column 1 must hold Date values, or this cast throws ClassCastException.
      Date date = (Date) previewTable.getValueAt(row, column);
      // No action command is set on the items, so each reports its label, which is compared to the
      // two label constants.
      if (e.getActionCommand() == SET_START) {
        ComponentManager.getCurrentTimeManager().setSelectedStart(date);
      } else if (e.getActionCommand() == SET_END) {
        ComponentManager.getCurrentTimeManager().setSelectedEnd(date);
      }
    }
  }
}

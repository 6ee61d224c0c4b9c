/*
 * Right-clicking a cell in column index 4 of the preview table opens a Keep/Remove popup, and
 * picking an item passes that cell's text as a category to the current category manager's retain
 * or remove. mousePressed stores the clicked row and column in fields that the popup's listener
 * reads later, after the click.
 */
package com.elronor.util.file.logviewer.category;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;

public class CategoryColumnPopupMenu extends MouseAdapter {
    private static final String KEEP = "Keep";
    private static final String REMOVE = "Remove";
    private JTable previewTable;
    private JPopupMenu popup = new JPopupMenu();
    private int row;
    private int column;

    public CategoryColumnPopupMenu(JTable previewTable) {
        this.previewTable = previewTable;
        ActionListener menuListener = new PopupActionListener();
        JMenuItem item;
        popup.add(item = new JMenuItem(KEEP));
        item.addActionListener(menuListener);
        popup.add(item = new JMenuItem(REMOVE));
        item.addActionListener(menuListener);
        popup.setBorder(new BevelBorder(BevelBorder.RAISED));
    }

    public void mousePressed(MouseEvent e) {
        // The column is stored on every press, but the popup only opens when it is 4, so the
        // listener always sees column 4.
        column = previewTable.columnAtPoint(e.getPoint());
        if (column == 4) {
            if (e.getButton() == MouseEvent.BUTTON3) {
                row = previewTable.rowAtPoint(e.getPoint());
                popup.show(previewTable, e.getX(), e.getY());
            }
        }
    }

    private class PopupActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The cell value is cast to String, so this column must hold strings.
            String category = (String) previewTable.getValueAt(row, column);
            // The action command is the menu item's text, so it matches one of the two constants.
            if (e.getActionCommand() == KEEP) {
                ComponentManager.getCurrentCategoryManager().retain(category);
            } else if (e.getActionCommand() == REMOVE) {
                ComponentManager.getCurrentCategoryManager().remove(category);
            }
        }
    }
}

/*
 * A JList whose items are JCheckBox objects. The renderer paints each item as the check box
 * itself, in the list's selection colours when selected. A mouse press toggles the check state of
 * the item under the pointer.
 */
package com.elronor.persistence.util.exporter.ui.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * A list of check boxes (set with setListData(JCheckBox[])); a click on an item toggles it.
 */
public class CheckBoxList extends JList
{
    public CheckBoxList()
    {
        setCellRenderer(new ListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus)
            {
                // Items must be JCheckBox instances, or this cast fails.
                JCheckBox checkBox = (JCheckBox) value;
                checkBox.setBackground(isSelected ? getSelectionBackground() : getBackground());
                checkBox.setForeground(isSelected ? getSelectionForeground() : getForeground());
                return checkBox;
            }
        });
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                int index = locationToIndex(e.getPoint());
                // locationToIndex gives -1 for an empty list. Otherwise it returns the closest
                // item, so a press below the last row toggles that row.
                if (index != -1)
                {
                    JCheckBox checkBox = (JCheckBox) getModel().getElementAt(index);
                    checkBox.setSelected(!checkBox.isSelected());
                    // The repaint is needed because toggling the box does not change the list
                    // model, so no list event is fired.
                    repaint();
                }
            }
        });
    }
}

/*
 * Mouse handler for the preview table. A right-click in column 2 opens a menu offering Keep and
 * Remove for the value in the clicked cell. The chosen action is handed to the current thread
 * manager.
 */
package com.elronor.util.file.logviewer.thread;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;

public class ThreadColumnPopupMenu extends MouseAdapter
{
	private static final String KEEP = "Keep";
	private static final String REMOVE = "Remove";

	private JTable previewTable;
	private JPopupMenu popup;
	/**
	 * These hold the cell of the last right-click; the menu listener reads them later to fetch the
	 * thread name.
	 */
	private int row;
	private int column;

	public ThreadColumnPopupMenu(JTable previewTable)
	{
		this.previewTable = previewTable;
		popup = new JPopupMenu();

		ActionListener menuListener = new PopupActionListener();

		JMenuItem item;
		popup.add(item = new JMenuItem(KEEP));
		item.addActionListener(menuListener);

		popup.add(item = new JMenuItem(REMOVE));
		item.addActionListener(menuListener);

		popup.setBorder(new BevelBorder(BevelBorder.RAISED));
	}

	public void mousePressed(MouseEvent e)
	{
		column = previewTable.columnAtPoint(e.getPoint());

		// The column index comes from columnAtPoint, so it is a view position.
		if (column != 2)
			return;

		if (e.getButton() == MouseEvent.BUTTON3)
		{
			row = previewTable.rowAtPoint(e.getPoint());
			popup.show(previewTable, e.getX(), e.getY());
		}
	}

	private class PopupActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String thread = (String) previewTable.getValueAt(row, column);

			// Keep leaves only this thread in the present list, while Remove moves it to the
			// deselected list.
			if (e.getActionCommand() == KEEP)
				ComponentManager.getCurrentThreadManager().retain(thread);
			else if (e.getActionCommand() == REMOVE)
				ComponentManager.getCurrentThreadManager().remove(thread);
		}
	}
}

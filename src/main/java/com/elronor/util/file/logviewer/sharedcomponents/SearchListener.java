/*
 * Key listener that scrolls a list to the first entry matching the search field's text as the user
 * types. Each typed character is joined to the field's current text, and the list's prefix search
 * looks for a match from row 0. The enclosing scroll pane's vertical bar is then set to that row's
 * pixel offset.
 */
package com.elronor.util.file.logviewer.sharedcomponents;

import com.dalrolia.util.StringUtil;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.Position;

public class SearchListener implements KeyListener
{
	private JTextField searchField;
	private JList list;
	private int rowHeight;

	public SearchListener(JTextField searchField, JList list)
	{
		this.searchField = searchField;
		this.list = list;
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent keyEvent)
	{
		// The field's text does not yet include the character being typed, so getSearchString
		// appends it by hand.
		String searchString = getSearchString(keyEvent);

		if (StringUtil.isNullEmptyOrBlank(searchString) || list.getModel().getSize() == 0)
			return;

		int index = list.getNextMatch(searchString, 0, Position.Bias.Forward);

		if (index >= 0)
		{
			// The list must sit in a JScrollPane, with the viewport as its direct parent.
			JScrollPane scrollPane = (JScrollPane) list.getParent().getParent();
			scrollPane.getVerticalScrollBar().setValue(index * getRowHeight());
		}
	}

	private int getRowHeight()
	{
		if (rowHeight == 0)
		{
			// A trick to find the row height is to divide the height of the JList by number rows
			double preferredListHeight = list.getPreferredSize().getHeight();
			int numRows = list.getModel().getSize();
			// Computed on first use and cached. For example, a 200-pixel preferred height over 10
			// rows gives 20, so a match at index 5 scrolls to 100. The size check in keyTyped
			// keeps numRows above zero.
			rowHeight = (int) (preferredListHeight / numRows);
		}

		return rowHeight;
	}

	private String getSearchString(KeyEvent event)
	{
		String existingSearchString = searchField.getText();
		String newChar = "" + event.getKeyChar();
		newChar = newChar.trim();

		String searchString = existingSearchString + newChar;
		searchString = searchString.trim();
		return searchString;
	}
}

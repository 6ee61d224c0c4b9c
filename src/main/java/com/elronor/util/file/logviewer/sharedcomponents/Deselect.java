/*
 * Button action that moves the highlighted rows from the present list into the deselected list. It
 * then flags the manager tab as in use whenever the deselected list holds anything.
 */
package com.elronor.util.file.logviewer.sharedcomponents;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;

import javax.swing.JList;

public class Deselect extends MoveSelection
{
	private SortedSetListModel model;
	private String managerTitle;

	public Deselect(JList presentList, JList deselectedList, String managerTitle)
	{
		super(presentList, deselectedList);
		this.model = (SortedSetListModel) deselectedList.getModel();
		this.managerTitle = managerTitle;
	}

	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);

		// The tab state follows the deselected model: an empty model means no entries are
		// deselected.
		if (model.getSize() == 0)
			ComponentManager.setCurrentManagerTabNotInUse(managerTitle);
		else
			ComponentManager.setCurrentManagerTabInUse(managerTitle);
	}
}

/*
 * Button action that moves highlighted rows from the deselected list back to the present list,
 * then updates the manager tab's in-use flag.
 */
package com.elronor.util.file.logviewer.sharedcomponents;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;

import javax.swing.JList;

public class Select extends MoveSelection
{
	private SortedSetListModel model;
	private String managerTitle;

	public Select(JList deselectedList, JList presentList, String managerTitle)
	{
		super(deselectedList, presentList);

		// The model kept here is the source (deselected) list's, so the tab stays flagged in use
		// until that list is empty.
		this.model = (SortedSetListModel) deselectedList.getModel();
		this.managerTitle = managerTitle;
	}

	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);

		if (model.getSize() == 0)
			ComponentManager.setCurrentManagerTabNotInUse(managerTitle);
		else
			ComponentManager.setCurrentManagerTabInUse(managerTitle);
	}
}

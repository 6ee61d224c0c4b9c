/*
 * Action listener that keeps only the highlighted rows in the source list and moves every other
 * row into the destination list. It then clears both highlights, refreshes the current preview,
 * and marks the manager tab in use when the destination holds any rows. Unlike a plain move, the
 * rows that travel are the unselected ones.
 */
package com.elronor.util.file.logviewer.sharedcomponents;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JList;

public class KeepSelection implements ActionListener
{
	private JList sourceList;
	private JList destinationList;
	private String managerTitle;

	public KeepSelection(JList sourceList, JList destinationList, String managerTitle)
	{
		this.sourceList = sourceList;
		this.destinationList = destinationList;
		this.managerTitle = managerTitle;
	}

	public void actionPerformed(ActionEvent e)
	{
		Collection unselected = getUnselected();
		addToDestination(unselected);

		sourceList.clearSelection();
		destinationList.clearSelection();

		ComponentManager.getCurrentPreviewManager().update();
		SortedSetListModel model = (SortedSetListModel) destinationList.getModel();

		if (model.getSize() == 0)
			ComponentManager.setCurrentManagerTabNotInUse(managerTitle);
		else
			ComponentManager.setCurrentManagerTabInUse(managerTitle);
	}

	private Collection getUnselected()
	{
		Collection unselected;

		if (sourceList == null)
			unselected = Collections.EMPTY_LIST;
		else
		{
			int[] selectedIndices = sourceList.getSelectedIndices();
			SortedSetListModel sourceModel = (SortedSetListModel) sourceList.getModel();

			// retainAll leaves the selected rows in the source and returns the rest, so with no
			// rows selected the whole source moves to the destination.
			unselected = sourceModel.retainAll(selectedIndices);
		}

		return unselected;
	}

	private void addToDestination(Collection files)
	{
		if (destinationList == null)
			return;

		SortedSetListModel destinationModel = (SortedSetListModel) destinationList.getModel();
		destinationModel.addAll(files);
	}
}

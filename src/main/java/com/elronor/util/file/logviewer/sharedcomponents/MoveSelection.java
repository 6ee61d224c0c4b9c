/*
 * Action listener that takes the highlighted rows out of one sorted list model and adds them to
 * another. It then clears both highlights and refreshes the current preview once both models have
 * changed.
 */
package com.elronor.util.file.logviewer.sharedcomponents;

import com.elronor.util.file.logviewer.ComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JList;

public class MoveSelection implements ActionListener
{
	private JList sourceList;
	private JList destinationList;

	public MoveSelection(JList sourceList, JList destinationList)
	{
		this.sourceList = sourceList;
		this.destinationList = destinationList;
	}

	public void actionPerformed(ActionEvent e)
	{
		Collection files = getFiles();
		setFiles(files);

		sourceList.clearSelection();
		destinationList.clearSelection();

		ComponentManager.getCurrentPreviewManager().update();
	}

	private Collection getFiles()
	{
		Collection files;

		if (sourceList == null)
			files = Collections.EMPTY_LIST;
		else
		{
			int[] selectedIndices = sourceList.getSelectedIndices();
			SortedSetListModel sourceModel = (SortedSetListModel) sourceList.getModel();

			// JList.getSelectedIndices returns indices in ascending order, which is what removeAll
			// expects.
			files = sourceModel.removeAll(selectedIndices);
		}

		return files;
	}

	private void setFiles(Collection files)
	{
		if (destinationList == null)
			return;

		SortedSetListModel destinationModel = (SortedSetListModel) destinationList.getModel();
		destinationModel.addAll(files);
	}
}

/*
 * Thread filter panel built on three sorted list models. They hold threads that are selected and
 * present in the current data, threads that are selected but absent (shown in a disabled list),
 * and deselected threads. The Keep, Remove and Add buttons move entries between the present and
 * deselected lists through the shared selection actions. The preview table's popup calls remove
 * and retain for a single thread. Callers feed threads in with add, split them with setPresent,
 * prune them with retainAll, and swap the whole state with getData and setData.
 */
package com.elronor.util.file.logviewer.thread;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.sharedcomponents.Deselect;
import com.elronor.util.file.logviewer.sharedcomponents.KeepSelection;
import com.elronor.util.file.logviewer.sharedcomponents.SearchListener;
import com.elronor.util.file.logviewer.sharedcomponents.Select;
import com.elronor.util.file.logviewer.sharedcomponents.SortedSetListModel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ThreadManager
{
	/**
	 * This serves as the tab title for the in-use flag and is passed to each selection action.
	 */
	public static final String TITLE = "Threads";

	private JPanel rootPanel;
	private JTextField selectedThreadSearch;
	private JList presentList;
	/**
	 * Selected threads missing from the set last passed to setPresent; the list is disabled, so
	 * its rows cannot be picked.
	 */
	private JList notPresentList;
	private JTextField deselectedThreadSearch;
	private JList deselectedList;
	private JButton keepSelectedThreadsButton;
	private JButton deselectThreadsButton;
	private JButton selectThreadsButton;

	public ThreadManager()
	{
		// Builds every component first, because the fields used below stay null until this runs.
		$$$setupUI$$$();

		selectedThreadSearch.addKeyListener(new SearchListener(selectedThreadSearch, presentList));

		presentList.setModel(new SortedSetListModel());
		notPresentList.setModel(new SortedSetListModel());

		deselectedThreadSearch.addKeyListener(new SearchListener(deselectedThreadSearch, deselectedList));
		deselectedList.setModel(new SortedSetListModel());

		// All models are set above before the actions are created. Deselect and Select capture the
		// deselected list's model in their constructors, and each action casts list models to
		// SortedSetListModel.
		keepSelectedThreadsButton.addActionListener(new KeepSelection(presentList, deselectedList,
				TITLE));
		deselectThreadsButton.addActionListener(new Deselect(presentList, deselectedList, TITLE));
		selectThreadsButton.addActionListener(new Select(deselectedList, presentList, TITLE));
	}

	public void add(Set threads)
	{
		// Incoming threads go to the present list; addAll skips any already there and keeps the
		// order sorted.
		SortedSetListModel model = (SortedSetListModel) presentList.getModel();
		model.addAll(threads);
	}

	public HashSet getDeselected()
	{
		SortedSetListModel model = (SortedSetListModel) deselectedList.getModel();
		return model.getAll();
	}

	public void setPresent(HashSet present)
	{
		// The selected threads are read before the present model is replaced, or the old present
		// set would be lost. Example: with selected {a, b, c} and present {a, d}, the not-present
		// list becomes {b, c} and the present list becomes {a, d}.
		HashSet selected = getSelected();
		selected.removeAll(present);
		// getAll builds a fresh set, so this removeAll leaves both models untouched.
		HashSet notPresent = selected;

		SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
		presentModel.set(present);

		SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
		notPresentModel.set(notPresent);
	}

	public HashSet getSelected()
	{
		SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
		// This is the union of present and not-present threads; deselected threads are left out.
		HashSet selected = presentModel.getAll();

		SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
		HashSet notPresent = notPresentModel.getAll();

		selected.addAll(notPresent);
		return selected;
	}

	public void retainAll(Set allThreads)
	{
		SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
		// Each of the three lists drops any thread not in allThreads, and each model fires its own
		// change events.
		presentModel.retainAll(allThreads);

		SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
		notPresentModel.retainAll(allThreads);

		SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();
		deselectedModel.retainAll(allThreads);
	}

	public JPanel getRootPanel()
	{
		return rootPanel;
	}

	public ThreadManagerData getData()
	{
		SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
		SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
		SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();

		// Each model is copied, so later edits to the live lists leave this snapshot unchanged.
		return new ThreadManagerData(presentModel.copy(), notPresentModel.copy(), deselectedModel
				.copy());
	}

	public void setData(ThreadManagerData data)
	{
		// The snapshot's models are installed as they are, not copied, so edits made after this
		// also change the snapshot.
		presentList.setModel(data.presentModel);
		notPresentList.setModel(data.notPresentModel);
		deselectedList.setModel(data.deselectedModel);
	}

	public void remove(String thread)
	{
		SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
		// Only a thread found in the present list moves to deselected and triggers a preview
		// refresh; otherwise nothing happens.
		if (presentModel.remove(thread))
		{
			SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();
			deselectedModel.add(thread);

			ComponentManager.getCurrentPreviewManager().update();
		}
	}

	public void retain(String thread)
	{
		SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
		// retain empties the present list except for this thread and returns the rest, which then
		// join the deselected list. If the thread was not present, every present thread moves.
		Collection deselected = presentModel.retain(thread);

		SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();
		deselectedModel.addAll(deselected);

		ComponentManager.getCurrentPreviewManager().update();
	}

	// Builds the form layout: "Selected" (present and not present lists) and "Deselected" panels
	private void $$$setupUI$$$()
	{
		rootPanel = new JPanel();
		// The root grid has one row and three columns of equal width, since the
		// same-size-horizontally flag is true. Selected spans columns 0 and 1, and Deselected sits
		// in column 2.
		rootPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, true, false));

		JPanel panel1 = new JPanel();
		// The Deselected panel stacks three rows: the search field, the scrolling list, then the
		// row holding the Add button.
		panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, true, false));
		rootPanel.add(panel1, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
		panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(),
				"Deselected"));

		JScrollPane scrollPane1 = new JScrollPane();
		panel1.add(scrollPane1, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));

		deselectedList = new JList();
		deselectedList.setVisibleRowCount(3);
		scrollPane1.setViewportView(deselectedList);

		JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		panel1.add(panel2, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));

		selectThreadsButton = new JButton();
		selectThreadsButton.setMargin(new Insets(2, 14, 2, 14));
		// Add triggers the Select action wired in the constructor.
		selectThreadsButton.setText("Add");
		panel2.add(selectThreadsButton, new GridConstraints(0, 1, 1, 1, 4, 0, 0, 0, null, null, null,
				0, false));

		Spacer spacer1 = new Spacer();
		// The spacer takes column 0, ahead of the button in column 1.
		panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));

		deselectedThreadSearch = new JTextField();
		panel1.add(deselectedThreadSearch, new GridConstraints(0, 0, 1, 1, 8, 1, 4, 0, null,
				new Dimension(150, -1), null, 0, false));

		JPanel panel3 = new JPanel();
		// The Selected panel is a three-by-two grid. The search field is on top, the present and
		// not-present lists sit side by side in row 1, and the Keep and Remove row is below.
		panel3.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
		rootPanel.add(panel3, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, false));
		panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(),
				"Selected"));

		selectedThreadSearch = new JTextField();
		panel3.add(selectedThreadSearch, new GridConstraints(0, 0, 1, 1, 4, 1, 3, 0, null, null, null,
				0, false));

		JScrollPane scrollPane2 = new JScrollPane();
		panel3.add(scrollPane2, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 5, null, null, null, 0, false));

		presentList = new JList();
		presentList.setVisibleRowCount(3);
		scrollPane2.setViewportView(presentList);

		JScrollPane scrollPane3 = new JScrollPane();
		panel3.add(scrollPane3, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));

		notPresentList = new JList();
		notPresentList.setAutoscrolls(true);
		// Disabled, so its rows cannot be selected; none of the buttons act on this list.
		notPresentList.setEnabled(false);
		notPresentList.setVisibleRowCount(3);
		scrollPane3.setViewportView(notPresentList);

		JPanel panel4 = new JPanel();
		panel4.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		panel3.add(panel4, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));

		keepSelectedThreadsButton = new JButton();
		keepSelectedThreadsButton.setMargin(new Insets(2, 14, 2, 14));
		// Keep and Remove trigger the KeepSelection and Deselect actions wired in the constructor.
		keepSelectedThreadsButton.setText("Keep");
		panel4.add(keepSelectedThreadsButton, new GridConstraints(0, 1, 1, 1, 4, 0, 0, 0, null, null,
				null, 0, false));

		deselectThreadsButton = new JButton();
		deselectThreadsButton.setText("Remove");
		panel4.add(deselectThreadsButton, new GridConstraints(0, 2, 1, 1, 4, 0, 0, 0, null, null, null,
				0, false));

		Spacer spacer2 = new Spacer();
		panel4.add(spacer2, new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
	}

	public JComponent $$$getRootComponent$$$()
	{
		return rootPanel;
	}

	/**
	 * Snapshot of the three models. Its constructor is private and its fields are read by the
	 * outer class, so only ThreadManager creates or reads one.
	 */
	public class ThreadManagerData
	{
		private SortedSetListModel presentModel;
		private SortedSetListModel notPresentModel;
		private SortedSetListModel deselectedModel;

		private ThreadManagerData(SortedSetListModel presentModel,
				SortedSetListModel notPresentModel, SortedSetListModel deselectedModel)
		{
			this.presentModel = presentModel;
			this.notPresentModel = notPresentModel;
			this.deselectedModel = deselectedModel;
		}
	}
}

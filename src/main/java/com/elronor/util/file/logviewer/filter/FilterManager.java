/*
 * Builds a page's filter tab: a text field and an Add button that put a new filter text into a
 * list, plus Remove and Clear buttons acting on that list. The Add button and Enter in the field
 * also ask the current page's preview to refresh. getFilters and copy both read the list's model.
 */
package com.elronor.util.file.logviewer.filter;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.filter.actionlisteners.Add;
import com.elronor.util.file.logviewer.filter.actionlisteners.Clear;
import com.elronor.util.file.logviewer.filter.actionlisteners.RemoveSelection;
import com.elronor.util.file.logviewer.sharedcomponents.SortedSetListModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The "Filters" tab of a page: texts of which a shown message must contain at least one.
 */
public class FilterManager {
    public static final String TITLE = "Filters";

    private final JPanel rootPanel = new JPanel(new BorderLayout());
    /**
     * This list's model holds every filter text. getFilters reads it, and copy replaces it on the
     * new manager.
     */
    private final JList filterList = new JList(new SortedSetListModel());
    private final JTextField newFilterField = new JTextField(30);

    public FilterManager() {
        // One shared listener that refreshes whichever preview ComponentManager reports as
        // current, rather than one held by this manager.
        ActionListener updatePreview = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ComponentManager.getCurrentPreviewManager().update();
            }
        };
        JButton add = new JButton("Add");
        add.addActionListener(new Add(newFilterField, filterList));
        add.addActionListener(updatePreview);
        // Enter in the field adds the text just as the Add button does, through its own Add
        // instance.
        newFilterField.addActionListener(new Add(newFilterField, filterList));
        newFilterField.addActionListener(updatePreview);
        JButton remove = new JButton("Remove");
        remove.addActionListener(new RemoveSelection(filterList));
        JButton clear = new JButton("Clear");
        clear.addActionListener(new Clear(filterList));

        JPanel top = new JPanel();
        top.add(newFilterField);
        top.add(add);
        JPanel bottom = new JPanel();
        bottom.add(remove);
        bottom.add(clear);
        filterList.setVisibleRowCount(3);
        rootPanel.add(top, BorderLayout.NORTH);
        rootPanel.add(new JScrollPane(filterList), BorderLayout.CENTER);
        rootPanel.add(bottom, BorderLayout.SOUTH);
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    /**
     * @return the filter texts; empty when every message is shown
     */
    public HashSet getFilters() {
        return ((SortedSetListModel) filterList.getModel()).getAll();
    }

    /**
     * The copy's list gets the object returned by the model's copy(), not this list's model. Edits
     * made through either page's list therefore go to different model objects.
     */
    public FilterManager copy() {
        FilterManager copy = new FilterManager();
        copy.filterList.setModel(((SortedSetListModel) filterList.getModel()).copy());
        return copy;
    }
}

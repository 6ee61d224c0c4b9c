package com.elronor.util.file.logviewer.file;

import com.elronor.util.file.logviewer.file.actionlisteners.Add;
import com.elronor.util.file.logviewer.file.actionlisteners.DropSelection;
import com.elronor.util.file.logviewer.file.actionlisteners.KeepSelection;
import com.elronor.util.file.logviewer.file.actionlisteners.MoveSelection;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The "Files" tab of a page: the log files shown in the preview (selected) and the files that
 * are loaded but not shown (deselected). Files are added on every page, shown on the page they
 * were added on.
 */
public class FileManager {
    public static final String TITLE = "Files";

    private final JPanel rootPanel = new JPanel(new GridLayout(1, 2));
    private final JList selectedList = new JList(new FileListModel());
    private final JList deselectedList = new JList(new FileListModel());

    public FileManager() {
        JButton add = new JButton("Add...");
        JButton keep = new JButton("Keep");
        JButton remove = new JButton("Remove");
        JButton select = new JButton("Add");
        JButton drop = new JButton("Drop");
        add.addActionListener(new Add(selectedList, deselectedList));
        keep.addActionListener(new KeepSelection(selectedList, deselectedList));
        remove.addActionListener(new MoveSelection(selectedList, deselectedList));
        select.addActionListener(new MoveSelection(deselectedList, selectedList));
        drop.addActionListener(new DropSelection(deselectedList));
        rootPanel.add(listPanel("Selected", selectedList, add, keep, remove));
        rootPanel.add(listPanel("Deselected", deselectedList, select, drop));
    }

    private static JPanel listPanel(String title, JList list, JButton... buttons) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), title));
        list.setVisibleRowCount(3);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        for (JButton button : buttons) {
            buttonPanel.add(button);
        }
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    /**
     * @return a copy of the list of files shown in the preview
     */
    public ArrayList getFiles() {
        return ((FileListModel) selectedList.getModel()).getAll();
    }

    public void addFiles(Collection files) {
        ((FileListModel) selectedList.getModel()).addAll(files);
    }

    public void addDeselectedFiles(Collection files) {
        ((FileListModel) deselectedList.getModel()).addAll(files);
    }

    /**
     * @return a manager with copies of this one's lists, for a new page
     */
    public FileManager copy() {
        FileManager copy = new FileManager();
        copy.selectedList.setModel(((FileListModel) selectedList.getModel()).copy());
        copy.deselectedList.setModel(((FileListModel) deselectedList.getModel()).copy());
        return copy;
    }
}

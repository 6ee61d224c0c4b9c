/*
 * Builds a page's preview: a table filled by a PreviewTableManager, a find box with Next and
 * Previous buttons, and a Save button. update starts a PreviewGeneratorThread over the table
 * manager each time it is called. Save asks for a target file and starts a PreviewWriterThread on
 * it.
 */
package com.elronor.util.file.logviewer.preview;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.LogViewer;
import com.elronor.util.file.logviewer.preview.searchactionlisteners.FindNextActionListener;
import com.elronor.util.file.logviewer.preview.searchactionlisteners.FindPreviousActionListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * The preview of a page: the table of the lines that pass the page's selections, with a search
 * box, and a button that saves the shown lines to a file.
 */
public class PreviewManager {

    private final JPanel rootPanel = new JPanel(new BorderLayout());
    private final JTable previewTable = new JTable();
    /**
     * Owns the filling of previewTable. update hands this same instance to every generator thread
     * it starts.
     */
    private final PreviewTableManager previewTableManager;

    public PreviewManager() {
        previewTableManager = new PreviewTableManager(previewTable);
        JTextField findBox = new JTextField(30);
        JCheckBox caseSensitive = new JCheckBox("Match case");
        JButton next = new JButton("Next");
        JButton previous = new JButton("Previous");
        next.addActionListener(new FindNextActionListener(findBox, caseSensitive, previewTable));
        // Enter in the find box searches forward, like Next, through a separate listener instance
        // over the same box, checkbox and table.
        findBox.addActionListener(new FindNextActionListener(findBox, caseSensitive, previewTable));
        previous.addActionListener(new FindPreviousActionListener(findBox, caseSensitive, previewTable));
        JButton save = new JButton("Save...");
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser opens in the default directory of the current page's settings
                // manager.
                JFileChooser chooser = new JFileChooser(ComponentManager.getCurrentSettingsManager().getDefaultDir());
                chooser.setDialogTitle("Save the shown lines to:");
                // The dialog is parented to the viewer window. On cancel or error nothing is
                // written.
                if (chooser.showSaveDialog(LogViewer.getInstance()) == JFileChooser.APPROVE_OPTION) {
                    // The listener returns as soon as the thread starts. The writing runs off the
                    // Swing event thread.
                    new PreviewWriterThread(chooser.getSelectedFile()).start();
                }
            }
        });
        JPanel searchPanel = new JPanel();
        searchPanel.add(new JLabel("Find"));
        searchPanel.add(findBox);
        searchPanel.add(caseSensitive);
        searchPanel.add(previous);
        searchPanel.add(next);
        searchPanel.add(save);
        rootPanel.add(searchPanel, BorderLayout.NORTH);
        rootPanel.add(new JScrollPane(previewTable), BorderLayout.CENTER);
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    /**
     * Rebuilds the table from the current selections, in the background.
     */
    public void update() {
        // Nothing here waits for or stops an earlier thread, so calls in quick succession can
        // leave several generators running at once.
        new PreviewGeneratorThread(previewTableManager).start();
    }
}

/*
 * Swing frame, held as a process-wide singleton, that shows one `MainPage` per tab. Tab 0 is a "+"
 * tab with no content, so page list entry i always belongs to pane tab i + 1. Selecting "+" clones
 * the previously selected page into a new tab and selects it. Below the tabs sit a status label,
 * exposed through `getStatusLabel`, and a memory label that a daemon `MemoryStatus` thread
 * refreshes.
 */
package com.elronor.util.file.logviewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogViewer extends JFrame {

    /**
     * Assigned only by `main`; `getInstance` returns null before then.
     */
    private static LogViewer instance;

    private JTabbedPane tabbedPane = new JTabbedPane();

    private JLabel status = new JLabel();

    private JLabel memStatus = new JLabel();

    private ArrayList tabs = new ArrayList();

    /**
     * Pane index of the last real tab selected, kept at 1 or more, so the "+" handler always has a
     * page to copy.
     */
    private int lastSelectedTab;

    public static void main(String[] args) {
        instance = new LogViewer();
    }

    public static LogViewer getInstance() {
        return instance;
    }

    private LogViewer() {
        super("Cyclone Log Viewer");
        setSize(1024, 768);
        initComponents();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setVisible(true);

        new MemoryStatus(memStatus).start();
    }

    private void initComponents() {
        GridBagLayout layout = new GridBagLayout();
        getContentPane().setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();

        // The tabs take a `RELATIVE` height (next-to-last row) and a `REMAINDER` width (end of
        // row), so they fill the space above the status row.
        initTabbedPane();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = GridBagConstraints.RELATIVE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 2.0;
        constraints.weighty = 2.0;
        constraints.anchor = GridBagConstraints.CENTER;
        layout.setConstraints(tabbedPane, constraints);
        getContentPane().add(tabbedPane);

        constraints.fill = GridBagConstraints.NONE;
        // 0 equals `GridBagConstraints.REMAINDER`, so the labels form the last row; `status` takes
        // the next-to-last cell and `memStatus` ends the row.
        constraints.gridheight = 0;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;

        layout.setConstraints(status, constraints);
        getContentPane().add(status);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(memStatus, constraints);
        getContentPane().add(memStatus);
    }

    private void initTabbedPane() {
        // The "+" placeholder goes in first so it stays at index 0. The first page is added before
        // the listener is registered, so these initial selection changes clone nothing.
        tabbedPane.addTab("+", null);
        addTab(null);
        tabbedPane.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // Example: pages in tabs 1 to 3 with tab 2 selected; clicking "+" copies
                // `tabs.get(1)` into new tab "4". Inside `addTab`, `setSelectedIndex(4)` fires
                // this listener again with index 4, not 0, so no further copy is made.
                if (tabbedPane.getSelectedIndex() == 0) {
                    // add a new tab and set its content as a copy of the last selected tab
                    MainPage sourceTab = (MainPage) tabs.get(lastSelectedTab - 1);
                    addTab(sourceTab);
                }
                lastSelectedTab = tabbedPane.getSelectedIndex();
            }
        });
    }

    private void addTab(MainPage tabSource) {
        // The tab count before adding equals the new tab's index, so labels match positions; with
        // 3 tabs the new one is "3" at index 3.
        String tabLabel = "" + tabbedPane.getTabCount();
        MainPage newTabContent = tabSource == null ? new MainPage() : tabSource.copy();
        tabbedPane.addTab(tabLabel, newTabContent.getRootPanel());
        tabs.add(newTabContent);
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
        lastSelectedTab = tabbedPane.getSelectedIndex();
    }

    public void removeCurrentTab() {
        int tabCount = tabbedPane.getTabCount();
        // Two tabs means "+" plus the last page, so closing it ends the JVM instead of leaving no
        // page.
        if (tabCount == 2) {
            System.exit(0);
        }
        int index = tabbedPane.getSelectedIndex();
        tabs.remove(index - 1);
        tabbedPane.remove(index);
        // relabel the tabs
        for (int i = index; i < tabbedPane.getTabCount(); i++) {
            tabbedPane.setTitleAt(i, "" + (i));
        }
    }

    public JLabel getStatusLabel() {
        return status;
    }

    public MainPage getCurrentPage() {
        int selectedTab = tabbedPane.getSelectedIndex();
        // The pane index minus one maps past the "+" tab to the page list.
        return (MainPage) tabs.get(selectedTab - 1);
    }

    public Collection getOtherPages() {
        int selectedTab = tabbedPane.getSelectedIndex();
        // The list is copied so that removing the current page leaves `tabs` intact.
        ArrayList result = new ArrayList(tabs);
        result.remove(selectedTab - 1);
        return result;
    }
}

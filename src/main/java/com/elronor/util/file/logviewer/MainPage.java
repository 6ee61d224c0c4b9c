/*
 * Builds one log-viewer page: a tabbed pane with one tab per selection manager, a close button
 * beside it, and the preview below in a vertical split. The file, filter and time managers come in
 * through the private constructor, so copy can pass in copies of them. The level, category,
 * thread, settings and preview managers are always built fresh. copy then fills in the level,
 * category and thread data and the tab titles. Managers mark their tab in use by passing their
 * title to setManagerTabInUse or setManagerTabNotInUse, which find the tab by that title.
 */
package com.elronor.util.file.logviewer;

import com.elronor.util.file.logviewer.category.CategoryManager;
import com.elronor.util.file.logviewer.file.FileManager;
import com.elronor.util.file.logviewer.filter.FilterManager;
import com.elronor.util.file.logviewer.level.LevelManager;
import com.elronor.util.file.logviewer.preview.PreviewManager;
import com.elronor.util.file.logviewer.settings.SettingsManager;
import com.elronor.util.file.logviewer.thread.ThreadManager;
import com.elronor.util.file.logviewer.time.TimeManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * One tab of the log viewer: the managers that choose what is shown (files, levels, categories,
 * threads, filters, time, settings), each on its own tab, above the preview of the chosen lines.
 * The tab of a manager that hides lines is marked with a '*'.
 */
public class MainPage {

    /**
     * Suffix added to a tab title while the tab is in use. setTabTitle matches the title with or
     * without it, so marking a tab twice never stacks the suffix.
     */
    private static final String IN_USE_MARK = " *";

    private final FileManager fileManager;
    private final LevelManager levelManager;
    private final CategoryManager categoryManager;
    private final ThreadManager threadManager;
    private final FilterManager filterManager;
    private final TimeManager timeManager;
    private final SettingsManager settingsManager;
    private final PreviewManager previewManager;
    private final JTabbedPane managerTabs = new JTabbedPane();
    private final JPanel rootPanel = new JPanel(new BorderLayout());

    /**
     * The file, filter and time managers are passed in, so copy can hand over copies of them while
     * this constructor starts them empty.
     */
    public MainPage() {
        this(new FileManager(), new FilterManager(), new TimeManager());
    }

    private MainPage(FileManager fileManager, FilterManager filterManager, TimeManager timeManager) {
        this.fileManager = fileManager;
        this.filterManager = filterManager;
        this.timeManager = timeManager;
        levelManager = new LevelManager();
        categoryManager = new CategoryManager();
        threadManager = new ThreadManager();
        settingsManager = new SettingsManager();
        previewManager = new PreviewManager();

        // The order of these calls fixes each tab's index. copy copies titles index by index, so
        // it relies on every page adding the tabs in this same order.
        managerTabs.addTab(FileManager.TITLE, fileManager.getRootPanel());
        managerTabs.addTab(LevelManager.TITLE, levelManager.getRootPanel());
        managerTabs.addTab(CategoryManager.TITLE, categoryManager.getRootPanel());
        managerTabs.addTab(ThreadManager.TITLE, threadManager.getRootPanel());
        managerTabs.addTab(FilterManager.TITLE, filterManager.getRootPanel());
        managerTabs.addTab(TimeManager.TITLE, timeManager.getRootPanel());
        managerTabs.addTab(SettingsManager.TITLE, settingsManager.getRootPanel());

        JButton close = new JButton("Close tab");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LogViewer.getInstance().removeCurrentTab();
            }
        });
        JPanel top = new JPanel(new BorderLayout());
        top.add(managerTabs, BorderLayout.CENTER);
        JPanel closePanel = new JPanel(new BorderLayout());
        closePanel.add(close, BorderLayout.NORTH);
        top.add(closePanel, BorderLayout.EAST);
        // Top half: the manager tabs with the close button at their right. Bottom half: the
        // preview table.
        rootPanel.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, previewManager.getRootPanel()), BorderLayout.CENTER);
    }

    /**
     * @return a new page that starts with this page's files and choices
     */
    public MainPage copy() {
        // The settings and preview managers are not carried over: the new page gets fresh ones
        // from the constructor.
        MainPage copy = new MainPage(fileManager.copy(), filterManager.copy(), timeManager.copy());
        copy.levelManager.setData(levelManager.getData());
        copy.categoryManager.setData(categoryManager.getData());
        copy.threadManager.setData(threadManager.getData());
        // Copying the titles carries the " *" marks over, e.g. "Filters *" on this page stays
        // "Filters *" on the copy, to match the copied choices.
        for (int i = 0; i < managerTabs.getTabCount(); i++) {
            copy.managerTabs.setTitleAt(i, managerTabs.getTitleAt(i));
        }
        return copy;
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public LevelManager getLevelManager() {
        return levelManager;
    }

    public CategoryManager getCategoryManager() {
        return categoryManager;
    }

    public ThreadManager getThreadManager() {
        return threadManager;
    }

    public FilterManager getFilterManager() {
        return filterManager;
    }

    public TimeManager getTimeManager() {
        return timeManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public PreviewManager getPreviewManager() {
        return previewManager;
    }

    /**
     * For label "Time", the tab titled "Time" or "Time *" becomes "Time *".
     */
    public void setManagerTabInUse(String label) {
        setTabTitle(label, label + IN_USE_MARK);
    }

    public void setManagerTabNotInUse(String label) {
        setTabTitle(label, label);
    }

    /**
     * Changes only the first tab whose title is label or label plus the mark. A label with no
     * matching tab changes nothing.
     */
    private void setTabTitle(String label, String title) {
        for (int i = 0; i < managerTabs.getTabCount(); i++) {
            String current = managerTabs.getTitleAt(i);
            if (current.equals(label) || current.equals(label + IN_USE_MARK)) {
                managerTabs.setTitleAt(i, title);
                return;
            }
        }
    }
}

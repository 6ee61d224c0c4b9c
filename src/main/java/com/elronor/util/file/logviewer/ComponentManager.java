/*
 * Static shortcuts to the managers of the page in the currently selected tab of the `LogViewer`
 * singleton. Each call looks the page up again, so the result always follows whatever tab is
 * selected at the moment of the call; a caller that caches a manager keeps the old page's manager
 * after the user switches tabs. Every method goes through `LogViewer.getInstance()`, which returns
 * null until `LogViewer.main` has assigned it, so these calls fail with a `NullPointerException`
 * before the frame exists.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

// Provides access to all of the components
public class ComponentManager {

    public static FileManager getCurrentFileManager() {
        return LogViewer.getInstance().getCurrentPage().getFileManager();
    }

    /**
     * Collects the file managers of every page except the selected one, in tab order.
     * `getOtherPages` returns a fresh copy of the page list each time, so the first call only
     * sizes the result and the second supplies the pages; both reflect the same selection unless
     * it changes between them.
     */
    public static Collection getOtherFileManagers() {
        Collection others = LogViewer.getInstance().getOtherPages();
        ArrayList results = new ArrayList(others.size());
        Iterator it = LogViewer.getInstance().getOtherPages().iterator();
        while (it.hasNext()) {
            MainPage page = (MainPage) it.next();
            results.add(page.getFileManager());
        }
        return results;
    }

    public static LevelManager getCurrentLevelManager() {
        return LogViewer.getInstance().getCurrentPage().getLevelManager();
    }

    public static CategoryManager getCurrentCategoryManager() {
        return LogViewer.getInstance().getCurrentPage().getCategoryManager();
    }

    public static ThreadManager getCurrentThreadManager() {
        return LogViewer.getInstance().getCurrentPage().getThreadManager();
    }

    public static FilterManager getCurrentFilterManager() {
        return LogViewer.getInstance().getCurrentPage().getFilterManager();
    }

    public static TimeManager getCurrentTimeManager() {
        return LogViewer.getInstance().getCurrentPage().getTimeManager();
    }

    public static SettingsManager getCurrentSettingsManager() {
        return LogViewer.getInstance().getCurrentPage().getSettingsManager();
    }

    public static PreviewManager getCurrentPreviewManager() {
        return LogViewer.getInstance().getCurrentPage().getPreviewManager();
    }

    /**
     * Forwards the label to the current page, which alone decides what marking its manager tab as
     * in use means.
     */
    public static void setCurrentManagerTabInUse(String label) {
        LogViewer.getInstance().getCurrentPage().setManagerTabInUse(label);
    }

    public static void setCurrentManagerTabNotInUse(String label) {
        LogViewer.getInstance().getCurrentPage().setManagerTabNotInUse(label);
    }
}

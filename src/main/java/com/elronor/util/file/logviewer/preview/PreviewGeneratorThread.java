/*
 * Builds the rows shown in the preview table away from the event thread. run posts a status
 * message, then gathers the parsed lines of the current files that pass the category, level,
 * thread, text and time selections, and sorts them. It then hands the list to the event thread,
 * where populateTable fills the table and tells each manager which values and times are present.
 * The gathering, filtering and sorting are protected, so a subclass can reuse them without ever
 * reaching populateTable.
 */
package com.elronor.util.file.logviewer.preview;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.LogViewer;
import com.elronor.util.file.logviewer.parse.LineData;
import com.elronor.util.file.logviewer.parse.ParseResults;
import com.elronor.util.file.logviewer.parse.ParserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * This class helps to generate the data to populate
 * the preview table.  It has been separated from 
 * PreviewTableManager so that the basic filtering and
 * sorting capabilities can be reused.
 */
class PreviewGeneratorThread extends Thread {
    /**
     * Receives the rows in populateTable. The no-argument constructor leaves it null, which suits
     * subclasses that replace run and never populate the table.
     */
    private PreviewTableManager previewTableManager;
    
    /**
     * Leaves the manager unset and the thread settings at their defaults, so a subclass sets its
     * own priority, daemon state and name.
     */
    protected PreviewGeneratorThread() {}
    
    public PreviewGeneratorThread(PreviewTableManager previewTableManager) {
        this.previewTableManager = previewTableManager;
        // Minimum priority makes this pass a weak competitor with the UI for CPU, and daemon state
        // lets the JVM exit without waiting for it.
        this.setPriority(Thread.MIN_PRIORITY);
        this.setDaemon(true);
        this.setName("PreviewGenerator");
    }
    
    public void run() {
        // The table, its selection, the labels and the lists are Swing components, so they are
        // changed on the event thread; only the lines are gathered and sorted here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LogViewer.getInstance().getStatusLabel().setText("Generating preview...");
            }
        });
        
        // Final so the anonymous Runnable below can capture it; this thread does not touch the
        // list again after handing it over.
        final ArrayList sortedLineData = getSortedLineData();
        
        Thread.yield();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                populateTable(sortedLineData);
            }
        });
    }
    
    /**
     * Returns the kept lines in the natural order Collections.sort gives LineData. populateTable
     * reads the first and last elements as the start and end times, so it relies on that order
     * following the date.
     */
    protected ArrayList getSortedLineData() {
        ArrayList files = ComponentManager.getCurrentFileManager().getFiles();
        // A file stays only when the parser holds results under its name. Others are removed
        // through the iterator from the list getFiles returned.
        Iterator fileIterator = files.iterator();
        while (fileIterator.hasNext()) {
            File file = (File) fileIterator.next();
            if (ParserManager.getInstance().hasParseResults(file.getName())) {
                continue;
            }
            fileIterator.remove();
        }
        
        // Each deselected set holds values to exclude, so an empty set excludes nothing.
        HashSet deselectedCategories = 
            ComponentManager.getCurrentCategoryManager().getDeselected();
        HashSet deselectedLevels = 
            ComponentManager.getCurrentLevelManager().getDeselected();
        HashSet deselectedThreads = 
            ComponentManager.getCurrentThreadManager().getDeselected();
        // When non-empty, a line is kept only if its message contains at least one of these
        // strings.
        HashSet filters = ComponentManager.getCurrentFilterManager().getFilters();
        // The selected start and end bound line times inclusively and are compared in
        // milliseconds.
        Date start = ComponentManager.getCurrentTimeManager().getSelectedStart();
        Date end = ComponentManager.getCurrentTimeManager().getSelectedEnd();        
        
        ArrayList selectedLineData = filter(files, deselectedCategories, 
            deselectedLevels, deselectedThreads, filters, start, end);
            
        Thread.yield(); //get all the data, then sort 
        // Sorting runs after filtering, so only the kept lines are compared.
        Collections.sort(selectedLineData);
        return selectedLineData;
    }
    
    /**
     * Runs on the event thread. The present sets are built from the shown rows only, with
     * duplicates collapsed by HashSet. For example, three rows with threads main, main and worker
     * report two present threads.
     */
    private void populateTable(ArrayList sortedLineData) {
        previewTableManager.setData(sortedLineData);
        LogViewer.getInstance().getStatusLabel().setText(sortedLineData.size() + " Rows");
        
        HashSet threads = new HashSet();
        HashSet levels = new HashSet();
        HashSet categories = new HashSet();
       
        Iterator lineDataIterator = sortedLineData.iterator();
        while (lineDataIterator.hasNext()) {
            LineData lineData = (LineData) lineDataIterator.next();
            threads.add(lineData.getThread());
            levels.add(lineData.getLevel());
            categories.add(lineData.getCategory());
        }
        
        ComponentManager.getCurrentLevelManager().setPresent(levels);
        ComponentManager.getCurrentCategoryManager().setPresent(categories);
        ComponentManager.getCurrentThreadManager().setPresent(threads);
        
        // With no rows, both time bounds are cleared to null; calling get(0) on an empty list
        // would throw.
        if (sortedLineData.isEmpty()) {
            ComponentManager.getCurrentTimeManager().setPresent(null, null);
        } else {
            Date startTime = ((LineData) sortedLineData.get(0)).getDate();
            Date endTime = ((LineData) sortedLineData.get(sortedLineData.size() - 1)).getDate();
            ComponentManager.getCurrentTimeManager().setPresent(startTime, endTime);
        }
    }
    
    /**
     * Sums every file's line count first, which is the most rows that can pass, so adding never
     * regrows the backing array. trimToSize then drops the unused room. For example, files of 1200
     * and 800 lines reserve 2000 slots, and if 150 lines pass, the list shrinks to 150.
     */
    protected ArrayList filter(ArrayList files, HashSet deselectedCategories, HashSet
        deselectedLevels, HashSet deselectedThreads, HashSet filters, Date start, Date end) {
        int maxNumRows = 0;
        Iterator fileIterator = files.iterator();
        while (fileIterator.hasNext()) {
            File file = (File) fileIterator.next();            
            maxNumRows += ParserManager.getInstance().getParseResults(file).getLineData().size();
        }
        ArrayList selectedLineData = new ArrayList(maxNumRows);
        
        fileIterator = files.iterator();
        while (fileIterator.hasNext()) {
            File file = (File) fileIterator.next();
            filter(selectedLineData, file, deselectedCategories,  
                deselectedLevels, deselectedThreads, filters, start, end);
            
        }
        selectedLineData.trimToSize();
        return selectedLineData;
    }
    
    /**
     * Appends the passing lines of one file to selectedLineData. The set lookups run before the
     * message scan and the time checks. Two copies of the loop exist so that, when filters is
     * empty, no text check runs at all.
     */
    protected void filter(ArrayList selectedLineData, File file, HashSet deselectedCategories, 
               HashSet deselectedLevels, HashSet deselectedThreads, HashSet filters, Date start, Date end) {
        ParseResults parseResults = ParserManager.getInstance().getParseResults(file);
        if (parseResults == null) { // race condition here with 
            return;  // adding files but should be benign
        }
        Iterator lineDataIterator = parseResults.getLineData().iterator();
        
        if (filters.isEmpty()) {
            while (lineDataIterator.hasNext()) {
                LineData lineData = (LineData) lineDataIterator.next();
                if (deselectedCategories.contains(lineData.getCategory())) { continue; } 
                if (deselectedLevels.contains(lineData.getLevel())) { continue; }
                if (deselectedThreads.contains(lineData.getThread())) { continue; }
                
                // A line is kept when start <= time <= end, so a line exactly at either bound
                // passes.
                if (lineData.getDate().getTime() < start.getTime()) { continue; }
                if (lineData.getDate().getTime() > end.getTime()) { continue; }
                selectedLineData.add(lineData);
            }
        } else {
            while (lineDataIterator.hasNext()) {
                LineData lineData = (LineData) lineDataIterator.next();
                if (deselectedCategories.contains(lineData.getCategory())) { continue; } 
                if (deselectedLevels.contains(lineData.getLevel())) { continue; }
                if (deselectedThreads.contains(lineData.getThread())) { continue; }
                if (!containsFilter(lineData, filters)) { continue; } 
                
                if (lineData.getDate().getTime() < start.getTime()) { continue; }
                if (lineData.getDate().getTime() > end.getTime()) { continue; }
                selectedLineData.add(lineData);
            }
        }
    }
    
    /**
     * Case-sensitive substring match that returns true at the first filter found anywhere in the
     * message, so filters combine as OR. With filters {"timeout", "ERR"}, the message "Read
     * timeout" matches but "error" does not.
     */
    private boolean containsFilter(LineData lineData, HashSet filters) {
        Iterator iterator = filters.iterator();
        while (iterator.hasNext()) {
            String filter = (String) iterator.next();
            if (lineData.getMessage().indexOf(filter) >= 0) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Keeps the Parsers built from the configured patterns and the parse results per file name, and
 * pushes those results to the category, level, thread and time managers. Parsing a file tries each
 * Parser in turn and keeps the first one that reads the file without throwing. Dropping files
 * rebuilds the filter sets and the time range from the results that remain.
 */
package com.elronor.util.file.logviewer.parse;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.LogViewer;
import com.elronor.util.file.logviewer.settings.SettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ParserManager {
	/**
	 * Created eagerly when the class loads, so the current settings manager must already be
	 * available at that point.
	 */
	private static ParserManager instance = new ParserManager();

	public static ParserManager getInstance() {
		return instance;
	}

	private List parsers = new ArrayList();
	private HashMap fileToParseResults = new HashMap();

	private ParserManager() {
		init();
	}

	/**
	 * Clears the parsers and rebuilds them from the settings' patterns, in the order the
	 * collection iterates.
	 */
	public void init() {
		SettingsManager settingsManager = ComponentManager.getCurrentSettingsManager();
		Collection allParsePatterns = settingsManager.getParsePatterns();

		Iterator i = allParsePatterns.iterator();
		parsers.clear();

		while (i.hasNext()) {
			String parsePatterns = (String) i.next();
			parsers.add(new Parser(parsePatterns));
		}
	}

	/**
	 * Returns false when PatternParser rejects the pattern, for example a delimiter with '?' at
	 * both ends or a token marked optional twice.
	 */
	public boolean addParser(String pattern) {
		try {
			parsers.add(new Parser(pattern));
			
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Expects File elements; the preview is refreshed once, after every file has been tried.
	 */
	public void parse(Collection fileNames) {
		// Parse all files
		Iterator i = fileNames.iterator();

		while (i.hasNext()) {
			File file = (File) i.next();
			parse(file);
		}

        ComponentManager.getCurrentPreviewManager().update();
	}

    /**
     * A file that no parser accepts, or that cannot be read, stores no results and leaves the
     * filters untouched. Results are keyed by the bare file name, so two files with the same name
     * share one entry.
     */
    private void parse(File file) {
		LogViewer.getInstance().getStatusLabel().setText("Parsing " + file.getName() + "...");

        for (Iterator i = parsers.iterator(); i.hasNext();) {
            Parser parser =  (Parser) i.next();
            ParseResults results = null;

            try {
                results = parser.parse(file);
            } catch (IllegalArgumentException e) {
                continue;
            } catch (IOException e) {
            	continue;
            }

			this.fileToParseResults.put(file.getName(), results);
			ComponentManager.getCurrentFileManager().getRootPanel().repaint();
			ComponentManager.getCurrentCategoryManager().add(results.getCategories());
			ComponentManager.getCurrentLevelManager().add(results.getLevels());
			ComponentManager.getCurrentThreadManager().add(results.getThreads());            
			ComponentManager.getCurrentTimeManager().adjustTotal(results.getStart(), results.getEnd());
            
			break;
        }

		LogViewer.getInstance().getStatusLabel().setText("");
    }
    
	public boolean hasParseResults(String fileName) {
		return fileToParseResults.keySet().contains(fileName);
	}

	public ParseResults getParseResults(File file) {
		return (ParseResults) fileToParseResults.get(file.getName());
	}

	/**
	 * Removes results by file name, narrows each filter to the values still present in the
	 * remaining results, and resets the time range to their overall span.
	 */
	public void dropParseResults(Collection fileNames) {
		System.out.println("dropParseResults: " + fileNames);
		
		fileToParseResults.keySet().removeAll(fileNames);

		ComponentManager.getCurrentCategoryManager().retainAll(getAllCategories());
		ComponentManager.getCurrentLevelManager().retainAll(getAllLevels());
		ComponentManager.getCurrentThreadManager().retainAll(getAllThreads());

		ComponentManager.getCurrentTimeManager().setTotal(getStartDate(), getEndDate());
	}

    private Set getAllCategories() {
    	HashSet allCategories = new HashSet();
    	
    	for (Iterator i = fileToParseResults.values().iterator(); i.hasNext();) {
    		ParseResults results = (ParseResults) i.next();
    		allCategories.addAll(results.getCategories());
    	}

    	return allCategories;
    }

    private Set getAllLevels() {
    	HashSet allLevels = new HashSet();
    	
    	for (Iterator i = fileToParseResults.values().iterator(); i.hasNext();) {
    		ParseResults results = (ParseResults) i.next();
    		allLevels.addAll(results.getLevels());
    	}

    	return allLevels;
    }

    private Set getAllThreads() {
    	HashSet allThreads = new HashSet();
    	
    	for (Iterator i = fileToParseResults.values().iterator(); i.hasNext();) {
    		ParseResults results = (ParseResults) i.next();
    		allThreads.addAll(results.getThreads());
    	}

    	return allThreads;
    }

    /**
     * Skips results with no start, as an empty file leaves them, and returns null when none
     * remain.
     */
    private Date getStartDate() {
    	Date earliest = null;
    	
    	for (Iterator i = fileToParseResults.values().iterator(); i.hasNext();) {
    		ParseResults results = (ParseResults) i.next();
    		if (results.getStart() != null && (earliest == null || earliest.compareTo(results.getStart()) > 0)) {
    			earliest = results.getStart();
    		}
    	}

    	return earliest;
    }

    private Date getEndDate() {
    	Date latest = null;
    	
    	for (Iterator i = fileToParseResults.values().iterator(); i.hasNext();) {
    		ParseResults results = (ParseResults) i.next();
    		if (results.getStart() != null && (latest == null || latest.compareTo(results.getEnd()) < 0)) {
    			latest = results.getEnd();
    		}
    	}

    	return latest;
    }
    
}

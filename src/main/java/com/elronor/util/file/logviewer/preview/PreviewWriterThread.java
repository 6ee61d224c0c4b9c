/*
 * Writes the lines currently selected, filtered and sorted as the preview builds them, to a file
 * as each line's getLine text, one per line. It reuses getSortedLineData from the parent but
 * replaces run, so nothing is posted to the event thread and the table is left alone. Being a
 * daemon thread, it does not keep the JVM running until the write finishes.
 */
package com.elronor.util.file.logviewer.preview;

import com.elronor.util.file.logviewer.parse.LineData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

/**
 * Responsible for generating the data for output to a file and then
 * writing the data to the file.
 */
class PreviewWriterThread extends PreviewGeneratorThread {
    private File file;
    
    public PreviewWriterThread(File file) {
        this.file = file;
        this.setPriority(Thread.MIN_PRIORITY);
        this.setDaemon(true);
        this.setName("PreviewWriter");
    }
    
    public void run() {
        Collection sortedLineData = getSortedLineData();
        writeToFile(sortedLineData);
    }
    
    private void writeToFile(Collection sortedLineData) {
        Iterator lineDataIterator = sortedLineData.iterator();
        
        PrintWriter writer = null;
        try {
            // FileWriter replaces any existing content and uses the platform default charset. Only
            // this open can throw IOException, because PrintWriter hides write errors and reports
            // them solely through checkError.
            writer = new PrintWriter(new FileWriter(file));
            while (lineDataIterator.hasNext()) {
                LineData lineData = (LineData) lineDataIterator.next();
                writer.println(lineData.getLine());
            }
            writer.flush();
            if (writer.checkError()) {
                System.err.println("Error writing preview to " + file);
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}

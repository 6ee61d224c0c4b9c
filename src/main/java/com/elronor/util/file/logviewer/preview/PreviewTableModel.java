/*
 * Serves a list of LineData rows to a JTable as six columns, one per LineData field, in the order
 * of headers. The whole list is replaced through setData, which notifies the table's listeners.
 * getData returns that same list object.
 */
package com.elronor.util.file.logviewer.preview;

import com.elronor.util.file.logviewer.parse.LineData;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Defines a table model data manager for preview table.
 */
public class PreviewTableModel extends AbstractTableModel {
    /**
     * getValueAt and PreviewTableManager's per-column setup both follow this order, so adding or
     * reordering headers means changing both.
     */
    private String [] headers = {"File", "Time", "Thread", "Level", "Category", "Message"}; 
    private ArrayList selectedLineData;
    
    public PreviewTableModel() {
        selectedLineData = new ArrayList();
    }
    
    public String getColumnName(int column) {
        return headers[column];
    }
    
    public int getColumnCount() {
        return headers.length;
    }
    
    public int getRowCount() {
        return selectedLineData.size();
    }
    
    /**
     * A row past the end of the list or an unknown column yields an empty string instead of
     * throwing.
     */
    public Object getValueAt(int row, int column) {
        LineData lineData = getLineData(row);
        if (lineData == null) { return ""; }
        
        switch(column) {
            case 0:
                return lineData.getFilename();
            case 1:
                return lineData.getDate();
            case 2:
                return lineData.getThread();
            case 3:
                return lineData.getLevel();
            case 4:
                return lineData.getCategory();
            case 5:
                return lineData.getMessage();
        }
        return "";
    }
    
    private LineData getLineData(int row) {
        if (row >= this.selectedLineData.size()) { return null; } 
        return (LineData) this.selectedLineData.get(row);
    }
    
    /**
     * Every column but time can open an editor. setValueAt is inherited from AbstractTableModel,
     * which does nothing, so edits never reach the rows.
     */
    public boolean isCellEditable(int row, int col) { 
        if (col == 1) { return false; }

        return true;
    }
    
    public void setData(ArrayList selectedLineData) {
        this.selectedLineData = selectedLineData;
        fireTableDataChanged();
    }
    
    public ArrayList getData() {
        return selectedLineData;
    }
}

package com.elronor.util.file.logviewer.preview;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Used to set a preferred column width for a given table column.
 * The preferred column width for the specified column is only changed
 * if the specific preferred width of the given column is larger
 * than the current preferred width.
 */
class ColumnWidthSetter extends Thread {
    private JTable table;
    private int columnNum;
    private int width;
    
    public ColumnWidthSetter(JTable table, int column, int width) {
        this.table = table;
        this.columnNum = column;
        this.width = width;
    }
    
    public void run() {
        TableColumnModel columnModel = table.getColumnModel();
        TableColumn column = columnModel.getColumn(columnNum);
        // Only ever widens: a width at or below the current preferred width is ignored, so later
        // renders of narrower cells never shrink the column.
        if (width > column.getPreferredWidth()) {
            column.setPreferredWidth(width);
        }
    }
}

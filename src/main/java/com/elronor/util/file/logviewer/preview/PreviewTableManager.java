/*
 * Connects a JTable to a PreviewTableModel, wrapped in a TableSorter that is given the table
 * header. The constructor assigns a renderer and an editor to each column by index, following the
 * model's column order: file, time, thread, level, category, message. It also registers popup
 * menus for the time, thread, level and category columns. New rows arrive only through setData,
 * which must run on the event thread because it touches the model and the table. The nested
 * renderers format dates and grow rows to fit message text. The editors show a cell's value in a
 * text area but always return the value they were given.
 */
package com.elronor.util.file.logviewer.preview;

import com.elronor.util.file.logviewer.Constants;
import com.elronor.util.file.logviewer.category.CategoryColumnPopupMenu;
import com.elronor.util.file.logviewer.level.LevelColumnPopupMenu;
import com.elronor.util.file.logviewer.thread.ThreadColumnPopupMenu;
import com.elronor.util.file.logviewer.time.TimeColumnPopupMenu;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Initialize and manage the preview table.
 */
class PreviewTableManager {
    private JTable previewTable;
    /**
     * Kept directly because the table's own model is the sorter wrapper, and rows are set on this
     * model.
     */
    private PreviewTableModel dataModel;
    
    public PreviewTableManager(JTable previewTable) {
        this.previewTable = previewTable;
        
        //Create the Model
        this.dataModel = new PreviewTableModel();
        
        //Add the model to the table
        TableSorter sorter = new TableSorter(dataModel);
        previewTable.setModel(sorter);
        sorter.setTableHeader(previewTable.getTableHeader());
        // With auto-resize off, columns keep their own widths instead of being squeezed to fit the
        // table's width.
        previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        //Create the cell editors
        TextCellEditor textCellEditor = new TextCellEditor();
        // One instance of each editor and renderer is shared by every column that uses it. JTable
        // asks for the component cell by cell, so each call reconfigures the shared object.
        DateCellEditor dateCellEditor = new DateCellEditor();
        
        //Create the cell renderers
        TextAreaTableCellRenderer textAreaTableCellRenderer = new TextAreaTableCellRenderer();
        DateRenderer dateRenderer = new DateRenderer();
        MessageRenderer messageRenderer = new MessageRenderer();
        
        TableColumn column = null;
        
        //This loop sets the column specific renderer/editor-
        //Should really extract this info out to make it more maintainable.
        for (int i = 0; i < dataModel.getColumnCount(); i++) {
            // The view column index equals the model column index here, because the loop runs
            // right after the model is set and before any column can be moved.
            column = previewTable.getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setCellRenderer(textAreaTableCellRenderer);
                    column.setCellEditor(textCellEditor);
                    break;
                // The time column formats dates for display and editing. The model reports column
                // 1 as not editable, though.
                case 1:
                    column.setCellRenderer(dateRenderer);
                    column.setCellEditor(dateCellEditor);
                    break;
                case 2:
                    column.setCellRenderer(textAreaTableCellRenderer);
                    column.setCellEditor(textCellEditor);
                    break;
                case 3:
                    column.setCellRenderer(textAreaTableCellRenderer);
                    column.setCellEditor(textCellEditor);
                    break;
                case 4:
                    column.setCellRenderer(textAreaTableCellRenderer);
                    column.setCellEditor(textCellEditor);
                    break;
                case 5:
                    // Only the message column uses MessageRenderer, so only message text changes
                    // row heights.
                    column.setCellRenderer(messageRenderer);
                    column.setCellEditor(textCellEditor);
                    break;
            }
        }
        
        //Popup menus for the time, thread, level and category columns
        previewTable.addMouseListener(new TimeColumnPopupMenu(previewTable));
        previewTable.addMouseListener(new ThreadColumnPopupMenu(previewTable));
        previewTable.addMouseListener(new LevelColumnPopupMenu(previewTable));
        previewTable.addMouseListener(new CategoryColumnPopupMenu(previewTable));
    }
    
    /**
     * The model keeps this list by reference, so callers must not change it afterwards. Selecting
     * all and then clearing leaves the selection empty, so no selection from the previous rows
     * remains.
     */
    public void setData(ArrayList selectedLineData) {
        dataModel.setData(selectedLineData);
        previewTable.repaint();
        previewTable.selectAll();
        previewTable.clearSelection();
    }
    
    /**
     * Render the value for Date values.
     */
    private class DateRenderer extends TextAreaTableCellRenderer {
        public DateRenderer() {
            super();
        }
        
        protected void setValue(Object value) {
            // A null date shows as an empty cell; any other value goes through the shared
            // DEFAULT_DATE_FORMATER.
            super.setValue((value == null)? "" : 
                Constants.DEFAULT_DATE_FORMATER.format(value));
        }
    }
    
    /**
     * This renderer adjusts the row height to fit
     * the text in the cell.
     */
    private class MessageRenderer extends TextAreaTableCellRenderer 
                                  implements TableCellRenderer { 
        public MessageRenderer() {
            super();
        }
        
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, 
                int row, int column) {
            // The parent call sets this cell's text, colours and border, so the preferred size
            // read next is that of this message.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The row height follows the preferred height of the message text. A setter is queued
            // on the event thread on every render whose height differs from the row's current height.
            int newHeight = (int) this.getPreferredSize().getHeight();
            // Comparing first avoids queuing a setter when the height already matches.
            // setRowHeight resizes and repaints the table, so it is deferred rather than run in
            // the middle of rendering.
            if (newHeight != table.getRowHeight(row)) {
                SwingUtilities.invokeLater(new RowHeightSetter(table, row, newHeight));
            } 
            return this;
        }
    } 
    
    /**
     * Set the row height later on the event thread.
     */
    private class RowHeightSetter implements Runnable {
        private JTable table;
        private int rowNum;
        private int height;
        
        /**
         * The row index is captured at render time and applied unchanged when the setter runs
         * later.
         */
        public RowHeightSetter(JTable table, int row, int height) {
            this.table = table;
            this.rowNum = row;
            this.height = height;
        }
        
        public void run() {
            table.setRowHeight(rowNum, height);
        }
    }
    
    /**
     * Defines a default cell editor for the table.
     */
    private class TextCellEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * One text area is created and reused for every cell this editor opens.
         */
        private JTextArea textArea;
        private Object value;
        
        public TextCellEditor() {
            textArea= new JTextArea();
        }
        
        public Component getTableCellEditorComponent(JTable table, 
                                                     Object value, 
                                                     boolean isSelected,
                                                     int row, 
                                                     int column) {
            this.value = value;
            // The value must be a String or null, otherwise this cast throws ClassCastException.
            textArea.setText((String) value); 
            textArea.setForeground( Color.BLUE );
            textArea.setBackground( Color.WHITE );
            textArea.setBorder(BorderFactory.createLineBorder( Color.BLUE , 1 ));
            return textArea;
        }
        
        public Object getCellEditorValue() {
            // Returns the value captured when editing began, not the text area's contents, so
            // typing never changes the cell.
            return value;
        }
    }
    
    /**
     * This class is responsible to format the Date value if
     * it appears in a cell editor.
     */
    private class DateCellEditor extends AbstractCellEditor implements TableCellEditor {
        private JTextArea textArea;
        
        private Object value;
        
        public DateCellEditor() {
            textArea = new JTextArea();
        }
        
        public Component getTableCellEditorComponent(JTable table, 
                                                     Object value, 
                                                     boolean isSelected,
                                                     int row, 
                                                     int column) {
            this.value = value;
            // Expects a Date; the value is cast and formatted directly, with no null case as in
            // DateRenderer.
            textArea.setText(Constants.DEFAULT_DATE_FORMATER.format((Date) value));
            textArea.setForeground( Color.BLUE );
            textArea.setBackground( Color.WHITE );
            textArea.setBorder(BorderFactory.createLineBorder( Color.BLUE , 1 ));
            return textArea;
        }
        
        public Object getCellEditorValue() {
            return value;
        }
    }   
}

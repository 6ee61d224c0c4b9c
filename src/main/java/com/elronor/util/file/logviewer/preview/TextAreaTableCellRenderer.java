package com.elronor.util.file.logviewer.preview;

import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * This is the default Set up for any cell renderer used.  It provides 
 * the infrastructure necessary to fully use the built in JTextArea object.
 * 
 * Renderer used to format display the values of the table.
 */
public class TextAreaTableCellRenderer extends JTextArea implements TableCellRenderer, 
                                                                    Serializable {
    //A shared Border for cells without focus.                                                                
    protected static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    
    //A shared Border for the cell with focus
    protected static final Border selectedBorder = BorderFactory.createLineBorder(Color.YELLOW , 1);
    
    /**
     * Default constructor.
     */
    public TextAreaTableCellRenderer() {
        super();
        // Opaque, so the background set on each render is actually painted.
        this.setOpaque(true);
        this.setBorder(noFocusBorder);
    }

    /**
     * The <code>TableCellRenderer</code> method used to supply the renderer with a component.
     *
     * @return Component the component being rendered.
     * @param table the component's table.
     * @param value the value to render.
     * @param isSelected the current cell selection state.
     * @param hasFocus the current cell focus state.
     * @param row the row
     * @param column the column
     */
    public Component getTableCellRendererComponent(
        	    JTable table, Object value, boolean isSelected, 
                    boolean hasFocus, int row, int column) {
        setValue(value);

        // Selection changes only the text colour to blue. The background stays white either way.
        if (isSelected) {
            super.setForeground(Color.BLUE);
            super.setBackground(Color.WHITE);
        } else { 
            super.setForeground(Color.BLACK);
            super.setBackground(Color.WHITE);
        }
       
        if (hasFocus) {
            // The focus border and the empty border are both one pixel wide, so text does not
            // shift when focus moves.
            this.setBorder(selectedBorder);
        } else {
            this.setBorder(noFocusBorder);
        }
        
        //Set the preferred width to ensure the text is not cut off
        int newWidth = (int) this.getPreferredSize().getWidth();
        // When the text needs more room than the column's preferred width, widening is left to a
        // separately started ColumnWidthSetter. Columns only grow.
        if (newWidth > table.getColumnModel().getColumn(column).getPreferredWidth()) {
            new ColumnWidthSetter(table, column, newWidth).start();
        }
        
        return this;
    }

    protected void setValue(Object value) {
    	// Null shows as empty. Subclasses override this to format values.
    	setText((value == null) ? "" : value.toString());
    }
}

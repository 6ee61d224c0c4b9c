/*
 * Presents a wrapped table model in the order of one column, through a cached array that maps view
 * rows to model rows. A model change or a header click clears the cache, and modelRow rebuilds it
 * on the next lookup. Every row access (get, set, editable) goes through modelRow. Nulls sort
 * first. Values of the same Comparable class use compareTo, and anything else compares by
 * toString.
 */
package com.elronor.util.file.logviewer.preview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows a table model sorted by one column. A click on a column header sorts by that column;
 * another click on it reverses the order, a third restores the model's own order.
 */
public class TableSorter extends AbstractTableModel {

    private final TableModel model;
    /**
     * -1 means unsorted: modelRow then returns view rows unchanged and never builds the cache.
     */
    private int sortColumn = -1;
    private boolean descending;
    /**
     * View row i shows model row viewToModel[i]. null means it must be rebuilt on the next lookup.
     */
    private Integer[] viewToModel;

    public TableSorter(TableModel model) {
        this.model = model;
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Any model change may reorder rows, so the cache is dropped. A header-row event
                // becomes a structure change, so the table rebuilds its columns.
                viewToModel = null;
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    fireTableStructureChanged();
                } else {
                    fireTableDataChanged();
                }
            }
        });
    }

    /**
     * Lets clicks on the header of the table sort it.
     */
    public void setTableHeader(final JTableHeader header) {
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Converted to a model column, so sorting stays correct after columns are dragged.
                // A click that hits no column gives -1 and is ignored.
                int column = header.getTable().convertColumnIndexToModel(header.columnAtPoint(e.getPoint()));
                if (column < 0) {
                    return;
                }
                // Three-click cycle on one column, e.g. column 2: first click sorts ascending,
                // second descending, third sets -1 and restores model order. Clicking another
                // column always starts ascending.
                if (column != sortColumn) {
                    sortColumn = column;
                    descending = false;
                } else if (!descending) {
                    descending = true;
                } else {
                    sortColumn = -1;
                }
                viewToModel = null;
                fireTableDataChanged();
            }
        });
    }

    private int modelRow(int viewRow) {
        if (sortColumn < 0) {
            return viewRow;
        }
        // Also rebuilds when the row count no longer matches the cache length, so an index past
        // the old array is never read.
        if (viewToModel == null || viewToModel.length != model.getRowCount()) {
            Integer[] rows = new Integer[model.getRowCount()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i;
            }
            Arrays.sort(rows, new Comparator<Integer>() {
                @SuppressWarnings("unchecked")
                public int compare(Integer a, Integer b) {
                    Object x = model.getValueAt(a, sortColumn);
                    Object y = model.getValueAt(b, sortColumn);
                    int result;
                    // Null counts as 0 and non-null as 1: null versus "a" gives 0 - 1 = -1, so
                    // nulls come first, and two nulls are equal.
                    if (x == null || y == null) {
                        result = (x == null ? 0 : 1) - (y == null ? 0 : 1);
                    } else if (x instanceof Comparable && x.getClass() == y.getClass()) {
                        result = ((Comparable) x).compareTo(y);
                    } else {
                        result = x.toString().compareTo(y.toString());
                    }
                    // Descending negates each result. Ties still give 0, and since Arrays.sort on
                    // objects is stable, tied rows keep their model order in both directions.
                    return descending ? -result : result;
                }
            });
            viewToModel = rows;
        }
        return viewToModel[viewRow];
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    /**
     * Only rows are remapped. Column indices pass straight through to the model.
     */
    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelRow(row), column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(modelRow(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelRow(row), column);
    }
}

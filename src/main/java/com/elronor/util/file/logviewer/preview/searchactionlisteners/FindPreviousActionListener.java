/*
 * Searches a table backward for text: each action reads the find box, scans from the row above the
 * selection up toward row 0, selects the first row whose column 5 text contains it, opens its cell
 * editor and highlights the match. The case checkbox applies to both the row scan and the offset
 * inside the chosen cell.
 */
package com.elronor.util.file.logviewer.preview.searchactionlisteners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FindPreviousActionListener implements ActionListener {
  private JTextField findBox;
  private JCheckBox caseSensitive;
  private JTable previewTable;


  public FindPreviousActionListener(JTextField findBox, JCheckBox caseSensitive, JTable previewTable) {
    this.findBox = findBox;
    this.caseSensitive = caseSensitive;
    this.previewTable = previewTable;
  }

  /**
   * An empty find text matches at offset 0 of the start row, so the caret selects nothing there.
   */
  public void actionPerformed(ActionEvent e) {
    String searchString = findBox.getText();
    int startRow = getStartRow();
    int matchingRow = getNextMatchingRow(startRow, searchString);
    if (matchingRow < 0) return;

    previewTable.changeSelection(matchingRow, 5, false, false);
    previewTable.editCellAt(matchingRow, 5);

    JTextArea textArea = (JTextArea) previewTable.getEditorComponent();
    int matchingIndex = getNextMatchingIndex(matchingRow, searchString);
    textArea.setCaretPosition(matchingIndex);
    textArea.moveCaretPosition(matchingIndex + searchString.length());
    textArea.grabFocus();
  }

  /**
   * Row 0 selected gives -1 and no selection gives -2; both become row 0, so the scan starts at
   * the top row.
   */
  private int getStartRow() {
    int startRow = previewTable.getSelectedRow() - 1;
    if (startRow < 0) {
      return 0;
    }
    if (startRow >= previewTable.getRowCount()) {
      return 0;
    }
    return startRow;
  }

  /**
   * Stops at row 0 and returns -1 when nothing matches, with no wrap to the bottom.
   */
  private int getNextMatchingRow(int startRow, String searchString) {
    for (int i = startRow; i >= 0; i--) {
      if (getNextMatchingIndex(i, searchString) >= 0) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Uses the same matcher as the row scan, so its offset is found whenever the row was chosen.
   */
  private int getNextMatchingIndex(int row, String searchString) {
    String messageCellContents = (String) previewTable.getValueAt(row, 5);
    if (caseSensitive.isSelected()) {
      return messageCellContents.indexOf(searchString);
    } else {
      return messageCellContents.toLowerCase().indexOf(searchString.toLowerCase());
    }
  }
}

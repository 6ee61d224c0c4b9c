/*
 * Searches a table forward for text: each action reads the find box, scans from the row after the
 * selection for the first row whose column 5 text contains it, selects that row, opens its cell
 * editor and highlights the match. Finding the row and finding the offset inside it share one
 * matcher, so the case checkbox governs both.
 */
package com.elronor.util.file.logviewer.preview.searchactionlisteners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FindNextActionListener implements ActionListener {
  private JTextField findBox;
  private JCheckBox caseSensitive;
  private JTable previewTable;


  public FindNextActionListener(JTextField findBox, JCheckBox caseSensitive, JTable previewTable) {
    this.findBox = findBox;
    this.caseSensitive = caseSensitive;
    this.previewTable = previewTable;
  }

  /**
   * The editor is fetched only after editCellAt has begun editing, and must be a JTextArea.
   * Setting then moving the caret selects the match, so index 7 with "err" highlights characters 7
   * to 10.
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
   * With nothing selected (-1) this gives row 0, and past the last row it wraps back to row 0.
   */
  private int getStartRow() {
    int startRow = previewTable.getSelectedRow() + 1;
    if (startRow < 0) {
      return 0;
    }
    if (startRow >= previewTable.getRowCount()) {
      return 0;
    }
    return startRow;
  }

  private int getNextMatchingRow(int startRow, String searchString) {
    for (int i = startRow; i < previewTable.getRowCount(); i++) {
      if (getNextMatchingIndex(i, searchString) >= 0) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Gives the first offset of the text in column 5, or -1; lowercasing both sides makes it ignore
   * case.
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

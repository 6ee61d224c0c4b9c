/*
 * Shows a modal dialog with fixed help text on parse patterns in a read-only scrolling text area,
 * centred on the screen. Its Close button disposes the dialog.
 */
package com.elronor.util.file.logviewer.settings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Explains how a parse pattern describes the lines of a log file.
 */
public class ParsePatternHelp extends JDialog {

  /**
   * The token names listed here are the strings in Tokens. If a token changes there, this text
   * must change with it.
   */
  private static final String HELP =
      "A parse pattern describes one log line: tokens for its parts, separated by the literal\n"
      + "text (delimiters) found between them in the file.\n\n"
      + "Tokens:\n"
      + "  yyyy MM dd      year, month, day\n"
      + "  HH mm SS sss    hour, minute, second, millisecond\n"
      + "  level           log level\n"
      + "  thread          thread name\n"
      + "  category        logger category\n"
      + "  message         the message; lines that match no pattern are added to it\n"
      + "  unused          a part that is not shown (may occur more than once)\n\n"
      + "A '?' at the start of a delimiter makes the token before it optional; a '?' at its end\n"
      + "makes the token after it optional.\n\n"
      + "Example: yyyy-MM-dd HH:mm:SS,sss [thread] level category - message\n\n"
      + "The patterns are tried in list order; the first that parses the first line of a file\n"
      + "is used for that file.";

  public ParsePatternHelp() {
    setTitle("Parse pattern help");
    // Being modal, making this dialog visible blocks the caller until Close disposes it.
    setModal(true);
    JTextArea text = new JTextArea(HELP);
    text.setEditable(false);
    JButton close = new JButton("Close");
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(close);
    getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // A null argument centres the dialog on the screen, based on its size at the time of this
    // call.
    setLocationRelativeTo(null);
  }
}

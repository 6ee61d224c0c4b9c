/*
 * Shows a modal dialog that names a rejected parse pattern in bold inside an HTML label, with an
 * OK button that disposes it.
 */
package com.elronor.util.file.logviewer.settings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells the user that a parse pattern could not be used.
 */
public class PatternError extends JDialog {

  public PatternError(String pattern) {
    setTitle("Invalid parse pattern");
    setModal(true);
    // The pattern is escaped because a label whose text starts with <html> is rendered as HTML, so
    // a pattern like "<level>" would otherwise vanish as a tag.
    JLabel message = new JLabel("<html>The parse pattern<br><b>" + escape(pattern)
        + "</b><br>is not valid. See Help for the pattern syntax.</html>");
    message.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(ok);
    getContentPane().add(message, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    setLocationRelativeTo(null);
  }

  private static String escape(String text) {
    // "&" is replaced first, so "<" becomes "&lt;" rather than "&amp;lt;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}

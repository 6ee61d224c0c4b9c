package com.elronor.util.file.logviewer.settings;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.util.file.logviewer.LogViewer;
import com.elronor.util.file.logviewer.parse.ParserManager;
import com.elronor.util.file.logviewer.sharedcomponents.ArrowButton;
import com.elronor.util.file.logviewer.sharedcomponents.BasicListModel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;

public class SettingsManager {
  public static final String TITLE                  = "Settings";

  private static final String PROPERTIES_FILE_PATH    = ".." + File.separatorChar + "conf" + File.separatorChar + "logViewer.properties";
  private static final String DEFAULT_DIR_KEY         = "defaultDir";
  private static final String PATTERN_COUNT_KEY       = "patternCount";
  private static final String PATTERN_KEY             = "pattern";

  private static File propertiesFile = new File(PROPERTIES_FILE_PATH);
  private static Properties properties = null;

  private static Document defaultDirDocument = new JTextField().getDocument();
  private static Document newPatternDocument = new JTextField().getDocument();
  private static BasicListModel patternsListModel = new BasicListModel();

  private JPanel rootPanel;
  private JTextField defaultDirField;
  private JButton browseDirButton;
  private JTextField newPatternField;
  private JButton patternHelpButton;
  private JButton addPatternButton;
  private JList patternsList;
  private ArrowButton movePatternUpButton;
  private ArrowButton movePatternDownButton;
  private JButton removePatternButton;


  public SettingsManager() {
    $$$setupUI$$$();
    defaultDirField.setDocument(defaultDirDocument);
    newPatternField.setDocument(newPatternDocument);
    patternsList.setModel(patternsListModel);
    patternsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    if (properties == null) {
      loadProperties();
      defaultDirField.setText(getDefaultPath());
      patternsListModel.addAll(getParsePatterns());
    }

    defaultDirField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        saveDefaultPath(defaultDirField.getText());
      }
    });

    browseDirButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser(getDefaultDir());
        chooser.setDialogTitle("Select default directory:");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnValue = chooser.showOpenDialog(LogViewer.getInstance());

        if (returnValue == JFileChooser.APPROVE_OPTION) {
          String defaultDir = chooser.getSelectedFile().getAbsolutePath();
          defaultDirField.setText(defaultDir);
          saveDefaultPath(defaultDir);
        }
      }
    });

    addPatternButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String newPattern = newPatternField.getText();
        if (StringUtil.isNullEmptyOrBlank(newPattern)) {
          return;
        }

        // validate pattern
        if (ParserManager.getInstance().addParser(newPattern)) {
          patternsListModel.add(newPattern);
          newPatternField.setText("");
          saveParsePatterns(patternsListModel.getAll());
        } else {
          PatternError dialog = new PatternError(newPattern);
          dialog.pack();
          dialog.show();
        }
      }
    });

    removePatternButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int selection = patternsList.getSelectedIndex();
        if (selection < 0) return;

        patternsList.clearSelection();
        patternsListModel.remove(selection);
        saveParsePatterns(patternsListModel.getAll());
        ParserManager.getInstance().init();
      }
    });

    movePatternUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int index = patternsList.getSelectedIndex();
        if (index > 0) {
          patternsListModel.moveUp(index);
          patternsList.setSelectedIndex(index - 1);
          saveParsePatterns(patternsListModel.getAll());
          ParserManager.getInstance().init();   // so that order of parsing pattern is the same in list
        }
      }
    });

    movePatternDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int index = patternsList.getSelectedIndex();
        if (index < patternsListModel.getSize() - 1 && index >= 0) {
          patternsListModel.moveDown(index);
          patternsList.setSelectedIndex(index + 1);
          saveParsePatterns(patternsListModel.getAll());
          ParserManager.getInstance().init();   // so that order of parsing pattern is the same in list
        }
      }
    });

    patternHelpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ParsePatternHelp dialog = new ParsePatternHelp();
        dialog.pack();
        dialog.show();
      }
    });

    patternsList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int index = patternsList.getSelectedIndex();
        if (index >= 0) {
          newPatternField.setText((String) patternsList.getModel().getElementAt(index));
        }
      }
    });
  }


  public JPanel getRootPanel() {
    return rootPanel;
  }

  public File getDefaultDir() {
    String defaultPath = getDefaultPath();
    if (StringUtil.isNullEmptyOrBlank(defaultPath)) {
      return null;
    }

    File defaultDir = new File(defaultPath);
    return defaultDir.isDirectory() ? defaultDir : null;
  }


  public Collection getParsePatterns() {
    int count = Integer.parseInt(properties.getProperty(PATTERN_COUNT_KEY, "0"));

    ArrayList patterns = new ArrayList(count);
    for (int i = 1; i <= count; i++) {
      patterns.add(properties.getProperty(PATTERN_KEY + i));
    }

    return patterns;
  }


  private String getDefaultPath() {
    return properties.getProperty(DEFAULT_DIR_KEY);
  }

  private void saveDefaultPath(String defaultDir) {
    properties.setProperty(DEFAULT_DIR_KEY, defaultDir);
    saveProperties();
  }

  private void saveParsePatterns(Collection patterns) {
    properties.setProperty(PATTERN_COUNT_KEY, "" + patterns.size());

    int i = 1;
    Iterator patternIterator = patterns.iterator();
    while (patternIterator.hasNext()) {
      String pattern = (String) patternIterator.next();
      properties.setProperty(PATTERN_KEY + i++, pattern);
    }

    saveProperties();
  }


  private void loadProperties() {
    properties = new Properties();
    if (propertiesFile.exists()) {
      FileInputStream inputStream = null;
      try {
        inputStream = new FileInputStream(propertiesFile);
        properties.load(inputStream);
      } catch (IOException e) {
        LogViewer.getInstance().getStatusLabel().setText("Error loading settings: " + e.getMessage());
      } finally {
        StreamUtil.ensureClosed(inputStream);
      }
    }
  }

  private void saveProperties() {
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(propertiesFile);
      properties.store(outputStream, null);
    } catch (IOException e) {
      LogViewer.getInstance().getStatusLabel().setText("Error saving settings: " + e.getMessage());
    } finally {
      StreamUtil.ensureClosed(outputStream);
    }
  }


  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    rootPanel = new JPanel();
    rootPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
    final JLabel label1 = new JLabel();
    label1.setText("Default directory:");
    rootPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    defaultDirField = new JTextField();
    rootPanel.add(defaultDirField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JLabel label2 = new JLabel();
    label2.setText("Parse patterns:");
    rootPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    newPatternField = new JTextField();
    newPatternField.setToolTipText("yy or yyyy: year\\r\\nMM: month\\r\\ndd: day ");
    rootPanel.add(newPatternField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    addPatternButton = new JButton();
    addPatternButton.setText("Add");
    rootPanel.add(addPatternButton, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final JScrollPane scrollPane1 = new JScrollPane();
    rootPanel.add(scrollPane1, new GridConstraints(2, 1, 3, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    patternsList = new JList();
    scrollPane1.setViewportView(patternsList);
    patternHelpButton = new JButton();
    patternHelpButton.setBorderPainted(true);
    patternHelpButton.setContentAreaFilled(true);
    patternHelpButton.setIconTextGap(4);
    patternHelpButton.setMargin(new Insets(2, 2, 2, 2));
    patternHelpButton.setText("?");
    rootPanel.add(patternHelpButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    removePatternButton = new JButton();
    removePatternButton.setText("Remove");
    rootPanel.add(removePatternButton, new GridConstraints(4, 3, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    movePatternUpButton = new ArrowButton();
    rootPanel.add(movePatternUpButton, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    movePatternDownButton = new ArrowButton();
    movePatternDownButton.setDirection(5);
    rootPanel.add(movePatternDownButton, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    browseDirButton = new JButton();
    browseDirButton.setText("Browse");
    rootPanel.add(browseDirButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootPanel;
  }

}

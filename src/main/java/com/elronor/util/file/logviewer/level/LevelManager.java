package com.elronor.util.file.logviewer.level;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.sharedcomponents.Deselect;
import com.elronor.util.file.logviewer.sharedcomponents.KeepSelection;
import com.elronor.util.file.logviewer.sharedcomponents.Select;
import com.elronor.util.file.logviewer.sharedcomponents.SortedSetListModel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LevelManager
{
  public final static String TITLE = "Levels";
  private JPanel rootPanel;
  private JList presentList; // contains log levels currently in display
  private JList notPresentList; // contains log levels not in display because none of their logs match the current selected files
  private JList deselectedList; // contains all log levels NOT in display
  private JButton keepSelectedLevelsButton;
  private JButton deselectLevelsButton;
  private JButton selectLevelsButton;

  public LevelManager()
  {
    // this call is vital to constructing this manager properly
    $$$setupUI$$$();

    // initialize list model
    presentList.setModel(new SortedSetListModel());
    notPresentList.setModel(new SortedSetListModel());
    deselectedList.setModel(new SortedSetListModel());

    // add UI action listeners
    keepSelectedLevelsButton.addActionListener(new KeepSelection(presentList, deselectedList, TITLE));
    deselectLevelsButton.addActionListener(new Deselect(presentList, deselectedList, TITLE));
    selectLevelsButton.addActionListener(new Select(deselectedList, presentList, TITLE));
  }

  public void add(Set categories)
  {
    SortedSetListModel model = (SortedSetListModel)presentList.getModel();
    model.addAll(categories);
  }

  public HashSet getDeselected()
  {
    SortedSetListModel model = (SortedSetListModel)deselectedList.getModel();
    return model.getAll();
  }

  public void setPresent(HashSet present)
  {
    // find log levels NOT present, i.e. previously selected that no longer match a file in display
    HashSet selected = getSelected();
    selected.removeAll(present);
    HashSet notPresent = selected;

    SortedSetListModel presentModel = (SortedSetListModel)presentList.getModel();
    presentModel.set(present);
    SortedSetListModel notPresentModel = (SortedSetListModel)notPresentList.getModel();
    notPresentModel.set(notPresent);
  }

  /**
   * Take the union of all selected levels so we don't lose any when we update either
   * selected list.
   */
  public HashSet getSelected()
  {
    SortedSetListModel presentModel = (SortedSetListModel)presentList.getModel();
    HashSet selected = presentModel.getAll();
    SortedSetListModel notPresentModel = (SortedSetListModel)notPresentList.getModel();
    selected.addAll(notPresentModel.getAll());
    return selected;
  }

  public void retainAll(Set allLevels)
  {
    SortedSetListModel presentModel = (SortedSetListModel)presentList.getModel();
    presentModel.retainAll(allLevels);
    SortedSetListModel notPresentModel = (SortedSetListModel)notPresentList.getModel();
    notPresentModel.retainAll(allLevels);
    SortedSetListModel deselectedModel = (SortedSetListModel)deselectedList.getModel();
    deselectedModel.retainAll(allLevels);
  }

  public JPanel getRootPanel()
  {
    return rootPanel;
  }

  /**
   * @return copy of the present/notPresent/deselected JLists's models.
   */
  public LevelManagerData getData()
  {
    SortedSetListModel presentModel = (SortedSetListModel)presentList.getModel();
    SortedSetListModel notPresentModel = (SortedSetListModel)notPresentList.getModel();
    SortedSetListModel deselectedModel = (SortedSetListModel)deselectedList.getModel();
    return new LevelManagerData(presentModel.copy(), notPresentModel.copy(), deselectedModel.copy());
  }

  public void setData(LevelManagerData data)
  {
    presentList.setModel(data.presentModel);
    notPresentList.setModel(data.notPresentModel);
    deselectedList.setModel(data.deselectedModel);
  }

  public void remove(String level)
  {
    SortedSetListModel presentModel = (SortedSetListModel)presentList.getModel();
    if (presentModel.remove(level))
    {
      SortedSetListModel deselectedModel = (SortedSetListModel)deselectedList.getModel();
      deselectedModel.add(level);

      ComponentManager.getCurrentPreviewManager().update();
    }
  }

  public void retain(String level)
  {
    SortedSetListModel presentModel = (SortedSetListModel)presentList.getModel();
    Collection deselected = presentModel.retain(level);

    SortedSetListModel deselectedModel = (SortedSetListModel)deselectedList.getModel();
    deselectedModel.addAll(deselected);

    ComponentManager.getCurrentPreviewManager().update();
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
        rootPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, true, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        rootPanel.add(panel1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Deselected"));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        deselectedList = new JList();
        deselectedList.setAutoscrolls(true);
        deselectedList.setVisibleRowCount(3);
        scrollPane1.setViewportView(deselectedList);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectLevelsButton = new JButton();
        selectLevelsButton.setMargin(new Insets(2, 14, 2, 14));
        selectLevelsButton.setText("Add");
        panel2.add(selectLevelsButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        rootPanel.add(panel3, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Selected"));
        final JScrollPane scrollPane2 = new JScrollPane();
        scrollPane2.setName("");
        scrollPane2.setOpaque(true);
        panel3.add(scrollPane2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        presentList = new JList();
        presentList.setEnabled(true);
        presentList.setVisibleRowCount(3);
        scrollPane2.setViewportView(presentList);
        final JScrollPane scrollPane3 = new JScrollPane();
        panel3.add(scrollPane3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        notPresentList = new JList();
        notPresentList.setEnabled(false);
        notPresentList.setVisibleRowCount(3);
        scrollPane3.setViewportView(notPresentList);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel3.add(panel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deselectLevelsButton = new JButton();
        deselectLevelsButton.setText("Remove");
        panel4.add(deselectLevelsButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        keepSelectedLevelsButton = new JButton();
        keepSelectedLevelsButton.setMargin(new Insets(2, 14, 2, 14));
        keepSelectedLevelsButton.setText("Keep");
        panel4.add(keepSelectedLevelsButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel4.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

  public class LevelManagerData
  {
    private SortedSetListModel presentModel;
    private SortedSetListModel notPresentModel;
    private SortedSetListModel deselectedModel;

    private LevelManagerData(SortedSetListModel presentModel, SortedSetListModel notPresentModel, SortedSetListModel deselectedModel)
    {
      this.presentModel = presentModel;
      this.notPresentModel = notPresentModel;
      this.deselectedModel = deselectedModel;
    }
  }
}

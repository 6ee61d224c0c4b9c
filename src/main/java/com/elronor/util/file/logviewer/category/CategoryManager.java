package com.elronor.util.file.logviewer.category;

import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.sharedcomponents.Deselect;
import com.elronor.util.file.logviewer.sharedcomponents.KeepSelection;
import com.elronor.util.file.logviewer.sharedcomponents.SearchListener;
import com.elronor.util.file.logviewer.sharedcomponents.Select;
import com.elronor.util.file.logviewer.sharedcomponents.SortedSetListModel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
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
import javax.swing.JTextField;

public class CategoryManager {
    public static final String TITLE = "Categories";

    private JPanel rootPanel;
    private JTextField selectedCategorySearch;
    private JList presentList;
    private JList notPresentList;
    private JTextField deselectedCategorySearch;
    private JList deselectedList;

    private JButton keepSelectedCategoriesButton;
    private JButton deselectCategoriesButton;
    private JButton selectCategoriesButton;

    public CategoryManager() {
        this.$$$setupUI$$$();

        selectedCategorySearch.addKeyListener(new SearchListener(selectedCategorySearch, presentList));
        presentList.setModel(new SortedSetListModel());
        notPresentList.setModel(new SortedSetListModel());

        deselectedCategorySearch.addKeyListener(new SearchListener(deselectedCategorySearch, deselectedList));
        deselectedList.setModel(new SortedSetListModel());

        keepSelectedCategoriesButton.addActionListener(new KeepSelection(presentList, deselectedList, TITLE));
        deselectCategoriesButton.addActionListener(new Deselect(presentList, deselectedList, TITLE));
        selectCategoriesButton.addActionListener(new Select(deselectedList, presentList, TITLE));
    }

    public void add(Set categories) {
        SortedSetListModel model = (SortedSetListModel) presentList.getModel();
        model.addAll(categories);
    }

    public HashSet getDeselected() {
        SortedSetListModel model = (SortedSetListModel) deselectedList.getModel();
        return model.getAll();
    }

    public void setPresent(HashSet present) {
        HashSet selected = getSelected();
        selected.removeAll(present);
        HashSet notPresent = selected;

        SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
        presentModel.set(present);

        SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
        notPresentModel.set(notPresent);
    }

    public HashSet getSelected() {
        SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
        HashSet selected = presentModel.getAll();

        SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
        selected.addAll(notPresentModel.getAll());

        return selected;
    }

    public void retainAll(Set allCategories) {
        SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
        presentModel.retainAll(allCategories);

        SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
        notPresentModel.retainAll(allCategories);

        SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();
        deselectedModel.retainAll(allCategories);
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public CategoryManagerData getData() {
        SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
        SortedSetListModel notPresentModel = (SortedSetListModel) notPresentList.getModel();
        SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();

        return new CategoryManagerData(presentModel.copy(), notPresentModel.copy(), deselectedModel.copy());
    }

    public void setData(CategoryManagerData data) {
        presentList.setModel(data.presentModel);
        notPresentList.setModel(data.notPresentModel);
        deselectedList.setModel(data.deselectedModel);
    }

    public class CategoryManagerData {
        private SortedSetListModel presentModel;
        private SortedSetListModel notPresentModel;
        private SortedSetListModel deselectedModel;

        private CategoryManagerData(SortedSetListModel presentModel, SortedSetListModel notPresentModel, SortedSetListModel deselectedModel) {
            this.presentModel = presentModel;
            this.notPresentModel = notPresentModel;
            this.deselectedModel = deselectedModel;
        }
    }

    public void retain(String category) {
        SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
        Collection deselected = presentModel.retain(category);

        SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();
        deselectedModel.addAll(deselected);
        ComponentManager.getCurrentPreviewManager().update();
    }

    public void remove(String category) {
        SortedSetListModel presentModel = (SortedSetListModel) presentList.getModel();
        if (presentModel.remove(category)) {
            SortedSetListModel deselectedModel = (SortedSetListModel) deselectedList.getModel();
            deselectedModel.add(category);
            ComponentManager.getCurrentPreviewManager().update();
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
        rootPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, true, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        rootPanel.add(panel1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Deselected"));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        deselectedList = new JList();
        deselectedList.setVisibleRowCount(3);
        scrollPane1.setViewportView(deselectedList);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectCategoriesButton = new JButton();
        selectCategoriesButton.setMargin(new Insets(2, 14, 2, 14));
        selectCategoriesButton.setText("Add");
        panel2.add(selectCategoriesButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        deselectedCategorySearch = new JTextField();
        panel1.add(deselectedCategorySearch, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
        rootPanel.add(panel3, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), "Selected"));
        selectedCategorySearch = new JTextField();
        panel3.add(selectedCategorySearch, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        panel3.add(scrollPane2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        presentList = new JList();
        presentList.setVisibleRowCount(3);
        scrollPane2.setViewportView(presentList);
        final JScrollPane scrollPane3 = new JScrollPane();
        panel3.add(scrollPane3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        notPresentList = new JList();
        notPresentList.setEnabled(false);
        notPresentList.setFocusable(false);
        notPresentList.setVisibleRowCount(3);
        scrollPane3.setViewportView(notPresentList);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel3.add(panel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        keepSelectedCategoriesButton = new JButton();
        keepSelectedCategoriesButton.setMargin(new Insets(2, 14, 2, 14));
        keepSelectedCategoriesButton.setText("Keep");
        panel4.add(keepSelectedCategoriesButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deselectCategoriesButton = new JButton();
        deselectCategoriesButton.setText("Remove");
        panel4.add(deselectCategoriesButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel4.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }
}

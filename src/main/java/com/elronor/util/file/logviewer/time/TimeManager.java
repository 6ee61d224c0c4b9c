package com.elronor.util.file.logviewer.time;

import com.elronor.util.MillisFormat;
import com.elronor.util.file.logviewer.ComponentManager;
import com.elronor.util.file.logviewer.Constants;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * The "Time" tab of a page: the time span of all loaded lines (total), of the lines shown
 * (present), and the selected span that lines must fall in to be shown. While the selection is
 * the whole total span, new files widen it.
 */
public class TimeManager {
    public static final String TITLE = "Time";

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private final JPanel rootPanel = new JPanel(new GridLayout(0, 2, 5, 2));
    private final JSpinner startSpinner = new JSpinner(new SpinnerDateModel());
    private final JSpinner endSpinner = new JSpinner(new SpinnerDateModel());
    private final JLabel totalLabel = new JLabel();
    private final JLabel presentLabel = new JLabel();
    private final JLabel durationLabel = new JLabel();
    private Date totalStart;
    private Date totalEnd;

    public TimeManager() {
        this(new Date(0L), new Date(Long.MAX_VALUE / 2));
    }

    /**
     * The selection is set before the listeners are added, so that building a manager touches no
     * page.
     */
    private TimeManager(Date selectedStart, Date selectedEnd) {
        startSpinner.setEditor(new JSpinner.DateEditor(startSpinner, DATE_PATTERN));
        endSpinner.setEditor(new JSpinner.DateEditor(endSpinner, DATE_PATTERN));
        setSelection(selectedStart, selectedEnd);
        startSpinner.addChangeListener(new StartSelectionChangeListener(startSpinner, endSpinner));
        endSpinner.addChangeListener(new EndSelectionChangeListener(startSpinner, endSpinner));
        JButton apply = new JButton("Apply");
        apply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ComponentManager.getCurrentPreviewManager().update();
            }
        });
        JButton all = new JButton("Select all");
        all.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (totalStart != null) {
                    setSelection(totalStart, totalEnd);
                    updateSelectedDuration();
                    ComponentManager.getCurrentPreviewManager().update();
                }
            }
        });
        rootPanel.add(new JLabel("Start"));
        rootPanel.add(startSpinner);
        rootPanel.add(new JLabel("End"));
        rootPanel.add(endSpinner);
        rootPanel.add(new JLabel("Selected duration"));
        rootPanel.add(durationLabel);
        rootPanel.add(new JLabel("All lines"));
        rootPanel.add(totalLabel);
        rootPanel.add(new JLabel("Shown lines"));
        rootPanel.add(presentLabel);
        rootPanel.add(all);
        rootPanel.add(apply);
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public Date getSelectedStart() {
        return (Date) startSpinner.getValue();
    }

    public Date getSelectedEnd() {
        return (Date) endSpinner.getValue();
    }

    public void setSelectedStart(Date start) {
        startSpinner.setValue(start);
    }

    public void setSelectedEnd(Date end) {
        endSpinner.setValue(end);
    }

    /**
     * Shows the span of the lines in the preview; nulls when none are shown.
     */
    public void setPresent(Date start, Date end) {
        presentLabel.setText(span(start, end));
    }

    /**
     * Widens the total span to take in the lines of newly parsed files.
     */
    public void adjustTotal(Date start, Date end) {
        Date newStart = (totalStart == null || (start != null && start.before(totalStart))) ? start : totalStart;
        Date newEnd = (totalEnd == null || (end != null && end.after(totalEnd))) ? end : totalEnd;
        setTotal(newStart, newEnd);
    }

    /**
     * Sets the total span; a selection that covered the old total span covers the new one.
     */
    public void setTotal(Date start, Date end) {
        boolean selectedAll = totalStart == null
                || (getSelectedStart().equals(totalStart) && getSelectedEnd().equals(totalEnd));
        totalStart = start;
        totalEnd = end;
        totalLabel.setText(span(start, end));
        if (selectedAll && start != null && end != null) {
            setSelection(start, end);
        }
        updateSelectedDuration();
    }

    /**
     * Shows the length of the selected span, and marks the tab in use while the selection is
     * narrower than the total span.
     */
    public void updateSelectedDuration() {
        durationLabel.setText(new MillisFormat().format(getSelectedEnd().getTime() - getSelectedStart().getTime()));
        if (totalStart == null) {
            return;
        }
        if (getSelectedStart().after(totalStart) || getSelectedEnd().before(totalEnd)) {
            ComponentManager.setCurrentManagerTabInUse(TITLE);
        } else {
            ComponentManager.setCurrentManagerTabNotInUse(TITLE);
        }
    }

    private void setSelection(Date start, Date end) {
        endSpinner.setValue(new Date(Long.MAX_VALUE / 2));
        startSpinner.setValue(start);
        endSpinner.setValue(end);
    }

    private static String span(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        return Constants.DEFAULT_DATE_FORMATER.format(start) + " - " + Constants.DEFAULT_DATE_FORMATER.format(end);
    }

    public TimeManager copy() {
        TimeManager copy = new TimeManager(getSelectedStart(), getSelectedEnd());
        copy.totalStart = totalStart;
        copy.totalEnd = totalEnd;
        copy.totalLabel.setText(totalLabel.getText());
        copy.presentLabel.setText(presentLabel.getText());
        copy.durationLabel.setText(durationLabel.getText());
        return copy;
    }
}

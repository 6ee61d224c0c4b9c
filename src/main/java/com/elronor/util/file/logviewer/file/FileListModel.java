package com.elronor.util.file.logviewer.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.AbstractListModel;

/**
 * Swing list model over a list of File objects; each row shows the file name only, not its path.
 */
public class FileListModel extends AbstractListModel {
    private LinkedList delegate;

    public FileListModel() {
        delegate = new LinkedList();
    }

    public int getSize() {
        return delegate.size();
    }

    public Object getElementAt(int index) {
        File file = (File) delegate.get(index);
        return file.getName();
    }

    public void addAll(Collection files) {
        int startIndex = delegate.size();
        delegate.addAll(files);
        if (delegate.size() > startIndex) {
            // Fires only when the list grew, so adding an empty collection sends no event.
            fireIntervalAdded(this, startIndex, delegate.size() - 1);
        }
    }

    public Collection removeAll(int[] selectedIndices) {
        if (selectedIndices.length == 0) {
            return Collections.EMPTY_LIST;
        }
        // Sorts the caller's array in place so that indices can be removed from highest to lowest,
        // which leaves the lower indices still to be removed unshifted. With size 5 and indices
        // {3,1}, it removes 3 then 1, then fires removal of 3..4 and a change over 0..2.
        Arrays.sort(selectedIndices);

        int startTailIndex = delegate.size() - 1;
        ArrayList removed = new ArrayList(selectedIndices.length);
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            File file = (File) delegate.remove(selectedIndices[i]);
            removed.add(file);
        }
        fireIntervalRemoved(this, delegate.size(), startTailIndex);
        if (!delegate.isEmpty()) {
            fireContentsChanged(this, 0, delegate.size() - 1);
        }
        return removed;
    }

    public Collection retainAll(int[] selectedIndices) {
        if (selectedIndices.length == 0) {
            return Collections.EMPTY_LIST;
        }
        Arrays.sort(selectedIndices);

        int startTailIndex = delegate.size() - 1;
        // The old list becomes the return value, and the chosen files are moved out of it. Taking
        // them high to low means that for {1,3} over [a,b,c,d,e] the model becomes [d,b] and
        // [a,c,e] is returned.
        LinkedList removed = delegate;

        delegate = new LinkedList();

        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            File file = (File) removed.remove(selectedIndices[i]);
            delegate.add(file);
        }
        if (delegate.size() <= startTailIndex) {
            fireIntervalRemoved(this, delegate.size(), startTailIndex);
        }
        if (!delegate.isEmpty()) {
            fireContentsChanged(this, 0, delegate.size() - 1);
        }
        return removed;
    }

    public ArrayList getAll() {
        return new ArrayList(delegate);
    }

    public void add(File file) {
        delegate.add(file);
        fireIntervalAdded(this, delegate.size() - 1, delegate.size() - 1);
    }

    public FileListModel copy() {
        FileListModel newModel = new FileListModel();
        // The clone is shallow, so both models share the same File objects, and the copy starts
        // with no listeners.
        newModel.delegate = (LinkedList) delegate.clone();
        return newModel;
    }
}

package com.elronor.util.file;

import java.io.File;

/*
    A class that derives from File, with the ability to sort by "lastModified()" date
*/

public class DateComparableFile extends File implements Comparable<File>
{
    public DateComparableFile(File parent, String child)
    {
        super(parent, child);
    }

    public DateComparableFile(String pathname)
    {
        super(pathname);
    }

    public DateComparableFile(String parent, String child)
    {
        super(parent, child);
    }

    /**
     * Sorts older files first. Ties fall back to File's path order, so distinct paths with equal
     * times never compare equal. A missing file reports lastModified as 0 and sorts first.
     */
    public int compareTo(File two)
    {
        if(lastModified() < two.lastModified())
            return -1;
        if(lastModified() > two.lastModified())
            return 1;
        return super.compareTo(two);
    }
}

/*
 * Marks zip listeners, adding no methods to ArchiveListener's callbacks.
 */
package com.elronor.util.zip;

import com.elronor.util.archive.ArchiveListener;

public interface ZipListener extends ArchiveListener {}

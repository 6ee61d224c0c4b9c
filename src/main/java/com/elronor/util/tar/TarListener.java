/*
 * Tar-specific name for ArchiveListener callbacks, adding no methods of its own.
 */
package com.elronor.util.tar;

import com.elronor.util.archive.ArchiveListener;

public interface TarListener extends ArchiveListener
{}

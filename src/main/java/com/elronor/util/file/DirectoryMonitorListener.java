package com.elronor.util.file;

/**
 * Receives the files that a DirectoryMonitor finds stable in its directory.
 */
public interface DirectoryMonitorListener
{
	/**
	 * Called with a file whose length and modification time did not change between two checks.
	 */
	void newFile(SmartyFile file);
}

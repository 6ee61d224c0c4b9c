/*
 * IOException raised when a path that must be a directory is not one.
 */
package com.elronor.util.file;

import java.io.IOException;

public class NotADirectoryException
	extends IOException
{
	public NotADirectoryException()
	{
	}

	public NotADirectoryException(String msg)
	{
		super(msg);
	}
}

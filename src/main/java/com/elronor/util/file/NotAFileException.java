/*
 * IOException raised when a path that must be a regular file is not one.
 */
package com.elronor.util.file;

import java.io.IOException;

public class NotAFileException
	extends java.io.IOException {

	public NotAFileException()
	{
	}

	public NotAFileException(String msg) {
		super(msg);
	}
}

package com.elronor.util;

/**
 * Receives messages at four levels of severity; Log writes them to the console, files or a stream.
 */
public interface Logger
{
	void debug(String str);

	void debug(Throwable t);

	void info(String str);

	void info(Throwable t);

	void error(String str);

	void error(Throwable t);

	void fatal(String str);

	void fatal(Throwable t);
}

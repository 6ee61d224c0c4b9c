package com.elronor.util.io;

import com.dalrolia.transport.ioclients.IoClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channel;

import org.apache.log4j.Logger;

/**
 * Quiet-close helpers. A null argument counts as nothing to close and returns success. An
 * IOException is logged and reported as false instead of thrown, while unchecked exceptions still
 * propagate.
 */
public class IoUtil
{
	// ---------------------------------------------------------------------------------
	// class variables
	// ---------------------------------------------------------------------------------
	private static final Logger logger = Logger.getLogger("com.elronor.util.io.IoUtil");

	// ------------------------------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------------------------------

	/**
	 * This method will use close() on the given InputStream, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if InputStream closed successfully
	 */
	public static boolean close(InputStream inStream)
	{
		// Null is treated as already closed, so callers can pass a reference that was never
		// opened.
		if (null == inStream) return true;

		try
		{
			inStream.close();
			return true;
		}
		catch(IOException ioe)
		{
			logger.warn("Error closing InputStream: " + ioe, ioe);
			return false;
		}
	}

	/**
	 * This method will use close() on the given OutputStream, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if OutputStream closed successfully
	 */
	public static boolean close(OutputStream outStream)
	{
		if (null == outStream) return true;

		try
		{
			outStream.close();
			return true;
		}
		catch(IOException ioe)
		{
			logger.warn("Error closing OutputStream: " + ioe, ioe);
			return false;
		}
	}

	/**
	 * This method will use close() on the given Reader, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if Reader closed successfully
	 */
	public static boolean close(Reader reader)
	{
		if (null == reader) return true;

		try
		{
			reader.close();
			return true;
		}
		catch(IOException ioe)
		{
			logger.warn("Error closing Reader: " + ioe, ioe);
			return false;
		}
	}

	/**
	 * This method will use close() on the given Writer, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if Writer closed successfully
	 */
	public static boolean close(Writer writer)
	{
		if (null == writer) return true;

		try
		{
			writer.close();
			return true;
		}
		catch(IOException ioe)
		{
			logger.warn("Error closing Writer: " + ioe, ioe);
			return false;
		}
	}

	/**
	 * This method will use close() on the given Channel, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if Channel closed successfully
	 */
	public static boolean close(Channel channel)
	{
		if (null == channel)
		{
			return true;
		}

		try
		{
			channel.close();
			return true;
		}
		catch (IOException ioe)
		{
			logger.warn("Error closing Channel: " + ioe, ioe);
			return false;
		}
	}

	/**
	 * This method will use close() on the given PrintWriter, if it is not null.
	 */
	public static void close(PrintWriter writer)
	{
		// PrintWriter.close declares no IOException, so there is nothing to catch and no result to
		// return.
		if (null == writer) return;

		writer.close();
	}

	/**
	 * This method will use close() on the given Socket, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if Socket closed successfully
	 */
	public static boolean close(Socket socket)
	{
		if (null == socket) return true;

		try
		{
			socket.close();
			return true;
		}
		catch(IOException ioe)
		{
			// With debug enabled the message also includes the socket and is logged at debug.
			// Otherwise only the error is logged, at warn.
			if (logger.isDebugEnabled())
			{
				logger.debug("Error closing Socket: " + socket + "; " + ioe, ioe);
			}
			else
			{
				logger.warn("Error closing Socket: " + ioe, ioe);
			}
			return false;
		}
	}

	/**
	 * This method will use close() on the given ServerSocket, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if ServerSocket closed successfully
	 */
	public static boolean close(ServerSocket socket)
	{
		if (null == socket) return true;

		try
		{
			socket.close();
			return true;
		}
		catch(IOException ioe)
		{
			// Unlike the stream variants, the message includes the server socket itself.
			logger.warn("Error closing ServerSocket: " + socket + "; " + ioe, ioe);
			return false;
		}
	}

	/**
	 * This method will use disconnect() on the given IoClient, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if IoClient closed successfully
	 */
	public static boolean close(IoClient client)
	{
		if (null == client) return true;

		try
		{
			// An IoClient is released through disconnect rather than close. An IOException from it
			// is handled the same way as in the other helpers.
			client.disconnect();
			return true;
		}
		catch(IOException ioe)
		{
			logger.warn("Error closing IoClient: " + client + "; " + ioe, ioe);
			return false;
		}
	}

	/**
	 * This method will use close() on the given RandomAccessFile, but will not throw an
	 * Exception if one is encountered; rather, it will return false.
	 *
	 * @return false if an Exception occurs, true if RandomAccessFile closed successfully
	 */
	public static boolean close(RandomAccessFile raf)
	{
		if (null == raf) return true;

		try
		{
			raf.close();
			return true;
		}
		catch(IOException ioe)
		{
			logger.warn("Error closing RandomAccessFile: " + ioe, ioe);
			return false;
		}
	}
}

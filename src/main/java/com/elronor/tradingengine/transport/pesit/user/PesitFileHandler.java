/*
 * Opens a data source or sink for a PeSIT transfer together with a restart map, and hands both to
 * the PeSIT library through two adapters. Every constructor opens the map first and then the data:
 * a file given by path name, a temporary file from RestartHandler, or an existing VirtualData for
 * reading. The map starts with a fixed-size header recording whether the transfer can be
 * restarted, and the map adapter hides that header by shifting all positions. close(true) deletes
 * the map file and, for restart-handler data, publishes the file as VirtualData; close(false)
 * leaves the map file in place.
 */
package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.transport.pesite.exceptions.PesitRecordException;
import com.dalrolia.transport.pesite.user.PesitRecordAccess;
import com.dalrolia.transport.pesite.user.PesitRestartMap;
import com.dalrolia.transport.restarts.RestartHandler;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileFactory;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class PesitFileHandler
{
	private static final Logger logger = Logger.getLogger( PesitFileHandler.class.getName() );

	private String pathName;
	private VirtualData virtualData;
	private String uniqueName;
	/**
	 * True for the reading side; selects read-only opening, reader record instances and the "R"
	 * rather than "S" prefix in restart file names.
	 */
	private boolean readMode;

	private RecordFileAccess.RecordAttributes localRecordAttributes;
	private RecordFileAccess.RecordAttributes virtualRecordAttributes;

	private RestartHandler fileHandler;
	private RandomAccessFile fileAccess;
	private File mapFile;
	private RandomAccessFile mapAccess;
	/**
	 * Bytes reserved at the start of the map file; only the first five are used (four for the
	 * magic value, one for the restartable flag) and the rest are written as zero.
	 */
	private final int MAP_HEADER_LENGTH		= 64;
	private final int MAP_HEADER_MAGIC		= 0x45444342; //EDCB
	/**
	 * Loaded from the map header on open; false when the header is new, short or unrecognised.
	 */
	private boolean restartable;

	private RecordFileAccess recordFileAccess;

	// for reader or writer restart over pathname
	public PesitFileHandler(boolean isReader,
			String pathName,
			RecordFileAccess.RecordAttributes vAttr,
			RecordFileAccess.RecordAttributes lAttr)
	throws IOException, RecordFileException
	{
		this.readMode = isReader;
		this.pathName = pathName;
		this.virtualRecordAttributes = vAttr;
		this.localRecordAttributes = lAttr;

		this.openMap();
		this.openData( false );
	}

	// for reader restart over virtualdata
	public PesitFileHandler(String uniqueId,
			VirtualData data,
			RecordFileAccess.RecordAttributes vAttr,
			RecordFileAccess.RecordAttributes lAttr)
	throws IOException, RecordFileException
	{
		// pathName stays null, so the map comes from RestartHandler as "R-<uniqueId>.map" while
		// the data is read from the given VirtualData.
		this.readMode = true;
		this.uniqueName = uniqueId;
		this.virtualData = data;
		this.virtualRecordAttributes = vAttr;
		this.localRecordAttributes = lAttr;

		this.openMap();
		this.openData( true );
	}

	// for writer restart over virtualdata
	public PesitFileHandler(String uniqueId,
			RecordFileAccess.RecordAttributes vAttr,
			RecordFileAccess.RecordAttributes lAttr)
	throws IOException, RecordFileException
	{
		// virtualData stays null here; the data goes to a restart-handler file named
		// "S-<uniqueId>.dat" and becomes VirtualData only when close(true) runs.
		this.readMode = false;
		this.uniqueName = uniqueId;
		this.virtualRecordAttributes = vAttr;
		this.localRecordAttributes = lAttr;

		this.openMap();
		this.openData( false );
	}

	// Opens the data after the map; when that fails, the map is closed again.
	private void openData( boolean overVirtualData )
	throws IOException, RecordFileException
	{
		boolean opened = false;
		try
		{
			if ( overVirtualData )
			{
				this.openVirtualData();
			}
			else
			{
				this.openFile();
			}
			opened = true;
		}
		finally
		{
			if ( !opened )
			{
				// close(false) closes the map without deleting it, so a failed data open leaves
				// the map file on disk.
				this.close( false );
			}
		}
	}

	private void openMap()
	throws IOException
	{
		if ( this.pathName != null )
		{
			// The map sits next to the data file, e.g. "/in/orders.dat" gives
			// "/in/orders.dat.map"; mode "rw" creates it when absent.
			this.mapFile = new File( this.pathName + ".map" );
			this.mapAccess = new RandomAccessFile( this.mapFile, "rw" );
		}
		else
		{
			// Name is prefixed by side, e.g. a reader with uniqueId "abc" uses "R-abc.map" and a
			// writer "S-abc.map".
			RestartHandler mapHandler = new RestartHandler( ( this.readMode ? "R" : "S" ) + "-" + this.uniqueName + ".map" );
			this.mapFile = mapHandler.getRestartFile();
			this.mapAccess = mapHandler.openFile();
		}

		if ( this.mapAccess != null )
		{
			// When the header is read or written in full, this leaves the file pointer just past
			// the header, at map position 0.
			this.loadMapHeader();
		}
	}

	private void closeMap( boolean finished )
	throws IOException
	{
		if ( this.mapAccess != null )
		{
			this.mapAccess.close();
			this.mapAccess = null;
		}

		if ( this.mapFile != null )
		{
			// Deleted only for a finished transfer; a failed delete is logged, not thrown, and the
			// reference is dropped either way.
			if( finished && !this.mapFile.delete() )
			{
				logger.error( "Deletion of file " + this.mapFile.getAbsolutePath() + " failed." );
			}
			this.mapFile = null;
		}
	}

	private void openVirtualData()
	throws IOException, RecordFileException
	{
		if ( this.readMode )
		{
			this.recordFileAccess = RecordFileFactory.getReaderInstance( this.virtualData, this.virtualRecordAttributes, this.localRecordAttributes );
		}
		else
		{
			this.recordFileAccess = RecordFileFactory.getWriterInstance( this.virtualData, this.virtualRecordAttributes, this.localRecordAttributes );
		}
	}

	private void closeVirtualData(boolean finished)
	{
		// don't actually do anything for this operation
	}

	public VirtualData getContent()
	{
		return this.virtualData;
	}

	private void openFile()
	throws IOException, RecordFileException
	{
		if ( this.pathName != null )
		{
			File fileFile = new File( this.pathName );
			// Readers open the file with mode "r", so a path-based reader cannot modify its data
			// file.
			this.fileAccess = new RandomAccessFile( fileFile, this.readMode ? "r" : "rw" );
		}
		else
		{
			this.fileHandler = new RestartHandler( ( this.readMode ? "R" : "S" ) + "-" + this.uniqueName + ".dat" );
			this.fileAccess = this.fileHandler.openFile();
		}

		if ( this.readMode )
		{
			this.recordFileAccess = RecordFileFactory.getReaderInstance( this.fileAccess,
				this.virtualRecordAttributes, this.localRecordAttributes );
		}
		else
		{
			this.recordFileAccess = RecordFileFactory.getWriterInstance( this.fileAccess,
				this.virtualRecordAttributes, this.localRecordAttributes );
		}
	}

	private void closeFile(boolean finished)
	throws IOException
	{
		if ( this.fileAccess != null )
		{
			this.fileAccess.close();
			this.fileAccess = null;
		}

		if ( this.fileHandler != null )
		{
			// Only restart-handler files become VirtualData; path-based files stay where they are.
			if ( finished )
			{
				this.virtualData = this.fileHandler.makeReady();
			}
			this.fileHandler = null;
		}

		// Cleared on every close; the record adapter reads this field at call time rather than
		// capturing it.
		this.recordFileAccess = null;
	}

	public void close( boolean finished )
	throws IOException
	{
		this.closeMap( finished );

		// virtualData is set for a reader built over VirtualData, and null for the other
		// constructors until closeFile(true) fills it from the restart handler, so the branch
		// follows how the handler was built.
		if ( this.virtualData != null )
		{
			this.closeVirtualData( finished );
		}
		else
		{
			this.closeFile( finished );
		}
	}

	private void loadMapHeader()
	throws IOException
	{
		byte[] mapBuf = new byte[ this.MAP_HEADER_LENGTH ];
		// A map shorter than the header, e.g. a just-created empty file, gets a fresh header
		// carrying the current flag, which is still false at this point.
		if ( this.mapAccess.length() < this.MAP_HEADER_LENGTH )
		{
			this.storeMapHeader();
			return;
		}

		this.mapAccess.seek( 0 );
		// A short read marks the transfer not restartable but leaves the file unchanged.
		if ( this.mapAccess.read( mapBuf ) != mapBuf.length )
		{
			this.restartable = false;
			return;
		}

		int magic = parseInt( mapBuf, 0 );
		// An unrecognised header is overwritten with a fresh one marked not restartable.
		if ( magic != MAP_HEADER_MAGIC )
		{
			this.restartable = false;
			this.storeMapHeader();
			return;
		}

		// Only the value 1 in byte 4 means restartable; any other value reads as false.
		this.restartable = ( mapBuf[ 4 ] == 1 );
	}

	private void storeMapHeader()
	throws IOException
	{
		byte[] mapBuf = new byte[ this.MAP_HEADER_LENGTH ];
		formatInt( MAP_HEADER_MAGIC, mapBuf, 0 );
		mapBuf[ 4 ] = (byte) ( this.restartable ? 1 : 0 );
		this.mapAccess.seek( 0 );
		// Writes the whole header each time, so every byte after the flag is reset to zero.
		this.mapAccess.write( mapBuf );
	}

	public boolean isRestartable()
	{
		return this.restartable;
	}

	public void setRestartable( boolean restartable )
	{
		// An unchanged value skips the header write and its disk I/O.
		if ( this.restartable == restartable )
		{
			return;
		}

		this.restartable = restartable;
		try
		{
			// Seeks the map to offset 0 and leaves the pointer just past the header, moving any
			// position a map user had reached; a failure is only logged, so the in-memory flag can
			// differ from the file.
			this.storeMapHeader();
		}
		catch ( Exception x )
		{
			logger.error( "Unexpected exception", x );
		}
	}

	private static int parseInt( byte[] buf, int off )
	{
		// Big-endian decode: bytes 01 02 03 04 give 0x01020304; masking each byte with 0xFF stops
		// negative bytes from sign-extending into higher bits.
		int	l = 0;
		l |= ( ( buf[ off + 0 ] & 0xFF ) << 24 );
		l |= ( ( buf[ off + 1 ] & 0xFF ) << 16 );
		l |= ( ( buf[ off + 2 ] & 0xFF ) << 8 );
		l |= ( ( buf[ off + 3 ] & 0xFF ) << 0 );
		return l;
	}

	private static void formatInt( int l, byte[] buf, int off )
	{
		// Big-endian encode, the reverse of parseInt, except that the top byte keeps only its low
		// seven bits.
		buf[ off + 0 ] = (byte)( ( l >> 24 ) & 0x7F );
		buf[ off + 1 ] = (byte)( ( l >> 16 ) & 0xFF );
		buf[ off + 2 ] = (byte)( ( l >> 8 ) & 0xFF );
		buf[ off + 3 ] = (byte)( ( l >> 0 ) & 0xFF );
	}

	/**
	 * Forwards each PesitRecordAccess call to the handler's current recordFileAccess and wraps
	 * RecordFileException in PesitRecordException with the same message and cause.
	 */
	private class RecordAccessAdapter implements PesitRecordAccess
	{
		public void start( long recordCount, long byteCount, long filePosition )
		throws IOException
		{
			PesitFileHandler.this.recordFileAccess.start( recordCount, byteCount, filePosition );
		}

		public void end( boolean syncDesirable )
		throws IOException
		{
			PesitFileHandler.this.recordFileAccess.end( syncDesirable );
		}

		public int read( byte[] buf, int off, int len )
		throws IOException, PesitRecordException
		{
			try
			{
				return PesitFileHandler.this.recordFileAccess.read( buf, off, len );
			}
			catch ( RecordFileException x )
			{
				throw new PesitRecordException( x.getMessage(), x );
			}
		}

		public void write( byte[] buf, int off, int len )
		throws IOException, PesitRecordException
		{
			try
			{
				PesitFileHandler.this.recordFileAccess.write( buf, off, len );
			}
			catch ( RecordFileException x )
			{
				throw new PesitRecordException( x.getMessage(), x );
			}
		}

		public RecordFormat getRecordFormat()
		{
			// Maps the enum constants by matching name; any other value yields null.
			switch ( PesitFileHandler.this.recordFileAccess.getRecordFormat() )
			{
				case FIXED_BINARY:		return PesitRecordAccess.RecordFormat.FIXED_BINARY;
				case VARIABLE_BINARY:	return PesitRecordAccess.RecordFormat.VARIABLE_BINARY;
				case FIXED_TEXT:		return PesitRecordAccess.RecordFormat.FIXED_TEXT;
				case VARIABLE_TEXT:		return PesitRecordAccess.RecordFormat.VARIABLE_TEXT;
				case OCTET_STREAM:		return PesitRecordAccess.RecordFormat.OCTET_STREAM;
			}
			return null;
		}

		public int getRecordLength()
		{
			return PesitFileHandler.this.recordFileAccess.getRecordLength();
		}

		public long getRecordCount()
		{
			return PesitFileHandler.this.recordFileAccess.getRecordCount();
		}

		public long getByteCount()
		{
			return PesitFileHandler.this.recordFileAccess.getByteCount();
		}

		public long getFilePosition()
		throws IOException
		{
			return PesitFileHandler.this.recordFileAccess.getFilePosition();
		}

		public void flush()
		throws IOException
		{
			PesitFileHandler.this.recordFileAccess.flush();
		}

		public void sync()
		throws IOException
		{
			PesitFileHandler.this.recordFileAccess.sync();
		}

		public long getRawFileLength()
		throws IOException
		{
			return PesitFileHandler.this.recordFileAccess.getRawFileLength();
		}
	}

	public PesitRecordAccess getRecordFileAccessHandle()
	throws IOException
	{
		// Each call returns a new adapter, but all of them share this handler's record access.
		return new RecordAccessAdapter();
	}

	// Map positions are relative to the end of the header.
	private class MapAccessAdapter implements PesitRestartMap
	{
		public long length()
		throws IOException
		{
			// E.g. a 200-byte map file reports 136 bytes of map data.
			return PesitFileHandler.this.mapAccess.length() - PesitFileHandler.this.MAP_HEADER_LENGTH;
		}

		public int read( byte [] b )
		throws IOException
		{
			// Reads and writes use the current pointer without adding the header offset, so they
			// rely on an earlier seek or on the position just past the header left after opening.
			return PesitFileHandler.this.mapAccess.read( b );
		}

		public void seek( long pos )
		throws IOException
		{
			PesitFileHandler.this.mapAccess.seek( pos + PesitFileHandler.this.MAP_HEADER_LENGTH );
		}

		public void sync()
		throws IOException
		{
			// Forces the map content to the storage device through the file descriptor, not just
			// into OS buffers.
			PesitFileHandler.this.mapAccess.getFD().sync();
		}

		public void write( byte[] b )
		throws IOException
		{
			PesitFileHandler.this.mapAccess.write( b );
		}
	}

	public PesitRestartMap getMapAccessHandle()
	throws IOException
	{
		return new MapAccessAdapter();
	}
}

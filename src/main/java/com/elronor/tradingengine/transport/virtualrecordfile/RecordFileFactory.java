/*
 * Builds a RecordFileAccess for a VirtualData or a RandomAccessFile by wrapping it in its raw
 * adapter and then a RawBufferedFile. When RecordFileUtil.needTransform finds the virtual and
 * local attributes differ, a VirtualRecordFile is built and receives the readOnly flag. Otherwise
 * a LocalRecordFile gets only the local format and record length. Readers and writers differ only
 * in that flag.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordAttributes;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RecordFileFactory {
	
	public static RecordFileAccess getReaderInstance(VirtualData data,
		RecordAttributes virtualAttr, RecordAttributes localAttr) 
			throws IOException, RecordFileException {
		RawFileAccess raw = new RawVirtualData(data);
		RawFileAccess file = new RawBufferedFile(raw);
		return getRecordFileAccess(
				file, virtualAttr, localAttr, true);
	}
	
	public static RecordFileAccess getReaderInstance(RandomAccessFile data,
			RecordAttributes virtualAttr, RecordAttributes localAttr) 
				throws IOException, RecordFileException {
			// The one-argument constructor opens the adapter in exclusive mode, so position and
			// length are tracked in memory from here on.
			RawFileAccess raw = new RawRandomAccessFile(data);
			RawFileAccess file = new RawBufferedFile(raw);
			return getRecordFileAccess(
					file, virtualAttr, localAttr, true);
	}
	
	public static RecordFileAccess getWriterInstance(VirtualData data,
			RecordAttributes virtualAttr, RecordAttributes localAttr) 
				throws IOException, RecordFileException {
			RawFileAccess raw = new RawVirtualData(data);
			RawFileAccess file = new RawBufferedFile(raw);
			return getRecordFileAccess(
					file, virtualAttr, localAttr, false);
	}
	
	public static RecordFileAccess getWriterInstance(RandomAccessFile data,
			RecordAttributes virtualAttr, RecordAttributes localAttr) 
				throws IOException, RecordFileException {
			RawFileAccess raw = new RawRandomAccessFile(data);
			RawFileAccess file = new RawBufferedFile(raw);
			return getRecordFileAccess(
					file, virtualAttr, localAttr, false);
	}
	
	private static RecordFileAccess getRecordFileAccess(RawFileAccess rawFile, 
			RecordAttributes virtualAttr, RecordAttributes localAttr, boolean readOnly)
				throws IOException, RecordFileException {
		if (RecordFileUtil.needTransform(virtualAttr, localAttr))
			return new VirtualRecordFile(rawFile, virtualAttr, localAttr, readOnly);
		else
			return new LocalRecordFile(rawFile, localAttr.getRecFmt(), localAttr.recLen);
	}
}

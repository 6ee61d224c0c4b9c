/*
 * Writes a file or directory tree into a zip stream and extracts, counts or lists the entries of
 * one, with a small command-line front end. The public static methods check their arguments, wrap
 * the caller's stream in a ZipInputStream or ZipOutputStream and hand it to a private instance.
 * That instance keeps the stream in a field and runs the inherited Archive logic, which reads the
 * stream and its entries back through the protected overrides here. Each instance serves one call,
 * so only one of the two stream fields is set.
 */
package com.elronor.util.zip;

import com.elronor.util.SecurityHelper;
import com.elronor.util.archive.Archive;
import com.elronor.util.archive.ArchiveEntry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class Zip extends Archive {

	/**
	 * Set only while archiving. WrappedEntry.write and close use this same stream, so entries and
	 * their data go out in order.
	 */
	private ZipOutputStream archiveOutputStream = null;
	private ZipInputStream archiveInputStream = null;
	private static final Logger logger = Logger.getLogger(Zip.class);

	public static void archive(File src, File root, OutputStream dest) throws IOException {
		archive(src, root, dest, null);
	}

	public static void archive(File src, File root, OutputStream dest, ZipListener listener) throws IOException {
		if (src == null) throw new IllegalArgumentException("Null source file/directory is not supported");
		if (root == null) throw new IllegalArgumentException("Null root directory is not supported");
		if (dest == null) throw new IllegalArgumentException("Null destination output stream is not supported");
		if (!src.exists()) throw new IOException(src.getCanonicalPath() + " does not exist");
		if (!root.isDirectory()) throw new IOException(root.getCanonicalPath() + " does not exist or is not a directory");
		// The source must lie under root, as checked by SecurityHelper.isPathOnParent, so each
		// entry can be named from root down to the source.
		if (!SecurityHelper.isPathOnParent(root, src)) throw new IOException(src.getCanonicalPath() + " is not contained within " + root.getCanonicalPath());

		if (logger.isDebugEnabled()) logger.debug("Archiving " + src.getCanonicalPath() + " with root " + root.getCanonicalPath());
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(dest);
			new Zip(listener).archive(src, root, zos);
			// Closing inside the try lets a failure while finishing the zip reach the caller. The
			// second close in finally only handles earlier failures, and its errors are dropped.
			// Closing zos also closes dest.
			zos.close();
		} finally {
			try {
				if (zos != null) zos.close();
			} catch (IOException e) {}
		}
	}

	public static void extract(InputStream src, File dir) throws IOException {
		extract(src, dir, null);
	}

	public static void extract(InputStream src, File dir, ZipListener listener) throws IOException {
		if (src == null) throw new IllegalArgumentException("Null source input stream is not supported");
		if (dir == null) throw new IllegalArgumentException("Null destination directory is not supported");
		if (dir.isFile()) throw new IllegalArgumentException("Cannot extract tar to existing file " + dir.getCanonicalPath());

		if (logger.isDebugEnabled()) logger.debug("Extracting to " + dir.getCanonicalPath());
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(src);
			// The wrapped stream is closed in finally even when extraction fails. A close error
			// there is dropped so it cannot hide the first one.
			new Zip(listener).extract(zis, dir);
		} finally {
			try {
				if (zis != null) zis.close();
			} catch (IOException e) {}
		}
	}


	public static long countEntries(InputStream src) throws IOException {
		if (src == null) throw new IllegalArgumentException("Null source input stream is not supported");

		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(src);
			// Reads src through to its end, so the caller needs a fresh stream to read the same
			// data again.
			return new Zip().countEntries(zis);
		} finally {
			IoUtil.close(zis);
		}
	}


	public static List<String> getEntryNames(InputStream src) throws IOException {
		if (src == null) throw new IllegalArgumentException("Null source input stream is not supported");

		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(src);
			return new Zip().getEntryNames(zis);
		} finally {
			IoUtil.close(zis);
		}
	}


	private Zip() { super(logger); }
	private Zip(ZipListener listener) { super(logger, listener); }

	/**
	 * The stream must be stored before the inherited archive runs, because getArchiveOutputStream
	 * returns this field.
	 */
	private void archive(File source, File root, ZipOutputStream zos) throws IOException {
		archiveOutputStream = zos;
		archive(source, root);
	}


	private long countEntries(ZipInputStream zis) throws IOException {
		long count = 0;

		// Each getNextEntry skips any unread data of the previous entry. An archive with three
		// entries gives 3, and an empty stream gives 0.
		while (zis.getNextEntry() != null) {
			++count;
		}

		return count;
	}

	private List<String> getEntryNames(ZipInputStream zis) throws IOException {
		List<String> entryNames = new ArrayList<String>();

		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// Names keep the order of the stream, and a repeated name is added each time.
			entryNames.add(entry.getName());
		}

		return entryNames;
	}


	protected ArchiveEntry createEntry(String entryName) {
		return new WrappedEntry(new ZipEntry(entryName));
	}


	protected OutputStream getArchiveOutputStream() {
		return archiveOutputStream;
	}

	private void extract(ZipInputStream zis, File dest) throws IOException {
		archiveInputStream = zis;
		extract(dest);
	}

	protected InputStream getArchiveInputStream() {
		return archiveInputStream;
	}

	protected ArchiveEntry getNextEntry() throws IOException {
		// Returns null on an instance set up for archiving, which has no input stream.
		if (archiveInputStream == null) return null;
		ZipEntry entry = archiveInputStream.getNextEntry();
		return entry == null ? null : new WrappedEntry(entry);
	}

	/**
	 * Adapts a ZipEntry to the ArchiveEntry interface. The caller must call write before an
	 * entry's data and close after it.
	 */
	private class WrappedEntry extends ArchiveEntry {
		private ZipEntry wrappedEntry;
		private WrappedEntry(ZipEntry wrappedEntry) {
			this.wrappedEntry = wrappedEntry;
		}
		public String getName() { return wrappedEntry.getName(); }
		public void setTime(long time) { wrappedEntry.setTime(time); }
		public long getTime() { return wrappedEntry.getTime(); }
		public void setSize(long size) { wrappedEntry.setSize(size); }
		public long getSize() { return wrappedEntry.getSize(); }
		/**
		 * ZipEntry treats a name ending in "/" as a directory.
		 */
		public boolean isDirectory() { return wrappedEntry.isDirectory(); }
		public void write() throws IOException { archiveOutputStream.putNextEntry(wrappedEntry); }
		public void close() throws IOException { archiveOutputStream.closeEntry(); }
	}

	public static void main(String[] args) {
		// usage calls System.exit, so args[0] is never read when no argument was given.
		if (args.length < 1) usage();

		try {
			if ("list".equalsIgnoreCase(args[0])) mainList(args);
			else if ("parent".equalsIgnoreCase(args[0])) mainParent(args);
			else if ("archive".equalsIgnoreCase(args[0])) mainArchive(args);
			else if ("extract".equalsIgnoreCase(args[0])) mainExtract(args);
			else usage();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void usage() {
		System.err.println("usage:");
		System.err.println("\tZip archive <src dir or file> <root dir> <dest file>");
		System.err.println("\tZip extract <src file> <dest dir>");
		System.err.println("\tZip list <dir or archive>...");
		System.err.println("\tZip parent <dir or file>...");
		System.exit(1);
	}

	private static void mainArchive(String[] args) throws IOException {
		if (args.length != 4) usage();
		File src = new File(args[1]);
		File root = new File(args[2]);
		File dest = new File(args[3]);
		if (dest.isDirectory()) usage();
		// The FileOutputStream is closed together with the zip stream that wraps it.
		archive(src, root, new FileOutputStream(dest), new MyListener("Archiving"));
	}

	private static void mainExtract(String[] args) throws IOException {
		if (args.length != 3) usage();
		File src = new File(args[1]);
		if (!src.isFile()) usage();
		File dest = new File(args[2]);
		if (dest.isFile()) usage();
		// The single & makes mkdirs run even when debug logging is off. mkdirs returns false for a
		// directory that already exists.
		if (!dest.mkdirs() & logger.isDebugEnabled()) logger.debug("'false' returned from File.mkdirs for [" + dest + "], exists [" + dest.exists() + "]");
		// Counting uses up its own stream, so extraction opens the file again.
		System.out.println("Extracting " + countEntries(new FileInputStream(src)) + " directories/files.");
		extract(new FileInputStream(src), dest, new MyListener("Extracting"));
	}

	private static void mainList(String[] args) throws IOException {
		if (args.length < 2) usage();
		for (int j = 1; j < args.length; j++) {
			File file = new File(args[j]).getCanonicalFile();
			System.out.println("\nContents of " + file + ":");
			if (file.isFile()) {
				ZipInputStream zis = null;
				try {
					zis = new ZipInputStream(new FileInputStream(file));
					ZipEntry entry;
					while ((entry = zis.getNextEntry()) != null) {
						// Reading past the entry's data lets ZipInputStream fill in values stored
						// after that data, such as the size, before they are printed.
						zis.closeEntry();
						System.out.println("\t" + entry.getName() + "\t" + new Date(entry.getTime()) + "\t" + entry.getSize());
					}
				} finally {
					try {
						if (zis != null) zis.close();
					} catch (IOException e) {
						logger.warn("failure closing zipped input stream", e);
					}
				}
			} else {
				File[] files = file.listFiles();
				// listFiles returns null for a path that is not a readable directory, and the null
				// check turns that case into an empty listing.
				for (int i = 0; (files != null) && (i < files.length); i++) {
					System.out.println("\t" + files[i]);
				}
			}
		}
	}

	private static void mainParent(String[] args) throws IOException {
		if (args.length < 2) usage();
		for (int j = 1; j < args.length; j++) {
			File file = new File(args[j]);
			// Shows the parent before and after making the path canonical. For "a.txt" the first
			// is null, and the second is the working directory.
			System.out.println("Parent of " + file + " is " + file.getParentFile());
			file = (file).getCanonicalFile();
			System.out.println("Parent of " + file + " is " + file.getParentFile());
		}
	}

	private static class MyListener implements ZipListener {
		private String operation;
		private MyListener(String operation) { this.operation = operation; }
		public void start(long count) { System.out.println(operation + " " + count + " files."); }
		/**
		 * A length of -1, as for a ZipEntry of unknown size, is printed as a directory.
		 */
		public void update(String name, long length) { System.out.println(operation + " " + (length == -1 ? "directory" : (length + "-byte file")) + " " + name); }
	}

}

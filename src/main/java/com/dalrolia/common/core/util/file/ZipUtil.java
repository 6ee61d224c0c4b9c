/*
 * Extracts each entry of a ZIP file under a target directory, creating parent directories as
 * needed and overwriting files already there. An entry whose path would resolve outside the
 * directory stops the extraction with an IOException.
 */
package com.dalrolia.common.core.util.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZIP file helpers.
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * Extracts the ZIP file into the directory, replacing the files it holds already.
	 */
	public static void uncompressFile(String zipFileName, String directoryName) throws IOException {
		File directory = new File(directoryName).getCanonicalFile();
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName)));
		try {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(directory, entry.getName()).getCanonicalFile();
				// Canonical paths resolve "..", so with directory /data/out an entry "../etc/x"
				// becomes /data/etc/x and is refused. Path.startsWith compares whole names, so
				// /data/outside does not count as inside /data/out. Files extracted before the
				// refused entry stay on disk.
				if (!file.toPath().startsWith(directory.toPath())) {
					throw new IOException("ZIP entry " + entry.getName() + " lies outside " + directory);
				}
				if (entry.isDirectory()) {
					mkdirs(file);
					continue;
				}
				mkdirs(file.getParentFile());
				OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out, buffer);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	private static void mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create the directory " + dir);
		}
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		// read returns -1 at the end of the current entry, not of the whole file, and the same
		// buffer is reused for every entry.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}
}

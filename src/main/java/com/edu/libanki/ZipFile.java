/*
 * Writes a zip archive on disk: the constructor opens the output file, each write or writeStr call
 * adds one complete entry by streaming its source through writeEntry, and close finishes the
 * archive. All entries share the one open archive stream, so every entry must be added before
 * close is called.
 */
package com.edu.libanki;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import timber.log.Timber;

/**
 * Convenience class that writes a zip file.
 */
class ZipFile {

	private static final int BUFFER_SIZE = 1024;

	private ZipArchiveOutputStream mZos;



	public ZipFile(String path) throws FileNotFoundException {
		mZos = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
	}


	/**
	 * Opens the entry, copies 1024-byte chunks until read returns -1, then closes the entry. The
	 * finally block closes the source even when copying fails, so callers never close it
	 * themselves.
	 */
	private void writeEntry(BufferedInputStream in, ZipArchiveEntry zipEntry) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];

		try {
			mZos.putArchiveEntry(zipEntry);
			int len;
			while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				mZos.write(buffer, 0, len);
			}
			mZos.closeArchiveEntry();
		} finally {
			in.close();
		}
	}


	public void close() {
		try {
			mZos.close();
		} catch (IOException e) {
			Timber.w(e);
			// Logs the failure and rethrows it unchecked, so callers of close need no
			// checked-exception handling.
			throw new UncheckedIOException(e);
		}
	}


	/** Writes the file at the given path into the zip under the given name. */
	public void write(String path, String filename) throws IOException {
		BufferedInputStream origin = new BufferedInputStream(new FileInputStream(path), BUFFER_SIZE);
		writeEntry(origin, new ZipArchiveEntry(filename));
	}


	/** Creates a file with the given filename and writes fileContent to it. */
	public void writeStr(String filename, String fileContent) throws IOException {
		// getBytes uses the platform default charset, so the stored bytes depend on the device.
		ByteArrayInputStream is = new ByteArrayInputStream(fileContent.getBytes());
		BufferedInputStream origin = new BufferedInputStream(is, BUFFER_SIZE);
		writeEntry(origin, new ZipArchiveEntry(filename));
	}
}

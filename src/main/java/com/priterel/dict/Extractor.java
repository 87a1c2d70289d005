/*
 * Runs on an AsyncTask background thread. It reads each stream as a zip archive and writes its
 * entries under the folder, creating directories as needed. The marker file is created only after
 * all streams unzip without an IOException. On an IOException the trace is printed, the remaining
 * streams are skipped and no marker is made.
 */
package com.priterel.dict;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips each stream into the folder, then creates the marker file that tells the download is
 * complete.
 */
public class Extractor extends AsyncTask<InputStream, Void, Void> {
	private final File folder;
	private final String marker;

	public Extractor(File folder, String marker) {
		this.folder = folder;
		this.marker = marker;
	}

	@Override
	protected Void doInBackground(InputStream... streams) {
		try {
			for (InputStream is : streams) {
				unzip(is);
			}
			// createNewFile leaves an existing marker as it is and returns false.
			new File(folder, marker).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void unzip(InputStream is) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		try {
			byte[] buff = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made here, because an entry's directory entry may come later
				// or be absent.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int r;
					// For a ZipInputStream, read returns -1 at the end of the current entry, so
					// this loop copies exactly one entry.
					while ((r = zis.read(buff)) > 0) {
						out.write(buff, 0, r);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			// Closing the ZipInputStream closes the caller's stream as well.
			zis.close();
		}
	}
}

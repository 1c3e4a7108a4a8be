/*
 * Gives other apps read-only access to files in RadioController.recordingsDir, found by the URI's
 * last path segment. Every entry point resolves the name through file(), which either returns an
 * existing plain file or throws. openFile streams the file, and query reports its display name and
 * size. Insert, delete and update change nothing.
 */
package org.cyvilio.clientdemo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the recordings dir to other apps by file name. Read-only, and only
 * for plain names of files that exist.
 */
public class RecordingsProvider extends ContentProvider {
	private File file(Uri uri) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		// Names containing "/" or starting with "." are rejected, which excludes ".." and hidden
		// files.
		if (name == null || name.contains("/") || name.startsWith("."))
			throw new FileNotFoundException(String.valueOf(uri));
		File f = new File(RadioController.recordingsDir(getContext()), name);
		if (!f.isFile()) throw new FileNotFoundException(f.getName());
		return f;
	}

	@Override public boolean onCreate() { return true; }

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// Only the exact mode "r" is accepted, so "w", "rw" and "rwt" all fail.
		if (!"r".equals(mode)) throw new FileNotFoundException("read only");
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Every URI is reported as audio/wav, whatever the file name.
	 */
	@Override public String getType(Uri uri) { return "audio/wav"; }

	@Override public Cursor query(Uri uri, String[] proj, String sel,
			String[] args, String sort) {
		try {
			File f = file(uri);
			MatrixCursor c = new MatrixCursor(
					new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {f.getName(), f.length()});
			return c;
		} catch (FileNotFoundException e) {
			// A name that cannot be resolved gives a null cursor instead of an exception.
			return null;
		}
	}

	@Override public Uri insert(Uri u, ContentValues v) { return null; }
	@Override public int delete(Uri u, String s, String[] a) { return 0; }
	@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

/*
 * Static helpers for the app's private files directory and for a named folder on external storage.
 * Text goes through UTF-8 in both directions, and the byte loader and external loader share
 * readAll, which drains a stream into memory and always closes it. Failures surface three ways:
 * some methods throw IOException, one returns a TError, and the loaders return null or an empty
 * string.
 */
package id.co.raltatec.android.common;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers. Names without a folder are files in the app's internal files directory; the
 * external ones live in a folder of the external storage.
 */
public final class NFileUtils {

	private static final String KTag = "NFileUtils";

	private NFileUtils() {

	}

	/**
	 * Internal files whose whole name matches the pattern, sorted by the comparator when one is
	 * given. Never null.
	 */
	public static File[] FilterFiles(Context aContext, String aRegex, Comparator<File> aSorter) {
		List<File> result = new ArrayList<File>();
		File[] all = aContext.getFilesDir().listFiles();
		if (all != null) {
			for (File f : all) {
				// matches tests the whole name, so the pattern "log_\d+\.txt" takes log_12.txt but
				// not log_12.txt.bak; directories are skipped.
				if (f.isFile() && f.getName().matches(aRegex)) {
					result.add(f);
				}
			}
		}
		File[] files = result.toArray(new File[0]);
		if (aSorter != null) {
			Arrays.sort(files, aSorter);
		}
		return files;
	}

	public static boolean IsExist(Context aContext, String aName) {
		return aContext.getFileStreamPath(aName).isFile();
	}

	public static boolean RenameFileInInternalStorage(Context aContext, String aFrom, String aTo) {
		// Both names resolve inside the files directory, and the result is whatever File.renameTo
		// reports, false when the source is absent.
		return aContext.getFileStreamPath(aFrom).renameTo(aContext.getFileStreamPath(aTo));
	}

	public static boolean DeleteFromInternalStorage(Context aContext, String aName) {
		return aContext.deleteFile(aName);
	}

	/**
	 * @return the size in bytes, 0 when the file does not exist.
	 */
	public static long GetFileSize(Context aContext, String aName) {
		File f = aContext.getFileStreamPath(aName);
		return f.exists() ? f.length() : 0;
	}

	public static void SaveToInternalStorage(Context aContext, String aName, String aText, boolean aAppend) throws IOException {
		// MODE_APPEND adds to the end of an existing file; MODE_PRIVATE replaces its contents.
		FileOutputStream out = aContext.openFileOutput(aName, aAppend ? Context.MODE_APPEND : Context.MODE_PRIVATE);
		try {
			out.write(aText.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static TError SaveByteArrayToInternal(Context aContext, byte[] aData, String aName) {
		try {
			FileOutputStream out = aContext.openFileOutput(aName, Context.MODE_PRIVATE);
			try {
				out.write(aData);
			} finally {
				out.close();
			}
			return TError.KErrNone;
		} catch (IOException e) {
			// The exception is logged and swallowed, so callers see only KErrGeneral.
			NLog.e(KTag, "SaveByteArrayToInternal - " + e.getMessage());
			return TError.KErrGeneral;
		}
	}

	/**
	 * @return the file's bytes, null when it cannot be read.
	 */
	public static byte[] LoadByteArrayFromInternal(Context aContext, String aName) {
		try {
			// openFileInput throws FileNotFoundException for a missing file; that is an
			// IOException, so a missing file also gives null.
			return readAll(aContext.openFileInput(aName));
		} catch (IOException e) {
			return null;
		}
	}

	public static void SaveToExternalStorage(String aFolder, String aName, String aText, boolean aAppend) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), aFolder);
		// The folder is created together with any missing parents; if it is not already a
		// directory and creation fails, the write is abandoned with IOException.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		FileOutputStream out = new FileOutputStream(new File(folder, aName), aAppend);
		try {
			out.write(aText.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * @return the file's text, or the literal "" when it cannot be read.
	 */
	public static String LoadFromExternalStorage(String aFolder, String aName) {
		try {
			File folder = new File(Environment.getExternalStorageDirectory(), aFolder);
			// A missing folder or file raises FileNotFoundException, which is caught below, so
			// callers cannot tell an absent file from an empty one.
			return new String(readAll(new FileInputStream(new File(folder, aName))), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private static byte[] readAll(InputStream aIn) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 only at end of stream; any count up to 4096 is copied, so a
			// 10000-byte file takes reads of 4096, 4096 and 1808.
			while ((n = aIn.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			aIn.close();
		}
	}
}

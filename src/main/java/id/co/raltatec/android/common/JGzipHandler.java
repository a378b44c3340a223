package id.co.raltatec.android.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *
 * This class provides the Compression and Decompression
 * functionality.
 */
public class JGzipHandler {

	/**
	 * This method is used to Compress the given data.
	 *
	 * @param msg
	 *            Byte Array which is to be compressed
	 * @return Compressed Byte Array after Gzip compression
	 *         (OR) null in case of failure
	 */
	public static byte[] Compress(byte[] msg) {

		// Returns null when the stream cannot be set up, when writing fails or when closing fails,
		// so callers get a complete gzip result or nothing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gos = null;
		try {
			gos = new GZIPOutputStream(baos);
		} catch (IOException e1) {
			return null;
		}

		try {
			gos.write(msg);
		} catch (IOException e) {
			try {
				gos.close();
			} catch (IOException e1) {
				// unlikely
			}
			return null;
		}
		try {
			// Closing finishes the deflater and writes the gzip trailer. Reading baos before this
			// would give a truncated stream that cannot be decompressed.
			gos.close();
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * This method is used to Decompress the given Gzip compressed data.
	 *
	 * @param compressedMsg
	 *            Byte Array which is to be Decompressed
	 * @return Decompressed Byte Array of the given Compressed byte array
	 *         (OR) null in case of failure
	 */
	public static byte[] Decompress(byte[] compressedMsg) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(compressedMsg);
		byte[] buffer = new byte[256];
		int len = -1;
		GZIPInputStream gis = null;
		try {
			// The constructor reads the gzip header here, so input without a valid header returns
			// null before any data is read.
			gis = new GZIPInputStream(bais);
		} catch (IOException e1) {
			return null;
		}

		do {
			buffer = stdc.memset(buffer, 0, buffer.length);
			len = -1;
			try {
				len = gis.read(buffer);
			} catch (IOException e) {
				// Corrupt or truncated data returns null, not the bytes decoded so far.
				return null;
			}
			if (len > 0) {
				baos.write(buffer, 0, len);
			} else {
				break;
			}
		} while (true);
		try {
			gis.close();
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}

}

package id.co.raltatec.android.log;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;

/**
 * Singleton that caches logging settings read from manifest metadata.
 */
public final class LogConfig extends ManifestReader {

	private static final String PACKAGE_NAME = "id.co.raltatec.android.log";

	private static final String DEBUG_STATE = "is_debug";

	//singleton instance
	private static LogConfig sInstance;

	private Context mContext;

	private Boolean mDebugState = null;

	//Singleton constructor
	private LogConfig(Context aContext) {
		mContext = aContext;
	}

	/**
	 * Every call rebinds the context, but the cached flag is kept.
	 */
	public static LogConfig getInstance(Context aContext) {
		if (sInstance == null) {
			sInstance = new LogConfig(aContext);
		}

		sInstance.mContext = aContext;

		return sInstance;
	}

	/** Reads from AndroidManifest.xml to determine if logging is on or not. **/
	public boolean getDebugState() {
		// Read once from the key "id.co.raltatec.android.log.is_debug"; later calls return the
		// cached value.
		if (mDebugState == null) {
			mDebugState = getBoolean(mContext, PACKAGE_NAME + "." + DEBUG_STATE);
		}
		return mDebugState;
	}

}

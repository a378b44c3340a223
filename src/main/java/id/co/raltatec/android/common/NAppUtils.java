/*
 * Static helpers that report device, display, version and signing details for the running app from
 * an Android Context. The package name, version code and version name are cached in static fields
 * after the first successful lookup, so later calls return the cached value whatever Context is
 * passed. The remaining methods query the system afresh on every call.
 */
package id.co.raltatec.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the application general information class.
 */
public final class NAppUtils {
	
	private static final String KTag = "NAppUtils";
	
	/**
	 * Filled by the first call to GetPackageName and reused afterwards.
	 */
	private static String mPackageName = null;

	/**
	 * -1 marks "not yet read"; a failed lookup leaves it at -1, so the next call tries the package
	 * manager again.
	 */
	private static int mVersionCode = -1;

	private static String mVersionName = null;

	private NAppUtils() {

	}

	public static String GetAndroidId(Context aContext) {
		return android.provider.Settings.Secure.getString(
			aContext.getContentResolver(),
			android.provider.Settings.Secure.ANDROID_ID
		);
	}

	public static String GetDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static int GetOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String GetPackageName(Context aContext) {
		if (mPackageName == null) {
			mPackageName = aContext.getPackageName();
		}
		return mPackageName;
	}

	public static int GetVersionCode(Context aContext) {
		// The cache is only trusted once a real version code has been stored, so the lookup
		// repeats while the value is still -1.
		if (mVersionCode == -1) {
			PackageInfo pInfo;
			try {
				pInfo = aContext.getPackageManager()
					.getPackageInfo(aContext.getPackageName(), 0);
				if (pInfo != null) {
					mVersionCode = pInfo.versionCode;
				}
			} catch (PackageManager.NameNotFoundException e) {
				mVersionCode = -1;
			}
		}
		return mVersionCode;
	}

	public static String GetVersionName(Context aContext) {
		// A package whose versionName is null keeps this field null, so every call repeats the
		// lookup.
		if (mVersionName == null) {
			PackageInfo pInfo = null;
			try {
				pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
				if (pInfo != null) {
					mVersionName = pInfo.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				mVersionName = null;
			}
		}
		return mVersionName;
	}

	public static Point GetDisplayResolution(Context aContext) {
		final WindowManager wm = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
		final Point         p  = new Point();

		wm.getDefaultDisplay().getSize(p);

		return p;
	}

	public static Point GetDisplayResolution(Activity aActivity) {
		final Point p = new Point();

		aActivity.getWindowManager().getDefaultDisplay().getSize(p);

		return p;
	}

	public static String GetScreenDpi(Context aContext) {
		// Stays empty for any density other than the five handled below; for example, a densityDpi
		// of 420 returns "".
		String              densityName = "";
		DisplayMetrics      dm  = aContext.getResources().getDisplayMetrics();
		int                 den = dm.densityDpi;

		switch(den) {
			case DisplayMetrics.DENSITY_LOW:
				densityName = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityName = "mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityName = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityName = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityName = "xxhdpi";
				break;
	
			default:
				break;
		}
	
		return densityName;
	}

	public static List<String> GetKeyHash(Context aContext) {
		List<String> hashList = null;
		// Any exception in the lookup or hashing discards the whole list and the method returns
		// null rather than a partial result.
		try {
			PackageInfo info = aContext.getPackageManager().getPackageInfo(
				GetPackageName(aContext),
				PackageManager.GET_SIGNATURES
			);

			hashList = new ArrayList<String>(info.signatures.length);

			// One entry is added per signature, in the order the package manager lists them: the
			// SHA digest of the signature bytes, encoded with Base64.DEFAULT, which ends each
			// string with a newline.
			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());

				String message = Base64.encodeToString(md.digest(),Base64.DEFAULT);

				hashList.add(message);
			}
		}
		catch (Exception e) {
			hashList = null;
		}

		return hashList;
	}
}

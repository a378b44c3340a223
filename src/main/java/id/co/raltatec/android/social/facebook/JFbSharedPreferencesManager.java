/*
 * Stores the Facebook access token in a private SharedPreferences file behind one shared instance;
 * getInstance rebinds that instance to the caller's Context, and an empty string stands for no
 * token.
 */
package id.co.raltatec.android.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class JFbSharedPreferencesManager {

	private static final String KName 				= "id.co.raltatec.android.social.facebook.shared_prefs";
	private static final String KAccessToken		= "id.co.raltatec.android.social.facebook.access_token";
	private static final String KRealName			= "id.co.raltatec.android.social.facebook.real_name";
	
	private static JFbSharedPreferencesManager 		mInstance = null;
	private Context mContext = null;

	private SharedPreferences mSharedPrefs = null;

	private JFbSharedPreferencesManager() {
	}

	private void initL(Context aContext) {
		if (aContext == null) {
			throw new NullPointerException("Context is not ready.");
		}

		mContext = aContext;
		
		mSharedPrefs = mContext.getSharedPreferences(KName, Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns null for a null Context; otherwise it reinitialises the shared instance with this
	 * Context, and if that throws, it clears the instance and returns null.
	 */
	public static JFbSharedPreferencesManager getInstance(Context aContext) {
		if (aContext == null) {
			return null;
		}

		if (mInstance == null) {
			mInstance = new JFbSharedPreferencesManager();
			try {
				mInstance.initL(aContext);
			} catch (Exception e) {
				mInstance = null;
			}
		} else {
			try {
				mInstance.initL(aContext);
			} catch (Exception e) {
				mInstance = null;
			}
		}

		return mInstance;
	}
	
	public void saveAccessToken(String aAccessToken) {
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putString(KAccessToken, aAccessToken);
		editor.apply();
	}
	
	/**
	 * Gives "" when no token was saved and null if the read throws, so callers can see either
	 * value.
	 */
	public String loadAccessToken() {
		try {
			return mSharedPrefs.getString(KAccessToken, "");
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Stores "" rather than removing the key, so loadAccessToken then returns the same "" as when
	 * nothing was ever saved.
	 */
	public void clearAccessToken() {
		saveAccessToken("");
	}
}

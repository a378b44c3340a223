/*
 * Persists analytics state in one private SharedPreferences file. That state covers user
 * attributes keyed by the UserAttributes enum, device and SDK details, activation, mission and
 * update timestamps, and once-only markers for first install and first top-up. A single
 * process-wide instance, created by the first getInstance call with a non-null context, serves
 * every caller. Writers stage values on an editor and call apply, which updates the in-memory
 * store at once and writes to disk in the background. Readers fall back to fixed defaults (-1,
 * empty string, false) when a key is missing.
 */
package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import id.co.raltatec.android.common.NLog;

import java.util.Map;

/**
 * Every method reopens the file by PREF_NAME instead of keeping a SharedPreferences field.
 * Context.getSharedPreferences returns one cached instance per name within a process, so each
 * method sees the others' applied writes immediately.
 */
public class SharedPreferenceManager {

    /*
     * constants
     */
    public static final String TAG = "SharedPreferenceManager";

    /**
     * User attributes and the fixed keys below share this file; clearUserAttributes removes only
     * UserAttributes keys, so the fixed keys survive a clear.
     */
    private static final String PREF_NAME = "id.co.raltatec.android.analytics";
    private static final String MISSION_TIMESTAMP = "MISSION_TIMESTAMP";
    private static final String UPDATE_TIMESTAMP = "UPDATE_TIMESTAMP";
    /**
     * Prefix of the per-user top-up marker; hasTopup appends a dot and the user id, giving
     * TOPUP.42 for user 42.
     */
    private static final String TOPUP = "TOPUP";
    /**
     * isFirstInstall checks only whether this key exists, never the value stored under it.
     */
    private static final String KEY_INSTALLED = "INSTALLED_KEY";
    private static final String VALUE_INSTALLED = "VALUE_INSTALLED";

    private static final String APP_ACTIVATE_TIMESTAMP = "APP_ACTIVATE_TIMESTAMP";
    private static final String APP_DEACTIVATE_TIMESTAMP = "APP_DEACTIVATE_TIMESTAMP";
    private static final String USER_ACTIVATE_TIMESTAMP = "USER_ACTIVATE_TIMESTAMP";
    private static final String USER_ACTIVATE_STATE = "USER_ACTIVATE_STATE";
    private static final String SDK_VER_CODE = "SDK_VER_CODE";
    private static final String SDK_VER_NAME = "SDK_VER_NAME";
    private static final String DEVICE_ADV_ID = "DEVICE_ADV_ID";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String GEO_CITY = "GEO_CITY";
    private static final String GEO_COUNTRY = "GEO_COUNTRY";

    /**
     * Context used to open the file; it is the one passed to the first getInstance call that
     * created the instance.
     */
    private Context mContext;

    private static SharedPreferenceManager instance;

    /**
     * Returns null for a null context without creating or touching the instance. Otherwise the
     * first call creates the instance, and every later call returns that same object and ignores
     * the context it is given.
     */
    public static SharedPreferenceManager getInstance(Context context){
        if(context == null){
            return null;
        }
        if(instance == null){
            instance = new SharedPreferenceManager(context);
        }
        return instance;
    }

    private SharedPreferenceManager(Context context) {
        this.mContext = context;
    }

    /**
     * Copies each UserAttributes key present in the file into a new Bundle, keeping the stored
     * type by matching the value's exact class. A stored value of any other class, such as a
     * string set, is left out, and keys that are not UserAttributes names are never copied. An
     * attribute saved from a Double comes back as a Float, because saveUserAttributes stores it
     * with putFloat.
     */
    public Bundle getUserAttributes() {
        NLog.d(TAG, "getUserAttributes() Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Map<String,?> keys = preferences.getAll();
        Bundle userAttributes = new Bundle();

        for (UserAttributes bundleKey : UserAttributes.values()) {
            if (preferences.contains(bundleKey.toString())) {
                if (keys.get(bundleKey.toString()).getClass().equals(String.class)) {
                    userAttributes.putString(bundleKey.toString(), keys.get(bundleKey.toString()).toString());
                } else if (keys.get(bundleKey.toString()).getClass().equals(Integer.class)) {
                    userAttributes.putInt(bundleKey.toString(), (int)keys.get(bundleKey.toString()));
                } else if (keys.get(bundleKey.toString()).getClass().equals(Long.class)) {
                    userAttributes.putLong(bundleKey.toString(), (long)keys.get(bundleKey.toString()));
                } else if (keys.get(bundleKey.toString()).getClass().equals(Float.class)) {
                    userAttributes.putFloat(bundleKey.toString(), (float)keys.get(bundleKey.toString()));
                } else if (keys.get(bundleKey.toString()).getClass().equals(Double.class)) {
                    userAttributes.putDouble(bundleKey.toString(), (double)keys.get(bundleKey.toString()));
                } else if (keys.get(bundleKey.toString()).getClass().equals(Boolean.class)) {
                    userAttributes.putBoolean(bundleKey.toString(), (boolean)keys.get(bundleKey.toString()));
                }
            }
        }

        // A -1 or null in this log line means the attribute is absent or held under a type other
        // than the one the Bundle getter asks for, since Bundle getters then return the default.
        NLog.d(TAG, String.format("getUserAttribute: id: %s,  user_name: %s, email: %s, product_id: %s",
                userAttributes.getLong(UserAttributes.USER_ID.toString(), -1),
                userAttributes.getString(UserAttributes.USER_NAME.toString(), null),
                userAttributes.getString(UserAttributes.USER_EMAIL.toString(), null),
                userAttributes.getLong(UserAttributes.PRODUCT_ID.toString(), -1)));

        return userAttributes;
    }

    /**
     * Merges the Bundle into the file, looking only at UserAttributes keys. Keys absent from the
     * Bundle or mapped to null keep their stored value, and present ones are overwritten. Any
     * class not handled by the branches, such as a String or a Short, is stored as its toString
     * text.
     */
    public void saveUserAttributes(Bundle userAttributeBundle) {
        NLog.d(TAG, "saveUserAttributes(userAttributeBundle) Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        for (UserAttributes bundleKey : UserAttributes.values()) {
            if(userAttributeBundle.containsKey(bundleKey.toString())) {
                Object userAttrValue = userAttributeBundle.get(bundleKey.toString());
                if (userAttrValue != null) {
                    if (userAttrValue instanceof Integer) {
                        Log.d(TAG, "saveUserAttributes Integer: " + bundleKey.toString() + " - " + userAttrValue.toString());
                        editor.putInt(bundleKey.toString(), (int) userAttrValue);
                    } else if (userAttrValue instanceof Long) {
                        Log.d(TAG, "saveUserAttributes Long: " + bundleKey.toString() + " - " + userAttrValue.toString());
                        editor.putLong(bundleKey.toString(), (long) userAttrValue);
                    } else if (userAttrValue instanceof Float || userAttrValue instanceof Double) {
                        Log.d(TAG, "saveUserAttributes Float / Double: " + bundleKey.toString() + " - " + userAttrValue.toString());
                        editor.putFloat(bundleKey.toString(), ((Number) userAttrValue).floatValue());
                    } else if (userAttrValue instanceof Boolean) {
                        Log.d(TAG, "saveUserAttributes Boolean: " + bundleKey.toString() + " - " + userAttrValue.toString());
                        editor.putBoolean(bundleKey.toString(), (boolean) userAttrValue);
                    } else {
                        Log.d(TAG, "saveUserAttributes strings: " + bundleKey.toString() + " - " + userAttrValue.toString());
                        editor.putString(bundleKey.toString(), userAttrValue.toString());
                    }
                }
            }
        }

        // All puts go in one apply, so readers in this process see the whole batch at once.
        editor.apply();
    }

    /**
     * Removes only UserAttributes keys; timestamps, device details and the install and top-up
     * markers stay. The containsKey check keeps removals from being staged for keys that were
     * never saved.
     */
    public void clearUserAttributes() {
        NLog.d(TAG, "clearUserAttributes() Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String,?> keys = preferences.getAll();

        for (UserAttributes bundleKey : UserAttributes.values()) {
            if (keys.containsKey(bundleKey.toString())) {
                editor.remove(bundleKey.toString());
            }
        }
        editor.apply();
    }

    /**
     * Test-and-set: returns true only when the marker is absent, and writes it in the same call.
     * The first call after a fresh install or cleared app data returns true, and every later call
     * returns false, even within the same session. Callers that need the answer more than once
     * must keep the first result.
     */
    public boolean isFirstInstall() {
        NLog.d(TAG, "isFirstInstall() Called");

        SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (preferences.contains(KEY_INSTALLED)) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_INSTALLED,VALUE_INSTALLED);
        editor.apply();

        return true;
    }

    public void saveMissionStartTime(long missionStartTime) {
        NLog.d(TAG, "saveMissionStart(timestamp) Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(MISSION_TIMESTAMP, missionStartTime);
        editor.apply();
    }

    /**
     * Returns -1 when no mission start time has been saved.
     */
    public long loadMissionStartTime() {
        NLog.d(TAG, "loadMissionStart() Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(MISSION_TIMESTAMP, -1);
    }

    public void saveUpdateStartTime(long updateStartTime) {
        NLog.d(TAG, "saveUpdateStart(timestamp) Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(UPDATE_TIMESTAMP, updateStartTime);
        editor.apply();
    }

    /**
     * Returns -1 when no update start time has been saved.
     */
    public long loadUpdateStartTime() {
        NLog.d(TAG, "loadUpdateCompleteTime() Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(UPDATE_TIMESTAMP, -1);
    }

    /**
     * Another test-and-set, scoped per user. With user id 42 the marker is TOPUP.42: the first
     * call for that user returns false and records the marker, and later calls return true. When
     * no USER_ID attribute is saved, getLong yields -1 and the method returns true without writing
     * anything.
     */
    public boolean hasTopup() {
        NLog.d(TAG, "hasTopup() Called");

        SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long userId = getLong(UserAttributes.USER_ID.toString());
        if (userId == -1) {
            NLog.e(TAG, "User attributes has not been saved yet");
            return true;
        }
        String topupKey = TOPUP + "." + userId;

        if (preferences.contains(topupKey)) {
            return true;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(topupKey,true);
        editor.apply();

        return false;
    }

    /**
     * Overwrites all six values in one apply. Passing null to putString removes that key, after
     * which its getter returns the empty string.
     */
    public void setAdditionalAttribute(
            int sdkVerCode,
            String sdkVerName,
            String advertisingId,
            String deviceId,
            String geoCity,
            String geoCountry) {
        NLog.d(TAG, "setAdditionalAttribute() Called");

        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Stored as an int; getSdkVerCode reads it back through getLong, which widens it to a
        // long.
        editor.putInt(SDK_VER_CODE, sdkVerCode);
        editor.putString(SDK_VER_NAME, sdkVerName);
        editor.putString(DEVICE_ADV_ID, advertisingId);
        editor.putString(DEVICE_ID, deviceId);
        editor.putString(GEO_CITY, geoCity);
        editor.putString(GEO_COUNTRY, geoCountry);

        editor.apply();
    }

    public void setAppActivateTime(long timestamp) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(APP_ACTIVATE_TIMESTAMP, timestamp);
        editor.apply();
    }

    public Long getAppActivateTime() {
        return getLong(APP_ACTIVATE_TIMESTAMP);
    }

    public void setAppDeactivateTime(long timestamp) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(APP_DEACTIVATE_TIMESTAMP, timestamp);
        editor.apply();
    }

    /**
     * Stores 0 rather than removing the key, so after a reset getAppDeactivateTime returns 0,
     * while -1 still means the time was never saved.
     */
    public void resetAppDeactivateTime() {
        setAppDeactivateTime(0);
    }

    public Long getAppDeactivateTime() {
        return getLong(APP_DEACTIVATE_TIMESTAMP);
    }

    public void setUserActivateTime(long timestamp) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(USER_ACTIVATE_TIMESTAMP, timestamp);
        editor.apply();
    }

    /**
     * As with the deactivate time, 0 marks a reset and -1 marks a value that was never saved.
     */
    public void resetUserActivateTime() {
        setUserActivateTime(0);
    }

    public Long getUserActivateTime() {
        return getLong(USER_ACTIVATE_TIMESTAMP);
    }

    /**
     * Reads the GAME_SERVER_ID user attribute through getLong, so an int or a long value comes
     * back as a Long and a missing one as -1.
     */
    public Long getUserServerId() {
        return getLong(UserAttributes.GAME_SERVER_ID.toString());
    }

    public void setUserActivateState(boolean state) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(USER_ACTIVATE_STATE, state);
        editor.apply();
    }

    /**
     * Returns false both when the state was saved as false and when it was never saved.
     */
    public Boolean getUserActivateState() {
        return getBoolean(USER_ACTIVATE_STATE);
    }

    /**
     * A stored code of 7 gives "7". With no code saved, the result is "" rather than "-1", because
     * contains is checked before getLong.
     */
    public String getSdkVerCode() {
        return contains(SDK_VER_CODE) ? Long.toString(getLong(SDK_VER_CODE)) : "";
    }

    public String getSdkVerName() {
        return getString(SDK_VER_NAME);
    }

    public String getAdvertisingId() {
        return getString(DEVICE_ADV_ID);
    }

    public String getDeviceId() { return getString(DEVICE_ID); }

    public String getGeoCity() {
        return getString(GEO_CITY);
    }

    public String getGeoCountry() {
        return getString(GEO_COUNTRY);
    }

    /**
     * Missing keys, including keys removed by a null putString, read as the empty string; a key
     * holding a non-string makes getString throw ClassCastException.
     */
    public String getString(String key) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * Returns -1 for a missing key, which cannot be told apart from a stored -1.
     */
    public Float getFloat(String key) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getFloat(key, -1);
    }

    /**
     * Returns -1 for a missing key. The getAll lookup sees the stored object's real class, so only
     * an int is widened here; any other non-long value still reaches getLong, which throws
     * ClassCastException.
     */
    public Long getLong(String key) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An int, which saveUserAttributes keeps for an Integer in the Bundle, reads as a long too.
        Object value = preferences.getAll().get(key);
        return value instanceof Integer ? (long) (int) value : preferences.getLong(key, -1);
    }

    /**
     * Returns false for a missing key.
     */
    public Boolean getBoolean(String key) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public boolean contains(String key) {
        final SharedPreferences preferences = this.mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }
}

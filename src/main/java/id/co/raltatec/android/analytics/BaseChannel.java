/*
 * Gives analytics channels a shared base: subclasses must supply the six log overloads and inherit
 * empty lifecycle, push, flush and state hooks that they may override. The mapping helpers turn
 * event names, parameter keys and Bundles into the forms a channel's backend takes: a Bundle, a
 * Map, a JSONObject or a string map. Every helper sends its keys through mapEventParam, so
 * overriding the TEventParam overload renames keys in all output forms at once. Event names work
 * the same way through mapEventName.
 */
package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseChannel implements IChannel {

    private static final String TAG = "BaseChannel";

    /**
     * Both arguments are ignored at this level, so any setup that needs them belongs in the
     * subclass constructor.
     */
    public BaseChannel(Context context, Bundle parameter) {
    }

    /**
     * Known names go to the TEvent overload, which is the hook a subclass overrides to rename
     * events.
     */
    protected String mapEventName(String eventName){
        TEvent e = TEvent.fromString(eventName);
        // if null, meaning eventName is not part of default EventName
        // so just keep the inputted eventName
        if (e != null) {
            return mapEventName(e);
        }
        // else
        return eventName;
    }

    /**
     * The string overload delegates here, so overriding this one method changes both entry points.
     */
    protected String mapEventName(TEvent event){
        return event.toString();
    }

    protected String mapEventParam(String param) {
        TEventParam p = TEventParam.fromString(param);
        // if null, meaning param is not part of default EventParam
        // so just keep the inputted param
        if (p != null) {
            return mapEventParam(p);
        }
        return param;
    }

    /**
     * The string overload delegates here for known keys, so overriding this renames keys in every
     * mapBundle helper.
     */
    protected String mapEventParam(TEventParam param) {
        return param.toString();
    }

    /**
     * Null becomes an empty string. Object arrays are expanded element by element, e.g. {"a", "b"}
     * gives "[a, b]". Anything else uses its own toString, e.g. 3.5 gives "3.5".
     */
    protected String mapEventParamValue(Object val) {
        String paramValue = "";
        if (val == null) {
            paramValue = "";
        } else if (val instanceof Object[]) {
            paramValue = Arrays.toString((Object[])val);
        } else {
            paramValue = val.toString();
        }

        return paramValue;
    }

    /**
     * params must not be null, since its keys are read with no check. Integer, Long, Double, Float
     * and Boolean values keep their type. Any other value is stored as its string, e.g. a Short 5
     * becomes "5", and a null value becomes an empty string. If two keys map to the same name,
     * only the one written last remains.
     */
    protected Bundle mapBundle(Bundle params) {
        Bundle mappedParams = new Bundle();
        for (String key : params.keySet()) {
            String mappedKey = mapEventParam(key);
            Object val = params.get(key);
            if (val instanceof Integer) {
                mappedParams.putInt(mappedKey, (int) val);
            } else if (val instanceof Long) {
                mappedParams.putLong(mappedKey, (long)val);
            } else if (val instanceof Double) {
                mappedParams.putDouble(mappedKey, (double)val);
            } else if (val instanceof Float) {
                mappedParams.putFloat(mappedKey, (float)val);
            } else if (val instanceof Boolean) {
                mappedParams.putBoolean(mappedKey, (boolean)val);
            } else {
                mappedParams.putString(mappedKey, val != null ? val.toString() : "");
            }
        }
        return mappedParams;
    }
    protected Map<String, Object> mapBundleToMap(Bundle params) {
        return mapBundleToMap(params, false);
    }


    /**
     * Unless skipLabel is true, the label entry is left out of the map. The caller's Bundle, which
     * EventLogger hands to every channel, keeps it. Null input gives null.
     */
    protected Map<String, Object> mapBundleToMap(Bundle params, boolean skipLabel) {
        if (params == null) {
            return null;
        }
        if (!skipLabel) {
            params = new Bundle(params);
            params.remove(TEventParam.KLabel.toString());
        }

        Map<String, Object> mappedParams = new HashMap<>();

        // Empty strings are dropped, but null and all non-string values are kept, e.g. {a:"",
        // b:null, c:2} yields {b=null, c=2} under the mapped keys.
        for (String key : params.keySet()) {
            String mappedKey = mapEventParam(key);
            Object value = params.get(key);
            if (value instanceof String) {
                if (!((String)value).isEmpty()) {
                    mappedParams.put(mappedKey, value);
                }
            } else {
                mappedParams.put(mappedKey, value);
            }
        }
        return mappedParams;
    }

    protected JSONObject mapBundleToJSONObject(Bundle params) {
        if (params == null) {
            return null;
        }

        JSONObject results = new JSONObject();
        String paramKey;
        Object paramValue;
        for (String key : params.keySet()) {
            paramKey = mapEventParam(key);
            paramValue = params.get(key);
            // org.json's put throws for NaN or infinite numbers and removes the key when the value
            // is null. Such entries are therefore absent from the result, and the rest of the
            // object is still built.
            try {
                results.put(paramKey, paramValue);
            } catch (JSONException e) {
                // Error logging into json data
            }
        }
        return results;
    }

    protected Map<String, String> mapBundleToStringMap(Bundle params) {
        if (params == null) {
            return null;
        }

        // Unlike mapBundleToMap, this keeps empty strings and the label entry, and nulls become
        // empty strings through mapEventParamValue.
        Map<String, String> mappedParams = new HashMap<>();
        for (String key : params.keySet()) {
            String mappedKey = mapEventParam(key);
            Object val = params.get(key);
            mappedParams.put(mappedKey, mapEventParamValue(val));
        }
        return mappedParams;
    }

    @Override
    public void activate(Context applicationContext, double duration) {
        // Optional.
    }

    @Override
    public void deactivate(Context applicationContext, double duration) {
        // Optional.
    }


    /**
     * A concrete channel must implement all six log overloads. The base gives no defaults and no
     * delegation between them, e.g. the name-only form does not call the Bundle form.
     */
    @Override
    public abstract void log(Context applicationContext, String eventName);

    @Override
    public abstract void log(Context applicationContext, String eventName, Bundle eventParams);

    @Override
    public abstract void log(Context applicationContext, String eventName, Bundle eventParams, List<Bundle> items);

    @Override
    public abstract void log(Context applicationContext, String eventTokenName, double eventValue);

    @Override
    public abstract void log(Context applicationContext, String eventTokenName, double eventValue, Bundle eventParams);

    @Override
    public abstract void log(Context applicationContext, String eventTokenName, double eventValue, Bundle eventParams, List<Bundle> items);

    /**
     * The hooks from here to onBackPressed do nothing by default, so a channel overrides only
     * those it needs.
     */
    @Override
    public void onStart(Context context) {
        // Optional.
    }

    @Override
    public void onResume(Context context) {
        // Optional.
    }

    @Override
    public void onPause(Context context) {
        // Optional.
    }

    @Override
    public void onStop(Context context) {
        // Optional.
    }

    @Override
    public void onDestroy(Context context) {
        // Optional.
    }

    @Override
    public void onPushNotificationOpen(Context applicationContext, Bundle extras, String analyticsToken) {
        // Optional.
    }

    @Override
    public void flush() {
        // Optional.
    }

    @Override
    public void onSaveInstanceState(Context context, Bundle outState) {
        // Optional.
    }

    @Override
    public void onRestoreInstanceState(Context context, Bundle savedInstanceState) {
        // Optional.
    }

    @Override
    public void onNewIntent(Context context, Intent intent) {
        // Optional.
    }

    @Override
    public void onBackPressed(Context context) {
        // Optional.
    }

    /**
     * Does nothing by default; a channel that records user attributes overrides it.
     */
    public void setUserAttribute(Context applicationContext, Bundle extras) {
        // Optional.
    }

}

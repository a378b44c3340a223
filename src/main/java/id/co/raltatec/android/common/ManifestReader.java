package id.co.raltatec.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Helper class to read data from a manifest file
 *
 */
public class ManifestReader {

	/**
	 * Read value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for 
	 */

    protected static Object readKey(Context context, String key) {
        
    	// Reads the <meta-data> entries of this app's own manifest. A missing bundle, key or
    	// package gives null, so the callers fall back to their defaults.
    	try {
        	ApplicationInfo appInfo =
        			context.getPackageManager().getApplicationInfo(context.getPackageName(),
        					PackageManager.GET_META_DATA);
        	if (appInfo == null) {
        		return null;
        	}
        	Bundle metaData = appInfo.metaData;
        	if (metaData == null) {
        		return null;
        	}
        	// The object keeps the type the manifest value was parsed as: a numeric value can come
        	// back as an Integer or Float rather than a String.
        	return metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }    

    public static Object get(Context context, String key) {
    	return readKey(context, key);
    }

    /**
	 * Read String value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for 
	 */    
    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    /**
	 * Read String value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for 
	 * @param defValue The default value to use if not value was found
	 */    
    public static String getString(Context context, String key, String defValue) {
        Object value = readKey(context, key);
        if (value == null) {
        	return defValue;
        }
        // String.valueOf turns non-string meta-data into text, so an Integer 42 becomes "42". This
        // is what lets the typed getters below parse any stored type.
        return String.valueOf(value);
    }

    /**
	 * Read Integer value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for 
	 */    
    public static Integer getInt(Context context, String key) {
        // With a null default, a missing or unparsable key returns null, so auto-unboxing the
        // result can throw.
        return getInt(context, key, null);
    }
    
    /**
	 * Read Integer value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for
	 * @param defValue The default value to use if not value was found
	 */    
    public static Integer getInt(Context context, String key, Integer defValue) {
    	String result = getString(context, key);
        if (result == null) {
        	return defValue;
        }
        try {
        	// Parses the text form. A float such as "1.5" or a value outside the int range, such
        	// as "3000000000", falls back to defValue.
        	return Integer.valueOf(result);
        } catch (NumberFormatException e) {
        	return defValue;
        }
    }

    /**
	 * Read Boolean value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for
	 */    
    public static boolean getBoolean(Context context, String key) {
    	return getBoolean(context, key, false);
    }
    
    /**
	 * Read Boolean value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for
	 * @param defValue The default value to use if not value was found
	 */    
    public static boolean getBoolean(Context context, String key, boolean defValue) {
    	String result = getString(context, key);
        if (result == null) {
        	return defValue;
        }
        // Only "true" (any case) gives true. Any other present value gives false even when
        // defValue is true; defValue applies only when the key is absent.
        return Boolean.parseBoolean(result);
    }

    /**
	 * Read Long value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for
	 */    
    public static Long getLong(Context context, String key) {
        return getLong(context, key, null);
    }
    
    /**
	 * Read Long value from manifest Meta Data.
	 * @param context The context being accessed.
	 * @param key The Key to look for
	 * @param defValue The default value to use if not value was found
	 */    
    public static Long getLong(Context context, String key, Long defValue) {
        String result = getString(context, key);
        if (result == null) {
        	return defValue;
        }
        try {
        	// Same rules as getInt, but with the long range.
        	return Long.valueOf(result);
        } catch (NumberFormatException e) {
        	return defValue;
        }
    }

}

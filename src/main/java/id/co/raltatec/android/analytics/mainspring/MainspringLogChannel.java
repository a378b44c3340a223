/*
 * Records app events through a JRaltatecTracker that writes them to rotating files and uploads
 * them to a Mainspring service. The constructor reads MainspringConfig to pick the product id,
 * file name and endpoint. If the config throws, the tracker is never built, and every log and
 * flush call returns early. Every log overload ends in the five-argument log, which attaches the
 * stored user attributes and any item bundles to the event. flush sets a newly built authorization
 * value on the tracker before forcing an upload, so that value carries the time and device state
 * at send time.
 */
package id.co.raltatec.android.analytics.mainspring;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.SharedPreferenceManager;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.Connectivity;
import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.file.JTimeBasedFileRotator;
import id.co.raltatec.android.tracker.JJsonFormat;
import id.co.raltatec.android.tracker.JRaltatecTracker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mainspring logging channel.
 */
public class MainspringLogChannel extends BaseChannel {
  private static final String TAG = "MainspringLogChannel";

  private String mServiceURL = "";

  private Context mContext;
  private int mProductID;

  private JRaltatecTracker mTracker;
  private String mLogFilename;

  private int mMaxSaveFile, mLogFileSize;

  /**
   * If the config read fails, the constructor returns before mTracker is built, so it stays null
   * and the channel logs and sends nothing.
   */
  public MainspringLogChannel(Context context, Bundle arguments) {
    super(context, arguments);
    mContext = context;

    try {

      MainspringConfig config = MainspringConfig.getInstance(mContext);
      mProductID = config.getProductId();

      // The rotator keeps at most 5 saved files, and a size of 10240 is passed to the tracker.
      // File names take the form mg_analytics_<product id>, e.g. mg_analytics_42.
      mMaxSaveFile = 5;
      mLogFileSize = 10240;

      mLogFilename = "mg_analytics_" + mProductID;

      int platform = MainspringConfig.getInstance(mContext).getPlatform();
      // The configured URL comes first. Otherwise platform 0 selects the first endpoint, and any
      // other value, which the config guarantees is positive, selects the second.
      if(config.getServiceUrl() != null){
        mServiceURL = config.getServiceUrl();
      }else if(platform == 0){
        mServiceURL = "https://api-analytics.platform-a.example/v1/log/games";
      }else{
        mServiceURL = "https://api-analytics.platform-b.example/v1/log/games";
      }


    } catch (IllegalArgumentException e) {
      NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
      return;
    }

    // Built only after the config read succeeds; from here the tracker holds the file name, JSON
    // format, rotator and upload URL.
    mTracker = new JRaltatecTracker(
      context, 
      mLogFilename, 
      new JJsonFormat(),
      mLogFileSize, 
      new JTimeBasedFileRotator(context,mMaxSaveFile), 
      mServiceURL);
  }


  @Override
  public void setUserAttribute(final Context context, final Bundle userAttributes) {
    super.setUserAttribute(context, userAttributes);
  }
  @Override
  public void activate(Context context, double duration) {
    // The time away is sent as the event's numeric value.
    log(context, TEvent.KActivateApp.toString(), duration);
  }
  @Override
  public void deactivate(Context context, double duration) {
    // The time in use is sent as the event's numeric value.
    log(context, TEvent.KDeactivateApp.toString(), duration);
  }

  

  @Override
  public void log(Context context, String actionName) {
    NLog.d(TAG, String.format("log - event: %s  package: %s", actionName, mContext.getPackageName()));
    // The shorter overloads pass a value of 0 and null for whatever they lack.
    log(context, actionName, 0, null, null);
  }

  @Override
  public void log(Context context, String actionName, Bundle arguments) {
    NLog.d(TAG, String.format("log - event: %s  package: %s", actionName, mContext.getPackageName()));
    log(context, actionName, 0, arguments, null);
  }

  @Override
  public void log(Context context, String actionName, Bundle arguments, List<Bundle> items) {
    NLog.d(TAG, String.format("log - event: %s  package: %s", actionName, mContext.getPackageName()));
    log(context, actionName, 0, arguments, items);
  }

  @Override
  public void log(Context context, String actionName, double value) {
    NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", actionName, value, mContext.getPackageName()));
    log(context, actionName, value, null, null);
  }

  @Override
  public void log(Context context, String actionName, double value, Bundle arguments) {
    NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", actionName, value, mContext.getPackageName()));
    log(context, actionName, value, arguments, null);
  }

  @Override
  public void log(Context context, String actionName, double value, Bundle arguments, List<Bundle> items) {
    // The mapped name is what gets stored, while the skip check below compares the raw actionName.
    String eventName = mapEventName(actionName);

    // Purchase and player-stats events are not sent through this channel, nor is anything without
    // a tracker.
    if(mTracker == null || TEvent.KPurchase.toString().equals(actionName) || TEvent.KPlayerStats.toString().equals(actionName)){
      NLog.d(TAG, "Ignore event for "+actionName);
      return;
    }

    NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", eventName, value, mContext.getPackageName()));
    // Context, user parameters and items are each turned into plain maps for the tracker; a null
    // items list becomes an empty list.
    Map<String, Object> eventContext = mapBundleToMap(arguments);
    Map<String, Object> userParameters = getUserParameter();
    List<Map<String, Object>> itemMaps = new ArrayList<Map<String, Object>>();
    if (items != null) {
      for (Bundle item : items) {
        itemMaps.add(mapBundleToMap(item));
      }
    }
    
    mTracker.log(eventName, value, eventContext, userParameters, itemMaps);
    
  }

  @Override
  public void flush() {
    NLog.d(TAG, "send the log");
    // Without a tracker there is nothing to send, so the authorization is not built either.
    if (mTracker == null) {
      return;
    }
    // The authorization is rebuilt on each flush, so its time and network fields reflect the
    // moment of sending.
    mTracker.setAuth(generateAuthorizationHeader());
    mTracker.forceSend(JRaltatecTracker.SESSION_RETURNING, true);
  }

  // ==========================================================================
  // Generate authorization 
  // ==========================================================================
  /**
   * Generates the authorization value.
   * @return the URL-encoded authorization value
   */
  @SuppressWarnings("deprecation")
  public String generateAuthorizationHeader(){
    // Joins device, app and user fields as key=value pairs separated by semicolons, then
    // URL-encodes the whole string in UTF-8. So ';' becomes %3B, '=' becomes %3D and a space
    // becomes '+', e.g. a model "A 10" turns into A+10.
    SharedPreferenceManager spm = SharedPreferenceManager.getInstance(mContext);

    String value = "";

    String pid = Integer.toString(mProductID);
    String ver = NAppUtils.GetVersionName(mContext);
    String verId = Integer.toString(NAppUtils.GetVersionCode(mContext));
    // Concatenating with an empty string turns a null value into the text "null" rather than
    // throwing; city and country below work the same way.
    String sdkVer = ""+ spm.getSdkVerName();
    String devMod = Build.MODEL ;
    String devMan = Build.MANUFACTURER ;
    String os = "android" ;
    String osVer = String.valueOf(NAppUtils.GetOsVersion());
    // A stored user id of -1 means none was set, and it is sent as an empty uid.
    String uId = spm.getLong(UserAttributes.USER_ID.toString()) == -1 ? "" : Long.toString(spm.getLong(UserAttributes.USER_ID.toString())); // user id
    String tim = Long.toString(NDateTimeUtils.GetCurrentDateTime()) ;
    String advId = spm.getAdvertisingId(); 
    String devId = spm.getDeviceId();
    String net = Connectivity.getNetworkClass(mContext);
    String city = ""+ spm.getGeoCity();
    String ctry = ""+ spm.getGeoCountry();
    String lang = Locale.getDefault().getLanguage() ;
    // The ip field is always sent empty.
    String ip = "";
    String afUId = AppsFlyerLib.getInstance().getAppsFlyerUID(mContext);


    try {
      value = URLEncoder.encode(String.format("pid=%s;ver=%s;verid=%s;sdk=%s;devmod=%s;devman=%s;os=%s;osv=%s;uid=%s;tim=%s;advid=%s;devid=%s;net=%s;city=%s;ctry=%s;lang=%s;ip=%s;afuid=%s",
            pid, ver, verId, sdkVer, devMod, devMan, os, osVer, uId, tim, advId, devId, net, city, ctry, lang, ip, afUId),"UTF-8");
      NLog.d(TAG, "authorization: " + value);
    }catch(Exception e){
      NLog.d(TAG, "Exception raised when encoding authorization");
    }


    return value;

  }

  // ==========================================================================
  // Generate user parameter
  // ==========================================================================
  /**
   * Generates the user parameter as a JSON string.
   * @return the user parameter JSON
   */
  public String generateUserParameter() {
    // Builds JSON object text by hand from getUserParameter, joining entries with commas in
    // HashMap iteration order; an empty map gives "{}". E.g. uid 12 and level 3 give {"uid":
    // 12,"level": 3}, or the same pairs swapped.
    String userParameter = "";
    Map<String, Object> userParameterMap = getUserParameter();
    
    if (userParameterMap == null || userParameterMap.size() == 0) {
      userParameter += "{}";
    } else {
      userParameter += "{";
      String jsonStr = null;
      int count = 0;
      for(String key: userParameterMap.keySet()) {
        jsonStr = objectToJson(key, userParameterMap.get(key));

        // if valid, attach json string to the list
        if (jsonStr != null) {
          // count is the number of keys already visited, so only the first entry gets no leading
          // comma.
          if (count != 0) {
            userParameter += ",";
          }
          userParameter += jsonStr;
        }
        count ++;
      }
      userParameter += "}";
    }

    return userParameter;
  }
  
  /**
   * Strings are wrapped in double quotes as they stand, and other values use toString, e.g.
   * ("level", 3L) gives "level": 3. A null or blank string leaves only the key and the colon.
   */
  private String objectToJson(String key, Object value) {
    String result = "\"" + key + "\": ";
    if (value == null) {
      return result;      
    } else if (value instanceof String) { 
      if (value.toString().trim().equals(""))
        return result;
      else
        return result + "\"" + value + "\"";
    } else {
      return result + value.toString();
    }
  }
  
  /**
   * Generate user parameter
   * @return the user attributes that have been set
   */
  private Map<String, Object> getUserParameter() {
    // User attributes are added only when a user id is stored; the -1 from the preference manager
    // means none was set. Each value then passes through addUserAttribute, which drops unset ones.
    HashMap<String, Object> userParameterMap = new HashMap<String, Object>();
    SharedPreferenceManager spm = SharedPreferenceManager.getInstance(mContext);
    if (spm.getLong(UserAttributes.USER_ID.toString()) == -1) {
      // No user attributes has been set by client.
    } else {
      addUserAttribute(userParameterMap, "uid", spm.getLong(UserAttributes.USER_ID.toString()));
      addUserAttribute(userParameterMap, "level", spm.getLong(UserAttributes.LEVEL.toString()));
      addUserAttribute(userParameterMap, "vip_server", spm.getLong(UserAttributes.GAME_VIP_SERVER.toString()));
      addUserAttribute(userParameterMap, "char_id", spm.getString(UserAttributes.GAME_CHAR_ID.toString()));
      addUserAttribute(userParameterMap, "server_id", spm.getLong(UserAttributes.GAME_SERVER_ID.toString()));
      addUserAttribute(userParameterMap, "register_time", spm.getLong(UserAttributes.USER_REGISTER_TIME.toString()));

      // These float values are dropped in the same way when they equal -1.
      addUserAttribute(userParameterMap, "gpgs_churn_probability", spm.getFloat(UserAttributes.GPGS_CHURN_PROBABILITY.toString()));
      addUserAttribute(userParameterMap, "gpgs_high_spender_probability", spm.getFloat(UserAttributes.GPGS_HIGH_SPENDER_PROBABILITY.toString()));
      addUserAttribute(userParameterMap, "gpgs_spend_percentile", spm.getFloat(UserAttributes.GPGS_SPEND_PERCENTILE.toString()));
      addUserAttribute(userParameterMap, "gpgs_spend_probability", spm.getFloat(UserAttributes.GPGS_SPEND_PROBABILITY.toString()));
      addUserAttribute(userParameterMap, "gpgs_total_spend_next_28_days", spm.getFloat(UserAttributes.GPGS_TOTAL_SPEND_NEXT_28_DAYS.toString()));
    } 
    return userParameterMap;
  }
  
  /**
   * Skips null, the -1 marker for Integer, Long and Float values, and an empty String; any other
   * value is stored as given. E.g. a level of -1L is left out, while 0L is kept.
   */
  private void addUserAttribute(Map<String, Object> map, String key, Object value) {
    if (value == null) {
      return;
    }

    if (value instanceof Integer) {
      if (((Integer) value).intValue() == -1) {
        return;
      }
    } else if (value instanceof Long) {
      if (((Long) value).longValue() == -1) {
        return;
      }
    } else if (value instanceof Float) {
      if (((Float) value).floatValue() == -1) {
        return;
      }
    } else if (value instanceof String) {
      if (value.toString().length() == 0) {
        return;
      }
    }
    map.put(key, value);
  }

}

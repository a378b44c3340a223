/*
 * Keeps the SDK's persistent per-product state in one Android SharedPreferences file: the last
 * signed-in member, last character and game server, login tokens, rating, invite and referrer
 * flags, device identifiers, several app settings and a JSON list of pending purchases.
 * getInstance hands out one process-wide instance and runs initL, which builds the file name and
 * every key from the manifest's product ID. All other methods assume initL has succeeded, because
 * the store and the key fields stay null until then. Writers batch puts in an editor and call
 * apply, and most readers fall back to a default such as -1, 0, false or an empty string when a
 * read throws. The pending-purchase methods share one stored JSON document and rewrite it whole on
 * each change.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SListTransaction;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.STransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharedPreferencesManager {
    /**
     * Log tag passed to every NLog call in this class.
     */
    private static final String KTag = "MGSDK.SharedPreferences";
    /**
     * Single shared instance; getInstance sets it back to null when initialization fails, so the
     * next call builds a fresh one.
     */
    private static SharedPreferencesManager mInstance = null;
    /**
     * Base of the file name and of every key prefix; initL appends ".p" and the product ID.
     */
    private static final String KName = "id.co.raltatec.android.sdk.shared_prefs";
    /**
     * Context last accepted by initL, compared by reference there to skip repeated setup.
     */
    private Context mContext = null;
    private SharedPreferences mSharedPrefs = null;
    /**
     * File name built in initL, which also serves as the prefix of every key below.
     */
    private String mName = null;

    /**
     * These fields hold full preference keys, not stored values; all stay null until initL runs
     * and are rebuilt whenever initL gets a different context.
     */
    private String mLastUserId;
    private String mLastUsername;
    private String mLastFullname;
    private String mLastEmail;
    private String mProfileImageUrl; // Simpan URL gambar profile user
    private String mLastLevel;
    private String mLastVipServer;
    private String mLastCharId;
    private String mLastCharName;
    private String mLastServerId;
    private String mLastServerServerId;
    private String mLastServerNumber;
    private String mLastServerName;
    private String mLastServerUnderMaintenance;
    private String mLastServerAddress;
    private String mLastServerVersionCode;
    private String mMgToken;
    private String mLastActionId;
    private String mLastActionDetail;
    private String mIsVip;
    private String mRegisterTime;
    private String mIsTemporaryGuest;
    private String mPlayNowToken;
    private String mPlayNowIsTemporaryGuest;
    private String mIsLoginFromPlayNow;
    private String mLoginSourceTag;
    private String mHasGivenRating;
    private String mLastRatingValue;
    private String mLastRatingApkVersionNumber;
    private String mLoginRatingCounter;
    /**
     * Launch count cached by loadOpenCountApps; null means it has not been read yet in this
     * instance.
     */
    private Integer openAppsCount;
    private String mIsFirstOpenApps;
    private String mOpenAppsCount;
    private String mAlreadyAskingForPermissions;
    private String mAppInvitePromotionCode;
    private String mDoneInvite;
    private String mLogToggle;

    private String mLastGoogleTransactions;

    private String mAdvertisingId;
    private String mInstallId;

    private String mReferrer;
    private String mHasSentInstallReferrer;
    private String mRewardTypes;
    private String mReceivedRewardMembers;
    private String mAllowAutoLoginGPGS;
    private String mPushToken;

    private String mAIHelpAppId;
    private String mAIHelpAppKey;
    private String mAIHelpDomain;
    private String mAIHelpStatus;

    /**
     * Private so that instances come only from getInstance.
     */
    private SharedPreferencesManager() {

    }

    /**
     * Prepares the store for the given context. It throws NullPointerException for a null context
     * or a missing product ID, and getInstance catches both. Reusing the saved context returns at
     * once.
     */
    private void initL(Context context) {
        if (context == null) {
            NLog.d(KTag, "Null context passed to preference manager.");
            throw new NullPointerException("Context is not ready.");
        }

        // Reference comparison: an equal but distinct context object still re-runs the whole setup
        // and reopens the file.
        if (context == mContext) {
            return;
        }

        mContext = context;
        // Keys and the file name carry the product ID so that each product has its own store. For
        // example, product 42 uses the file "id.co.raltatec.android.sdk.shared_prefs.p42" and
        // keys such as "id.co.raltatec.android.sdk.shared_prefs.p42.last_user_id".
        Long pid = ManifestData.getProductId(mContext);
        if (pid == null) {
            throw new NullPointerException("Product ID is not specified.");
        }
        mName = String.format("%s.p%s", KName, pid);

        mLastUserId = String.format("%s.%s",mName, "last_user_id");
        mLastUsername = String.format("%s.%s",mName, "last_username");
        mLastFullname = String.format("%s.%s", mName, "last_fullname");
        mLastEmail = String.format("%s.%s", mName, "last_email");
        mLastLevel = String.format("%s.%s",mName,"last_level");
        mLastVipServer = String.format("%s.%s",mName,"last_vip_server");
        mLastCharId = String.format("%s.%s",mName,"last_char_id");
        mLastCharName = String.format("%s.%s", mName, "last_char_name");
        mLastServerId = String.format("%s.%s",mName,"last_server.id");
        mLastServerServerId = String.format("%s.%s",mName,"last_server.server_id");
        mLastServerNumber = String.format("%s.%s",mName,"last_server.number");
        mLastServerName = String.format("%s.%s",mName,"last_server.name");
        mLastServerUnderMaintenance = String.format("%s.%s", mName, "last_server.under_maintenance");
        mLastServerAddress = String.format("%s.%s",mName,"last_server.address");
        mLastServerVersionCode = String.format("%s.%s",mName,"last_server.version_code");
        mMgToken = String.format("%s.%s", mName, "mg_token");
        mLastActionId = String.format("%s.%s",mName, "last_action.id");
        mLastActionDetail = String.format("%s.%s", mName, "last_action.detail");
        mIsVip = String.format("%s.%s", mName, "is_vip");
        mRegisterTime = String.format("%s.%s",mName,"register_time");
        mIsTemporaryGuest = String.format("%s.%s",mName,"is_temporary_guest");
        mPlayNowToken = String.format("%s.%s",mName,"click_and_play_token");
        mPlayNowIsTemporaryGuest = String.format("%s.%s",mName, "click_and_play_is_temporary_guest");
        mIsLoginFromPlayNow = String.format("%s.%s",mName, "login_from_click_and_play");
        mLoginSourceTag = String.format("%s.%s",mName, "last_login_source");
        mHasGivenRating = String.format("%s.%s",mName, "has_given_rating");
        mLastRatingValue = String.format("%s.%s",mName, "last_rating_value");
        mLastRatingApkVersionNumber = String.format("%s.%s",mName, "last_rating_apk_version");
        mLoginRatingCounter = String.format("%s.%s",mName, "login_rating_counter");
        mIsFirstOpenApps = String.format("%s.%s",mName, "is_first_open_apps");
        mProfileImageUrl = String.format("%s.%s", mName, "profile_image_url");
        mOpenAppsCount = String.format("%s.%s",mName, "is_open_apps_count");
        mAlreadyAskingForPermissions = String.format("%s.%s", mName, "already_asking_for_permissions");
        mAppInvitePromotionCode = String.format("%s.%s", mName, "app_invite_promotion_code");
        mDoneInvite = String.format("%s.%s", mName, "has_done_invite");
        mLogToggle = String.format("%s.%s", mName, "log_toggle");
        mLastGoogleTransactions = String.format("%s.%s", mName, "last_google_transactions");
        mReferrer = String.format("%s.%s", mName, "install_referrer");
        mHasSentInstallReferrer = String.format("%s.%s", mName, "has_sent_install_referrer");
        mAdvertisingId = String.format("%s.%s", mName, "google_advertising_id");
        mInstallId = String.format("%s.%s", mName, "raltatec_install_id");
        mRewardTypes = String.format("%s.%s", mName, "notify_reward_types");
        mReceivedRewardMembers = String.format("%s.%s", mName, "received_reward_members");
        mAllowAutoLoginGPGS = String.format("%s.%s", mName, "allow_auto_login_gpgs");
        mPushToken = String.format("%s.%s", mName, "push_notification_token");
        mAIHelpAppId = String.format("%s.%s", mName, "aihelp_app_id");
        mAIHelpAppKey = String.format("%s.%s", mName, "aihelp_app_key");
        mAIHelpDomain = String.format("%s.%s", mName, "aihelp_domain");
        mAIHelpStatus = String.format("%s.%s", mName, "aihelp_status");

        // Set last, after every key is built; if the product ID check throws first, mContext is
        // already replaced but the keys and the store keep their earlier values.
        mSharedPrefs = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns null for a null context without touching the singleton. Otherwise it creates the
     * instance on first use or re-runs initL with the given context. If initL throws, the error is
     * logged, the singleton is cleared and null is returned, so callers must check the result for
     * null before use.
     */
    public static SharedPreferencesManager getInstance(Context context) {
        if (context == null) {
            return null;
        } else if (mInstance == null) {
            mInstance = new SharedPreferencesManager();
            try {
                mInstance.initL(context);
            } catch (Exception e) {
                NLog.e(KTag, "Failed to instantiate preference manager.", e);
                // failure!
                mInstance = null;
            }
            return mInstance;
        } else {
            try {
                // initialize with the new context.
                // actual initialization logic is done in the initL() method,
                // so that it can be reused by else components.
                // important that we check against the current saved context.
                mInstance.initL(context);
            } catch (Exception e) {
                NLog.e(KTag, "Failed to initialize preference manager.", e);
                // failure!
                mInstance = null;
            }
        }
        return mInstance;
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric text; nothing catches it
     * here, so the edit is never applied and the exception reaches the caller.
     */
    public void saveLastId(String lastUserId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // Stored as a long, as saveMember stores it and loadLastUserId reads it.
        editor.putLong(mLastUserId, Long.parseLong(lastUserId));
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following load in this process already sees the new value.
        editor.apply();
    }

    /**
     * -1 means no user is stored. The catch also covers a value of another type under this key,
     * which getLong reports as ClassCastException.
     */
    public Long loadLastUserId() {
        try {
            return mSharedPrefs.getLong(mLastUserId, -1);
        } catch (Exception e) {
            return (long)-1;
        }
    }

    /**
     * All four character fields go into one editor, so they are applied together. The level and
     * VIP server keys are shared with saveLastLevel, loadLastLevel and loadLastVipServer.
     */
    public void saveLastChar(String charId, String charName, long level, long vipServer){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastCharId, charId);
        editor.putString(mLastCharName, charName);
        editor.putLong(mLastLevel, level);
        editor.putLong(mLastVipServer, vipServer);
        editor.apply();
    }

    /**
     * Updates only the level and leaves the character id, name and VIP server written by
     * saveLastChar in place.
     */
    public void saveLastLevel(long level){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(mLastLevel, level);
        editor.apply();
    }

    /**
     * -1 when unset, after clearUserData, or on a type mismatch.
     */
    public Long loadLastVipServer(){
        try {
            return mSharedPrefs.getLong(mLastVipServer, -1);
        } catch (Exception e) {
            return (long)-1;
        }
    }

    /**
     * An empty string is the not-set value for the string readers in this class; the catch covers
     * a non-string value under the key.
     */
    public String loadLastCharId(){
        try {
            return mSharedPrefs.getString(mLastCharId, "");
        } catch (Exception e) {
            return "";
        }
    }

    public String loadLastCharName(){
        try {
            return mSharedPrefs.getString(mLastCharName, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * -1 when unset; clearUserData also resets it to -1.
     */
    public Long loadLastLevel(){
        try {
            return mSharedPrefs.getLong(mLastLevel, -1);
        } catch (Exception e) {
            return (long)-1;
        }
    }

    public void saveLastUsername(String lastUsername) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastUsername, lastUsername);
        editor.apply();
    }

    public String loadLastUsername() {
        try {
            return mSharedPrefs.getString(mLastUsername, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveLastFullname(String fullname) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastFullname, fullname);
        editor.apply();
    }

    public String loadLastFullname() {
        try {
            return mSharedPrefs.getString(mLastFullname, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveLastEmail(String email) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastEmail, email);
        editor.apply();
    }

    public String loadLastEmail() {
        try {
            return mSharedPrefs.getString(mLastEmail, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * This function saves last user member (minus serverslist)
     * @param member (You must specify USERNAME, USERID, MEMBERTOKEN, AND LOGINSOURCE tag immediately after user logins)
     */
    public void saveMember(SMember member){

        // member must be non-null. Identity, token, VIP and guest flags, login source and image
        // URL are written in one batch, while character and server data are left untouched. The
        // stored temporary-guest flag is not what loadIsTemporaryGuest returns; that method
        // derives its answer from username and email.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(mLastUserId, member.getId());
        editor.putString(mLastUsername, member.getUsername());
        editor.putString(mLastFullname, member.getFullname());
        editor.putString(mLastEmail, member.getEmail());
        editor.putString(mMgToken, member.getToken());
        editor.putBoolean(mIsVip, member.getIsVip());
        editor.putLong(mRegisterTime, member.getRegisterTime());
        editor.putBoolean(mIsTemporaryGuest, member.isTemporaryGuest());

        editor.putString(mLoginSourceTag, member.getLoginSource());
        editor.putString(mProfileImageUrl, member.getImageUrl()); //Menyimpan URL gambare profile user
        editor.apply();

    }

    /**
     * Rebuilds a member through the load methods, so missing values arrive as -1 or empty strings
     * rather than null. The false and 0 arguments are constants, not read from storage.
     * loadLastUserId cannot return null, since its catch also yields -1, so the longValue call
     * does not fail on an empty store.
     */
    public SMember loadLastMember(){

        return new SMember(loadLastUserId().longValue(), loadLastUsername(), loadLastFullname(), loadMgToken(), loadIsVip(), loadRegisterTime(), false, loadLastEmail(), loadIsTemporaryGuest(), loadLoginSource(), 0,loadLastProfileImageUrl());

    }

    /**
     * A null server writes the same sentinels that loadLastServer uses as defaults, so a later
     * loadLastServer returns null.
     */
    public void saveLastServer(SGameServer server) {
        if (server != null) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putLong(mLastServerId, server.getId());
            editor.putLong(mLastServerServerId, server.getServerId());
            // Number and version code use int keys, while the two ids use long keys.
            // loadLastServer and clearUserData use the same types, which matters because a getter
            // of the wrong type throws.
            editor.putInt(mLastServerNumber, server.getNumber());
            editor.putString(mLastServerName, server.getName());
            editor.putBoolean(mLastServerUnderMaintenance, server.isUnderMaintenance());
            editor.putString(mLastServerAddress, server.getAddress());
            editor.putInt(mLastServerVersionCode, server.getVersionCode());
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putLong(mLastServerId, -1);
            editor.putLong(mLastServerServerId, -1);
            editor.putInt(mLastServerNumber, -1);
            editor.putString(mLastServerName, "");
            editor.putBoolean(mLastServerUnderMaintenance, false);
            editor.putString(mLastServerAddress, "");
            editor.putInt(mLastServerVersionCode, -1);
            editor.apply();
        }
    }

    /**
     * Reads the server_id key (the value from getServerId), not the id key that loadLastServer
     * tests. Returns -1 when nothing is stored, after saveLastServer(null), or after
     * clearUserData.
     */
    public long loadLastServerId() {
        try {
            return mSharedPrefs.getLong(mLastServerServerId, -1);
        } catch (Exception e) {
            return (long)-1;
        }
    }

    /**
     * Returns null when the id key holds -1 (never saved, saved as null, or cleared) and also when
     * any read throws, because the catch leaves server null. Example: after saveLastServer(null),
     * id reads -1, so the method returns before building a server.
     */
    public SGameServer loadLastServer() {
        SGameServer server = null;
        try {
            long id = mSharedPrefs.getLong(mLastServerId, -1);
            long serverId = mSharedPrefs.getLong(mLastServerServerId, -1);
            int number = mSharedPrefs.getInt(mLastServerNumber, -1);
            String name = mSharedPrefs.getString(mLastServerName, "");
            boolean underMaintenance = mSharedPrefs.getBoolean(mLastServerUnderMaintenance, false);
            String address = mSharedPrefs.getString(mLastServerAddress, "");
            int versionCode = mSharedPrefs.getInt(mLastServerVersionCode, -1);
            // Tested only after every field is read, so a type mismatch in any field ends in the
            // catch and null rather than in a partly filled server.
            if (id == -1) {
                return null;
            }
            server = new SGameServer(id, serverId, number, name, underMaintenance, address, versionCode);
        }
       catch (Exception e) {
            // Do nothing
       }
        return server;
    }

    /**
     * Overwrites only the token; saveMember also writes this key, and clearUserData empties it.
     */
    public void saveMgToken(String mgToken) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mMgToken, mgToken);
        editor.apply();
    }

    /**
     * Resets session state to the sentinels the readers use as defaults: token, character id,
     * level, VIP server, login source, all server fields and the VIP and guest flags. Username,
     * user id, full name, email, character name and image URL are kept, so loadLastMember still
     * returns them afterwards.
     */
    public void clearUserData(){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mMgToken, "");
        editor.putLong(mLastLevel, -1);
        editor.putString(mLastCharId, "");
        editor.putLong(mLastVipServer, -1);
        editor.putString(mLoginSourceTag, "");
        editor.putLong(mLastServerId, -1);
        editor.putLong(mLastServerServerId, -1);
        editor.putInt(mLastServerNumber, -1);
        editor.putString(mLastServerName,"");
        editor.putBoolean(mLastServerUnderMaintenance, false);
        editor.putString(mLastServerAddress,"");
        editor.putInt(mLastServerVersionCode, -1);
        editor.putBoolean(mIsVip, false);
        editor.putBoolean(mIsTemporaryGuest, false);
        editor.apply();
    }

    /**
     * Overwrites only the login source; saveMember writes the same key from the member.
     */
    public void saveLoginSource(String loginSource){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLoginSourceTag, loginSource);
        editor.apply();
    }

    public String loadLastProfileImageUrl(){
        try {
            return mSharedPrefs.getString(mProfileImageUrl, "");
        }catch (Exception e){
            return "";
        }
    }

    public void saveLastProfileImageUrl(String profileImageUrl){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mProfileImageUrl, profileImageUrl);
        editor.apply();
    }

    public String loadLoginSource(){
        try {
            return mSharedPrefs.getString(mLoginSourceTag, "");
        }catch (Exception e){
            return "";
        }
    }

    public String loadMgToken() {
        try {
            return mSharedPrefs.getString(mMgToken, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The one-argument form leaves the stored detail unchanged, so loadLastActionDetail can then
     * return a detail saved together with an earlier id.
     */
    public void saveLastAction(int actionId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mLastActionId, actionId);
        editor.apply();
    }

    public void saveLastAction(int actionId, int actionDetail) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mLastActionId, actionId);
        editor.putInt(mLastActionDetail, actionDetail);
        editor.apply();
    }

    /**
     * The boxed result is never null: -1 when unset or on a type mismatch.
     */
    public Integer loadLastActionId() {
        int res = -1;
        try {
            res = mSharedPrefs.getInt(mLastActionId, -1);
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }

    public Integer loadLastActionDetail() {
        int res = -1;
        try {
            res = mSharedPrefs.getInt(mLastActionDetail, -1);
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }

    public void saveIsVip(boolean isVip){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mIsVip, isVip);
        editor.apply();
    }

    /**
     * Unlike most readers here there is no catch, so a non-boolean value under this key throws to
     * the caller.
     */
    public boolean loadIsVip(){
        return mSharedPrefs.getBoolean(mIsVip, false);
    }

    public void saveRegisterTime(long time){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(mRegisterTime, time);
        editor.apply();
    }

    /**
     * -1 when never saved; no catch, so a non-long value under the key throws.
     */
    public long loadRegisterTime(){
        return mSharedPrefs.getLong(mRegisterTime, -1);
    }

    public void saveIsTemporaryGuest(boolean isTemp){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mIsTemporaryGuest, isTemp);
        editor.apply();
    }

    public boolean loadIsTemporaryGuest(){
        String lastUsername = loadLastUsername();
        String lastEmail = loadLastEmail();
        if(lastEmail.equalsIgnoreCase(String.format("%s@%s.com", lastUsername,lastUsername))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Click and play login token
     * @param token click & play login token
     */
    public void savePlayNowToken(String token){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mPlayNowToken, token);
        editor.apply();
    }

    /**
     * Click and play login token
     * @return click & play login token
     */
    public String loadPlayNowToken(){
        try {
            return mSharedPrefs.getString(mPlayNowToken, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Click and play login token
     * @return true if guest, false if not guest
     */
    public boolean loadPlayNowIsTemporaryGuest(){
        // No catch here, so a non-boolean value under this key throws.
        return mSharedPrefs.getBoolean(mPlayNowIsTemporaryGuest, false);
    }

    /**
     * Click and play login token
     * @param isTemp true if guest, false if not guest
     */
    public void savePlayNowIsTemporaryGuest(boolean isTemp){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mPlayNowIsTemporaryGuest, isTemp);
        editor.apply();
    }

    /**
     * Click and play login token
     * @param isLoginFromPlayNow true if isLoginFromPlayNow, false if not
     */
    public void saveIsLoginFromPlayNow(boolean isLoginFromPlayNow){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mIsLoginFromPlayNow, isLoginFromPlayNow);
        editor.apply();
    }

    /**
     * Click and play login token
     * @return true if loggedin from PlayNow
     */
    public boolean loadIsLoginFromPlayNow(){
        try {
            return mSharedPrefs.getBoolean(mIsLoginFromPlayNow, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the rated flag and value, then records the app's versionCode from PackageManager. If
     * the package lookup fails, the flag and value are still applied but no version is written.
     */
    public void saveRating(float rating){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mHasGivenRating, true);
        editor.putFloat(mLastRatingValue, rating);
        try {
            editor.putInt(mLastRatingApkVersionNumber, mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Sets only the rated flag; the value and version keys keep whatever they held.
     */
    public void saveHasGiveRating(){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mHasGivenRating, true);
        editor.apply();
    }

    public boolean hasGivenRating(){
        try {
            return mSharedPrefs.getBoolean(mHasGivenRating, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 0 when no rating has been saved.
     */
    public float loadLastRatingValue(){
        try {
            return mSharedPrefs.getFloat(mLastRatingValue, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 0 when no rating has been saved or when the version lookup in saveRating failed.
     */
    public int loadLastRatingApkVersionCode(){
        //Loads versi bintang terakhir
        try {
            return mSharedPrefs.getInt(mLastRatingApkVersionNumber, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 0 when unset. Only saveLoginRatingCounter writes this key, so any counting is done by the
     * caller.
     */
    public int loadLoginRatingCounter(){
        try {
            return mSharedPrefs.getInt(mLoginRatingCounter, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the stored launch count once per instance, writes that count plus one and caches the
     * old value; later calls return the cache without writing. Example: with 3 stored, the first
     * call returns 3 and writes 4, and later calls in this instance return 3. Since getInstance
     * keeps one instance, this advances once per process unless the singleton is rebuilt after a
     * failed initialization.
     */
    public int loadOpenCountApps(){
        try {
            if (openAppsCount == null) {
                openAppsCount = mSharedPrefs.getInt(mOpenAppsCount, 0);
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putInt(mOpenAppsCount, openAppsCount + 1);
                editor.apply();
            }
            return openAppsCount;
        } catch (Exception e) {
            return openAppsCount;
        }
    }

    public void saveAlreadyAskingForPermissions(boolean isAsking){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mAlreadyAskingForPermissions, isAsking);
        editor.apply();
    }

    public boolean isAlreadyAskingForPermissions() {
        try {
            return mSharedPrefs.getBoolean(mAlreadyAskingForPermissions, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Read-and-clear: the first call on a fresh store returns the default true, and each call
     * writes false, so later calls return false. A read failure returns true without writing.
     */
    public boolean isFirstOpenApps(){
        try {
            boolean isFirstOpen = mSharedPrefs.getBoolean(mIsFirstOpenApps, true);
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(mIsFirstOpenApps, false);
            editor.apply();
            return isFirstOpen;
        } catch (Exception e) {
            return true;
        }
    }

    public void saveLoginRatingCounter(final int counter){
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mLoginRatingCounter, counter);
        editor.apply();
    }

    public void saveAppInvitePromotionCode(final String promotionCode) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAppInvitePromotionCode, promotionCode);
        editor.apply();
    }

    public String loadAppInvitePromotionCode() {
        try {
            return mSharedPrefs.getString(mAppInvitePromotionCode, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveDoneInvite(final boolean isDoneInvite) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mDoneInvite, isDoneInvite);
        editor.apply();
    }

    /**
     * false when unset or on a type mismatch.
     */
    public boolean hasDoneInvites(){
        try {
            return mSharedPrefs.getBoolean(mDoneInvite, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inner class holding a string-to-string map with a getter and setter; the map field starts
     * null until setMap is called.
     */
    public class MapWrapper {
        private HashMap<String, String> map;

        public HashMap<String, String> getMap() {
            return this.map;
        }

        public void setMap(HashMap<String, String> map) {
            this.map = map;
        }
    }

    public void saveInstallReferrer(String refString) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mReferrer, refString);
        editor.apply();
    }

    public String loadInstallReferrer() {
        try {
            return mSharedPrefs.getString(mReferrer, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveSentInstallReferrer(boolean isSent) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mHasSentInstallReferrer, isSent);
        editor.apply();
    }

    /**
     * false until saveSentInstallReferrer(true) runs, or on a type mismatch.
     */
    public boolean hasSentInstallReferrer() {
        try {
            return mSharedPrefs.getBoolean(mHasSentInstallReferrer, false);
        } catch (Exception e) {
            return false;
        }
    }

    public void saveRewardTypes(String rewardTypes) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mRewardTypes, rewardTypes);
        editor.apply();
    }

    /**
     * Lowercased on read, so callers get lowercase text whatever case was saved.
     */
    public String loadRewardTypes() {
        try {
            return mSharedPrefs.getString(mRewardTypes, "").toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    public void saveAdvertisingId(String advertisingId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAdvertisingId, advertisingId);
        editor.apply();
    }

    /**
     * Empty when unset; the advertising id, install id and push token readers below follow the
     * same rule.
     */
    public String loadAdvertisingId() {
        try {
            return mSharedPrefs.getString(mAdvertisingId, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveInstallId(String installId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mInstallId, installId);
        editor.apply();
    }

    public String loadInstallId() {
        try {
            return mSharedPrefs.getString(mInstallId, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void savePushToken(String pushToken) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mPushToken, pushToken);
        editor.apply();
    }

    public String loadPushToken() {
        try {
            return mSharedPrefs.getString(mPushToken, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses one key per reward by appending an underscore and the reward name to the base key. For
     * example, reward "gold" stores under the base key followed by "_gold". The member list is
     * stored as the given text, and its format is up to the caller.
     */
    public void saveReceivedRewardMembers(String reward, String memberList) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mReceivedRewardMembers+"_"+reward, memberList);
        editor.apply();
    }

    public String loadReceivedRewardMembers(String reward) {
        try {
            return mSharedPrefs.getString(mReceivedRewardMembers+"_"+reward, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The new value is the opposite of what loadLogToggle reports, which also counts the
     * debuggable flag. It is stored and then pushed to NLog.
     */
    public void switchLogOnOff(){

        NLog.d(KTag,"switchLogOnOff");
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        boolean newValue = !loadLogToggle();
        editor.putBoolean(mLogToggle, newValue);
        editor.apply();

        if(newValue){
            NLog.d(KTag,"Log turned on");
            NLog.turnLogOn();
        } else {
            NLog.d(KTag,"Log turned off");
            NLog.turnLogOff();
        }
    }

    /**
     * Logging counts as on when the stored toggle is set or the app is debuggable, meaning
     * FLAG_DEBUGGABLE is set in ApplicationInfo.flags.
     */
    public boolean loadLogToggle(){
        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        boolean isDebuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        return mSharedPrefs.getBoolean(mLogToggle, false) || isDebuggable;
    }

    /**
     * Parses the stored JSON on every call. Returns null, not an empty list, when nothing is
     * stored, when the text fails to parse, or when it parses to null, so each caller has to
     * handle null.
     */
    public List<STransaction> loadPendingTransactions(){
        String json  = mSharedPrefs.getString(mLastGoogleTransactions, "");
        NLog.d(KTag, "");

        Gson gson = new Gson();
        SListTransaction listTransaction = null;
        try {
            if(json != ""){
                listTransaction = gson.fromJson(json, SListTransaction.class);
            }
        }catch (JsonSyntaxException e){
            NLog.d(KTag,"Failed to Read json for List Transaction");
            return null;
        }

        List<STransaction> list = null;
        if(listTransaction == null){
            NLog.d(KTag,"No pending transactions yet");
            list = null;
        }else{
            list = listTransaction.getTransactions();
        }

        return list;
    }

    /**
     * Replaces the first stored entry with the same SKU: that entry is dropped, the new one is
     * appended, and the whole list is rewritten. Example: stored [A, B] plus B2 with B's SKU
     * becomes [A, B2]. With no list stored, a new list holding only this transaction is written.
     */
    public void savePendingTransaction(STransaction transaction){
        NLog.d(KTag, "savePendingTransaction: " + transaction.getSku() +"\n, gid: " +transaction.getGoogleOrderId()+"\n, mtxnid: " +transaction.getTxnId());
        NLog.d(KTag, "savePendingTransaction: " + transaction.getSku());
        List<STransaction> transactions = loadPendingTransactions();

        if(transactions != null) {
            for(STransaction savedTxn : transactions){
                if(savedTxn.getSku().equals(transaction.getSku())){
                    // The loop breaks right after the removal, because continuing a for-each over
                    // a standard list after changing it makes the iterator throw
                    // ConcurrentModificationException.
                    transactions.remove(savedTxn);
                    break;
                }
            }
        }else{
            transactions = new ArrayList<STransaction>();
        }
        transactions.add(transaction);
        savePendingTransactions(transactions);

    }

    /**
     * Removes the first entry with the given SKU and rewrites the list even when nothing matched.
     * Nothing is written when no list is stored or the stored text fails to parse.
     */
    public void removePendingTransactionFromSku(String sku){
        NLog.d(KTag, "removePendingTransactionFromSku: " + sku);

        List<STransaction> transactions = loadPendingTransactions();
        if (transactions != null) {
            NLog.d(KTag, "Saved transaction list size: " + transactions.size());
            for(STransaction savedTxn : transactions){
                NLog.d(KTag, "Saved transaction: " + savedTxn.getSku() +"\n, gid: " +savedTxn.getGoogleOrderId()+"\n, mtxnid: " +savedTxn.getTxnId());
                if(savedTxn.getSku().equals(sku)){
                    NLog.d(KTag, "Found the transaction with same SKU. Deleting...");
                    // The same break-after-remove rule as in savePendingTransaction applies here.
                    transactions.remove(savedTxn);
                    break;
                }
            }

            savePendingTransactions(transactions);
        }
    }

    /**
     * Returns the first stored entry whose SKU matches, or null when none matches or nothing is
     * stored. Each call parses fresh objects from JSON, so changing the result changes nothing in
     * storage until it is saved again.
     */
    public STransaction getTransactionFromSku(String sku){
        NLog.d(KTag, "getTransactionFromSku: " + sku);

        List<STransaction> transactions = loadPendingTransactions();
        if (transactions != null) {
            for(STransaction savedTxn : transactions){
                NLog.d(KTag, "Saved transaction: " + savedTxn.getSku() +"\n, gid: " +savedTxn.getGoogleOrderId()+"\n, mtxnid: " +savedTxn.getTxnId());
                if(savedTxn.getSku().equals(sku)){
                    NLog.d(KTag, "Found the transaction with same SKU");
                    return savedTxn;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the list in SListTransaction and stores its Gson JSON under one key, replacing what
     * was there. The other pending-purchase methods read and write through this key.
     */
    public void savePendingTransactions(List<STransaction> list){

        String json = null;
        NLog.d(KTag, "savePendingTransactions called()");
        try {
            Gson gson = new Gson();
            SListTransaction listTransaction = new SListTransaction(list);
            json = gson.toJson(listTransaction);
        }catch (JsonSyntaxException e){
            NLog.d(KTag,"Failed to Create json from List Transaction");
            return;
        }

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mLastGoogleTransactions, json);
        editor.apply();
    }

    public void saveAllowAutoLoginGPGS(boolean isAllowed) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(mAllowAutoLoginGPGS, isAllowed);
        editor.apply();
    }

    /**
     * When nothing is stored, the default comes from ManifestData, so the manifest setting applies
     * until saveAllowAutoLoginGPGS is first called.
     */
    public boolean loadAllowAutoLoginGPGS() {
        boolean def = ManifestData.mgLoginGpgsAtBeginning(mContext);
        return mSharedPrefs.getBoolean(mAllowAutoLoginGPGS, def);
    }

    /**
     * The four settings that follow are stored under separate keys; three are strings, and the
     * status is an int.
     */
    public void saveAIHelpAppId(String appId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAIHelpAppId, appId);
        editor.apply();
    }

    public String loadAIHelpAppId() {
        try {
            return mSharedPrefs.getString(mAIHelpAppId, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveAIHelpAppKey(String appKey) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAIHelpAppKey, appKey);
        editor.apply();
    }

    public String loadAIHelpAppKey() {
        try {
            return mSharedPrefs.getString(mAIHelpAppKey, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveAIHelpDomain(String domain) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(mAIHelpDomain, domain);
        editor.apply();
    }

    public String loadAIHelpDomain() {
        try {
            return mSharedPrefs.getString(mAIHelpDomain, "");
        } catch (Exception e) {
            return "";
        }
    }

    public void saveAIHelpStatus(int status) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt(mAIHelpStatus, status);
        editor.apply();
    }

    /**
     * The boxed result is never null: 0 when unset or on a type mismatch.
     */
    public Integer loadAIHelpStatus() {
        int res = 0;
        try {
            res = mSharedPrefs.getInt(mAIHelpStatus, 0);
        } catch (Exception e) {
            res = 0;
        }
        return res;
    }

}

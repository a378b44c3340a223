/*
 * Every lifecycle callback runs the Unity superclass and then forwards the same event to the SDK,
 * fetched through getInstance(this) on every call. The one exception is onDestroy, which notifies
 * the SDK first. Methods ending in _RaltatecAndroidSdk are pass-throughs that Unity calls by name.
 * Results flow back by three routes: login through onActivityResult with request code 1, logout
 * through onLogoutResult and authentication through onAuthenticated.
 */
package com.brimetix.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManagerListener;
import id.co.raltatec.android.sdk.core.model.SMember;

/**
 * Unity activity that passes lifecycle events to the Raltatec SDK and sends its results to the
 * Unity object "SEASDK" as strings.
 */
public class MainActivity extends UnityPlayerActivity implements
        RaltatecAndroidSdk.ILogoutListener,
        AuthenticationManagerListener {
    /**
     * Used as the log tag and also handed to the SDK's onResume.
     */
    private static final String KTag = "MainActivity";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so classes in secondary dex files can load
        // before onCreate first touches the SDK.
        MultiDex.install(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is not kept in a field; each method fetches it again through getInstance(this).
        RaltatecAndroidSdk.getInstance(this).onCreate(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        RaltatecAndroidSdk.getInstance(this).events().onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        RaltatecAndroidSdk.getInstance(this).events().onResume(this, KTag);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // On start the app is activated and then started; onStop reverses this, stopping and then
        // deactivating.
        RaltatecAndroidSdk.getInstance(this).events().onActivateApp(this);
        RaltatecAndroidSdk.getInstance(this).events().onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        RaltatecAndroidSdk.getInstance(this).events().onStop(this);
        RaltatecAndroidSdk.getInstance(this).events().onDeactivateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RaltatecAndroidSdk.getInstance(this).events().onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        RaltatecAndroidSdk.getInstance(this).events().onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected  void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RaltatecAndroidSdk.getInstance(this).events().onNewIntent(this, intent);
    }

    @Override
    public void onDestroy() {
        // The SDK is told before super.onDestroy, while the activity has not yet been torn down.
        RaltatecAndroidSdk.getInstance(this).events().onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        Log.i(KTag, "onActivityResult " + request + " " + response);
        super.onActivityResult(request, response, data);

        // Login result: forward the member as JSON to Unity, or an empty string on failure
        if (request == 1) {
            if (response == RESULT_OK) {
                // Gson serialises the SMember's fields. Unity can tell a failure apart only by the
                // empty string.
                SMember member = RaltatecAndroidSdk.IntentToMember(data);
                if (member != null) {
                    UnityPlayer.UnitySendMessage("SEASDK", "OnLoginResult",
                            new Gson().toJson(member));
                } else {
                    UnityPlayer.UnitySendMessage("SEASDK", "OnLoginResult",
                            "");
                }
            } else {
                UnityPlayer.UnitySendMessage("SEASDK", "OnLoginResult", "");
            }
        }


        // The SDK receives every result, including request code 1, after Unity has been told, so
        // the SDK's own request codes are handled here too.
        RaltatecAndroidSdk.getInstance(this).onActivityResult(request, response, data);
    }

    // Interface | Setup game server info.
    public void SetServerInfo_RaltatecAndroidSdk (long server_id, String server_name, String server_url, long create_timestamp, long update_timestamp) {
        // Like the methods below, this forwards its arguments unchanged to the SDK. None of them
        // returns a value or messages Unity itself.
        RaltatecAndroidSdk.getInstance(this).setServerInfo( server_id,  server_name,  server_url,  create_timestamp,  update_timestamp);
    }

    // Interface | Silent show / prompt game rating.
    public void SilentRateApps_RaltatecAndroidSdk () {
        RaltatecAndroidSdk.getInstance(this).silentRateApps();
    }

    //Interface | Show nav bar and user management.
    public void DisplayUserCenter_RaltatecAndroidSdk () {
        RaltatecAndroidSdk.getInstance(this).displayUserCenter();
    }

    // Interface | Purchase product.
    public void Purchase_RaltatecAndroidSdk (int product_id, String sku, int nominal, String platform) {
        RaltatecAndroidSdk.getInstance(this).purchase( product_id,  sku,  nominal,  platform);
    }

    //Interface | Function to trigger character_record declaration.
    public void OnCharacterCreation_RaltatecAndroidSdk (String character_id, String character_name) {
        RaltatecAndroidSdk.getInstance(this).events().onCharacterCreation( character_id,  character_name);
    }

    //Interface | Function to trigger achieve_level declaration.
    public void OnAchieveLevel_RaltatecAndroidSdk (int level) {
        RaltatecAndroidSdk.getInstance(this).events().onAchieveLevel(level);
    }

    //Interface | Function to trigger topup declaration.
    public void OnTopup_RaltatecAndroidSdk (int nominal, double amount, String currency) {
        RaltatecAndroidSdk.getInstance(this).events().onTopup(nominal, amount, currency);
    }


    //Interface | Function to trigger finish_tutorial declaration.
    public void OnCompleteTutorial_RaltatecAndroidSdk () {
        RaltatecAndroidSdk.getInstance(this).events().onCompleteTutorial();
    }

    //Interface | Triggers when Game Server start update Game Asset.
    public void OnUpdateStart_RaltatecAndroidSdk (String versionCode, String version, String remark) {
        RaltatecAndroidSdk.getInstance(this).events().onUpdateStart(versionCode, version, remark);
    }
    //Interface | Triggers when Game Server finish update Game Asset.
    public void OnUpdateFinish_RaltatecAndroidSdk (String versionCode, String version, String remark) {
        RaltatecAndroidSdk.getInstance(this).events().onUpdateFinish(versionCode, version, remark);
    }

    //Interface | Function to trigger navigate declaration.
    public void OnNavigate_RaltatecAndroidSdk (String navigate) {
        RaltatecAndroidSdk.getInstance(this).events().onNavigate(navigate);
    }

    //Interface | Function to triger login function.
    public void Login_RaltatecAndroidSdk (int loginFlags) {
        // This call returns nothing. Unity gets OnLoginResult from onActivityResult when request
        // code 1 comes back.
        RaltatecAndroidSdk.getInstance(this).login(loginFlags);
    }


    //Interface | Logout function.
    public void Logout_RaltatecAndroidSdk () {
        // The activity implements ILogoutListener, and onLogoutResult is where OnLogoutResult is
        // sent to Unity.
        RaltatecAndroidSdk.getInstance(this).logout(this);
    }


    //Interface | Authenticate / Validate token interface.
    public void Authenticate_RaltatecAndroidSdk () {
        // The activity implements AuthenticationManagerListener, and onAuthenticated is where the
        // outcome reaches Unity.
        RaltatecAndroidSdk.getInstance(this).authenticate(this);
    }


    @Override
    public void onLogoutResult(boolean success) {

        Log.i(KTag, "onLogoutResult");
        // The flag is sent as the text "true" or "false" because UnitySendMessage takes only
        // strings.
        UnityPlayer.UnitySendMessage("SEASDK", "OnLogoutResult",
                                     success ? "true" : "false");
    }

    @Override
    public void onAuthenticated(TError error, String message, SMember member) {

        Log.i(KTag, "onAuthenticated");

        // Sent as {"paramTError": number, "paramString": text, "paramSMember": member object}; a
        // null member or message becomes JSON null. error is dereferenced, so it must not be
        // null.
        JsonObject result = new JsonObject();
        result.addProperty("paramTError", error.Number());
        result.addProperty("paramString", message);
        result.add("paramSMember", new Gson().toJsonTree(member));

        UnityPlayer.UnitySendMessage("SEASDK", "OnAuthenticated",
                                     result.toString());
    }

    /**
     * The body is empty and does not call super, so results delivered here send nothing to Unity.
     * GameUtils.RequestPermissions reports through its own AndPermission callbacks instead.
     */
    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}

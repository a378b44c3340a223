/*
 * Base activity for the SDK's screens. onCreate hides the title bar and runs configure, which
 * reads modal mode from the intent extras and the platform from the manifest. Username, full name
 * and token are loaded lazily from SharedPreferencesManager. A single loading dialog is shown and
 * hidden through calls posted to the UI thread, and web pages open in WebViewDialogFragment
 * instances. Lifecycle callbacks are forwarded to the SDK's events object, and modal mode turns
 * the back key off.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.LoadingDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.WebViewDialogFragment;

public class BaseFragmentActivity extends FragmentActivity {
    private static final String KTag = "MGSDK.FragmentActivity";
    /**
     * configure sets this from the intent extra. While it is true, onBackPressed ignores the back
     * key.
     */
    private Boolean mModalMode;
    private String mUsername;
    private String mFullname;
    private String mMgToken;
    private SupportedPlatforms.Platform mPlatform;
    protected SharedPreferencesManager mPrefsManager;

    private LoadingDialogFragment mLoadingDialog;

    /**
     * Each getter caches a non-empty value and reloads it from preferences while the cached value
     * is null or empty. mPrefsManager is only set in configure, so these need onCreate to have run
     * first.
     */
    protected String getUsername() {
        if (mUsername == null || mUsername.length()==0)  mUsername = mPrefsManager.loadLastUsername();
        return mUsername;
    }
    protected String getFullname() {
        if (mFullname == null || mFullname.length()==0)  mFullname = mPrefsManager.loadLastFullname();
        return mFullname;
    }
    protected String getMgToken() {
        if (mMgToken == null || mMgToken.length()==0)  mMgToken = mPrefsManager.loadMgToken();
        return mMgToken;
    }

    /**
     * Resets the modal flag and platform before reading them, so a repeat call reflects the
     * current intent. Modal mode stays false when the extra is absent.
     */
    protected void configure() {
        mPrefsManager = SharedPreferencesManager.getInstance(this);
        mModalMode = false;
        mPlatform = null;

        Intent aIntent = getIntent();
        if (aIntent != null) {
            Bundle aBundle = aIntent.getExtras();
            if (aBundle != null) {
                if (aBundle.containsKey("id.co.raltatec.android.sdk.modalMode")) mModalMode = aBundle.getBoolean("id.co.raltatec.android.sdk.modalMode");
            }
        }
        mPlatform = ManifestData.getPlatform(this);
        NLog.d(KTag, String.format("Configured base activity: modal mode: %s  platform: %s", mModalMode.toString(), SdkUtils.getPlatformName(this)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is set, so this comes before
        // configure and before a subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide the title bar
        configure();
    }

    /**
     * If a dialog is showing and aInterruptIfExists is false, returns KErrInUse and leaves it in
     * place. In every other case, any existing dialog is dismissed and a new one is created and
     * shown; for example, a second call with aInterruptIfExists true replaces the first message.
     */
    private TError showLoadingDialogPrivate(String aMessage, boolean aInterruptIfExists) {
        // If the fragment has no dialog, nothing is dismissed and a new one is simply created.
        if (mLoadingDialog != null && mLoadingDialog.getDialog()!=null) {
            if (mLoadingDialog.getDialog().isShowing() && !aInterruptIfExists)  return TError.KErrInUse;
            else {
                if (mLoadingDialog.getDialog().isShowing() && aInterruptIfExists)  {
                    mLoadingDialog.dismissAllowingStateLoss();
                }
                else mLoadingDialog.dismissAllowingStateLoss();
            }
        }
        mLoadingDialog = LoadingDialogFragment.newInstance(this, aMessage);
        mLoadingDialog.showDialog(getFragmentManager());
        mLoadingDialog.setInterruptIfExist(aInterruptIfExists);
        return TError.KErrNone;
    }

    /**
     * Posting to the UI thread lets callers on any thread use this. The KErrInUse result is
     * dropped, so a refused call gives no sign.
     */
    protected void showLoadingDialog(final String aMessage, final boolean aInterruptIfExists) {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showLoadingDialogPrivate(aMessage, aInterruptIfExists);
            }
        });
    }

    protected void showConnectingToPlatformDialog(boolean aInterruptIfExists) {
        // The localized message is a format string, and it is filled with the platform name.
        showLoadingDialog(String.format(getString(SdkUtils.msgConnectingToRaltatec), SdkUtils.getPlatformName(this)), aInterruptIfExists);
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after state has been saved. Any
     * failure is ignored, and mLoadingDialog keeps its reference.
     */
    private void hideLoadingDialogPrivate() {
        if (mLoadingDialog != null) {
            try {
                getFragmentManager().beginTransaction().remove(mLoadingDialog).commitAllowingStateLoss();
            } catch (Exception e) {
                //ignore;
            }
        }
    }

    protected void hideLoadingDialog() {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideLoadingDialogPrivate();
            }
        });
    }

    /**
     * Display webview dialog.
     */
    protected void launchWebviewActivity(String postUrl, int aHttpMethod, byte[] postData, boolean aEnableCache, int aRequestCode,
                                         BaseDialogFragment.MGDialogFragmentListener aListener) {
        WebViewDialogFragment fragment = WebViewDialogFragment.newInstance(this, aRequestCode, aHttpMethod, postUrl, aEnableCache, postData);
        fragment.setListener(aListener);
        fragment.showDialog(getFragmentManager());
    }

    /**
     * These overloads only fill in fixed values for the HTTP method, cache and request code.
     */
    protected void launchWebviewActivity(String postUrl, BaseDialogFragment.MGDialogFragmentListener aListener) {
        launchWebviewActivity(postUrl, 1, null, true, 10, aListener);
    }

    protected void launchWebviewActivity(String postUrl, int aRequestCode, BaseDialogFragment.MGDialogFragmentListener aListener) {
        launchWebviewActivity(postUrl, 1, null, true, aRequestCode, aListener);
    }

    public void launchWebviewActivity(String postUrl, byte[] postData, int aRequestCode, BaseDialogFragment.MGDialogFragmentListener aListener) {
        launchWebviewActivity(postUrl, 2, postData , false, aRequestCode, aListener);
    }

    protected SupportedPlatforms.Platform getPlatform() {
        return mPlatform;
    }

    @Override
    public void onBackPressed() {
        if (!mModalMode) super.onBackPressed();
    }

    /**
     * Only the tag is compared. TextUtils.equals treats two nulls as equal, so an untagged
     * fragment matches a null aTag.
     */
    protected boolean isDialogAlreadyOpened(DialogFragment aDialogFragment, String aTag) {
        if (aDialogFragment == null) return false;
        String aDialogTag = aDialogFragment.getTag();
        if (TextUtils.equals(aDialogTag, aTag)) return true;
        else return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This callback and those below forward to the SDK's events only after the framework's own
        // handling has run.
        RaltatecAndroidSdk.getInstance(this).events().onStart(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        RaltatecAndroidSdk.getInstance(this).events().onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RaltatecAndroidSdk.getInstance(this).events().onNewIntent(this, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        NLog.d(KTag, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // Because this runs after super, the SDK writes into outState after the framework has
        // stored its own state.
        RaltatecAndroidSdk.getInstance(this).events().onSaveInstanceState(this, outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RaltatecAndroidSdk.getInstance(this).events().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RaltatecAndroidSdk.getInstance(this).events().onStop(this);
    }

}

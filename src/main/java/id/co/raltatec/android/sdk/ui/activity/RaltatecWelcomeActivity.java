/*
 * Runs the SDK's sign-in flow as an activity. It reads launch extras, then either shows a
 * credential-update dialog or calls onInitComplete directly, which branches on the request code to
 * a server dialog, a web view or the login UI. One SDK dialog at a time is tracked in
 * mOpenedDialog: each open method returns early if that kind is already showing, removes the
 * previous one, shows the new one and records it. Work goes to AccountManager, whose callbacks
 * return here and pick the next dialog or finish with a result. Dismissing a dialog usually leads
 * back to the welcome or login dialog, so the flow loops until a login succeeds or the user
 * cancels.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.MgSdkIntentFactory;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.AccountManager;
import id.co.raltatec.android.sdk.core.manager.AccountManagerListener;
import id.co.raltatec.android.sdk.core.manager.InitializationManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManagerListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.SharedSettingsManager;
import id.co.raltatec.android.sdk.core.manager.SmartlockManagerListener;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SSecretQuestion;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.ui.adapter.AccountListAdapter;
import id.co.raltatec.android.sdk.ui.dialogfragment.AccountListDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ForgotPasswordDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.RaltatecLoginDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.RegistrationDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ServerDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.VerifyDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.WelcomeDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter, initialization, account, account-list and Smartlock listener interfaces
 * so the managers and adapters can call back into this activity. The inherited mPrefsManager is
 * the store for tokens, login source and last member used throughout.
 */
public class RaltatecWelcomeActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, InitializationManagerListener, AccountManagerListener, AccountListAdapter.AccountListAdapterListener, SmartlockManagerListener {
    private static final String KTag = "MGSDK.WelcomeActivity";
    /**
     * Read from the launch intent and 0 when there are no extras. It selects the branch in
     * onInitComplete, openInitializationUI, onFailed and the login dialog's dismiss handler.
     */
    private int mRequestCode;
    private SharedSettingsManager mSharedSettingsMgr;
    private AccountManager mAccountMgr;
    private InitializationManager mInitMgr;
    /**
     * Reloaded from shared settings by onCredentialRetrieved and openAccountListDialog. The same
     * list object is handed to AccountListAdapter, so a removal in doDeleteAccount shows up after
     * notifyDataSetChanged.
     */
    private List<SAccount> mAccounts;
    private int mFlags;
    /**
     * When true, back press asks for confirmation instead of cancelling, and dismissing a
     * registration dialog not in mode 25 finishes the activity.
     */
    private boolean mUpdateCredentialsMode;
    private boolean mIsFullScreen;
    /**
     * Set to true only when automatic login finds two or more stored accounts, and reset to false
     * at the start of doAutomaticLogin. onResume uses it together with mIsFullScreen and
     * mDoLoginAccount to decide whether to reopen the welcome dialog.
     */
    private boolean mShowFullScreen;
    /**
     * Becomes true when automatic login finds exactly one stored account. It makes dismissing the
     * login dialog under request code 17 finish with RESULT_CANCELED, and it stops onResume from
     * reopening the welcome dialog.
     */
    private boolean mDoLoginAccount;
    /**
     * Last account passed to doLoginAccount; onFailed reuses it to reopen the login dialog
     * prefilled when permission is denied.
     */
    private SAccount mAccount;
    /**
     * The SDK dialog currently shown. Every open method compares against it before opening and
     * replaces it afterwards.
     */
    private DialogFragment mOpenedDialog;
    private AccountListAdapter mAccountListAdapter;
    private int imageClickCount;
    
    public RaltatecWelcomeActivity() {
        // Starting with an empty list rather than null keeps the size() call in doDeleteAccount's
        // log valid before any accounts are loaded.
        mAccounts = new ArrayList<>();
        mFlags = 0;
        mUpdateCredentialsMode = false;
        mIsFullScreen = false;
        mShowFullScreen = false;
        mDoLoginAccount = false;
        mAccount = null;
        imageClickCount = 0;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NLog.d(KTag, "onCreate(savedInstanceState) called");
        super.onCreate(savedInstanceState);
        mSharedSettingsMgr = SharedSettingsManager.getInstance(this);
        mInitMgr = InitializationManager.getInstance(this);
        mAccountMgr = AccountManager.getInstance(this, this);
        Intent lIntent = getIntent();
        if ((lIntent != null) && (lIntent.getExtras() != null)) {
            mRequestCode = lIntent.getIntExtra("id.co.raltatec.android.sdk.requestCode", 0);
            mFlags = lIntent.getIntExtra("id.co.raltatec.android.sdk.login.enabledflags", 0);
            mIsFullScreen = lIntent.getBooleanExtra("id.co.raltatec.android.sdk.login.fullscreen", false);
            mUpdateCredentialsMode = lIntent.getBooleanExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode", false);
            if (mUpdateCredentialsMode) {
                NLog.d(KTag, "LoginSource = " + mPrefsManager.loadLoginSource());
                // A stored login source of "line" goes straight to registration in view mode 27;
                // every other source gets a verify dialog offering Facebook binding or email and
                // password.
                if (mPrefsManager.loadLoginSource().equals("line")) {
                    openRegistrationDialog(27);
                } else {
                    // The extra explanation text is shown only for request codes 9 and 23; for
                    // every other code the dialog receives an empty string.
                    VerifyDialogFragment verifyDialog = VerifyDialogFragment.newInstance(this, ((mRequestCode == 9) || (mRequestCode == 23)) ? getString(SdkUtils.lblNeedTopupVerification) : "");
                    verifyDialog.setVerifyDialogFragmentClickListener(new VerifyDialogFragment.VerifyDialogFragmentClickListener() {
                        @Override
                        public void onVerifyFacebook() {
                            showConnectingToPlatformDialog(false);
                            // The connecting dialog stays up until the bind result arrives in
                            // onSuccess or onBindFacebookFailed.
                            mAccountMgr.doBindFacebookAccount();
                        }
                        
                        @Override
                        public void onVerifyEmailAndPassword() {
                            openRegistrationDialog(26);
                        }
                    });
                    verifyDialog.showDialog(getFragmentManager());
                }
                return;
            }
        }
        // No separate initialization request runs here. onInitComplete is called directly with
        // KErrNone, so on this path it always takes its success branch and hides the connecting
        // dialog shown just before.
        setContentView(ViewUtil.getLayoutId(this, "activity_blank"));
        showConnectingToPlatformDialog(false);
        onInitComplete(TError.KErrNone, null);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        NLog.d(KTag, "onItemClick() called");
        SAccount account = (SAccount) adapter.getItemAtPosition(position);
        if (account == null) {
            SdkUtils.showStatusDialog(this, getString(SdkUtils.msgUsernameNotExist), false);
            return;
        }
        // Records whether this login comes from a play-now account before either branch starts a
        // request.
        mPrefsManager.saveIsLoginFromPlayNow(account.isPlayNowAccount());
        if (account.isPlayNowAccount()) {
            showConnectingToPlatformDialog(false);
            mAccountMgr.doAuthenticatePlayNowToken(account.getToken(), account.getLoginSource());
        } else openMGLoginDialog(account, false);
    }
    
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Every activity result this activity receives is forwarded to the account manager, so
        // results of flows it launched reach it.
        super.onActivityResult(requestCode, result, data);
        NLog.d(KTag, "onActivityResult: " + requestCode + "-" + result);
        mAccountMgr.onActivityResult(requestCode, result, data);
    }
    
    @Override
    public void onInitComplete(TError error, String message) {
        NLog.d(KTag, "onInitComplete - called");
        if (error != TError.KErrNone) {
            SdkUtils.showStatusDialog(this, getString(SdkUtils.lblConnectionProblem), false);
            mInitMgr.doSendInstallData(this);
        } else {
            hideLoadingDialog();
            if (mRequestCode == 3) {
                ServerDialogFragment dialog = ServerDialogFragment.newInstance(this);
                dialog.showDialog(getFragmentManager());
            } else if (mRequestCode == 12) openUserProfileWebView(); else if (mRequestCode == 16) openContactSupportWebView(true); else if (mRequestCode == 24) openTopupHistoryWebView(true); else if (!RaltatecAndroidSdk.getInstance(this).askingForStoragePermissions(this)) {
                NLog.d(KTag, "openInitializationUI");
                openInitializationUI();
            }
        }
    }
    
    private void openInitializationUI() {
        // Request code 17 starts automatic login; every other code shows the welcome dialog.
        if (mRequestCode == 17) doAutomaticLogin(); else openWelcomeDialog();
    }
    
    /**
     * With a stored token the account is authenticated directly using the stored login source.
     * Without one, onCredentialRetrieved is called as if retrieval failed with request code 19, so
     * its fallback chain of stored accounts and then play-now login runs.
     */
    private void doAutomaticLogin() {
        NLog.d(KTag, "doAutomaticLogin()");
        showConnectingToPlatformDialog(false);
        // Cleared so onResume does not reopen the welcome dialog while automatic login is in
        // progress.
        mShowFullScreen = false;
        String mgToken = mPrefsManager.loadMgToken();
        if ((mgToken != null) && (mgToken.length() > 0)) {
            NLog.d(KTag, "Authenticate account");
            mAccountMgr.doAuthenticatePlayNowToken(mgToken, mPrefsManager.loadLoginSource());
        } else {
            NLog.d(KTag, "retrieveSmartlockCredentials()");
            onCredentialRetrieved(TError.KErrGeneral, null, 19);
        }
    }
    
    @Override
    public void onSuccess(TError error, String message, SMember member) {
        NLog.d(KTag, "onSuccess() called");
        if ((member.getLoginSource().equals("line")) && (member.isTemporaryGuest())) openRegistrationDialog(27); else finishWelcomeActivity(member);
    }
    
    @Override
    public void onFailed(TError error, String message) {
        NLog.d(KTag, "onFailed() called. Error: " + error.Number() + ".\n Message: " + message);
        hideLoadingDialog();
        // mDoLoginAccount is passed as exitOnBack, so an account picked automatically reopens with
        // that flag set.
        if (error == TError.KErrPermissionDenied) openMGLoginDialog(mAccount, mDoLoginAccount); else if (error == TError.KErrGeneral) {
            if (mRequestCode == 17) {
                StatusDialogFragment dialog = StatusDialogFragment.newInstance(this, getString(SdkUtils.msgRetryConnect), true, false, true);
                dialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
                    @Override
                    public void onOK() {
                        doAutomaticLogin();
                    }
                });
                dialog.showDialog(getFragmentManager());
                return;
            }
        } else if ((error == TError.KErrAbort) || (error == TError.KErrNotFound)) {
            NLog.d(KTag, "aError: " + error + " - KMgSmartlockRetrieveRequestCode");
            openWelcomeDialog();
            return;
        }
        SdkUtils.showStatusDialog(this, message, false, true);
    }
    
    @Override
    public void onBindFacebookFailed(TError error, String message) {
        NLog.d(KTag, "onBindFacebookFailed() called. Error: " + error.Number() + ".\n Message: " + message);
        hideLoadingDialog();
        StatusDialogFragment dialog = StatusDialogFragment.newInstance(this, (error != TError.KErrAlreadyExists) ? getString(SdkUtils.msgFbBindFailed) : message, false);
        dialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
            @Override
            public void onOK() {
                openRegistrationDialog(26);
            }
        });
        dialog.showDialog(getFragmentManager());
    }
    
    @Override
    public void onGetSecretQuestion(TError error, String message, ArrayList<SSecretQuestion> questions) {
        hideLoadingDialog();
        openForgetPasswordDialog(message, questions);
    }
    
    @Override
    public void onResetSuccess(TError error, String message) {
        hideLoadingDialog();
        openMGLoginDialog();
        SdkUtils.showStatusDialog(this, message, false);
    }
    
    @Override
    public void onCredentialDeleted(TError error, Credential credential) {
        NLog.d(KTag, "onCredentialDeleted() called");
    }
    
    @Override
    public void onCredentialRetrieved(TError error, Credential credential, int requestCode) {
        NLog.d(KTag, "onCredentialRetrieved() called");
        if (requestCode == 19) {
            if (error == TError.KErrNone) {
                NLog.d(KTag, "Login with smartlock credentials");
                mAccountMgr.doAuthenticatePlatformLogin(credential.getPassword(), "smartlock");
            } else {
                // Reloaded each time so accounts added or removed elsewhere since the last load
                // are seen.
                mAccounts = mSharedSettingsMgr.loadSharedAccount(true);
                if ((mAccounts != null) && (mAccounts.size() > 0)) {
                    if (mAccounts.size() == 1) {
                        NLog.d(KTag, "Automatic Authenticate");
                        mDoLoginAccount = true;
                        // The list holds exactly one account here, so doLoginAccount runs once.
                        for (SAccount account : mAccounts) {
                            doLoginAccount(account);
                        }
                    } else {
                        // Reached whenever two or more accounts are stored.
                        NLog.d(KTag, "Found more than 2 account already registered. Open normal login.");
                        mShowFullScreen = true;
                        openWelcomeDialog();
                    }
                } else if (SdkUtils.isPermissionGranted(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    NLog.d(KTag, "Automatic Register Play Now");
                    mAccountMgr.doPlayNowLogin(true);
                } else {
                    NLog.d(KTag, "No Account found and READ_EXTERNAL_STORAGE denied, login with last play now preferences");
                    // A saved play-now token is authenticated directly; the early return skips
                    // creating a new play-now account.
                    String playNowToken = mPrefsManager.loadPlayNowToken();
                    if ((playNowToken != null) && (playNowToken.length() > 0)) {
                        NLog.d(KTag, "Play now token available");
                        mAccountMgr.doAuthenticatePlayNowToken(playNowToken, "playnow");
                        return;
                    }
                    NLog.d(KTag, "Automatic Register Play Now");
                    mAccountMgr.doPlayNowLogin(true);
                }
            }
        } else if ((requestCode == 18) && (error == TError.KErrNone)) credential.getId();
    }
    
    @Override
    public void onCredentialStored(TError error, Credential credential) {
        NLog.d(KTag, "onCredentialStored() called");
        finishWelcomeActivity(mPrefsManager.loadLastMember());
    }
    
    @Override
    public void onBackPressed() {
        NLog.d(KTag, "onBackPressed() Called");
        if (!mIsFullScreen || !(mOpenedDialog instanceof WelcomeDialogFragment)) {
            if (mUpdateCredentialsMode) confirmAbandonUpdateCredentials(); else {
                super.onBackPressed();
                mAccountMgr.cancelAllTask();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
    
    private void finishWelcomeActivity(SMember aMember) {
        // Pending tasks are cancelled first so no callback reaches the activity once it has
        // finished.
        mAccountMgr.cancelAllTask();
        // The result must be set before finish. RESULT_OK (-1) carries the login result built from
        // the member logged in.
        setResult(RESULT_OK, MgSdkIntentFactory.GetLoginResultIntent(aMember));
        hideLoadingDialog();
        // The greeting uses the last full name from preferences, not a field of aMember.
        SdkUtils.showTopToast(this, String.format(getString(SdkUtils.msgWelcomeUsername), mPrefsManager.loadLastFullname()));
        finish();
    }
    
    /**
     * The full-screen welcome dialog is never removed here, so it stays behind other dialogs.
     * commitAllowingStateLoss lets the removal go through even after the state has been saved.
     * mOpenedDialog is not cleared here; each caller assigns the new dialog afterwards.
     */
    private void dismissOpenedDialog() {
        NLog.d(KTag, "dismissOpenedDialog() called.");
        if (mOpenedDialog != null) {
            NLog.d(KTag, "mIsFullScreen: " + mIsFullScreen + ", mOpenedDialog: " + mOpenedDialog.getClass());
            if (!mIsFullScreen || !(mOpenedDialog instanceof WelcomeDialogFragment))
                getFragmentManager().beginTransaction().remove(mOpenedDialog).commitAllowingStateLoss();
        }
    }
    
    /**
     * OK keeps the user in the update flow; cancel finishes the activity without calling setResult
     * here.
     */
    private void confirmAbandonUpdateCredentials() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(this, getString(SdkUtils.msgCancelUpdateVerifyId));
        dialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
            @Override
            public void onOK() {
            }
            
            @Override
            public void onCancel() {
                finish();
            }
        });
        dialog.showDialog(getFragmentManager());
    }
    
    private void openWelcomeDialog() {
        // The loading dialog is hidden even when the welcome dialog is already open and the method
        // returns early.
        hideLoadingDialog();
        if (isDialogAlreadyOpened(mOpenedDialog, "WelcomeDialogFragment")) return;
        final WelcomeDialogFragment popupDialog = WelcomeDialogFragment.newInstance(this, mFlags, mIsFullScreen);
        popupDialog.setClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each welcome choice starts as a non-play-now login; the play-now paths
                // authenticate or create an account without changing this flag again.
                mPrefsManager.saveIsLoginFromPlayNow(false);
                if (view == popupDialog.getBtnMgLogin()) openMGLoginDialog(); else if (view == popupDialog.getBtnFbLogin()) {
                    showLoadingDialog(getString(SdkUtils.msgConnectingToFb), true);
                    mAccountMgr.doFBLogin();
                } else if (view == popupDialog.getBtnGpLogin()) {
                    showLoadingDialog(getString(SdkUtils.msgConnectingToGoogle), true);
                    mAccountMgr.doGPLogin();
                } else if (view == popupDialog.getBtnLineLogin()) {
                    if (!RaltatecAndroidSdk.getInstance(RaltatecWelcomeActivity.this).askingForLinePermissions(RaltatecWelcomeActivity.this)) {
                        showLoadingDialog(getString(SdkUtils.msgConnectingToLine), true);
                        mAccountMgr.doLineLogin(RaltatecWelcomeActivity.this);
                    }
                } else if (view == popupDialog.getBtnPlayNow()) {
                    // With no saved play-now token the stored-account list is offered first. Only
                    // when that list cannot be shown does a play-now login start. A saved token is
                    // authenticated directly.
                    String playNowToken = mPrefsManager.loadPlayNowToken();
                    if ((playNowToken == null) || (playNowToken.isEmpty())) {
                        if (!openAccountListDialog(true)) {
                            showConnectingToPlatformDialog(false);
                            if (SdkUtils.isPermissionGranted(RaltatecWelcomeActivity.this, "android.permission.READ_EXTERNAL_STORAGE")) {
                                mAccountMgr.doPlayNowLogin(false);
                            } else {
                                NLog.d(KTag, "No Account found and READ_EXTERNAL_STORAGE denied, login with last play now preferences");
                                if ((playNowToken != null) && (playNowToken.length() > 0)) {
                                    NLog.d(KTag, "Play now token available");
                                    mAccountMgr.doAuthenticatePlayNowToken(playNowToken, "playnow");
                                } else {
                                    mAccountMgr.doPlayNowLogin(false);
                                }
                            }
                        }
                    } else {
                        showConnectingToPlatformDialog(false);
                        mAccountMgr.doAuthenticatePlayNowToken(playNowToken, "playnow");
                    }
                } else if (view == popupDialog.getTxtContactSupport()) openContactSupportWebView(false);
            }
        });
        popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
            @Override
            public void onDismiss() {
                // Dismissing the welcome dialog cancels the whole activity.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The old dialog is removed before the new one is shown and recorded, because
        // dismissOpenedDialog acts on the reference still held in mOpenedDialog.
        dismissOpenedDialog();
        popupDialog.showDialog(getFragmentManager());
        mOpenedDialog = popupDialog;
    }
    
    private void openMGLoginDialog() {
        openMGLoginDialog(null, false);
    }
    
    /**
     * account prefills the dialog and exitOnBack changes how it behaves, with a null account
     * meaning a blank login form. The dismiss handler decides whether closing it ends the activity
     * or returns to the welcome dialog.
     */
    private void openMGLoginDialog(SAccount account, boolean exitOnBack) {
        if (isDialogAlreadyOpened(mOpenedDialog, "RaltatecLoginDialogFragment")) return;
        final RaltatecLoginDialogFragment popupDialog = RaltatecLoginDialogFragment.newInstance(this, account, exitOnBack);
        popupDialog.setClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == popupDialog.getBtnLogin()) {
                    String username = popupDialog.getUsername();
                    String password = popupDialog.getPassword();
                    // Blank fields are rejected locally before any network request.
                    if ((username.isEmpty()) || (password.isEmpty())) {
                        SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this, getString(SdkUtils.msgBlankUsernamePassword), false);
                        return;
                    }
                    showConnectingToPlatformDialog(false);
                    // A dialog opened from the account list logs in with the captured account's
                    // stored token and login source instead of the typed password.
                    if (popupDialog.getFromAccountList())
                        mAccountMgr.doAuthenticatePlatformLogin(account.getToken(), account.getLoginSource()); else
                        mAccountMgr.doLoginPlatform(username, password);
                } else if (view == popupDialog.getBtnLoginRegistration()) openRegistrationDialog(25); else if (view == popupDialog.getBtnAccountList()) openAccountListDialog(false); else if (view == popupDialog.getTxtForgotPassword()) openForgetPasswordDialog();
            }
        });
        popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
            @Override
            public void onDismiss() {
                // After an automatic single-account login under request code 17 there is no
                // welcome screen behind this dialog, so closing it cancels the activity.
                if ((mRequestCode == 17) && (mDoLoginAccount)) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else openWelcomeDialog();
            }
        });
        dismissOpenedDialog();
        popupDialog.showDialog(getFragmentManager());
        mOpenedDialog = popupDialog;
    }
    
    private void openForgetPasswordDialog() {
        openForgetPasswordDialog(null, null);
    }
    
    /**
     * Both arguments are null when the dialog is opened from the login screen. onGetSecretQuestion
     * later supplies the question text and list, which refresh the dialog if it is already open.
     */
    private void openForgetPasswordDialog(String question, ArrayList<SSecretQuestion> secretQuestions) {
        if (isDialogAlreadyOpened(mOpenedDialog, "ForgotPasswordDialogFragment")) {
            ((ForgotPasswordDialogFragment) mOpenedDialog).refreshView(question, secretQuestions);
            return;
        }
        final ForgotPasswordDialogFragment popupDialog = ForgotPasswordDialogFragment.newInstance(this, question, secretQuestions);
        popupDialog.setClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == popupDialog.getSubmitButton()) {
                    final String email = popupDialog.getEmail();
                    if (email.isEmpty()) {
                        SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this, getString(SdkUtils.lblPleaseEnterAnEmail), false);
                        return;
                    }
                    // The email must be non-empty and match the platform's email pattern before
                    // the reset request is sent with the chosen secret question and answer.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this, getString(SdkUtils.lblEmailIsNotValid), false);
                        return;
                    }
                    showConnectingToPlatformDialog(false);
                    mAccountMgr.doResetPassword(email, popupDialog.getSecretQuestionId(), popupDialog.getSecretQuestionAnswer());
                }
            }
        });
        popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
            @Override
            public void onDismiss() {
                // Closing the reset dialog always returns to the login dialog.
                openMGLoginDialog();
            }
        });
        dismissOpenedDialog();
        popupDialog.showDialog(getFragmentManager());
        mOpenedDialog = popupDialog;
    }
    
    /**
     * View mode 25 is registration opened from the login dialog, while 26 and 27 update the
     * current account's credentials instead of registering a new one. The mode also picks where
     * dismissal leads.
     */
    private void openRegistrationDialog(final int aViewMode) {
        if (isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) return;
        final RegistrationDialogFragment popupDialog = RegistrationDialogFragment.newInstance(this, aViewMode);
        popupDialog.setClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == popupDialog.getBtnCompleteRegistration()) {
                    final String username = popupDialog.getUsername();
                    final String password = popupDialog.getPassword();
                    final String passwordConf = popupDialog.getPasswordConf();
                    final String email = popupDialog.getEmail();
                    // The format check runs first, so a blank email reports an invalid email
                    // rather than the required-fields message.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this, getString(SdkUtils.lblEmailIsNotValid), false);
                        return;
                    }
                    if ((username.isEmpty()) || (password.isEmpty()) || (passwordConf.isEmpty()) || (email.isEmpty())) {
                        SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this, getString(SdkUtils.lblAllFieldsRequired), false);
                        return;
                    }
                    // compareTo returns 0 only for identical strings, so the passwords must match
                    // exactly, including case.
                    if (password.compareTo(passwordConf) != 0) {
                        SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this, getString(SdkUtils.lblPasswordDoNotMatch), false);
                        return;
                    }
                    showConnectingToPlatformDialog(true);
                    if ((aViewMode == 26) || (aViewMode == 27)) mAccountMgr.doUpdateCredentials(username, password, email); else mAccountMgr.doPlatformRegistration(username, password, email);
                } else if (view == popupDialog.getBtnEula()) {
                    String url = MgSdkOkHttp3RequestFactory.getInstance(RaltatecWelcomeActivity.this).getEULAWebUrl(getPlatform());
                    launchWebviewActivity(url, 10, null);
                }
            }
        });
        popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
            @Override
            public void onDismiss() {
                NLog.d(KTag, "dismiss was called. index: " + aViewMode);
                // Mode 25 returns to login; in update-credentials mode dismissal cancels the
                // activity; otherwise it goes back to the welcome dialog.
                if (aViewMode == 25) openMGLoginDialog(); else if (mUpdateCredentialsMode) {
                    NLog.d(KTag, "is update credentials mode. Finish immediately");
                    setResult(RESULT_CANCELED);
                    finish();
                } else openWelcomeDialog();
            }
        });
        dismissOpenedDialog();
        popupDialog.showDialog(getFragmentManager());
        mOpenedDialog = popupDialog;
    }
    
    /**
     * A stored, non-empty token is needed to build the profile URL; without one an invalid-token
     * status is shown and no web view opens. Closing the web view finishes the activity.
     */
    private void openUserProfileWebView() {
        if (isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) return;
        String token = SharedPreferencesManager.getInstance(this).loadMgToken();
        if ((token != null) && (token.length() > 0)) {
            NLog.d(KTag, "token is available");
            String url = MgSdkOkHttp3RequestFactory.getInstance(this).getUserProfileWebUrl(getPlatform(), token);
            NLog.d(KTag, "Launching member profile view - url: " + url);
            dismissOpenedDialog();
            launchWebviewActivity(url, 10, new BaseDialogFragment.MGDialogFragmentListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        } else {
            NLog.d(KTag, "token is null");
            SdkUtils.showStatusDialog(this, getString(SdkUtils.msgInvalidToken), true);
        }
    }
    
    /**
     * An empty stored token is passed to the URL builder as null. aFromActivity decides whether
     * closing the web view finishes the activity or returns to the welcome dialog.
     */
    private void openContactSupportWebView(final boolean aFromActivity) {
        if (isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) return;
        String token = SharedPreferencesManager.getInstance(this).loadMgToken();
        if (token.length() == 0) token = null;
        String url = MgSdkOkHttp3RequestFactory.getInstance(this).getContactSupportWebUrl(getPlatform(), token);
        NLog.d(KTag, "Launching support webview - url: " + url);
        dismissOpenedDialog();
        launchWebviewActivity(url, new BaseDialogFragment.MGDialogFragmentListener() {
            @Override
            public void onDismiss() {
                if (aFromActivity) finish(); else openWelcomeDialog();
            }
        });
    }
    
    /**
     * Same flow as the support page but with the top-up history URL; an empty token is passed as
     * null.
     */
    private void openTopupHistoryWebView(final boolean aFromActivity) {
        if (isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) return;
        String token = SharedPreferencesManager.getInstance(this).loadMgToken();
        if (token.length() == 0) token = null;
        String url = MgSdkOkHttp3RequestFactory.getInstance(this).getTopupHistoryWebUrl(getPlatform(), token);
        NLog.d(KTag, "Launching topup history webview - url: " + url);
        dismissOpenedDialog();
        launchWebviewActivity(url, new BaseDialogFragment.MGDialogFragmentListener() {
            @Override
            public void onDismiss() {
                if (aFromActivity) finish(); else openWelcomeDialog();
            }
        });
    }
    
    /**
     * Returns true only when the list dialog is actually shown. It returns false when it is
     * already open or when no accounts are stored, and the play-now button relies on false to fall
     * back to a play-now login.
     */
    private boolean openAccountListDialog(final boolean aPlayNow) {
        NLog.d(KTag, "Open Account List Dialog");
        if (isDialogAlreadyOpened(mOpenedDialog, "AccountListDialogFragment")) return false;
        mAccounts = mSharedSettingsMgr.loadSharedAccount(true);
        if ((mAccounts != null) && (mAccounts.size() > 0)) {
            final AccountListDialogFragment popupDialog = AccountListDialogFragment.newInstance(this, aPlayNow);
            popupDialog.setClickHandler(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Creating a new account from the list always starts a fresh play-now login.
                    if (view == popupDialog.getBtnCreateNewAccount()) {
                        showConnectingToPlatformDialog(true);
                        mAccountMgr.doPlayNowLogin(true);
                    }
                }
            });
            popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
                @Override
                public void onDismiss() {
                    // Dismissal returns to whichever screen opened the list: the welcome dialog
                    // for play-now, otherwise the login dialog.
                    if (aPlayNow) openWelcomeDialog(); else openMGLoginDialog();
                }
            });
            // The adapter calls back into doLoginAccount and doDeleteAccount on this activity.
            mAccountListAdapter = new AccountListAdapter(this, mAccounts);
            mAccountListAdapter.setAccountListAdapterListener(this);
            popupDialog.setGvAccountListAdapter(mAccountListAdapter);
            dismissOpenedDialog();
            popupDialog.showDialog(getFragmentManager());
            mOpenedDialog = popupDialog;
            return true;
        }
        return false;
    }
    
    @Override
    public void doLoginAccount(SAccount account) {
        NLog.d(KTag, "doLoginAccount(SAccount) called");
        mAccount = account;
        if (account == null) {
            SdkUtils.showStatusDialog(this, getString(SdkUtils.msgUsernameNotExist), false);
            return;
        }
        mPrefsManager.saveIsLoginFromPlayNow(account.isPlayNowAccount());
        String loginSource = account.getLoginSource();
        String lineAppId = ManifestData.getLineAppId(this);
        NLog.d(KTag, "username: " + account.getUsername() + ", loginSource: " + loginSource);
        if ((loginSource != null) && (loginSource.equals("line")) && ((lineAppId != null) && (!lineAppId.isEmpty()))) {
            // Line login starts only when no permission request is needed; otherwise a
            // permissions-needed message is shown.
            if (!RaltatecAndroidSdk.getInstance(this).askingForLinePermissions(this)) {
                showLoadingDialog(getString(SdkUtils.msgConnectingToLine), true);
                mAccountMgr.doLineLogin(this);
            } else SdkUtils.showStatusDialog(this, getString(SdkUtils.msgPermissionsNeeded), false);
        } else if (account.isPlayNowAccount()) {
            showConnectingToPlatformDialog(true);
            mAccountMgr.doAuthenticatePlayNowToken(account.getToken(), account.getLoginSource());
        } else {
            showConnectingToPlatformDialog(true);
            mAccountMgr.doAuthenticatePlatformLogin(account.getToken(), account.getLoginSource());
        }
    }
    
    public void savePlayNowToken(String aPlayNowToken, boolean aTemporaryGuest) {
        // The token is kept in preferences only while WRITE_EXTERNAL_STORAGE is not granted; when
        // it is granted an empty string is stored instead.
        if (!SdkUtils.isPermissionGranted(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            NLog.d(KTag, "savePlayNowToken true");
            mPrefsManager.savePlayNowToken(aPlayNowToken);
        } else {
            NLog.d(KTag, "savePlayNowToken with empty String");
            mPrefsManager.savePlayNowToken("");
        }
        // The temporary-guest flag is saved in both cases.
        mPrefsManager.savePlayNowIsTemporaryGuest(aTemporaryGuest);
    }
    
    @Override
    public void doDeleteAccount(AccountListAdapter adapter, final SAccount account) {
        NLog.d(KTag, "doDeleteAccount(SAccount) called, mAccounts.size(): " + mAccounts.size());
        if (account == null) {
            SdkUtils.showStatusDialog(this, getString(SdkUtils.msgUsernameNotExist), false);
            return;
        }
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(this, String.format(getString(SdkUtils.msgRemoveAccount), account.getUsername()));
        dialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
            @Override
            public void onOK() {
                RaltatecWelcomeActivity.this.mSharedSettingsMgr.removeSharedAccount(account);
                RaltatecWelcomeActivity.this.mAccounts.remove(account);
                adapter.notifyDataSetChanged();
            }
            
            @Override
            public void onCancel() {
            }
        });
        dialog.showDialog(getFragmentManager());
    }
    
    @Override
    protected void onResume() {
        NLog.d(KTag, "onResume() called");
        super.onResume();
        RaltatecAndroidSdk.getInstance(this).events().onResume(this, KTag);
        if ((mIsFullScreen) && (!mDoLoginAccount) && (mShowFullScreen)) {
            NLog.d(KTag, "onResume, isFullScreen: true, trying to re-open the welcome dialog");
            openWelcomeDialog();
            onConfigurationChanged(getResources().getConfiguration());
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        NLog.d(KTag, "onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onRequestPermissionsResult(final int aRequestCode, String[] permissions, int[] grantResults) {
        if (aRequestCode == 15) {
            if (RaltatecAndroidSdk.getInstance(this).onRequestPermissionsResult(aRequestCode, permissions, grantResults, this, true, getString(SdkUtils.msgPermissionsNeeded))) {
                showLoadingDialog(getString(SdkUtils.msgConnectingToLine), true);
                mAccountMgr.doLineLogin(this);
            }
        } else {
            NLog.d(KTag, "KMgStoragePermissionsRequestCode()");
            // Each grant result is handled on its own. A denied permission explains
            // why storage is needed, and both dialog choices still continue to the login UI.
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    NLog.d(KTag, "Explains write external storage uses...");
                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(this, getString(SdkUtils.msgAskingStoragePermissionsDenied), getString(SdkUtils.actContinue), getString(SdkUtils.actSettings));
                    dialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
                        @Override
                        public void onOK() {
                            openInitializationUI();
                        }
                        
                        @Override
                        public void onCancel() {
                            // The settings choice opens the app's details screen and still
                            // continues to the login UI without waiting for the user to come back.
                            SdkUtils.openApplicationDetails(RaltatecWelcomeActivity.this, aRequestCode);
                            openInitializationUI();
                        }
                    });
                    dialog.showDialog(getFragmentManager());
                } else openInitializationUI();
            }
        }
    }
}

/*
 * Single shared entry point that a host game drives from its Activity. getInstance or
 * getSingleInstance creates the one static instance, sets up logging and builds an Events
 * analytics wrapper. getInstance also fetches a push token on a background thread and may start an
 * automatic Google Play Games sign-in. onCreate sends install data, and until that call succeeds,
 * login, automaticLogin, authenticate and switchAccount only record their request in the waiting
 * fields; the success callback then replays the request. Most other methods launch SDK activities
 * or dialogs through the stored Activity, or hand work to manager singletons, so getInstance with
 * a live Activity must come first. Events forwards lifecycle and game events to one multi-channel
 * EventLogger and keeps item lists between calls.
 */
package id.co.raltatec.android.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import id.co.raltatec.android.analytics.EventLogger;
import id.co.raltatec.android.analytics.EventLoggerFactory;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.analytics.mainspring.MainspringLogChannel;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MGooglePlayGameServicesExecutorListener;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.MgSdkIntentFactory;
import id.co.raltatec.android.sdk.common.NotifyRewardListener;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.AIHelpManager;
import id.co.raltatec.android.sdk.core.manager.AccountManager;
import id.co.raltatec.android.sdk.core.manager.AppInviteListener;
import id.co.raltatec.android.sdk.core.manager.AppInviteManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManagerListener;
import id.co.raltatec.android.sdk.core.manager.CashOutManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManagerListener;
import id.co.raltatec.android.sdk.core.manager.RewardManager;
import id.co.raltatec.android.sdk.core.manager.RewardManagerAdVideoListener;
import id.co.raltatec.android.sdk.core.manager.RewardManagerListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.UpdateManager;
import id.co.raltatec.android.sdk.core.manager.UpdateManagerListener;
import id.co.raltatec.android.sdk.core.model.SAchievement;
import id.co.raltatec.android.sdk.core.model.SAchievementList;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SLeaderboard;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.sdk.ui.dialogfragment.AboutDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.RatingDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;
import id.co.raltatec.android.sdk.ui.listener.MgUIListener;
import id.co.raltatec.android.sdk.ui.listener.PlayerStatsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Main class for using Raltatec Native Android: Client SDK
 * 
 */
public class RaltatecAndroidSdk {

  /**
   * Log tag for the outer class. The inner Events class declares its own field with the same name,
   * which shadows this one inside it.
   */
  private static final String                         KTag                                    = "MGSDK.MGAS";
  // instance handler
  private static RaltatecAndroidSdk                  mInstance                               = null;

  /**
   * Activity from the most recent getInstance call. Dialogs, activity launches and most manager
   * lookups go through it, so it is replaced on every getInstance call. If only getSingleInstance
   * has run, it is still null.
   */
  private Activity                                    mActivity                               = null;

  /**
   * Analytics wrapper, built from the Application on the first successful init or initSingle and
   * kept after that. Because it holds the Application rather than an Activity, it does not depend
   * on which Activity is current.
   */
  private Events                                      mEvents                                 = null;
  // user member data
  private String                                      mToken                                  = null;

  /**
   * Listener reached through notifyUIReady. Every fullScreenLogin and automaticLogin call
   * overwrites it, including with null, so only the most recent caller's listener is notified.
   */
  private MgUIListener                                mMgUIListener                           = null;

  // flag for init finished;
  private boolean                                     isInitFinished                          = true;
  // waiting for init to finish
  private int                                         mWaitingRequestCode                     = 0;
  // saved authenticate waiting listener for init
  private AuthenticationManagerListener               authenticateListener                    = null;
  // flag for saving waiting request's
  private int                                         mWaitingLoginFlags                      = 0;
  // flag for saving waiting request's
  private boolean                                     mWaitingIsFullScreen                    = false;

  // add google play games services listener
  private MGooglePlayGameServicesExecutorListener     gpgsListener                            = new MGooglePlayGameServicesExecutorListener() {
                                                                                                // A sign-out clears the stored auto sign-in flag, so
                                                                                                // the next first-time getInstance does not call
                                                                                                // loginGPGS on its own.
                                                                                                @Override
                                                                                                public void onSignedOut(TError aErr) {
                                                                                                  NLog.d(KTag, "Disable auto login if signed out");
                                                                                                  SharedPreferencesManager.getInstance(mActivity).saveAllowAutoLoginGPGS(false);
                                                                                                }

                                                                                                // Runs for every sign-in result. If the sign-in was
                                                                                                // started in order to show achievements, the
                                                                                                // achievements screen is requested first. The stored
                                                                                                // auto sign-in flag is then cleared on cancel and
                                                                                                // set on success. Any other error leaves the flag as
                                                                                                // it was.
                                                                                                @Override
                                                                                                public void onSignedIn(TError aErr, int aReqCode, String aData) {

                                                                                                  // sign in was requested to show achievements
                                                                                                  if (aReqCode == GooglePlayGameServicesExecutor.RC_DISPLAY_ACHIEVEMENTS) {
                                                                                                    openGPGSAchievements();
                                                                                                  }

                                                                                                  if (aErr == TError.KErrCancel) {
                                                                                                    NLog.d(KTag, "Disable auto login if canceled");
                                                                                                    SharedPreferencesManager.getInstance(mActivity).saveAllowAutoLoginGPGS(false);
                                                                                                  } else if (aErr == TError.KErrNone) {
                                                                                                    NLog.d(KTag, "Enable auto login if login success");
                                                                                                    SharedPreferencesManager.getInstance(mActivity).saveAllowAutoLoginGPGS(true);
                                                                                                  }
                                                                                                }
                                                                                              };
  /**
   * Set to true by the first askPermission call that finds a missing permission. Nothing in this
   * class resets it, so every later askPermission call goes to the rationale dialog or the
   * app-settings dialog instead of asking the system directly.
   */
  private boolean                                     hasAskedBefore                          = false;

  /**
   * Default Constructor.
   * 
   */
  private RaltatecAndroidSdk() {
  }

  /**
   * Binds the instance to a new Activity. A null Activity throws, and getInstance catches that and
   * drops the instance. Events is created only once. The stored token is reloaded every time, so
   * setServerInfo sees the login state as of the latest getInstance call.
   */
  private void init(Activity aActivity) {

    if (aActivity == null)
      throw new NullPointerException("Activity is not ready.");

    mActivity = aActivity;

    if (mEvents == null) {
      // Events gets the Application rather than the Activity, so the logger it builds stays valid
      // after this Activity is destroyed.
      mEvents = new Events(aActivity.getApplication());
    }

    // load data from shared preferences
    mToken = SharedPreferencesManager.getInstance(mActivity).loadMgToken();
  }

  /**
   * Setup for callers that have only an Application. It makes sure Events exists and leaves
   * mActivity and mToken exactly as they were.
   */
  private void initSingle(Application aApplication) {

    if (aApplication == null)
      throw new NullPointerException("Application is not ready.");

    if (mEvents == null) {
      mEvents = new Events(aApplication);
    }
  }

  /**
   * Instance-level accessor used inside this class. Unlike the static getEvents, it assumes an
   * instance reference is already at hand.
   */
  public Events events() {
    return this.mEvents;
  }

  /**
   * Retrieve Activity context
   * 
   * @return
   */
  public Activity getContext() {
    return mActivity;
  }

  /**
   * Routine that gives Events instance to developers.
   * 
   * @return
   */
  public static Events getEvents() {
    // Null before any successful getInstance or getSingleInstance call, and again after a failed
    // init has cleared the shared instance.
    if (mInstance == null) {
      return null;
    }
    return mInstance.mEvents;
  }

  /**
   * Create the instance or return null if instantiation or initialisation failed.
   * 
   * @param aActivity
   * 
   * @return the {@link RaltatecAndroidSdk} instance
   */
  public static RaltatecAndroidSdk getInstance(final Activity aActivity) {

    // A null Activity returns null straight away and leaves any existing instance untouched.
    if (aActivity == null) {
      return null;
    }

    // Only this first-time branch configures logging, starts the push-token fetch and may start an
    // automatic Play Games sign-in. Later calls only rebind the Activity.
    if (mInstance == null) {
      // create instance
      mInstance = new RaltatecAndroidSdk();

      // to allow showing logs only on debug builds of app
      boolean isDebuggable = 0 != (aActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
      // show app logs on facebook
      FacebookSdk.setIsDebugEnabled(isDebuggable);
      // App-event logging behaviour is added for every build. Only the debug switch set on the
      // line before depends on FLAG_DEBUGGABLE.
      FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

      // load log setting

      boolean enableLog = SharedPreferencesManager.getInstance(aActivity).loadLogToggle();
      // Whether NLog writes anything follows a toggle stored in shared preferences, not the
      // debuggable flag checked above.
      if (enableLog) {
        NLog.turnLogOn();
      } else {
        NLog.turnLogOff();
      }

      // initialise instance
      try {
        NLog.d(KTag, "Initializing Raltatec Android SDK");
        // The only throw init has is for a null Activity, which was already ruled out above. Any
        // exception here still sets mInstance to null, so the method returns null and the next
        // call goes through this first-time branch again.
        mInstance.init(aActivity);
        NLog.d(KTag, "Raltatec Android SDK successfully initialized. Version:  3.2.1(101)");
      } catch (Exception e) {
        NLog.e(KTag, "Failed to initialize Raltatec Android SDK.", e);
        // clear instance if fail to initialise
        mInstance = null;
      }

      // run notification token request in separate thread
      final String gpgsAppId = ManifestData.getGpgsAppId(aActivity);
      // The token fetch starts even when init has just failed. It runs on its own thread because
      // FirebaseInstanceId.getToken with a sender id and a scope is a blocking call. The
      // manifest's Play Games app id is passed as the sender id, with the scope "FCM". The token
      // is sent through InitializationManager using the caller's Activity, not the instance.
      new Thread(new Runnable() {
        public void run() {
          try {

            // get current reg id
            String registrationToken = FirebaseInstanceId.getInstance().getToken(gpgsAppId, "FCM");
            NLog.d("RaltatecAndroidSdk", "notification token=" + registrationToken);

            // A token is reported only when it is non-null and non-empty. A missing token just
            // ends the thread.
            if (registrationToken != null && !registrationToken.isEmpty()) {
              InitializationManager.getInstance(aActivity).doUpdatePushNotificationToken(registrationToken);
            }

          } catch (Exception e) {
            // Every exception during the fetch or the update is logged and swallowed, so it never
            // reaches the caller or the thread's uncaught-exception handler.
            NLog.d(KTag, "Getting token crashed");
          }
        }
      }).start();

      // Automatic sign-in only happens if initialisation held and the stored flag is set.
      // gpgsListener sets it on a successful sign-in and clears it on a cancel or a sign-out.
      if (mInstance != null && SharedPreferencesManager.getInstance(aActivity).loadAllowAutoLoginGPGS()) {
        NLog.d(KTag, "Automatic login GPGS");
        mInstance.loginGPGS();
      }

    } else {
      try {
        // On later calls a failed init also drops the shared instance. The method then returns
        // null, and the next call runs the whole first-time setup again.
        mInstance.init(aActivity);
      } catch (Exception e) {
        mInstance = null;
      }
    }

    return mInstance;
  }

  /**
   * Variant for callers that have only an Application. It repeats the logging setup but skips the
   * push token and the Play Games auto sign-in. An instance created this way has no Activity until
   * getInstance is called, so every Activity-based method must wait for that call.
   */
  public static RaltatecAndroidSdk getSingleInstance(final Application aApplication) {
    if (aApplication == null) {
      return null;
    }

    if (mInstance == null) {
      // create instance
      mInstance = new RaltatecAndroidSdk();

      // to allow showing logs only on debug builds of app
      boolean isDebuggable = 0 != (aApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
      // show app logs on facebook
      FacebookSdk.setIsDebugEnabled(isDebuggable);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

      // load log setting

      boolean enableLog = SharedPreferencesManager.getInstance(aApplication).loadLogToggle();
      if (enableLog) {
        NLog.turnLogOn();
      } else {
        NLog.turnLogOff();
      }

      // initialise instance
      try {
        NLog.d(KTag, "Initializing Raltatec Android SDK");
        // initSingle throws only for a null Application, which was already returned above. A
        // failure still clears the instance, as in getInstance.
        mInstance.initSingle(aApplication);
        NLog.d(KTag, "Raltatec Android SDK successfully initialized. Version:  3.2.1(101)");
      } catch (Exception e) {
        NLog.e(KTag, "Failed to initialize Raltatec Android SDK.", e);
        // clear instance if fail to initialise
        mInstance = null;
      }

    } else {
      try {
        // Reusing an instance that getInstance created keeps its mActivity. Only a missing Events
        // object is filled in.
        mInstance.initSingle(aApplication);
      } catch (Exception e) {
        mInstance = null;
      }
    }

    return mInstance;
  }

  /**
   * Starts SDK initialisation for the host Activity. On failure it shows a connection dialog whose
   * OK button calls onCreate again. On success it hides the loading dialog, marks init finished
   * and replays the one waiting request, if there is one.
   */
  public void onCreate(final Activity aActivity) {

    NLog.d(KTag, "onCreate() called");

    SdkUtils.showConnectingToPlatformDialog(aActivity, false);

    // From here until the success callback, login, automaticLogin, authenticate and switchAccount
    // store their arguments in the waiting fields instead of acting.
    isInitFinished = false;

    InitializationManager.getInstance(aActivity).doSendInstallData(new InitializationManagerListener() {

      public void onInitComplete(TError aErr, String aData) {

        NLog.d(KTag, "onInitComplete - called");

        // Any error keeps isInitFinished false, so queued requests stay queued until a later retry
        // succeeds.
        if (aErr != TError.KErrNone) {

          // show && handle connection error
          StatusDialogFragment lQuestionFragment = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.lblConnectionProblem), false);
          // OK restarts the whole sequence: the connecting dialog is shown again, the flag is
          // reset and the install data is sent again.
          lQuestionFragment.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
            public void onOK() {
              // call recursively
              onCreate(aActivity);
            }
          });
          lQuestionFragment.showDialog(aActivity.getFragmentManager());

        } else {

          SdkUtils.hideLoadingDialog(aActivity);

          // Set before the replay below, so the replayed call goes past its own isInitFinished
          // check instead of queuing itself again.
          isInitFinished = true;

          // Only one request is held. Each queuing call overwrites mWaitingRequestCode, so only
          // the most recent one is replayed. Each code maps to its caller: 2 is authenticate, 1 is
          // login, 17 is automaticLogin and 4 is switchAccount. For example, login() before init
          // finishes stores code 1, flags 11 and full screen false, and success then calls
          // login(1, 11, false).
          if (mWaitingRequestCode == 2) {

            // The code is cleared before the replay, so a later success callback does not replay
            // the same request twice.
            mWaitingRequestCode = 0;

            // Only this branch uses authenticateListener, which was stored when authenticate
            // queued itself.
            authenticate(authenticateListener);

          } else if (mWaitingRequestCode == 1) {

            mWaitingRequestCode = 0;
            // call from waiting queue
            login(1, mWaitingLoginFlags, mWaitingIsFullScreen);

          } else if (mWaitingRequestCode == 17) {

            mWaitingRequestCode = 0;

            // mMgUIListener was already stored by the queued automaticLogin call, so the replay
            // passes that same listener back in.
            automaticLogin(mWaitingLoginFlags, mWaitingIsFullScreen, mMgUIListener);

          } else if (mWaitingRequestCode == 4) {

            mWaitingRequestCode = 0;

            switchAccount(mWaitingLoginFlags, mWaitingIsFullScreen);
          }
        }
      }
    });
    // Push-open analytics runs as soon as the install request is started, without waiting for its
    // result. It reads the static instance's Events and checks the launch intent for a "push"
    // bundle.
    getEvents().onPushNotificationOpen(aActivity, aActivity.getIntent());
  }

  /**
   * Only writes a log line and has no other effect.
   */
  public void onStart(Activity aActivity) {
    NLog.d(KTag, "onStart(aActivity) called");
  }

  /**
   * No permission list is passed, so nothing is requested on any API level. The request code is
   * 14, the same one askingForStoragePermissions uses.
   */
  public void checkPermissions(Activity aActivity) {
    NLog.d(KTag, "checkPermissions(aActivity) called");
    checkPermissions(aActivity, null, 14);
  }

  /**
   * Below API 23 nothing is requested, and neither is anything for a null or empty list.
   */
  public void checkPermissions(Activity aActivity, List<String> aPermissions, int aRequestCode) {
    NLog.d(KTag, "checkPermissions(aActivity, aPermissions, aRequestCode) called");
    /* runtime permissions exist from API 23 on */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      // The caller's list is copied into a new ArrayList, so a null argument gives an empty list
      // and the caller's list is never changed.
      ArrayList<String> manualPermissions = new ArrayList<String>();

      if (aPermissions != null) {
        manualPermissions.addAll(aPermissions);
      }

      if (!manualPermissions.isEmpty()) {
        // The system reports the result to the Activity's onRequestPermissionsResult with this
        // code. This class's onRequestPermissionsResult handles codes 14, 15 and 28.
        ActivityCompat.requestPermissions(aActivity, manualPermissions.toArray(new String[manualPermissions.size()]), aRequestCode);
      }
    }
  }

  /**
   * Returns true when write-storage permission is missing and an explanatory dialog has been
   * shown; the system request is made only after the user taps OK, with code 14. Returns false
   * when the permission is already granted, and shows no dialog.
   */
  public boolean askingForStoragePermissions(final Activity aActivity) {

    NLog.d(KTag, "askingForStoragePermissions(aActivity) called");

    if (!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

      NLog.d(KTag, "Asking for storage permissions");

      final StatusDialogFragment lStatusFragment = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.msgAskingStoragePermissions), false);
      lStatusFragment.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {

        @Override
        public void onOK() {

          ArrayList<String> manualPermissions = new ArrayList<String>();

          manualPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

          checkPermissions(aActivity, manualPermissions, 14);
        }
      });
      lStatusFragment.showDialog(aActivity.getFragmentManager());

      // saving preference
      SharedPreferencesManager.getInstance(aActivity).saveAlreadyAskingForPermissions(true);
      // The flag saying permissions were already asked for is stored as soon as the dialog
      // appears, before the user taps OK.
      return true;
    }
    return false;
  }

  /**
   * Returns true and shows an explanatory dialog when write-storage or phone-state permission is
   * missing. When OK is tapped, each permission is checked again, so only those still missing are
   * requested, with code 15. For example, with storage granted and phone state missing, only
   * READ_PHONE_STATE is requested.
   */
  public boolean askingForLinePermissions(final Activity aActivity) {

    NLog.d(KTag, "askingForLinePermissions(aActivity) called");

    boolean asking = false;

    if (!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_PHONE_STATE)) {

      NLog.d(KTag, "Asking for storage & phone permissions");

      asking = true;

      final StatusDialogFragment lStatusFragment = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.msgAskingPhonePermissions), false);
      lStatusFragment.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {

        @Override
        public void onOK() {

          ArrayList<String> manualPermissions = new ArrayList<String>();

          if (!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            manualPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
          }

          if (!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_PHONE_STATE)) {
            manualPermissions.add(Manifest.permission.READ_PHONE_STATE);
          }

          checkPermissions(aActivity, manualPermissions, 15);
        }
      });
      lStatusFragment.showDialog(aActivity.getFragmentManager());
    }

    return asking;
  }

  /**
   * For codes 14 and 15, returns false at the first denied entry; the settings dialog is shown
   * only when aIsAMust is set. It returns true when every entry is granted, which includes an
   * empty result array. For code 28, denied permissions are collected, and when aIsAMust is set
   * askPermission runs again. Any other code returns false.
   */
  public boolean onRequestPermissionsResult(final int aRequestCode, String aPermissions[], int[] aGrantResults, final Activity aActivity, boolean aIsAMust, final String aMessage) {

    NLog.d(KTag, "onRequestPermissionsResult(aRequestCode=" + aRequestCode + "aPermissions, aGrantResults, aActivity, aIsAMust=" + aIsAMust + "aMessage=" + ")");

    if (aRequestCode == 14 || aRequestCode == 15) {
      NLog.d(KTag, "KMgStoragePermissionsRequestCode()");

      // check permissions
      for (int i = 0; i < aGrantResults.length; i++) {
        if (aGrantResults[i] == PackageManager.PERMISSION_DENIED) {

          // permission denied
          if (aIsAMust) {
            // open request for permissions
            ConfirmDialogFragment lConfirmFragment = ConfirmDialogFragment.newInstance(mActivity, aMessage);

            lConfirmFragment.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {

              @Override
              public void onOK() {
                // open details
                SdkUtils.openApplicationDetails(mActivity, aRequestCode);
              }

              public void onCancel() {
              }
            });
            lConfirmFragment.showDialog(mActivity.getFragmentManager());

          }
          // Returning inside the loop means at most one dialog per result. For example, results
          // {GRANTED, DENIED} stop at index 1 and return false.
          return false;
        }
      }
      return true;

    } else if (aRequestCode == 28) {
      NLog.d(KTag, "KMgCustomPermissionsRequestCode()");

      ArrayList<String> permissionRemaining = new ArrayList<String>();

      for (int i = 0; i < aGrantResults.length; i++) {
        if (aGrantResults[i] == PackageManager.PERMISSION_DENIED) {

          // aPermissions and aGrantResults are read with the same index, because the platform
          // returns them as parallel arrays.
          permissionRemaining.add(aPermissions[i]);
        }
      }

      if (permissionRemaining.size() > 0 && aIsAMust) {
        // request for permission one more time
        askPermission(aActivity, aPermissions, aMessage);
        return false;
      } else {
        return true;
      }
    }

    return false;

  }

  /**
   * Routine that the developer will call for user to login. (DEFAULT FLAGS)
   * 
   */
  public void login() {
    // Uses request code 1, the same code that onCreate replays as a queued plain login, with
    // default flags 11 and no full screen.
    login(1, 11, false);
  }

  /**
   * Routine that the developer will call for user to login. (CUSTOM FLAGS)
   * 
   */
  public void login(int aLoginFlags) {
    login(1, aLoginFlags, false);
  }

  /**
   * Routine that the developer will call for user to login. (DEFAULT LOGIN FLAGS + FULL SCREEN)
   * 
   */
  public void fullScreenLogin() {
    fullScreenLogin(null);
  }

  /**
   * Routine that the developer will call for user to login. (DEFAULT LOGIN FLAGS)
   * 
   * @param aMgUIListener
   */
  public void fullScreenLogin(MgUIListener aMgUIListener) {
    // Uses the same default flags 11 as login(), but with full-screen mode.
    fullScreenLogin(11, aMgUIListener);
  }

  public void fullScreenLogin(int aLoginFlags) {
    fullScreenLogin(aLoginFlags, null);
  }

  public void fullScreenLogin(int aLoginFlags, MgUIListener aMgUIListener) {
    // The listener is stored before login runs, so notifyUIReady can reach it even when login is
    // only queued until init finishes.
    mMgUIListener = aMgUIListener;
    login(1, aLoginFlags, true);
  }

  /**
   * Puts request code 17 in the intent extra but starts the welcome activity with request code 1.
   * Its result therefore reaches the host under the same code as a plain login.
   */
  public void automaticLogin(int aLoginFlags, boolean aIsFullScreen, MgUIListener aMgUIListener) {
    NLog.d(KTag, "automaticLogin() Called. isFullScreen:" + aIsFullScreen);

    mMgUIListener = aMgUIListener;

    // Queued with code 17. onCreate's success callback calls this method again with the saved
    // flags, the saved full-screen value and mMgUIListener.
    if (!isInitFinished) {
      mWaitingLoginFlags = aLoginFlags;
      mWaitingRequestCode = 17;
      mWaitingIsFullScreen = aIsFullScreen;
      // exit
      return;
    }

    Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
    intent.putExtra("id.co.raltatec.android.sdk.login.enabledflags", aLoginFlags);
    intent.putExtra("id.co.raltatec.android.sdk.requestCode", 17);
    intent.putExtra("id.co.raltatec.android.sdk.login.fullscreen", aIsFullScreen);

    mActivity.startActivityForResult(intent, 1);
  }

  public void automaticLogin(boolean aIsFullScreen, MgUIListener aMgUIListener) {
    automaticLogin(11, aIsFullScreen, aMgUIListener);
  }

  /**
   * Forwards the UI type to the listener last given to fullScreenLogin or automaticLogin. Does
   * nothing if there is no listener.
   */
  public void notifyUIReady(Constants.UIType aUIType) {
    if (mMgUIListener != null) {
      mMgUIListener.onReady(aUIType);
    }
  }

  /**
   * Routine that is called by the other login calls internally
   * 
   * @param aLoginReqCode
   * @param aLoginFlags
   * @param aIsFullScreen
   */
  private void login(int aLoginReqCode, int aLoginFlags, boolean aIsFullScreen) {
    // Shared by the public login variants, which pass code 1, and by switchAccount, which passes
    // code 4. The same code goes into the intent extra, into startActivityForResult, and into
    // mWaitingRequestCode while init is pending.
    NLog.d(KTag, "login(aLoginReqCode=" + aLoginReqCode + ", aLoginFlags=" + aLoginFlags + ", aIsFullScreen=" + aIsFullScreen + ") called");
    if (!isInitFinished) {
      // set flag for waiting request
      mWaitingLoginFlags = aLoginFlags;
      mWaitingRequestCode = aLoginReqCode;
      mWaitingIsFullScreen = aIsFullScreen;
      // exit
      return;
    }

    Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
    intent.putExtra("id.co.raltatec.android.sdk.login.enabledflags", aLoginFlags);
    intent.putExtra("id.co.raltatec.android.sdk.requestCode", aLoginReqCode);
    intent.putExtra("id.co.raltatec.android.sdk.login.fullscreen", aIsFullScreen);

    mActivity.startActivityForResult(intent, aLoginReqCode);
  }

  public void authenticate(AuthenticationManagerListener aAuthenticateListener) {

    // Queued with code 2 until init finishes. Otherwise each call creates a new
    // AuthenticationManager for the given listener.
    if (!isInitFinished) {
      // set flag for waiting request
      mWaitingRequestCode = 2;
      // Only the most recent queued listener is kept. An earlier one is dropped and never called
      // back.
      authenticateListener = aAuthenticateListener;
      // exit
      return;
    }

    AuthenticationManager authenticationManager = new AuthenticationManager(mActivity, aAuthenticateListener);
    authenticationManager.authenticateForLogin();

  }

  /**
   * Routine that the developer will call to check for application update.
   */
  public UpdateManager checkForUpdate(UpdateManagerListener aUpdateManagerListener) {

    // Starts the check immediately and returns the manager so the caller can keep it. Results
    // arrive through the listener.
    NLog.d(KTag, "checkForUpdate() Called");

    UpdateManager updateMgr = new UpdateManager(mActivity, aUpdateManagerListener);
    updateMgr.checkForUpdateL();
    return updateMgr;
  }

  /**
   * Util to get SMember object from intent.
   * 
   * @param aIntent
   * @return
   */
  public static SMember IntentToMember(Intent aIntent) {
    // Returns null for a null intent. Extras that are missing fall back to defaults: member id -1,
    // register time 0, wallet balance 0, false for the flags and null for the strings.
    SMember toRet = null;

    if (aIntent != null) {
        toRet = new SMember(aIntent.getLongExtra(MgSdkIntentFactory.KMgMemberId, -1), 
            aIntent.getStringExtra(MgSdkIntentFactory.KMgMemberUsername), 
            aIntent.getStringExtra(MgSdkIntentFactory.KMgMemberFullname),
            aIntent.getStringExtra(MgSdkIntentFactory.KMgMemberMgToken),
            aIntent.getBooleanExtra(MgSdkIntentFactory.KMgMemberVip, false),
            aIntent.getLongExtra(MgSdkIntentFactory.KMgMemberRegisterTime, 0),
            aIntent.getBooleanExtra(MgSdkIntentFactory.KMgIsRegister, false),
            aIntent.getStringExtra(MgSdkIntentFactory.KMgMemberEmail),
            aIntent.getBooleanExtra(MgSdkIntentFactory.KMgMemberTemporaryGuest, false),
            aIntent.getStringExtra(MgSdkIntentFactory.KMgMemberLoginSource),
            aIntent.getIntExtra(MgSdkIntentFactory.KMgWalletBalance, 0),
            aIntent.getStringExtra(MgSdkIntentFactory.KMgMemberImageUrl));
    }

    return toRet;
  }

  /**
   * Util to get SGameServer object from intent.
   * 
   * @param aIntent
   * @return
   */
  public static SGameServer IntentToServer(Intent aIntent) {

    NLog.d(KTag, "IntentToServer() Called");

    SGameServer toRet = null;

    if (aIntent != null) {

      // Null when the intent has no selected-server extra, as well as for a null intent.
      toRet = aIntent.getParcelableExtra(MgSdkIntentFactory.KMgServerSelected);
    }

    return toRet;
  }

  public void displayServerList() {

    NLog.d(KTag, "displayServerList() Called");

    // show dialog
    Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
    // Started for a result under code 3, so the chosen server reaches the host's onActivityResult,
    // where IntentToServer can read it.
    intent.putExtra("id.co.raltatec.android.sdk.requestCode", 3);
    mActivity.startActivityForResult(intent, 3);
  }

  public void displayUserProfile() {

    NLog.d(KTag, "displayUserProfile() Called");

    // show dialog
    Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
    // Started with startActivity, so no result comes back to the host.
    intent.putExtra("id.co.raltatec.android.sdk.requestCode", 12);
    mActivity.startActivity(intent);
  }

  public void displayContactSupport() {

    NLog.d(KTag, "displayContactSupport() Called");

    // call aihelp instead
    if (SharedPreferencesManager.getInstance(mActivity).loadAIHelpStatus() == 1) {

      NLog.d(KTag, "AIHelp is supported, open AIHelp page instead");

      String nickname = "";
      String userId = "";
      String serverId = "";

      String username = SharedPreferencesManager.getInstance(mActivity).loadLastUsername();
      // An empty stored username becomes "guest", and a stored user id of -1 becomes "guest" as
      // the user id. The server id is passed on as stored, whatever its value.
      if (username.isEmpty()) {
        nickname = "guest";
      } else {
        nickname = SharedPreferencesManager.getInstance(mActivity).loadLastUsername();
      }

      long longUserId = SharedPreferencesManager.getInstance(mActivity).loadLastUserId();
      if (longUserId == -1) {
        userId = "guest";
      } else {
        userId = String.valueOf(SharedPreferencesManager.getInstance(mActivity).loadLastUserId());
      }

      serverId = String.valueOf(SharedPreferencesManager.getInstance(mActivity).loadLastServerId());

      AIHelpManager.getInstance(mActivity).doShowAIChat(nickname, userId, serverId);

    } else {

      NLog.d(KTag, "AIHelp is not supported, open contact us webpage");

      // show dialog
      Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
      // Started with startActivity, so no result comes back to the host.
      intent.putExtra("id.co.raltatec.android.sdk.requestCode", 16);
      mActivity.startActivity(intent);
    }
  }

  public void displayTopupHistory() {

    NLog.d(KTag, "displayTopupHistory() Called");

    // show dialog
    Intent intent = new Intent(mActivity, RaltatecWelcomeActivity.class);
    // Started with startActivity, so no result comes back to the host.
    intent.putExtra("id.co.raltatec.android.sdk.requestCode", 24);
    mActivity.startActivity(intent);
  }

  /**
   * Routine to logout from current user & go back to welcome screen
   * 
   */
  public void silentLogout() {

    NLog.d(KTag, "silentLogout() Called");

    // Stored user data is cleared first. AccountManager then logs out, and finally the analytics
    // user attributes are cleared. No confirmation is shown. The cached mToken field is not
    // touched here; it changes only when init reloads it.
    SharedPreferencesManager.getInstance(mActivity).clearUserData();

    AccountManager.getInstance(mActivity, null).doLogout(mActivity);

    // trigger logout on logger
    events().onLogout();

  }

  public SGameServer getLastServerInfo() {

    NLog.d(KTag, "getLastServerInfo() Called");

    // Reads the server record that setServerInfo or a login last saved.
    return SharedPreferencesManager.getInstance(mActivity).loadLastServer();
  }

  public void setServerInfo(long aServerId, String aCharId, String aCharName, long aLevel, long aVipServer) {

    NLog.d(KTag, "setServerInfo(aServerId=" + aServerId + ", aCharId=" + aCharId + ", aCharName=" + aCharName + ", aLevel=" + aLevel + ", aVipServer=" + aVipServer + ") called");

    // save on preference manager
    SharedPreferencesManager prefMngr = SharedPreferencesManager.getInstance(mActivity);

    // Only the server id comes from the caller. The other SGameServer fields are fixed values, so
    // reading the record back gives back only the server id in a meaningful form.
    prefMngr.saveLastServer(new SGameServer(-2, aServerId, -1, "", false, "localhost", -1));
    prefMngr.saveLastChar(aCharId, aCharName, aLevel, aVipServer);

    // ! call server selection api if user has logged in
    if (mToken != null) {

      // register server list request
      MgSdkOkHttp3RequestFactory.getInstance(mActivity).postServerSelectionRequestPckg(aServerId, aCharId, aCharName, aLevel, mToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
        // The response and its error code are ignored, so a failed server-selection call is not
        // reported to the caller.
        public void OnOkComplete(int aErrCode, byte[] aData) {
        }
      });
    }

    // trigger game start when set server
    events().onGameStart();
  }

  /**
   * Routine to logout & go back to welcome screen with popup confirmation
   * 
   */
  public void logout(final ILogoutListener aLogoutListener) {

    // The listener gets true after silentLogout when OK is tapped, and false on cancel. A null
    // listener is allowed; the logout still happens on OK.
    NLog.d(KTag, "logout(aLogoutListener) Called");

    // show to confirmation dialog
    String confirmText = mActivity.getString(SdkUtils.msgLogoutConfirm);

    ConfirmDialogFragment lConfirmFragment = ConfirmDialogFragment.newInstance(mActivity, confirmText);
    lConfirmFragment.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
      public void onOK() {

        silentLogout();

        // notify listener
        if (aLogoutListener != null) {
          aLogoutListener.onLogoutResult(true);
        }
      }

      public void onCancel() {
        // notify listener
        if (aLogoutListener != null) {
          aLogoutListener.onLogoutResult(false);
        }
      }
    });
    lConfirmFragment.showDialog(mActivity.getFragmentManager());
  }

  /**
   * Routine to prompt confirmation & then logout then login immediately or you can call logout() then call login() directly.
   */
  public void switchAccount() {

    NLog.d(KTag, "switchAccount() called");

    // Default variant with flags 11 and no full screen.
    switchAccount(11, false);
  }

  public void switchAccount(final int aLoginFlags, final boolean aIsFullScreen) {

    NLog.d(KTag, "switchAccount(aLoginFlags=" + aLoginFlags + ", aIsFullScreen=" + aIsFullScreen + ") called");

    // Queued with code 4; onCreate replays switchAccount itself, so the confirmation dialog still
    // appears after init.
    if (!isInitFinished) {
      // set flag for waiting request
      this.mWaitingLoginFlags = aLoginFlags;
      this.mWaitingRequestCode = 4;
      this.mWaitingIsFullScreen = aIsFullScreen;
      // exit
      return;
    }

    // show to confirmation dialog
    String confirmText = mActivity.getString(SdkUtils.mgReloginConfirm);

    ConfirmDialogFragment lConfirmFragment = ConfirmDialogFragment.newInstance(mActivity, confirmText);
    lConfirmFragment.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
      public void onOK() {
        silentLogout();

        // Login uses request code 4, so the host can tell a switch-account result apart from a
        // plain login, which uses code 1.
        login(4, aLoginFlags, aIsFullScreen);
      }

      // Cancel leaves the current session as it is and starts no login.
      public void onCancel() {
      }
    });
    lConfirmFragment.showDialog(mActivity.getFragmentManager());
  }

  /**
   * Routine that will lead to the topup.
   */
  public void purchase(int aPlayerLevel) {

    NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ") called");
    // Every purchase overload ends in openTopupView. A null string or a zero amount means the
    // value was not given, and openTopupView leaves it out of the intent.
    openTopupView(aPlayerLevel, null, 0, null, null);
  }

  /**
   * Routine that will lead to the topup.
   */
  public void purchase(int aPlayerLevel, String aOtherParam) {
    NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aOtherParam=" + aOtherParam + ") called");
    openTopupView(aPlayerLevel, null, 0, aOtherParam, null);
  }
  
  public void purchase(int aPlayerLevel, String aOtherParam, String aDescription) {
    NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aOtherParam=" + aOtherParam + ", aDescription=" + aDescription+ ") called");
    openTopupView(aPlayerLevel, null, 0, aOtherParam, aDescription);
  }

  public void purchase(int aPlayerLevel, String aSku, int aPointAmount) {
    NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku + ", aPointAmount=" + aPointAmount + ") called");
    openTopupView(aPlayerLevel, aSku, aPointAmount, null, null);
  }

  public void purchase(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam) {
    NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku + ", aPointAmount=" + aPointAmount + ", aOtherParam=" + aOtherParam + ") called");
    openTopupView(aPlayerLevel, aSku, aPointAmount, aOtherParam, null);
  }

  public void purchase(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam, String aDescription) {
    NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku + ", aPointAmount=" + aPointAmount + ", aOtherParam=" + aOtherParam + ", aDescription=" + aDescription + ") called");
    openTopupView(aPlayerLevel, aSku, aPointAmount, aOtherParam, aDescription);
  }

  /**
   * Builds a payment-channel bitmask. Bit 1 is set when the wallet is enabled in the manifest and
   * Play services report SUCCESS. Bit 2 is set when the wallet is not available or the player
   * level reaches the manifest threshold. For example, with threshold 10 and the wallet available,
   * level 5 gives 1 and level 12 gives 3. With no wallet, the result is 2. A negative threshold
   * never counts as reached.
   */
  private void openTopupView(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam, String aDescription) {

    //check && set channels
    int topupChannelLevel = ManifestData.getTopupChannelLevel(mActivity);

    boolean isGoogleWalletLevelReached = topupChannelLevel >= 0 && aPlayerLevel >= topupChannelLevel;
    boolean isWalletEnabled = ManifestData.getEnableGoogleWallet(mActivity);

    int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);

    int paymentChannels = 0;

    // Both sides are plain booleans, so the non-short-circuit & still gives the logical AND. Play
    // services are checked on every call, whether or not the wallet is enabled.
    isWalletEnabled = isWalletEnabled & result == ConnectionResult.SUCCESS;

    if (!isWalletEnabled || isGoogleWalletLevelReached) {
      paymentChannels |= 2;
    }

    if (isWalletEnabled) {
      paymentChannels |= 1;
    }

    Intent intent = new Intent(mActivity, RaltatecTopupActivity.class);

    intent.putExtra("id.co.raltatec.android.sdk.paymentchannels", paymentChannels);

    // Each extra is added only when a value was given: sku non-null, amount above 0, other param
    // non-null, level above 0, description non-empty. Example: purchase(0) puts only the channel
    // bitmask.
    if (aSku != null) {
      intent.putExtra("id.co.raltatec.android.sdk.topup.sku", aSku);
    }

    if (aPointAmount > 0) {
      intent.putExtra("id.co.raltatec.android.sdk.topup.pointAmount", aPointAmount);
    }

    if (aOtherParam != null) {
      intent.putExtra("id.co.raltatec.android.sdk.topup.otherParam", aOtherParam);
    }

    if (aPlayerLevel > 0) {
      intent.putExtra("id.co.raltatec.android.sdk.topup.characterLevel", aPlayerLevel);
    }
    
    if (aDescription != null && !aDescription.isEmpty()) {
      intent.putExtra("id.co.raltatec.android.sdk.topup.description", aDescription);
    }

    // The result comes back to the host under request code 13.
    mActivity.startActivityForResult(intent, 13);
  }

  /**
   * Routine that will check if the current player is logged in as guest account.
   */
  public boolean isGuestAccount() {
    NLog.d(KTag, "isGuestAccount() called");
    boolean toRet = false;

    SharedPreferencesManager prefMngr = SharedPreferencesManager.getInstance(mActivity);
    String username = prefMngr.loadLastUsername();
    boolean isTemporaryGuest = prefMngr.loadIsTemporaryGuest();

    // True only when a last username is stored and the temporary-guest flag is set. An empty but
    // non-null username still passes this check.
    if (username != null && isTemporaryGuest) {
      toRet = true;
    }

    return toRet;
  }

  /**
   * Init Update Credentials UI if user is logged in as guest.
   * 
   * @return true if verification is needed.
   */
  private boolean verifyGuestAccount(int aRequestCode) {
    // Uses the same guest test as isGuestAccount. When the test passes, it opens the welcome
    // activity in update-credentials mode, for a result under aRequestCode. The return value says
    // whether that activity was launched.
    NLog.d(KTag, "verifyGuestAccount(requestCode=" + aRequestCode + ") called");
    boolean toRet = false;

    SharedPreferencesManager prefMngr = SharedPreferencesManager.getInstance(mActivity);
    String currentUsername = prefMngr.loadLastUsername();
    boolean isTemporaryGuest = prefMngr.loadIsTemporaryGuest();
    if (currentUsername != null) {

      if (isTemporaryGuest) {
        toRet = true;
        NLog.d(KTag, String.format("The user account %s is a guest account, will verify.", currentUsername));
        // launch welcome screen in update credentials mode
        Intent lContentIntent = new Intent(mActivity, RaltatecWelcomeActivity.class);
        lContentIntent.putExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode", true);
        lContentIntent.putExtra("id.co.raltatec.android.sdk.requestCode", aRequestCode);
        mActivity.startActivityForResult(lContentIntent, aRequestCode);
      } else {
        NLog.d(KTag, String.format("The user account %s is already verified.", currentUsername));
      }
    } else {
      NLog.d(KTag, "The user is not logged in, exiting account verification.");
    }

    return toRet;
  }

  /**
   * Routine that the developer will call to verify a guest account.
   */
  public boolean verifyGuestAccount() {
    NLog.d(KTag, "verifyGuestAccount() called");
    // Public entry point; it uses request code 5 for the credentials update.
    return verifyGuestAccount(5);
  }

  /**
   * Retrieve SDK version code
   * 
   * @return
   */
  public int getVersionCode() {

    NLog.d(KTag, "getVersionCode() called");

    // Fixed numbers that match the version text logged at init. Events passes both this value and
    // getVersionName to setAdditionalAttribute.
    return 101;
  }

  /**
   * Get SDK version Name
   * 
   * @return
   */
  public String getVersionName() {

    NLog.d(KTag, "getVersionName() called");

    return "3.2.1";
  }

  /**
   * Call default function to open rating dialog.
   */
  public void openRatingDialog() {

    NLog.d(KTag, "openRatingDialog() called");

    openRatingDialog(1);
  }

  public void openRatingDialog(int aLevel) {

    // Shows the dialog only when no rating has been saved yet, aLevel is at least the manifest
    // level, and the stored login counter is at least the manifest login count. For example, with
    // level 5 and login count 3 configured, level 6 with 2 logins shows nothing, and level 6 with
    // 3 logins shows the dialog.
    NLog.d(KTag, "openRatingDialog(aLevel=" + aLevel + ") Called");

    final SharedPreferencesManager mngr = SharedPreferencesManager.getInstance(mActivity);
    boolean isGivenRating = mngr.hasGivenRating();
    int loginCount = mngr.loadLoginRatingCounter();

    int levelToOpen = ManifestData.getOpenRatingLevel(mActivity);
    int loginToOpen = ManifestData.getOpenRatingLogin(mActivity);
    // threshold for getting user to leave review at Play Store
    final int minRating = ManifestData.getMinimumRatingForGoogle(mActivity);

    NLog.d(KTag, "level: " + aLevel + "\n minRating: " + minRating + "\n hasGivenRating: " + isGivenRating + "\n loginCounter: " + loginCount + "\n levelToOpen: " + levelToOpen + "\n loginToOpen: " + loginToOpen);

    if (!isGivenRating && levelToOpen <= aLevel && loginToOpen <= loginCount) {

      RatingDialogFragment lRateFragment = RatingDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.msgRatingMessage));

      lRateFragment.setRatingDialogFragmentListener(new RatingDialogFragment.RatingDialogFragmentListener() {

        // Every submitted rating is saved. A rating at or above minRating opens the store page,
        // trying the market: URI first and falling back to the https page when no activity handles
        // it. The thank-you message with the support email is shown whatever the rating was.
        public void onSubmit(float aRating) {
          mngr.saveRating(aRating);
          // push to play store only if rating is >= minRating value
          if (aRating >= minRating) {
            final String appPackageName = mActivity.getPackageName();
            try {
              mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
              mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
          }

          String email = ManifestData.getPlatform(mActivity).getSupportEmailAddress();
          // show status finished message for Google Played Rating
          SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgRatingMessageFinish) + email, false);
        }

        public void onCancel() {
          // reset loginCounter
          mngr.saveLoginRatingCounter(0);
        }
      });
      lRateFragment.showDialog(mActivity.getFragmentManager());

      // The rated flag is saved as soon as the dialog is shown, before the user answers. The check
      // above therefore keeps the dialog from opening again, whether the user submits or cancels.
      mngr.saveHasGiveRating();
    }
  }

  public void silentRateApps() {

    NLog.d(KTag, "silentRateApps() called");

    String appPackageName = mActivity.getPackageName();

    try {

      // Started for a result under code 21, with the https store page as the fallback when no app
      // handles market: URIs. The rated flag is saved right after, without waiting for that
      // result.
      mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), 21);

    } catch (ActivityNotFoundException anfe) {

      mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)), 21);
    }

    // save preference that user has given rating
    SharedPreferencesManager.getInstance(mActivity).saveHasGiveRating();
  }

  public void openAbout() {

    NLog.d(KTag, "openAbout() called");

    AboutDialogFragment aboutFragment = AboutDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.msgRatingMessage));
    aboutFragment.showDialog(mActivity.getFragmentManager());
  }

  public void displayUserCenter(){
    displayUserCenter(null);
  }

  public void displayUserCenter(String aCharId) {

    NLog.d(KTag, "displayUserCenter(aCharId) called");

    // The token is read from shared preferences, not from mToken, so a login made after the last
    // getInstance call still counts.
    String token = SharedPreferencesManager.getInstance(mActivity).loadMgToken();

    if (token != null && !token.isEmpty()) {

      Intent intent = new Intent(mActivity, RaltatecUserCenterActivity.class);
      intent.putExtra("id.co.raltatec.android.sdk.requestCode", 29);
      // The character id is put in even when null, which happens through the no-argument overload.
      intent.putExtra("id.co.raltatec.android.sdk.usercenter.characterId", aCharId);
      mActivity.startActivity(intent);
    } else   {
      NLog.e(KTag, "User not logged in");
    }
  }

  public void loginGPGS() {
    NLog.d(KTag, "loginGPGS() called");
    // gpgsListener is passed in, so the sign-in result updates the stored auto sign-in flag.
    GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).signIn();
  }

  public void openGPGSAchievements() {
    NLog.d(KTag, "openGPGSAchievements() called");
    GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).displayAchievements();
  }

  public void unlockAchievement(String aAchievementId) {

    NLog.d(KTag, "unlockAchievement(aAchievementId=" + aAchievementId + ") called");

    NLog.d(KTag, "unlock Achievement: " + aAchievementId);

    GooglePlayGameServicesExecutor.getInstance(mActivity).unlockAchievement(aAchievementId);
  }

  public void unlockIncrementalAchievement(String aAchievementId, int aValue) {

    NLog.d(KTag, "unlockIncrementalAchievement(aAchievementId=" + aAchievementId + ", aValue=" + aValue + ") called");

    GooglePlayGameServicesExecutor.getInstance(mActivity).unlockIncrementalAchievement(aAchievementId, aValue);
  }

  public void openGPGSLeaderboards() {

    NLog.d(KTag, "openGPGSLeaderboards() called");

    SLeaderboardList leaderboards = SdkUtils.getLeaderboards(mActivity, SdkUtils.mgGpgsLeaderboard);
    // Opens the first leaderboard from the configured list. Does nothing when the list is missing
    // or empty.
    if (leaderboards != null && leaderboards.getLeaderboards() != null && leaderboards.getLeaderboards().size() > 0) {
      SLeaderboard leaderboard = leaderboards.getLeaderboards().get(0);
      NLog.d(KTag, " leaderboard: " + leaderboard.getLeaderboardId());
      GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).displayLeaderboards(leaderboard.getLeaderboardId());
    }
  }

  public void openGPGSLeaderboards(String aLeaderboardId) {

    NLog.d(KTag, "openGPGSLeaderboards(aLeaderboardId=" + aLeaderboardId + ") called");

    GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).displayLeaderboards(aLeaderboardId);
  }

  public void setLeaderboard(String aLeaderboardId, int aScore) {

    NLog.d(KTag, "openGPGSLeaderboards(aLeaderboardId=" + aLeaderboardId + ", aScore=" + aScore + ") called");

    GooglePlayGameServicesExecutor.getInstance(mActivity).setLeaderboard(aLeaderboardId, aScore);
  }

  public void openCashOut(Activity aActivity, CashOutManager.CashOutListener aListener) {

    NLog.d(KTag, "openCashOut(aActivity, aListener) Called");

    // The "Cash Out" navigation event is logged right after the dialog is opened, without waiting
    // for the user's choice.
    CashOutManager.getInstance(aActivity).openCashOutDialog(aActivity, aListener);

    // log navigate event when opening cashout
    events().onNavigate("Cash Out");
  }

  public void openAppInvites(Activity aActivity, String aCharId, final AppInviteListener aAppInviteListener) {

    NLog.d(KTag, "openAppInvite(aActivity, aCharId=" + aCharId + ", aAppInviteListener) Called");

    SharedPreferencesManager prefMan = SharedPreferencesManager.getInstance(aActivity);

    String token = prefMan.loadMgToken();
    // always use server id
    String serverId = Long.toString(prefMan.loadLastServerId());

    NLog.d(KTag, "token: " + token + " \n serverId: " + serverId);

    if (token == null || token.isEmpty() || serverId == null || serverId.isEmpty()) {
      NLog.e(KTag, "User not logged in");
      return;
    }

    AppInviteManager.getInstance(mActivity).doAppinvite(aCharId, aAppInviteListener);
  }

  public void checkAppInvites(Activity aActivity, String aCharId) {

    NLog.d(KTag, "checkAppInvites(aActivity, aCharId=" + aCharId + ") called");

    SharedPreferencesManager prefMan = SharedPreferencesManager.getInstance(aActivity);
    // keep the promotion code of the invite link the game was opened from
    AppInviteManager.getInstance(aActivity).doHandleAppInviteIncomingLinks();

    String token = prefMan.loadMgToken();
    // always use server id
    String serverId = Long.toString(prefMan.loadLastServerId());

    NLog.d(KTag, "token: " + token + " \n serverId: " + serverId);

    // The invite event is registered only when a token is stored and a non-empty promotion code
    // has been saved. The same "not logged in" message is logged for either missing value.
    if (token == null || token.isEmpty() || serverId == null || serverId.isEmpty() || prefMan.loadAppInvitePromotionCode().isEmpty()) {
      NLog.e(KTag, "User not logged in");
      return;
    }

    AppInviteManager.getInstance(aActivity).doRegisterAppInviteEvent(aCharId);
  }

  public void getPlayerStats(final Activity aActivity, final PlayerStatsCallback aListener) {

    NLog.d(KTag, "getPlayerStats(aActivity, aPlayerStatsCallback) called");

    // Each stats result is first logged to analytics through the shared instance, and then passed
    // to the callback. aListener must not be null, because it is called without a check.
    GooglePlayGameServicesExecutor.getInstance(aActivity).checkPlayerStats(new GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback() {
      @Override
      public void onResult(MgPlayerStats aPlayerStats) {
        // log event
        RaltatecAndroidSdk.getInstance(aActivity).events().onGooglePlayGamesLoggedIn(aPlayerStats);
        // notify callback
        aListener.onResult(aPlayerStats);
      }
    });
  }

  public void takeScreenshot(Activity aActivity) {

    NLog.d(KTag, "takeScreenshot(aActivity) called");

    // Runs only when read-storage permission is granted. The capture then writes to the root of
    // external storage, named from the current time with the pattern below, and hands the file to
    // shareScreenshot.
    if (!SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

      NLog.e(KTag, "Write storage permission is needed!");

    } else {
      Date now = new Date();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
      String sDate = dateFormat.format(now);
      String imageName = sDate + ".jpg";

      try {
        // image naming and path to include sd card appending name you choose for file
        String path = Environment.getExternalStorageDirectory().toString() + "/" + imageName;

        NLog.d(KTag, "path=" + path);

        // create bitmap screen capture
        View rootView = aActivity.getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The bitmap is copied from the drawing cache before the cache is turned off, because
        // turning it off releases the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        File imageFile = new File(path);

        FileOutputStream outputStream = new FileOutputStream(imageFile);
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        outputStream.flush();
        outputStream.close();
        // The bitmap is recycled only after the JPEG has been written and the stream closed. After
        // this it can no longer be drawn.
        bitmap.recycle();

        shareScreenshot(aActivity, imageFile);

      } catch (Throwable e) {
        // Any Throwable, including out-of-memory while copying the view, is only logged. No file
        // is shared in that case.
        NLog.e(KTag, e.getMessage());
      }
    }
  }

  public void openScreenshot(Activity aActivity, File aImageFile) {

    NLog.d(KTag, "openScreenshot(aActivity, aImageFile) called");

    Intent i = new Intent();
    i.setAction(Intent.ACTION_VIEW);
    // The authority is "<package>.fileprovider" and must match a FileProvider declared for the
    // app. getUriForFile throws IllegalArgumentException for files outside that provider's
    // configured paths.
    i.setDataAndType(FileProvider.getUriForFile(aActivity, aActivity.getPackageName() + ".fileprovider", aImageFile), "image/*");
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    aActivity.startActivity(i);
  }

  public void shareScreenshot(Activity aActivity, File aImageFile) {

    NLog.d(KTag, "shareScreenshot(aActivity, aImageFile) called");

    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("image/jpeg");
    // A content: URI of the app's file provider is handed to the receiving app, allowed to read it.
    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(aActivity, aActivity.getPackageName() + ".fileprovider", aImageFile));
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The intent is wrapped in a chooser titled "Share via", so the user always picks the target
    // app.
    aActivity.startActivity(Intent.createChooser(share, "Share via"));
  }

  public void notifyReward(Activity aActivity, String aCharId, String aRewardType) {

    NLog.d(KTag, "notifyReward(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ") called");

    // Forwards to the full overload with an empty parameter string.
    notifyReward(aActivity, aCharId, aRewardType, "");
  }

  public void notifyReward(final Activity aActivity, String aCharId, String aRewardType, String aParams) {

    NLog.d(KTag, "notifyReward(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ", aParams=" + aParams + ") called");

    RewardManager.getInstance(aActivity).doNotifyReward(aCharId, aRewardType, aParams, new RewardManagerListener() {

      @Override
      public void onFinished(TError aRetErr, String aReward) {
        // A dialog appears only on success with non-empty reward text. Failures and empty rewards
        // produce no message.
        if (aRetErr == TError.KErrNone && aReward != null && !aReward.isEmpty()) {
          // show rewards message
          SdkUtils.showStatusDialog(aActivity, aReward, false);
        }
      }
    });
  }

  public void checkReward(Activity aActivity, String aCharId, String aRewardType, NotifyRewardListener aListener) {

    NLog.d(KTag, "checkReward(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ", aListener) called");

    // The availability result goes straight to the caller's listener. Nothing is shown here.
    RewardManager.getInstance(aActivity).doCheckRewardAvailable(aCharId, aRewardType, aListener);
  }

  public void notifyRewardSuccess(Activity aActivity, String aCharId, String aRewardType, String aRewardId) {

    NLog.d(KTag, "notifyRewardSuccess(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ", aRewardId=" + aRewardId + ") called");

    RewardManager.getInstance(aActivity).doNotifyRewardSuccess(aCharId, aRewardType, aRewardId);
  }

  public void showAdVideo(Activity aActivity, RewardManagerAdVideoListener aAdVideoListener) {

    NLog.d(KTag, "showAdVideo(aActivity, aAdVideoListener) called");

    // Playback and its outcome are handled by RewardManager and reported through the listener.
    RewardManager.getInstance(aActivity).showAd(aActivity, aAdVideoListener);
  }

  public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {

    NLog.d(KTag, "onActivityResult(aRequestCode, aResultCode, aIntent) called");

    // listen to result from gpgs activities
    GooglePlayGameServicesExecutor.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);

    // listen to result from platcom activities
    CashOutManager.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);

    AppInviteManager.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);
  }

  public void isAuthenticationValid(AuthValidationListener aListener) {

    NLog.d(KTag, "isAuthenticationValid(aListener) called");

    // A null listener skips the check completely.
    if (aListener != null)
      AccountManager.getInstance(mActivity, null).isAuthenticationValid(aListener);
  }

  /**
   * Returns true on every path, so callers learn the outcome only through
   * onRequestPermissionsResult with code 28. The first call with a missing permission asks the
   * system directly. Later calls show an explanatory dialog that asks again if any missing
   * permission has a rationale. Otherwise they show a dialog that leads to the app's settings.
   */
  public boolean askPermission(final Activity aActivity, String[] aPermissions, String aMessage) {

    NLog.d(KTag, "askPermission() Called");

    boolean shouldShowRationale = false;

    if (aPermissions == null) {
      // A null array counts as nothing to ask for.
      return true;
    }

    final ArrayList<String> permissionList = new ArrayList<String>();

    for (String iPermission : aPermissions) {

      if (!SdkUtils.isPermissionGranted(aActivity, iPermission)) {
        permissionList.add(iPermission);

        if (ActivityCompat.shouldShowRequestPermissionRationale(aActivity, iPermission)) {
          NLog.d(KTag, "permission: " + iPermission + ", rationale = true");
          shouldShowRationale = true;
          // continue only skips the log line below. The permission has already been added to
          // permissionList.
          continue;
        }
        NLog.d(KTag, "permission: " + iPermission + ", rationale = false");
      }
    }

    if (permissionList.size() <= 0) {
      return true;
    } else {
      if (!hasAskedBefore) {

        hasAskedBefore = true;

        // Marked as asked before the system request, so a second call arriving before the result
        // already goes to the dialog branches.
        checkPermissions(aActivity, permissionList, 28);
      } else if (hasAskedBefore && shouldShowRationale) {
        // open status dialog with OK

        final StatusDialogFragment lStatusFragment = StatusDialogFragment.newInstance(aActivity, aMessage, false);
        lStatusFragment.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {

          @Override
          public void onOK() {
            NLog.d(KTag, "askPermission's OK Called");
            checkPermissions(aActivity, permissionList, 28);
          }
        });
        lStatusFragment.showDialog(aActivity.getFragmentManager());

      } else if (!shouldShowRationale) {
        // open status dialog that leads to the app settings

        final StatusDialogFragment lStatusFragment = StatusDialogFragment.newInstance(aActivity, aMessage, false, false);
        lStatusFragment.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {

          @Override
          public void onOK() {

            // On OK, app details open only if a listed permission is still missing, and at most
            // once because of the break.
            for (String iPermission : permissionList) {
              if (!SdkUtils.isPermissionGranted(aActivity, iPermission)) {
                // open permission settings
                NLog.d(KTag, "permission: " + iPermission + " hasn't been granted. Open app info");
                SdkUtils.openApplicationDetails(mActivity, 28);
                break;
              }
            }
          }
        });
        lStatusFragment.showDialog(aActivity.getFragmentManager());
      }
    }
    return true;
  }

  /**
   * Callback for logout(): true after the user confirmed and the session was cleared, false on
   * cancel.
   */
  public interface ILogoutListener {
    public void onLogoutResult(boolean aSuccess);
  }

  /**
   * Wraps one EventLogger that fans events out to every configured channel, using the Application
   * context. Two item lists build up between calls: consume-credit items and mission items. Each
   * is replaced with an empty list after the event that sends it.
   */
  public class Events {

    private String KTag = "MGSDK.Events";
    private Context mContext;
    private EventLogger mEventLogger;

    // define individual items
    private List<Bundle> mConsumeCreditsItem;
    /**
     * Reset at mission start and after each mission-complete event. It stays null until one of
     * those calls or setOnMissionCompleteItem runs.
     */
    private List<Bundle> mMissionItem;

    public Events(Application aApplication) {
      NLog.d(KTag, "Events(aContext) called");

      this.mContext = aApplication.getApplicationContext();
      // The channel flags are combined with bitwise OR, so this single logger writes to all five
      // channels.
      this.mEventLogger = EventLoggerFactory.newLogger(aApplication, EventLoggerFactory.EVENT_LOG_CHANNEL_FACEBOOK | EventLoggerFactory.EVENT_LOG_CHANNEL_APPSFLYER
          | EventLoggerFactory.EVENT_LOG_CHANNEL_MAINSPRING | EventLoggerFactory.EVENT_LOG_CHANNEL_FIREBASE | EventLoggerFactory.EVENT_LOG_CHANNEL_AMPLITUDE);
      this.mEventLogger.setUseDefaultCategoryName(true);
    }

    public void setUserAttributes() {
      NLog.d(KTag, "setUserAttributes() called");

      SharedPreferencesManager prefMgr = SharedPreferencesManager.getInstance(mContext);

      Bundle userAttr = new Bundle();

      long longUserId = prefMgr.loadLastUserId();
      // Attributes are set only when a user id is stored, meaning the id is not -1. Long values
      // below 0 and empty strings are left out, while the VIP boolean is always included.
      if (longUserId != -1) {
        addUserAttrLong(userAttr, UserAttributes.USER_ID.toString(), longUserId);
        addUserAttrString(userAttr, UserAttributes.USER_NAME.toString(), prefMgr.loadLastUsername());
        addUserAttrString(userAttr, UserAttributes.USER_EMAIL.toString(), prefMgr.loadLastEmail());
        addUserAttrBoolean(userAttr, UserAttributes.USER_IS_VIP.toString(), prefMgr.loadIsVip());
        addUserAttrLong(userAttr, UserAttributes.GAME_VIP_SERVER.toString(), prefMgr.loadLastVipServer());
        addUserAttrLong(userAttr, UserAttributes.USER_REGISTER_TIME.toString(), prefMgr.loadRegisterTime());
        addUserAttrString(userAttr, UserAttributes.LOGIN_FROM.toString(), prefMgr.loadLoginSource());
        addUserAttrString(userAttr, UserAttributes.GAME_CHAR_ID.toString(), prefMgr.loadLastCharId());
        addUserAttrLong(userAttr, UserAttributes.GAME_SERVER_ID.toString(), prefMgr.loadLastServerId());
        addUserAttrLong(userAttr, UserAttributes.PRODUCT_ID.toString(), ManifestData.getProductId(mContext));
        addUserAttrLong(userAttr, UserAttributes.LEVEL.toString(), prefMgr.loadLastLevel());

        NLog.d("Events", "Set " + userAttr.size() + " user attributes");
        this.mEventLogger.setUserAttributes(mContext, userAttr);
      }
    }

    /**
     * aValue must not be null, because isEmpty is called on it directly.
     */
    private void addUserAttrString(Bundle aData, String aKey, String aValue) {
      if (!aValue.isEmpty()) {
        aData.putString(aKey, aValue);
      }
    }

    /**
     * The boxed Long is unboxed for the comparison, so null is not allowed. For example, -1 is
     * left out and 0 is stored.
     */
    private void addUserAttrLong(Bundle aData, String aKey, Long aValue) {
      if (aValue > -1) {
        aData.putLong(aKey, aValue);
      }
    }

    private void addUserAttrBoolean(Bundle aData, String aKey, boolean aValue) {
      aData.putBoolean(aKey, aValue);
    }

    public void clearUserAttributes() {
      NLog.d(KTag, "clearUserAttributes() called");

      this.mEventLogger.clearUserAttributes();
    }

    public void setLoggerDeviceTracking(final Context aContext, final String aAdvId) {

      NLog.d(KTag, "setLoggerDeviceTracking(aAdvId=" + aAdvId + ") called");

      // The geocoding runs in doInBackground, because Geocoder does network or disk work. The
      // device id is read in onPostExecute on the main thread, and then all the values go to the
      // logger together.
      new AsyncTask<Void, Void, String[]>() {
        @Override
        protected String[] doInBackground(Void... params) {

          String[] cityCountry = new String[2];

          // Either location permission is enough. Without one, city and country stay null.
          if (SdkUtils.isPermissionGranted(aContext, Manifest.permission.ACCESS_FINE_LOCATION) || SdkUtils.isPermissionGranted(aContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            try {
              LocationManager locationMngr = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
              Location location = locationMngr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
              Geocoder geocoder = new Geocoder(aContext, Locale.getDefault());
              // Any failure is caught below and leaves both entries null: no last known network
              // location, a geocoder error, or an empty address list.
              List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

              cityCountry[0] = addresses.get(0).getLocality();
              cityCountry[1] = addresses.get(0).getCountryName();

            } catch (Exception e) {
              NLog.d(KTag, "Retrieve country and city error");
            }
          }
          return cityCountry;
        }

        @Override
        @SuppressLint("MissingPermission")
        protected void onPostExecute(String[] aCityCountry) {

          // Stays empty when phone-state permission is missing.
          String deviceId = "";

          if (SdkUtils.isPermissionGranted(aContext, Manifest.permission.READ_PHONE_STATE)) {

            TelephonyManager telManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telManager.getDeviceId();
          }

          // getVersionCode and getVersionName belong to the outer instance, so the fixed 101 and
          // "3.2.1" are sent.
          mEventLogger.setAdditionalAttribute(aContext, getVersionCode(), getVersionName(), aAdvId, deviceId, aCityCountry[0], aCityCountry[1]);
        }

      }.execute();

    }

    public void onActivateApp(Context activity) {
      this.mEventLogger.activate(activity);
    }

    public void onDeactivateApp(Context activity) {

      this.mEventLogger.deactivate(activity);
      // Pending events are flushed right after deactivation, so nothing buffered is held back
      // while the app is in the background.
      this.mEventLogger.flush();
    }

    public void onStart(Context activity) {
      this.mEventLogger.onStart(activity);
    }

    public void onStop(Context activity) {
      this.mEventLogger.onStop(activity);
    }

    public void onDestroy(Context activity) {
      this.mEventLogger.onDestroy(activity);
      // The destroy call also goes to RewardManager, just as resume and pause do below, so the ad
      // component follows the host lifecycle.
      RewardManager.getInstance(activity).onDestroy();
    }

    public void onResume(Context activity, String viewName) {
      this.mEventLogger.onResume(activity, viewName);
      RewardManager.getInstance(activity).onResume();
    }

    public void onPause(Context activity) {
      this.mEventLogger.onPause(activity);
      RewardManager.getInstance(activity).onPause();
    }

    public void onBackPressed(Context activity) {
      this.mEventLogger.onBackPressed(activity);
    }

    public void onSaveInstanceState(Context activity, Bundle data) {
      this.mEventLogger.onSaveInstanceState(activity, data);
    }

    public void onRestoreInstanceState(Context activity, Bundle data) {
      this.mEventLogger.onRestoreInstanceState(activity, data);
    }

    public void onNewIntent(Context activity, Intent aIntent) {
      // aIntent must not be null. Push data is recognised only when the intent has a "push" bundle
      // extra.
      this.mEventLogger.onNewIntent(activity, aIntent);

      // check for push data
      final Bundle extras = aIntent.getBundleExtra("push");

      if (extras != null) {

        String pushData = "";

        Set<String> keys = extras.keySet();
        for (String key : keys) {
          // pushData is overwritten on every pass and is used only for the log line.
          pushData = key + " - " + extras.get(key);
          NLog.d(KTag, "pushData: " + pushData);
        }

        NLog.d(KTag, "Push Data exist");

        String pushId = extras.getString("id");
        String pushAction = aIntent.getAction();
        // The push id comes from the bundle's "id" entry, and the action from the intent itself.
        mEventLogger.onPushNotificationOpen(activity, extras, pushId, pushAction);
      }
    }

    /**
     * Same push handling as onNewIntent, but the intent is not forwarded to the logger. The outer
     * onCreate calls this with the Activity's launch intent.
     */
    public void onPushNotificationOpen(Context aContext, Intent aIntent) {

      NLog.d(KTag, "onPushNotificationOpen");

      // check for push data
      final Bundle extras = aIntent.getBundleExtra("push");

      if (extras != null) {

        String pushData = "";

        Set<String> keys = extras.keySet();
        for (String key : keys) {
          pushData = key + " - " + extras.get(key);
          NLog.d(KTag, "pushData: " + pushData);
        }

        NLog.d(KTag, "Push Data exist");

        String pushId = extras.getString("id");
        String pushAction = aIntent.getAction();
        mEventLogger.onPushNotificationOpen(aContext, extras, pushId, pushAction);
      }
    }

    public void onPushNotificationReceive(Context activity, String msgId, String action) {
      this.mEventLogger.onPushNotificationReceive(activity, msgId, action);
    }

    public void onPushNotificationIgnore(Context activity, String msgId, String action) {
      this.mEventLogger.onPushNotificationIgnore(activity, msgId, action);
    }

    public void setOnConsumeCreditsItem(String itemId, String itemName, Double itemQty) {
      if (mConsumeCreditsItem == null) {
        // Items pile up until onConsumeCredits sends them. itemQty is unboxed by putDouble, so it
        // must not be null.
        mConsumeCreditsItem = new ArrayList<>();
      }
      // add new & normal item
      Bundle item = new Bundle();
      item.putString("id", itemId);
      item.putString("name", itemName);
      item.putDouble("qty", itemQty);

      mConsumeCreditsItem.add(item);
    }

    public void onConsumeCredits(String currency, double price) {
      // The whole list is sent with one event and then replaced by an empty list. With no items
      // added, it is null before the first call and empty afterwards.
      this.mEventLogger.logConsumeCredits(mContext, price, currency, mConsumeCreditsItem);
      mConsumeCreditsItem = new ArrayList<>();
    }

    public void onCharacterCreation(String charId, String charName) {
      this.mEventLogger.logCharacterCreation(mContext, charId, charName);
    }

    public void onUpdateStart(String oldVersion, String newVersion, String url) {
      this.mEventLogger.logUpdateStart(mContext, oldVersion, newVersion, url);
    }

    public void onUpdateFinish(String oldVersion, String newVersion, String url) {
      this.mEventLogger.logUpdateComplete(mContext, oldVersion, newVersion, url);
    }

    public void onGameStart() {
      // set user attributes
      setUserAttributes();

      // setUserAttributes runs first so the game-start event goes out with the current user's
      // attributes.
      this.mEventLogger.logGameStart(mContext);
    }

    public void onCompleteTutorial() {
      this.mEventLogger.logCompleteTutorial(mContext);
    }

    public void onAchieveLevel(int level) {
      // save last selected level
      SharedPreferencesManager.getInstance(mContext).saveLastLevel(level);
      // set user attributes
      setUserAttributes();

      this.mEventLogger.logAchieveLevel(mContext, level);

      // for Google Play Games
      SAchievementList achievements = SdkUtils.getAchievements(mActivity, SdkUtils.mgGpgsAchievementLevel);

      if (achievements != null && achievements.getAchievements() != null && achievements.getAchievements().size() > 0) {

        for (SAchievement achievement : achievements.getAchievements()) {

          int value = achievement.getValue();

          // Every configured level achievement whose value is at or below the new level is
          // unlocked. For example, with achievements at 10 and 20, level 15 unlocks only the
          // first. That first one is unlocked again on every later level.
          if (level >= value) {
            unlockAchievement(achievement.getAchievementId());
          }
        }
      }
    }

    public void onUnlockAchievement(String achievementId, String achievementName, String achievementDesc) {
      this.mEventLogger.logUnlockAchievement(mContext, achievementId, achievementName, achievementDesc);
    }

    public void onTopup(int aQuantity, double aValue, String aCurrency) {

      this.mEventLogger.logPurchase(mContext, aQuantity, aValue, aCurrency);

      SAchievementList achievements = SdkUtils.getAchievements(mActivity, SdkUtils.mgGpgsAchievementVip);

      if (achievements != null && achievements.getAchievements() != null && achievements.getAchievements().size() > 0) {

        for (SAchievement achievement : achievements.getAchievements()) {
          // for Google Play Games
          unlockAchievement(achievement.getAchievementId());
          // The break means only the first configured VIP achievement is unlocked on each top-up.
          break;
        }
      }
    }

    public void onLogin(String loginSource) {
      // set user attributes
      setUserAttributes();

      this.mEventLogger.logLogin(mContext, loginSource);
    }

    public void onLogout() {
      // clear user attributes
      clearUserAttributes();
    }

    public void onFinishUserSession() {
      // get timestamp in seconds
      long timestamp = NDateTimeUtils.GetCurrentDateTime() / 1000;

      this.mEventLogger.logUserSession(mContext, timestamp);
      // clear user attributes
      clearUserAttributes();
    }

    public void onRegistration(String loginSource) {
      // set user attributes
      setUserAttributes();

      // A registration logs two events, registration first and then a login, and both use the same
      // source.
      this.mEventLogger.logCompleteRegistration(mContext, loginSource);
      // adding a login event on top of registration event
      this.mEventLogger.logLogin(mContext, loginSource);
    }

    /**
     * The attributes are cleared and then rebuilt, so none from before the verification are left
     * over if they are missing from the fresh set.
     */
    public void onVerify(String loginSource) {
      // clear user attributes
      clearUserAttributes();
      // set user attributes
      setUserAttributes();

      this.mEventLogger.logCompleteVerification(mContext, loginSource);
    }

    public void onMissionStart(String missionId, String missionName) {
      this.mEventLogger.logMissionStart(mContext, missionId, missionName);
      // reset mission items
      mMissionItem = new ArrayList<>();
    }

    public void onMissionComplete(String missionId, String itemName, boolean status, double itemQty, String itemQtyString, String itemId) {
      // setting complete mission item
      setOnMissionCompleteItem(itemId, itemQty + " " + itemQtyString, itemQty);
      // log mission complete with item
      onMissionComplete(missionId, itemName, status);
    }

    public void setOnMissionCompleteItem(String itemId, String itemName, Double itemQty) {
      if (mMissionItem == null) {
        mMissionItem = new ArrayList<>();
      }
      // add new & normal item
      Bundle item = new Bundle();
      item.putString("id", itemId);
      item.putString("name", itemName);
      item.putDouble("qty", itemQty);

      mMissionItem.add(item);
    }

    public void onMissionComplete(String missionId, String missionType, boolean status) {
      // Every item added since the last start or completion goes out with this event, and then the
      // list is emptied.
      this.mEventLogger.logMissionComplete(mContext, missionId, missionType, status, mMissionItem);
      mMissionItem = new ArrayList<>();
    }

    public void onCashOut(int pointAmount, String cashOutType, double cashOutAmount, String redeemCurrency, String redeemProvider, String redeemItem) {
      // get item from callback
      List<Bundle> redeemItems = new ArrayList<>();
      Bundle item = new Bundle();
      double itemQty = 1;
      item.putString("id", redeemProvider);
      item.putString("name", redeemItem);
      item.putDouble("qty", itemQty);
      redeemItems.add(item);
      // log cash out
      mEventLogger.logCashOut(mContext, pointAmount, cashOutType, cashOutAmount, redeemCurrency, redeemItems);
    }

    public void onNavigate(String screen) {
      this.mEventLogger.logNavigate(mContext, screen);
    }

    public void onInvite(String referralAppName, String id) {
      this.mEventLogger.logInvite(mContext, referralAppName, id);
    }

    public void onInvited(String referralAppName, String id) {
      this.mEventLogger.logInvited(mContext, referralAppName, id);
    }

    public void onGooglePlayGamesLoggedIn(MgPlayerStats aPlayerStats) {
      // Null stats are ignored. Otherwise the full set is logged, and a subset is also stored as
      // user attributes.
      if (aPlayerStats != null) {
        this.mEventLogger.logPlayerStats(mContext, aPlayerStats.getAverageSessionLength(), aPlayerStats.getChurnProbability(), aPlayerStats.getDaysSinceLastPlayed(), aPlayerStats.getHighSpenderProbability(),
            aPlayerStats.getNumberOfPurchases(), aPlayerStats.getNumberOfSessions(), aPlayerStats.getSessionPercentile(), aPlayerStats.getSpendPercentile(), aPlayerStats.getSpendProbability(), aPlayerStats.getTotalSpendNext28Days());
        // set user game gamers
        this.mEventLogger.setUserGPGSAttributes(mContext, aPlayerStats.getChurnProbability(), aPlayerStats.getHighSpenderProbability(), aPlayerStats.getSpendPercentile(), aPlayerStats.getSpendProbability(),
            aPlayerStats.getTotalSpendNext28Days());
      }
    }

    public String getAnalyticsAuthHeader() {
      // Null when the logger has no Mainspring channel.
      MainspringLogChannel channel = (MainspringLogChannel) mEventLogger.getChannel(EventLoggerFactory.EVENT_LOG_CHANNEL_MAINSPRING);

      if (channel == null) {
        return null;
      }
      // Delegates to that channel; the header is built by the channel, not by this class.
      return channel.generateAuthorizationHeader();
    }

    public String getAnalyticsUserParameter() {
      MainspringLogChannel channel = (MainspringLogChannel) mEventLogger.getChannel(EventLoggerFactory.EVENT_LOG_CHANNEL_MAINSPRING);

      // Null when the logger has no such channel, just as with the header method above.
      if (channel == null) {
        return null;
      }
      return channel.generateUserParameter();
    }
  }
}

/*
 * Wraps the Play services Credentials API in one shared instance that saves, retrieves and deletes
 * credentials and reports each outcome to a SmartlockManagerListener with a TError code. Each
 * operation checks the Play services version and the context type, records itself as the pending
 * SmartLockTask, and calls initApiClient. If the client is not connected yet, onConnected later
 * replays the recorded task with the saved arguments, while a failed or suspended connection
 * reports KErrCouldNotConnect. When Play services needs user interaction, a resolution is started
 * on the activity, and the host must forward onActivityResult here to finish it.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

/**
 * Acts as its own connection and failure listener for the API client, so connection events come
 * back here and are routed by mSmartLockTask.
 */
public class SmartlockManager implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Replaced by every getInstance call. The API client, once built, stays bound to whatever
     * context was current when initApiClient first created it.
     */
    private Context mContext;
    private SmartlockManagerListener mListener;
    /**
     * Saved so onConnected can replay a retrieve and so onActivityResult can report the code the
     * caller asked with.
     */
    private int mRetrievedRequestCode;
    /**
     * When true, a failed request is reported as not found at once instead of showing the account
     * picker.
     */
    private boolean mRetrieveLastAccountOnly = false;

    private static SmartlockManager mInstance;
    /**
     * Single slot for the operation waiting on a connection; null when none is waiting. Starting a
     * second operation before the client connects overwrites the first, so only the last one is
     * replayed.
     */
    private SmartLockTask mSmartLockTask;
    /**
     * Shared by store and delete. It holds the credential to replay in onConnected, and the one
     * reported when a save resolution returns RESULT_OK.
     */
    private Credential mTempCredential;
    private GoogleApiClient mCredentialsApiClient;
    private static final String KTag = "MGSDK.SmartlockManager";

    /**
     * Lazily creates one process-wide instance without synchronization, so calls are expected on a
     * single thread. Each call rebinds the context and listener, even when the instance already
     * exists, so callbacks for work already in flight go to the newest listener.
     */
    public static SmartlockManager getInstance(Context context, SmartlockManagerListener listener) {
        if (mInstance == null) {
            mInstance = new SmartlockManager();
        }
        mInstance.mContext = context;
        mInstance.mListener = listener;
        return mInstance;
    }

    private SmartlockManager() {
    }

    /**
     * Returns true only when the client is already connected and the caller may issue its API call
     * now. Otherwise it starts connecting and returns false, so the caller must set mSmartLockTask
     * first for onConnected to know what to resume. mContext must be a FragmentActivity for the
     * cast, and enableAutoManage ties connecting and disconnecting to that activity's lifecycle
     * under client id 0.
     */
    public boolean initApiClient() {
        if (mCredentialsApiClient == null) {
            mCredentialsApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .enableAutoManage((FragmentActivity) mContext, 0 , this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
        }

        if (!mCredentialsApiClient.isConnected()) {
            NLog.d(KTag, "connecting");
            mCredentialsApiClient.connect();
            return false;
        }
        return true;
    }

    /**
     * Acts only on a connected client. Dropping the reference makes the next initApiClient build a
     * fresh client instead of reusing the unmanaged one.
     */
    private void stopAutoManage() {
        NLog.d(KTag, "stopAutoManage()");
        if (mCredentialsApiClient != null
                && mCredentialsApiClient.isConnected()) {
            NLog.d(KTag, "stopAutoManage() called");
            mCredentialsApiClient.stopAutoManage((FragmentActivity) mContext);
            mCredentialsApiClient = null;
        }
    }

    /**
     * Reports KErrCouldNotConnect to the callback that matches the pending task, passing no
     * credential.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        NLog.d(KTag, "onConnectionFailed: getErrorCode: " + connectionResult.getErrorCode());
        NLog.d(KTag, "onConnectionFailed: getErrorMessage: " + connectionResult.getErrorMessage());
        // If no task is waiting on the client, mSmartLockTask is null and no listener call is made.
        if(mSmartLockTask==SmartLockTask.RETRIEVE){
            mListener.onCredentialRetrieved(TError.KErrCouldNotConnect, null, mRetrievedRequestCode);
        }else if(mSmartLockTask==SmartLockTask.DELETE){
            mListener.onCredentialDeleted(TError.KErrCouldNotConnect, null);
        }else if(mSmartLockTask==SmartLockTask.STORE){
            mListener.onCredentialStored(TError.KErrCouldNotConnect, null);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Resume the task that was pending while the client connected
        if(mSmartLockTask==SmartLockTask.RETRIEVE){
            // Each task method checks availability again, finds the client connected this time,
            // clears mSmartLockTask and issues its call.
            retrieveSmartlockCredentials(mRetrieveLastAccountOnly, mRetrievedRequestCode);
        }else if(mSmartLockTask==SmartLockTask.DELETE){
            deleteSmartLockCredential(mTempCredential);
        }else if(mSmartLockTask==SmartLockTask.STORE){
            storeSmartlockCredential(mTempCredential);
        }

    }

    /**
     * Reports the same errors as onConnectionFailed. The pending task stays set here, so a later
     * onConnected still resumes it.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        NLog.d(KTag, "onConnectionSuspended()");
        if(mSmartLockTask==SmartLockTask.RETRIEVE){
            mListener.onCredentialRetrieved(TError.KErrCouldNotConnect, null, mRetrievedRequestCode);
        }else if(mSmartLockTask==SmartLockTask.DELETE){
            mListener.onCredentialDeleted(TError.KErrCouldNotConnect, null);
        }else if(mSmartLockTask==SmartLockTask.STORE){
            mListener.onCredentialStored(TError.KErrCouldNotConnect, null);
        }
    }

    /**
     * Reads the installed Play services versionCode. If the package is missing, the exception
     * leaves version at 0, which fails the check. Both conditions must hold: versionCode 8298000
     * in a FragmentActivity passes, while the same version in a plain Context fails, and 8297999
     * fails anywhere.
     */
    private boolean isSmartLockAvailable() {
        boolean result = false;
        long version = 0;
        try {
            version = mContext.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Minimum Play Services version required for Smart Lock
        if (version >= 8298000L && mContext instanceof FragmentActivity) {
            result = true;
            NLog.d(KTag, "Smart lock available");
        } else {
            NLog.d(KTag, "Smart lock not available");
        }
        return result;
    }

    /**
     * Rebuilds a credential from its parts, using id as both the identifier and the display name,
     * then delegates to the Credential overload. A null or empty id or password is rejected with
     * KErrNotReady before Play services is checked or contacted.
     */
    public void deleteSmartLockCredential(String id, String password, String accountType, Uri profilePictureUri) {
        if (id == null || password == null || id.length() == 0 || password.length() == 0) {
            mListener.onCredentialDeleted(TError.KErrNotReady, null);
            return;
        }

        if (!isSmartLockAvailable()) {
            mListener.onCredentialDeleted(TError.KErrAccessDenied, null);
            return;
        }

        Credential.Builder credentialBuilder = new Credential.Builder(id).setName(id).setPassword(password);
        if (accountType != null) {
            credentialBuilder.setAccountType(accountType);
        }

        if (profilePictureUri != null) {
            credentialBuilder.setProfilePictureUri(profilePictureUri);
        }
        // Saved before delegating so onConnected can replay the delete with the same credential.
        mTempCredential = credentialBuilder.build();
        deleteSmartLockCredential(mTempCredential);
    }

    /**
     * Availability is checked again because onConnected also enters here directly.
     */
    private void deleteSmartLockCredential(Credential credential) {
        if (!isSmartLockAvailable()) {
            mListener.onCredentialDeleted(TError.KErrAccessDenied, null);
            return;
        }

        mSmartLockTask = SmartLockTask.DELETE;
        if (!initApiClient()) {
            return;
        }
        // Done with once issued, so a later reconnect or suspension does not repeat or fail it.
        mSmartLockTask = null;
        // Reached only once the client is connected, so a null credential reports KErrNotFound
        // only after the connection step.
        if (credential == null) {
            NLog.d(KTag, "nothing to delete");
            mListener.onCredentialDeleted(TError.KErrNotFound, credential);
            return;
        }

        // The listener gets the credential back in both outcomes. Any non-success status maps to
        // KErrGeneral, with no resolution attempt.
        Auth.CredentialsApi.delete(mCredentialsApiClient, credential).setResultCallback(new ResultCallback<Result>() {
            @Override
            public void onResult(Result result) {
                if (result.getStatus().isSuccess()) {
                    NLog.d(KTag, "delete the requested credentials success");
                    mListener.onCredentialDeleted(TError.KErrNone, credential);
                } else {
                    NLog.d(KTag, "delete the requested credentials failed");
                    mListener.onCredentialDeleted(TError.KErrGeneral, credential);
                }
            }
        });
    }

    /**
     * Convenience form with no account type or profile picture.
     */
    public void storeSmartlockCredential(String name, String nickname, String password) {
        storeSmartlockCredential(name, nickname, password, null, null);
    }

    /**
     * name becomes the credential identifier and nickname its display name. A null name falls back
     * to nickname, so nickname is required, while an empty non-null name is passed through
     * unchanged. Example: name null and nickname "alice" give "alice" as both identifier and
     * display name.
     */
    public void storeSmartlockCredential(String name, String nickname, String password, String accountType, Uri profilePictureUri) {
        if (name == null) {
            name = nickname;
        }
        if (nickname == null || password == null || nickname.length() == 0 || password.length() == 0) {
            mListener.onCredentialStored(TError.KErrNotReady, null);
            return;
        }

        if (!isSmartLockAvailable()) {
            mListener.onCredentialStored(TError.KErrAccessDenied, null);
            return;
        }

        Credential.Builder credentialBuilder = new Credential.Builder(name).setName(nickname).setPassword(password);
        if (accountType != null) {
            credentialBuilder.setAccountType(accountType);
        }

        if (profilePictureUri != null) {
            credentialBuilder.setProfilePictureUri(profilePictureUri);
        }
        // Kept for onConnected and for onActivityResult, which reports this value when the request
        // code 18 resolution succeeds. The Credential overload below sets it as well.
        mTempCredential = credentialBuilder.build();
        storeSmartlockCredential(mTempCredential);

    }

    /**
     * Entry point for new saves and for replays from onConnected. It records the credential and
     * the STORE task before checking the connection, so a pending connect can resume it.
     */
    public void storeSmartlockCredential(Credential credential) {

        if (!isSmartLockAvailable()) {
            mListener.onCredentialStored(TError.KErrAccessDenied, null);
            return;
        }

        NLog.d(KTag, "do save smartlock");
        mTempCredential = credential;
        mSmartLockTask = SmartLockTask.STORE;
        // Not connected yet: onConnected calls this method again with mTempCredential.
        if (!initApiClient()) {
            return;
        }
        mSmartLockTask = null;

        // Success reports KErrNone. A status with a resolution opens the system confirmation on
        // the activity under request code 18, and the outcome then arrives through
        // onActivityResult instead of here. Without a resolution, or if sending the intent fails,
        // KErrGeneral is reported.
        Auth.CredentialsApi.save(mCredentialsApiClient, credential).setResultCallback(new ResultCallback<Result>() {
            @Override
            public void onResult(Result result) {
                NLog.d(KTag, "Auth.CredentialsApi.save: onResult");
                Status status = result.getStatus();
                if (status.isSuccess()) {
                    NLog.d(KTag, "Auth.CredentialsApi.save: onResult Success");
                    mListener.onCredentialStored(TError.KErrNone, credential);
                } else {
                    NLog.d(KTag, "Auth.CredentialsApi.save: onResult Not Success");
                    if (status.hasResolution()) {
                        try {
                            NLog.d(KTag, "status.hasResolution()");
                            // Store request code 18
                            status.startResolutionForResult((Activity) mContext, 18);
                            // Returning here keeps this callback from also reporting a result;
                            // onActivityResult reports it later.
                            return;
                        } catch (IntentSender.SendIntentException e) {
                            NLog.e(KTag, "STATUS: Failed to send resolution.", e);
                            mListener.onCredentialStored(TError.KErrGeneral, credential);
                        }
                    } else {
                        mListener.onCredentialStored(TError.KErrGeneral, credential);
                    }
                }
            }
        });
    }

    /**
     * Requests saved credentials and reports them through onCredentialRetrieved with the caller's
     * requestCode. Codes 19 and 18 only change the log line, and any value is used as the
     * resolution request code.
     */
    public void retrieveSmartlockCredentials(boolean lastAccountOnly, int requestCode) {
        if (!isSmartLockAvailable()) {
            mListener.onCredentialRetrieved(TError.KErrAccessDenied, null, requestCode);
            return;
        }
        mRetrieveLastAccountOnly = lastAccountOnly;
        mRetrievedRequestCode = requestCode;
        mSmartLockTask = SmartLockTask.RETRIEVE;
        if (requestCode == 19) {
            NLog.d(KTag, "retrieve SmartLock Credentials");
        } else if (requestCode == 18) {
            NLog.d(KTag, "retrieve for storing SmartLock Credentials");
        }
        // Not connected yet: onConnected repeats the request.
        if (!initApiClient()) {
            return;
        }
        mSmartLockTask = null;

        // Only password-based credentials are requested, since no identity providers are added to
        // the builder.
        CredentialRequest credentialRequest = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();

        Auth.CredentialsApi.request(mCredentialsApiClient, credentialRequest).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(CredentialRequestResult credentialRequestResult) {
                        if (credentialRequestResult.getStatus().isSuccess()) {
                            NLog.d(KTag, "retrieve Old SmartLock Credentials success");
                            mListener.onCredentialRetrieved(TError.KErrNone, credentialRequestResult.getCredential(), requestCode);
                        } else {
                            // With lastAccountOnly set, no picker is shown and every failure
                            // status falls through to KErrNotFound below.
                            if (!lastAccountOnly) {
                                NLog.d(KTag, "doLoginSmartlock is not success");
                                Status status = credentialRequestResult.getStatus();
                                if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                    // Let the user pick a credential; the result arrives in onActivityResult
                                    NLog.d(KTag, "need resolution");
                                    try {
                                        status.startResolutionForResult((Activity) mContext, requestCode);
                                        return;
                                    } catch (IntentSender.SendIntentException e) {
                                        NLog.e(KTag, "STATUS: Failed to send resolution." + e);
                                        mListener.onCredentialRetrieved(TError.KErrNotFound, null, requestCode);
                                        return;
                                    }
                                } else {
                                    // Any status other than RESOLUTION_REQUIRED also ends in
                                    // KErrNotFound after this log line.
                                    NLog.e(KTag, "STATUS: Unsuccessful credential request.");
                                }
                            }
                            NLog.d(KTag, "retrieve Old SmartLock Credentials failed");
                            mListener.onCredentialRetrieved(TError.KErrNotFound, null, requestCode);
                        }
                    }
                });
    }

    /**
     * Must be called from the host activity's onActivityResult to finish resolutions started
     * above. Only request codes 18 and 19 are acted on, and any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NLog.d(KTag, "onActivityResult Called");
        if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                NLog.d(KTag, "onActivityResult - Constants.KMgSmartlockStoreRequestCode - Success");
                // mTempCredential is the credential from the most recent store or delete call, not
                // data returned by the activity.
                mListener.onCredentialStored(TError.KErrNone, mTempCredential);
            } else {
                NLog.d(KTag, "onActivityResult - Constants.KMgSmartlockStoreRequestCode - Abort");
                mListener.onCredentialStored(TError.KErrGeneral, null);
            }
        } else if (requestCode == 19) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the chosen credential is read from the result intent under
                // Credential.EXTRA_KEY. The reported code is the one saved by the last retrieve
                // call.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                mListener.onCredentialRetrieved(TError.KErrNone, credential, mRetrievedRequestCode);
            } else {
                mListener.onCredentialRetrieved(TError.KErrNotFound, null, mRetrievedRequestCode);
            }
        }
    }

    /**
     * Values held in mSmartLockTask that tell the connection callbacks which operation to resume
     * or to fail.
     */
    public enum SmartLockTask {
        RETRIEVE,
        STORE,
        DELETE
    }
}

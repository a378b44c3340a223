/* Shared part of the Google Play Games and Google+ stand-ins (neither is served by Maven Central):
 * the Api.Client that the real GoogleApiClient (play-services-base) connects through. It needs no
 * Play services APK (requiresGooglePlayServices() is false, so the real client checks none), and
 * connects at once, unless its API needs a signed-in account and none is there: then the connection
 * fails with SIGN_IN_REQUIRED. */
package com.google.android.gms.standin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class StandInClient implements Api.Client {

	private final Handler mHandler;
	private final GoogleApiClient.ConnectionCallbacks mCallbacks;
	private final BooleanSupplier mSignedIn;
	private volatile boolean mConnecting;
	private volatile boolean mConnected;

	private StandInClient(Looper aLooper, GoogleApiClient.ConnectionCallbacks aCallbacks, BooleanSupplier aSignedIn) {
		mHandler = new Handler(aLooper);
		mCallbacks = aCallbacks;
		mSignedIn = aSignedIn;
	}

	/** An API for the real GoogleApiClient.Builder.addApi whose clients connect while aSignedIn says so. */
	public static <O extends Api.ApiOptions> Api<O> newApi(String aName, final BooleanSupplier aSignedIn) {
		return new Api<O>(aName, new Api.AbstractClientBuilder<StandInClient, O>() {
			@Override
			public StandInClient buildClient(Context aContext, Looper aLooper, ClientSettings aSettings, O aOptions,
					GoogleApiClient.ConnectionCallbacks aCallbacks, GoogleApiClient.OnConnectionFailedListener aListener) {
				return new StandInClient(aLooper, aCallbacks, aSignedIn);
			}
		}, new Api.ClientKey<StandInClient>());
	}

	// The real client calls these two from its own threads and wants the answers on its looper.
	@Override
	public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks aCallbacks) {
		mConnecting = true;
		// Unlike a real BaseGmsClient, nothing is bound: the result comes on the looper, success
		// only while the sign-in check holds, and on success mConnecting stays true until
		// getRemoteService finishes.
		mHandler.post(() -> {
			boolean signedIn = mSignedIn.getAsBoolean();
			mConnecting = signedIn;
			aCallbacks.onReportServiceBinding(signedIn ? ConnectionResult.RESULT_SUCCESS
					: new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
		});
	}

	@Override
	public void getRemoteService(IAccountAccessor aAccessor, Set<Scope> aScopes) {
		// No remote service is fetched: the client just counts as connected and calls onConnected
		// with a null hint.
		mHandler.post(() -> {
			mConnecting = false;
			mConnected = true;
			mCallbacks.onConnected(null);
		});
	}

	@Override
	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public boolean isConnecting() {
		return mConnecting;
	}

	@Override
	public boolean requiresSignIn() {
		return false;
	}

	@Override
	public void onUserSignOut(BaseGmsClient.SignOutCallbacks aCallbacks) {
		aCallbacks.onSignOutComplete();
	}

	@Override
	public boolean requiresGooglePlayServices() {
		return false;
	}

	@Override
	public boolean providesSignIn() {
		return false;
	}

	@Override
	public Intent getSignInIntent() {
		return null;
	}

	@Override
	public void dump(String aPrefix, FileDescriptor aFd, PrintWriter aWriter, String[] aArgs) {
	}

	@Override
	public IBinder getServiceBrokerBinder() {
		return null;
	}

	@Override
	public String getEndpointPackageName() {
		return null;
	}

	@Override
	public int getMinApkVersion() {
		return 0;
	}

	@Override
	public Feature[] getAvailableFeatures() {
		return new Feature[0];
	}
}

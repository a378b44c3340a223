/*
 * Asks the server whether a client update exists and reports the outcome to an
 * UpdateManagerListener. checkForUpdateL refuses to run without a listener, then posts the check
 * request. The request factory calls back into OnComplete with the HTTP status and raw body.
 * OnComplete validates and parses the body, maps server error codes to TError values, and for a
 * successful reply shows a confirmation dialog. OK on that dialog opens the update URL and cancel
 * reports cancellation; each failure path reports to the listener once and returns.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SUpdateInformation;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.ClientUpdateCheckResponse;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;

import java.nio.channels.NotYetBoundException;

public class UpdateManager {
	private static final String KTag = "MGSDK.UpdateManager";
	private Context mContext;
	private UpdateManagerListener mUpdateListener;

	public UpdateManager(Context context, UpdateManagerListener updateListener) {
		mContext = context;
		mUpdateListener = updateListener;
	}

	public void checkForUpdateL() {
		NLog.d(KTag, "checkForUpdateL - start");

		if (mUpdateListener == null) {
			NLog.d(KTag, "checkForUpdateL - mUpdateListener is null");
			// Thrown before any request is sent, because every path in OnComplete reports through
			// the listener.
			throw new NotYetBoundException();
		}

		NLog.d(KTag, "checkForUpdateL - sending request");

		// Sending the request
		MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postClientUpdateCheckRequestPckg(
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int aStatus,
													 byte[] aResponse) {
								// The response enters this manager here: the factory's callback is
								// forwarded unchanged into OnComplete.
								OnComplete(aStatus, aResponse);
							}
						});

	}

	public void OnComplete(int aStatus, byte[] aResponse) {
		NLog.d(KTag, "OnComplete - start");

		// Validating the response
		if (SdkUtils.validateResponse(mContext, aStatus, aResponse) != null) {
			// Any non-null result from validateResponse counts as failure, and its details are
			// dropped: the listener sees KErrBadDescriptor, the same code used for a body that
			// cannot be parsed.
			mUpdateListener.onUpdateInformationReceived(TError.KErrBadDescriptor, null);
			return;
		}

		NLog.d(KTag, "Parsing the message");

		// Parsing the message
		ClientUpdateCheckResponse response =
				MgSdkResponseParser.ToResponse(aResponse,
						ClientUpdateCheckResponse.class);

		// Error parsing the message
		if (response == null) {
			mUpdateListener.onUpdateInformationReceived(TError.KErrBadDescriptor, null);
			return;
		}

		NLog.d(KTag, "Getting the error");

		int error = response.getError();
		// Only three server codes pass through as themselves; any other non-zero code, for example
		// one matching no listed TError number, is reported as KErrGeneral.
		if (error != TError.KErrNone.Number()) {
			if (error == TError.KErrNotFound.Number()) {
				mUpdateListener.onUpdateInformationReceived(TError.KErrNotFound, null);
			} else if (error == TError.KErrUnknown.Number()) {
				mUpdateListener.onUpdateInformationReceived(TError.KErrUnknown, null);
			} else if (error == TError.KErrAlreadyExists.Number()) {
				mUpdateListener.onUpdateInformationReceived(TError.KErrAlreadyExists, null);
			} else {
				mUpdateListener.onUpdateInformationReceived(TError.KErrGeneral, null);
			}
			return;
		}

		// Server Side: SUCCESS
		NLog.d(KTag, "OnComplete - error: " + response.getError());
		NLog.d(KTag, "OnComplete - message: " + response.getMessage());

		final SUpdateInformation info = response.getInfo();

		// Empty response
		if (info == null) {
			// A success code with no info object is reported as KErrCorrupt rather than as
			// success.
			mUpdateListener.onUpdateInformationReceived(TError.KErrCorrupt, null);
			return;
		}

		// isRequired only picks the dialog text; both cases show the same OK/cancel dialog and run
		// the same callbacks.
		String message = info.isRequired() ?
				mContext.getString(
						SdkUtils.msgUpdateRequired) :
				mContext.getString(
						SdkUtils.msgUpdateAvailable);

		ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
				mContext, message);

		fragment.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
			@Override
			public void onOK() {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the server-supplied URL with ACTION_VIEW; the listener hears KErrNone only
				// after startActivity returns.
				i.setData(Uri.parse(info.getUrl()));
				mContext.startActivity(i);
				mUpdateListener.onUpdateInformationReceived(TError.KErrNone, info);
			}

			@Override
			public void onCancel() {
				// Cancel still passes info, so the caller can see, for instance, whether the
				// update was required.
				mUpdateListener.onUpdateInformationReceived(
						TError.KErrCancel, info);
			}
		});

		// The cast requires the Context given to the constructor to be an Activity; the dialog is
		// shown through that Activity's framework FragmentManager.
		fragment.showDialog(((Activity) mContext).getFragmentManager());
	}
}

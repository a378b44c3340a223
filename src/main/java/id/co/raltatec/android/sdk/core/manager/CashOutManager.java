/*
 * Runs the cash-out flow. First it checks that a token and a last server exist. Temporary guests
 * are sent to the welcome activity to update their credentials. Everyone else gets a dialog that
 * collects a dialing code, a phone number and an operator, then sends an operator lookup or a
 * cash-out request. Each reply goes through OnComplete, which hides the loading dialog, shows a
 * status dialog on a failed validation, and otherwise dispatches by index to a handler that
 * refreshes the dialog or reports to the listener. The single shared instance keeps the latest
 * activity, listener, lists and open dialog, and every public entry point overwrites the activity
 * and listener. The host must forward onActivityResult so the flow can resume after the credential
 * update.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SNominal;
import id.co.raltatec.android.sdk.core.model.SOperator;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.DialingCodeListResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.core.net.response.OperatorListResponse;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.CashOutDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CashOutManager {
	private static final String KTag = "MGSDK.CashOutManager";

	/**
	 * Request indices that tag each reply so OnComplete can choose the handler.
	 */
	private static final int KHttpTaskIndexGetSupportedDialingCode = 0;
	private static final int KHttpTaskIndexGetCashOutOperator = 1;
	private static final int KHttpTaskIndexExecuteCashOut = 2;
	private static final int KHttpTaskIndexCheckCashOutRate = 3;

	/**
	 * Created on the first getInstance call from the application context. Each call supplies the
	 * activity instead, so the instance is not bound to one screen.
	 */
	private static CashOutManager mInstance;

	private Activity mActivity;
	private SharedPreferencesManager mPrefsManager;
	private CashOutListener mListener;
	private List<String> mDialingCodeList;
	private List<SOperator> mOperatorList;
	
	private DialogFragment mOpenedDialog;
	/**
	 * Accepts only 6 to 12 digits. For example, "81234567" passes, while "+6281234567" fails on
	 * the plus sign.
	 */
	private static final String KPhoneRegex = "^[0-9]{6,12}$";
	
	public static interface CashOutListener {
		public void onCashOutOperatorSubmit(String aProductRefid, 
				String aProductCode, String aDialingCode, String aPhoneNumber,
				long aServerId, String aMGToken);
		public void onCashOutFinished(TError aError, String aErrorMessage);
	}

	public static CashOutManager getInstance(Context aContext) {
		if (mInstance == null)
			mInstance = new CashOutManager(aContext.getApplicationContext());

		return mInstance;
	}

	public CashOutManager(Context aContext) {
		mPrefsManager = SharedPreferencesManager.getInstance(aContext);
	}

	public void doExecuteCashOut(Activity aActivity,
			CashOutListener aListener, String aProductRefid,
			String aProductCode, String aDialingCode, String aPhoneNumber) {

		mActivity = aActivity;
		mListener = aListener;

		SGameServer lastServer = mPrefsManager.loadLastServer();
		// Stays -1 when no server was saved, and the request is still sent with -1. The reply
		// returns through index 2.
		long serverId = -1;
		if (lastServer != null)
			serverId = lastServer.getServerId();
		else
			NLog.e(KTag, "server hasn't been set yet");

		SdkUtils.showConnectingToPlatformDialog(mActivity, false);

		MgSdkOkHttp3RequestFactory.getInstance(mActivity)
				.postExecuteCashOutRequestPckg(serverId,
						mPrefsManager.loadMgToken(), aDialingCode,
						aPhoneNumber, aProductRefid, aProductCode,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int responseCode,
									byte[] responseBody) {
								OnComplete(KHttpTaskIndexExecuteCashOut,
										responseCode, responseBody);
							}
						});
	}

	public void openCashOutDialog(Activity aActivity, CashOutListener aListener) {
		mActivity = aActivity;
		mListener = aListener;

		if (!checkAndResume())
			return;

		// Temporary guests must update their credentials first
		if (mPrefsManager.loadIsTemporaryGuest()) {
			// Request code 23 must match onActivityResult, which reopens the flow on RESULT_OK.
			Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
			i.putExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode",
					true);
			i.putExtra("id.co.raltatec.android.sdk.requestCode",
					23);
			mActivity.startActivityForResult(i,
					23);
			return;
		}

		// The dialing codes are set to two fixed entries. handleGetSupportedDialingCode can
		// replace them from a server reply.
		mDialingCodeList = new ArrayList<String>();
		mDialingCodeList.add("+62");
		mDialingCodeList.add("+86");
		openCashOutDialog(aListener, null);
	}

	/**
	 * The first call passes null operators and creates the dialog. After an operator lookup, the
	 * call passes the list and refreshes the dialog that is already open.
	 */
	private void openCashOutDialog(final CashOutListener aListener,
			List<SOperator> aOperatorList) {
		NLog.d(KTag, "openCashOutDialog() Called");

		SdkUtils.hideLoadingDialog(mActivity);

		if (isDialogAlreadyOpened(mOpenedDialog,
				CashOutDialogFragment.KTag)) {
			NLog.d(KTag, "dialogAlreadyOpen. RefreshView");
			((CashOutDialogFragment) mOpenedDialog).refreshView(aOperatorList);
		} else {
			NLog.d(KTag, "dialog is not opened.");

			final CashOutDialogFragment popupDialog = CashOutDialogFragment
					.newInstance(mActivity,
							(ArrayList<String>) mDialingCodeList);

			popupDialog.setClickHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NLog.d(KTag, "onClick Called()");

					if (v == popupDialog.getSubmitButton()) {
						String dialingCode = popupDialog.getDialingCode();
						String phoneNumber = popupDialog.getPhoneNumber();
						SOperator selectedOperator = popupDialog.getOperator();

						// A missing or badly formed number shows a status dialog and sends
						// nothing.
						if (phoneNumber == null || phoneNumber.isEmpty()
								|| !Pattern.matches(KPhoneRegex, phoneNumber)) {
							SdkUtils.showStatusDialog(mActivity, mActivity
									.getString(SdkUtils.msgPhoneNumberRequired),
									false);
							return;
						}

						// Submitting happens in two steps. Without a chosen operator, the press
						// fetches operators through index 1, and the open dialog is refreshed with
						// them. Once an operator is chosen, the press runs the cash out for the
						// selected nominal.
						if (selectedOperator == null) {
							SdkUtils.showConnectingToPlatformDialog(mActivity,
									false);
							NLog.d(KTag,
									"sending request to postCashOutOperatorPckg");
							
							MgSdkOkHttp3RequestFactory
									.getInstance(mActivity)
									.postCashOutOperatorPckg(
											mPrefsManager.loadMgToken(),
											dialingCode,
											phoneNumber,
											new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
												@Override
												public void OnOkComplete(
														int responseCode,
														byte[] responseBody) {
													OnComplete(
															KHttpTaskIndexGetCashOutOperator,
															responseCode,
															responseBody);
												}
											});
						} else {
							SNominal selectedNominal = popupDialog
									.getNominal();
							
							// The product code is the SKU of the selected nominal, and the
							// reference id is the fixed string shown here.
							doExecuteCashOut(mActivity, mListener, "TestCashoutTransaction",
									selectedNominal.getSku(), dialingCode,
									phoneNumber);
						}
					}
				}
			});

			popupDialog
					.setListener(new BaseDialogFragment.MGDialogFragmentListener() {

						@Override
						public void onDismiss() {
							NLog.d(KTag,
									"popupDialog.MGDialogFragmentListener.onDismiss() Called");
							// Clearing the field makes the next open create a new dialog instead
							// of refreshing.
							mOpenedDialog = null;
						}
					});
			popupDialog.showDialog(mActivity.getFragmentManager());
			mOpenedDialog = popupDialog;
		}
	}

	protected boolean isDialogAlreadyOpened(DialogFragment dialog, String tag) {
		// Returns false for null. Otherwise it compares the fragment's tag with tag by reference.
		if (dialog == null)
			return false;

		return dialog.getTag() == tag;
	}

	private boolean checkAndResume() {
		// An empty stored token stops the flow with the invalid-token dialog. A server must also
		// have been chosen before the dialog opens.
		if (mPrefsManager.loadMgToken().length() == 0) {
			NLog.d(KTag, "Authentication token is null, disallow topup.");

			SdkUtils.showStatusDialog(mActivity,
					mActivity.getString(SdkUtils.msgInvalidToken), false);
			return false;
		}

		if (mPrefsManager.loadLastServer() == null) {
			SdkUtils.showStatusDialog(mActivity,
					mActivity.getString(SdkUtils.msgServerNotSelected), false);
			return false;
		}

		return true;
	}

	public void OnComplete(int requestIndex, int responseCode, byte[] contents) {
		NLog.d(KTag, "OnComplete, requestCode: " + requestIndex);

		// Every reply hides the loading dialog first, including replies that fail validation.
		SdkUtils.hideLoadingDialog(mActivity);

		String errorMessage = SdkUtils.validateResponse(mActivity,
				responseCode, contents);

		// A failed validation only shows the message, and the listener is not notified.
		if (errorMessage != null) {
			SdkUtils.showStatusDialog(mActivity, errorMessage, false);
			return;
		}

		switch (requestIndex) {
		case KHttpTaskIndexGetSupportedDialingCode:
			handleGetSupportedDialingCode(contents);
			break;
		case KHttpTaskIndexGetCashOutOperator:
			handleGetCashOutOperator(contents);
			break;
		case KHttpTaskIndexExecuteCashOut:
			handleExecuteCashout(contents);
			break;
		default:
			break;
		}
	}

	private void handleGetSupportedDialingCode(byte[] contents) {
		NLog.d(KTag, "handleGetSupportedDialingCode");

		DialingCodeListResponse dialingCodeListResponse = MgSdkResponseParser
				.ToResponse(contents, DialingCodeListResponse.class);

		// A null parse result shows the connection-failure dialog, and a null list shows the
		// no-options dialog. The listener is not called in either case.
		if (dialingCodeListResponse != null) {
			if (dialingCodeListResponse.getDialingCodeList() != null) {
				mDialingCodeList = dialingCodeListResponse.getDialingCodeList();
				openCashOutDialog(mListener, null);
			} else {
				SdkUtils.showStatusDialog(mActivity,
						mActivity.getString(SdkUtils.msgNoTopupOptions), false);
			}
		} else {
			SdkUtils.showStatusDialog(mActivity, mActivity
					.getString(SdkUtils.msgFailedToConnectPleaseTryAgain),
					false);
		}
	}

	private void handleGetCashOutOperator(byte[] contents) {
		NLog.d(KTag, "handleGetCashOutOperator");

		OperatorListResponse operatorListResponse = MgSdkResponseParser
				.ToResponse(contents, OperatorListResponse.class);

		// This mirrors the dialing-code handler. A parsed list goes to the open dialog, and both
		// failure cases only show a status dialog.
		if (operatorListResponse != null) {
			if (operatorListResponse.getOperatorList() != null) {
				mOperatorList = operatorListResponse.getOperatorList();
				openCashOutDialog(mListener, mOperatorList);
			} else {
				SdkUtils.showStatusDialog(mActivity,
						mActivity.getString(SdkUtils.msgNoTopupOptions), false);
			}
		} else {
			SdkUtils.showStatusDialog(mActivity, mActivity
					.getString(SdkUtils.msgFailedToConnectPleaseTryAgain),
					false);
		}
	}

	private void handleExecuteCashout(byte[] contents) {
		NLog.d(KTag, "handleExecuteCashout");

		MgBaseResponse response = MgSdkResponseParser.ToResponse(contents,
				MgBaseResponse.class);

		// A server error shows the server's message and reports KErrGeneral, while success shows
		// the thank-you text and reports KErrNone. A body that does not parse only shows a status
		// dialog.
		if (response != null) {
			if (response.getError() != TError.KErrNone.Number()) {
				SdkUtils.showStatusDialog(mActivity, response.getMessage(),
						false);
				mListener.onCashOutFinished(TError.KErrGeneral, "");
			} else {
				NLog.d(KTag, "errorCode: " + response.getError());
				String message = mActivity
						.getString(SdkUtils.msgTopupThankyou);
				SdkUtils.showStatusDialog(mActivity, message, false);
				mListener.onCashOutFinished(TError.KErrNone, "");
			}
		} else {
			SdkUtils.showStatusDialog(mActivity, mActivity
					.getString(SdkUtils.msgFailedToConnectPleaseTryAgain),
					false);
		}
	}

	/**
	 * Only request code 23 is handled. RESULT_OK goes back through the public openCashOutDialog,
	 * so the token, server and guest checks run again. Any other result reports KErrCancel.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 23) {
			if (resultCode == Activity.RESULT_OK) {
				openCashOutDialog(mActivity, mListener);
			} else {
				mListener.onCashOutFinished(TError.KErrCancel, "");
			}
		}
	}
}

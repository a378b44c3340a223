/*
 * Runs the top-up flow: it checks for a login token and a saved game server, fetches the payment
 * channels the server supports, and lets the user pick one. A "default" channel leads to a
 * denomination list and Google Play billing; a "web" channel opens a web view. A completed Google
 * purchase is checked locally, saved as pending, confirmed with the server through an express
 * top-up request (retried on failure), then consumed before a success dialog is shown. Every HTTP
 * request reports back through OnComplete with a fixed task index. The shared fields
 * mSelectedTopup, mToWalletTxnId and mPendingGooglePurchase carry the purchase between the
 * asynchronous steps, and every request is kept in mCallList so onDestroy can cancel it.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.payment.IPaymentResult;
import id.co.raltatec.android.payment.google.GoogleWalletPaymentExecutor;
import id.co.raltatec.android.payment.google.GoogleWalletSignatureVerification;
import id.co.raltatec.android.payment.google.IGoogleWalletPaymentListener;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.model.STransaction;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.RateListResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedChannelListResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupExpressResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupInitResponse;
import id.co.raltatec.android.sdk.ui.adapter.TopupDenominationAdapter;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.PaymentChannelsDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.TopupDenominationDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.TopupDialogFragment;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Also acts as the item-click listener for the denomination grid built in openDenominationDialog,
 * and as the IPaymentResult receiver.
 */
@SuppressLint("UseSparseArrays")
public class RaltatecTopupActivity extends BaseFragmentActivity implements IPaymentResult, AdapterView.OnItemClickListener {
	/*
	 * Constants
	 */
	private static final String KTag = "MGSDK.TopupActivity";

	/* Http Request Task Index */
	private static final int KHttpTaskInitGoogleTopup = 0;
	/**
	 * The differ-reference init is sent when a stored pending record has an order id that differs
	 * from the new purchase; its response goes straight on to server confirmation instead of
	 * starting billing.
	 */
	private static final int KHttpTaskInitDifferReferenceGoogleTopup = 1;
	private static final int KHttpTaskGetItems = 2;
	private static final int KHttpTaskConfirmGplayTransaction = 3;
	private static final int KHttpTaskFetchingSupportedChannels = 4;
	/**
	 * Icon downloads take consecutive indices from this value upward, and OnComplete only treats
	 * indices 10 to 20 as icon results, so at most eleven downloads are recognised in one channel
	 * fetch.
	 */
	private static final int KHttpTaskFetchingChannelImageStartingIndex = 10;

	/*
	 * List of OkHttp3 to be canceled when the activity is destroyed.
	 */
	private ArrayList<Call> mCallList;

	/**
	 * Created only when no SKU was passed in; handleGetRateItems then fills rates and notifies
	 * this adapter.
	 */
	private TopupDenominationAdapter mRatesAdapter;
	private List<STopUpDenomination> rates = new ArrayList<STopUpDenomination>();
	/**
	 * The last dialog shown, so a new dialog can remove it first and the isDialogAlreadyOpened
	 * checks can avoid opening the same kind twice.
	 */
	private DialogFragment mOpenedDialog;
	/**
	 * Taken from the paymentchannels extra; when it is 1, dismissing the topup or denomination
	 * dialog finishes the activity or returns to the channel list instead of going back one step.
	 */
	private int mShowedPaymentChannels = 0;
	private String mDescription = null;
	private String mOtherParam = "";
	
	/**
	 * Set only in processGoogleWalletPayment from the manifest, and used afterwards to verify
	 * purchase signatures.
	 */
	private String mGoogleLicenseKey;
	/**
	 * Loaded by checkAndResume from the last saved server and sent with the channel and topup-init
	 * requests.
	 */
	private long mServerId;
	
	/*
	 * Temporary variable to hold the Google Wallet transaction reference.
	 */
	private String mToWalletTxnId;

	/*
	 * Variables related to the purchase/topup process
	 */
	private GoogleWalletPaymentExecutor mGoogleWallet;
	/**
	 * A new random value for each payment attempt; any successful purchase except an already-owned
	 * one must carry exactly this payload.
	 */
	private String mGoogleDevPayload;
	private SecureRandom mRandom = new SecureRandom();
	private String mPackageName = null;

	/**
	 * Only 15 is acted on: it maps to the Google init task and selects the Google path in
	 * onItemClick. It is set whenever a "default" channel is chosen.
	 */
	private short mPaymentProcedure;
	/**
	 * Sent to the server as the "level" user parameter with the channel request.
	 */
	private int mCharLevel;

	/*
	 * Input parameters
	 */
	private String mSku;

	/*
	 * Express topup retry state, selected item and supported channels
	 */
	private final int mMaxTopupAttempts = 3;
	/**
	 * Express confirmation retries already made for mPendingGooglePurchase; it is reset to 0
	 * before each first send.
	 */
	private int mTopupAttempts = 0;
	/**
	 * The verified purchase waiting for server confirmation and consumption;
	 * topupUserOnGooglePurchase does nothing while it is null.
	 */
	private Purchase mPendingGooglePurchase = null;
	/**
	 * The denomination being bought; the purchase listener checks the purchased SKU against it,
	 * and the topup dialog's cancel button returns its values.
	 */
	private STopUpDenomination mSelectedTopup;
	/**
	 * Set while a retry or consumption is under way so that back presses are ignored; every
	 * OnComplete call clears it again.
	 */
	private boolean mBackDisallowed = false;
	private boolean mBackStatus;
	/**
	 * Sorted by ascending priority; each channel also holds a ready flag and, when its icon must
	 * be downloaded, the task index of that download.
	 */
	private List<SSupportedChannel> mSupportedChannelList = new ArrayList<SSupportedChannel>();
	
	/* Debug Variables 
	 * madeItFail, is used to test failure when the transaction had been done and success
	 */
	private boolean madeItFail = false;

	/*
	 * Receives the Google Wallet payment state changes
	 */
	private IGoogleWalletPaymentListener mGwListener = new IGoogleWalletPaymentListener() {

		// The state bytes match the names in the log lines: 0 setup, 1 inventory query, 2 purchase
		// complete, 3 consume, 4 purchase available. Rejected or failed purchases return false, as
		// does any state outside 0 to 4.
		@Override
		public boolean onPaymentState(GoogleWalletPaymentExecutor aExecutor, byte aState, TError aError, Purchase aPurchase) {
			switch (aState) {
				case 0:
					NLog.d(KTag, "EGwStateSetup - err: " + aError.toString());
					return true;

				case 1:
					NLog.d(KTag, "EGwStateQueryInventory - err: " + aError.toString());
					return true;

				case 2:
					NLog.d(KTag, "EGwStatePurchaseComplete - err: " + aError.toString());
					// KErrAlreadyExists is treated like success, so an item already owned still
					// goes through confirmation and consumption.
					if (aError == TError.KErrNone || aError == TError.KErrAlreadyExists) {
						final String expectedSku = mSelectedTopup.getSku();
						final String purchasedSku = aPurchase.getSku();
						final String orderId = aPurchase.getOrderId();
						final String devPayload = aPurchase.getDeveloperPayload();
						NLog.d(KTag, String.format("SKU: %s  order id: %s  payload: %s  purchaseToken: %s",
								purchasedSku, orderId, devPayload, aPurchase.getToken()));

						// A purchase for a SKU other than the selected denomination is refused
						// before anything is saved or sent.
						if (expectedSku.compareTo(purchasedSku) != 0) {
							NLog.e(KTag, String.format("Mismatched SKU - Expected: %s  Found: %s",
									mSelectedTopup.getSku(), purchasedSku));
							SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgTransInvalid), true);
							return false;
						}

						// The payload check is skipped for KErrAlreadyExists; any other success
						// must carry the payload generated in processGoogleWalletPayment.
						if (aError != TError.KErrAlreadyExists && mGoogleDevPayload.compareTo(devPayload) != 0) {
							NLog.e(KTag, String.format("Mismatched dev payload - Expected: %s  Found: %s",
									mGoogleDevPayload, devPayload));
							SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgTransInvalid), true);
							return false;
						}

						// The original purchase JSON must verify against its signature with the
						// manifest license key; only then is the purchase recorded and confirmed.
						if (!GoogleWalletSignatureVerification.verify(mGoogleLicenseKey, aPurchase.getOriginalJson(),
								aPurchase.getSignature())) {
							NLog.e(KTag, "Google Wallet transaction response signature mismatch");
							SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgTransVerifyFail), true);

						} else {
							// A locally saved pending record for this SKU means an earlier attempt
							// reached topupUserOnGooglePurchase.
							final STransaction pendingTxn = mPrefsManager.getTransactionFromSku(mSelectedTopup.getSku());
							if (pendingTxn != null) {
								NLog.d(KTag, "MPG is exists, check reference");
								final String googleOrderId = pendingTxn.getGoogleOrderId();
								// An empty stored order id, or one equal to this purchase's, keeps
								// the current server txn id. A different order id drops the old
								// record and requests a fresh txn id; OnComplete then confirms the
								// purchase kept in mPendingGooglePurchase.
								if (!googleOrderId.isEmpty() && !googleOrderId.equals(aPurchase.getOrderId())) {
									NLog.d(KTag, "Google Wallet order id is different, create new init and delete old transaction");
									mPrefsManager.removePendingTransactionFromSku(pendingTxn.getSku());
									mPendingGooglePurchase = aPurchase;
									initGWDifferReferenceTopup(mSelectedTopup);
									return false;
								}
							}

							// Resetting the counter gives doRetryExpress its full retry budget for
							// this purchase.
							mPendingGooglePurchase = aPurchase;
							mTopupAttempts = 0;
							topupUserOnGooglePurchase();
						}

					} else if (aError == TError.KErrGeneral) {
						NLog.e(KTag, "Google Wallet transaction error");
						SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgNoTopupOptions), true);
						return false;
					}
					return true;

				case 3:
					NLog.d(KTag, "EGwStateConsume - err: " + aError.toString());
					// Removing the pending record stops checkGoogleWalletTxnExists from resuming
					// this purchase later. Both outcomes then close the open dialog and show the
					// success dialog.
					mPrefsManager.removePendingTransactionFromSku(aPurchase.getSku());
					hideLoadingDialog();
					if (aError == TError.KErrAlreadyExists) {
						dismissOpenedDialog();
						openTopupDialog(TopupDialogFragment.TopupDialogEnum.PurchaseSuccess, mSelectedTopup);
						return true;
					}
					dismissOpenedDialog();
					openTopupDialog(TopupDialogFragment.TopupDialogEnum.PurchaseSuccess, mSelectedTopup);
					return true;

				case 4:
					NLog.d(KTag, "EGwStatePurchaseAvailable - err: " + aError.toString());
					return true;

				default:
					return false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NLog.d(KTag, "onCreate - called");
		super.onCreate(savedInstanceState);

		// The layout is looked up by resource name; the visible content comes from the dialog
		// fragments opened later.
		setContentView(ViewUtil.getLayoutId(this, "activity_blank"));

		mPackageName = getApplicationContext().getPackageName();
		mCallList = new ArrayList<Call>();

		final Intent intent = getIntent();
		if (intent != null) {
			// Without an intent every input keeps its default: no SKU, level 0, channel mode 0.
			mShowedPaymentChannels = intent.getIntExtra("id.co.raltatec.android.sdk.paymentchannels", 0);
			mOtherParam = intent.getStringExtra("id.co.raltatec.android.sdk.topup.otherParam");
			mSku = intent.getStringExtra("id.co.raltatec.android.sdk.topup.sku");
			mCharLevel = intent.getIntExtra("id.co.raltatec.android.sdk.topup.characterLevel", 0);
			mDescription = intent.getStringExtra("id.co.raltatec.android.sdk.topup.description");
		}

		// With no token or no saved server the flow stops here, and the status dialog shown by
		// checkAndResume is the only outcome.
		if(!checkAndResume())
			return;
		
		// A temporary guest must first update credentials in the welcome activity; request code 9
		// is handled in onActivityResult, which sends the channel request on success.
		if(SharedPreferencesManager.getInstance(this).loadIsTemporaryGuest()){
			Intent verifyIntent = new Intent(this, RaltatecWelcomeActivity.class);
			verifyIntent.putExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode", true);
			verifyIntent.putExtra("id.co.raltatec.android.sdk.requestCode", 9);
			startActivityForResult(verifyIntent, 9);
			return;
		}

		dismissOpenedDialog();
		showConnectingToPlatformDialog(false);
		
		// Created before any item is chosen, with no SKU and before the license key or payload are
		// set; processGoogleWalletPayment creates it again with real values.
		mGoogleWallet = GoogleWalletPaymentExecutor.getInstance(this, mGoogleLicenseKey, null, mGoogleDevPayload, mGwListener);

		final Map<String, String> userParams = new HashMap<String, String>();
		userParams.put("level", String.valueOf(mCharLevel));
		// The description is sent only when it is non-empty; the level is always sent.
		if(mDescription != null && !mDescription.isEmpty())
			userParams.put("description", mDescription);
		final String market = ManifestData.getMarket(this);
		// The channel response arrives in OnComplete under KHttpTaskFetchingSupportedChannels
		// while the connecting dialog stays up.
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).postSupportedChannelsPckg(
				getPlatform(), mServerId, getMgToken(), mSku, mOtherParam, 
				market, userParams,  new MgSdkOkHttp3RequestFactory.MOkHttpListener(){

					@Override
					public void OnOkComplete(int aResultCode, byte[] aResponse) {
						OnComplete(KHttpTaskFetchingSupportedChannels, aResultCode, aResponse);
					}
			
		}));
	}

	/**
	 * Needs a non-empty token and a saved server. On success mServerId is set and true is
	 * returned; otherwise a status dialog is shown and false is returned.
	 */
	private boolean checkAndResume(){
		if ((mPrefsManager.loadMgToken().length() == 0)) {
			NLog.d(KTag, "Authentication token is null, disallow topup.");
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgInvalidToken), true);
			return false;
		}
		
		final SGameServer savedServer = mPrefsManager.loadLastServer();
		if(savedServer != null)
			mServerId = savedServer.getServerId();
		else {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgServerNotSelected), true);
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the resume to the SDK's event hook, tagged with this activity's log tag.
		RaltatecAndroidSdk.getInstance(this).events().onResume(this, KTag);
	}
	
	@Override
	public void onBackPressed() {
		NLog.d(KTag, "Back button pressed.");
		if(mBackDisallowed){
			NLog.d(KTag, "Back action is disallowed, ignoring action.");
			return;
		}
		
		// The rate list is cleared before the mBackStatus check, so any accepted back press drops
		// loaded denominations even when the activity stays open.
		rates.clear();
		// When mBackStatus is set, a single back press only clears it and the activity stays open.
		if(mBackStatus){
			mBackStatus = false;
			return;
		}
		finish();
	}

	/**
	 * Single dispatcher for all HTTP results. Confirmation responses go to
	 * handleGoogleWalletTransactionResult, channel and icon responses drive the channel dialog,
	 * and rates and both topup inits share one validation path.
	 */
	public void OnComplete(int aTaskIndex, int aResultCode, byte[] aResponse) {
		NLog.d(KTag, "OnComplete - " + aTaskIndex);
		final String respJsonStr;
		// Clearing the flag here re-enables back as soon as any response arrives, including
		// responses to retries that had set it.
		mBackDisallowed = false;

		if (aTaskIndex == KHttpTaskConfirmGplayTransaction) {
			handleGoogleWalletTransactionResult(aResultCode, aResponse);
		} else if (aTaskIndex == KHttpTaskFetchingSupportedChannels) {
			// A failed channel request ends the flow with a dialog; no channels are kept.
			final String validationError = SdkUtils.validateResponse(this, aResultCode, aResponse);
			if(validationError != null){
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, validationError, true);
				return;
			}
			
			respJsonStr = new String(aResponse);
			NLog.d(KTag, "JHttpTask Index: " + aTaskIndex + ", Response content: " + respJsonStr);
			
			/*
			 * Load the supported web channels.
			 */
			final SupportedChannelListResponse channels = MgSdkResponseParser.ToResponse(aResponse, SupportedChannelListResponse.class);
			if (channels == null) {
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgFailedToConnectPleaseTryAgain), true);
				return;
			
			} else {
				// A missing or empty channel list means there is nothing to pay with, so only the
				// no-options dialog is shown.
				if(channels.getChannels() == null || channels.getChannels().size() <= 0) {
					hideLoadingDialog();
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgNoTopupOptions), true);
					
				} else {
					mSupportedChannelList.clear();
					mSupportedChannelList.addAll(channels.getChannels());
					
					// Ascending priority: channels with priorities 3, 1 and 2 end up in the order
					// 1, 2, 3, and that order is passed to the channel dialog.
					Collections.sort(mSupportedChannelList, new Comparator<SSupportedChannel>(){
						@Override
						public int compare(SSupportedChannel lhs, SSupportedChannel rhs) {
							return Integer.valueOf(lhs.getPriority()).compareTo(Integer.valueOf(rhs.getPriority()));
						}
					});
					
					// For example, with three channels where one has no icon URL, one has its icon
					// already saved, and one needs a download, only the third gets index 10 and
					// iconPos ends at 11.
					int iconPos = KHttpTaskFetchingChannelImageStartingIndex;
					/* Get image from channel */
					for(SSupportedChannel aChannel : mSupportedChannelList) {
						// A channel with no icon URL, or with an icon file already saved, is ready
						// at once and starts no download.
						if((aChannel.getIconUrl() == null) || (aChannel.getIconUrl().length() <= 0)) {
							aChannel.setReady(true);
						} else {
							if(SdkUtils.isFileExist(this, SdkUtils.getFileNameFromUrl(aChannel.getIconUrl()))) {
								aChannel.setReady(true);
							} else {
								NLog.d(KTag, "Fetching index " + iconPos + " for image: " + aChannel.getIconUrl());
								final int iconTaskIndex = iconPos;
								mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).getImageRequestPckg(aChannel.getIconUrl(), new MgSdkOkHttp3RequestFactory.MOkHttpListener(){

									@Override
									public void OnOkComplete(int aResultCode,
											byte[] aResponse) {
										OnComplete(iconTaskIndex, aResultCode, aResponse);
									}
									
								}));
								// The listener captures iconTaskIndex, and the channel stores the
								// same value, so each icon response can be matched to its channel.
								aChannel.setIndex(iconPos);
								iconPos++;
							} 
						}
					}
					
					// When no download was started, every channel is already ready and the dialog
					// opens now; otherwise the last icon response opens it.
					if(iconPos == KHttpTaskFetchingChannelImageStartingIndex){
						hideLoadingDialog();
						openPaymentChannelsDialog();
					}
				}
			}
		
		} else if (aTaskIndex >= KHttpTaskFetchingChannelImageStartingIndex && aTaskIndex <= 20) {
			// Each icon response marks its channel ready, and the decoded bitmap is saved under
			// the URL's file name only when the body is non-null, so a failed download does not
			// hold up the dialog.
			NLog.d(KTag, "Image fetching index: " + aTaskIndex);
			int loadCount = 0;
			
			for(SSupportedChannel channel : mSupportedChannelList) {
				if(aTaskIndex == channel.getIndex()) {
					NLog.d(KTag, "asd: " + aResponse);
					if (aResponse != null) {
						NLog.d(KTag, "asd: " + aResponse.length);
						SdkUtils.saveImageToInternal(this, 
								BitmapFactory.decodeByteArray(aResponse, 0, aResponse.length), 
								SdkUtils.getFileNameFromUrl(channel.getIconUrl()));
					}
					channel.setReady(true);
				}
				
				if(channel.isReady())
					loadCount++;
			}
			
			NLog.d(KTag, "NumOf Ready channels: " + loadCount);
			// The dialog opens only once every channel is ready. In the example above, the
			// response for index 10 raises the count from 2 to 3, which equals the list size.
			if(loadCount == mSupportedChannelList.size()) {
				NLog.d(KTag, "all image is ready");
				hideLoadingDialog();
				openPaymentChannelsDialog();
			} else
				return;
		} else {
			/* 
			 * Validate the HTTP response.
			 */
			hideLoadingDialog();
			// Rates and both topup inits share this validation; a failure shows the returned
			// message and stops.
			final String validationError = SdkUtils.validateResponse(this, aResultCode, aResponse);
			if(validationError != null){
				SdkUtils.showStatusDialog(this, validationError, false);
				return;
			}
			
			respJsonStr = new String();
			NLog.d(KTag, "JHttpTask Index: " + aTaskIndex + ", Response content: " +  respJsonStr);

			if (aTaskIndex == KHttpTaskGetItems) {
				handleGetRateItems(aResultCode, aResponse);
				return;

			} else {				
				// Both topup inits are parsed as TopupInitResponse; an unreadable body stops the
				// flow with a retry message.
				final TopupInitResponse purchaseResponse = MgSdkResponseParser.ToResponse(aResponse, TopupInitResponse.class);
				if (purchaseResponse == null) {
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgFailedToConnectPleaseTryAgain), true);
					return;
				}
				
				// Error -405 is reported with the method-not-supported message.
				if(purchaseResponse.getError() == -405){
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgMethodNotSupported), true);
					return;
				}
				
				// Without a server transaction id there is nothing to attach a Google purchase to,
				// so the flow stops here.
				final String toWalletTxnId = purchaseResponse.getTxnId();
				if (toWalletTxnId == null || toWalletTxnId.length() == 0) {
					hideLoadingDialog();
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgTransNotFound), true);
					return;
				}

				// The first init stores the id and starts Google billing. The differ-reference
				// init stores the id and goes straight to confirming the purchase held in
				// mPendingGooglePurchase.
				if(aTaskIndex == KHttpTaskInitGoogleTopup) {
					mToWalletTxnId = toWalletTxnId;
					processGoogleWalletPayment(false);

				} else if (aTaskIndex == KHttpTaskInitDifferReferenceGoogleTopup){
					NLog.d(KTag, "KHttpTaskInitDifferReferenceGoogleTopup triggered");
					mToWalletTxnId = toWalletTxnId;
					mTopupAttempts = 0;
					topupUserOnGooglePurchase();
				}
			}
		}
	}
	
	@Override
	public void onTransactionComplete(TError aError, String aMessage) {
		NLog.d(KTag, "onTransactionComplete - aError: " + aError.toString());
		NLog.d(KTag, "onTransactionComplete - aMessage: " + aMessage);
		hideLoadingDialog();

		if(aError == TError.KErrNone) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.lblTxnSuccessStr), true);

		} else if (aError == TError.KErrAbort){
			SdkUtils.showBelowToast(getApplicationContext(),
					getString(SdkUtils.msgTransCancelled, 2000));

		} else {
			SdkUtils.showStatusDialog(this, aMessage, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NLog.d(KTag, String.format("onActivityResult - Request code: %d  Result code: %d", requestCode, resultCode));

		// Billing results go to the executor first. If it handles the request, success is left to
		// the purchase listener, while failure reopens the denomination list when no SKU was
		// passed in and otherwise finishes the activity.
		if (mGoogleWallet != null ? mGoogleWallet.handleActivityResult(requestCode, resultCode, data) : false) {
			if(resultCode == RESULT_OK) {
				NLog.d(KTag, "Google payment is successful.");

			} else {
				NLog.d(KTag, "Google payment failed. Result code: " + resultCode);
				if(mSku == null || mSku.isEmpty())
					openDenominationDialog();
				else
					finish();
			}
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);

		// Code 9 returns from the credential update started in onCreate. On success the server is
		// reloaded and the channel request is sent; otherwise the activity ends with
		// RESULT_CANCELED.
		if (requestCode == 9){
			if(resultCode == RESULT_OK){
				checkAndResume();
				
				final Map<String, String> userParams = new HashMap<String, String>();
				userParams.put("level", String.valueOf(mCharLevel));
				final String market = ManifestData.getMarket(this);
				
				showConnectingToPlatformDialog(false);
				
				mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).postSupportedChannelsPckg(
						getPlatform(), mServerId, getMgToken(), mSku, mOtherParam, 
						market, userParams,  new MgSdkOkHttp3RequestFactory.MOkHttpListener(){

							@Override
							public void OnOkComplete(int aResultCode, byte[] aResponse) {
								OnComplete(KHttpTaskFetchingSupportedChannels, aResultCode, aResponse);
							}
					
				}));
				
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (requestCode == 11){
			// Code 11 returns from the web top-up page and goes back to the channel list.
			openPaymentChannelsDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked grid cell supplies the denomination; a null item shows the cannot-execute
		// dialog.
		STopUpDenomination item = (STopUpDenomination) parent.getItemAtPosition(position);
		if (item == null) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgCantExecTrans), false);
			return;
		}
		
		/*
		 * Execute purchase.
		 */
		switch(mPaymentProcedure) {
			// Procedure 15 goes through the pending-record check, which either resumes an earlier
			// purchase or sends a new init.
			case 15:
				checkGoogleWalletTxnExists(item);
				break;
				
			default:
				break;
		}
	}

	/**
	 * Only procedure 15 maps to a payment task, so with any other procedure nothing is sent. The
	 * response returns to OnComplete under the mapped init index.
	 */
	private void initTopup(STopUpDenomination aItem) {
		NLog.d(KTag, "Executing purchase to wallet for value: " + aItem.getValue() + " - sku: " + aItem.getSku());
		mSelectedTopup = aItem;	
		final int httpTask = mapPaymentProcedureHttpTask(mPaymentProcedure);
		
		if(isPaymentTask(httpTask))
			mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).postTopupInitiationRequestPckg(
					mServerId, mPaymentProcedure,getMgToken(), (int)mSelectedTopup.getId(), mSelectedTopup.getSku(), 
					mOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener(){

						@Override
						public void OnOkComplete(int aResultCode, byte[] aResponse) {
							OnComplete(httpTask, aResultCode, aResponse);
						}
						
					}));	
	}
	
	/**
	 * Always reports under KHttpTaskInitDifferReferenceGoogleTopup whatever the procedure, so
	 * OnComplete confirms the pending purchase instead of starting billing again.
	 */
	private void initGWDifferReferenceTopup(STopUpDenomination aItem){
		NLog.d(KTag, "Executing purchase to wallet for value: " + aItem.getValue() + " - sku: " + aItem.getSku());
		mSelectedTopup = aItem;
		
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).postTopupInitiationRequestPckg(
					mServerId, mPaymentProcedure,getMgToken(), (int)mSelectedTopup.getId(), mSelectedTopup.getSku(), 
					mOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener(){

						@Override
						public void OnOkComplete(int aResultCode, byte[] aResponse) {
							OnComplete(KHttpTaskInitDifferReferenceGoogleTopup, aResultCode, aResponse);
						}
						
					}));	
	}
	
	/**
	 * The mapped value is -1 for anything other than procedure 15, and that returns false here.
	 */
	private Boolean isPaymentTask(int aTaskId){
		switch(aTaskId){
			case KHttpTaskInitGoogleTopup:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * A pending local record for the SKU means confirmation of an earlier purchase did not
	 * complete. Its stored server txn id is reused and billing is started again without a new
	 * init.
	 */
	private void checkGoogleWalletTxnExists(STopUpDenomination aItem) {
		NLog.d(KTag, "checkGoogleWalletTxnExists()");
		mSelectedTopup = aItem;
		
		final STransaction googleTxn = mPrefsManager.getTransactionFromSku(mSelectedTopup.getSku());
		if (googleTxn != null) {
			NLog.d(KTag, "Processing Google Wallet Pending Transaction");
			mToWalletTxnId = googleTxn.getTxnId();
			processGoogleWalletPayment(true);
			
		} else {
			dismissOpenedDialog();
			NLog.d(KTag, "go to initTopup()");
			initTopup(mSelectedTopup);
		}
	}
	
	/**
	 * commitAllowingStateLoss lets the removal go through even after the activity state has been
	 * saved. mOpenedDialog keeps pointing at the removed dialog until another one replaces it.
	 */
	private void dismissOpenedDialog(){
		if(mOpenedDialog != null)
			getFragmentManager().beginTransaction().remove(mOpenedDialog).commitAllowingStateLoss();
	}
	
	/**
	 * Reads the license key each time; without it the payment is refused. A new payload is
	 * generated for every call, and the executor is rebuilt with the selected SKU before execute
	 * starts billing.
	 */
	private void processGoogleWalletPayment(boolean aOldTxn){
		NLog.d(KTag, "processGoogleWalletPayment() aOldTxn: " + aOldTxn);
		
		mGoogleLicenseKey = ManifestData.getGplusLicenseKey(this);
		if (mGoogleLicenseKey == null) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgAppNoOpPerm), false);
			return;
		}

		mGoogleDevPayload = genGoogleDevPayload();
		NLog.d(KTag, String.format("Executing Google Wallet payment - SKU: %s  Dev Payload: %s  License: %s", 
				mSelectedTopup.getSku(), mGoogleDevPayload, mGoogleLicenseKey));
		mGoogleWallet = GoogleWalletPaymentExecutor.getInstance(this, mGoogleLicenseKey, 
				mSelectedTopup.getSku(), mGoogleDevPayload, mGwListener);
		mGoogleWallet.execute();

		final String loadingMessage = aOldTxn ?
				getString(SdkUtils.msgProcessingPendingTxn) : getString(SdkUtils.lblWaitThirdPartyStr);
		
		NLog.d(KTag, "Does not show loading");
	}

	/* Generate a developer payload */
	private String genGoogleDevPayload() {
		// 130 random bits written in base 32 give a string of at most 26 characters, since each
		// base-32 digit carries 5 bits.
		return new BigInteger(130, mRandom).toString(32);
	}

	/**
	 * The pending record is saved before the request is sent, so if confirmation never completes,
	 * checkGoogleWalletTxnExists can resume with the same server txn id. The payload has the form
	 * sku|orderId|devPayload|token|packageName.
	 */
	private void topupUserOnGooglePurchase() {
		if (mPendingGooglePurchase != null) {
			NLog.d(KTag, String.format("topupUserOnGooglePurchase - attempt %d of %d...",
					mTopupAttempts, mMaxTopupAttempts));
			
			final STransaction googleTxnRef = new STransaction(mToWalletTxnId, mPendingGooglePurchase.getOrderId(), 
					mPendingGooglePurchase.getSku(), 0, mOtherParam);
			mPrefsManager.savePendingTransaction(googleTxnRef);
			
			final String payload = String.format("%s|%s|%s|%s|%s", mPendingGooglePurchase.getSku(), 
					mPendingGooglePurchase.getOrderId(), mPendingGooglePurchase.getDeveloperPayload(), 
					mPendingGooglePurchase.getToken(), mPackageName);
			
			// When the debug flag is set, it stops with a test error before sending, and the
			// pending record stays saved.
			if(madeItFail) {
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, "Test Error" , true);
				return;
			}
			
			mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).postExpressTopupRequestPckg(
					mToWalletTxnId, payload, getMgToken(), 
					new MgSdkOkHttp3RequestFactory.MOkHttpListener(){

						@Override
						public void OnOkComplete(int aResultCode, byte[] aResponse) {
							OnComplete(KHttpTaskConfirmGplayTransaction, aResultCode, aResponse);
						}
						
					}));
		}
	}

	/**
	 * The answer arrives under KHttpTaskGetItems; with a fixed mSku, handleGetRateItems looks that
	 * SKU up instead of filling the list.
	 */
	public void getBillingRates(String paymentParam) {
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).getBillingRates(mPaymentProcedure, 
				getMgToken(), mSku, paymentParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

					@Override
					public void OnOkComplete(int aResultCode, byte[] aResponse) {
						OnComplete(KHttpTaskGetItems, aResultCode, aResponse);
					}
				}));
		
		showConnectingToPlatformDialog(false);
	}

	@Override
	public void onDestroy() {
		NLog.d(KTag, "onDestroy()");
		super.onDestroy();

		for(Call aCall : mCallList){
			aCall.cancel();
		}
		
		if (mGoogleWallet != null)
			mGoogleWallet.dispose();
	}

	private void openPaymentChannelsDialog(){
		NLog.d(KTag, "openPaymentChannelsDialog()");
		// Does nothing while a channel dialog is already open or when the list is empty.
		if(isDialogAlreadyOpened(mOpenedDialog, "PaymentChannelsDialogFragment"))
			return;
		if(mSupportedChannelList == null || (mSupportedChannelList != null && mSupportedChannelList.size() <= 0))
			return;
		
		// With a single channel the picker is skipped. A "default" channel goes to rates or the
		// denomination list, and a "web" channel opens its URL and finishes the activity when that
		// page is dismissed.
		if(mSupportedChannelList.size() == 1){
			NLog.d(KTag, "Only one web channel is supported. Immediately open the view.");
			final SSupportedChannel channel = mSupportedChannelList.get(0);
			RaltatecAndroidSdk.getInstance(this).events().onNavigate(channel.getLabel());
			if (channel.getType().equals("default")){
				NLog.d(KTag, "Only default channel is supported. Open Google Wallet");
				mPaymentProcedure = 15;
				// A SKU passed in skips the denomination list: getBillingRates fetches the rates,
				// and the matching item is bought directly.
				if(mSku != null && !mSku.isEmpty()){
					getBillingRates(mOtherParam);
				} else
					openDenominationDialog();
				
			} else if (channel.getType().equals("web")){
				NLog.d(KTag, "Launching other topup page - url: " + channel.getUrl());
				launchWebviewActivity(channel.getUrl(), 11, new BaseDialogFragment.MGDialogFragmentListener(){

					@Override
					public void onDismiss() {
						finish();
					}
					
				});
			}
			
			return;
		}
		
		/* Setup the dialog handling */
		final PaymentChannelsDialogFragment popupDialog = PaymentChannelsDialogFragment.newInstance(this, mShowedPaymentChannels, mSku, mDescription);
		popupDialog.setPaymentChannelsDialogFragmentListener(new PaymentChannelsDialogFragment.PaymentChannelsDialogFragmentListener() {
			
			@Override
			public void onChannelSelected(SSupportedChannel aChannel) {
				NLog.d(KTag, "onChannelSelected: " + aChannel.getLabel());
				RaltatecAndroidSdk.getInstance(RaltatecTopupActivity.this).events().onNavigate(aChannel.getLabel());

				// The picker is closed only when no SKU was passed in; with a SKU it stays behind
				// while the rates are fetched.
				if(mSku == null || mSku.isEmpty())
					popupDialog.dismiss();
				
				if (aChannel.getType().equals("default")){
					mPaymentProcedure = 15;
					
					if(mSku != null && !mSku.isEmpty()){
						getBillingRates(mOtherParam);
					} else
						openDenominationDialog();
	
				} else if (aChannel.getType().equals("web")){
					NLog.d(KTag, "Launching other topup page - url: " + aChannel.getUrl());
					// Dismissing the web page returns to the channel list instead of finishing,
					// unlike the single-channel case.
					launchWebviewActivity(aChannel.getUrl(), 11, new BaseDialogFragment.MGDialogFragmentListener(){

						@Override
						public void onDismiss() {
							openPaymentChannelsDialog();
						}
						
					});
				}
			}
		});
		popupDialog.setSupportedChannelList(mSupportedChannelList);
		
		dismissOpenedDialog();
		popupDialog.showDialog(getFragmentManager());
		
		mOpenedDialog = popupDialog;
	}
	
	private void openTopupDialog(TopupDialogFragment.TopupDialogEnum type, STopUpDenomination aItem){
		openTopupDialog(type, aItem, false, null);
	}
	
	/**
	 * Buy Now starts a new init for aItem. Cancel finishes with RESULT_OK and returns the SKU,
	 * other parameter, point amount and in-game value of mSelectedTopup. Dismissal either finishes
	 * or steps back, depending on the channel mode and on whether a SKU was passed in.
	 */
	private void openTopupDialog(TopupDialogFragment.TopupDialogEnum type, final STopUpDenomination aItem, boolean forceReturnResult, SMember user){
		if(isDialogAlreadyOpened(mOpenedDialog, "TopupDialogFragment"))
			return;
		
		final TopupDialogFragment popupDialog = TopupDialogFragment.newInstance(this, type, aItem, user);
		popupDialog.setClickHandler(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismissOpenedDialog();
				if( v == popupDialog.getBtnBuyNow()){
					initTopup(aItem);

				} else if (v == popupDialog.getBtnCancel()){
					final Intent returnResult = new Intent();
					returnResult.putExtra("id.co.raltatec.android.sdk.topup.sku", mSelectedTopup.getSku());
					// A null other parameter is returned as an empty string.
					returnResult.putExtra("id.co.raltatec.android.sdk.topup.otherParam", mOtherParam == null ? "" : mOtherParam);
					returnResult.putExtra("id.co.raltatec.android.sdk.topup.pointAmount", mSelectedTopup.getValue());
					returnResult.putExtra("id.co.raltatec.android.sdk.topup.inGameValue", mSelectedTopup.getInGameValue());
					setResult(RESULT_OK, returnResult);
					finish();
				}
			}
		});
		
		popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener(){

			@Override
			public void onDismiss() {
				// In mode 1 dismissal ends the activity; otherwise it returns to the denomination
				// list or, with a fixed SKU, to the channel list.
				if(mShowedPaymentChannels == 1) {
					finish();
				} else {
					if(mSku == null || mSku.isEmpty())
						openDenominationDialog();
					else
						openPaymentChannelsDialog();
				}
			}
			
		});
		
		dismissOpenedDialog();
		popupDialog.showDialog(getFragmentManager());
		mOpenedDialog = popupDialog;
	}
	
	
	/**
	 * The dialog is shown only when no SKU was passed in, but rates are requested either way. With
	 * a SKU, handleGetRateItems picks the matching item and starts the purchase without showing
	 * the grid.
	 */
	private void openDenominationDialog(){
		NLog.d(KTag, "Open Topup Denomination Dialog");
		if(isDialogAlreadyOpened(mOpenedDialog, "TopupDenominationDialogFragment"))
			return;
		
		rates.clear();
		
		final TopupDenominationDialogFragment popupDialog = TopupDenominationDialogFragment.newInstance(this);
		popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener(){

			@Override
			public void onDismiss() {
				// In mode 1 dismissal goes back to the channel list only if there is more than one
				// channel to choose from.
				if(mShowedPaymentChannels == 1) {
					if(mSupportedChannelList.size() > 1)
						openPaymentChannelsDialog();
					else
						finish();
				} else {
					rates.clear();
					openPaymentChannelsDialog();
				}
			}
			
		});
		
		if(mSku == null || mSku.isEmpty()){
			mRatesAdapter = new TopupDenominationAdapter(this, rates);
			popupDialog.setGvDenominationAdapter(mRatesAdapter);
			popupDialog.setGvDenominationItemClickListener(this);
			
			dismissOpenedDialog();
			popupDialog.showDialog(getFragmentManager());
			mOpenedDialog = popupDialog;
		}
		getBillingRates(mOtherParam);
	}
	
	/**
	 * Attempt a re-process of Google Wallet transaction.
	 * 
	 * This method exist to mitigate possible failure during MGSDK's express
	 * transaction processing sub-routine.
	 * 
	 * @return true if still allowed to retry, false if already maximum number
	 *         of attempts
	 */
	private boolean doRetryExpress() {
		// The first confirmation is sent with the count at 0; each failure then retries and
		// increments it. At 0, 1 and 2 a retry is allowed, at 3 it is not, so at most four
		// requests are sent for one purchase.
		if (mTopupAttempts < mMaxTopupAttempts && mPendingGooglePurchase != null) {
			NLog.d(KTag, "Google purchase topup failed, retrying...");
			
			// Back is blocked while a retry is in flight, and the next OnComplete call unblocks
			// it.
			mBackDisallowed = true;
			topupUserOnGooglePurchase();
			mTopupAttempts++;
			return true;
			
		} else {
			NLog.d(KTag, "Google purchase topup failed, max attempts reached, will not retry.");
			return false;
		}
	}
	
	/**
	 * Validate the Google Wallet transaction result from the server.
	 * 
	 * @param aResultCode - HTTP result code
	 * @param aResponse - HTTP response body
	 */
	private void handleGoogleWalletTransactionResult(int aResultCode, byte[] aResponse) {
		NLog.d(KTag, "Google Play topup transaction response...");
		
		// A failed HTTP response is retried first; the error dialog appears only once the retries
		// are used up.
		final String validationError = SdkUtils.validateResponse(this, aResultCode, aResponse);
		if(validationError != null){
			if(!doRetryExpress())
				SdkUtils.showStatusDialog(this, validationError, true);
			return;
		}
		
		final TopupExpressResponse resp = MgSdkResponseParser.ToResponse(aResponse, TopupExpressResponse.class);
		if (resp != null) {
			// Error 0 consumes the purchase normally; -2202 and 999999 consume it through
			// consumePendingPurchase. Each of these blocks back until the consume state reaches
			// the listener.
			if (resp.getError() == TError.KErrNone.Number()) {
				NLog.d(KTag, "OnComplete - Consuming Success Transaction");
				mBackDisallowed = true;
				mGoogleWallet.consumePurchase(mPendingGooglePurchase);

			// Successful for Pending Payment
			} else if (resp.getError() == -2202) {
				NLog.d(KTag, "OnComplete - Consuming Pending Success Transaction");
				mBackDisallowed = true;
				mGoogleWallet.consumePendingPurchase(mPendingGooglePurchase);
			} else if (resp.getError() == 999999) {
				NLog.d(KTag, "OnComplete - Consuming Test Transaction Succeed");
				mBackDisallowed = true;
				mGoogleWallet.consumePendingPurchase(mPendingGooglePurchase);

			} else if (resp.getError() == -405) {
				NLog.d(KTag, "OnComplete - Operation not supported");
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgMethodNotSupported), true);
				
			} else {
				NLog.d(KTag, String.format("OnComplete - error: %s, message: %s", resp.getError(), resp.getMessage()));
				// A txn id in the error result replaces mToWalletTxnId, so getErrorMessage shows
				// the id the server reported.
				if (resp.getResult() != null) {
					if (resp.getResult().getTxnId() != null) {
						mToWalletTxnId = resp.getResult().getTxnId();
					}
				}
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, getErrorMessage(resp.getErrorCode()), true);
			}
		} else {
			// An unreadable body is also retried. Once the retries are used up, the pending
			// purchase is cleared and an invalid-transaction dialog is shown.
			if(!doRetryExpress()) {
				mPendingGooglePurchase = null;
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgTransInvalid), true);
			} 
		}
	}

	/**
	 * Handle the denomination items response when the process is waiting for 
	 * the in-app billing result. Executes purchase to Google Play if a valid 
	 * billing item can be found.
	 * 
	 * @param aResultCode - HTTP result code
	 * @param aResponse - HTTP response body
	 */
	private void handleGetRateItems(int aResultCode, byte[] aResponse) {
		// With a fixed SKU the first rate whose SKU matches is bought straight away; without one,
		// all rates are appended to the grid's list.
		final RateListResponse rateResponse = MgSdkResponseParser.ToResponse(aResponse, RateListResponse.class);
		if (rateResponse != null) {
			if (rateResponse.getRates() != null) {
				if (mSku != null && !mSku.isEmpty()) {
					boolean bFound = false;
					for (STopUpDenomination aItem : rateResponse.getRates()) {
						if (aItem.getSku().equals(mSku)) {
							bFound = true;
							final int httpTask = mapPaymentProcedureHttpTask(mPaymentProcedure);
							
							if(isPaymentTask(httpTask)){
								switch(httpTask){
									case KHttpTaskInitGoogleTopup:
										checkGoogleWalletTxnExists(aItem);
										break;
								}
							}
							break;
						}
					}
					
					// A fixed SKU that is missing from the rate list closes the open dialog and
					// reports no top-up options.
					if (!bFound) {
						NLog.d(KTag, "Item Not Found");
						dismissOpenedDialog();
						SdkUtils.showStatusDialog(this, getString(SdkUtils.msgNoTopupOptions), true);
					}
				} else {
					NLog.d(KTag, "No Item Choosed before, fill in rates");
					rates.addAll(rateResponse.getRates());
					mRatesAdapter.notifyDataSetChanged();
				}
			} else
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgNoTopupOptions), true);
		} else {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgFailedToConnectPleaseTryAgain), true);
		}
	}
	
	/**
	 * Get the error message describing an error that occurred when processing
	 * request from the HTTP server or the in-game server.
	 * @param aErrorCode - error code from the response (not used)
	 * @return error message, formatted with the transaction ID, if any.
	 */
	private String getErrorMessage(int aErrorCode) {
		// For example, with mToWalletTxnId "T1" the default failure text gets a new line with "ID:
		// T1" appended; a null or empty id leaves the text unchanged.
		final String errMsg = getString(SdkUtils.msgTransactionFailedDefault);
		if (mToWalletTxnId != null && !mToWalletTxnId.isEmpty()) {
			return errMsg + "\nID: " + mToWalletTxnId ;
		} else {
			return errMsg;
		}
	}
	
	/**
	 * Procedure 15 maps to KHttpTaskInitGoogleTopup; every other value gives -1, which
	 * isPaymentTask rejects.
	 */
	private int mapPaymentProcedureHttpTask(short payProc){
		switch(payProc){
			case 15:
				return KHttpTaskInitGoogleTopup;
				
			default:
				return -1;
		}
	}
}

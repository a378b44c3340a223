/*
 * Runs an in-app top-up purchase against the SDK server and Google Play billing. Channel and rate
 * lookups each post one request and hand the parsed list to the listener passed in. A purchase
 * goes from executeInitTopup, which gets a server transaction id or reuses one saved per SKU, to
 * executeGooglePayment, whose state callback checks the purchase and calls
 * executeTopupBillingExpress. The server's answer there triggers consumption, and the consume
 * state clears the saved transaction and reports success. One shared instance holds the activity,
 * the preference managers, the current payment executor and the express retry counter, and results
 * always come back through TopupManagerListener callbacks.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.payment.google.GoogleWalletPaymentExecutor;
import id.co.raltatec.android.payment.google.GoogleWalletSignatureVerification;
import id.co.raltatec.android.payment.google.IGoogleWalletPaymentListener;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.model.STransaction;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.RateListResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedChannelListResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupExpressResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupInitResponse;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Single shared instance, reached only through getInstance; state such as the retry counter and
 * the current executor is shared by every caller.
 */
public class TopupManager
{
	private static final String KTag			  		= "MGSDK.TopupManager";

	/**
	 * Created by the first getInstance call, so the activity given then stays in use for every
	 * later call.
	 */
	private static TopupManager mInstance;

	private static final char[] mCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789#$%^&*()_-=+,.:;|{}[]".toCharArray();

	private Activity mActivity;
	private SharedPreferencesManager mPrefsManager;
	private SharedSettingsManager mSharedSettingsMgr;
	/**
	 * Replaced on each executeGooglePayment call; the express response handler consumes the
	 * purchase through this field, so express must follow a payment on the same instance.
	 */
	private GoogleWalletPaymentExecutor mGoogleWallet;
	private TopupManagerListener mListener;

	private SecureRandom mRandom = new SecureRandom();
	/**
	 * Reset to 0 just before each express run and raised by executeRetryExpress, which stops
	 * retrying once it reaches mMaxTopupAttempts.
	 */
	private int mTopupAttempt = 0;
	private int mMaxTopupAttempts = 3; // default: 3

	/**
	 * Returns the single instance, creating it on first use. A non-null listener replaces the
	 * stored one; a null listener keeps the previous one.
	 */
	public static TopupManager getInstance(Activity activity, TopupManagerListener aListener)
	{
		if(mInstance == null)
			mInstance = new TopupManager(activity);
		if(aListener != null)
			mInstance.mListener = aListener;
		return mInstance;
	}

	/**
	 * Caches the activity and the shared preference and settings manager instances; every request
	 * later reads its token and server id through mPrefsManager.
	 */
	private TopupManager(Activity activity)
	{
		mActivity = activity;
		mPrefsManager = SharedPreferencesManager.getInstance(activity);
		mSharedSettingsMgr = SharedSettingsManager.getInstance(activity);
	}

	/**
	 * Posts a channel query built from the manifest platform and market plus the stored server id
	 * and token. The level is always sent, and the description only when non-empty. On success the
	 * listener receives the channels sorted by priority, once every channel with an icon URL has a
	 * bitmap ready.
	 */
	public void getSupportedPaymentChannelGroup(final String group, final int level, final String region, final String description, final TopupManagerListener aListener)
	{
		NLog.d(KTag,"getSupportedPaymentChannelGroup");
		Map<String, String> attributes = new HashMap<>();
		attributes.put("level", String.valueOf(level));
		if (description != null && !description.isEmpty())
			attributes.put("description", description);

		final String market = ManifestData.getMarket(mActivity);
		final long lastServerId = mPrefsManager.loadLastServerId();
		final SupportedPlatforms.Platform platform = ManifestData.getPlatform(mActivity);
		final String mgToken = mPrefsManager.loadMgToken();

		// call the request
		MgSdkOkHttp3RequestFactory.getInstance(mActivity).
				postSupportedChannelsPckg(
						platform,
						lastServerId,
						mgToken,
						group,
						region,
						market,
						attributes,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int statusCode, byte[] content)
							{
								NLog.d(KTag,"getSupportedPaymentChannelGroup - onComplete");
								String errMsg = SdkUtils.validateResponse(mActivity, statusCode, content);
								if (errMsg != null){
									NLog.e(KTag, errMsg);
									aListener.onFailed(TError.KErrGeneral, errMsg);
									return;
								}

								NLog.d(KTag,"getSupportedPaymentChannelGroup - Response content: " + new String(content));

								final SupportedChannelListResponse response = MgSdkResponseParser.ToResponse(content, SupportedChannelListResponse.class);
								if (response == null) {
									NLog.e(KTag, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
									return;
								}

								// A null or empty channel list is reported as having no top-up
								// options rather than as success with an empty list.
								if (response.getChannels() != null && response.getChannels().size() > 0) {

									NLog.d(KTag,"getSupportedPaymentChannelGroup - Sort collections...");
									// Sorts in place by ascending priority, so priorities 3, 1, 2
									// arrive at the listener as 1, 2, 3.
									Collections.sort(response.getChannels(), new Comparator<SSupportedChannel>() {
										@Override
										public int compare(SSupportedChannel o1, SSupportedChannel o2) {
											return Integer.valueOf(o1.getPriority()).compareTo(Integer.valueOf(o2.getPriority()));
										}
									});

									NLog.d(KTag,"getSupportedPaymentChannelGroup - Looping each channel to find image...");
									// Counts channels ready during this pass, meaning channels
									// with no icon or a cached icon; if it reaches the list size,
									// success is reported here, otherwise the last icon download
									// reports it.
									int channelImageReadyCounter = 0;
									for (final SSupportedChannel channel : response.getChannels()) {
										if (channel.getIconUrl() != null && channel.getIconUrl().length() > 0){

											final String fileName = SdkUtils.getFileNameFromUrl(channel.getIconUrl());
											// The cache file name comes from the icon URL, so a
											// hit loads the stored bitmap and needs no request.
											if (SdkUtils.isFileExist(mActivity, fileName)) {
												channel.setIconBitmap(SdkUtils.getImageBitmapFromFile(mActivity, fileName));
												channel.setReady(true);
											}
											else {
												NLog.d(KTag, "Fetching image: " + channel.getIconUrl());
												MgSdkOkHttp3RequestFactory.getInstance(mActivity).
														getImageRequestPckg(
																channel.getIconUrl(),
																new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
																	@Override
																	public void OnOkComplete(int statusCode, byte[] content) {
																		NLog.d(KTag, "Fetching image " + channel.getIconUrl() + " complete...");
																		// The downloaded bytes are decoded and saved under
																		// the same URL-derived file name, so the next lookup
																		// finds them in the cache.
																		Bitmap image = BitmapFactory.decodeByteArray(content, 0, content.length);
																		SdkUtils.saveImageToInternal(mActivity, image, SdkUtils.getFileNameFromUrl(channel.getIconUrl()));
																		channel.setReady(true);

																		// Recounts every channel after each download; only
																		// the download that makes the count equal the list
																		// size reports success. With three channels, one
																		// cached and two fetched, this pass counts 1, the
																		// first download counts 2 and the second counts 3
																		// and reports.
																		int counter = 0;
																		NLog.d(KTag, "Counts ready channel...");
																		for (SSupportedChannel channelItem : response.getChannels()) {
																			if (channelItem.isReady())
																				counter++;
																		}

																		if (counter == response.getChannels().size()) {

																			NLog.d(KTag, "All image is ready");
																			aListener.onGetSupportedPaymentChannelSuccess(response.getChannels());
																		}
																	}
																}
														);
											}
											// A channel whose download was only just started is
											// not ready yet, so it is not counted here.
											if (channel.isReady())
												channelImageReadyCounter++;
										}
										else {
											// A channel without an icon URL needs no image and
											// counts as ready at once.
											channel.setReady(true);
											channelImageReadyCounter++;
										}
									}
									if (channelImageReadyCounter == response.getChannels().size()) {
										NLog.d(KTag, "All image is ready");
										aListener.onGetSupportedPaymentChannelSuccess(response.getChannels());
									}
								}
								else {
									NLog.e(KTag, mActivity.getString(SdkUtils.msgNoTopupOptions));
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgNoTopupOptions));
								}
							}
						}
				);
	}



	/**
	 * Sends the channel id, billing system, product attributes and stored token; success is
	 * reported only for a non-empty rate list, and a null or empty list gets the no-top-up-options
	 * message.
	 */
	public void getBillingRates(short channelId, String billingSystem, String productAttributes, final TopupManagerListener aListener)
	{
		NLog.d(KTag, "getBillingRates");
		final String mgToken = mPrefsManager.loadMgToken();

		// call the request
		MgSdkOkHttp3RequestFactory.getInstance(mActivity).
				getBillingRates(
						channelId,
						mgToken,
						billingSystem,
						productAttributes,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int statusCode, byte[] content) {
								NLog.d(KTag, "getBillingRates - onComplete");
								String errMsg = SdkUtils.validateResponse(mActivity, statusCode, content);
								if (errMsg != null) {
									NLog.e(KTag, errMsg);
									aListener.onFailed(TError.KErrGeneral, errMsg);
									return;
								}

								NLog.d(KTag, "getBillingRates - Response content: " + new String(content));
								RateListResponse rateListResponse =
										MgSdkResponseParser.ToResponse(content, RateListResponse.class);
								if (rateListResponse == null) {
									NLog.e(KTag, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
									return;
								}

								if (rateListResponse.getRates() != null && rateListResponse.getRates().size() > 0) {
									NLog.d(KTag, "getBillingRates - rates.size: " + rateListResponse.getRates().size());
									aListener.onGetBillingRatesSuccess(rateListResponse.getRates());
								} else {
									NLog.e(KTag, mActivity.getString(SdkUtils.msgNoTopupOptions));
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgNoTopupOptions));
								}
							}
						}
				);
	}



	/**
	 * Starts a purchase for one denomination. A transaction saved for the same SKU skips the
	 * server init and goes straight to Google payment with its id; otherwise the init response
	 * must carry a non-empty transaction id before payment starts.
	 */
	public void executeInitTopup(final STopUpDenomination aItem, final short aPaymentChannelId, final String aOtherParam, final TopupManagerListener aListener)
	{
		NLog.d(KTag,"executeTopup");

		// check first if there is saved transaction
		// if yes, continue the payment with the saved transaction id
		NLog.d(KTag,"Check if there is a saved transaction in local storage");
		// Pending transactions are saved by executeTopupBillingExpress and removed in the consume
		// state, so one left here belongs to a purchase whose server step did not finish.
		STransaction pendingTxn = mPrefsManager.getTransactionFromSku(aItem.getSku());
		if (pendingTxn != null) {
			NLog.d(KTag, "Processing Google Wallet pending transaction: " + pendingTxn.getTxnId());
			executeGooglePayment(aItem, pendingTxn.getTxnId(), aPaymentChannelId, aOtherParam, aListener);
			return;
		}
		else {
			NLog.d(KTag, "No pending transaction, proceed to init");
		}

		final long lastServerId = mPrefsManager.loadLastServerId();
		final String mgToken = mPrefsManager.loadMgToken();

		// call the request
		MgSdkOkHttp3RequestFactory.getInstance(mActivity).
				postTopupInitiationRequestPckg(
						lastServerId,
						aPaymentChannelId,
						mgToken,
						(int) aItem.getId(),
						aItem.getSku(),
						aOtherParam,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int statusCode, byte[] content)
							{
								NLog.d(KTag,"Topup init - onComplete");
								String errMsg = SdkUtils.validateResponse(mActivity, statusCode, content);
								if (errMsg != null) {
									aListener.onFailed(TError.KErrGeneral, errMsg);
									return;
								}

								NLog.d(KTag,"Topup init - Response content: " + new String(content));
								TopupInitResponse response = MgSdkResponseParser.ToResponse(content, TopupInitResponse.class);
								if (response == null) {
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
									return;
								}

								// The server error -405 is reported with the method-not-supported
								// message instead of going on to the transaction id check.
								if (response.getError() == -405)
								{
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgMethodNotSupported));
									return;
								}

								final String txnId = response.getTxnId();
								if (txnId == null || txnId.length() == 0) {
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransNotFound));
									return;
								}

								executeGooglePayment(aItem, txnId, aPaymentChannelId, aOtherParam, aListener);
								return;
							}
						}
				);
	}

	/**
	 * Needs the license key from the manifest and fails at once without it. Creates a payment
	 * executor for the SKU with a new developer payload and starts it; the state callback below
	 * does the checks and hands off to the server. The callback returns true to let the executor
	 * go on and false to stop it.
	 */
	private void executeGooglePayment(final STopUpDenomination aItem, final String aTxnId, final short aPaymentChannelId, final String aOtherParam, final TopupManagerListener aListener)
	{
		NLog.d(KTag,"executeGooglePayment() transactionId: " + aTxnId);
		final String mGoogleLicenseKey = ManifestData.getGplusLicenseKey(mActivity);
		// sanity test
		if (null == mGoogleLicenseKey) {
			aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgAppNoOpPerm));
			return;
		}

		// A new payload is made for each payment, so only a purchase started by this call can
		// carry it.
		final String mGoogleDevPayload = genGoogleDevPayload();
		NLog.d(KTag, String.format("Executing Google Wallet payment - SKU: %s  Dev Payload: %s  License: %s" , aItem.getSku(), mGoogleDevPayload, mGoogleLicenseKey));
		// Kept in the field so the express response handler can consume the purchase through the
		// same executor.
		this.mGoogleWallet = GoogleWalletPaymentExecutor.getInstance(mActivity, mGoogleLicenseKey, aItem.getSku(), mGoogleDevPayload, new IGoogleWalletPaymentListener()
		{
			@Override
			public boolean onPaymentState(GoogleWalletPaymentExecutor aExecutor, byte aState, TError aError, final Purchase aPurchase) {
				switch (aState)
				{
					// States 0, 1 and 4 are only logged and return true so the executor goes on.
					case 0:
						NLog.d(KTag,"EGwStateSetup - err: " + aError.toString());
						break;
					case 1:
						NLog.d(KTag,"EGwStateQueryInventory - err: " + aError.toString());
						break;
					case 2:
						NLog.d(KTag,"EGwStatePurchaseComplete - err: " + aError.toString());
						// A general error from the purchase step fails the top-up and returns
						// false so the executor stops.
						if (aError == TError.KErrGeneral)
						{
							NLog.e(KTag, "Google Wallet transaction error");
							aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgNoTopupOptions));
							return false;   // not processed, abandon further processing
						}
						// Only success or already-exists go on to checks; any other error falls
						// through to break and returns true without calling the listener.
						if (aError == TError.KErrNone || aError == TError.KErrAlreadyExists) {
							// validate the transaction response to make sure it's valid
							String expectedSku = aItem.getSku();
							String orderId = aPurchase.getOrderId();
							String sku = aPurchase.getSku();
							String developerPayload = aPurchase.getDeveloperPayload();
							String purchaseToken = aPurchase.getToken();
							NLog.d(KTag, String.format("SKU: %s  order id: %s  payload: %s  purchaseToken: %s",sku, orderId, developerPayload, purchaseToken));

							// The purchase must be for the SKU this payment asked for; any
							// difference fails it as an invalid transaction.
							if (expectedSku.compareTo(sku) != 0)
							{
								NLog.e(KTag, String.format("Mismatched SKU - Expected: %s  Found: %s", aItem.getSku(), sku));
								aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransInvalid));
								return false;   // not processed, abandon further processing
							}

							// if the transaction already been processed previously, then do not check the payload
							// it's just send out the old transaction of previous execution
							if (aError != TError.KErrAlreadyExists)
							{
								// Compares against the payload made for this call, so a purchase
								// made with any other payload is rejected.
								if (mGoogleDevPayload.compareTo(developerPayload) != 0)
								{
									// payload mismatch, report error to other module
									NLog.e(KTag, String.format("Mismatched dev payload - Expected: %s  Found: %s", mGoogleDevPayload, developerPayload));
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransInvalid));
									return false;   // not processed, abandon further processing
								}
							}

							// Verify the transaction signature first before load to client server
							String rawData = aPurchase.getOriginalJson();
							String sigData = aPurchase.getSignature();
							// Checks the signature of the purchase JSON against the manifest
							// license key; on a mismatch the listener gets the verify-failed
							// message and no server call is made.
							if (!GoogleWalletSignatureVerification.verify(mGoogleLicenseKey, rawData, sigData)) {
								NLog.e(KTag, "Google Wallet transaction response signature mismatch");
								aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransVerifyFail));
							}
							else {

								// check if saved transaction exists and its order id is different, remove it and re-init
								STransaction mPgTxn = mPrefsManager.getTransactionFromSku(aItem.getSku());
								if (mPgTxn != null)
								{
									NLog.d(KTag,"MPG is exists, check reference");
									String googleOrderId = mPgTxn.getGoogleOrderId();
									// An empty stored order id counts as no conflict, so the
									// current transaction id is reused; only a different non-empty
									// order id leads to a new server init.
									if (!googleOrderId.isEmpty() && !googleOrderId.equals(aPurchase.getOrderId()))
									{
										NLog.d(KTag, "Google Wallet order id is different, create new init and delete old transaction");
										// remove old pending transaction
										mPrefsManager.removePendingTransactionFromSku(mPgTxn.getSku());

										final long lastServerId = mPrefsManager.loadLastServerId();
										final String mgToken = mPrefsManager.loadMgToken();

										// call the request
										MgSdkOkHttp3RequestFactory.getInstance(mActivity).
												postTopupInitiationRequestPckg(
														lastServerId,
														aPaymentChannelId,
														mgToken,
														(int) aItem.getId(),
														aItem.getSku(),
														aOtherParam,
														new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
															@Override
															public void OnOkComplete(int statusCode, byte[] content) {
																NLog.d(KTag, "Topup init different txnId - onComplete");
																String errMsg = SdkUtils.validateResponse(mActivity, statusCode, content);
																if (errMsg != null) {
																	aListener.onFailed(TError.KErrGeneral, errMsg);
																	return;
																}

																NLog.d(KTag, "Topup init different txnId - Response content: " + new String(content));
																TopupInitResponse topupInitResponse = MgSdkResponseParser.ToResponse(content, TopupInitResponse.class);
																if (topupInitResponse == null) {
																	aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
																	return;
																}

																if (topupInitResponse.getError() == -405) {
																	aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgMethodNotSupported));
																	return;
																}

																final String txnId = topupInitResponse.getTxnId();
																if (txnId == null || txnId.length() == 0) {
																	aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransNotFound));
																	return;
																}
																// reset counters before executing it
																mTopupAttempt = 0;
																executeTopupBillingExpress(aPurchase, txnId, aOtherParam, aListener);
															}
														}
												);
										// Returns right after starting the new init; the express
										// step runs later from that init's callback with the new
										// transaction id.
										return false;
									}
									else {
										// reset counters before executing it
										mTopupAttempt = 0;
										executeTopupBillingExpress(aPurchase, aTxnId, aOtherParam, aListener);
									}
								}
								else {
									// reset counters before executing it
									mTopupAttempt = 0;
									executeTopupBillingExpress(aPurchase, aTxnId, aOtherParam, aListener);
								}
							}
						}
						break;
					case 3:
						NLog.d(KTag,"EGwStateConsume - err: " + aError.toString());
						// Removes the pending transaction by the purchased SKU and reports success
						// with the item, which ends the purchase flow.
						mPrefsManager.removePendingTransactionFromSku(aPurchase.getSku());
						aListener.onExecuteTopupSuccess(aItem);
						break;
					case 4:
						NLog.d(KTag,"EGwStatePurchaseAvailable - err: " + aError.toString());
						break;
					default:
						// Unknown states return false and stop the executor.
						return false;
				}
				return true;    // processed, continue the execution
			}
		});
		this.mGoogleWallet.execute();
	}

	/**
	 * Saves the transaction as pending, then posts the purchase details to the server. On server
	 * success it consumes the purchase through mGoogleWallet, and request or parse failures are
	 * retried through executeRetryExpress.
	 */
	private void executeTopupBillingExpress(final Purchase aPurchase, final String aTxnId, final String aOtherParam, final TopupManagerListener aListener)
	{
		NLog.d(KTag, String.format("executeTopupBillingExpress - attempt %d of %d...", this.mTopupAttempt, this.mMaxTopupAttempts));
		final String sku = aPurchase.getSku();
		final String orderId = aPurchase.getOrderId();
		final String packageName = mActivity.getApplicationContext().getPackageName();
		STransaction pendingTxn = new STransaction(aTxnId, orderId, sku, 0, aOtherParam);
		// Saved before the request, so if the server step fails, the next executeInitTopup for
		// this SKU finds it and reuses the transaction id.
		mPrefsManager.savePendingTransaction(pendingTxn);

		// dump the transaction info
		final String rawData = String.format("%s|%s|%s|%s|%s", aPurchase.getSku(), aPurchase.getOrderId(), aPurchase.getDeveloperPayload(), aPurchase.getToken(), packageName);
		final String mgToken = mPrefsManager.loadMgToken();
		// send the result to topup module to be processed with server
		MgSdkOkHttp3RequestFactory.getInstance(mActivity).
				postExpressTopupRequestPckg(
						aTxnId,
						rawData,
						mgToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int statusCode, byte[] content)
							{
								NLog.d(KTag,"Google Play topup transaction response...");
								String errMsg = SdkUtils.validateResponse(mActivity, statusCode, content);
								if (errMsg != null) {
									// A failed request is retried first; the listener gets the
									// error only when executeRetryExpress declines.
									if (executeRetryExpress(aPurchase, aTxnId, aOtherParam, aListener) == false)
										aListener.onFailed(TError.KErrGeneral, errMsg);
									return;
								}

								TopupExpressResponse response = MgSdkResponseParser.ToResponse(content, TopupExpressResponse.class);
								if (response != null)
								{
									if (response.getError() == TError.KErrNone.Number())
									{
										// res 0 - purchase success
										// after this command, callback expected to be executed
										NLog.d(KTag,"OnComplete - Consuming Success Transaction");
										// Consumption moves the executor to state 3, whose handler
										// clears the pending transaction and reports success.
										mGoogleWallet.consumePurchase(aPurchase);
									}
									else if (response.getError() == -2202) {
										NLog.d(KTag,"OnComplete - Consuming Pending Success Transaction");
										// Error codes -2202 and 999999 use consumePendingPurchase
										// rather than consumePurchase.
										mGoogleWallet.consumePendingPurchase(aPurchase);
									}
									else if (response.getError() == 999999) {
										// res 999999 - test purchase succeed
										NLog.d(KTag,"OnComplete - Consuming Test Transaction Succeed");
										mGoogleWallet.consumePendingPurchase(aPurchase);
									}
									else if (response.getError() == -405) {
										NLog.d(KTag,"OnComplete - Operation not supported");
										aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgMethodNotSupported));
									}
									else {
										// any other result - purchase fail
										NLog.d(KTag, String.format("OnComplete - error: %s, message: %s", response.getError(), response.getMessage()));
										// Any other code fails with the default message, with the
										// server's transaction id appended when the response
										// carries one.
										String txnId = null;
										if (response.getResult() != null && response.getResult().getTxnId() != null)
											txnId = response.getResult().getTxnId();
										aListener.onFailed(TError.KErrGeneral, getErrorMessage(response.getErrorCode(), txnId));
									}
								}
								else {
									// A body that cannot be parsed is retried like a failed
									// request, and the invalid-transaction message is sent only
									// once retries run out.
									if (executeRetryExpress(aPurchase, aTxnId, aOtherParam, aListener) == false)
										aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransInvalid));
								}
							}
						}
				);
	}

	/**
	 * Sends the express request again while the counter is below the maximum and returns whether
	 * it did. With the maximum at 3 and the counter reset to 0, failures are retried at counts 0,
	 * 1 and 2, so four requests are sent before the failure reaches the listener.
	 */
	private boolean executeRetryExpress(final Purchase aPurchase, final String aTxnId, final String aOtherParam, final TopupManagerListener aListener)
	{
		// message retrial mechanism
		if (mTopupAttempt < mMaxTopupAttempts) {
			NLog.d(KTag,"Google purchase topup failed, retrying...");
			executeTopupBillingExpress(aPurchase, aTxnId, aOtherParam, aListener);
			mTopupAttempt++;
			return true;
		}
		else {
			NLog.d(KTag,"Google purchase topup failed, max attempts reached, will not retry.");
			return false;
		}
	}

	private String genGoogleDevPayload()
	{
		// Draws 130 random bits and writes them in base 32, which gives at most 26 characters (130
		// / 5), fewer when leading digits are zero.
		return new BigInteger(130, mRandom).toString(32);
	}

	/**
	 * Always uses the default failure message, adding a newline and "ID: " plus the id when the id
	 * is non-empty, as in "...\nID: T123".
	 */
	private String getErrorMessage(int errorCode, String txnId) {
		int messageId = SdkUtils.msgTransactionFailedDefault;

		if (txnId != null && !txnId.isEmpty())
			return mActivity.getString(messageId) + "\nID: "  + txnId;
		else
			return mActivity.getString(messageId);
	}
}

/*
 * Drives a single in-app purchase of one target SKU through the Play billing helper and reports
 * each stage to a listener through onPaymentState calls. One shared instance is configured by
 * getInstance, which also binds the billing service. execute then builds the helper and starts
 * setup, and each asynchronous helper callback is wrapped in a BoolRunnable subclass that runs at
 * once on the same thread and reports its stage. Stage bytes follow the flow: 0 after setup, 1
 * after the inventory query, 4 before launching the purchase, 2 for the purchase result and 3 for
 * consumption. The listener's boolean return decides whether the flow moves on, and the caller
 * must forward activity results to handleActivityResult and consume purchases itself.
 */
package id.co.raltatec.android.payment.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.util.ArrayList;

public class GoogleWalletPaymentExecutor {
	 /**
	  * Request code given to launchPurchaseFlow; the helper matches it when the hosting Activity
	  * forwards its result through handleActivityResult.
	  */
	 public static final int ACTIVITY_REQUEST_CODE = 10001;
	 private static final String KTag = "GoogleWalletPaymentExecutor";
	 /**
	  * The one shared instance; every getInstance call reconfigures it instead of creating a new
	  * one.
	  */
	 private static GoogleWalletPaymentExecutor mInstance;
	 private Activity mActivity;
	 private String mBase64PublicKey;
	 private String mDevPayload;
	 private IabHelper mHelper;
	 protected IGoogleWalletPaymentListener mListener;
	 /**
	  * Set only while the bound service is connected, so null makes queryPurchaseItems log an
	  * error and makes dispose skip unbinding.
	  */
	 IInAppBillingService mService;
	 /**
	  * Receives the binding made in init: connecting stores the service stub, and disconnecting
	  * clears it back to null.
	  */
	 ServiceConnection mServiceConn = new ServiceConnection() {
		 public void onServiceDisconnected(ComponentName componentName) {
			 GoogleWalletPaymentExecutor.this.mService = null;
		 }

         public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
             GoogleWalletPaymentExecutor.this.mService = IInAppBillingService.Stub.asInterface(iBinder);
         }
	 };

	 private String mTargetSku;
	 /**
	  * The setup result arrives here and is handed straight to SetupRunnable, which decides
	  * whether the inventory query starts.
	  */
	 private IabHelper.OnIabSetupFinishedListener mOnSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		 public void onIabSetupFinished(IabResult result) {
			 NLog.d(KTag, String.format("onIabSetupFinished - %d : %s", result.getResponse(), result.getMessage()));
             new GoogleWalletPaymentExecutor.SetupRunnable(result.isSuccess()).run();
		 }
	 };

	 protected IabHelper.QueryInventoryFinishedListener mQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		 public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			 NLog.d(KTag, String.format("onQueryInventoryFinished - %d : %s", result.getResponse(), result.getMessage()));
             new GoogleWalletPaymentExecutor.QueryInventoryRunnable(result.isSuccess(), inventory).run();
		 }
	 };

	 /**
	  * On success this reports stage 2 with KErrNone and the Purchase, and leaves consumption to
	  * the listener through consumePurchase. On failure, any response other than -1005 reports
	  * stage 2 with KErrGeneral, while a -1005 response reports nothing to the listener.
	  */
	 protected IabHelper.OnIabPurchaseFinishedListener mOnPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener()
	 {
		  public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			  NLog.d(KTag, String.format("onIabPurchaseFinished - %d : %s", result.getResponse(), result.getMessage()));
		      if (result.isSuccess())
		      {
		    	 NLog.d(KTag, String.format("Pre Consuming purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getPurchaseState()));
                 GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)2, TError.KErrNone, purchase);
		         return;
		       }
		      if (result.getResponse() != -1005)
                  GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)2, TError.KErrGeneral, purchase);
	     }
	 };

	 protected IabHelper.OnConsumeFinishedListener mOnConsumeFinished = new IabHelper.OnConsumeFinishedListener()
	 {
		  public void onConsumeFinished(Purchase purchase, IabResult result) {
			  NLog.d(KTag, String.format("onConsumeFinished - %d : %s", result.getResponse(), result.getMessage()));
              new GoogleWalletPaymentExecutor.ConsumeFinishedRunnable(result.isSuccess(), purchase).run();
	     }
	 };

	 /**
	  * Used only by consumePendingPurchase, so that result is reported with a different success
	  * code from a normal consumption.
	  */
	 protected IabHelper.OnConsumeFinishedListener mOnPendingConsumeFinished = new IabHelper.OnConsumeFinishedListener()
	 {
		  public void onConsumeFinished(Purchase purchase, IabResult result) {
			  NLog.d(KTag, String.format("mOnPendingConsumeFinished - %d : %s", result.getResponse(), result.getMessage()));
              new GoogleWalletPaymentExecutor.PendingConsumeFinishedRunnable(result.isSuccess(), purchase).run();
	     }
	 };
	 
	 private GoogleWalletPaymentExecutor()
	 {
	 }

	 /**
	  * Overwrites all configuration and drops any earlier helper, so execute must run again after
	  * each getInstance. The service binding completes later through mServiceConn, so mService can
	  * still be null right after this returns.
	  */
	 private void init(Activity activity, String base64PublicKey, String targetSku, String devPayload, IGoogleWalletPaymentListener listener) {
		 mHelper = null;
	     mActivity = activity;
	     mBase64PublicKey = base64PublicKey;
	     mTargetSku = targetSku;
	     mDevPayload = devPayload;
	     mListener = listener;

	     Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	     serviceIntent.setPackage("com.android.vending");
	     activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	 }

	 public final Activity getActivity()
	 {
	   return this.mActivity;
	 }

	 /**
	  * Reuses the existing instance when there is one, but init runs on every call, binding the
	  * service again and replacing the listener, SKU, payload and key.
	  */
	 public static GoogleWalletPaymentExecutor getInstance(Activity activity, String base64PublicKey, String targetSku, String devPayload, IGoogleWalletPaymentListener listener) {
		  if (mInstance == null)
		     mInstance = new GoogleWalletPaymentExecutor();
		  mInstance.init(activity, base64PublicKey, targetSku, devPayload, listener);
		  return mInstance;
	 }
	 
	 /**
	  * Same as the other overload but leaves the listener null, so setListener must be called
	  * before execute because every stage calls mListener.
	  */
	 public static GoogleWalletPaymentExecutor getInstance(Activity activity, String base64PublicKey, String targetSku, String devPayload) {
		  if (mInstance == null)
		     mInstance = new GoogleWalletPaymentExecutor();
		  mInstance.init(activity, base64PublicKey, targetSku, devPayload, null);
		  return mInstance;
	}
	 
	 public void setListener(IGoogleWalletPaymentListener listener)
	 {
	     this.mListener = listener;
	 }

	 /**
	  * Releases the helper only if execute created one, and unbinds only while the service is
	  * connected; mInstance is kept, so a later getInstance reuses it.
	  */
	 public void dispose() {
		 NLog.d(KTag, "GoogleWalletPaymentExecutor::dispose()");
		 if (this.mHelper != null)
			 this.mHelper.dispose();
		 if (this.mService != null)
			 this.mActivity.unbindService(this.mServiceConn);
	 }
	 
	 /**
	  * Starts the chain: the new helper runs setup asynchronously and then calls
	  * mOnSetupFinishedListener.
	  */
	 public void execute()
	 {
		 NLog.d(KTag, "GoogleWalletPaymentExecutor::execute()");
	     this.mHelper = new IabHelper(this.mActivity, this.mBase64PublicKey);
	     this.mHelper.enableDebugLogging(true);
	     this.mHelper.startSetup(this.mOnSetupFinishedListener);
	 }

	 /**
	  * Logs every owned in-app item from billing API version 3 directly through the bound service,
	  * outside the helper flow. Pass null for the first page. When the response has a non-empty
	  * continuation token, the method calls itself with that token, so all pages are logged in
	  * order. A non-zero RESPONSE_CODE ends the query without output, and a RemoteException only
	  * prints its stack trace.
	  */
	 public void queryPurchaseItems(String continuationToken)
	 {
		 NLog.d(KTag, "queryPurchaseItems() Called. aContinuationToken: " + continuationToken);
		 if (this.mService != null) {
		     try {
		         Bundle ownedItems = this.mService.getPurchases(3, this.mActivity.getPackageName(), "inapp", continuationToken);
                 if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                     ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                     ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                     ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                     String rToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                     // The three lists are read at the same index, so each item's data, signature
                     // and SKU line up by position.
                     for (int i = 0; i < purchaseDataList.size(); i++) {
                         String purchaseData = purchaseDataList.get(i);
                         String signature = signatureList.get(i);
                         String sku = ownedSkus.get(i);
                         NLog.i(KTag, "purchaseData: " + purchaseData + ", signature: " + signature + ", sku: " + sku);
                     }
                     if ((rToken != null) && (!rToken.isEmpty()))
                         queryPurchaseItems(rToken);
                 }
		     }
		     catch (RemoteException e) {
		         e.printStackTrace();
		     }
		 }
		 else {
			 NLog.e(KTag, "mService is still null!");
		 }
	}
	 
	 /**
	  * Call this from the Activity's onActivityResult only after execute, because it delegates to
	  * mHelper; the return value is whatever the helper reports for that request code.
	  */
	 public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		 return this.mHelper.handleActivityResult(requestCode, resultCode, data);
	 }

	 /**
	  * Consumption is asynchronous; the result returns through ConsumeFinishedRunnable as stage 3
	  * with KErrNone on success or KErrCompletion on failure.
	  */
	 public void consumePurchase(Purchase purchase) {
		 NLog.d(KTag, String.format("Consuming purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", 
				 purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getPurchaseState()));
		 this.mHelper.consumeAsync(purchase, this.mOnConsumeFinished);
	 }

	 /**
	  * Reports success as stage 3 with KErrAlreadyExists instead of KErrNone, so the listener can
	  * tell it apart from consumePurchase; failure is still KErrCompletion.
	  */
	 public void consumePendingPurchase(Purchase purchase) {
		 NLog.d(KTag, String.format("Consuming pending purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", 
				 purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getPurchaseState()));
		 this.mHelper.consumeAsync(purchase, this.mOnPendingConsumeFinished);
	 }

    public class PendingConsumeFinishedRunnable extends BoolRunnable {
        private final Purchase mPurchase;

        public PendingConsumeFinishedRunnable(boolean bool, Purchase purchase) {
            super(bool);
            this.mPurchase = purchase;
        }

        public void onRun(boolean bool) {
            // A successful pending consumption is signalled with KErrAlreadyExists rather than
            // KErrNone.
            GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)3, bool ? TError.KErrAlreadyExists : TError.KErrCompletion, this.mPurchase);
        }
    }

    public class ConsumeFinishedRunnable extends BoolRunnable {
        private final Purchase mPurchase;

        public ConsumeFinishedRunnable(boolean bool, Purchase purchase) {
            super(bool);
            this.mPurchase = purchase;
        }

        public void onRun(boolean bool) {
        	// Logs the constant 1 as a marker only; no state is included.
        	NLog.d(KTag, String.format("ConsumeFinishedRunnable - %d", 1));
            GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)3, bool ? TError.KErrNone : TError.KErrCompletion, this.mPurchase);
        }
    }

    /**
     * Reports stage 2 for a target SKU that is already owned. Its only caller passes true, so the
     * code sent is KErrAlreadyExists, and the listener receives the owned Purchase in place of a
     * new one.
     */
    public class PreConsumeRunnable extends BoolRunnable {
        private final Purchase mPurchase;

        public PreConsumeRunnable(boolean bool, Purchase purchase) {
            super(bool);
            this.mPurchase = purchase;
        }

        public void onRun(boolean bool) {
        	NLog.d(KTag, String.format("PreConsumeRunnable - %d", 1));
            GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)2, bool ? TError.KErrAlreadyExists : TError.KErrCompletion, this.mPurchase);
        }
    }

    public class QueryInventoryRunnable extends BoolRunnable {
         private final Inventory mInventory;

         public QueryInventoryRunnable(boolean bool, Inventory inventory) {
             super(bool);
             this.mInventory = inventory;
         }

         /**
          * Stage 1 is reported first. Only a successful query that the listener accepts by
          * returning true goes on to check ownership of the target SKU.
          */
         public void onRun(boolean bool) {
             boolean queryInventoryEvent = GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)1, bool ? TError.KErrNone : TError.KErrNotReady, null);
             if ((bool) && (queryInventoryEvent)) {
            	 Inventory inv = this.mInventory;
                 // A null inventory is treated as nothing owned, so stage 4 carries KErrNotFound
                 // and a null purchase.
                 if (inv == null) {
                	 //no pending items, ready to launch purchase flow
                	 NLog.d(KTag, "Inventory is null, no pending items to be consumed.");
                     boolean readyToLaunchPurchaseEvent = GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)4, TError.KErrNotFound, null);
                     if (readyToLaunchPurchaseEvent)
                     //launch the purchase flow
                     GoogleWalletPaymentExecutor.this.mHelper.launchPurchaseFlow(GoogleWalletPaymentExecutor.this.mActivity, GoogleWalletPaymentExecutor.this.mTargetSku, ACTIVITY_REQUEST_CODE, GoogleWalletPaymentExecutor.this.mOnPurchaseFinished, GoogleWalletPaymentExecutor.this.mDevPayload);
                     
                 }
                 else {
                	 Purchase targetPurchase = inv.getPurchase(GoogleWalletPaymentExecutor.this.mTargetSku);
                     // Stage 4 gets KErrNotFound or KErrAlreadyExists depending on whether the
                     // target SKU is owned, and nothing else happens unless the listener returns
                     // true.
                     boolean readyToLaunchPurchaseEvent = GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte)4, targetPurchase == null ? TError.KErrNotFound : TError.KErrAlreadyExists, targetPurchase);
                     if (readyToLaunchPurchaseEvent) {
                         // If the SKU is not owned, the purchase flow launches with request code
                         // 10001 and the developer payload. If it is owned, PreConsumeRunnable
                         // runs instead, so nothing is bought a second time.
                         if (targetPurchase == null)
                             GoogleWalletPaymentExecutor.this.mHelper.launchPurchaseFlow(GoogleWalletPaymentExecutor.this.mActivity, GoogleWalletPaymentExecutor.this.mTargetSku, ACTIVITY_REQUEST_CODE, GoogleWalletPaymentExecutor.this.mOnPurchaseFinished, GoogleWalletPaymentExecutor.this.mDevPayload);
                         else {
                        	 NLog.d(KTag, String.format("Pre Consuming purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", 
                        			 targetPurchase.getSku(), targetPurchase.getOrderId(), targetPurchase.getPurchaseTime(), targetPurchase.getPurchaseState()));
                        	 new GoogleWalletPaymentExecutor.PreConsumeRunnable(true, targetPurchase).run(); 
                         }
                         	 
                     }
                 }
             }

         }
    }

    public class SetupRunnable extends BoolRunnable {
        public SetupRunnable(boolean bool) {
            super(bool);
        }

        /**
         * Reports stage 0 with KErrNone or KErrNotReady. The inventory query starts only when
         * setup succeeded and the listener returned true, so returning false stops the flow here.
         */
        public void onRun(boolean bool) {
            boolean isRunning = GoogleWalletPaymentExecutor.this.mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
            		(byte)0, bool ? TError.KErrNone : TError.KErrNotReady, null);
            
            if ((bool) && (isRunning)){
				GoogleWalletPaymentExecutor.this.mHelper.queryInventoryAsync(GoogleWalletPaymentExecutor.this.mQueryInventoryListener);
			}
        }
    }
    
}

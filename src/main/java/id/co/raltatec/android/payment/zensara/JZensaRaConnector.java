package id.co.raltatec.android.payment.zensara;

import android.content.Context;

import com.zensara.sdk.CodaSDK;
import com.zensara.sdk.interfaces.PaymentResultHandler;
import com.zensara.sdk.model.ItemInfo;
import com.zensara.sdk.model.PayInfo;
import com.zensara.sdk.model.PayResult;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.payment.IPaymentResult;

import java.util.ArrayList;

/**
 * Payment connector for ZensaRa 
 * 
 */
public class JZensaRaConnector implements PaymentResultHandler {
	
	private final static String KTag = "JMimopayConnector";

	private final static String KRaltatecApiKey = "CODA_API_KEY_PLACEHOLDER";
	
	/**
	 * Shared instance; each getInstance call overwrites context, gateway flag and callback, so
	 * results go to the callback from the latest call.
	 */
	private static JZensaRaConnector mInstance = null;
	/* Reference object to Context object */
	private Context mContext = null;
	/* Reference object to Callback object (static: the Coda SDK hands results to an instance it builds) */
	protected static IPaymentResult mPaymentResult = null;
	/* Flag to enable Production gateway */
	boolean mEnableGateway = false;
	
	public JZensaRaConnector() {
	}
	
	/*
	 * @context: Indicate reference object to the game's context
	 * @enableGateway: Indicate true if the target server is production
	 * @callback: IPaymentResult interface object
	 * @throw NullPointerException if the context is null
	 */
	private void initL(Context context, boolean enableGateway, IPaymentResult callback) throws NullPointerException {
		if (context == null)
			throw new NullPointerException("Context is not ready.");
		mContext = context;
		mEnableGateway = enableGateway;
		mPaymentResult = callback;
	}

	public Context getContext() {
		return mContext;
	}

	/*
	 * Obtain the Singleton object of the class
	 * @context:  Indicate reference object to the game's context
	 * @enableGateway: Indicate true if the target server is production
	 * @callback: IPaymentResult interface object
	 */
	public static JZensaRaConnector getInstance(Context context, boolean enableGateway, IPaymentResult callback) {
		// A null context returns null and leaves any existing instance untouched.
		if (context == null) {
			return null;
		}
		if (mInstance == null) {
			mInstance = new JZensaRaConnector();
			try {
				mInstance.initL(context, enableGateway, callback);
			} catch (Exception e) {
				// On failure the shared instance is dropped, so the next call builds a fresh one.
				mInstance = null;
			}
		} else {
			try {
				mInstance.initL(context, enableGateway, callback);
			} catch (Exception e) {
				mInstance = null;
			}
		}
		return mInstance;
	}
	
	public void pay(String orderId, String itemName, String itemDescription, double price) {
		// Uses the context stored by the latest getInstance call; calling pay before any
		// getInstance passes null.
		CodaSDK codaSDK = CodaSDK.getInstance(mContext, JZensaRaConnector.class);

		ItemInfo item = new ItemInfo(itemName, itemDescription, price, (short) 0);
		ArrayList<ItemInfo> itemList = new ArrayList<ItemInfo>(1);
		itemList.add(item);

		PayInfo payInfo;
		// The environment string follows mEnableGateway: "Production" when true, "Sandbox"
		// otherwise.
		payInfo = new PayInfo(KRaltatecApiKey, orderId, (short) 360, (short) 360,
				mEnableGateway ? "Production" : "Sandbox",
				itemList);
		codaSDK.pay (payInfo);
	}

	@Override
	public void handleClose (PayResult payResult) {
		// If user cancels the payment on the form, we do nothing
	}

	@Override
	public void handleResult (PayResult payResult) {
		if (mPaymentResult == null || payResult == null) {
			return;
		}
		
		// In-progress results are reported as KErrInUse before the result code is examined.
		if (payResult.isInProgress () == true) {
			mPaymentResult.onTransactionComplete(TError.KErrInUse,
					"Transaction still in progress");
			return;
		}
		
		short resultCode = payResult.getResultCode();
		if (resultCode == 0) {
			mPaymentResult.onTransactionComplete(TError.KErrNone, "Success");
			return;
		}
		
		// %h prints the hex of the code's hash, which for Short is the value itself: 255 gives "ff
		// - ...", and -1 gives "ffffffff - ...".
		String errDesc = String.format("%h - %s", resultCode, payResult.getResultDesc());
				
		mPaymentResult.onTransactionComplete(TError.KErrGeneral, errDesc);
	}
}

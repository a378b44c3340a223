package id.co.raltatec.android.payment;

import android.content.Context;

import id.co.raltatec.android.payment.zensara.JZensaRaConnector;
import id.co.raltatec.android.payment.mimopay.JMimopayConnector;

/**
 * Raltatec payment executor for abstract layer <br/>
 * The main purpose of this class is to provide abstract layer operation to <br/>
 * the caller, so that the caller doesn't need to worry about <br/>
 * the payment gateway used. 
 * 
 */
public class JPaymentExecutor {
	
	/**
	 * Shared instance; getInstance overwrites the live flag on every call, so the flag always
	 * comes from the latest call.
	 */
	private static JPaymentExecutor mInstance = null;
	
	/**
	 * Passed to both connectors as their production switch; for ZensaRa, true selects
	 * "Production" and false selects "Sandbox".
	 */
	private boolean mIsLive;
	
	private JPaymentExecutor() {
	}

	private void init(boolean isLive) {
		this.mIsLive = isLive;
	}
	
	public static JPaymentExecutor getInstance(boolean isLive) {
		if (mInstance == null) {
			mInstance = new JPaymentExecutor();
			mInstance.init(isLive);
		} else {
			mInstance.init(isLive);
		}
		
		return mInstance;
	}
	
	/**
	 * Payment call using Indosat credit-based. 
	 * This uses the existing connectivity established using ZensaRa SDK
	 * for Indosat based payment.
	 * 
	 * @param context Android context.
	 * @param orderId Order ID for the pending transaction. 
	 * @param itemName Item Name of the payment.
	 * @param itemDescription Item Description of the payment.
	 * @param price Item price.
	 */
	public void payUsingIndosatCredit(Context context, IPaymentResult callback, String orderId, String itemName, String itemDescription, double price) {
		// The connector returns null for a null context, so context must be non-null. Each call
		// also replaces the connector's stored callback, so results go to the most recent
		// callback.
		JZensaRaConnector.getInstance(context, mIsLive, callback).pay(orderId, itemName, itemDescription, price);
	}

    /**
     * Payment call using Esia credit-based.
     * This uses the existing connectivity established using ZensaRa SDK
     * for Esia based payment.
     *
     * @param context Android context.
     * @param orderId Order ID for the pending transaction.
     * @param itemName Item Name of the payment.
     * @param itemDescription Item Description of the payment.
     * @param price Item price.
     */
    public void payUsingEsiaCredit(Context context, IPaymentResult callback, String orderId, String itemName, String itemDescription, double price) {
        // Same call as payUsingIndosatCredit; the two methods differ only in name.
        JZensaRaConnector.getInstance(context, mIsLive, callback).pay(orderId, itemName, itemDescription, price);
    }

    /**
     * Payment call using XL credit-based.
     * This uses the existing connectivity established using MIMOPay SDK
     * for XL based payment.
     *
     * @param context Android context.
     * @param orderId Order ID of the transaction.
     * @param itemName Item name of the payment.
     * @param msisdn MSISDN of the user.
     */
    public void payUsingXlCredit(Context context, IPaymentResult callback, String orderId, String itemName, String msisdn) {
        // The short argument is the only difference from payUsingTelkomselCredit; the silent-mode
        // variants pass the same value for the same operator.
        JMimopayConnector.getInstance(context, mIsLive, callback).payUsingCreditL(orderId,
                itemName,
                msisdn,
                (short) 10);
    }

	/**
	 * Payment call using Telkomsel credit-based. 
	 * This uses the existing connectivity established using MIMOPay SDK 
	 * for Telkomsel based payment.
	 * 
	 * @param context
	 * @param orderId Order ID of the transaction.
	 * @param itemName Item name of the payment.
	 * @param msisdn MSISDN of the user.
	 */
	public void payUsingTelkomselCredit(Context context, IPaymentResult callback, String orderId, String itemName, String msisdn) {
		JMimopayConnector.getInstance(context, mIsLive, callback).payUsingCreditL(orderId,
				itemName,
				msisdn,
				(short) 9);
	}

    /**
     * Same operator code as payUsingXlCredit, with shortCode and keyword passed on for silent
     * mode.
     */
    public void payUsingXlCreditSilentMode(Context context, IPaymentResult callback, String orderId, String itemName, String msisdn, String shortCode, String keyword) {
        JMimopayConnector.getInstance(context, mIsLive, callback).payUsingCreditLSilentMode(orderId,
                itemName,
                msisdn,
                (short) 10,
                shortCode,
                keyword);
    }

    public void payUsingTelkomselCreditSilentMode(Context context, IPaymentResult callback, String orderId, String itemName, String msisdn, String shortCode, String keyword) {
        JMimopayConnector.getInstance(context, mIsLive, callback).payUsingCreditLSilentMode(orderId,
                itemName,
                msisdn,
                (short) 9,
                shortCode,
                keyword);
    }

    /**
     * Payment call using Smartfren Voucher string input.
     *
     * @param context
     * @param orderId Order ID of the transaction.
     * @param itemName Item name of the payment.
     * @param msisdn MSISDN of the user.
     * @param voucherNum String voucher number of the user.
     */
    public void payUsingSmartfrenVoucher(Context context, IPaymentResult callback, String orderId, String itemName, String msisdn, String voucherNum) {
        // Each voucher method passes its own short code (2, 5 or 4) and forwards the voucher
        // number unchanged.
        JMimopayConnector.getInstance(context, mIsLive, callback).payUsingVoucherL(orderId,
                itemName,
                msisdn,
                (short) 2,
                voucherNum);

    }

    /**
     * Payment call using XL Voucher string input.
     *
     * @param context
     * @param orderId Order ID of the transaction.
     * @param itemName Item name of the payment.
     * @param msisdn MSISDN of the user.
     * @param voucherNum String voucher number of the user.
     */
    public void payUsingXlVoucher(Context context, IPaymentResult callback, String orderId, String itemName, String msisdn, String voucherNum) {
        JMimopayConnector.getInstance(context, mIsLive, callback).payUsingVoucherL(orderId,
                itemName,
                msisdn,
                (short) 5,
                voucherNum);

    }

    /**
     * Payment call using Sevelin Voucher string input.
     *
     * @param context
     * @param orderId Order ID of the transaction.
     * @param itemName Item name of the payment.
     * @param msisdn MSISDN of the user.
     * @param voucherNum String voucher number of the user.
     */
    public void payUsingSevelinVoucher(Context context, IPaymentResult callback, String orderId, String itemName, String msisdn, String voucherNum) {
        JMimopayConnector.getInstance(context, mIsLive, callback).payUsingVoucherL(orderId,
                itemName,
                msisdn,
                (short) 4,
                voucherNum);

    }

}

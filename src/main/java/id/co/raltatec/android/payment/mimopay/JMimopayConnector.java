package id.co.raltatec.android.payment.mimopay;

import android.content.Context;

import com.mimopay.Mimopay;
import com.mimopay.MimopayInterface;
import com.mimopay.merchant.Merchant;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.NNetUtils;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.payment.IPaymentResult;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * A MimoPay connector to provide easy method call.
 * As transaction is asynchronous, you should provide valid {@link IPaymentResult}.
 * 
 */
public class JMimopayConnector implements MimopayInterface
{
    private static final String KTag = "JMimopayConnector";
    
    /**
     * The provided merchant code for Indonesia, please do not change it.
     */
    public static final String KRaltatecMerchantCode = "ID-0002";

    /**
     * The product name for Indonesia will have similar pattern, the first 7 chars should be
     * {@link JMimopayConnector#KRaltatecMerchantCode}, the following - can be anything.
     */
    private static final String KRaltatecProductNameFormat = KRaltatecMerchantCode + "-%s";
    
    /**
     * The provided production secret key for Indonesia, please do not change it.
     */
    public static final String KRaltatecGatewayEncryptedKey = "ljmNEEG9cnO2Ucyuq5ElsA==";

    /**
     * The provided staging secret key for Indonesia, please do not change it.
     */
    public static final String KRaltatecStagingEncryptedKey = "1/zw0T/wYs3bFTFmKPaYIA==";
    
    private String mStagingSecretKey = null;
    private String mGatewaySecretKey = null;
    private Context mContext = null;
    private boolean mEnableGateway = false;
    
    private static JMimopayConnector mInstance = null;
    
    /**
     * The payment result from this object. You should make this variable point to a valid object.
     */
    protected IPaymentResult mPaymentResult = null;
    
    private JMimopayConnector()
    {
    }
    
    /**
     * Clears both keys, then loads them from the encrypted constants. Context, gateway flag and
     * callback are stored only after both keys are present, so a call that throws leaves those
     * three fields as they were.
     */
    private void initL(
            Context context,
            boolean enableGateway,
            IPaymentResult result ) throws NullPointerException
    {
        
        if (context == null)
        {
            throw new NullPointerException("Context is not ready.");
        }

        // Reset first so the null checks below reflect only this call and never a key kept from an
        // earlier initialisation.
        mStagingSecretKey = null;
        mGatewaySecretKey = null;
        
        // Lookup failures are only logged here and become a NullPointerException below. If the
        // staging lookup throws, the production lookup is never tried and that key stays null.
        try
        {
            // Get merchant secret key for staging.
            mStagingSecretKey = Merchant.get(true, KRaltatecStagingEncryptedKey);
            
            // Get merchant secret key for production.
            mGatewaySecretKey = Merchant.get(false, KRaltatecGatewayEncryptedKey);
        }
        catch (Exception e)
        {
            NLog.d(KTag, "initL - e: " + e.toString());
        }
        
        if (mStagingSecretKey == null)
        {
            NLog.d(KTag, "initL - secretKey staging problem!");
            throw new NullPointerException("Unable to obtain staging secret key.");
        }
        
        if (mGatewaySecretKey == null)
        {
            NLog.d(KTag, "initL - secretKey gateway problem!");
            throw new NullPointerException("Unable to obtain gateway secret key.");
        }
        
        // Reached only when both keys were obtained.
        mContext = context;
        mEnableGateway = enableGateway;
        
        mPaymentResult = result;
    }
    
    /**
     * Get working context of this object.
     * @return Current android context - {@link Context}.
     */
    public Context getContext()
    {
        return mContext;
    }
    
    /**
     * Get the actual instance of payment connector object, regardless if it is a singleton or not.
     * @param context Current android context - {@link Context}.
     * @param useGateway Whether to use production environment.
     * @param result The payment result callback function.
     * @return
     * <p>
     * The connector object.
     * </p>
     * <p>
     * <code>null<code> will be returned if the context is unavailable or the initialization fails.
     * </p>
     */
    public static JMimopayConnector getInstance(
            Context context,
            boolean useGateway,
            IPaymentResult result )
    {
        // A null context returns null and leaves any existing instance untouched.
        if (context == null)
        {
            return null;
        }
        // One shared object. Every later call runs initL again with the new arguments, so the
        // context, gateway flag and callback from the most recent call apply to every holder of
        // the instance.
        if (mInstance == null)
        {
            mInstance = new JMimopayConnector();
            try
            {
                mInstance.initL(context, useGateway, result);
            }
            catch (Exception e)
            {
                // Drop the half-initialised object so the next call starts from a fresh one.
                mInstance = null;
            }
            return mInstance;
        }
        try
        {
            mInstance.initL(context, useGateway, result);
        }
        catch (Exception e)
        {
            // A failed re-initialisation clears the shared reference. Callers that already hold
            // the old object keep using it.
            mInstance = null;
        }
        return mInstance;
    }
    
    /**
     * Using user's credit repository. The result will be passed to
     * {@link #onReturn(String, ArrayList)} function.
     * @param userId User id in the repository and is routed in the payment result callback
     *            {@link IPaymentResult}.
     * @param transactionId Transaction id. The payment result will pass this value to
     *            {@link IPaymentResult}.
     * @param productCode It is the code of your product, and routed in the payment result callback
     *            {@link IPaymentResult}.
     * @param operatorChoice The payment operator to use (9 for Telkomsel, 10 for XL).
     * @throws InvalidParameterException The given value might not in the acceptable values.
     *             Currently, it is only UPOINT and XL.
     */
    public void payUsingCreditL(
            String transactionId,
            String productCode,
            String userId,
            short operatorChoice )
    throws InvalidParameterException
    {
        String aUserId, aTransactionId, aProductName;
        Mimopay aMimopay;
        
        // 9: Telkomsel, 10: XL
        if (operatorChoice != 9
                && operatorChoice != 10)
        {
            throw new InvalidParameterException("The acceptable values are only "
                    + "EOperatorTelkomsel and EOperatorXl");
        }
        
        aUserId = NNetUtils.EncodeUrlUtf8(userId);
        aTransactionId = NNetUtils.EncodeUrlUtf8(transactionId);
        // The encoded product code follows the merchant code and a hyphen. For example, "gem100"
        // becomes "ID-0002-gem100".
        aProductName = String.format(KRaltatecProductNameFormat,
                (NNetUtils.EncodeUrlUtf8(productCode)));
        
        // A new SDK object is made for every purchase. This connector is the callback, so the
        // result arrives in onReturn and goes to whichever mPaymentResult was set last.
        aMimopay = new Mimopay(
                mContext,
                aUserId,
                KRaltatecMerchantCode,
                aProductName,
                aTransactionId,
                mStagingSecretKey,
                mGatewaySecretKey,
                "IDR",
                this);
        
        // Both keys are always passed, and this flag selects which environment is used.
        aMimopay.enableGateway(mEnableGateway);
        aMimopay.enableLog(true);
        
        if (operatorChoice == 9)
        {
            aMimopay.executeUPointAirtime();
        }
        else if (operatorChoice == 10)
        {
            aMimopay.executeXLAirtime();
        }
        else
        {
            throw new InvalidParameterException("The acceptable values are only EMimopayTelkomsel "
                    + "and EMimopayXl");
        }
    }
    
    /**
     * Same as {@link #payUsingCreditL(String, String, String, short)} except the amount and the
     * phone number are given directly.
     * @param userId User id in the repository and is routed in the payment result callback
     *            {@link IPaymentResult}.
     * @param transactionId Transaction id. The payment result will pass this value to
     *            {@link IPaymentResult}.
     * @param productCode It is the code of your product, and routed in the payment result callback
     *            {@link IPaymentResult}.
     * @param operatorChoice The payment operator to use (9 for Telkomsel, 10 for XL).
     * @param amount How much to pay.
     * @param phoneNumber The phone number.
     * @throws InvalidParameterException The given value might not in the acceptable values.
     *             Currently, it is only UPOINT and XL.
     */
    public void payUsingCreditLSilentMode(
            String transactionId,
            String productCode,
            String userId,
            short operatorChoice,
            String amount,
            String phoneNumber )
    throws InvalidParameterException
    {
        String aUserId, aTransactionId, aProductName;
        Mimopay aMimopay;
        
        // 9: Telkomsel, 10: XL
        if (operatorChoice != 9
                && operatorChoice != 10)
        {
            throw new InvalidParameterException("The acceptable values are only "
                    + "EOperatorTelkomsel and EOperatorXl");
        }
        
        aUserId = NNetUtils.EncodeUrlUtf8(userId);
        aTransactionId = NNetUtils.EncodeUrlUtf8(transactionId);
        aProductName = String.format(KRaltatecProductNameFormat,
                (NNetUtils.EncodeUrlUtf8(productCode)));
        
        NLog.d(KTag, "emailOrUserId: " + aUserId);
        NLog.d(KTag, "merchantCode: " + KRaltatecMerchantCode);
        NLog.d(KTag, "productName: " + aProductName);
        NLog.d(KTag, "trxId: " + aTransactionId);
        
        aMimopay = new Mimopay(
                mContext,
                aUserId,
                KRaltatecMerchantCode,
                aProductName,
                aTransactionId,
                mStagingSecretKey,
                mGatewaySecretKey,
                "IDR",
                this);
        
        aMimopay.enableGateway(mEnableGateway);
        aMimopay.enableLog(true);
        
        NLog.d(KTag, "payUsingCreditLSilentMode - gateway enabled: " + String.valueOf(mEnableGateway));
        NLog.d(KTag, "payUsingCreditLSilentMode - amount: " + amount);
        
        if (operatorChoice == 9)
        {
            // The phone number is trimmed and the amount is passed unchanged. A null phoneNumber
            // throws NullPointerException here, after the SDK object is already built.
            aMimopay.executeUPointAirtime(amount, phoneNumber.trim(), false);
        }
        else if (operatorChoice == 10)
        {
            aMimopay.executeXLAirtime(amount, phoneNumber.trim(), false);
        }
        else
        {
            throw new InvalidParameterException("The acceptable values are only EMimopayTelkomsel "
                    + "and EMimopayXl");
        }
    }
    
    /**
     * Using voucher code repository. The result will be passed to
     * {@link #onReturn(String, ArrayList)} function.
     * @param userId User id in the repository and is routed in the payment result callback
     *            {@link IPaymentResult}.
     * @param transactionId Transaction id. The payment result will pass this value to
     *            {@link IPaymentResult}.
     * @param productCode It is the code of your product, and routed in the payment result callback
     *            {@link IPaymentResult}.
     * @param operatorChoice The payment operator to use (4 for Sevelin, 2 for Smartfren, 5 for XL).
     * @param voucherCode The voucher code.
     * @throws InvalidParameterException The given value might not in the acceptable values.
     *             Currently, it is only SEVELIN, SMARTFREN and XL.
     */
    public void payUsingVoucherL(
            String transactionId,
            String productCode,
            String userId,
            short operatorChoice,
            String voucherCode )
    throws InvalidParameterException
    {
        String aUserId, aTransactionId, aProductName;
        Mimopay aMimopay;
        
        // 4: Sevelin, 2: Smartfren, 5: XL
        if (operatorChoice != 4
                && operatorChoice != 2
                && operatorChoice != 5)
        {
            throw new InvalidParameterException("The acceptable values are only "
                    + "EMimopaySevelin, EMimopaySmartfren, and EMimopayXl");
        }
        
        aUserId = NNetUtils.EncodeUrlUtf8(userId);
        aTransactionId = NNetUtils.EncodeUrlUtf8(transactionId);
        aProductName = String.format(KRaltatecProductNameFormat,
                (NNetUtils.EncodeUrlUtf8(productCode)));
        
        NLog.d(KTag, "emailOrUserId: " + aUserId);
        NLog.d(KTag, "merchantCode: " + KRaltatecMerchantCode);
        NLog.d(KTag, "productName: " + aProductName);
        NLog.d(KTag, "trxId: " + aTransactionId);
        NLog.d(KTag, "aVoucherCode: " + voucherCode);
        
        aMimopay = new Mimopay(
                mContext,
                aUserId,
                KRaltatecMerchantCode,
                aProductName,
                aTransactionId,
                mStagingSecretKey,
                mGatewaySecretKey,
                "IDR",
                this);
        
        aMimopay.enableGateway(mEnableGateway);
        aMimopay.enableLog(true);
        
        // 4 and 2 share executeTopup with a channel name, and 5 uses a separate XL call. The
        // voucher code is passed unencoded, unlike the user and transaction ids.
        if (operatorChoice == 4)
        {
            aMimopay.executeTopup("sevelin", voucherCode);
        }
        else if (operatorChoice == 5)
        {
            aMimopay.executeXLHrn(voucherCode);
        }
        else if (operatorChoice == 2)
        {
            aMimopay.executeTopup("smartfren", voucherCode);
        }
        else
        {
            throw new InvalidParameterException("The acceptable values are only "
                    + "EMimopaySevelin, EMimopaySmartfren, and EMimopayXl");
        }
    }
    
    /**
     * Android callback function from {@link MimopayInterface}.
     */
    @Override
    public void onReturn(String status, ArrayList<String> params)
    {
        NLog.d(KTag, "onReturn is called - " + status);
        // Every param is followed by ";". For example, ["A", "B"] joins to "A;B;". This string is
        // reported only on the success path.
        String iReturnedDataInOneString = "";
        
        // With no callback set, the result is logged and then dropped.
        if (this.mPaymentResult == null)
        {
            return;
        }
        
        if (params != null)
        {
            for (String param : params)
            {
                NLog.d(KTag, "Mimopay param: " + param);
                iReturnedDataInOneString += param;
                iReturnedDataInOneString += ";";
            }
        }
        
        // ERROR and FATALERROR are handled the same way. The first param is taken as the error
        // name and is used both for the mapped code and as the message.
        if ((MimopayStatus.IsError(status)) || (MimopayStatus.IsFatalError(status)))
        {
            if (params != null)
            {
                if (params.size() == 0)
                {
                    this.mPaymentResult.onTransactionComplete(
                            TError.KErrUnknown,
                            "Cannot get error - params size is 0");
                }
                else
                {
                    this.mPaymentResult.onTransactionComplete(
                            MimopayStatus.ToCommonError(params.get(0)),
                            params.get(0));
                }
            }
            else
            {
                this.mPaymentResult.onTransactionComplete(
                        TError.KErrUnknown, "Cannot get error - params is null");
            }
        }
        else if (MimopayStatus.IsSuccess(status))
        {
            // On SUCCESS, params must hold at least two entries, and three when the second is
            // "ERROR". Fewer entries throw IndexOutOfBoundsException, and null params throw
            // NullPointerException.
            NLog.d(KTag, "onReturn is called - isSuccess but" + params.get(1));
            if (MimopayStatus.IsError(params.get(1)))
            {
                // The third param names the error, and gives both the code and the message.
                this.mPaymentResult.onTransactionComplete(MimopayStatus.ToCommonError(params.get(2)), params.get(2));
            }
            else
            {
                this.mPaymentResult.onTransactionComplete(TError.KErrNone, iReturnedDataInOneString);
            }
        }
        else
        {
            // Any other status, null included, is reported as KErrUnknown.
            this.mPaymentResult.onTransactionComplete(TError.KErrUnknown,
                    "Error unidentified in the document");
        }
    }
}

package id.co.raltatec.android.payment.mimopay;

import id.co.raltatec.android.common.TError;

/**
 * Matches status strings from the SDK callback without regard to case, and maps SDK error names to
 * TError.
 */
public final class MimopayStatus
{
    public static final String KMimopayError = "ERROR";
    public static final String KMimopaySuccess = "SUCCESS";
    public static final String KMimopayFatalError = "FATALERROR";

    private MimopayStatus()
    {
    }

    /**
     * Checks if status means an error.
     * @param status The status code.
     * @return
     * <p>
     * <code>true</code> if status means an error.
     * </p>
     * <p>
     * <code>false</code> if status is something else.
     * </p>
     */
    public static final boolean IsError(String status)
    {
        // Null never matches, so a null status falls through all three checks.
        if (status == null)
        {
            return false;
        }
        return status.compareToIgnoreCase(KMimopayError) == 0;
    }
    
    /**
     * Checks if status means a success.
     * @param status The status code.
     * @return
     * <p>
     * <code>true</code> if status means a success.
     * </p>
     * <p>
     * <code>false</code> if status is something else.
     * </p>
     */
    public static final boolean IsSuccess(String status)
    {
        if (status == null)
        {
            return false;
        }
        return status.compareToIgnoreCase(KMimopaySuccess) == 0;
    }

    /**
     * Checks if status means a fatal error.
     * @param status The status code.
     * @return
     * <p>
     * <code>true</code> if status means a fatal error.
     * </p>
     * <p>
     * <code>false</code> if status is something else.
     * </p>
     */
    public static final boolean IsFatalError(String status)
    {
        if (status == null)
        {
            return false;
        }
        return status.compareToIgnoreCase(KMimopayFatalError) == 0;
    }

    /**
     * Names are compared without regard to case, and any unknown name gives KErrGeneral; for
     * example, "usercancelled" gives KErrAbort. Unlike the checks above, a null status is not
     * guarded and throws NullPointerException.
     */
    public static final TError ToCommonError(String status)
    {
        if (status.compareToIgnoreCase("UserCancelled") == 0)
        {
            return TError.KErrAbort;
        }
        else if (status.compareToIgnoreCase("MerchantLoadUrlNull") == 0)
        {
            return TError.KErrArgument;
        }
        else if (status.compareToIgnoreCase("ErrorConnectingToMimopayServer") == 0)
        {
            return TError.KErrCouldNotConnect;
        }
        else if (status.compareToIgnoreCase("ErrorValidatingVoucherCode") == 0)
        {
            return TError.KErrAccessDenied;
        }
        else if (status.compareToIgnoreCase("ErrorInternetConnectionProblem") == 0)
        {
            return TError.KErrHostUnreach;
        }
        else if (status.compareToIgnoreCase("UnsupportedPaymentMethod") == 0)
        {
            return TError.KErrNotSupported;
        }
        else if ((status.compareToIgnoreCase("UnspecifiedChannelRequest") == 0)
                || (status.compareToIgnoreCase("ErrorHTTP404NotFound") == 0))
        {
            return TError.KErrNotFound;
        }
        else if (status.compareToIgnoreCase("ErrorUnderMaintenance") == 0)
        {
            return TError.KErrNotReady;
        }
        else if ((status.compareToIgnoreCase("ErrorInvalidPhoneNumber") == 0)
                || (status.compareToIgnoreCase("ErrorInvalidDenomValue") == 0)
                || (status.compareToIgnoreCase("ErrorInvalidAmountValue") == 0))
        {
            return TError.KErrBadName;
        }
        else if (status.compareToIgnoreCase("ErrorInvalidVoucherCode") == 0)
        {
            return TError.KErrBadName;
        }
        return TError.KErrGeneral;
    }
}

/*
 * Records one purchase, a transaction id, an order id, a SKU, a point amount and an extra
 * parameter string, for Gson mapping and for passing between Android components as a Parcelable.
 * writeToParcel stores the four strings as one array and the point amount as a one-element int
 * array, and the Parcel constructor reads them back in that same order.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class STransaction implements Parcelable {
    @SerializedName("txn_id")
    private String mTxnId;

    /**
     * The JSON key is "google_order_id", and the getter and setter are named getGoogleOrderId and
     * setGoogleOrderId, while the field is mOrderId.
     */
    @SerializedName("google_order_id")
    private String mOrderId;

    @SerializedName("sku")
    private String mSku;

    @SerializedName("point_amount")
    private int mPointAmount;

    @SerializedName("other_param")
    private String mOtherParam;

    public STransaction(String aTxnId, String aOrderId, String aSku, int aPointAmount, String aOtherParam) {
        mTxnId = aTxnId;
        mOrderId = aOrderId;
        mSku = aSku;
        mPointAmount = aPointAmount;
        mOtherParam = aOtherParam;

    }

    public String getTxnId() {
        return mTxnId;
    }

    public void setTxnId(String aTxnId) {
        mTxnId = aTxnId;
    }

    public String getGoogleOrderId() {
        return mOrderId;
    }

    public void setGoogleOrderId(String aOrderId) {
        mOrderId = aOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String aSku) {
        mSku = aSku;
    }

    public int getPointAmount() {
        return mPointAmount;
    }

    public void setPointAmount(int aPointAmount) {
        mPointAmount = aPointAmount;
    }


    public String getOtherParam() {
        return mOtherParam;
    }

    public void setOtherParam(String aOtherParam) {
        mOtherParam = aOtherParam;
    }

    /**
     * The string slots are transaction id, order id, SKU and other parameter, in that order. The
     * array lengths 4 and 1 must equal what writeToParcel stored, or the array reads throw.
     */
    public STransaction(Parcel aParcel) {
        String[] string_data = new String[4];
        int[] int_data = new int[1];

        aParcel.readStringArray(string_data);
        aParcel.readIntArray(int_data);

        mTxnId = string_data[0];
        mOrderId = string_data[1];
        mSku = string_data[2];
        mOtherParam = string_data[3];

        mPointAmount = int_data[0];
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeStringArray(new String[]{mTxnId, mOrderId, mSku, mOtherParam});
        // The single int goes through an array to mirror the string block, so the reader must use
        // readIntArray and not readInt.
        aDest.writeIntArray(new int[]{mPointAmount});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<STransaction> CREATOR = new Parcelable.Creator<STransaction>() {
        public STransaction createFromParcel(Parcel in) {
            return new STransaction(in);
        }

        public STransaction[] newArray(int size) {
            return new STransaction[size];
        }
    };

}

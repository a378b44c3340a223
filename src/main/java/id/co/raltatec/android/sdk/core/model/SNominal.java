/*
 * Holds one priced option that Gson fills from JSON through the @SerializedName keys and that
 * Android components can pass to each other as a Parcelable. It carries two identifiers, a
 * real-money amount with its currency, an in-game value with its own currency, a SKU and a display
 * label. The Parcel constructor reads back exactly what writeToParcel wrote, six strings and then
 * two longs, so a new field has to be added to both in the same slot.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SNominal implements Parcelable {

    /**
     * The JSON key "cashout_product_id" lands in mAmountId, so the getter and setter names do not
     * match the wire name.
     */
    @SerializedName("cashout_product_id")
    private String mAmountId;

    @SerializedName("rate_id")
    private String mRateId;

    @SerializedName("currency")
    private String mCurrency;

    /**
     * Read as a long, so Gson accepts whole numbers beyond the int range here.
     */
    @SerializedName("amount")
    private long mAmount;


    @SerializedName("in_game_value")
    private long mInGameValue;

    @SerializedName("in_game_currency")
    private String mInGameCurrency;

    @SerializedName("label")
    private String mLabel;

    @SerializedName("sku")
    private String mSku;

    public SNominal(String aAmountId, String aRateId, String aCurrency, long aAmount, long aInGameValue, String aInGameCurrency, String aSku, String aLabel) {
        mAmountId = aAmountId;
        mRateId = aRateId;
        mCurrency = aCurrency;
        mAmount = aAmount;
        mInGameValue = aInGameValue;
        mInGameCurrency = aInGameCurrency;
        mSku = aSku;
        mLabel = aLabel;
    }

    public String getAmountId() {
        return mAmountId;
    }

    public void setAmountId(String aAmountId) {
        mAmountId = aAmountId;
    }


    public String getRateId() {
        return mRateId;
    }

    public void setRateId(String aRateId) {
        mRateId = aRateId;
    }

    public long getAmount(){return mAmount;}

    public void setAmount(long aAmount){mAmount = aAmount;}

    public String getCurrency(){return mCurrency;}

    public void setCurrency(String aCurrency){mCurrency = aCurrency;}

    public long getInGameValue(){return  mInGameValue;}

    public void setInGameValue(long aInGameValue){mInGameValue = aInGameValue;}

    public String getInGameCurrency(){return mInGameCurrency;}

    public void setInGameCurrency(String aInGameCurrency){mInGameCurrency = aInGameCurrency;}

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String aLabel) {
        mLabel = aLabel;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String aSku) {
        mSku = aSku;
    }


    /**
     * Returns only the label, so an adapter that shows this object via toString shows the label,
     * or "null" if the JSON had none.
     */
    public String toString() {
        return mLabel;
    }

    /**
     * Fills fields in the order writeToParcel wrote them: strings 0 to 5 are amount id, rate id,
     * currency, in-game currency, SKU and label, then longs 0 and 1 are amount and in-game value.
     * readStringArray and readLongArray throw if the stored length differs from the array passed
     * in, so the sizes 6 and 2 must match the writer.
     */
    public SNominal(Parcel aParcel) {
        String[] string_data = new String[6];
        long[] long_data = new long[2];

        aParcel.readStringArray(string_data);
        aParcel.readLongArray(long_data);

        mAmountId = string_data[0];
        mRateId = string_data[1];
        mCurrency = string_data[2];
        mInGameCurrency = string_data[3];
        mSku = string_data[4];
        mLabel = string_data[5];

        mAmount = long_data[0];
        mInGameValue = long_data[1];
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        // The string order here, with in-game currency before SKU, differs from the public
        // constructor's argument order and is the order the Parcel constructor relies on.
        aDest.writeStringArray(new String[]{mAmountId, mRateId, mCurrency, mInGameCurrency, mSku, mLabel});
        aDest.writeLongArray(new long[]{mAmount, mInGameValue});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets the framework rebuild instances and typed arrays from a Parcel, for example when this
     * object is read back from an Intent extra.
     */
    public static final Parcelable.Creator<SNominal> CREATOR = new Parcelable.Creator<SNominal>() {
        public SNominal createFromParcel(Parcel in) {
            return new SNominal(in);
        }

        public SNominal[] newArray(int size) {
            return new SNominal[size];
        }
    };

}

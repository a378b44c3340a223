/*
 * Describes one top-up choice: an id, a title, an integer amount with its currency, an in-game
 * value and a SKU, mapped from JSON by Gson. The choice can be passed through a Parcel field by
 * field, and toDenominationString turns the amount into a currency-prefixed string for the given
 * locale. The Parcel constructor reads the fields in the same sequence writeToParcel writes them,
 * which puts sku before currency, so both methods must change together.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.util.Locale;

public class STopUpDenomination implements Parcelable {

    /**
     * Currency first, then the formatted number, separated by one space.
     */
    private final String DENOMINATION_FORMAT = "%s %s";
    @SerializedName("id")
    private long id;
    @SerializedName("title")
    private String item;
    @SerializedName("amount")
    private int value;
    @SerializedName("currency")
    private String currency;
    @SerializedName("sku")
    private String sku;
    /**
     * This class reads the key "ingame_value", while SNominal and STopupResult use
     * "in_game_value".
     */
    @SerializedName("ingame_value")
    private int inGameValue;

    public static final Creator<STopUpDenomination> CREATOR = new Creator<STopUpDenomination>() {
        @Override
        public STopUpDenomination createFromParcel(Parcel aSource) {
            return new STopUpDenomination(aSource);
        }

        @Override
        public STopUpDenomination[] newArray(int aSize) {
            return new STopUpDenomination[aSize];
        }
    };

    public STopUpDenomination(long aId, String aItem, int aValue, String aCurrency, int aInGameValue, String aSku) {
        id = aId;
        item = aItem;
        value = aValue;
        currency = aCurrency;
        sku = aSku;
        inGameValue = aInGameValue;
    }

    /**
     * Reads in write order: id, item, value, sku, currency, inGameValue. This differs from the
     * six-argument constructor's parameter order, so reordering either Parcel method alone
     * corrupts the fields.
     */
    public STopUpDenomination(Parcel aParcel) {
        id = aParcel.readLong();
        item = aParcel.readString();
        value = aParcel.readInt();
        sku = aParcel.readString();
        currency = aParcel.readString();
        inGameValue = aParcel.readInt();
    }

    /**
     * Leaves id and inGameValue at 0 and sku null; writeToParcel still works, since writeString
     * and readString carry null through.
     */
    public STopUpDenomination(String aItem, int aValue, String aCurrency) {
        item = aItem;
        value = aValue;
        currency = aCurrency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeLong(id);
        aDest.writeString(item);
        aDest.writeInt(value);
        aDest.writeString(sku);
        aDest.writeString(currency);
        aDest.writeInt(inGameValue);
    }

    public String getItem() {
        return item;
    }

    public void setItem(String aItem) {
        item = aItem;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int aValue) {
        value = aValue;
    }

    public long getId() {
        return id;
    }

    public void setId(long aId) {
        id = aId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String aSku) {
        sku = aSku;
    }

    public void setCurrency(String aCurrency) {
        currency = aCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setInGameValue(int aInGameValue) {
        inGameValue = aInGameValue;
    }

    public int getInGameValue() {
        return inGameValue;
    }

    /**
     * Always shows exactly two decimals using the locale's separators. For example, value 15000
     * with currency "USD" gives "USD 15,000.00" under Locale.US and "USD 15.000,00" under
     * Locale.GERMANY.
     */
    public String toDenominationString(Locale aLocale) {
        // The cast assumes the NumberFormat returned for the locale is a DecimalFormat.
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(aLocale);

        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);

        return String.format(DENOMINATION_FORMAT, currency, format.format((float) value));
    }

}

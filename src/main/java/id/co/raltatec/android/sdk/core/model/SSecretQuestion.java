/*
 * Pairs a secret question's id with its text, read by Gson from the "id" and "question" keys, and
 * makes the pair Parcelable so it can travel between Android components. writeToParcel stores both
 * values as one two-element string array, and the Parcel constructor reads that array back in the
 * same order: id first, then question.
 */
package id.co.raltatec.android.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SSecretQuestion implements Parcelable {
    @SerializedName("id")
    private String mId;

    @SerializedName("question")
    private String mSecretQuestion;

    public SSecretQuestion(String aId, String aSecretQuestion) {
        mId = aId;
        mSecretQuestion = aSecretQuestion;
    }

    /**
     * The array must have length 2, because readStringArray throws when the stored length differs
     * from the array it is given.
     */
    public SSecretQuestion(Parcel aParcel) {
        String[] string_data = new String[2];
        aParcel.readStringArray(string_data);

        mId = string_data[0];
        mSecretQuestion = string_data[1];
    }

    public String getId() {
        return mId;
    }

    public void setId(String aId) {
        mId = aId;
    }

    public String getSecretQuestion() {
        return mSecretQuestion;
    }

    public void setSecretQuestion(String aSecretQuestion) {
        mSecretQuestion = aSecretQuestion;
    }


    /**
     * Returns only the question text, so a spinner or list built on these objects shows the
     * question and not its id.
     */
    public String toString() {
        return mSecretQuestion;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeStringArray(new String[]{mId, mSecretQuestion});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SSecretQuestion> CREATOR = new Parcelable.Creator<SSecretQuestion>() {
        public SSecretQuestion createFromParcel(Parcel in) {
            return new SSecretQuestion(in);
        }

        public SSecretQuestion[] newArray(int size) {
            return new SSecretQuestion[size];
        }
    };

}

/*
 * Describes an available app update as Gson reads it: the version code, the download path, the
 * file size and checksum, a description, whether the update is required, and an "updated" time
 * value. The four short constants number the platforms 1 to 4. None of the fields in this class
 * refers to them.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SUpdateInformation {

    /**
     * Android is 1, iOS 2, BlackBerry 3 and Symbian 4; a caller comparing platform ids must use
     * these exact values.
     */
    public static final short EPlatformAndroid = 1;
    public static final short EPlatformIos = 2;
    public static final short EPlatformBb = 3;
    public static final short EPlatformSymbian = 4;

    @SerializedName("version")
    private int mVersionCode;

    @SerializedName("file_path")
    private String mUrl;

    @SerializedName("file_size")
    private long mSize;

    @SerializedName("description")
    private String mDescription;

    /**
     * Gson maps JSON true or false here; a missing key leaves the default false.
     */
    @SerializedName("required")
    private boolean mRequired;

    @SerializedName("file_checksum")
    private String mChecksum;

    @SerializedName("updated")
    private long mTimestamp;

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int aVersionCode) {
        mVersionCode = aVersionCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String aDescription) {
        mDescription = aDescription;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean aRequired) {
        mRequired = aRequired;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long aSize) {
        mSize = aSize;
    }

    public void setUrl(String aUrl) {
        mUrl = aUrl;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public void setChecksum(String aChecksum) {
        mChecksum = aChecksum;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long aTimestamp) {
        mTimestamp = aTimestamp;
    }


}

/*
 * Plain holder for a reward's id, code and message as Gson reads them from "reward_id",
 * "reward_code" and "reward_message". With no declared constructor, Java supplies the no-argument
 * one, and every field stays null until Gson or a setter fills it.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

public class SReward {

    @SerializedName("reward_id")
    private String mRewardId;

    @SerializedName("reward_code")
    private String mRewardCode;

    @SerializedName("reward_message")
    private String mRewardMessage;

    public String getRewardId() {
        return mRewardId;
    }

    public void setRewardId(String aRewardId) {
        mRewardId = aRewardId;
    }

    public String getRewardCode() {
        return mRewardCode;
    }

    public void setRewardCode(String aRewardCode) {
        mRewardCode = aRewardCode;
    }

    public String getRewardMessage() {
        return mRewardMessage;
    }

    public void setRewardMessage(String aRewardMessage) {
        mRewardMessage = aRewardMessage;
    }
}

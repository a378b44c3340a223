/*
 * Holds the reward message string read from the JSON key "reward_message", plus the shared error
 * fields; it stays null when absent.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

public class NotifyRewardResponse extends MgBaseResponse {

	@SerializedName("reward_message")
	private String mRewardMessage;

	public void setRewardMessage(String aRewardMessage) {
		this.mRewardMessage = aRewardMessage;
	}
	public String getRewardMessage() {
		return mRewardMessage;
	}

	
	public NotifyRewardResponse(){
		
	}
	
	
}

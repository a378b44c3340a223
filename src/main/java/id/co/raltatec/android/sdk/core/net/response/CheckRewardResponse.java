/*
 * Carries the reward object from the JSON key "reward" plus the shared error fields; the field
 * stays null when the key is absent.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SReward;

public class CheckRewardResponse extends MgBaseResponse {
	
	@SerializedName("reward")
	private SReward mReward;	
	
	public void setReward(SReward aClientReward){
		mReward = aClientReward;
	}
	public SReward getReward(){
		return mReward;
	}
	
	public CheckRewardResponse(){
		
	}
	
}

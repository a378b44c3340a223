/*
 * Holds the configuration an initialisation call returns: logo URLs and names, network values such
 * as the domain, API address and top-up page URL, support contacts, reward types and a nested
 * AIHelp object. Gson fills each field from the JSON key in its annotation and leaves absent keys
 * null, while error and message fields come from MgBaseResponse. The getters and setters only read
 * and replace single fields, with no checks.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SAIHelp;

public class InitResponse extends MgBaseResponse {

	/**
	 * The two logo URLs come from separate keys; neither falls back to the other when one is
	 * missing.
	 */
	@SerializedName("url_logo")
	private String mUrlLogo;

	@SerializedName("url_logo_small")
	private String mUrlLogoSmall;

	@SerializedName("game_name")
	private String mGameName;

	@SerializedName("platform_name")
	private String mPlatformName;

	@SerializedName("key")
	private String mKey;

	/**
	 * The domain and API address are stored as plain strings exactly as sent, with no URL parsing
	 * or validation here.
	 */
	@SerializedName("domain")
	private String mDomainName;

	@SerializedName("api")
	private String mApiAddress;

	@SerializedName("url_topup")
	private String mTopupPageUrl;

	@SerializedName("account_prefix")
	private String mAccountPrefix;
	
	/**
	 * The support contact details are three independent strings; any of them may be null if the
	 * server omits its key.
	 */
	@SerializedName("sup_chat_id")
	private String mSupportChatId;
	
	@SerializedName("sup_email_address")
	private String mSupportEmailAddress;
	
	@SerializedName("sup_phone_number")
	private String mSupportPhoneNumber;
	
	/**
	 * Reward types arrive as one string rather than a list, so any splitting is left to whoever
	 * reads it.
	 */
	@SerializedName("reward_types")
	private String mRewardTypes;

	/**
	 * The only nested object in this response; Gson builds it from the "aihelp" JSON object into
	 * SAIHelp.
	 */
	@SerializedName("aihelp")
	private SAIHelp mAIHelp;

	public String getUrlLogo() {
		return mUrlLogo;
	}

	public void setUrlLogo(String aUrlLogo) {
		this.mUrlLogo = aUrlLogo;
	}

	public String getUrlLogoSmall() {
		return mUrlLogoSmall;
	}

	public void setUrlLogoSmall(String aUrlLogoSmall) {
		this.mUrlLogoSmall = aUrlLogoSmall;
	}

	public String getGameName() {
		return mGameName;
	}

	public void setGameName(String aGameName) {
		this.mGameName = aGameName;
	}

	public String getPlatformName() {
		return mPlatformName;
	}

	public void setPlatformName(String aPlatformName) {
		this.mPlatformName = aPlatformName;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String aKey) {
		this.mKey = aKey;
	}

	public String getDomainName() {
		return mDomainName;
	}
	public void setDomainName(String aDomainName) {
		this.mDomainName = aDomainName;
	}


	public String getApiAddress() {
		return mApiAddress;
	}
	public void setApiAddress(String aApiAddress) {
		this.mApiAddress = aApiAddress;
	}

	public String getTopupPageUrl() {
		return mTopupPageUrl;
	}

	public void setTopupPageUrl(String aTopupPageUrl) {
		this.mTopupPageUrl = aTopupPageUrl;
	}

	public String getAccountPrefix() {
		return mAccountPrefix;
	}

	public void setAccountPrefix(String aAccountPrefix) {
		this.mAccountPrefix = aAccountPrefix;
	}
	
	
	public String getSupportChatId() {
		return mSupportChatId;
	}

	public void setSupportChatId(String aSupportChatId) {
		this.mSupportChatId = aSupportChatId;
	}

	
	public String getSupportEmailAddress() {
		return mSupportEmailAddress;
	}

	public void setSupportEmailAddress(String aSupportEmailAddress) {
		this.mSupportEmailAddress = aSupportEmailAddress;
	}

	public String getSupportPhoneNumber() {
		return mSupportPhoneNumber;
	}

	public void setSupportPhoneNumber(String aSupportPhoneNumber) {
		this.mSupportPhoneNumber = aSupportPhoneNumber;
	}

	public String getRewardTypes() {
		return mRewardTypes;
	}

	public void setRewardTypes(String aRewardTypes) {
		this.mRewardTypes = aRewardTypes;
	}

	public SAIHelp getAIHelp() {
		return mAIHelp;
	}

	public void setAIHelp(SAIHelp aAIHelp) {
		this.mAIHelp = aAIHelp;
	}

	public InitResponse() {
		super();
	}


}

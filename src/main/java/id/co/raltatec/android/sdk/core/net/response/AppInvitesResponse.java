package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

public class AppInvitesResponse extends MgBaseResponse{

    @SerializedName("app_link_url")
    private String mAppLinkUrl;

    @SerializedName("preview_image_url")
    private String mPreviewImageUrl;

    @SerializedName("promotion_message")
    private String mPromotionMessage;

    /**
     * The promo code is read from the JSON key "inviter_id", so renaming the field is harmless but
     * changing this annotation breaks parsing.
     */
    @SerializedName("inviter_id")
    private String mPromoCode;

    /**
     * Gson does not run this constructor when parsing. With no no-arg constructor, it creates the
     * instance without one and fills the fields from JSON.
     */
    public AppInvitesResponse(String mAppLinkUrl, String mPreviewImageUrl, String mPromotionMessage, String mPromoCode) {
        this.mAppLinkUrl = mAppLinkUrl;
        this.mPreviewImageUrl = mPreviewImageUrl;
        this.mPromotionMessage = mPromotionMessage;
        this.mPromoCode = mPromoCode;
    }

    public String getAppLinkUrl() {
        return mAppLinkUrl;
    }

    public void setAppLinkUrl(String mAppLinkUrl) {
        this.mAppLinkUrl = mAppLinkUrl;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }

    public void setPreviewImageUrl(String mPreviewImageUrl) {
        this.mPreviewImageUrl = mPreviewImageUrl;
    }

    public String getPromotionMessage() {
        return mPromotionMessage;
    }

    public void setPromotionMessage(String mPromotionMessage) {
        this.mPromotionMessage = mPromotionMessage;
    }

    public String getPromoCode() {
        return mPromoCode;
    }

    public void setPromoCode(String mPromoCode) {
        this.mPromoCode = mPromoCode;
    }
}

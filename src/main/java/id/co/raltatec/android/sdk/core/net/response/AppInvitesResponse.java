/*
 * Holds invite data from a server response on top of the shared error fields of MgBaseResponse: a
 * link, a preview image, a promotion message and a code. Gson fills each field from the JSON key
 * in its annotation, or the constructor sets all four at once.
 */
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
     * The promo code is read from the JSON key "inviter_id", so getPromoCode and setPromoCode work
     * on that value.
     */
    @SerializedName("inviter_id")
    private String mPromoCode;

    /**
     * Builds the response directly instead of through Gson; every argument is stored as given,
     * null included.
     */
    public AppInvitesResponse(String aAppLinkUrl, String aPreviewImageUrl, String aPromotionMessage, String aPromoCode) {
        this.mAppLinkUrl = aAppLinkUrl;
        this.mPreviewImageUrl = aPreviewImageUrl;
        this.mPromotionMessage = aPromotionMessage;
        this.mPromoCode = aPromoCode;
    }

    public String getAppLinkUrl() {
        return mAppLinkUrl;
    }

    public void setAppLinkUrl(String aAppLinkUrl) {
        this.mAppLinkUrl = aAppLinkUrl;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }

    public void setPreviewImageUrl(String aPreviewImageUrl) {
        this.mPreviewImageUrl = aPreviewImageUrl;
    }

    public String getPromotionMessage() {
        return mPromotionMessage;
    }

    public void setPromotionMessage(String aPromotionMessage) {
        this.mPromotionMessage = aPromotionMessage;
    }

    public String getPromoCode() {
        return mPromoCode;
    }

    public void setPromoCode(String aPromoCode) {
        this.mPromoCode = aPromoCode;
    }
}

/*
 * Lists the analytics event types, each tied to a lower-case, underscore-separated name. toString
 * returns that name and fromString maps it back to the constant.
 */
package id.co.raltatec.android.analytics;

public enum TEvent {
    // Self-defined event
    KCustom("custom"),

    // Activation
    KActivateApp("activate"),
    KDeactivateApp("deactivate"),

    // Sign In / Sign Up
    KCompleteRegistration("registration"),
    KCompleteVerification("verify"),
    KSocialLogin("social_network_login"),
    KUpdate("update"),

    // Payment
    KAddPaymentInfo("add_payment_info"),
    KAddToCart("add_to_cart"),
    KAddToWishList("add_to_wish_list"),
    KInitPaymentCheckout("init_payment_checkout"),
    KCompletePayment("complete_payment"),
    KPurchase("purchase"),
    KStartPurchase("start_purchase"),
    KConsumeCredits("consume_credits"),
    KCompleteTutorial("complete_tutorial"),
    KRate("rate"),
    KLike("like"),
    KDislike("dislike"),
    KView("view"),
    KShare("share"),
    KSearch("search"),
    KUnlockAchievement("achievement"),
    KUseItem("use"),
    KAchieveLevel("achieve_level"),
    KRewarded("rewarded"),

    // Invitation
    KCharacterCreation("create_character"),
    KInvite("invite"),
    KInvited("accept_invite"),
    KLogin("login"),
    KLogout("logout"),

    // Booking
    KBook("book"),

    // Engagement
    KEngage("engage"),

    // Re-engagement
    KReengage("re_engage"),

    KDisplay("display"),
    KNavigate("navigate"),
    KSelect("select"),

    KActivityStart("activity_start"),
    KActivityEnd("activity_end"),
    KClick("click"),
    KActivityResume("activity_resume"),
    KActivityPause("activity_pause"),

    KMissionStart("start_mission"),
    KMissionComplete("complete_mission"),
    KCashOut("cashout"),
    KClaimBonus("claim_reward"),

    KFirstPurchase("first_purchase"),
    KPlayerStats("player_stats"),
    KUserSession("user_session"),
    KReceivePush("receive_push"),
    KOpenPush("open_push"),
    KIgnorePush("ignore_push"),
    KUpdateStart("start_update"),
    KUpdateComplete("complete_update"),
    KGameStart("game_start"),

    // Achieve level event
    KAchieveLevel10("achieve_level_10"),
    KAchieveLevel30("achieve_level_30"),
    KAchieveLevel50("achieve_level_50"),
    ;

    /**
     * Name that toString returns. No two constants share a name, so the scan in fromString can
     * stop at the first match.
     */
    private final String mEventName;

    private TEvent(String name) {
        mEventName = name;
    }

    /**
     * Replaces the default, so KLogin prints as "login" while name() still gives "KLogin".
     * Enum.valueOf works on the latter and fromString on the former.
     */
    @Override
    public String toString() {
        return mEventName;
    }

    /**
     * Case-insensitive linear scan over all constants. Null input and unknown names both give
     * null, and "LOGIN" gives KLogin.
     */
    public static TEvent fromString(String eventName) {
        if (eventName == null) return null;
        for (TEvent event:values()) {
            // The comparison covers the whole string, so "achieve_level" matches KAchieveLevel and
            // never KAchieveLevel10.
            if (eventName.compareToIgnoreCase(event.toString()) == 0) {
                return event;
            }
        }
        return null;
    }
}

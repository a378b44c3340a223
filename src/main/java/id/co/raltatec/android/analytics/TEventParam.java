package id.co.raltatec.android.analytics;

/**
 * Each constant carries the lowercase key used in event Bundles and JSON properties, and
 * toString() returns that key rather than the constant name.
 */
public enum TEventParam {

    // Unknown parameter.
    KUnknown("unknown"),

    // Some ID string
    KId("id"),

    // Some type string
    KType("type"),

    // An item's name.
    KItemName("item_name"),

    // A free-form description of an object.
    KDescription("description"),

    // A number of items.
    KNumItems("num_items"),

    // A maximum number of items.
    KNumMaxItems("max_items"),

    // A price is represented as a double value in this parameter.
    KPrice("price"),

    // A currency.
    KCurrency("currency"),

    KCurrencyAmount("currency_amount"),

    // A level number.
    KLevel("level"),

    // A maximum rating value.
    KMaxRating("max_rating"),

    // A rate value.
    KRate("rate"),

    // For payment information.
    KPaymentInfoAvailable("payment_info_available"),

    // For a registration method
    KRegistrationMethod("registration_method"),

    // For storing a search string.
    KSearchString("search_string"),

    // Whether something is successful.
    KSuccess("success"),

    KMedium("medium"),

    // For storing a category of an object or item.
    KCategory("category"),

    // For storing a position.
    KPosition("position"),

    // For storing a channel name.
    KChannel("channel"),

    KChannelName("channel_name"),

    // For storing a channel id.
    KChannelId("channel_id"),

    // For storing a user id
    KUserId("user_id"),

    KUserName("user_name"),

    KEmail("email"),

    KEvent("event"),

    KPage("page"),

    KTab("tab"),

    KValue("value"),

    KLabel("label"),

    KLocation("location"),

    KMultiIds("multi_ids"),

    KServerId("server_id"),

    KProductId("product_id"),

    KReason("reason"),

    KDatetime("datetime"),

    KInGameCurrency("in_game_currency"),

    KInGameValue("in_game_value"),

    KBonus("bonus"),

    KTitle("title"),

    KDuration("duration"),

    /**
     * These keys keep a "gpgs_" prefix in the key, though the constant names leave it out.
     */
    KAverageSessionLength("gpgs_average_session_length"),

    KChurnProbability("gpgs_churn_probability"),

    KDaysSinceLastPlayed("gpgs_days_since_last_played"),

    KHighSpenderProbability("gpgs_high_spender_probability"),

    KNumberOfPurchases("gpgs_number_of_purchases"),

    KNumberOfSessions("gpgs_number_of_sessions"),

    KSessionPercentile("gpgs_session_percentile"),

    KSpendPercentile("gpgs_spend_percentile"),

    KSpendProbability("gpgs_spend_probability"),

    KTotalSpendNext28Days("gpgs_total_spend_next_28_days"),

    KCharacterName("character_name"),

    KCharacterId("character_id"),

    KMethod("method"),

    KSource("source"),

    KName("name"),

    KOldVersion("old_version"),

    KNewVersion("new_version"),

    KAction("action");

    private final String mValue;

    private TEventParam(String s) { mValue = s; }

    @Override
    public String toString() { return mValue; }

    /**
     * Matches against the key, not the constant name: "Item_Name" finds KItemName, but "KItemName"
     * finds nothing.
     */
    public static TEventParam fromString(String s) {
        if (s == null) {
            return null;
        } else {
            for (TEventParam eventParam : TEventParam.values()) {
                // The comparison ignores case, unlike LoginSource.fromString, which is
                // case-sensitive.
                if (s.compareToIgnoreCase(eventParam.toString()) == 0) {
                    return eventParam;
                }
            }
        }
        // No match gives null, not KUnknown, so callers must check for null.
        return null;
    }
}

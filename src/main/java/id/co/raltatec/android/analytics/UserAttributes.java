package id.co.raltatec.android.analytics;

/**
 * toString() returns the "USER_ATTRIBUTES."-prefixed key, which is used as the Bundle key for user
 * attributes.
 */
public enum UserAttributes {
    /**
     * Stores the current user id, as Long.
     */
    USER_ID("USER_ATTRIBUTES.USER_ID"),

    /**
     * Stores the current user name.
     */
    USER_NAME("USER_ATTRIBUTES.USER_NAME"),

    /**
     * Stores the current user email.
     */
    USER_EMAIL("USER_ATTRIBUTES.USER_EMAIL"),

    /**
     * Stores the time when the user registered.
     */
    USER_REGISTER_TIME("USER_ATTRIBUTES.USER_REGISTER_TIME"),

    /**
     * Stores whether the user is VIP.
     */
    USER_IS_VIP("USER_ATTRIBUTES.USER_IS_VIP"),

    /**
     * Stores the Main Games product id.
     * PRODUCT_ID's key ends in MG_PRODUCT_ID, so the key cannot be derived from the constant name.
     */
    PRODUCT_ID("USER_ATTRIBUTES.MG_PRODUCT_ID"),

    LOGIN_FROM("USER_ATTRIBUTES.LOGIN_FROM"),

    LEVEL("USER_ATTRIBUTES.LEVEL"),

    GENDER("USER_ATTRIBUTES.GENDER"),

    AGE("USER_ATTRIBUTES.AGE"),

    GAME_CHAR_ID("USER_ATTRIBUTES.GAME_CHAR_ID"),

    GAME_SERVER_ID("USER_ATTRIBUTES.GAME_SERVER_ID"),

    GAME_VIP_SERVER("USER_ATTRIBUTES.GAME_VIP_SERVER"),

    GPGS_CHURN_PROBABILITY("USER_ATTRIBUTES.GPGS_CHURN_PROBABILITY"),

    GPGS_HIGH_SPENDER_PROBABILITY("USER_ATTRIBUTES.GPGS_HIGH_SPENDER_PROBABILITY"),

    GPGS_SPEND_PERCENTILE("USER_ATTRIBUTES.GPGS_SPEND_PERCENTILE"),

    GPGS_SPEND_PROBABILITY("USER_ATTRIBUTES.GPGS_SPEND_PROBABILITY"),

    GPGS_TOTAL_SPEND_NEXT_28_DAYS("USER_ATTRIBUTES.GPGS_TOTAL_SPEND_NEXT_28_DAYS");

    private final String mValue;

    private UserAttributes(String s){ mValue = s; }

    @Override
    public String toString(){ return mValue; }

    /**
     * toString() gives the lowercase form, e.g. GOOGLE becomes "google".
     */
    public enum LoginSource {
        FACEBOOK("facebook"),

        GOOGLE("google"),

        PLATFORM("platform"),

        PLAYNOW("playnow"),

        LINE("line"),

        ANONYMOUS("anonymous"),

        UNKNOWN("unknown");

        private final String mValue;

        private LoginSource(String s) { mValue = s; }

        @Override
        public String toString() { return mValue; }

        /**
         * Needs an exact, case-sensitive match, so "Google" gives UNKNOWN.
         */
        public static LoginSource fromString(String s) {
            if (s != null) {
                LoginSource[] loginSources = LoginSource.values();
                for (LoginSource ls : loginSources) {
                    if (s.compareTo(ls.toString()) == 0) {
                        return ls;
                    }
                }
            }
            // Null or unmatched input gives UNKNOWN, so this method never returns null.
            return LoginSource.UNKNOWN;
        }
    }
}

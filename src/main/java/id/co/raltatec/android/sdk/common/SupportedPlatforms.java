/*
 * Holds a fixed table of per-platform branding and endpoint settings and hands out one entry per
 * platform type. PlatformType gives each platform a stable integer, fromValue turns a stored
 * integer back into a type, and getPlatform uses value() as an index into the table held by a
 * single eagerly created instance. Platform is a plain holder whose fields are set once in its
 * constructor and afterwards only read through getters. The table order and the enum numbers must
 * stay in step, because the lookup is purely positional.
 */
package id.co.raltatec.android.sdk.common;

public class SupportedPlatforms {

    /**
     * Created when the class is initialised, and the private constructor makes this the only
     * instance, so callers reach its table only through getPlatform.
     */
    private static final SupportedPlatforms mInstance = new SupportedPlatforms();

    /**
     * The integers passed to the constructors run from 0 to 6 with no gaps, which lets value()
     * serve directly as an array index in getPlatform; a new constant needs a matching table entry
     * at the same position.
     */
    public enum PlatformType {
        PLATFORM_RALTATEC(0),
        PLATFORM_OMOGAMES(1),
        PLATFORM_OMOPLAY(2),
        PLATFORM_MOCHIGAMES(3),
        PLATFORM_CASINO(4),
        PLATFORM_OCEAN_KING(5),
        PLATFORM_UNKNOWN(6);

        /**
         * Position of this type's entry in mSupportedPlatforms, and also the integer that
         * fromValue reads back.
         */
        private final int mIndex;

        PlatformType(int value) {
            mIndex = value;
        }

        /**
         * The number is written out in each constant rather than taken from ordinal(); here the
         * two match for every constant.
         */
        public int value() {
            return mIndex;
        }

        /**
         * Maps a stored integer back to a type. An unrecognised value falls back to
         * PLATFORM_RALTATEC instead of failing, so fromValue(9) and fromValue(-1) both give
         * PLATFORM_RALTATEC.
         */
        public static PlatformType fromValue(Integer value) {
            // A null Integer has to be handled before the switch, because switching on it unboxes
            // it and would throw a NullPointerException.
            if (value == null) {
                return PLATFORM_RALTATEC;
            }
            switch (value) {
                case 1:
                    return PLATFORM_OMOGAMES;
                case 2:
                    return PLATFORM_OMOPLAY;
                case 3:
                    return PLATFORM_MOCHIGAMES;
                case 4:
                    return PLATFORM_CASINO;
                case 5:
                    return PLATFORM_OCEAN_KING;
                // Since 6 is mapped explicitly, only values outside 0 to 6 reach the default
                // branch.
                case 6:
                    return PLATFORM_UNKNOWN;
                // This branch also covers 0, which is PLATFORM_RALTATEC's own value, so 0 needs
                // no case of its own.
                default:
                    return PLATFORM_RALTATEC;
            }
        }
    }

    /**
     * There are no setters, so every value is fixed by the constructor's argument order. All
     * twelve parameters are Strings, so callers must match that order exactly, because the
     * compiler cannot catch a swap.
     */
    public static class Platform {
        private String mName;
        private String mKey;
        private String mDomainName;
        private String mApiAddress;
        private String mTopupPageUrl;
        private String mAccountPrefix;
        private String mSupportChatId;
        private String mSupportEmailAddress;
        private String mSupportPhoneNumber;
        private String mLogoUrl;
        private String mLogoSmallUrl;
        private String mCopyright;

        public Platform(
                String name,
                String key,
                String domainName,
                String apiAddress,
                String topupPageUrl,
                String accountPrefix,
                String supportChatId,
                String supportEmailAddress,
                String supportPhoneNumber,
                String logoUrl,
                String logoSmallUrl,
                String copyright) {
            // Each argument is stored as given with no null or format check, so an empty string
            // stays empty.
            mName = name;
            mKey = key;
            mDomainName = domainName;
            mApiAddress = apiAddress;
            mTopupPageUrl = topupPageUrl;
            mAccountPrefix = accountPrefix;
            mSupportChatId = supportChatId;
            mSupportEmailAddress = supportEmailAddress;
            mSupportPhoneNumber = supportPhoneNumber;
            mLogoUrl = logoUrl;
            mLogoSmallUrl = logoSmallUrl;
            mCopyright = copyright;
        }

        /**
         * Each getter returns the stored reference unchanged, so a value passed as an empty string
         * comes back as an empty string, not null.
         */
        public String getName() {
            return mName;
        }

        public String getKey() {
            return mKey;
        }

        public String getDomainName() {
            return mDomainName;
        }

        public String getApiAddress() {
            return mApiAddress;
        }

        public String getTopupPageUrl() {
            return mTopupPageUrl;
        }

        public String getAccountPrefix() {
            return mAccountPrefix;
        }

        public String getSupportChatId() {
            return mSupportChatId;
        }

        public String getSupportEmailAddress() {
            return mSupportEmailAddress;
        }

        public String getSupportPhoneNumber() {
            return mSupportPhoneNumber;
        }

        public String getLogoUrl() {
            return mLogoUrl;
        }

        public String getLogoSmallUrl() {
            return mLogoSmallUrl;
        }

        public String getCopyright() {
            return mCopyright;
        }
    }

    // indexed by PlatformType.value()
    private Platform[] mSupportedPlatforms = {
            new Platform(
                    "Northwind",
                    "raltatec",
                    "northwind.example",
                    "https://api.northwind-id.example/v1",
                    "https://northwind-id.example/v1/billing/product/other",
                    "MG",
                    "northwind_cs",
                    "cs@northwind.example",
                    "+00 00 00000000",
                    "http://northwind-id.example/images/northwind-small.png",
                    "http://northwind-id.example/images/northwind-footer.png",
                    "Copyright\u00a9 2017 Northwind"
            ), new Platform(
                    "Bluepeak",
                    "omogames",
                    "bluepeak.example",
                    "https://api.bluepeak.example/v1",
                    "https://bluepeak.example/v1/billing/product/other",
                    "OG",
                    "cs_bluepeak",
                    "cs@bluepeak.example",
                    "-",
                    "http://bluepeak.example/images/logo-bluepeak.png",
                    "http://bluepeak.example/images/logo-bluepeak-small.png",
                    "Copyright\u00a9 2017 Bluepeak"
            ), new Platform(
                    "Sunridge",
                    "omoplay",
                    "sunridge.example",
                    "https://api.bluepeak.example/v1",
                    "https://sunridge.example/v1/billing/product/other",
                    "OP",
                    "cs_sunridge",
                    "cs@sunridge.example",
                    "-",
                    "http://sunridge.example/images/logo-sunridge.png",
                    "http://sunridge.example/images/logo-sunridge-small.png",
                    "Copyright\u00a9 2017 Sunridge"
            ), new Platform(
                    "Redcliff",
                    "mochi",
                    "redcliff.example",
                    "https://api.bluepeak.example/v1",
                    "https://redcliff.example/v1/billing/product/other",
                    "MC",
                    "cs_redcliff",
                    "cs@redcliff.example",
                    "-",
                    "http://bluepeak.example/images/logo-bluepeak.png",
                    "http://bluepeak.example/images/logo-bluepeak-small.png",
                    "Copyright\u00a9 2017 Redcliff"
            ), new Platform(
                    "Goldleaf",
                    "capsaroyale",
                    "goldleaf.example",
                    "https://api.bluepeak.example/v1",
                    "https://bluepeak.example/v1/billing/product/other",
                    "CR",
                    "cs_goldleaf",
                    "cs@goldleaf.example",
                    "-",
                    "http://bluepeak.example/images/logo-casino.png",
                    "http://bluepeak.example/images/logo-casino-small.png",
                    "Copyright\u00a9 2017 Goldleaf"
            ), new Platform(
                    "Silverbay",
                    "oceanking",
                    "sunridge.example",
                    "https://api.bluepeak.example/v1",
                    "https://sunridge.example/billing",
                    "OK",
                    "cs_silverbay",
                    "cs_silverbay@sunridge.example",
                    "-",
                    "http://sunridge.example/images/logo-sunridge.png",
                    "http://sunridge.example/images/logo-sunridge-small.png",
                    "Copyright\u00a9 2017 Silverbay"
            ), new Platform(
                    "",
                    "unknown",
                    "bluepeak.example",
                    "https://api.bluepeak.example/v1",
                    "https://bluepeak.example/v1/billing/product/other",
                    "UN",
                    "",
                    "",
                    "-",
                    "",
                    "",
                    ""
            )
    };

    /**
     * Private so that no second table can be built; mInstance is the sole holder.
     */
    private SupportedPlatforms() {}

    /**
     * Returns the shared entry for the type, so every caller gets the same Platform object. For
     * example, PLATFORM_OCEAN_KING has value 5 and reads the sixth entry. A null type throws a
     * NullPointerException when value() is called.
     */
    public static Platform getPlatform(PlatformType type) {
        return mInstance.mSupportedPlatforms[type.value()];
    }
}

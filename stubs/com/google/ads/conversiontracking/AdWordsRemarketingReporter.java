/* Stand-in for Google's AdWords conversion tracking SDK (not served by Maven Central): records each
 * remarketing report in AdWordsConversionReporter.sCalls and in the log. */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Map;

public final class AdWordsRemarketingReporter {
    private AdWordsRemarketingReporter() {
    }

    public static void reportWithConversionId(Context aContext, String aConversionId, Map<String, Object> aCustomParameters) {
        AdWordsConversionReporter.record("remarketing " + aConversionId + " " + aCustomParameters);
    }
}

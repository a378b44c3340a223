/* Stand-in for Google's AdWords conversion tracking SDK (not served by Maven Central): an ad
 * service, not rebuilt. It records each conversion report, one line each, in sCalls and in the log,
 * so a test or a run can see it. */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdWordsConversionReporter {
    /** What was reported, in order, e.g. "conversion 123/abc value=4.5 repeatable=true". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private AdWordsConversionReporter() {
    }

    static void record(String aCall) {
        sCalls.add(aCall);
        Log.d("AdWordsReporter", aCall);
    }

    public static void reportWithConversionId(Context aContext, String aConversionId, String aLabel, String aValue, boolean aIsRepeatable) {
        // Only records; no conversion ping reaches the network.
        record("conversion " + aConversionId + "/" + aLabel + " value=" + aValue + " repeatable=" + aIsRepeatable);
    }
}

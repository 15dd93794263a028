/*
 * Stand-in for com.google.ads.conversiontracking.AdWordsRemarketingReporter (AdWords conversion
 * tracking, an ad-tracking jar never published to a registry): there is no ad service to report
 * to, so nothing is sent.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Map;

public class AdWordsRemarketingReporter {
    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
    }
}

/*
 * Stand-in for com.google.ads.conversiontracking.AdWordsConversionReporter (AdWords conversion
 * tracking, an ad-tracking jar never published to a registry): there is no ad service to report
 * to, so nothing is sent.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;

public class AdWordsConversionReporter {
    public static boolean registerReferrer(Context context, Uri uri) {
        return false;
    }
}

/*
 * Lists the reasons for reporting an ad, each pairing the string sent to the server with a string
 * resource for its label.
 */
package com.renvarix.encuentra24.ads.report;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;

public enum ReportReason {
    WRONG_CATEGORY("wrong category", R.string.TR_REASON_WRONG_CATEGORY),
    SPAM("spam", R.string.TR_REASON_SPAM) ,
    SOLD_RENT("sold/rent", R.string.TR_REASON_SOLD_RENT),
    PORNO("porno", R.string.TR_REASON_PORNO),
    OTHER_BAD_CONTENT("other bad content", R.string.TR_REASON_OTHER_BAD_CONTENT);

    /**
     * Wire string sent as the type parameter of the flag request.
     */
    private final String value;
    private final int labelResId;

    ReportReason(final String value, int labelResId) {
        this.value = value;
        this.labelResId = labelResId;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * The label is looked up on every call, so it follows the current resources.
     */
    public String getLabel(){
        return ResourceUtils.getString(labelResId);
    }
}

package com.renvarix.encuentra24.net.ad.inspection;

import com.renvarix.encuentra24.net.api.flag.FlagAdResponseParser;

/**
 * The answer to a submitted form carries only a status or the errors.
 */
public class InspectionSubmitParser extends FlagAdResponseParser {
}

package com.renvarix.encuentra24.net.ad.valuation;

import com.renvarix.encuentra24.net.api.flag.FlagAdResponseParser;

/**
 * The answer to a submitted valuation form carries only a status or the errors.
 */
public class ValuationSubmitParser extends FlagAdResponseParser {
}

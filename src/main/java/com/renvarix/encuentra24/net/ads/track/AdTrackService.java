package com.renvarix.encuentra24.net.ads.track;

import com.renvarix.encuentra24.net.api.flag.FlagAdResponseParser;

/**
 * Parser of the AdTrackRequest answer, which carries only a status.
 */
public class AdTrackService extends FlagAdResponseParser {
}

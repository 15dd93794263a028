/*
 * Member-less marker interface, used by PublisherAdView's listener accessors.
 */
package org.norvevik.ads.doubleclick;

import org.norvevik.g.utils.XInterface;

public interface OnCustomRenderedAdLoadedListener extends XInterface {
}

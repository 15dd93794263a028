/*
 * Holds the DeepLink built by DeepLinkParser from a URL info reply, beside the success flag and
 * errors inherited from ServiceResponse.
 */
package com.renvarix.encuentra24.network.services.deeplink;

import com.renvarix.encuentra24.model.DeepLink;
import com.renvarix.encuentra24.net.client.ServiceResponse;

public class DeepLinkResponse extends ServiceResponse {

    private DeepLink deepLink;

    /**
     * Null when the parse failed.
     */
    public DeepLink getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(DeepLink deepLink) {
        this.deepLink = deepLink;
    }
}

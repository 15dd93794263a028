package com.renvarix.encuentra24.network.stats.publish;

import com.renvarix.encuentra24.net.client.ResponseParser;
import com.renvarix.encuentra24.net.client.ServiceResponse;

/**
 * The tag server's answer is not read: any body counts as success.
 */
public class PublishAdapter extends ResponseParser {

    @Override
    public Object parseResponse(String response) {
        ServiceResponse result = new ServiceResponse();
        result.setSuccess(response != null);
        return result;
    }
}

package tv.melsadex.network.okhttp;

import okhttp3.Request;

import tv.melsadex.network.NetworkRequest;

/**
 * The default {@link NetworkRequest}, an OkHttp request.
 */
public class OkHttpNetworkRequest implements NetworkRequest {

    public static class Builder implements NetworkRequest.Builder {

        private final Request.Builder builder = new Request.Builder();
    }
}

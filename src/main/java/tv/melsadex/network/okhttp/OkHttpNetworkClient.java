package tv.melsadex.network.okhttp;

import okhttp3.OkHttpClient;

import tv.melsadex.network.NetworkClient;

/**
 * The default {@link NetworkClient}, an OkHttp client.
 */
public class OkHttpNetworkClient implements NetworkClient {

    private final OkHttpClient client = new OkHttpClient();
}

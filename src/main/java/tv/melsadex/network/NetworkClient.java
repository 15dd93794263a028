package tv.melsadex.network;

/**
 * The HTTP client the SDK's network layer is built on; {@link NetworkFactory} creates it.
 */
public interface NetworkClient {
}

package tv.melsadex.network;

/**
 * An HTTP request of the SDK's network layer; {@link NetworkFactory} creates its builder.
 */
public interface NetworkRequest {

    interface Builder {
    }
}
